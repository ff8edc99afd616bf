/*
 * Holds one JSON policy document as a static string and answers questions about it through static
 * getters. Each typed policy object is parsed from the whole raw document on first use and cached
 * in a static field. setRaw swaps the document and clears those caches, so the next getter call
 * rebuilds from the new data. The enabled-policy names are parsed once into a JSONArray and
 * matched by name through containsPolicy. As a ContentProvider it exposes a single read-only row:
 * query parses the document into eight columns, and the other operations change nothing.
 */
package com.melletra.version.com.renvivan.atp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.melletra.security.app.AppExpirationPolicy;
import com.melletra.security.app.DisclaimerPolicy;
import com.melletra.security.app.FederationPolicy;
import com.melletra.security.app.GeoObfuscationPolicy;
import com.melletra.security.app.GeofencingPolicy;
import com.melletra.security.app.HttpProxyPolicy;
import com.melletra.security.app.OCSPPolicy;
import com.melletra.security.app.PassphraseChecker;
import com.melletra.security.app.PassphrasePolicy;
import com.melletra.security.app.SmartFirewallPolicy;
import com.melletra.security.app.VPNPolicy;

import java.nio.CharBuffer;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple provider for MAP version so other applications can determine what Policies and server version
 * are currently being used by the application.
 */
public class MapVersionProvider extends ContentProvider {
    private static final boolean ENABLE_DEBUG = false;

    /***
     * Injectable raw policy data. When not set, it falls back to sData (which is application specific).
     */
    private static String sInjectedData = null;
    /**
     * Built-in policy document: a JSON object with policy_hash, a server object holding build and
     * wrapped_on, policy_attributes with passphrase and expiration settings stored mostly as
     * strings, and a policies array naming the enabled policies.
     */
    private static String sData = "{\"policy_hash\":\"7ba2f918-7e83-46bb-91b6-c778c3ce1b63\",\"server\":{\"wrapped_on\":\"2015-Aug-31 07:04:49\",\"build\":\"3.4.2.9157\"},\"policy_attributes\":{\"pass_num_failed_action\":\"nothing\",\"pass_alpha\":\"0\",\"email_action\":\"allow_secure\",\"pass_num_units_warn_require_new\":\"0\",\"pass_timeout\":\"60\",\"pass_numeric\":\"0\",\"pass_special\":\"0\",\"pass_min_length\":\"6\",\"pass_age_unit\":2,\"pass_num_unique\":\"0\",\"app_expiration_end_date\":\"2016-04-04\",\"pass_alpha_lower\":\"0\",\"pass_num_units_require_new\":\"0\",\"pass_num_failed_attempts\":\"5\",\"app_expiration_start_date\":\"2015-03-04\",\"pass_alpha_upper\":\"0\"},\"policies\":[\"pass\",\"dar\",\"email\",\"jailbreak\",\"copy-paste\",\"fips\",\"app_expiration\"]}";

    /**
     * Each cached policy stays null until its getter first parses the raw data, and
     * resetAllPolicies sets it back to null.
     */
    private static PassphrasePolicy sPassphrasePolicy = null;
    /**
     * resetAllPolicies does not clear the checker, but getPassphrasePolicy replaces it whenever it
     * rebuilds the policy, so the two stay paired.
     */
    private static PassphraseChecker sPassphraseChecker = null;
    private static AppExpirationPolicy sAppExpirationPolicy = null;
    private static DisclaimerPolicy sDisclaimerPolicy = null;
    private static GeoObfuscationPolicy sGeoObfuscationPolicy = null;
    private static GeofencingPolicy sGeofencingPolicy = null;
    private static OCSPPolicy sOCSPPolicy = null;
    private static SmartFirewallPolicy sFirewallPolicy = null;
    private static FederationPolicy sFederationPolicy = null;
    private static VPNPolicy sVpnPolicy = null;
    private static HttpProxyPolicy sHttpProxyPolicy = null;
    /**
     * Null means the policies array has not been parsed yet; only setRaw sets it back to null.
     */
    private static JSONArray mPolicies;


