/*
 * Holds one VPN server setting that is read from a JSONObject or JSON string and written back by
 * toJSON, with accessors for the rest of the app. The constructor reads every key through
 * opt-style helpers, so a missing or mistyped key gives a default instead of an exception. The
 * hostname is stored as either a plain string or a Vpn.Server, depending on whether
 * Vpn.HostServerList has entries at construction time, and putServerData writes either form back.
 * PKCS#12 data is kept as a Base64 string: loadP12File and setP12Data encode into it, and
 * getP12Data decodes it for saveP12File.
 */
package com.melletra.example.app.SecurityManager;

import android.util.Base64;

import com.melletra.commons.file.FileContent;
import com.melletra.commons.lang.SecureString;
import com.melletra.commons.lang.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that encapsulates a single VPN "ServerSetting," the contents of which is
 * loaded from (or persisted to) a JSON string.
 *
 */
public class VpnSetting {

    private static final String TAG="VpnSetting.java";

    private static final boolean ENABLE_DEBUG=false;

    /**
     * These four keys are read by the constructor and written back by toJSON under the same names,
     * so a load-then-save round trip keeps them even though nothing here changes them.
     */
    private static final String JSON_SETTINGS_STORE 		= "settings_store";
    private static final String JSON_VPN_GATEWAY_TYPE		= "vpn_protocol";
    /**
     * This key is separate from "vpn_preshared_key" at JSON_PRESHARED_KEY: this one fills
     * mEmbeddedPskKey, while that one fills mPsk, which getPresharedKey returns.
     */
    private static final String JSON_EMBEDDED_PSK_KEY       = "vpn_psk";
    private static final String JSON_EMBEDDED_P12_DATA_KEY  = "vpn_user_cert";
    private static final String JSON_EMBEDDED_P12_PASSWORD_KEY = "vpn_user_cert_pass";

    private static final String JSON_SERVER 		= "vpn_server";
    /**
     * The servers node is written only by putServerData, and only when the hostname is a
     * Vpn.Server.
     */
    public static final String JSON_SERVERS_NODE    = "servers";
    public static final String JSON_SERVERS_ADDR    = "address";
    public static final String JSON_SERVERS_LABL    = "label";

    private static final String JSON_USERNAME 		= "vpn_username";
    private static final String JSON_PASSWORD       = "vpn_password";
    private static final String JSON_PRESHARED_KEY 	= "vpn_preshared_key";
    private static final String JSON_VPN_GROUP 		= "vpn_group";
    private static final String JSON_DHGROUP 		= "vpn_dhgroup";
    private static final String JSON_SUITEB         = "vpn_suiteb";
    private static final String JSON_IKE_ID_TYPE 	= "vpn_ike_id_type";
    private static final String JSON_EXTENDED_CERT_VALIDATION = "vpn_extended_cert_validation";

    private static final String JSON_PHASE1_MODE 	= "vpn_mode";
    private static final String JSON_IKE_VERSION 	= "vpn_ike_version";
    private static final String JSON_PFS 			= "vpn_pfs";
    private static final String JSON_AUTH_VPN_USERNAME  = "vpn_req_username";
    private static final String JSON_AUTH_VPN_PASSWORD  = "vpn_req_password";
    private static final String JSON_AUTH_VPN_PIN       = "vpn_req_pin";
    private static final String JSON_AUTH_VPN_METHOD    = "vpn_auth_method";
    /**
     * "vpn_req_cert_pw" is the boolean that says a certificate password is needed, while
     * JSON_CERT_PASS ("vpn_cert_pw") holds the password string in mP12Password.
     */
    private static final String JSON_AUTH_CERT_PASS     = "vpn_req_cert_pw";
    private static final String JSON_P12_DATA           = "vpn_p12_data";
    private static final String JSON_CA_CERT            = "vpn_ca_cert";
    private static final String JSON_CERT_PASS          = "vpn_cert_pw";
    private static final String JSON_REQUIRE_USER_AUTH  = "vpn_req_user_auth";
    private static final String JSON_OCSP_EXTERNAL_URL  = "vpn_ocsp_external";
    private static final String JSON_OCSP_INTERNAL_URL  = "vpn_ocsp_internal";
    private static final String JSON_HIDE_PSK           = "vpn_hide_psk";

