/*
 * Holds the program's shared vocabulary as public static final fields: JSON node and attribute
 * names, request and database keys, audit type numbers, warning and error codes, log level
 * strings, time unit numbers and action words. Every field is a compile-time constant, so the
 * compiler copies its value into each class that reads it, and a changed value reaches a class
 * only when that class is recompiled. The class has no methods and no mutable state, so there is
 * no call order to keep. All values are plain ints and Strings, so the compiler does not stop a
 * number from one group being passed where another group's number is expected.
 */
package com.melletra.map.common.define;

/**
 * No constructor is declared, so Java supplies a public no-argument one; every member is static
 * and is read through the class name.
 */
public class Code {
	/**
	 * Audit types run from 1 to 3. The same small numbers are reused by NOTIFY, the severity group
	 * and the expiration group below, so an int on its own does not show which group it came from.
	 */
	public static final int AUDIT_TYPE_SESSION = 1;
	public static final int AUDIT_TYPE_CONFIG = 2;
	public static final int AUDIT_TYPE_WRAPPING = 3;
	
	/**
	 * Every event-list key except the node name shares the events_ prefix. Renaming a Java field
	 * changes only compiled code, while changing a string changes the key that every reader of the
	 * output must match.
	 */
	public static final String JSON_AUDIT_EVENTS_NODE = "audit_events";
	public static final String JSON_AUDIT_EVENTS_START = "events_start";
	public static final String JSON_AUDIT_EVENTS_LIMIT = "events_limit";
	public static final String JSON_AUDIT_EVENTS_TOTAL = "events_total";
	public static final String JSON_AUDIT_EVENTS_TYPE = "events_type";
	public static final String JSON_AUDIT_EVENTS_LIST = "events_list";
	
	/**
	 * Keys for a single event are kept apart from the list keys above. The two groups do not share
	 * a prefix, so code must pick the constant from the matching group.
	 */
	public static final String JSON_AUDIT_EVENT_NODE = "audit_event";
	public static final String JSON_AUDIT_EVENT_ID = "event_id";
	public static final String JSON_AUDIT_EVENT_TYPE = "type";
	public static final String JSON_AUDIT_EVENT_ADDR = "addr";
	public static final String JSON_AUDIT_EVENT_DATE = "date";
	public static final String JSON_AUDIT_EVENT_USER = "user";
	public static final String JSON_AUDIT_EVENT_MESSAGE = "action";
	public static final String JSON_AUDIT_EVENT_EXTRA = "extra";
	public static final String JSON_AUDIT_EVENT_EXTRA_MESSAGES = "messages";


	/**
	 * Certificate keys use snake_case strings, as do most JSON_ keys in this class.
	 */
	public static final String JSON_CERTIFICATES_NODE = "certificates";
	public static final String JSON_CERTIFICATE_ID = "certificate_id";
	public static final String JSON_CERTIFICATE_IDENTICAL = "identical_certificate";
	public static final String JSON_CERTIFICATE_SERIAL_ID = "serial_id";
	public static final String JSON_CERTIFICATE_SUBJECT_DN = "subject_dn";
	public static final String JSON_CERTIFICATE_SUBJECT_CN = "subject_cn";
	public static final String JSON_CERTIFICATE_ISSUER_DN = "issuer_dn";
	public static final String JSON_CERTIFICATE_ISSUER_CN = "issuer_cn";
	/**
	 * The two validity bounds form a pair of separate keys; a reader that needs the whole validity
	 * range must look up both.
	 */
	public static final String JSON_CERTIFICATE_NOT_VALID_BEFORE = "not_valid_before";
	public static final String JSON_CERTIFICATE_NOT_VALID_AFTER = "not_valid_after";
	public static final String JSON_CERTIFICATE_PRETTY_PRINT = "pretty_print";
	public static final String JSON_CERTIFICATE_RAW_BLOB_ID = "pretty_blob_id";
	public static final String JSON_CERTIFICATE_PRETTY_BLOB_ID = "raw_blob_id";
	
