package com.melletra.example.app.SecurityManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.melletra.android.mag.PerpControl;
import com.melletra.security.app.IKeystoreManager;
import com.melletra.security.app.IKeystoreManagerException;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds one VPN configuration at a time and pushes it into VpnManagerJNI. It also owns the single
 * timer and the single dialog used during an Atlas connection.
 */
public class VpnConnectionHelper {
    private static final boolean ENABLE_DEBUG = false;
    //UI states
    public static final int UI_STATE_READY = 1;
    public static final int UI_STATE_CONNECTING = 2;
    public static final int UI_STATE_DISCONNECTING = 3;
    public static final int UI_STATE_CONNECTED = 4;
    public static final int UI_STATE_FAIL = 5;
    public static final int UI_STATE_DELETED = 6;
    public static final int UI_STATE_XAUTH_INTERACT = 7;

    // IKE status codes
    public static final int IKE_CODE_NO_ERROR = 0;
    public static final int IKE_CODE_NETWORK_DOWN = 3;
    public static final int IKE_CODE_DISCONNECTED_BY_SERVER = 13;

    public static final int MAP_INTERNAL_COD_TIMEOUT = 8000;

    /**
     * Tag for logging
     */
    private static final String TAG = "VpnConnectionHelper.java";

    /**
     * The instance of the helper class
     */
    private static VpnConnectionHelper INSTANCE = null;

    /**
     * Keystore blob name for the last validated Atlas mode credentials.
     */
    public static final String LAST_VALIDATED_ATLAS_CRED_BLOB = "last_validated_atlas_cred_blob";

    /**
     * Keystore blob name for the shared VPN credentials.
     */
    public static final String SHARED_VPN_KEYSTORE_CRED_BLOB = "vpn_userpass_blob";

    /**
     * Keystore blob name for the VPN username.
     */
    public static final String VPN_USERNAME_BLOB = "vpn_username_blob";

    /**
     * VPN failure reason extra parameter for broadcast intent
     */
    public static final String EXTRA_VPN_STATE_FAIL_REASON = "com.melletra.state.fail.reason";

    /**
     * VPN failure code extra parameter for broadcast intent
     */
    public static final String EXTRA_VPN_STATE_FAIL_CODE = "com.melletra.state.fail.code";

    /**
     * Android context
     */
    private final Context mContext;

    /**
     * Main timer for all timeout-related tasks
     */
    private Timer mMainTimer;

    /**
     * Keystore manager instance
     */
    private final IKeystoreManager mManager;

    /**
     * VPN settings object
     */
    private VpnSetting mSettings;

    /**
     * Dialog for informational messages
     */
    private AlertDialog mInformationalDialog;

    /**
     * TimerTask for atlas connection process
     */
    private TimerTask mAtlasConnectionTask;

    /**
     * Mapping between variable PerpError integer codes and
     * their corresponding strings
     */
    private Map<Integer, String> mPerpErrorCodeStringMap;

    public VpnConnectionHelper(Context context, IKeystoreManager manager){
        mContext = context;
        mManager = manager;
    }

    private void debugLog(String message) {
        if (ENABLE_DEBUG) {
            Log.d(TAG, message);
        }
    }

    private IGlobalMapState getGlobalMapState() {
        return SecurityPolicyManager.getPolicyContext(mContext).getGlobalMapState();
    }

    /**
     * The first call fixes the context and keystore manager. Later calls return that same instance
     * and ignore their arguments.
     */
    public static VpnConnectionHelper getInstance(Context context, IKeystoreManager manager) {
        if (INSTANCE == null) {
            INSTANCE = new VpnConnectionHelper(context, manager);
        }
        return INSTANCE;
    }

    private IKeystoreManager getKeystoreManager() {
        return mManager;
    }

    /**
     * Get the main timer for all timeout-related tasks.
     * Initializes the timer as needed.
     *
     * @return The main timer for all timeout-related tasks.
     */
    private Timer getMainTimer() {
        debugLog("main timer = " + mMainTimer);
        // Created lazily and reused. A java.util.Timer runs all its tasks one after another on one
        // background thread.
        if (mMainTimer == null) {
            mMainTimer = new Timer();
        }
        return mMainTimer;
    }

