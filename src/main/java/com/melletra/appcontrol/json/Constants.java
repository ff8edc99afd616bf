/*
 * Holds the string keys the application shares: JSON attribute and node names, plus the codes that
 * name configuration options and policies. Every member is a public static final String set from a
 * literal, so each is a compile-time constant that the Java compiler copies into any class reading
 * it; after a value changes, every class using it must be recompiled or it keeps the old text. The
 * class holds no state and needs no call order. Several keys in different groups carry the same
 * string, so a value alone does not show which constant produced it.
 */
package com.melletra.appcontrol.json;

/**
 * Common resources for consumption by various Melletra classes.
 *
 */
public final class Constants {

    /**
     * The value is the constant's own name in upper case, so it cannot clash with any of the
     * lowercase JSON keys below.
     */
    public static final String DB_SCHEMA_VERSION = "DB_SCHEMA_VERSION";

    /** MARKET APP ATTRIBUTES **/

    public static final String ATTR_MARKET_APP_APK_ULR = "apk_url";
    /**
     * These four keys hold exactly the same strings as JSON_ATTR_ICON_URL, JSON_ATTR_APPNAME,
     * JSON_ATTR_PACKAGE_NAME and JSON_ATTR_POLICY_HASH, and the apk_url key just above matches
     * JSON_ATTR_APK_URL; editing one group and not the other makes the two sets drift apart.
     */
    public static final String ATTR_MARKET_APP_ICON_URL = "icon_url";
    public static final String ATTR_MARKET_APP_NAME = "name";
    public static final String ATTR_MARKET_APP_PACKAGE = "package_name";
    public static final String ATTR_MARKET_APP_POLICY_HASH = "policy_hash";
    /**
     * commit_url and confirmation_needed appear only here; no other constant in the class shares
     * these values.
     */
    public static final String ATTR_MARKET_APP_UPLOAD_COMMIT_URL = "commit_url";
    public static final String ATTR_MARKET_APP_UPLOAD_CONFIRM = "confirmation_needed";
    
    /** MARKET / UPLOAD APP FIELDS **/

    public static final String JSON_ATTR_INTERNAL_APPID = "app_id";
    /**
     * The value name is also held by ATTR_MARKET_APP_NAME and JSON_ATTR_APP_POLICY_NAME, so
     * reading name from a JSON object returns the same field whichever of the three constants is
     * passed.
     */
    public static final String JSON_ATTR_APPNAME = "name";
    /**
     * JSON_ATTR_APP_POLICY_DESCRIPTION carries this same description value, so app and policy
     * objects share one key for their description text.
     */
    public static final String JSON_ATTR_APPDESC = "description";
    public static final String JSON_ATTR_MAP_VERSION = "map_server_build";
    /**
     * Each of these eight keys begins with server_, as do the three database keys further down, so
     * a search for server_ finds all eleven; map_server_build above does not start with it.
     */
    public static final String JSON_ATTR_SERVER_TOMCAT_VERSION = "server_tomcat_version";
    public static final String JSON_ATTR_SERVER_JAVA_VENDOR = "server_java_vendor";
    public static final String JSON_ATTR_SERVER_JAVA_VERSION = "server_java_version";
    public static final String JSON_ATTR_SERVER_JAVA_HOME = "server_java_home";
    public static final String JSON_ATTR_SERVER_JAVA_TMPDIR = "server_java_tmpdir";
    public static final String JSON_ATTR_SERVER_OS_NAME = "server_os_name";
    public static final String JSON_ATTR_SERVER_OS_VERSION = "server_os_version";
    public static final String JSON_ATTR_SERVER_OS_ARCH = "server_os_arch";
    public static final String JSON_ATTR_ICON_URL = "icon_url";
    public static final String JSON_ATTR_INFO_URL = "info_url";
    public static final String JSON_ATTR_APK_URL = "apk_url";
    public static final String JSON_ATTR_PLATFORM = "platform";
    /**
     * wrapped_package_size and package_size differ only by the wrapped_ prefix, so using the wrong
     * constant reads the other size with no error raised.
     */
    public static final String JSON_ATTR_WRAPPED_PACKAGE_SIZE = "wrapped_package_size";
    public static final String JSON_ATTR_PACKAGE_SIZE = "package_size";
    public static final String JSON_ATTR_PACKAGE_NAME = "package_name";
    public static final String JSON_ATTR_POLICY_HASH = "policy_hash";
    public static final String JSON_ATTR_POLICY_CODE = "policy_code";
    public static final String JSON_ATTR_PLIST_URL = "plist_url";
    public static final String JSON_ATTR_IS_MELLETRA_APP = "is_melletra_app";