	public static final String JSON_FEDERATIONS_NODE = "federation";
	public static final String JSON_FEDERATION_ID_ATTR = "federation_id";
	public static final String JSON_FEDERATION_NAME_ATTR = "name";
	public static final String JSON_FEDERATION_URL_ATTR = "federation_url";
	public static final String JSON_FEDERATION_ICON_URL_ATTR = "icon_url";
	/**
	 * The string "description" is also the value of ATTR_DESCRIPTION further down. The two fields
	 * are independent, so editing one leaves the other unchanged, and both produce the same key in
	 * any shared map.
	 */
	public static final String JSON_FEDERATION_DESC_ATTR = "description";
	public static final String JSON_FEDERATION_VERSION_ATTR = "version";
	/**
	 * The federation policy and the override policy have separate keys, so both can appear side by
	 * side under one federation object.
	 */
	public static final String JSON_FEDERATION_POLICY_ORIGINAL = "policy_federation";
	public static final String JSON_FEDERATION_POLICY_OVERRIDE = "policy_override";
	public static final String JSON_FEDERATION_DEVICE_ID_ATTR = "device_id";
	public static final String JSON_FEDERATION_AUTO_UPDATE = "auto_update";
	public static final String JSON_FEDERATION_MEMBERS_NODE = "members";
	/**
	 * The string "policies" is also held by ATTR_POLICIES. As with "description", the two fields
	 * must be changed together if both should keep producing the same key.
	 */
	public static final String JSON_FEDERATION_POLICIES_NODE = "policies";
	public static final String JSON_FEDERATION_APP_POLICIES_NODE = "app_policies";
	public static final String JSON_SSO_ATTR = "sso";

	
	/**
	 * Profile keys mostly carry the profile_ prefix. The archived flag and the data node, which is
	 * just "data", do not.
	 */
	public static final String JSON_PROFILES_NODE = "profiles";
	public static final String JSON_PROFILE_ID_ATTR = "profile_id";
	public static final String JSON_PROFILE_NAME_ATTR = "profile_name";
	public static final String JSON_PROFILE_TYPE_ATTR = "profile_type";
	public static final String JSON_PROFILE_DESC_ATTR = "profile_desc";
	public static final String JSON_PROFILE_URL_ATTR = "profile_url";
	public static final String JSON_PROFILE_ARCHIVED_ATTR = "archived";
	public static final String JSON_PROFILE_DATA_ATTR = "profile_data";
	public static final String JSON_PROFILE_DATA_ID_ATTR = "profile_data_id";
	public static final String JSON_PROFILE_DATA_STAMP_ATTR = "profile_data_stamp";
	public static final String JSON_PROFILE_DATA_NODE = "data";
	
	/**
	 * "count" is a short, generic key. Any object that holds it together with another "count"
	 * field would collide, so it is best kept inside its own summary node.
	 */
	public static final String JSON_ATTR_SUMMARY_POLICY_COUNT = "count";
	public static final String JSON_NODE_APP_COUNT = "summary_apps";
	public static final String JSON_NODE_POLICY_COUNT = "summary_policies";
	
	/**
	 * The all-platforms value uses the key "total", not "all_platforms", so lookups must use this
	 * constant rather than a string built from the field name.
	 */
	public static final String JSON_ATTR_SUMMARY_IOS = "ios";
	public static final String JSON_ATTR_SUMMARY_ANDROID = "android";
	public static final String JSON_ATTR_SUMMARY_ALL_PLATFORMS = "total";
	
    // shared policy properties	
	public static final String ATTR_POLICY_HASH = "policy_hash";
	/**
	 * Lockout keys share the lockout_ prefix. The email parts are split into address, subject and
	 * body, so each one is read as its own key.
	 */
	public static final String ATTR_LOCKOUT_MESSAGE = "lockout_message";
	public static final String ATTR_LOCKOUT_PHONE_NUM = "lockout_phone_num";
	public static final String ATTR_LOCKOUT_EMAIL_ADDR = "lockout_email_addr";
	public static final String ATTR_LOCKOUT_EMAIL_SUBJ = "lockout_email_subj";
	public static final String ATTR_LOCKOUT_EMAIL_BODY = "lockout_email_body";
	public static final String ATTR_EMAIL_ENFORCE_DISCLAIMER = "email_enforce_disclaimer";		
	public static final String ATTR_EMAIL_ENFORCE_ACTION = "email_enforce_action";
	public static final String ATTR_DISCLAIMER_TITLE = "msg_title";
	public static final String ATTR_DISCLAIMER_TEXT = "msg_text";
	public static final String ATTR_DISCLAIMER_TIMEOUT = "msg_timeout";
	
