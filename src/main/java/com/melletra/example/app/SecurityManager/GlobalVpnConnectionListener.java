package com.melletra.example.app.SecurityManager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.melletra.android.ui.parser.JsonParser;
import com.melletra.commons.lang.LongUtils;
import com.melletra.commons.lang.SecureString;
import com.melletra.security.app.IKeystoreManagerException;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles changes in the app while the app is in the background but receives
 * VPN status intents
 * 
 */
public final class GlobalVpnConnectionListener
{
    /**
     * When false, debugLog prints nothing, but its string argument is still built at every call
     * site; logReceivedEvent logs regardless of this flag.
     */
    private static final boolean ENABLE_DEBUG = false;
    private static final int BINARY_SEMAPHORE = 0;

    private static final String TAG = "GlobalVpnConnectionListener.java";

    /**
     * Delay in ms for reconnect.
     */
    private static final int RECONNECT_DELAY_MS = 5000;

    /**
     * Private constructor.
     */
    private GlobalVpnConnectionListener()
    {
        // The state starts as INIT, and globalVpnConnectionCallback drops every event until
        // setState moves it elsewhere.
        mState = ConnectionState.INIT;
    }

    /**
     * The current state decides where globalVpnConnectionCallback routes native events. IN_APP
     * handles them here, IN_TIMEOUT defers or forwards them, IN_CONNECTION only forwards them to
     * the listener, and INIT drops them.
     */
    public enum ConnectionState
    {
        /**
         * INIT - Default Starting state
         */
        INIT,

        /**
         * Current state in IN_CONNECTION : To be use when doing a connection
         * during OnResume Activity state
         */
        IN_CONNECTION,

        /**
         * Current state in IN_APP : To be use when doing in-app authentication
         * on non-backgrounded timeout or app startup
         */
        IN_APP,

        /**
         * Current state in IN_TIMEOUT : To be use when doing in-app
         * authentication on timeout
         */
        IN_TIMEOUT
    };

    /**
     * Holds at most one PERP payload deferred while the app was in the background. A newer
     * deferral overwrites it, and onResume always clears it.
     */
    private String mPendingUIRequest = null;
    private ConnectionState mState = null;

    /**
     * Wall-clock ms of the last onPause. It stays 0 until the first pause, so any stored timestamp
     * above 0 counts as newer.
     */
    private long mMyLastBackgroundTime;
    private Context mApplicationContext = null;

    /**
     * Created in setApplicationContextAndInitalize and bound to the calling thread's Looper. It
     * must be set before any reconnect is posted.
     */
    private Handler mHandler;
    
    /**
     * True from the moment a delayed reconnect is posted until tryReconnect sees state 4, or a
     * failure while backgrounded. This stops resumeReconnect from starting a second retry chain.
     */
    private boolean mIsReconnecting = false;

    private boolean mIsBackgrounded = false;

    /**
     * Keystore blob names for timestamps written by saveLongKeystoreTimestamp and read back by
     * loadLongKeystoreTimestamp.
     */
    private static final String LAST_SUCCESSFUL_GATEWAY_AUTH_TIME = "lastSuccessfulGatewayAuthTime";
    private static final String LAST_VALID_CRED_UPDATE_TIME = "lastValidatedCredentialUpdateTime";
    private static final String LAST_MY_BACKGROUND_TIME = "lastMyBackgroundTime";
    private int mVpnStateFailureCode = 0;

    /**
     * Static field to be access globally using GlobalVpnConnectionListener.INSTANCE
     */
    public static final GlobalVpnConnectionListener INSTANCE = new GlobalVpnConnectionListener();

    /**
     * Gets the current state.
     * 
     * @return the current state
     */
    public ConnectionState getState()
    {
        return mState;
    }

    /**
     * Basic interface for handling PERP events.
     */
    public interface IPerpEventListener
    {
        void onPerpEvent (int mainEvent, int subEvent, String jsonPayload);
    }