    private static final String JSON_USE_CERT           = "vpn_use_certs";

    private static final String JSON_HIDE_SERVER        = "vpn_hide_default_server";
    private static final String JSON_HIDE_GROUP         = "vpn_hide_group";
    private static final String JSON_HIDE_PFS           = "vpn_hide_pfs";
    private static final String JSON_HIDE_VPN_MODE      = "vpn_hide_vpn_mode";
    private static final String JSON_HIDE_DHGROUP       = "vpn_hide_vpn_dhgroup";
    private static final String JSON_HIDE_SUITEB        = "vpn_hide_suiteb";

    private static final String JSON_CERT_PROVISIONING  = "vpn_cert_provisioning";


    /** Hostname can be a String or a Vpn.Server instance */
    private Object mHostname;

    private String                  mUsername;
    /**
     * Starts as a new SecureString in the constructor and changes only through setPassword; it is
     * never read from JSON or written by toJSON.
     */
    private SecureString            mPassword;
    private String                  mPsk;
    private String                  mGroup;
    private Vpn.DhGroup             mDhGroup;
    private Vpn.SuiteB              mSuiteB;
    private Vpn.IkeIdentityType     mIkeIdentity;
    private boolean                 mDisableDpd;
    private boolean                 mEnablePfs;
    private boolean                 mEnableExtendedCertValidation;
    private int                     mVerbosity;
    private Vpn.GatewayType         mVpnGatewayType;
    private Vpn.IkePhase1Mode       mIkeP1Mode;
    private int                     mIkeVersion;
    private boolean                 mUseCertificate;    // User has opted to use certificates?
    private String                  mVpnAuthMethod;
    private boolean                 mVpnReqPin;
    private boolean                 mNeedUsername;
    private boolean                 mNeedPassword;
    private boolean                 mNeedCertificatePassword;
    private String                  mP12Data;           // Base64EncodedString of binary data
    private String                  mP12Password;
    private String                  mOcspExternal;
    private String                  mOcspInternal;
    private boolean                 mRequireUserAuth;

    private String                  mServerCaFile;

    private boolean                 mHideServer;
    private boolean                 mHideGroup;
    private boolean                 mHidePsk;
    private boolean                 mHidePfs;
    private boolean                 mHideVpnMode;
    private boolean                 mHideDhGroup;
    /**
     * The initializer matches the constructor's default for a missing key, so Suite B stays hidden
     * unless the JSON explicitly says false.
     */
    private boolean                 mHideSuiteB = true;

    private String                  mEmbeddedPskKey;
    private String                  mSettingsStore;
    private String                  mEmbeddedP12DataKey;
    private String                  mEmbeddedP12PasswordKey;
    private Vpn.CertProvisioning    mCertProvisioning;