	/**
	 * Each browser, VPN and firewall group pairs a profile id key with a profile data id key, so a
	 * reference to a profile and a reference to its stored data can be held apart.
	 */
	public static final String ATTR_BROWSER_PROFILE_DATA_ID = "browser_profile_data_id";
	public static final String ATTR_BROWSER_PROFILE_DATA = "browser_profile_data";
	public static final String ATTR_BROWSER_PROFILE_ID = "browser_profile_id";

	/**
	 * ATTR_FEDERATION_NAME is "federation_name", while JSON_FEDERATION_NAME_ATTR is "name". The
	 * two are not interchangeable, so the constant must come from the same group the data was
	 * written with.
	 */
	public static final String ATTR_FEDERATION_SSO = "federation_sso";
	public static final String ATTR_FEDERATION_AUTOGEN = "federation_auto_group_id";
	public static final String ATTR_FEDERATION_NAME = "federation_name";
	public static final String ATTR_FEDERATION_GROUP_ID = "federation_group_id";
	
	public static final String ATTR_VPN_PROFILE_DATA_ID = "vpn_profile_data_id";
	public static final String ATTR_VPN_PROFILE_DATA = "vpn_profile_data";
	public static final String ATTR_VPN_PROFILE_ID = "vpn_profile";

	/**
	 * Unlike most keys here, these profile keys use camelCase, matching the camelCase
	 * PROFILE_ATTR_ group further down.
	 */
	public static final String PROFILE_ATTR_NAME = "profileName";
	public static final String PROFILE_ATTR_DESC = "profileDesc";
	
	/**
	 * The proxy can be given as a host and port, or as an auto-configuration URL under its own
	 * key; this class does not say which one wins when both are present.
	 */
	public static final String ATTR_HTTP_PROXY_HOST = "http_proxy_host";
	public static final String ATTR_HTTP_PROXY_PORT = "http_proxy_port";
	public static final String ATTR_HTTP_PROXY_AUTO_CONF_URL = "http_proxy_auto_conf_url";
	 
	/**
	 * The log keys are grouped under the root node "log_data". The "severity" key is a separate
	 * string constant and is not tied to the SEVERITY_ integers near the end.
	 */
	public static final String JSON_LOG_ROOT_NODE = "log_data";
	public static final String JSON_LOG_SEVERITY_ATTR = "severity";
	public static final String JSON_LOG_CODE_ATTR = "code";
	public static final String JSON_LOG_MSG_ATTR = "msg";
	public static final String JSON_LOG_SOURCE_ATTR = "source";
	
	/**
	 * These short generic keys have no prefix, so any map that holds them is open to clashes with
	 * other unprefixed keys such as "description".
	 */
	public static final String ATTR_ID = "id";
	public static final String ATTR_CERT_ID = "cert_id";
	public static final String ATTR_ICON = "icon";
	public static final String ATTR_DESCRIPTION = "description";
	public static final String ATTR_TTL_START_DATE = "ttl_start_date";
	public static final String ATTR_TTL_END_DATE = "ttl_end_date";
	public static final String ATTR_POLICIES = "policies";

	public static final String ATTR_APK = "apk";           // .apk files sent from administrator
	public static final String ATTR_IPA = "ipa";           // .ipa files sent from administrator
	public static final String ATTR_APPLICATION = "application";
	
	public static final String ATTR_ANDROID_INJECTABLE = "dex"; // .dex file injectable for instrumented binaries 
	public static final String ATTR_AVENGER_INJECTABLE = "avenger_dex";  // .dex file injectable for Avenger daemon
	public static final String ATTR_IOS_INJECTABLE = "ios_policy_definition"; // .xml file injectable for instrumented binaries
	/**
	 * ATTR_APP_ID is camelCase ("appId") while the keys around it are snake_case, so the exact
	 * string matters when matching incoming data.
	 */
	public static final String ATTR_APP_ID = "appId";
	public static final String ATTR_CHALLENGE = "challenge";
	