    /**
     * applications and application differ only by the final s, as do app_policies and app_policy,
     * and users and user; a slip between such a pair reads a different key.
     */
    public static final String JSON_NODE_MARKET_APPS = "applications";
    public static final String JSON_NODE_MARKET_APP_INFO = "application";
    public static final String JSON_NODE_APP_UPLOAD_INFO = "upload_info";
    /**
     * These two keys sit among the node names but use the JSON_ATTR_ prefix; identical_installer
     * and app_isnew appear nowhere else in the class.
     */
    public static final String JSON_ATTR_APP_UPLOAD_IDENTICAL = "identical_installer";
    public static final String JSON_ATTR_IS_NEW_APP = "app_isnew";
    public static final String JSON_NODE_APP_UPLOAD_CURRENT = "app_current";
    public static final String JSON_NODE_APP_UPLOAD_NEW = "app_new";

    /**
     * application_info is separate from the application key above; the two differ only by the
     * _info suffix.
     */
    public static final String JSON_NODE_APP_METADATA = "application_info";
    public static final String JSON_ATTR_APP_VERSION_CODE = "version_code";
    public static final String JSON_ATTR_APP_VERSION_NAME = "version_name";


    /** INTERNAL APP POLICY FIELDS **/

    public static final String JSON_ATTR_INTERNAL_APP_POLICY_ID = "id";
    /**
     * The value id is shared with JSON_ATTR_INTERNAL_USRID, so policy and user objects use the
     * same key for their identifier.
     */
    public static final String JSON_ATTR_APP_POLICY_NAME = "name";
    public static final String JSON_ATTR_APP_POLICY_DESCRIPTION = "description";
    public static final String JSON_ATTR_APP_POLICY_SUMMARY_COUNT = "summary_count";
    public static final String JSON_NODE_MARKET_POLICIES = "app_policies";
    public static final String JSON_NODE_MARKET_POLICY_INFO = "app_policy";


    /** USER MANAGEMENT RELATED FIELDS **/

    public static final String JSON_ATTR_USRCREATION = "ua_creation_date";
    public static final String JSON_ATTR_USRMODIFICATION = "ua_modification_date";
    public static final String JSON_ATTR_INTERNAL_USRID = "id";
    public static final String JSON_ATTR_USREMAIL = "email";
    /**
     * The value sent or read for this key is password_hash, not a word taken from the constant's
     * name.
     */
    public static final String JSON_ATTR_USRPASSWD = "password_hash";
    public static final String JSON_ATTR_USRSTATUS = "ua_status";
    public static final String JSON_ATTR_USRADMIN = "ua_admin";
    public static final String JSON_ATTR_USRFNAME = "first_name";
    public static final String JSON_ATTR_USRLNAME = "last_name";
    public static final String JSON_ATTR_ENTITLEMENTS = "entitlements";
    /**
     * userUrl is the only camelCase value in the class; every other JSON key is lowercase with
     * underscores, so any match on it must keep the capital U.
     */
    public static final String JSON_ATTR_USRINFO_URL = "userUrl";


    public static final String JSON_NODE_SETTINGS = "settings";
    public static final String JSON_NODE_USERS = "users";
    public static final String JSON_NODE_USER_INFO = "user";


    /** MESSAGE RELATED FIELDS **/

    public static final String JSON_ATTR_CODE = "code";
    /**
     * code, error_message, string_data, blob_data and blob_hash each appear only in this group and
     * are not reused by any other constant.
     */
    public static final String JSON_ATTR_ERROR_MESSAGE = "error_message";
    public static final String JSON_ATTR_STRING_DATA = "string_data";
    public static final String JSON_ATTR_BLOB_DATA = "blob_data";
    public static final String JSON_ATTR_BLOB_HASH = "blob_hash";

    // server version info
    public static final String JSON_ATTR_SERVER_DB_VERSION = "server_db_version";
    /**
     * These database keys also start with server_, matching the server environment keys near the
     * top.
     */
    public static final String JSON_ATTR_SERVER_DB_NAME = "server_db_name";
    public static final String JSON_ATTR_DB_SCHEMA = "server_db_schema";