    /**
     * Only one listener is kept. When it is null, IN_TIMEOUT falls back to built-in failure
     * handling and IN_CONNECTION only logs.
     */
    private IPerpEventListener mPerpEventListener = null;

    /**
     * External listener callback.
     */
    public void registerConnectionActivityEventListener(IPerpEventListener listener)
    {
        // Replaces any earlier listener; passing null unregisters it.
        mPerpEventListener  = listener;
    }

    public void clearBackgrounded ()
    {
    }

    /** called when app is paused i.e.... switching to another app */
    public void onPause()
    {
        debugLog(">>>>>> - onPause !!!!!! calling saveMyLastBackgroundTime() from GlobalVpnListener onPause");

        // The time recorded here is the baseline that onResume compares keystore timestamps
        // against.
        saveMyLastBackgroundTime();
    }

    /** called when app is resumed i.e.... switching back to another app */
    public void onResume()
    {
        debugLog("onResume() - GlobalVpnConnectionListener");

        // Without a context no activity can be started and the keystore cannot be read, so a
        // pending request is simply discarded below.
        if(mApplicationContext != null)
        {
            if(mPendingUIRequest != null)
            {
                // Order matters. Newer stored credentials answer the request directly, then a
                // newer gateway auth gets a null response, and only otherwise is the user shown
                // UI.
                if(isLocalCredentialStoreUpdated())
                {
                    debugLog(">>>>>> - XXXXXXX - onResume() - handlePerpEventWithAvailableCredentials()");
                    handlePerpEventWithAvailableCredentials(mPendingUIRequest);
                }
                else if(isLastSuccessfulGatewayAuthTimeUpdated())
                {
                    debugLog(">>>>>> - XXXXXXX - onResume() - handlePerpEventWithNewReconnectToken()");
                    handlePerpEventWithNewReconnectToken (mPendingUIRequest);
                }
                else
                {
                    debugLog(">>>>>> - XXXXXXX - onResume() - handlePerpEventWithNewActivity()");
                    handlePerpEventWithNewActivity(mPendingUIRequest);
                }
            }
            else if (mState == ConnectionState.IN_APP || mState == ConnectionState.IN_TIMEOUT)
            {
                debugLog("onResume - (mState: " + mState + ") in_app checking if we need to reconnect...");
                // A reconnect is only started when the native layer reports no connection, and
                // resumeReconnect skips it if a retry chain is already running.
                if(!VpnManagerJNI.isConnected())
                {
                    debugLog("onResume - resuming reconnect... mIsReconnecting = " + mIsReconnecting);
                    resumeReconnect();
                }
            }
        }

        // The request is cleared on every path, so a deferred request is acted on at most once.
        mPendingUIRequest = null;
    }

    /** Set the app context so that we can start the authentication dialog. */
    public void setApplicationContextAndInitalize(Context applicationContext)
    {
        // Calling this again replaces both fields. Runnables already posted stay on the previous
        // handler.
        mApplicationContext = applicationContext;
        
        // handler should be initialized on the UI thread
        mHandler = new Handler();
    }

    private Handler getHandler()
    {
        return mHandler;
    }

    /**
     * Answers the native PERP request with the stored username and password and shows no UI. A
     * non-null vpnSettings also receives the password. The keystore must be authenticated, or
     * IllegalStateException is thrown.
     */
    public void loadNGo(VpnSetting vpnSettings)
    {
        debugLog("Build reponse from local store credentials and connect - bypass displaying UI");
        String sRsp = buildPerpAuthResponseFromLocalStore(vpnSettings);
        VpnManagerJNI.setPerpResponse(sRsp);
    }

