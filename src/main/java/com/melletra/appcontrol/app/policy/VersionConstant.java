/*
 * Holds string keys shared by policy handling: column names for stored policy flags and server
 * data, the node and attribute names of a policy JSON document, and the policy names and
 * per-policy attribute keys used inside it, plus a sample policy document built from those keys.
 * The class has no methods or state; every member is a public static final String, so lookups
 * depend on these exact spellings.
 */
package com.melletra.appcontrol.app.policy;

public final class VersionConstant {
	
	// Policy columns
	public static final String COLUMN_POLICY_VPN					= "policy_vpn";
	/**
	 * Column names are "policy_" plus a policy name, with the hyphen of copy-paste written as an
	 * underscore; pass and dar match VALUE_POLICY_PASS and VALUE_POLICY_DAR.
	 */
	public static final String COLUMN_POLICY_PASS					= "policy_pass";
	public static final String COLUMN_POLICY_JAILBREAK				= "policy_jailbreak";
	public static final String COLUMN_POLICY_DAR					= "policy_dar";
	public static final String COLUMN_POLICY_COPY_PASTE				= "policy_copy_paste";
	public static final String COLUMN_POLICY_FIPS					= "policy_fips";
	// Server
	public static final String COLUMN_POLICY_HASH 					= "policy_hash";
	/**
	 * Unlike COLUMN_POLICY_HASH, which is spelled the same as ATTR_POLICY_HASH, these column names
	 * differ from the JSON keys ATTR_WRAPPED_ON and ATTR_BUILD, so moving values between the two
	 * must pair each key explicitly.
	 */
	public static final String COLUMN_POLICY_WRAP_DATE 				= "server_wrap_date";
	public static final String COLUMN_POLICY_SERVER_BUILD			= "server_build";
		
	// Policy json
	//set of default testing policy attributes
	public static final String DEFAULT_POLICY_CONTENT = "{\"policy_hash\":\"7ba2f918-7e83-46bb-91b6-c778c3ce1b63\",\"server\":{\"wrapped_on\":\"2015-Aug-31 07:04:49\",\"build\":\"3.4.2.9157\"},\"policy_attributes\":{\"pass_num_failed_action\":\"nothing\",\"pass_alpha\":\"0\",\"email_action\":\"allow_secure\",\"pass_num_units_warn_require_new\":\"0\",\"pass_timeout\":\"60\",\"pass_numeric\":\"0\",\"pass_special\":\"0\",\"pass_min_length\":\"6\",\"pass_age_unit\":2,\"pass_num_unique\":\"0\",\"app_expiration_end_date\":\"2016-04-04\",\"pass_alpha_lower\":\"0\",\"pass_num_units_require_new\":\"0\",\"pass_num_failed_attempts\":\"5\",\"app_expiration_start_date\":\"2015-03-04\",\"pass_alpha_upper\":\"0\"},\"policies\":[\"pass\",\"dar\",\"email\",\"jailbreak\",\"copy-paste\",\"fips\",\"app_expiration\"]}";

	/**
	 * In DEFAULT_POLICY_CONTENT, policy_hash sits at the top level, while wrapped_on and build sit
	 * inside the server object; policy_hash is also the optional key that AppListFactory reads for
	 * each application.
	 */
	public static final String ATTR_POLICY_HASH 						= "policy_hash";
	public static final String ATTR_WRAPPED_ON							= "wrapped_on";
	public static final String ATTR_BUILD								= "build";

	//policy group nodes
	public static final String NODE_ATTRIBUTES							= "policy_attributes";		//json nodes
	/**
	 * In DEFAULT_POLICY_CONTENT, policy_attributes is an object of settings, server is an object,
	 * and policies is an array of names listing pass, dar, email, jailbreak, copy-paste, fips and
	 * app_expiration.
	 */
	public static final String NODE_SERVER								= "server";
	public static final String NODE_POLICIES							= "policies";
	