	/**
	 * These iOS signing keys are mostly ios_-prefixed. ATTR_USE_CUSTOM_ENTITLEMENTS,
	 * ATTR_WRAP_FOR_MELLETRA_APP, ATTR_SKIP_CODE_SIGNING and ATTR_BUNDLE_SEED_ID have no prefix.
	 */
	public static final String ATTR_IOS_ENTITLEMENTS = "ios_entitlements";
	public static final String ATTR_USE_CUSTOM_ENTITLEMENTS = "use_custom_entitlements";
	public static final String ATTR_WRAP_FOR_MELLETRA_APP = "wrap_for_melletra_app";
	public static final String ATTR_SKIP_CODE_SIGNING = "skip_code_signing";
	public static final String ATTR_IOS_TEAM_ID = "ios_teamid";

	public static final String ATTR_BUNDLE_SEED_ID = "bundle_seed_id";
	
	public static final String ATTR_IOS_PROVISIONING = "ios_provisioning";
	public static final String ATTR_IOS_CERT_ID = "ios_certid";
	
	/**
	 * Firewall keys are spelled out as firewall_ in their strings, even though the field names
	 * shorten it to FWALL.
	 */
	public static final String ATTR_FWALL_PROFILE_ID = "firewall_profile_id";
	public static final String ATTR_FWALL_PROFILE_DATA_ID = "firewall_profile_data_id";
	public static final String ATTR_FWALL_SSL_CERTS_DATA = "firewall_ssl_certs_data";

	/**
	 * Geofence parameters
	 */
	public static final String ATTR_GEOFENCE_LAT1 = "geofence_lat1";	
	/**
	 * The keys are numbered 1 and 2, so a reader must fetch both latitude–longitude pairs, plus
	 * accuracy, to rebuild the full set of geofence values.
	 */
	public static final String ATTR_GEOFENCE_LNG1 = "geofence_lng1";
	public static final String ATTR_GEOFENCE_LAT2 = "geofence_lat2";
	public static final String ATTR_GEOFENCE_LNG2 = "geofence_lng2";
	public static final String ATTR_GEOFENCE_ACCURACY = "geofence_accuracy";
	
	public static final String ATTR_BROWSER_DEFAULT_SITE_ICON = "browser_default_site_icon";
	
	/**
	 * Password keys are split across two blocks, here and from ATTR_PASS_TIMEOUT on; all of them
	 * share the pass_ prefix, so a search by prefix finds both blocks.
	 */
	public static final String ATTR_PASS_MAX_AGE = "pass_max_age";
	public static final String ATTR_PASS_HISTORY_COUNT = "pass_history_count";
	public static final String ATTR_PASS_CHANGE_REMINDER = "pass_change_reminder";
	public static final String ATTR_PASS_INVALID_RETRIES = "pass_invalid_retries";
	public static final String ATTR_PASS_INVALID_ACTION = "pass_invalid_action";
	
	/**
	 * The fake location keys are a mode plus one latitude–longitude pair.
	 */
	public static final String ATTR_FAKELOC_MODE = "fakeloc_mode";
	public static final String ATTR_FAKELOC_LAT = "fakeloc_lat";
	public static final String ATTR_FAKELOC_LNG = "fakeloc_lng";
	
	/**
	 * The firewall flag strings shorten their endings ("block_non_ssl", "block_non_dns") compared
	 * with the field names.
	 */
	public static final String ATTR_FWALL_RESTRICT_SSL = "firewall_restrict_ssl";
	public static final String ATTR_FWALL_BLOCK_NON_SSL_TCP = "firewall_block_non_ssl";
	public static final String ATTR_FWALL_BLOCK_NON_DNS_UDP = "firewall_block_non_dns";
	
	public static final String ATTR_DEBUG_LEVEL = "debug_level";
	