    /**
     * This handler has approximately the semantics as to what handleVpnState
     * does from Vpn.java for in-application handling.
     * 
     * @param mainEvent
     * @param subEvent
     * @param jsonPayload
     */
    public void globalVpnConnectionCallback(int mainEvent, int subEvent, final String jsonPayload)
    {
        switch(mState)
        {
        case IN_APP:
            switch (mainEvent) {
            // This inner switch only logs; every IN_APP event reaches processWhileInAppPerpEvent
            // below.
            case JNI_EVT_VPN_STATE:
                debugLog("got mainEvent is NON-PERP Connectione event");
                switch (subEvent)
                {
                case 5: // VPN state failure
                    debugLog(">>>>>> - XXXXX - got FAIL EVENT - code: " + VpnManagerJNI.getFailureCode());
                    break;
                default:
                    debugLog("got event: " + String.valueOf(subEvent));
                }
                break;
            default:
                debugLog("got mainEvent is PERP event - When there is no listener !!!!! - event: " + String.valueOf(mainEvent) + " subEvent: " + String.valueOf(subEvent));
            }

            processWhileInAppPerpEvent(mainEvent, subEvent, jsonPayload);
            break;
        // While backgrounded, only auth requests are kept, and the latest one replaces any earlier
        // one; other events are dropped. In the foreground the listener gets everything. Without a
        // listener, only a VPN failure opens the error activity.
        case IN_TIMEOUT:
            //handle backgrounding
            if(isAppTrulyBackgrounded(mApplicationContext))
            {
                if (isPerpAuthRequestEvent(jsonPayload)) {
                    deferPerpAuth(jsonPayload);
                }
            }
            //else process, if we are still in timeout mode.
            else if(mPerpEventListener != null)
            {
                mPerpEventListener.onPerpEvent(mainEvent, subEvent, jsonPayload);
            } else {
                if (isVpnFailureState(mainEvent, subEvent)) {
                    handleVpnStateFailWithNewActivity();
                }
                logReceivedEvent("IN_TIMEOUT: Perp Event Listener not available - ", mainEvent, subEvent, jsonPayload);
            }
            break;
        // Events are forwarded as-is; without a listener they are only logged.
        case IN_CONNECTION:
            if (mPerpEventListener != null) {
                mPerpEventListener.onPerpEvent(mainEvent, subEvent, jsonPayload);
            } else {
                logReceivedEvent("IN_CONNECTION: Perp Event Listener not available - ", mainEvent, subEvent, jsonPayload);
            }
            break;
        default: //just drop the event
            break;
        }
    }

    /**
     * In scenario where PERP response doesn't contain result code, we seem to get an NPE
     * during post-parse.
     *
     * For this scenario, we need to explicitly prepare response to have a Session Expired
     * error so we don't suffer from NPE exceptions.
     *
     * This method assits with graceful PERP handling.
     *
     * @param jsonPayload
     * @return true if the payload has no result code
     */
    public boolean hasNoResultCode (String jsonPayload)
    {
        // Null is rejected here before it reaches the parser.
        if (jsonPayload == null) {
            throw new NullPointerException();
        }

        return JsonParser.hasNoResultCode(jsonPayload);
    }

    /**
     * mainEvent values passed to globalVpnConnectionCallback.
     */
    public static final int JNI_EVT_PERP = 0;
    public static final int JNI_EVT_VPN_STATE = 1;