	//Definitions from policy_attributes
	//vpn policy
	public static final String VALUE_POLICY_VPN							= "vpn";
	/**
	 * Unsuffixed VALUE_POLICY_ strings are entries of the policies array, while suffixed ones are
	 * keys inside policy_attributes, as pass and pass_min_length show in DEFAULT_POLICY_CONTENT.
	 */
	public static final String VALUE_POLICY_VPN_PROTOCOL				= "vpn_protocol";			//TYPE
	//vpn-pin policy
	public static final String VALUE_POLICY_VPN_PIN_AUTH				= "vpn_pin_auth";
	/**
	 * Not every key in this group starts with vpn_: ocsp_invalid_action and uname_case_insensitive
	 * do not, so matching keys by prefix would miss them.
	 */
	public static final String VALUE_POLICY_VPN_PIN_AUTH_LENGTH			= "vpn_pin_auth_length";
	public static final String VALUE_POLICY_VPN_PIN_INVALID_RETRIES		= "vpn_pin_num_failed_attempts";
	public static final String VALUE_POLICY_VPN_OCSP_INVALID_ACTION		= "ocsp_invalid_action";
	public static final String VALUE_POLICY_VPN_PIN_LOCKOUT_ENABLED		= "vpn_pin_lockout_enabled";
	public static final String VALUE_POLICY_VPN_UNAME_CASE_INSENSITIVE	= "uname_case_insensitive";
		
	//password policy
	public static final String VALUE_POLICY_PASS						= "pass";
	/**
	 * Every password key here appears in DEFAULT_POLICY_CONTENT's policy_attributes, where each
	 * value is a quoted string except pass_age_unit, which is a bare number, so readers cannot
	 * assume one value type.
	 */
	public static final String VALUE_POLICY_PASS_MIN_LENGTH				= "pass_min_length";
	public static final String VALUE_POLICY_PASS_NUMERIC				= "pass_numeric";
	public static final String VALUE_POLICY_PASS_ALPHA					= "pass_alpha";
	public static final String VALUE_POLICY_PASS_INVALID_RETRIES		= "pass_num_failed_attempts";
	public static final String VALUE_POLICY_PASS_INVALID_ACTION			= "pass_num_failed_action";		//ON_FAIL_ATTEMPT
	public static final String VALUE_POLICY_PASS_TIMEOUT				= "pass_timeout";			//TIMEOUT
	public static final String VALUE_PASSPHRASE_AGE_UNIT				= "pass_age_unit";			//AGE_UNIT
	public static final String VALUE_POLICY_PASS_NUM_UNITS_REQUIRE_NEW	= "pass_num_units_require_new";
	public static final String VALUE_POLICY_PASS_NUM_UNITS_WARN_REQUIRE_NEW = "pass_num_units_warn_require_new";
	public static final String VALUE_POLICY_NUM_PREV_UNIQUE_PASSPHRASES	= "pass_num_unique";
	public static final String VALUE_POLICY_PASS_SPECIAL				= "pass_special"; //NON_ALPHA
	public static final String VALUE_POLICY_PASS_ALPHA_LOWER			= "pass_alpha_lower"; //MIN_LOWER_CASE
	public static final String VALUE_POLICY_PASS_ALPHA_UPPER			= "pass_alpha_upper"; //MIN_UPPER_CASE
	
	//data-at-rest policy
	public static final String VALUE_POLICY_DAR							= "dar";
	/**
	 * Policy names mix hyphens, as in dar-headless and copy-paste, with underscores, as in
	 * http_proxy and app_expiration, so each spelling must be copied exactly.
	 */
	public static final String VALUE_POLICY_DAR_HEADLESS				= "dar-headless";
	
	//data-in-transit policy
	public static final String VALUE_POLICY_EMAIL						= "email";
	/**
	 * DEFAULT_POLICY_CONTENT lists email among its policies and sets this key in its attributes.
	 */
	public static final String VALUE_POLICY_EMAIL_ACTION				= "email_action";
	
	//copy-paste policy
	public static final String VALUE_POLICY_COPY_PASTE					= "copy-paste";
	
	//avenger policy
	public static final String VALUE_POLICY_AVENGER						= "avenger";
	
	//jailbreak policy
	public static final String VALUE_POLICY_JAILBREAK					= "jailbreak";
	
	//wipe policy
	public static final String VALUE_POLICY_WIPE						= "wipe";
	
	//federation policy
	public static final String VALUE_POLICY_FEDERATION					= "federation";
	/**
	 * The prefix ends with a dot, so a name can be appended directly without adding a separator.
	 */
	public static final String VALUE_FEDERATION_PREFIX 					= "com.melletra.map.federation.";
	/**
	 * Although grouped under federation, fips is its own entry in DEFAULT_POLICY_CONTENT's
	 * policies array and matches COLUMN_POLICY_FIPS without the policy_ prefix.
	 */
	public static final String VALUE_POLICY_FIPS						= "fips";
		