	public static final String ATTR_PASS_TIMEOUT = "pass_timeout";
	public static final String ATTR_PASS_MIN_LENGTH = "pass_min_length";
	public static final String ATTR_PASS_ALPHA = "pass_alpha";
	public static final String ATTR_PASS_ALPHA_LOWER = "pass_alpha_lower";
	public static final String ATTR_PASS_ALPHA_UPPER = "pass_alpha_upper";
	public static final String ATTR_PASS_NUMERIC = "pass_numeric";
	public static final String ATTR_PASS_SPECIAL = "pass_special";
	public static final String ATTR_PASS_AGE_UNIT = "pass_expiration_units";
	public static final String ATTR_PASS_MAX_AGE_ENABLED = "pass_max_age_enabled";
	public static final String ATTR_PASS_HISTORY_ENABLED = "pass_history_enabled";
	
	/**
	 * These iOS provisioning constants carry the JSON_ prefix, unlike ATTR_IOS_PROVISIONING above,
	 * which holds a different string.
	 */
	public static final String JSON_IOS_HAS_PROVISIONING = "ios_provisioning_present";
	public static final String JSON_IOS_PROVISIONING_ID = "ios_provisioning_id";
	public static final String JSON_IOS_PROVISIONING_URL = "ios_provisioning_url";
	public static final String JSON_IOS_SIGNING_NODE = "ios_signing_param";
	
    /**
     * VPN policy keys repeat the timeout, retries and action pattern used by the password keys,
     * each with its own vpn_ prefix.
     */
    public static final String ATTR_VPN_TIMEOUT = "vpn_timeout";
    public static final String ATTR_VPN_INVALID_RETRIES = "vpn_invalid_retries";
    public static final String ATTR_VPN_INVALID_ACTION = "vpn_invalid_action";
    public static final String ATTR_OCSP_INVALID_ACTION = "vpn_ocsp_invalid_action";
    public static final String PROFILE_ATTR_VPN_OCSP_EXTERNAL = "vpnOcspExternal";
    public static final String PROFILE_ATTR_VPN_OCSP_INTERNAL = "vpnOcspInternal";
	
	/**
	 * The lowercase "vpn" is a separate value from every vpn_-prefixed key, so it cannot stand in
	 * for them.
	 */
	public static final String DB_PROFILE_VPN = "vpn";
    
	/*
	 * Mapping of API parameter to DB field.
	 */
    public static final String PROFILE_ATTR_ID = "profileId";
    public static final String PROFILE_ATTR_VPN_CA_CERT = "vpnCaCert";
    public static final String PROFILE_ATTR_VPN_CA_CERT_INFO = "vpnCaCertInfo";
    public static final String PROFILE_ATTR_VPN_USER_CERT = "vpnUserCert";
    public static final String PROFILE_ATTR_VPN_USER_CERT_INFO = "vpnUserCertInfo";
    public static final String PROFILE_ATTR_VPN_USER_CERT_PASS = "vpnUserCertPass";
    public static final String PROFILE_ATTR_VPN_REQ_CERT_PASS = "vpnReqCertPass";
    public static final String PROFILE_ATTR_VPN_SERVER_ADDR = "vpnServerAddr";
    public static final String PROFILE_ATTR_VPN_SERVER_ADDRESSES = "vpnServerAddresses";
    public static final String PROFILE_ATTR_VPN_SERVER_LABELS = "vpnServerLabels";
    public static final String PROFILE_ATTR_VPN_MODE = "vpnMode";
    public static final String PROFILE_ATTR_VPN_IKE_TYPE = "vpnIkeType";
    public static final String PROFILE_ATTR_VPN_AUTH_METHOD = "vpnAuthMethod";
    public static final String PROFILE_ATTR_VPN_GROUP = "vpnGroup";
    public static final String PROFILE_ATTR_VPN_PROTOCOL = "vpnProtocol";
    public static final String PROFILE_ATTR_VPN_PORT = "vpnPort";
    public static final String PROFILE_ATTR_VPN_REQ_PIN = "vpnReqPin";
    public static final String PROFILE_ATTR_VPN_AUTH_GROUP = "vpnAuthGroup";
    public static final String PROFILE_ATTR_VPN_USER_AUTH = "vpnUserAuth";
    public static final String PROFILE_ATTR_VPN_REQ_UNAME = "vpnReqUsername";
    public static final String PROFILE_ATTR_VPN_REQ_PASS = "vpnReqPassword";
    public static final String PROFILE_ATTR_VPN_SUITEB = "vpnSuiteB";
    public static final String PROFILE_ATTR_VPN_DHGROUP = "vpnDhGroup";
    public static final String PROFILE_ATTR_VPN_PFS = "vpnPfs";
    public static final String PROFILE_ATTR_VPN_PIN_ATTEMPTS = "vpnPinAttempts";
    public static final String PROFILE_ATTR_VPN_PIN_LOCKOUT = "vpnPinLockout";
    public static final String PROFILE_ATTR_VPN_PIN_LENGTH = "vpnPinLength";
    public static final String PROFILE_ATTR_VPN_PSK = "vpnPsk";
    public static final String PROFILE_ATTR_VPN_IKE_VERSION = "vpnIkeVersion";
    public static final String PROFILE_ATTR_VPN_CERT_PROV_TYPE = "vpnCertProvType";
    public static final String PROFILE_ATTR_VPN_UNAME_CASE = "uNameCaseInSensitive";
    public static final String PROFILE_ATTR_VPN_CERT_VALIDATION = "vpnCertValidation";
    