    private void processWhileInAppPerpEvent(int mainEvent, int subEvent,
            String jsonPayload)
    {
        debugLog("Entering processWhileInAppPerpEvent() !!!!!!!!!!!!!");

        switch (mainEvent)
        {
            case JNI_EVT_PERP:
                debugLog("processWhileInAppPerpEvent()");
                if(isPerpAuthRequestEvent(jsonPayload))
                {
                    debugLog("processWhileInAppPerpEvent() - isPerpAuthRequestEvent()");

                    //force error code if there is no result code
                    if(hasNoResultCode(jsonPayload))
                    {
                        try
                        {
                            debugLog("processWhileInAppPerpEvent() payload has no result code");
                            jsonPayload = JsonParser.setSessionExpiredErrorCodeIfResultCodeMissing(jsonPayload);
                            debugLog("processWhileInAppPerpEvent() - set error code");
                        }
                        catch (JSONException e)
                        {
                            throw new RuntimeException("Unable to clear Json Error code");
                        }
                    }

                    debugLog("Got isPerpAuthRequestEvent() !!!!!!!!!!!!!");
                    // A deferred request is replayed by the next onResume.
                    if(isAppTrulyBackgrounded(mApplicationContext))
                    {
                        debugLog(">>>>>> - *************** - Defer it till later");
                        deferPerpAuth(jsonPayload);
                    }
                    else
                    {
                        debugLog("Handle it NOW with handlePerpEventWithNewActivity()");
                        handlePerpEventWithNewActivity(jsonPayload);
                    }
                }
                else
                {
                    logReceivedEvent("processWhileInAppPerpEvent: Not PERP event - ", mainEvent, subEvent, jsonPayload);
                }
                break;
            case JNI_EVT_VPN_STATE:
                // The failure code is read from the native layer at event time, and tryReconnect
                // only logs it.
                handleVpnStateChangeInApp(subEvent, VpnManagerJNI.getFailureCode());
                break;
            default:
                logReceivedEvent("processWhileInAppPerpEvent: Unknown event - ", mainEvent, subEvent, jsonPayload);
        }
    }

    /**
     * Configures whether or not a request is deferred. If set, is a string
     * containing a PERP authentication.
     * 
     * @param deferredJsonRsp
     */
    private void deferPerpAuth(final String deferredJsonRsp)
    {
        // Overwrites any request already pending; only the latest survives.
        mPendingUIRequest = deferredJsonRsp;
    }

    /**
     * Both branches only log. Every path ends by sending a null PERP response.
     */
    private void handlePerpEventWithNewReconnectToken(String perpPayload)
    {
        debugLog("handlePerpEventWithNewReconnectToken()");

        if(hasInvalidReconnectTokenError(perpPayload))
        {
            debugLog("handlePerpEventWithNewReconnectToken() - has Invalid Token error code - handle it now");
        }
        else
        {
            debugLog("handlePerpEventWithNewReconnectToken() - has Unknown Error code - handle it now - error code=" + JsonParser.getPerpErrorCode(perpPayload));
        }

        VpnManagerJNI.setPerpResponse(null);

        debugLog("handlePerpEventWithNewReconnectToken() - has Invalid Token error code - handle it now - DONE");
    }


    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a non-Activity
     * context. Moving to IN_CONNECTION afterwards routes later events to the listener.
     */
    private void handlePerpEventWithNewActivity(String perpPayload)
    {
        debugLog("handlePerpEventWithNewActivity() - kicking off WhileInAppCredentialUpdate activity");

        Intent activity = new Intent(mApplicationContext, UIVpnActivity.class);
        activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.putExtra("perp_payload", perpPayload);

        mApplicationContext.startActivity(activity);

        setState(ConnectionState.IN_CONNECTION);
    }

    /**
     * Only credential requests are answered here; any other payload gets no response from this
     * method.
     */
    private void handlePerpEventWithAvailableCredentials(String perpPayload)
    {
        debugLog("handlePerpEventWithAvailableCredentials()");

        if(isPerpAuthRequestForCredentialEvent(perpPayload))
        {
            debugLog("handlePerpEventWithAvailableCredentials() - set response from available creds");
            String sRsp = buildPerpAuthResponseFromLocalStore(null);
            VpnManagerJNI.setPerpResponse(sRsp);
            debugLog("handlePerpEventWithAvailableCredentials() - set response from available creds - DONE");
        }
    }

    /**
     * Unlike isPerpAuthRequestEvent, a null payload throws instead of returning false.
     */
    private boolean isPerpAuthRequestForCredentialEvent(String payload)
    {
        if(payload == null)
        {
            throw new NullPointerException();
        }

        return JsonParser.isPerpAuthRequestForCredentialEvent(payload);
    }

