/*
 * Implements the same IGlobalMapState interface as GlobalSamState but keeps no state itself: every
 * getter and setter becomes a request on one OtterClient, which names each state by a
 * GlobalSamState STATE_ key. Named getters call requestStateBool, custom flags use
 * requestStateBoolExt, and setters call updateState with the key and value. Entering and leaving
 * the PIN timeout are sent as updates of their own keys, and expiry is read back as a key. It also
 * offers a data-readiness check and the multiprocess JNI data initialisation, which reports false
 * on SecurityException.
 */
package com.melletra.example.app.SecurityManager;

import android.content.Context;

import com.melletra.example.app.securechannel.OtterClient;

public class GlobalSamStateRedirector implements IGlobalMapState {
    /**
     * Created once by a constructor and used by every accessor, so each call below is one request
     * through this client.
     */
    private OtterClient mOtterClient;

    private Context mContext;

    public GlobalSamStateRedirector(Context ctx) {
        mOtterClient = new OtterClient(ctx);
        mContext = ctx;
    }

    /**
     * The secret is passed to the OtterClient constructor and is not kept in this class.
     */
    public GlobalSamStateRedirector(Context ctx, final String secret) {
        mOtterClient = new OtterClient(ctx, secret);
        mContext = ctx;
    }

    private OtterClient getOtterClient() {
        return mOtterClient;
    }

    public Context getContext() { return mContext; }

    // State accessor helpers
    public boolean getInLockout() { return getOtterClient().requestStateBool(GlobalSamState.STATE_IN_LOCKOUT); }
    public boolean getInGeofencingScreen() { return getOtterClient().requestStateBool(GlobalSamState.STATE_IN_GEOFENCING); }
    public boolean getInDisclaimer() { return getOtterClient().requestStateBool(GlobalSamState.STATE_IN_DISCLAIMER); }
    public boolean getInPinScreen() { return getOtterClient().requestStateBool(GlobalSamState.STATE_IN_PIN); }
    public boolean getInReauthentication() { return getOtterClient().requestStateBool(GlobalSamState.STATE_IN_REAUTH); }
    public boolean getInAppStartup() { return getOtterClient().requestStateBool(GlobalSamState.STATE_IN_APP_STARTUP); }
    public boolean getInAppShutdown() { return getOtterClient().requestStateBool(GlobalSamState.STATE_IN_APP_SHUTDOWN); }
    public boolean getInDataWipedScreen() { return getOtterClient().requestStateBool(GlobalSamState.STATE_IN_DATA_WIPED); }
    /**
     * This is a dedicated OtterClient call rather than a keyed state request.
     */
    public boolean getIsDataWipeRequested() { return getOtterClient().getIsDataWipeRequested(); }
    /**
     * Custom identifiers go through the Ext request, unlike the named states above, while
     * setCustom uses the same updateState as they do.
     */
    public boolean getCustom(String identifier) {
        return getOtterClient().requestStateBoolExt(identifier);
    }

    public void setInLockout(boolean inLockout) { getOtterClient().updateState(GlobalSamState.STATE_IN_LOCKOUT, inLockout); }
    public void setInAppStartup(boolean inAppStartup) { getOtterClient().updateState(GlobalSamState.STATE_IN_APP_STARTUP, inAppStartup); }
    public void setInAppShutdown(boolean inAppShutdown) { getOtterClient().updateState(GlobalSamState.STATE_IN_APP_SHUTDOWN, inAppShutdown); }
    public void setInDataWipedScreen(boolean inDataWipedScreen) { getOtterClient().updateState(GlobalSamState.STATE_IN_DATA_WIPED, inDataWipedScreen); }
    public void setInGeofencingScreen(boolean b) { getOtterClient().updateState(GlobalSamState.STATE_IN_GEOFENCING, b); }
    public void setInDisclaimer(boolean b) { getOtterClient().updateState(GlobalSamState.STATE_IN_DISCLAIMER, b); }
    public void setInPinScreen(boolean b) { getOtterClient().updateState(GlobalSamState.STATE_IN_PIN, b); }
    public void setInReauthentication(boolean b) { getOtterClient().updateState(GlobalSamState.STATE_IN_REAUTH, b); }
    public void setCustom(String identifier, boolean value) {
        getOtterClient().updateState(identifier, value);
    }

    // PIN Timeout Helpers
    public void pinTimeoutEnter()
    {
        // This always sends true; the choice of key tells enter from leave.
        getOtterClient().updateState(GlobalSamState.STATE_PIN_TIMEOUT_ENTER, true);
    }

    public void pinTimeoutLeave()
    {
        getOtterClient().updateState(GlobalSamState.STATE_PIN_TIMEOUT_LEAVE, true);
    }

    public boolean pinTimeoutHasExpired() { return getOtterClient().requestStateBool(GlobalSamState.STATE_PIN_TIMEOUT_EXPIRED); }

    /**
     * Makes one expiry request per call; for example, it yields "{ hasPinExpired()=true }" when
     * the expiry key reads true.
     */
    public String getPinTimeoutString()
    {
        return String.format("{ hasPinExpired()=%s }", pinTimeoutHasExpired());
    }

    public boolean isMpDataReady() { return getOtterClient().requestStateBool(GlobalSamState.STATE_MP_DATA_READY); }

    /**
     * Asks for initialisation only after the ready key reads true. It returns false when that
     * check fails or when either call throws SecurityException.
     */
    public boolean initializeSecurityJniMultiprocessData() {
        boolean result = false;
        try {
            if (isMpDataReady()) {
                result = getOtterClient().initializeSecurityJniMultiprocessData();
            }
        } catch (SecurityException e) {
        }
        return result;
    }
    /**
     * Unlike the variant above, there is no readiness check here; the nonce goes straight to
     * OtterClient, and a SecurityException yields false.
     */
    public boolean initializeSecurityJniMultiprocessDataSSO(byte[] nonce) {
        boolean result = false;
        try {
            result = getOtterClient().initializeSecurityJniMultiprocessDataSSO(nonce);

        } catch (SecurityException e) {
        }
        return result;
    }
}