    /***
     * Check if the given Pin passes all checks set by the pin policy.
     *
     * @param pinAsString pin represented as a char array.
     * @return the result code of the passphrase checker.
     */
    public static int checkPinAgainstPolicy(final char [] pinAsString) {
        // The checker is built in getPassphrasePolicy, from the default policy when the policy
        // data does not parse.
        getPassphrasePolicy();
        // CharBuffer.wrap is backed by the caller's array, so the pin characters are not copied
        // into a new buffer.
        return sPassphraseChecker.check(CharBuffer.wrap(pinAsString));
    }

    /**
     * Order and count must match the eight values query builds in both of its branches, because
     * MatrixCursor.addRow takes values by position.
     */
    private static final String PROVIDER_COLUMNS[] = new String[] {
            "policy_hash",
            "policy_pass",
            "policy_dar",
            "policy_jailbreak",
            "policy_copy_paste",
            "policy_fips",
            "server_build",
            "server_wrap_date"
    };

    static {
        // Runs once at class load, when sInjectedData is still null, so the raw data starts out as
        // sData until setRaw replaces it.
        if (sInjectedData == null) {
            sInjectedData = sData;
        }
    }

    /**
     * Returns the strings "true" or "false" so query can put them straight into cursor columns;
     * the hasPolicy methods parse them back. Matching is exact and case sensitive: with policies
     * ["pass","dar"], "dar" gives "true", "DAR" gives "false", and an empty array gives "false".
     */
    private static String containsPolicy(final JSONArray policyList, final String policyName) {
        for (int i = 0; i < policyList.length(); i++) {
            if (policyName.equals(policyList.optString(i)))
                return Boolean.TRUE.toString();
        }
        return Boolean.FALSE.toString() ;
    }

    private static void debugLog(String msg) {
    }

    /***
     * Return an object containing various app expiration policies
     */
    public static AppExpirationPolicy getAppExpirationPolicy() {
        // On a parse failure nothing is cached and null is returned, so the next call parses
        // again.
        if (sAppExpirationPolicy == null)
            try {
                sAppExpirationPolicy = new AppExpirationPolicy(getRawPolicyData());
            } catch (JSONException e) {
                debugLog("Invalid json encountered when parsing app expiration.") ;
            }
        return sAppExpirationPolicy ;
    }

    /***
     * Return the disclaimer timeout, or 0 if the policy data cannot be parsed.
     */
    public static int getDisclaimerTimeout() {
        // A parse failure returns 0 without caching anything, which makes hasPolicyDisclaimer
        // report false; the next call tries again.
        if (sDisclaimerPolicy == null)
            try {
                sDisclaimerPolicy = new DisclaimerPolicy(getRawPolicyData());
            } catch (JSONException e) {
                debugLog("Invalid json encountered when parsing disclaimer timeout") ;
                return 0 ;
            }
        return sDisclaimerPolicy.getDisclaimerTimeout() ;
    }

    /**
     * These three delegate to getFederationPolicy, which always returns an object, either parsed
     * or a default.
     */
    public static String getFederationGroup() { return  getFederationPolicy().getFederationGroup() ; }

    public static String getFederationId() { return  getFederationPolicy().getFederationId() ; }

    public static String getFederationName() { return  getFederationPolicy().getFederationName() ; }

    public static FederationPolicy getFederationPolicy() {
        if (sFederationPolicy == null)
            try {
                // Unlike most getters here, a failure caches a default FederationPolicy, so later
                // calls do not parse again until setRaw clears it.
                sFederationPolicy = new FederationPolicy(getRawPolicyData());
            } catch (JSONException e) {
                sFederationPolicy = new FederationPolicy() ;
                debugLog("Invalid json encountered when parsing Federation Policy") ;
            }
        return sFederationPolicy ;
    }