    /**
     * Every field is filled from the object here; enum fields go through Vpn's fromCode,
     * fromString or fromIndex lookups on the stored value, or on the default when the key is
     * absent.
     */
    public VpnSetting(JSONObject jo) {


        // The string-or-Server choice depends on the list's state at this moment: a setting built
        // before the list is filled keeps a plain string even if the list is filled later.
        if (Vpn.HostServerList.notEmpty()) {
            mHostname = Vpn.HostServerList.fromAddr(getStringValue(jo, JSON_SERVER));
        } else {
            mHostname = getStringValue(jo, JSON_SERVER);
        }

        mUsername = getStringValue(jo, JSON_USERNAME);
        
        // The password is never restored from JSON, so every newly built setting starts with an
        // empty SecureString.
        mPassword = new SecureString();

        mPsk = getStringValue(jo, JSON_PRESHARED_KEY);

        mGroup = getStringValue(jo, JSON_VPN_GROUP);

        mVpnGatewayType = Vpn.GatewayType.fromString( getStringValue(jo, JSON_VPN_GATEWAY_TYPE));

        // A missing vpn_dhgroup key passes code 0 to the lookup; vpn_suiteb and vpn_ike_id_type
        // below do the same.
        mDhGroup = Vpn.DhGroup.fromCode( getIntValue(jo, JSON_DHGROUP, 0));
        
        mSuiteB = Vpn.SuiteB.fromCode( getIntValue(jo, JSON_SUITEB, 0));

        mIkeIdentity = Vpn.IkeIdentityType.fromCode( getIntValue(jo,
                JSON_IKE_ID_TYPE, 0));

        mIkeP1Mode = Vpn.IkePhase1Mode.fromString( getStringValue(jo, JSON_PHASE1_MODE));

        // A missing IKE version defaults to 1.
        mIkeVersion = getIntValue(jo, JSON_IKE_VERSION, 1);
        
        // DPD and verbosity (below) get fixed values here and are not part of the JSON in either
        // direction.
        mDisableDpd = false;

        mEnablePfs = getBooleanValue(jo, JSON_PFS, false);

        // Unlike the other flags, extended certificate validation is on when the key is absent.
        mEnableExtendedCertValidation = getBooleanValue( jo, JSON_EXTENDED_CERT_VALIDATION, true);

        mVerbosity = 0;

        mUseCertificate = getBooleanValue( jo, JSON_USE_CERT, false);
        
        mVpnAuthMethod = getStringValue( jo, JSON_AUTH_VPN_METHOD);

        mVpnReqPin = getBooleanValue( jo, JSON_AUTH_VPN_PIN, false);

        // A PIN requirement forces the username requirement on, whatever the JSON says:
        // {"vpn_req_pin":true,"vpn_req_username":false} gives mNeedUsername true, and toJSON then
        // writes vpn_req_username as true.
        mNeedUsername = mVpnReqPin ? true : getBooleanValue( jo, JSON_AUTH_VPN_USERNAME, false);

        // The password is needed by default when the key is absent.
        mNeedPassword = getBooleanValue( jo, JSON_AUTH_VPN_PASSWORD, true);

        mNeedCertificatePassword = getBooleanValue( jo, JSON_AUTH_CERT_PASS, false);

        // optString gives "" for a missing key, so this field is empty rather than null after
        // construction, and wasP12Loaded reports false.
        mP12Data = getStringValue( jo, JSON_P12_DATA);

        mP12Password = getStringValue( jo, JSON_CERT_PASS);

        mOcspExternal = getStringValue( jo, JSON_OCSP_EXTERNAL_URL);

        mOcspInternal = getStringValue( jo, JSON_OCSP_INTERNAL_URL);

        mRequireUserAuth = getBooleanValue( jo, JSON_REQUIRE_USER_AUTH, false);

        mServerCaFile = getStringValue( jo, JSON_CA_CERT);


        mHideServer = getBooleanValue( jo, JSON_HIDE_SERVER, false);

        mHideGroup = getBooleanValue( jo, JSON_HIDE_GROUP, false);

        mHidePsk = getBooleanValue(jo, JSON_HIDE_PSK, false);

        mHidePfs = getBooleanValue(jo, JSON_HIDE_PFS, false);

        mHideVpnMode = getBooleanValue(jo, JSON_HIDE_VPN_MODE, false);

        mHideDhGroup = getBooleanValue(jo, JSON_HIDE_DHGROUP, false);

        mHideSuiteB = getBooleanValue(jo, JSON_HIDE_SUITEB, true);



        mEmbeddedPskKey         = getStringValue( jo, JSON_EMBEDDED_PSK_KEY);
        mSettingsStore          = getStringValue( jo, JSON_SETTINGS_STORE);
        mEmbeddedP12DataKey     = getStringValue( jo, JSON_EMBEDDED_P12_DATA_KEY);
        mEmbeddedP12PasswordKey = getStringValue( jo, JSON_EMBEDDED_P12_PASSWORD_KEY);

        // When the key is absent, the code of VpncCertProvisioningUnsupported is the fallback, and
        // toJSON writes that code back.
        mCertProvisioning = Vpn.CertProvisioning.fromIndex( getIntValue( jo, JSON_CERT_PROVISIONING,
                Vpn.CertProvisioning.VpncCertProvisioningUnsupported.getCode()));

    }