    /*
     * VPN profile override response parameters
     */
    
    public static final String PROFILE_ATTR_VPN_OVERRIDE_SERVER = "vpnOverrideServer";
    /**
     * Each override key is built by inserting "Override" after "vpn" in the matching base key.
     * That pattern has to be kept by hand, since nothing here derives one name from the other.
     */
    public static final String PROFILE_ATTR_VPN_OVERRIDE_MODE = "vpnOverrideVpnMode";
    public static final String PROFILE_ATTR_VPN_OVERRIDE_GROUP = "vpnOverrideVpnGroup";    
    public static final String PROFILE_ATTR_VPN_OVERRIDE_SUITEB = "vpnOverrideSuiteB";
    public static final String PROFILE_ATTR_VPN_OVERRIDE_DH_GRP = "vpnOverrideDhGroup";
    public static final String PROFILE_ATTR_VPN_OVERRIDE_PFS = "vpnOverridePfs";
    public static final String PROFILE_ATTR_VPN_OVERRIDE_PSK = "vpnOverridePsk";

	/**
	 * DEBUG and NOTIFY lie outside the warning and error ranges below, so a range check on 300 to
	 * 399 or 400 to 499 does not catch them.
	 */
	public static final int DEBUG = 200;
    
	public static final int NOTIFY = 1;
    /**
     * Warning codes run without gaps from 300 to 313; the next free warning number is 314.
     */
    public static final int WARNING_NOT_SUPPORTED = 300;
    public static final int WARNING_UNSPECIFIED_PARAM = 301;
    public static final int WARNING_SERVICE_UNSUPPORTED = 302;
    public static final int WARNING_USES_MAPS_LIBRARY = 303;
    public static final int WARNING_USES_UNSUPPORTED_SDK_HC = 304;
    public static final int WARNING_USES_UNSUPPORTED_SDK_ICS = 305;
    public static final int WARNING_MULTIPROCESS_UNSUPPORTED = 306;
    public static final int WARNING_IOS_PAVE_UNSUPPORTED = 307;
    public static final int WARNING_IOS_DAR_UNSUPPORTED = 308;
    public static final int WARNING_IPA_NOT_CODE_SIGNED = 309;
    public static final int WARNING_ADOBE_AIR_UNSUPPORTED = 310;
    public static final int WARNING_INVALID_CERTIFICATE = 311;
    public static final int WARNING_POLICY_DEPRECATED = 312;
    public static final int WARNING_POLICY_EXPERIMENTAL = 313;

    
    
    /**
     * Error codes run without gaps from 401 to 412, and 400 is not used. A new code must avoid
     * every value already taken, because the compiler does not reject two constants with the same
     * value.
     */
    public static final int ERROR_NOT_SUPPORTED = 401;    
	public static final int ERROR_ILLEGAL_ARGUMENT = 402;
	
	public static final int ERROR_UNKNOWN = 403;
	public static final int ERROR_IOS_UNSUPPORTED_UI = 404;
	