    /***
     * Return the latitude of the geo obfuscation policy
     */
    public static double getGeoObfuscationLatitude() {
        if (sGeoObfuscationPolicy == null)
            try {
                sGeoObfuscationPolicy = new GeoObfuscationPolicy(getRawPolicyData());
            } catch (JSONException e) {
                debugLog("Invalid json encountered when parsing Geo Obfuscation") ;
            }
        return sGeoObfuscationPolicy.getLatitude() ;
    }

    public static double getGeoObfuscationLongitude() {
        if (sGeoObfuscationPolicy == null)
            try {
                sGeoObfuscationPolicy = new GeoObfuscationPolicy(getRawPolicyData());
            } catch (JSONException e) {
                debugLog("Invalid json encountered when parsing Geo Obfuscation") ;
            }
        return sGeoObfuscationPolicy.getLongitude() ;
    }

    public static float getGeofencingAccuracy() {
        // All four geofencing getters share sGeofencingPolicy. This one returns 0 on failure
        // without caching, so a later call parses again.
        if (sGeofencingPolicy == null)
            try {
                sGeofencingPolicy = new GeofencingPolicy(getRawPolicyData());
            } catch (JSONException e) {
                debugLog("Invalid json encountered when parsing Geo fencing") ;
                return 0 ;
            }
        return sGeofencingPolicy.getAccuracy() ;
    }

    public static double[] getGeofencingBottomRightPoint() {
        if (sGeofencingPolicy == null)
            try {
                sGeofencingPolicy = new GeofencingPolicy(getRawPolicyData());
            } catch (JSONException e) {
                debugLog("Invalid json encountered when parsing Geo fencing") ;
                // Callers must handle null here when the policy data does not parse.
                return null ;
            }
        return sGeofencingPolicy.getBottomRightPoint() ;
    }

    /***
     * Return an object containing Geo Fencing policies
     */
    public static GeofencingPolicy getGeofencingPolicy() {
        if (sGeofencingPolicy == null)
            try {
                // May return null when the data does not parse, since nothing is stored on
                // failure.
                sGeofencingPolicy = new GeofencingPolicy(getRawPolicyData());
            } catch (JSONException e) {
                debugLog("Invalid json encountered when parsing Geo fencing") ;
            }
        return sGeofencingPolicy ;
    }

    public static double[] getGeofencingTopLeftPoint() {
        if (sGeofencingPolicy == null)
            try {
                sGeofencingPolicy = new GeofencingPolicy(getRawPolicyData());
            } catch (JSONException e) {
                debugLog("Invalid json encountered when parsing Geo fencing") ;
                return null ;
            }
        return sGeofencingPolicy.getTopLeftPoint() ;
    }

    /***
     * Return the HTTP proxy host, or an empty string if there is no HTTP Proxy policy
     */
    public static String getHttpProxyHost() {
        HttpProxyPolicy p = getHttpProxyPolicy();
        // Falls back to an empty string when no HttpProxyPolicy could be built.
        return (p != null) ? p.getHttpProxyHost() : "";
    }

    public static HttpProxyPolicy getHttpProxyPolicy() {
        if (sHttpProxyPolicy == null)
            try {
                // May be left null on a parse failure; the host and port getters turn that into ""
                // and 0.
                sHttpProxyPolicy = new HttpProxyPolicy(getRawPolicyData());
            } catch (JSONException e) {
                debugLog("Invalid json encountered when parsing HTTP Proxy policy");
            }
        return sHttpProxyPolicy ;
    }

    public static int getHttpProxyPort() {
        HttpProxyPolicy p = getHttpProxyPolicy();
        // Falls back to 0 when no HttpProxyPolicy could be built.
        return (p != null) ? p.getHttpProxyPort() : 0;
    }