    /**
     * Malformed JSON does not throw here: makeJSON returns an empty object, so every field takes
     * its default.
     */
    public VpnSetting(String json) {
        this(makeJSON(json));
    }

    private static boolean getBooleanValue( JSONObject jo, String key, boolean defaultValue) {
        return jo.optBoolean(key, defaultValue);
    }

    /**
     * optInt also converts numeric strings such as "2" and truncates doubles; any other value
     * yields defaultValue.
     */
    private static int getIntValue( JSONObject jo, String key, int defaultValue) {
        return jo.optInt(key, defaultValue);
    }

    private byte[] getP12Data() {
        // Flag 0 is Base64.DEFAULT, matching the flag setP12Data uses when encoding.
        return (mP12Data == null) ? null : Base64.decode(mP12Data, 0);
    }

    /**
     * optString returns "" for an absent key and converts non-string values to text, so the string
     * fields read here are never null after construction.
     */
    private static String getStringValue( JSONObject jo, String key) {
        return jo.optString(key);
    }


    // -------------- DEBUGGING -------------- /
    private static void debugLog( String msg){
    }
    //-------------- DEBUGGING -------------- /

    private static JSONObject makeJSON(String json) {
        // Starting from an empty object means a parse failure returns that object instead of null.
        JSONObject jo=new JSONObject();
        try {
            jo = new JSONObject(json);
        } catch (JSONException jex) {
            debugLog("JSONException error at makeJSON");
        }

        return jo;
    }

    private void putServerData( JSONObject jo)
            throws JSONException
    {
        // For a Server, both the whole host server list and this server's address are written;
        // vpn_server therefore always holds an address string, which the constructor can pass to
        // fromAddr again on reload.
        if (Vpn.Server.class.isInstance(mHostname)) {
            jo.put( JSON_SERVERS_NODE, Vpn.HostServerList.toJSON());
            jo.put( JSON_SERVER, ((Vpn.Server)mHostname).getAddr());

        } else {
            // In this branch mHostname is written as-is, normally the string read from JSON or
            // given to setHostname.
            jo.put( JSON_SERVER, mHostname);
        }

    }

    public boolean authenticationNeedsCertificatePassword() {
        return mNeedCertificatePassword;
    }

    public boolean authenticationNeedsPassword() {
        return mNeedPassword;
    }

    public boolean authenticationNeedsUsername() {
        return mNeedUsername;
    }

    public Vpn.CertProvisioning getCertProvisioning() {
        return mCertProvisioning;
    }

    public Vpn.DhGroup getDhGroup() {
        return mDhGroup;
    }

    public String getEmbeddedP12DataKey() {
        return mEmbeddedP12DataKey;
    }

    public String getEmbeddedP12PasswordKey() {
        return mEmbeddedP12PasswordKey;
    }

    public String getEmbeddedPskKey() {
        return mEmbeddedPskKey;
    }

    public boolean getEnableExtendedCertValidation() {
        return mEnableExtendedCertValidation;
    }

    public String getGroup() {
        return mGroup;
    }

    public Object getHostname() {
        return mHostname;
    }

    public Vpn.IkeIdentityType getIkeIdentity() {
        return mIkeIdentity;
    }

    public Vpn.IkePhase1Mode getIkePhase1Mode() {
        return mIkeP1Mode;
    }

    public int getIkeVersion() {
        return mIkeVersion;
    }

    public String getOcspExternal() {
        return mOcspExternal;
    }

    public String getOcspInternal() {
        return mOcspInternal;
    }

    public String getP12Password() {
        return mP12Password;
    }

    public SecureString getPassword() {
        return mPassword;
    }

    public boolean getPfs() {
        return mEnablePfs;
    }

    public String getPresharedKey() {
        return mPsk;
    }

    public String getServerCaFile() {
        return mServerCaFile;
    }