    /**
     * Key CODE for Configuration Options
     */
    public static final String JSON_ATTR_POLICY_ID = "policy_id";
    /**
     * Unlike JSON_ATTR_INTERNAL_APP_POLICY_ID, whose value is just id, these keys carry a policy_
     * prefix, as does policy_code in the app fields above.
     */
    public static final String JSON_ATTR_POLICY_NAME = "policy_name";
    public static final String JSON_ATTR_POLICY_STATUS = "policy_status";
    public static final String JSON_ATTR_POLICY_ICON_URL = "policy_icon_url";

    /**
     * From here down each option code's value equals its constant name, except
     * OPT_CODE_OCSP_INVALID_ACTION and the two profile codes, so the name is what appears in data.
     */
    public static final String OPT_CODE_WEBSITE_ICON_DEFAULT = "OPT_CODE_WEBSITE_ICON_DEFAULT";
    public static final String OPT_CODE_WEBSITE_ICON_CUSTOM = "OPT_CODE_WEBSITE_ICON_CUSTOM";

    public static final String OPT_CODE_OVERLAY_ICON_DEFAULT = "OPT_CODE_OVERLAY_ICON_DEFAULT";
    public static final String OPT_CODE_OVERLAY_ICON_CUSTOM = "OPT_CODE_OVERLAY_ICON_CUSTOM";

    public static final String OPT_CODE_AVENGER_OVERLAY_ICON_DEFAULT = "OPT_CODE_AVENGER_OVERLAY_ICON_DEFAULT";
    public static final String OPT_CODE_AVENGER_OVERLAY_ICON_CUSTOM = "OPT_CODE_AVENGER_OVERLAY_ICON_CUSTOM";

    public static final String OPT_CODE_BROWSER_PROFILE_DEFAULT = "OPT_CODE_BROWSER_PROFILE_DEFAULT";
    public static final String OPT_CODE_BROWSER_ICON_DEFAULT = "OPT_CODE_BROWSER_ICON_DEFAULT";
    public static final String OPT_CODE_BROWSER_ICON_CUSTOM = "OPT_CODE_BROWSER_ICON_CUSTOM";

    public static final String OPT_CODE_FIREWALL_PROFILE_DEFAULT = "OPT_CODE_FIREWALL_PROFILE_DEFAULT";
    public static final String OPT_CODE_FIREWALL_RESTRICT_SSL = "OPT_CODE_FIREWALL_RESTRICT_SSL";
    public static final String OPT_CODE_FIREWALL_BLOCK_NON_SSL = "OPT_CODE_FIREWALL_BLOCK_NON_SSL";
    public static final String OPT_CODE_FIREWALL_BLOCK_NON_DNS = "OPT_CODE_FIREWALL_BLOCK_NON_DNS";

    public static final String OPT_CODE_DISCLAIMER_TEXT = "OPT_CODE_DISCLAIMER_TEXT";

    public static final String OPT_CODE_SSO = "OPT_CODE_SSO";
    public static final String OPT_CODE_VPN_PROFILE_DEFAULT = "OPT_CODE_VPN_PROFILE_DEFAULT";

    public static final String OPT_CODE_APP_STORE_APK = "OPT_CODE_APP_STORE_APK";
    public static final String OPT_CODE_AVENGER_DEX_FILE = "OPT_CODE_AVENGER_DEX_FILE";
    public static final String OPT_CODE_DEX_FILE = "OPT_CODE_DEX_FILE";
    public static final String OPT_CODE_IOS_CERT_ID = "OPT_CODE_IOS_CERT_ID";
    public static final String OPT_CODE_IOS_SEED_ID = "OPT_CODE_IOS_SEED_ID";

    public static final String OPT_CODE_IOS_PROVISIONING = "OPT_CODE_IOS_PROVISIONING";
    public static final String OPT_CODE_IOS_ENTITLEMENTS = "OPT_CODE_IOS_ENTITLEMENTS";
    public static final String OPT_CODE_IOS_POLICY_FILE = "OPT_CODE_IOS_POLICY_FILE";
    /**
     * Only this code begins with OPT_TEMP_ rather than OPT_CODE_, in both name and value, so a
     * filter on the OPT_CODE_ prefix passes it by.
     */
    public static final String OPT_TEMP_IPA_MISSING_ICON = "OPT_TEMP_IPA_MISSING_ICON";
    public static final String OPT_CODE_SKIP_CODE_SIGNING = "OPT_CODE_SKIP_CODE_SIGNING";

    public static final String OPT_CODE_INSTALLATION_ID = "OPT_CODE_INSTALLATION_ID";

    public static final String OPT_CODE_TTL_START_DATE = "OPT_CODE_TTL_START_DATE";
    public static final String OPT_CODE_TTL_END_DATE = "OPT_CODE_TTL_END_DATE";