    /**
     * Get the Map Version.
     */
    public static String getMapVersion() {
        String build = "";
        try {
            // getServer throws when the document does not parse or has no server object, and
            // optString returns "" when build is missing, so every failure yields an empty string.
            build = getServer().optString("build");
        } catch (JSONException e) {
            // ignore, defaults to empty string
        }
        return build;
    }


    public static String getOCSPAction() {
        if (sOCSPPolicy == null)
            try {
                sOCSPPolicy = new OCSPPolicy(getRawPolicyData());
            } catch (JSONException e) {
                debugLog("Invalid json encountered when parsing OCSP Action");
                // The empty string is returned uncached, so isOCSPActionWipe answers false and the
                // next call parses again.
                return "";
            }
        return sOCSPPolicy.getAction() ;
    }

    public static int getPassTimeout() {
        // Never null here, because getPassphrasePolicy stores a default policy when parsing fails.
        return getPassphrasePolicy().getTimeout();
    }

    /**
     * @param errorCode [in] an error code from the passphrase checker.
     * @return the string representation of the error code.
     */
    public static String getPassphraseCheckerErrMessage(final int errorCode) {
        // Uses the checker that getPassphrasePolicy built alongside the current policy.
        return sPassphraseChecker.getErrMessage(errorCode);
    }

    /**
     * Synchronized so the policy and its checker are built together. On a parse failure a
     * default policy is stored and the checker is built from it.
     */
    public static synchronized PassphrasePolicy getPassphrasePolicy() {
        if (sPassphrasePolicy == null) {
            try {
                final String passPolicyString = getRawPolicyData();
                sPassphrasePolicy= new PassphrasePolicy(passPolicyString);
                // Built from the same policy instance so that checks always follow the stored
                // policy.
                sPassphraseChecker = new PassphraseChecker(sPassphrasePolicy);
            } catch (JSONException e) {
                debugLog("Failure to parse passphrase policy json. policy data = [" + getRawPolicyData() + "]. Assuming defaults.);");
                // A default policy is cached, so a bad document is not parsed again until setRaw
                // clears the cache.
                sPassphrasePolicy = new PassphrasePolicy();
                sPassphraseChecker = new PassphraseChecker(sPassphrasePolicy);
            }
        }
        return sPassphrasePolicy;
    }

    /**
     * Get the list of enabled policies.
     */
    static JSONArray getPolicies() {
        // Reads sInjectedData directly and caches the result. On a parse failure an empty array is cached,
        // so every hasPolicy check answers false until setRaw clears it.
        if (mPolicies == null) {
            JSONObject policiesJson;
            try {
                policiesJson = new JSONObject(sInjectedData);
                // getJSONArray throws when the key is missing or is not an array, which also leads
                // to the empty-array fallback.
                mPolicies = policiesJson.getJSONArray("policies");
            } catch (JSONException e) {
                // set mPolicies to an empty json array so we never retry
                mPolicies = new JSONArray();
            }
        }
        return mPolicies;
    }

    /**
     * Returns whatever setRaw last stored, sData at first. Every policy constructor receives this
     * whole document, not just its own section.
     */
    public static String getRawPolicyData() {
        return sInjectedData;
    }

    /**
     * Get the server element.
     */
    private static JSONObject getServer() throws JSONException {
        // Parses sInjectedData again on every call; nothing is cached.
        JSONObject sdkJson = new JSONObject(sInjectedData);
        // getJSONObject throws when the key is missing, and the caller handles that the same way
        // as unparseable data.
        return sdkJson.getJSONObject("server");
    }

    private static VPNPolicy getVpnPolicy() {
        if (sVpnPolicy == null) {
            try {
                // On failure a default VPNPolicy is cached, so the four vpn getters always have an
                // object to read.
                sVpnPolicy = new VPNPolicy(getRawPolicyData());
            } catch (JSONException e) {
                debugLog("Invalid json encountered when parsing VPN Policy");
                sVpnPolicy= new VPNPolicy();
            }
        }
        return sVpnPolicy;
    }