    public String getSettingsStore() {
        return mSettingsStore;
    }

    public Vpn.SuiteB getSuiteB() {
        return mSuiteB;
    }

    public String getUsername() {
        return mUsername;
    }

    public Vpn.GatewayType getVpnGatewayType() {
        return mVpnGatewayType;
    }

    public boolean hasEmbeddedP12() {
        // Decided by the embedded key name alone, not by mP12Data; wasP12Loaded is the check on
        // the data itself.
        return !StringUtils.isEmptyOrNull(getEmbeddedP12DataKey());
    }

    public boolean hideDhGroup() {
        return mHideDhGroup;
    }

    public boolean hideGroup() {
        return mHideGroup;
    }

    public boolean hidePfs() {
        return mHidePfs;
    }

    public boolean hidePresharedKey() {
        return mHidePsk;
    }

    public boolean hideServer() {
        return mHideServer;
    }

    public boolean hideSuiteB() {
        return mHideSuiteB;
    }

    public boolean hideVpnMode() {
        return mHideVpnMode;
    }

    /**
     * All three must hold: a VpncMelletra gateway, automatic provisioning, and the "cert" auth
     * method.
     */
    public boolean isAtlasCertEnrollmentMode() {
        // The gateway type and the provisioning mode come from the constructor and have no setters
        // in this class, while the auth method is compared to the literal "cert".
        return  getVpnGatewayType() == Vpn.GatewayType.VpncMelletra &&
                getCertProvisioning() == Vpn.CertProvisioning.VpncAuto &&
                isVpnAuthMethodCert();
    }

    public boolean isAtlasGateway() {
        return getVpnGatewayType() == Vpn.GatewayType.VpncMelletra;
    }

    public boolean isVpnAuthMethodCert() {
        // mVpnAuthMethod comes from optString, so a missing key gives "" and both this and the
        // "rsa" check return false.
        return mVpnAuthMethod.equals("cert");
    }

    public boolean isVpnAuthMethodHybridRSA() {
        return mVpnAuthMethod.equals("rsa");
    }

    public void loadP12File( File p12file)
            throws IOException {
        // The file bytes are re-encoded to Base64 by setP12Data, so they end up in the same form
        // toJSON writes under vpn_p12_data.
        setP12Data( FileContent.getBinaryData(p12file));
    }

    public boolean needUserAuthentication() {
        // With certificates, user authentication follows the vpn_req_user_auth flag (default
        // false); without certificates, it is always required.
        return  useCertificate() ? mRequireUserAuth : true;
    }

    public void saveP12File(File p12file) {
        try {
            // Writes the decoded bytes of mP12Data; an IOException is caught and passed to
            // debugLog, whose body is empty, so the method returns normally either way.
            FileOutputStream fos = new FileOutputStream(p12file);
            fos.write(getP12Data());
            fos.close();
        } catch (IOException ioex) {
            debugLog("IOException error");
        }

    }

    public void setDhGroup(Vpn.DhGroup dhGroup) {
        mDhGroup = dhGroup;
    }
    
    public void setGroup(String group) {
        mGroup = group;
    }

    public void setHostname(Object hostname) {
        mHostname = hostname;
    }

    public void setIkeIdentity(Vpn.IkeIdentityType ikeIdentity) {
        mIkeIdentity = ikeIdentity;
    }

    public void setIkePhase1Mode(Vpn.IkePhase1Mode ikeP1Mode) {
        mIkeP1Mode = ikeP1Mode;
    }

    public void setOcspExternal(String ocspExternal) {
        mOcspExternal = ocspExternal;
    }

    public void setOcspInternal(String ocspInternal) {
        mOcspInternal = ocspInternal;
    }

    public void setP12Data(byte[] data)
            throws IOException {
        // The bytes are stored as Base64 text so they fit into the JSON string that toJSON
        // produces.
        mP12Data = Base64.encodeToString( data, 0);
    }

    public void setP12Password(String p12Password) {
        mP12Password = p12Password;
    }

    public void setPassword(SecureString pw) {
        mPassword = pw;
    }