    public static final String OPT_CODE_PIN_MIN_LENGTH = "OPT_CODE_PIN_MIN_LENGTH";
    public static final String OPT_CODE_PIN_TIMEOUT = "OPT_CODE_PIN_TIMEOUT";

    public static final String OPT_CODE_PASS_MIN_LENGTH = "OPT_CODE_PASS_MIN_LENGTH";
    public static final String OPT_CODE_PASS_NUMERIC = "OPT_CODE_PASS_NUMERIC";
    /**
     * OPT_CODE_PASS_ALPHA is a prefix of both OPT_CODE_PASS_ALPHA_UPPER and
     * OPT_CODE_PASS_ALPHA_LOWER, so a startsWith test on it matches all three; compare whole
     * values.
     */
    public static final String OPT_CODE_PASS_ALPHA = "OPT_CODE_PASS_ALPHA";
    public static final String OPT_CODE_PASS_ALPHA_UPPER = "OPT_CODE_PASS_ALPHA_UPPER";
    public static final String OPT_CODE_PASS_ALPHA_LOWER = "OPT_CODE_PASS_ALPHA_LOWER";
    public static final String OPT_CODE_PASS_SPECIAL = "OPT_CODE_PASS_SPECIAL";
    public static final String OPT_CODE_PASS_TIMEOUT = "OPT_CODE_PASS_TIMEOUT";

    /**
     * OPT_CODE_PASS_MAX_AGE is a prefix of OPT_CODE_PASS_MAX_AGE_ENABLED, so the same whole-value
     * comparison is needed here.
     */
    public static final String OPT_CODE_PASS_MAX_AGE_ENABLED = "OPT_CODE_PASS_MAX_AGE_ENABLED";
    public static final String OPT_CODE_PASS_MAX_AGE = "OPT_CODE_PASS_MAX_AGE";
    public static final String OPT_CODE_PASS_CHANGE_REMINDER = "OPT_CODE_PASS_CHANGE_REMINDER";
    public static final String OPT_CODE_PASS_HISTORY_ENABLED = "OPT_CODE_PASS_HISTORY_ENABLED";
    public static final String OPT_CODE_PASS_HISTORY_COUNT = "OPT_CODE_PASS_HISTORY_COUNT";
    public static final String OPT_CODE_PASS_INVALID_RETRIES = "OPT_CODE_PASS_INVALID_RETRIES";
    public static final String OPT_CODE_PASS_INVALID_ACTION = "OPT_CODE_PASS_INVALID_ACTION";

    public static final String OPT_CODE_VPN_TIMEOUT = "OPT_CODE_VPN_TIMEOUT";
    public static final String OPT_CODE_VPN_INVALID_RETRIES = "OPT_CODE_VPN_INVALID_RETRIES";
    public static final String OPT_CODE_VPN_INVALID_ACTION = "OPT_CODE_VPN_INVALID_ACTION";
    /**
     * The value holds a VPN_ segment the constant name lacks, so the text in data is
     * OPT_CODE_VPN_OCSP_INVALID_ACTION; search for that string, not the name, when tracing it.
     */
    public static final String OPT_CODE_OCSP_INVALID_ACTION = "OPT_CODE_VPN_OCSP_INVALID_ACTION";
    public static final String OPT_CODE_DISCLAIMER_TIMEOUT = "OPT_CODE_DISCLAIMER_TIMEOUT";
    public static final String OPT_CODE_DISCLAIMER_TITLE = "OPT_CODE_DISCLAIMER_TITLE";

    /**
     * These two values are short lowercase words, not upper-case codes, so a match on the
     * OPT_CODE_ pattern used by the other option codes misses them.
     */
    public static final String OPT_CODE_PROFILE_VPN = "vpn";
    public static final String OPT_CODE_PROFILE_FIREWALL = "firewall";

    public static final String OPT_CODE_LOCKOUT_MESSAGE = "OPT_CODE_LOCKOUT_MESSAGE";
    public static final String OPT_CODE_LOCKOUT_PHONE_NUM = "OPT_CODE_LOCKOUT_PHONE_NUM";
    public static final String OPT_CODE_LOCKOUT_EMAIL_ADDR = "OPT_CODE_LOCKOUT_EMAIL_ADDR";
    public static final String OPT_CODE_LOCKOUT_EMAIL_SUBJ = "OPT_CODE_LOCKOUT_EMAIL_SUBJ";
    public static final String OPT_CODE_LOCKOUT_EMAIL_BODY = "OPT_CODE_LOCKOUT_EMAIL_BODY";

