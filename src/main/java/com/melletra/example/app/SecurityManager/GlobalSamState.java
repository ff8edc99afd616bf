/*
 * Holds the app's screen state within one process as a single MapState value, so only one of the
 * lockout, startup, PIN, reauth, disclaimer, data-wiped, geofencing or shutdown screens is current
 * at a time. It also keeps a map of named boolean flags and a replaceable PIN timeout. Each setter
 * overwrites the one value: setting a state true replaces whatever was current, and setting any
 * state false goes back to NORMAL. The STATE_ strings are the keys GlobalSamStateRedirector uses
 * to name these same states.
 */
package com.melletra.example.app.SecurityManager;

import java.util.HashMap;
import java.util.Map;

public class GlobalSamState implements
IGlobalMapState
{
    /**
     * NORMAL is the state with none of the listed screens active, and every setter falls back to
     * it when passed false.
     */
    enum MapState {
        IN_LOCKOUT,
        IN_APP_STARTUP,
        NORMAL,
        IN_PIN_SCREEN,
        IN_REAUTH,
        IN_DISCLAIMER,
        IN_DATA_WIPED,
        IN_GEOFENCING,
        IN_APP_SHUTDOWN,
    }

    // State Constants
    public static final String STATE_PIN_TIMEOUT_STRING = "state_pin_timeout_string";
    /**
     * Readiness and PIN-timeout keys have no MapState counterpart here; GlobalSamStateRedirector
     * uses them as keys of their own.
     */
    public static final String STATE_MP_DATA_READY = "state_mp_data_ready";
    public static final String STATE_IN_LOCKOUT = "state_in_lockout";
    public static final String STATE_IN_GEOFENCING = "state_in_geofencing";
    public static final String STATE_IN_DATA_WIPED = "state_in_data_wiped";
    public static final String STATE_IN_DISCLAIMER = "state_in_disclaimer";
    public static final String STATE_IN_PIN = "state_in_pin";
    public static final String STATE_IN_REAUTH = "state_in_reauth";
    public static final String STATE_IN_APP_STARTUP = "state_in_app_startup";
    public static final String STATE_IN_APP_SHUTDOWN = "state_in_app_shutdown";

    public static final String STATE_PIN_TIMEOUT_ENTER = "state_pin_timeout_enter";
    public static final String STATE_PIN_TIMEOUT_LEAVE = "state_pin_timeout_leave";
    public static final String STATE_PIN_TIMEOUT_EXPIRED = "state_pin_timeout_expired";

    private MapState mMapState = MapState.IN_APP_STARTUP; // IN_APP_STARTUP is expected "true" initial state

    /**
     * Holds the custom flags set through setCustom; an identifier that was never set reads as
     * false.
     */
    private Map<String, Boolean> mStateHash;
    /**
     * Set by the constructor and replaceable through setPinTimeout; the enter, leave and expiry
     * helpers use whichever timer is current.
     */
    private ITimeout mIPinTimeout;

    public GlobalSamState(ITimeout timer)
    {
        mIPinTimeout = timer;
        mStateHash = new HashMap<String, Boolean>();
    }

    // State Accessor Helpers
    public boolean getInLockout() { return (mMapState == MapState.IN_LOCKOUT); }
    public boolean getInGeofencingScreen() { return (mMapState == MapState.IN_GEOFENCING); }
    public boolean getInDisclaimer() { return (mMapState == MapState.IN_DISCLAIMER); }
    public boolean getInPinScreen() { return (mMapState == MapState.IN_PIN_SCREEN); }
    public boolean getInReauthentication() { return (mMapState == MapState.IN_REAUTH); }
    public boolean getInAppStartup() { return (mMapState == MapState.IN_APP_STARTUP); }
    public boolean getInAppShutdown() { return (mMapState == MapState.IN_APP_SHUTDOWN); }
    public boolean getInDataWipedScreen() { return (mMapState == MapState.IN_DATA_WIPED); }
    /**
     * The containsKey check keeps a missing key from unboxing a null Boolean. Values are never
     * null because setCustom stores a primitive.
     */
    public boolean getCustom(String identifier) {
        if (mStateHash.containsKey(identifier))
        {
            return mStateHash.get(identifier);
        }
        return false;
    }

    /**
     * Clearing is not checked against the current state: after setInPinScreen(true), calling
     * setInLockout(false) also sets NORMAL and so ends the PIN screen.
     */
    public void setInLockout(boolean inLockout) { mMapState = inLockout? MapState.IN_LOCKOUT : MapState.NORMAL; }
    public void setInAppStartup(boolean inAppStartup) { mMapState = inAppStartup? MapState.IN_APP_STARTUP : MapState.NORMAL; }
    public void setInAppShutdown(boolean inAppShutdown) { mMapState = inAppShutdown? MapState.IN_APP_SHUTDOWN : MapState.NORMAL;  }
    public void setInDataWipedScreen(boolean inDataWipedScreen) { mMapState = inDataWipedScreen? MapState.IN_DATA_WIPED : MapState.NORMAL;  }
    public void setInGeofencingScreen(boolean b) { mMapState = b ? MapState.IN_GEOFENCING : MapState.NORMAL; }
    public void setInDisclaimer(boolean b) { mMapState = b ? MapState.IN_DISCLAIMER : MapState.NORMAL; }
    public void setInPinScreen(boolean b) { mMapState = b ? MapState.IN_PIN_SCREEN : MapState.NORMAL; }
    public void setInReauthentication(boolean b) { mMapState = b ? MapState.IN_REAUTH : MapState.NORMAL; }
    /**
     * A repeated identifier overwrites its earlier value.
     */
    public void setCustom(String identifier, boolean value) {
        mStateHash.put(identifier, value);
    }

    // PIN Timeout Helpers
    public synchronized ITimeout getPinTimeout() {
        return mIPinTimeout;
    }

    /**
     * Reads the timer through the synchronized getter, so the read shares a lock with
     * setPinTimeout.
     */
    public void pinTimeoutEnter()
    {
        getPinTimeout().enter();
    }

    public void pinTimeoutLeave()
    {
        getPinTimeout().leave();
    }

    public boolean pinTimeoutHasExpired() { return getPinTimeout().hasExpired(); }

    // Public helpers
    public synchronized void setPinTimeout(ITimeout timeout)
    {
        // A replacement takes effect for every later enter, leave and hasExpired call. State
        // already held in the old timer is not carried over.
        mIPinTimeout = timeout;
    }

}