    public void setPfs(boolean pfs) {
        mEnablePfs = pfs;
    }

    public void setPresharedKey(String presharedKey) {
        mPsk = presharedKey;
    }

    public void setSuiteB(Vpn.SuiteB suiteB) {
        mSuiteB = suiteB;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    /**
     * Writes the keys the constructor reads, with enums stored by code or name to match the
     * lookups used when reading; password, DPD and verbosity are left out.
     */
    public JSONObject toJSON()
            throws JSONException {

        JSONObject jo = new JSONObject();

        // The server data goes first, and the keys that follow do not overlap with the ones it
        // writes.
        putServerData(jo);

        jo.put( JSON_USERNAME, mUsername);
        jo.put( JSON_PRESHARED_KEY, mPsk);
        jo.put( JSON_VPN_GROUP, mGroup);
        // The enum fields must be non-null here, since getCode and getName are called on them
        // directly.
        jo.put( JSON_DHGROUP, mDhGroup.getCode());
        jo.put( JSON_SUITEB, mSuiteB.getCode());
        jo.put( JSON_IKE_ID_TYPE, mIkeIdentity.getCode());

        jo.put( JSON_VPN_GATEWAY_TYPE, mVpnGatewayType.getName());
        jo.put( JSON_PHASE1_MODE, mIkeP1Mode.getName());
        jo.put( JSON_IKE_VERSION, mIkeVersion);
        jo.put( JSON_PFS, mEnablePfs);
        jo.put( JSON_EXTENDED_CERT_VALIDATION, mEnableExtendedCertValidation);
        jo.put( JSON_HIDE_SERVER, mHideServer);
        jo.put( JSON_HIDE_GROUP, mHideGroup);
        jo.put( JSON_HIDE_PSK, mHidePsk);
        jo.put( JSON_HIDE_PFS, mHidePfs);
        jo.put( JSON_HIDE_VPN_MODE, mHideVpnMode);
        jo.put( JSON_HIDE_DHGROUP, mHideDhGroup);
        jo.put( JSON_HIDE_SUITEB, mHideSuiteB);
        jo.put( JSON_AUTH_VPN_METHOD, mVpnAuthMethod);
        jo.put( JSON_AUTH_CERT_PASS, mNeedCertificatePassword);
        jo.put( JSON_AUTH_VPN_PIN, mVpnReqPin);
        // This writes the value after the constructor's PIN override, not the raw value it was
        // loaded from.
        jo.put( JSON_AUTH_VPN_USERNAME, mNeedUsername);
        jo.put( JSON_AUTH_VPN_PASSWORD, mNeedPassword);
        jo.put( JSON_USE_CERT, mUseCertificate);
        jo.put( JSON_CERT_PASS, mP12Password);
        jo.put( JSON_REQUIRE_USER_AUTH, mRequireUserAuth);
        jo.put( JSON_CA_CERT, mServerCaFile);
        jo.put( JSON_P12_DATA, mP12Data);
        jo.put( JSON_OCSP_EXTERNAL_URL, mOcspExternal);
        jo.put( JSON_OCSP_INTERNAL_URL, mOcspInternal);

        jo.put( JSON_SETTINGS_STORE, mSettingsStore);
        jo.put( JSON_EMBEDDED_PSK_KEY, mEmbeddedPskKey);
        jo.put( JSON_EMBEDDED_P12_DATA_KEY, mEmbeddedP12DataKey);
        jo.put( JSON_EMBEDDED_P12_PASSWORD_KEY, mEmbeddedP12PasswordKey);

        jo.put( JSON_CERT_PROVISIONING, mCertProvisioning.getCode());

        return jo;

    }

    public boolean useCertificate() {
        return mUseCertificate;
    }

    public boolean vpnUsesPinAuth() {
        return mVpnReqPin;
    }

    public boolean wasP12Loaded() {
        // Whitespace-only data counts as not loaded: "  \n" trims to length 0 and gives false.
        return mP12Data == null ? false : mP12Data.trim().length() > 0;
    }
}