    public static final String OPT_CODE_EMAIL_ENFORCE_DISCLAIMER = "OPT_CODE_EMAIL_ENFORCE_DISCLAIMER";
    public static final String OPT_CODE_EMAIL_ENFORCE_ACTION = "OPT_CODE_EMAIL_ENFORCE_ACTION";

    public static final String OPT_CODE_GEOFENCE_ACCURACY = "OPT_CODE_GEOFENCE_ACCURACY";
    public static final String OPT_CODE_GEOFENCE_LAT1 = "OPT_CODE_GEOFENCE_LAT1";
    public static final String OPT_CODE_GEOFENCE_LAT2 = "OPT_CODE_GEOFENCE_LAT2";
    public static final String OPT_CODE_GEOFENCE_LNG1 = "OPT_CODE_GEOFENCE_LNG1";
    public static final String OPT_CODE_GEOFENCE_LNG2 = "OPT_CODE_GEOFENCE_LNG2";

    /**
     * The geofence and fake-location option groups each have a matching POLICY_CODE_ constant
     * below with the same word in its name.
     */
    public static final String OPT_CODE_FAKELOC_MODE = "OPT_CODE_FAKELOC_MODE";
    public static final String OPT_CODE_FAKELOC_LAT = "OPT_CODE_FAKELOC_LAT";
    public static final String OPT_CODE_FAKELOC_LNG = "OPT_CODE_FAKELOC_LNG";

    public static final String OPT_CODE_HTTP_PROXY_HOST = "OPT_CODE_HTTP_PROXY_HOST";
    public static final String OPT_CODE_HTTP_PROXY_PORT = "OPT_CODE_HTTP_PROXY_PORT";
    public static final String OPT_CODE_HTTP_PROXY_CONF_URL = "OPT_CODE_HTTP_PROXY_CONF_URL";

    /**
     * Key CODE for Policies
     */
    public static final String POLICY_CODE_DEBUG = "POLICY_CODE_DEBUG";
    /**
     * Each policy code's value is its own constant name, and every one starts with POLICY_CODE_,
     * so none can clash with an option code or a lowercase JSON key.
     */
    public static final String POLICY_CODE_MELLETRA_BROWSER = "POLICY_CODE_MELLETRA_BROWSER";
    public static final String POLICY_CODE_FIREWALL = "POLICY_CODE_FIREWALL";
    public static final String POLICY_CODE_DISCLAIMER = "POLICY_CODE_DISCLAIMER";
    public static final String POLICY_CODE_VPN = "POLICY_CODE_VPN";
    public static final String POLICY_CODE_AVENGER = "POLICY_CODE_AVENGER";
    public static final String POLICY_CODE_PIN = "POLICY_CODE_PIN";
    public static final String POLICY_CODE_PASS = "POLICY_CODE_PASS";
    public static final String POLICY_CODE_TTL = "POLICY_CODE_TTL";
    public static final String POLICY_CODE_COPY_PASTE = "POLICY_CODE_COPY_PASTE";
    public static final String POLICY_CODE_DAR = "POLICY_CODE_DAR";
    /**
     * POLICY_CODE_DAR is a prefix of POLICY_CODE_DAR_HEADLESS, so a startsWith test for the first
     * also matches the second; compare whole values.
     */
    public static final String POLICY_CODE_DAR_HEADLESS = "POLICY_CODE_DAR_HEADLESS";
    public static final String POLICY_CODE_WIPE_DATA = "POLICY_CODE_WIPE_DATA";
    public static final String POLICY_CODE_JAILBREAK = "POLICY_CODE_JAILBREAK";
    public static final String POLICY_CODE_HTTP_PROXY = "POLICY_CODE_HTTP_PROXY";
    public static final String POLICY_CODE_FIPS = "POLICY_CODE_FIPS";
    public static final String POLICY_CODE_LOCKOUT = "POLICY_CODE_LOCKOUT";
    public static final String POLICY_CODE_EMAIL_ENFORCEMENT = "POLICY_CODE_EMAIL_ENFORCEMENT";
    public static final String POLICY_CODE_GEOFENCE = "POLICY_CODE_GEOFENCE";
    /**
     * Like the other policy codes, this value equals its name; its option codes are the three
     * OPT_CODE_FAKELOC_ constants above.
     */
    public static final String POLICY_CODE_FAKELOC = "POLICY_CODE_FAKELOC";

}