    private boolean isPerpAuthRequestEvent(String payload)
    {
        return payload != null ? JsonParser.isPerpAuthRequestEvent(payload) : false;
    }

    /**
     * Note: this method has some flaws. It should be the opposite of
     * isAppTrulyInForeground in UIActivityBase. Meaning, true by default
     * and prove that the app is false by some exception.
     */
    public boolean isAppTrulyBackgrounded ( final Context context)
    {
        // context must be non-null. True only when this app's process is not the foreground
        // process. A missing service counts as foreground.
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        if(activityManager != null)
        {
            ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(processInfo);
            if(processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * state is the VPN sub-event: 4 is ready, 5 is failure and 1 is no state. reason is only
     * logged, and any other state leaves everything unchanged.
     */
    private void tryReconnect(int state, int reason)
    {
        debugLog("tryReconnect - reconnecting - state = " + state + ", code = " + reason + ", mIsReconnecting = " + mIsReconnecting);

        if ( mIsReconnecting )
        {
            // During a retry chain, ready ends the chain and failure reposts it. A failure while
            // backgrounded ends the chain without retrying.
            switch (state)
            {
            case 4: // connection ready
                debugLog("tryReconnect - connected - mIsReconnecting=false");
                mIsReconnecting = false;
                break;

            case 5: // failure
                //we are still failing, check if backgrounded, if not, try again.
                if ( isAppTrulyBackgrounded (mApplicationContext) )
                {
                    debugLog("tryReconnect - fail, backgrounded - mIsReconnecting=false");
                    mIsReconnecting = false;
                }
                else
                {
                    postDelayedReconnect(RECONNECT_DELAY_MS);
                }
                break;
            }
        }
        else
        {
            // Outside a chain, no state or failure starts one, unless the app is backgrounded.
            switch (state)
            {
            case 1: // no state
            case 5: // failure
                //we are failing, check if backgrounded, if not, try again.
                if ( isAppTrulyBackgrounded (mApplicationContext) )
                {
                    debugLog("tryReconnect - we are backgrounded, don't reconnect.");
                }
                else
                {
                    debugLog("tryReconnect - reconnecting - state = " + state);
                    postDelayedReconnect(RECONNECT_DELAY_MS);
                }
                break;
            }
        }
    }

    private void postDelayedReconnect (int delayMS)
    {
        debugLog("postDelayedReconnect()");

        // This is set before posting so the flag is already visible while the runnable waits.
        mIsReconnecting = true;
        // Without connectivity the runnable reposts itself every RECONNECT_DELAY_MS until
        // connectivity returns. After atlasDoReconnect the flag stays true until tryReconnect
        // clears it.
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (UIVpnActivity.checkNetworkConnectivity(mApplicationContext) )
                {
                    debugLog("postDelayedReconnect - Attempting to reconnect...");
                    VpnManagerJNI.atlasDoReconnect();
                }
                else
                {
                    debugLog("postDelayedReconnect - No connectivity, delaying reconnect.");
                    postDelayedReconnect(RECONNECT_DELAY_MS);
                }
            }
        }, delayMS);
    }

    private void resumeReconnect()
    {
        if (!mIsReconnecting)
        {
            debugLog("resumeReconnect - posting delayed reconnect");
            // A delay of 0 runs the attempt on the handler's next pass instead of waiting the
            // usual 5000 ms.
            postDelayedReconnect(0);
        }
    }

    /**
     * Determines whether or not the error code is a VPN state failure, but
     * don't catch PERP errors.
     *
     * @return true for a VPN state failure event
     */
    private boolean isVpnFailureState(int mainEvent, int subEvent)
    {
        return (mainEvent == JNI_EVT_VPN_STATE && subEvent == 5);
    }