	//http proxy policy
	public static final String VALUE_POLICY_HTTP_PROXY					= "http_proxy";
	/**
	 * DEFAULT_POLICY_CONTENT sets neither proxy key, so it gives no sample of their values.
	 */
	public static final String VALUE_HTTP_PROXY_HOST					= "http_proxy_host";
	public static final String VALUE_HTTP_PROXY_PORT					= "http_proxy_port";

	//firewall policy
	public static final String VALUE_POLICY_FIREWALL					= "firewall";
	/**
	 * The key strings end in restrict_ssl, block_non_dns and block_non_ssl, while the constant
	 * names mention UDP and TCP; lookups go by the string values only.
	 */
	public static final String VALUE_FIREWALL_RESTRICT_SSL				= "firewall_restrict_ssl";
	public static final String VALUE_FIREWALL_BLOCK_NON_DNS_UDP			= "firewall_block_non_dns";
	public static final String VALUE_FIREWALL_BLOCK_NON_SSL_TCP			= "firewall_block_non_ssl";
	
	//Policy Lock Key/Values
	public static final String VALUE_POLICY_LOCKOUT						= "lockout";
	/**
	 * Each lockout key is the policy name followed by an underscore and a field name.
	 */
	public static final String VALUE_POLICY_LOCKOUT_PHONE_NUM			= "lockout_phone_num";
	public static final String VALUE_POLICY_LOCKOUT_EMAIL_ADDR			= "lockout_email_addr";
	public static final String VALUE_POLICY_LOCKOUT_EMAIL_SUBJ			= "lockout_email_subj";
	
	//debug-log policy
	public static final String VALUE_POLICY_DEBUG						= "debug";
	/**
	 * DEFAULT_POLICY_CONTENT neither lists debug nor sets debug_level.
	 */
	public static final String VALUE_POLICY_DEBUG_LEVEL					= "debug_level";
	
	//App expiration
	public static final String VALUE_POLICY_TTL							= "app_expiration";
	/**
	 * DEFAULT_POLICY_CONTENT lists app_expiration and sets both of these keys as quoted date
	 * strings.
	 */
	public static final String VALUE_POLICY_TTL_END_DATE				= "app_expiration_end_date";
	public static final String VALUE_POLICY_TTL_START_DATE				= "app_expiration_start_date";
	
	//Fake-Location
	public static final String VALUE_POLICY_FAKELOC						= "fakeloc";					//fake-location
	/**
	 * None of the fake-location keys appear in DEFAULT_POLICY_CONTENT.
	 */
	public static final String VALUE_POLICY_FAKELOC_LAT					= "fakeloc_lat";				//latitude
	public static final String VALUE_POLICY_FAKELOC_LNG					= "fakeloc_lng";				//longitude
	public static final String VALUE_POLICY_FAKELOC_MODE				= "fakeloc_mode";				//mode
	
	//Geofence
	public static final String VALUE_POLICY_GEOFENCE					= "geofence";
	/**
	 * The bounds use two numbered latitude keys and two numbered longitude keys, with accuracy as
	 * a separate fifth key.
	 */
	public static final String VALUE_POLICY_GEOFENCE_LAT1				= "geofence_lat1";
	public static final String VALUE_POLICY_GEOFENCE_LAT2				= "geofence_lat2";
	public static final String VALUE_POLICY_GEOFENCE_LNG1				= "geofence_lng1";
	public static final String VALUE_POLICY_GEOFENCE_LNG2				= "geofence_lng2";
	public static final String VALUE_POLICY_GEOFENCE_ACCURACY			= "geofence_accuracy";
	
	//Disclaimer
	public static final String VALUE_POLICY_DISCLAIMER					= "disclaimer";
	/**
	 * The timeout is a separate attribute key of the disclaimer policy.
	 */
	public static final String VALUE_POLICY_DISCLAIMER_TIMEOUT			= "disclaimer_timeout";
		
	//Federation JSON Keys
	public static final String VALUE_FEDERATION_ID						= "federation_id";
	/**
	 * Unlike the dotted VALUE_FEDERATION_PREFIX, these keys use an underscore after federation,
	 * and none of them appear in DEFAULT_POLICY_CONTENT.
	 */
	public static final String VALUE_FEDERATION_SSO						= "federation_sso";
	public static final String VALUE_FEDERATION_NAME					= "federation_name";
	public static final String VALUE_FEDERATION_GROUP					= "federation_group";
}