    private File getP12TempFile() {
        // Only this path is handed to the native side. Android may clear files in the cache
        // directory when storage runs low.
        return new File(mContext.getCacheDir(), "melletra.p12");
    }

    /**
     * Get PerpControl which generates the string data to be passed
     * to the VPN manager.
     *
     * @return A PerpControl instance.
     */
    private PerpControl getPerpControl() {
        return SecurityPolicyManager.getPolicyContext(mContext).getPerpControl();
    }

    /**
     * Gets the settings for this VPN, loading them from the injected JSON
     * if they are not set yet.
     *
     * @return A VPN Settings object.
     */
    private VpnSetting getSettings() {
        // The injected JSON is read only while no settings are held. loadProfileFromKeystore
        // replaces whatever is held here.
        if(mSettings == null) {
            mSettings = UIVpnActivity.getVpnSettingsFromInjectedJSON(mContext);
        }
        return mSettings;
    }

    /**
     * Load profile settings from the Keystore and initialize our configuration
     */
    private void loadProfileFromKeystore() {

        debugLog("Entering loadProfileFromKeystore()");

        String blob;

        // Any exception from loading or parsing is logged and rethrown, so connection setup does
        // not continue with missing or previous settings.
        try {
            blob = loadVpnBlob();

            mSettings = makeSettings(blob);
        } catch (Exception e) {
            Log.e(TAG, "Unable to load VPN settings", e);
            throw new IllegalStateException("Unable to load VPN settings", e);
        }
    }

    /**
     * Loads the VPN blob from the keystore.
     *
     * @return data contained in the blob, or null if the keystore is not authenticated
     * @throws IOException
     * @throws IKeystoreManagerException
     */
    private String loadVpnBlob() throws IOException, IKeystoreManagerException {
        String blob = null;

        // When the keystore is not authenticated, the blob stays null and no keystore read is
        // attempted.
        if (getKeystoreManager().isAuthenticated()) {
            byte[] blobData = getKeystoreManager().loadBlob("vpn-settings");

            blob = new String(blobData, "UTF-8");
        }
        return blob;
    }

    /**
     * Create the VPN settings object using the blob provided.
     *
     * @return a newly created Setting object
     */
    private VpnSetting makeSettings(String blob) {
        debugLog("Entering makeSettings()");

        return new VpnSetting(blob);
    }

    /**
     * Cancels the current timer task and stores the new one
     *
     * @param task - TimerTask for the timer to reset to
     */
    private void resetAtlasConnectionTimer(TimerTask task) {
        // Cancelling first means at most one Atlas connection task is ever pending.
        stopAtlasConnectionTimer();
        mAtlasConnectionTask = task;
    }

    /**
     * Shows an informational dialog in the UI form with a custom OK handler
     *
     * @param activity The Activity that called this method.
     * @param title    The title of the dialog.
     * @param msg      The message body of the dialog.
     * @param okRun    The Runnable to be executed when the user hits OK.
     */
    private void uiShowInformationalDialog(final Activity activity, final String title, final String msg, final Runnable okRun) {
        // Dialogs must be built and shown on the UI thread. Dismissing the previous one keeps only
        // one informational dialog on screen.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mInformationalDialog != null) {
                    mInformationalDialog.dismiss();
                    mInformationalDialog = null;
                }