    /** stores off the failure code. */
    private void deferVpnStateFailure()
    {
        mVpnStateFailureCode = VpnManagerJNI.getFailureCode();
    }

    /**
     * Code and reason are read when the activity launches, not when the event arrived. mState is
     * not changed.
     */
    private void handleVpnStateFailWithNewActivity()
    {
        debugLog("XXXXXXXXXXXXX - handleVpnStateFailWithNewActivity() - kicking off error dialog");

        Intent activity = new Intent(mApplicationContext, UIVpnActivity.class);
        activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.putExtra("com.melletra.state.fail.code", VpnManagerJNI.getFailureCode());
        activity.putExtra("com.melletra.state.fail.reason", VpnManagerJNI.getFailureReason());

        mApplicationContext.startActivity(activity);
    }

    private void handleWithForceStop()
    {
        debugLog("XXXXXXXXXXXX - Killing Process while in the background");

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** Retrieves the keystore manager. */
    private KeystoreManagerJNI getKeystoreManager ()
    {
        // Every keystore read through this method needs the context set first.
        if ( mApplicationContext == null )
            throw new IllegalStateException ( "Attempting to get keystore manager without valid Applicaiton Context");

        return KeystoreManagerJNI.getInstance(mApplicationContext);
    }

    /**
     * reasonCode only reaches log output through tryReconnect.
     */
    private void handleVpnStateChangeInApp(int subCode, int reasonCode)
    {
        //if we are in timeout, don't process this state change, all of this automatically goes to a deferred
        //queue.  Otherwise, process them.
        if(mState != ConnectionState.IN_TIMEOUT)
        {
            //trigger re-connect when we have network.
            tryReconnect(subCode, reasonCode);
        }
    }

    /**
     * Sets the connection state.
     * 
     * @param newState
     */
    public void setState(ConnectionState newState)
    {
        // Any transition is accepted; nothing is validated here.
        debugLog("setState - old = " + mState + ", new state = " + newState);

        mState = newState;
    }

    private static void debugLog(String string)
    {
        if (ENABLE_DEBUG)
        {
            Log.d(TAG, string);
        }
    }

    private void logReceivedEvent(String logTitle, int mainEvent, int subEvent,
            String jsonPayload)
    {
        // This ignores ENABLE_DEBUG and writes the full payload to the log.
        Log.d(TAG, logTitle + " mainevent: " + String.valueOf(mainEvent)
                + " subevent: " + String.valueOf(subEvent) + " payload: "
                + jsonPayload);
    }

    public void connectWithUpdatedToken()
    {
        debugLog("connectWithUpdatedToken()");
        // This is the same null PERP response used by handlePerpEventWithNewReconnectToken.
        VpnManagerJNI.setPerpResponse(null);
        debugLog("connectWithUpdatedToken() - DONE");
    }

    /** tells whether updated since last seen in background */
    public boolean isLastSuccessfulGatewayAuthTimeUpdated()
    {
        long gatewayAuthTime = loadLastSuccessfulGatewayAuthTime();
        debugLog(">>>>>> - loadLastSuccessfulGatewayAuthTime: " + String.valueOf(gatewayAuthTime));
        debugLog(">>>>>> - mMyLastBackgroundTime: " + String.valueOf(mMyLastBackgroundTime));
        boolean isTimeUpdated;
        // Strictly greater. For example, pausing at 1000 and saving the auth at 1500 gives true,
        // while equal times give false.
        if(gatewayAuthTime > mMyLastBackgroundTime)
        {
            debugLog(">>>>>> - isLastSuccessfulGatewayAuthTimeUpdated() return true - Keystore has been updated !!!!!");
            isTimeUpdated = true;
        }
        else
        {
            debugLog(">>>>>> - isLastSuccessfulGatewayAuthTimeUpdated() return false - Keystore has NOT been updated !!!!!");
            isTimeUpdated = false;
        }

        return isTimeUpdated;
    }

    /** -Keystore access - the data is shared across application on the device. */
    private String buildPerpAuthResponseFromLocalStore(VpnSetting vpnSettings)
    {
        String jsonRsp;
        try
        {
            JSONObject pwRsp = new JSONObject();
            pwRsp.put("username", getUsernameFromLocalStore());
            // The password leaves SecureString as a plain String inside the JSON response.
            pwRsp.put("password", getCredentialFromLocalStore(vpnSettings).toString());
            jsonRsp = pwRsp.toString();
            debugLog("buildPerpAuthResponseFromLocalStore(): response built");
        }
        catch (JSONException e)
        {
            //this should never happen
            throw new RuntimeException("buildPerpAuthResponseFromLocalStore(): " + e.getMessage());
        }
        return jsonRsp;
    }

    /**
     * As melletra user credential is shared across the application instances on
     * the device.
     * 
     * @return the user name from the keystore
     */
    public String getUsernameFromLocalStore()
    {
        return UIActivityBase
                .getAssertSingleUserModeKeystoreUserName(getKeystoreManager());
    }

    /**
     * As melletra user credential is shared across the application instances on
     * the device
     * 
     * @return the stored credential
     */
    private SecureString getCredentialFromLocalStore(VpnSetting vpnSettings)
    {
        try
        {
            // Storage must already be unlocked; reading is never attempted otherwise.
            if(!getKeystoreManager().isAuthenticated())
            {
                //This should never happen
                throw new IllegalStateException("GlobalVpnConnectionListener - " +
                        "Attempting to retrieve credential before storage is open");
            }

            final byte[] pass = getKeystoreManager().loadBlob("vpn_userpass_blob");
            SecureString passCredentialHolder = new SecureString(pass,
                    SecureString.SecCharset.NONE);
            // The same SecureString object is both set on vpnSettings and returned.
            if(vpnSettings != null)
            {
                debugLog("Settings secure string to vpnsettings");
                vpnSettings.setPassword(passCredentialHolder);
            }
            return passCredentialHolder;
            
        }
        catch (IKeystoreManagerException e)
        {
            //This should never happen, you shouldn't be fetching if local storage is not available
            throw new IllegalStateException("GlobalVpnConnectionListener - " + e.getMessage());
        }
    }

    public void saveLastSuccessfulGatewayAuthTime()
    {
        debugLog(">>>>>> - saveLastSuccessfulGatewayAuthTime(): ");
        // Without a context nothing is saved and no error is raised.
        if(mApplicationContext != null)
        {
            saveLongKeystoreTimestamp(LAST_SUCCESSFUL_GATEWAY_AUTH_TIME);
        }
    }

    /** -Keystore access, tells us the time we successfully entered a valid credential */
    public void saveLastValidCredentialUpdateTime()
    {
        debugLog("saveLastValidCredentialUpdateTime(): ");
        if(mApplicationContext != null)
        {
            saveLongKeystoreTimestamp(LAST_VALID_CRED_UPDATE_TIME);
        }
    }

    public void saveMyLastBackgroundTime()
    {
        debugLog(">>>>>> - saveMyLastBackgroundTime(): ");
        // Wall-clock time, so changing the device clock shifts every updated-since-background
        // comparison.
        mMyLastBackgroundTime = new java.util.Date().getTime();
        debugLog(">>>>>> - saveMyLastBackgroundTime(): - " + String.valueOf(mMyLastBackgroundTime));
    }

    private void saveLongKeystoreTimestamp(String refName)
    {
        final KeystoreManagerJNI keyStore = KeystoreManagerJNI.getInstance(mApplicationContext);
        // If the keystore is locked the timestamp is silently skipped, and later comparisons use
        // the older stored value.
        if(keyStore.isAuthenticated())
        {
            try
            {
                long timestamp = new Date().getTime();
                // The bytes are written with longToBytes and read back with bytesToLong; the two
                // must stay paired.
                keyStore.saveBlob(refName, LongUtils.longToBytes(timestamp));
                debugLog(">>>>>> - saveLongKeystoreTimestamp(): " + String.valueOf(timestamp));
            }
            catch (IKeystoreManagerException e)
            {
                // should never happen
                throw new IllegalStateException("saveLongKeystoreTimestamp() - Attempt to save blob should never fail");
            }
            catch (IOException e)
            {
                //should never happen
                throw new IllegalStateException("saveLongKeystoreTimestamp() - " + e.getMessage());
            }
        }
    }

    private long loadLongKeystoreTimestamp(String refName)
    {
        // Unlike the save path, this does not check isAuthenticated. Keystore and IO failures
        // surface as IllegalStateException.
        final KeystoreManagerJNI keyStore = KeystoreManagerJNI.getInstance(mApplicationContext);
        try
        {
            // The log argument is evaluated even with logging off, so each call reads the blob
            // twice.
            debugLog(">>>>>> - loadLongKeystoreTimestamp(): " + LongUtils.bytesToLong(keyStore.loadBlob(refName)));
            return LongUtils.bytesToLong(keyStore.loadBlob(refName));
        }
        catch (IKeystoreManagerException e)
        {
            //this should never happen
            throw new IllegalStateException("loadLongKeystoreTimestamp() - Attempt to fetch blob should never faile");
        }
        catch (IOException e)
        {
            //this should never happen
            throw new IllegalStateException("loadLongKeystoreTimestamp() - " + e.getMessage());
        }
    }

    /** true if the credentials were updated after the app was last backgrounded */
    public boolean isLocalCredentialStoreUpdated()
    {
        boolean isTimeUpdated;

        long credentialUpdateTime = loadLastValidCredentialUpdateTime();
        debugLog("loadLastValidCredentialUpdateTime: " + String.valueOf(credentialUpdateTime));
        debugLog("mMyLastBackgroundTime: " + String.valueOf(mMyLastBackgroundTime));
        // Strictly greater. For example, pausing at 1000 and updating credentials at 1200 gives
        // true.
        if(credentialUpdateTime > mMyLastBackgroundTime)
        {
            debugLog("isLocalCredentialStoreUpdated() return true - Keystore has been updated !!!!!");
            isTimeUpdated = true;
        }
        else
        {
            debugLog("isLocalCredentialStoreUpdated() return false - Keystore has NOT been updated !!!!!");
            isTimeUpdated = false;
        }

        return isTimeUpdated;
    }

    private long loadLastValidCredentialUpdateTime()
    {
        debugLog("loadLastValidCredentialUpdateTime(): ");
        return loadLongKeystoreTimestamp(LAST_VALID_CRED_UPDATE_TIME);
    }

    private long loadLastSuccessfulGatewayAuthTime()
    {
        debugLog("loadLastSuccessfulGatewayAuthTime(): ");
        return loadLongKeystoreTimestamp(LAST_SUCCESSFUL_GATEWAY_AUTH_TIME);
    }

    /**
     * Checks if the error as retrieved from jsonPayload is an invalid
     * reconnect token error.
     *
     * @param jsonPayload
     * @return true for an invalid reconnect token error
     */
    public boolean hasInvalidReconnectTokenError (String jsonPayload)
    {
        // Null is rejected before parsing.
        if (jsonPayload == null)
        {
            throw new NullPointerException();
        }

        return JsonParser.hasInvalidReconnectTokenError(jsonPayload);
    }

    /**
     * Checks if the error as retrieved from jsonPayload, is marked as failed auth.
     *
     * @param jsonPayload
     * @return true for a failed auth error
     */
    public boolean hasFailedAuthError(String jsonPayload)
    {
        // Null is rejected before parsing.
        if (jsonPayload == null)
        {
            throw new NullPointerException();
        }

        return JsonParser.hasFailedAuthError(jsonPayload);
    }
}