    public static boolean hasFederationSSO() {
        // Goes through getFederationPolicy, so it works even when the data does not parse.
        return getFederationPolicy().hasFederationSSO();
    }

    public static boolean hasPolicyAppExpiration() {
        // Each hasPolicy method looks up one name in the cached policies array and parses the
        // "true" or "false" string back into a boolean.
        return Boolean.parseBoolean(containsPolicy(getPolicies(), "app_expiration"));
    }
    public static boolean hasPolicyCopyPaste() {
        return Boolean.parseBoolean(containsPolicy(getPolicies(), "copy-paste"));
    }

    public static boolean hasPolicyDar() {
        return Boolean.parseBoolean(containsPolicy(getPolicies(), "dar"));
    }

    public static boolean hasPolicyDisclaimer() {
        // Based on the disclaimer timeout rather than the policies list: a timeout of 0, or a
        // parse failure, gives false.
        return getDisclaimerTimeout() > 0 ;
    }

    public static boolean hasPolicyFederation() {
        return Boolean.parseBoolean(containsPolicy(getPolicies(), "federation"));
    }

    public static boolean hasPolicyFirewall() {
        return Boolean.parseBoolean(containsPolicy(getPolicies(), "firewall"));
    }

    public static boolean hasPolicyFirewallBlockTCP() {
        // The three firewall getters share sFirewallPolicy. A parse failure returns false without
        // caching, so the next call parses again.
        if (sFirewallPolicy == null)
            try {
                sFirewallPolicy = new SmartFirewallPolicy(getRawPolicyData());
            } catch (JSONException e) {
                debugLog("Invalid json encountered when parsing smart firewall.");
                return false ;
            }
        return sFirewallPolicy.getBlockTCP() ;
    }

    public static boolean hasPolicyFirewallBlockUDP() {
        if (sFirewallPolicy == null)
            try {
                sFirewallPolicy = new SmartFirewallPolicy(getRawPolicyData());
            } catch (JSONException e) {
                debugLog("Invalid json encountered when parsing smart firewall.");
                return false ;
            }
        return sFirewallPolicy.getBlockUDP() ;
    }

    public static boolean hasPolicyFirewallRestrictSSLTrust() {
        if (sFirewallPolicy == null)
            try {
                sFirewallPolicy = new SmartFirewallPolicy(getRawPolicyData());
            } catch (JSONException e) {
                debugLog("Invalid json encountered when parsing smart firewall.");
                return false ;
            }
        return sFirewallPolicy.getRestrictSSL() ;
    }

    public static boolean hasPolicyGeoObfuscation() {
        return Boolean.parseBoolean(containsPolicy(getPolicies(), "fakeloc"));
    }
    public static boolean hasPolicyGeofencing() {
        return Boolean.parseBoolean(containsPolicy(getPolicies(), "geofence"));
    }
    public static boolean hasPolicyHeadlessDAR() {
        return Boolean.parseBoolean(containsPolicy(getPolicies(), "dar-headless"));
    }

    public static boolean hasPolicyJailbreak() {
        return Boolean.parseBoolean(containsPolicy(getPolicies(), "jailbreak"));
    }

    public static boolean hasPolicyPass() {
        return Boolean.parseBoolean(containsPolicy(getPolicies(), "pass"));
    }

    public static boolean hasPolicyVpn() {
        return Boolean.parseBoolean(containsPolicy(getPolicies(), "vpn"));
    }
    /***************************************************************
     *  Returns true if the App Expiration policy is enabled and
     *  app is expired.
     *
     *  @return Value is true if the policy is enabled and the app expiration
     *  policy reports the current date as expired, false otherwise.
     */
    public static boolean isAppExpired () {
       // The expiration dates are read only when app_expiration is in the policies list, and they
       // are compared with the current device time.
       return (hasPolicyAppExpiration())? getAppExpirationPolicy().isAppExpired (new Date()) : false;
    }