	public static final int ERROR_USER_MISSING_USER_ID = 405;
	public static final int ERROR_USER_MISSING_USER_EMAIL = 406;
	public static final int ERROR_USER_EMAIL_INVALID = 407;
	public static final int ERROR_USER_PASSWORD_EMPTY = 408;
	public static final int ERROR_USER_DUPLICATE_EMAIL = 409;
	
	public static final int ERROR_SHELL_EXEC = 410;
	
	public static final int ERROR_EMPTY_CERTIFICATE_PROFILE = 411;
	
	public static final int ERROR_POLICY_DELETED = 412;
	
	/**
	 * OK is the only code equal to 0, so a test against zero tells it apart from every other code
	 * and message value in this class.
	 */
	public static final int OK = 0;
    
	/**
	 * Codes 500 to 503 form a third range, kept apart from the 4xx errors.
	 */
	public static final int ERROR_IPA_HTTP_WRAPPING = 500;
	public static final int ERROR_IPA_HTTP_PARSING = 501;
	public static final int ERROR_IPA_HTTP_COMMUNICATION = 502;  
	public static final int ERROR_IPA_SIGNING = 503;  	

	/**
	 * These level strings are lowercase. LOG_INFO has no matching SEVERITY_ integer, so any
	 * mapping from strings to integers has to handle it on its own.
	 */
	public static final String LOG_DEBUG = "debug";
	public static final String LOG_WARNING = "warning";
	public static final String LOG_ERROR = "error";	
 
	public static final String LOG_INFO = "info";
 
    /**
     * The unit numbers rise with the length of the unit, from seconds = 1 to days = 4. No
     * conversion factors are defined here, so a duration of 3 with unit EXPIRATION_HOURS must be
     * scaled by the code that reads it.
     */
    public static final int EXPIRATION_SECONDS = 1;
    public static final int EXPIRATION_MINUTES = 2;
    public static final int EXPIRATION_HOURS = 3;
    public static final int EXPIRATION_DAYS = 4;
    
    /**
     * Actions are lowercase words, not numbers, so they are compared as strings.
     */
    public static final String ACTION_WIPE = "wipe";
    public static final String ACTION_LOCKOUT = "lockout";

    /**
     * Lower numbers mean higher severity: error = 1, warning = 2, debug = 3. Sorting these values
     * in ascending order therefore puts errors first.
     */
    public static final int SEVERITY_ERROR = 1;
    public static final int SEVERITY_WARNING = 2;
    public static final int SEVERITY_DEBUG = 3;
        
    public static final String ATTR_OSX_WRAPPING_SERVER = "osx_wrapping_server";

    /**
     * The recovery private key string is just "private_key", with no recovery_ prefix, unlike the
     * recovery key next to it.
     */
    public static final String ATTR_RECOVERY_KEY = "recovery_key";
    public static final String ATTR_RECOVERY_PRIVATE_KEY = "private_key";
    public static final String ATTR_KEYSTORE_KEYCHAIN = "keystore_keychain";
    public static final String ATTR_UNLOCK_KEY_EXTENSION = "unlock_key_extension";
    
    /**
     * These DB_ strings are uppercase, unlike the lowercase JSON and ATTR keys, so a
     * case-sensitive match must use them exactly as written.
     */
    public static final String DB_OSX_SERVER_URL = "URL_OSX_SERVER_WRAP";
    
    public static final String DB_PLATFORM_ANDROID = "PLATFORM_ANDROID";
    public static final String DB_PLATFORM_IOS = "PLATFORM_IOS";

    /**
     * The JSON key "need_wrap_for_federation" does not share a prefix with the federation keys
     * above, so a search by prefix will not find it.
     */
    public static final String JSON_ATTR_APP_REWRAP_NEEDED = "need_wrap_for_federation";
    
    /**
     * "policy_profile_data" differs from JSON_PROFILE_DATA_ATTR ("profile_data"). The two keys can
     * sit in the same object without overwriting each other.
     */
    public static final String JSON_ATTR_POLICY_PROFILE_ID = "policy_profile_data";
    public static final String JSON_ATTR_POLICY_DATA_ATTR = "policy_data";

    
}