                mInformationalDialog = UI.buildInformationalDialog(activity, title, msg, okRun);
                mInformationalDialog.show();
            }
        });

    }

    public boolean atlasCertEnrollmentMode() {
        return getSettings().isAtlasCertEnrollmentMode();
    }

    /**
     * This function populates a Map between the PerpError
     * int codes and their String values.
     *
     * @return Map<Integer, String>
     */
    public Map<Integer, String> getPerpErrorCodeStringMap() {
        // Built once and then returned as the same mutable map. A code not listed here yields null
        // from get.
        if (mPerpErrorCodeStringMap == null) {
            mPerpErrorCodeStringMap = new HashMap<Integer, String>();
            mPerpErrorCodeStringMap.put(40000, "Authentication Failed.");
            mPerpErrorCodeStringMap.put(40001, "PIN is invalid");
            mPerpErrorCodeStringMap.put(39001, "Session has expired");
        }

        return mPerpErrorCodeStringMap;
    }

    /**
     * Setup the VPN settings for VPN connection
     */
    void initSettingsForLazyVpnConnection() {

        // The keystore profile is loaded first, so every setter below uses it rather than the
        // injected JSON.
        loadProfileFromKeystore();

        // The hostname is either a Vpn.Server, sent as its string form, or cast to String. Any
        // other type throws ClassCastException.
        if(Vpn.Server.class.isInstance(mSettings.getHostname())) {
            VpnManagerJNI.setHostname(((Vpn.Server)mSettings.getHostname()).toString());
        } else {
            VpnManagerJNI.setHostname((String)mSettings.getHostname());
        }

        VpnManagerJNI.setPreSharedKey(mSettings.getPresharedKey());
        VpnManagerJNI.setGroupString(mSettings.getGroup(), mSettings.getIkeIdentity().getCode());

        if (mSettings.getServerCaFile() != null) {
            String certDataBase64 = AssetUtil.getStringFromAsset(mContext, mSettings.getServerCaFile(), null);
            // The CA is sent only when a file is named and the asset read returns text. An
            // encoding failure is logged and the connection setup continues without it.
            if (certDataBase64 != null) {
                try {
                    VpnManagerJNI.setServerCertificateBase64(certDataBase64.getBytes("UTF-8"));
                } catch (IOException e) {
                    debugLog("IOException error");
                }
            }
        }

        // Only the path and password are passed here. The certificate file itself is not written
        // by this method.
        if (mSettings.useCertificate()) {
            VpnManagerJNI.setP12File(getP12TempFile().getAbsolutePath());
            VpnManagerJNI.setP12Password(mSettings.getP12Password());
        }

        VpnManagerJNI.setVpnGatewayType(mSettings.getVpnGatewayType().getCode());
        VpnManagerJNI.setDHGroupInt(mSettings.getDhGroup().getCode());
        VpnManagerJNI.setIkeP1Mode(mSettings.getIkePhase1Mode().getCode());
        VpnManagerJNI.setIkeVersion(mSettings.getIkeVersion());
        VpnManagerJNI.setEnablePfs(mSettings.getPfs());
        VpnManagerJNI.setEnableExtendedCertValidation(mSettings.getEnableExtendedCertValidation());
        VpnManagerJNI.setVerbosity(0);

        // OCSP
        VpnManagerJNI.setOcspExternal(mSettings.getOcspExternal());
        VpnManagerJNI.setOcspInternal(mSettings.getOcspInternal());
        VpnManagerJNI.setOcspAction(MapVersionProvider.getOCSPAction());

        // Sends the parent directory of the app file "KeyStore", which is the app's private files
        // directory.
        VpnManagerJNI.setKeyStorePath(mContext.getFileStreamPath("KeyStore").getParentFile().getAbsolutePath());

        final String perpData = getPerpControl().generatePerpData(mContext, getGlobalMapState(), getKeystoreManager());

        debugLog("Calling setPerpData() - with data: " + perpData);

        VpnManagerJNI.setPerpData(perpData);

        // The flag is only ever raised here. Nothing in this method clears it when enrollment mode
        // is off.
        if (atlasCertEnrollmentMode()) {
            VpnManagerJNI.setDynamicCertEnrollment(1);
        }
    }

    /**
     * Reset and start the connection timer
     */
    void startAtlasConnectionTimer(int delay, TimerTask task) {
        debugLog("Starting timer");
        // Timer.schedule throws IllegalStateException for a task that was already scheduled or
        // cancelled, so each call needs a fresh TimerTask. The delay is in milliseconds, and a
        // negative delay throws IllegalArgumentException.
        resetAtlasConnectionTimer(task);
        getMainTimer().schedule(task, delay);

        debugLog("Ending timer");
    }

    /**
     * Stop the Atlas connection timer
     */
    void stopAtlasConnectionTimer() {
        if (mAtlasConnectionTask != null) {
            mAtlasConnectionTask.cancel();
            mAtlasConnectionTask = null;
        }
        debugLog("Stopped timer");
    }
}