    public static boolean isOCSPActionWipe() {
        // getOCSPAction returns "" rather than null on failure, so equals is reached with a
        // string, and the match is case sensitive.
        return getOCSPAction().equals("wipe") ;
    }

    private static void resetAllPolicies() {
        // mPolicies is not cleared here; setRaw clears it separately.
        sPassphrasePolicy = null ;
        sAppExpirationPolicy = null ;
        sDisclaimerPolicy = null ;
        sGeoObfuscationPolicy = null ;
        sGeofencingPolicy = null ;
        sOCSPPolicy = null ;
        sVpnPolicy = null ;
        sFirewallPolicy = null ;
        sFederationPolicy = null ;
        sHttpProxyPolicy = null ;
    }

    /**
     * Allows the sdk policy data to be set.
     * The data is not validated in anyway so it is assumed the caller provides well
     * formed data.
     */
    public static void setRaw(final String data) {
        // The new data is stored before the caches are cleared, so any getter that runs afterwards
        // rebuilds from it.
        sInjectedData = data;
        // Clearing this forces getPolicies to parse the new document on its next call.
        mPolicies = null;
        resetAllPolicies() ;
    }

    public static boolean vpnPinAuthEnabled() {
        // All four vpn getters read through getVpnPolicy, which falls back to a default VPNPolicy.
        return getVpnPolicy().isPinAuthEnabled();
    }
    public static boolean vpnPinAuthLockoutEnabled() {
        return getVpnPolicy().isPinLockoutEnabled();
    }
    public static int vpnPinAuthMaxLoginAttemptsBeforeLockout() {
        return getVpnPolicy().pinMaxFailedAttemptsBeforeLockout();
    }

    public static int vpnPinAuthPinLength() {
        return getVpnPolicy().pinLength();
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        // The provider is read-only: delete and update report zero rows changed and insert returns
        // null.
        return 0;
    }

    @Override
    public String getType(final Uri uri) {
        // An item MIME type, matching the single row that query returns.
        return "vnd.android.cursor.item/vnd.com.melletra.map.version";
    }

    @Override
    public Uri insert(final Uri url, final ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // Returns true with no setup, because all data is static and read when it is needed.
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        String[] data;

        try {
            // Parses sInjectedData fresh on each query instead of using the cached policies, so a setRaw
            // call shows up immediately.
            final JSONObject root = new JSONObject(sInjectedData);
            final JSONObject server = root.getJSONObject("server");
            final JSONArray policies = root.getJSONArray("policies");

            // Values follow PROVIDER_COLUMNS order. With sData every flag is "true", since pass,
            // dar, jailbreak, copy-paste and fips are all listed. optString gives "" for a missing
            // key, while a missing server or policies entry throws.
            data = new String[]{
                    root.optString("policy_hash"),
                    containsPolicy(policies, "pass"),
                    containsPolicy(policies, "dar"),
                    containsPolicy(policies, "jailbreak"),
                    containsPolicy(policies, "copy-paste"),
                    containsPolicy(policies, "fips"),
                    server.optString("build"),
                    server.optString("wrapped_on")
            };
        } catch (JSONException e) {
            // Fallback row when the document does not parse or lacks server or policies: "Unknown"
            // for text columns and "false" for each flag.
            data = new String[]{
                    "Unknown",
                    Boolean.FALSE.toString(),
                    Boolean.FALSE.toString(),
                    Boolean.FALSE.toString(),
                    Boolean.FALSE.toString(),
                    Boolean.FALSE.toString(),
                    "Unknown",
                    "Unknown"
            };
        }

        // The initial capacity of 1 matches the single row added next.
        MatrixCursor m = new MatrixCursor(PROVIDER_COLUMNS, 1);
        m.addRow(data);
        return m;
    }

    @Override
    public int update(final Uri uri, final ContentValues values,
                      final String selection, final String[] selectionArgs) {
        // Returns zero rows changed, because the provider's data cannot be edited through it.
        return 0;
    }
}
