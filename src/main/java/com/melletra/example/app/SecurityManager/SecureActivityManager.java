/*
 * Acts as the static hub that the lifecycle and input callbacks of wrapped activities, services,
 * applications, broadcast receivers and app widget providers are forwarded to. Most entry points
 * first ask the policy gatekeeper, then check for wiped data, keystore lockout, geofence bounds,
 * pending initialization and an expired PIN or disclaimer. After those checks they call either the
 * component's wrapped handler or its direct or blocked path. Application, content-provider and
 * widget calls that arrive too early are recorded in ReplayQueues and replayed by
 * doWrappedApplicationReplay once authentication finishes. Authentication screens are started for
 * result with private request codes, and onActivityResult routes their replies using the global
 * state flags held by MelletraSupportInitializer.
 */
package com.melletra.example.app.SecurityManager;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.melletra.security.app.IKeystoreManagerException;
import com.melletra.security.app.PassphrasePolicy;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

import java.io.File;

/**
 * All members are static, so the keystore manager, the replay queues and the wipe latch are shared
 * by every wrapped component in the process.
 */
public final class SecureActivityManager
{
    private static final String TAG = "SecureActivityManager";

    /**
     * Compile-time switch: while it is false, every debugLog* method does nothing. Callers still
     * build their message strings before the call.
     */
    private static final boolean ENABLE_DEBUG = false;
    
    // activity results
    static final int PIN_ACTIVITY_CODE = 0x200;
    /**
     * Request codes for the screens started below. onActivityResult matches them to tell the
     * results apart: 0x200 is the initial PIN or VPN screen and the VPN lockout screen, 0x201 is
     * re-authentication after a timeout, 0x202 is LockoutActivity and 0x203 is GeofencingActivity.
     */
    private static final int PIN_ACTIVITY_EXPIRED = 0x201;
    private static final int LOCK_UNLOCK_ACTIVITY_CODE = 0x202;
    private static final int GEOFENCING_ACTIVITY = 0x203;
    /**
     * Boolean extra added by createProxyLaunchedIntent. isRawSplashActivity treats a no-history
     * activity that carries it as already relaunched, so it is not relaunched again.
     */
    private static final String EXTRA_SPLASH_LAUNCH_FROM_PROXY = "com.melletra.splash.mark";
    /**
     * Parcelable extra under which doRestartSplashActivity stores the splash activity's original
     * launch intent. extractOrigAppIntent reads it back from the proxy intent.
     */
    private static final String EXTRA_ORIG_SPLASH_INTENT = "melletra_orig_splash_intent";
    
    /**
     * Created lazily by getReplayQueue and filled through registerReplay.
     * doWrappedContentProviderStartup drains it and sets it back to null, so a later registration
     * starts a fresh queue.
     */
    private static ReplayQueue mReplayQueue = null;
    /**
     * Same lifecycle as mReplayQueue, but it holds widget broadcasts registered through
     * registerAppWidgetProviderReplay. It is drained right after the content-provider queue.
     */
    private static ReplayQueue mAppWidgetProviderReplayQueue = null;
    /**
     * Holds deferred application onCreate and onConfigurationChanged calls. This class never sets
     * it back to null. allowApplicationEvents treats a non-empty queue as still blocked, so a new
     * configuration change is queued behind the earlier calls instead of overtaking them.
     */
    private static ReplayQueue sApplicationReplayQueue = null;

    private static final String DBG_INTENT = "MAP-DEBUG";
    
    /**
     * Set only inside getKeystoreManager. hasKeystore, the disclaimer checks and
     * prevLockoutProcessCompletedSuccessfully read the field directly, so they need
     * getKeystoreManager to have run first. In the event paths, the earlier lockedOut call takes
     * care of that.
     */
    private static KeystoreManagerJNI mKeystoreManager = null;
    /**
     * Absolute path of the "KeyStore" file stream, captured together with the manager.
     * prevLockoutProcessCompletedSuccessfully passes it to loadPublicBlob.
     */
    private static String mKeystoreLocationPath        = null;
    
    /**
     * Latch for finishIfIsBlockedOnWipeRequest. Only the first activity that notices wiped data is
     * finished through it. Once the latch is set, later calls return false and the callback falls
     * through to its other checks.
     */
    private static boolean mAppIsFinishingOnDataWipe = false;

    /**
     * Key of the custom boolean in the global map state that records that the one-time wrapped
     * application startup has begun.
     */
    private static final String GLOBAL_STATE_WRAPPED_APP_START = "sam.wrapped.app.start";
    
    // policy section 
    private static PassphrasePolicy mPassphrasePolicy       = MapVersionProvider.getPassphrasePolicy();
    /**
     * Name of a public keystore blob. onCreate, onNewIntent and onRestart treat its absence, while
     * the disclaimer manager is active, like an expired disclaimer and show the disclaimer first.
     */
    private static final String DISCLAIMER_EXPIRATION_BLOB  = "DisclaimerExpiration";
    
    private static final String APP_EXPIRATION_SPLASH       = "Application is disabled.";
    private static final String APP_EXPIRATION_MSG          = "Your administrator has configured this application to be used from %s to %s.";
    private static final int    APP_EXPIRATION_FINISHING    = 810889301;
    
    // activity
    public static SecureActivityStartup getSecureActivity(Activity activity) {
        // Each helper in this group is an unchecked cast. A component that doesn't implement the
        // matching interface throws ClassCastException, so only wrapped components may reach the
        // entry points that use them.
        return ((SecureActivityStartup)activity);
    }
    // service
    private static SecureServiceStartup getSecureService(Service service) {
        return ((SecureServiceStartup)service);
    }
    // broadcast
    private static SecureBroadcastReceiverStartup getSecureBroadcastReceiver(BroadcastReceiver receiver) {
        return ((SecureBroadcastReceiverStartup)receiver);
    }
    // app
    private static SecureApplicationStartup getSecureApp(Application app) {
        return ((SecureApplicationStartup)app);
    }
    // app widget provider
    private static SecureAppWidgetProviderStartup getSecureAppWidgetProvider(AppWidgetProvider provider) {
        return (SecureAppWidgetProviderStartup)provider;
    }
    // context
    private static SecureContext getSecureContext(Context context) {
        return (SecureContext)context;
    }

    /**
     * Captures one widget broadcast that arrived before initialization.
     * doWrappedContentProviderStartup can then deliver it later with the same provider, context
     * and intent.
     */
    private static class AppWidgetProviderReplayItem implements ReplayQueue.Item {
        private AppWidgetProvider mProvider = null;
        private Context           mCtx      = null;
        private Intent            mIntent   = null;
        
        public AppWidgetProviderReplayItem(AppWidgetProvider provider, Context ctx, Intent intent) {
            mProvider = provider;
            mCtx      = ctx;
            mIntent   = intent;
        }
        
        @Override
        public void replay() {
            debugLog(mProvider, "replay()");
            // Calls the wrapped receive handler directly, skipping the checks in
            // onReceive(AppWidgetProvider, ...). The item only runs from
            // doWrappedApplicationReplay, after authentication.
            getSecureAppWidgetProvider(mProvider).onMelletraReceive(mCtx, mIntent);
        }
    }
 
    /**
     * True only when initialization is done, this activity isn't flagged blocked, and neither the
     * PIN timeout nor the disclaimer has expired. The tests short-circuit in that order, so a
     * pending initialization never triggers the expiry lookups.
     */
    static boolean allowActivityEvents(Activity activity)
    {
        return !MelletraSupportInitializer.needMelletraInitialization() &&
               !isActivityBlocked(activity) &&
               !hasPinExpired() &&
               !hasDisclaimerExpired();    
    }
    
    /**
     * The menu and panel entry points use this wider test. The gatekeeper's default-event check
     * runs first and may flag the activity blocked. The wipe latch may finish the activity, and
     * the lockout check may create the keystore manager. Because of these side effects, the order
     * of the four terms matters.
     */
    private static boolean allowActivityEventsEx(Activity activity) {
        return !checkGatesActivityDefault(activity) && !finishIfIsBlockedOnWipeRequest(activity) && !lockedOut(activity) && allowActivityEvents(activity);
    }
    
    /**
     * Same as allowActivityEvents but without the PIN and disclaimer expiry tests. It lets finish
     * and onResume reach the wrapped handler while only initialization and the blocked flag are
     * considered.
     */
    static boolean allowActivityEventsIgnoreExpiration(Activity activity)
    {
        return !MelletraSupportInitializer.needMelletraInitialization() &&
               !isActivityBlocked(activity);
    }
    
    /**
     * Application callbacks wait while initialization is pending, and also while earlier
     * application calls are still queued. This keeps a new call from running before calls that
     * were deferred before it.
     */
    private static boolean allowApplicationEvents(Context context) {
        return !MelletraSupportInitializer.needMelletraInitialization() && getApplicationReplayQueue().isEmpty();
    }

    /**
     * Returns false for a no-history splash activity that is already blocked, or whenever the
     * disclaimer or PIN has expired. Otherwise it falls back to
     * allowActivityEventsIgnoreExpiration. isSplashActivity is evaluated first and queries the
     * PackageManager each time.
     */
    static boolean allowStartupAppEvents(Activity activity) {
        return ((isSplashActivity(activity) && isActivityBlocked(activity)) || hasDisclaimerExpired() || hasPinExpired()) ? false : allowActivityEventsIgnoreExpiration(activity);
    }
    
    public static boolean areHostActivityEventsBlocked(Activity activity) {
        // True while the global map state is not initialized or startup events are refused. The
        // method is public so host code can ask before running its own logic.
        return (!MelletraSupportInitializer.isMapStateInitialized() || !allowActivityEventsIgnoreExpiration(activity)) ? true : false;
    }

    /**
     * Always returns true if we aren't in the PIN screen.
     * @param requestCode
     * @param result
     * @return true if not in the PIN screen; otherwise the in-PIN state is cleared only when the PIN
     *         screen finished successfully, and false is returned.
     */
    private static boolean checkAndHandleSpecialCaseForPin(int requestCode, int result) {
        boolean rv = true;
        if (MelletraSupportInitializer.isInPinScreen()) {
            // Example: request code 0x200 with RESULT_OK clears the in-PIN flag. Any other pair,
            // such as 0x200 with RESULT_CANCELED or 0x203 with RESULT_OK, sets it again.
            if (!(requestCode == PIN_ACTIVITY_CODE && result == Activity.RESULT_OK))
                MelletraSupportInitializer.setStateInPinScreen(true);
            else
                MelletraSupportInitializer.setStateInPinScreen(false);
            // onActivityResult only calls this when the gatekeeper claimed the result. Returning
            // false still lets onActivityResult run its own handling. When the flag was just
            // cleared by an OK result, that handling takes the branches after the PIN branch.
            rv = false;
        }
        return rv;
    }
    
    private static boolean checkDisclaimerExpired() {
        // Delegates to the disclaimer manager with the cached keystore manager, so the cache must
        // already be filled.
        return SecurityPolicyManager.getDisclaimerManager().checkDisclaimerExpired(mKeystoreManager);
    }
    
    private static boolean checkGatesActivityAppInteraction(Activity activity) {
        // The activity gate helpers share one pattern. When the gatekeeper intercepts the event,
        // the activity is flagged blocked so later callbacks take direct paths. Returning true
        // tells the caller to skip the wrapped handler.
        if (SecurityPolicyManager.getPolicyGateKeeper().onAppInteraction(activity)) {
            getSecureActivity(activity).setBlockedMelletra();
            return true;
        }
        return false;
    }
    
    private static boolean checkGatesActivityDefault(Activity activity) {
        if (SecurityPolicyManager.getPolicyGateKeeper().onDefaultEvent(activity)) {
            getSecureActivity(activity).setBlockedMelletra();
            return true;
        }
        return false;
    }
    
    private static boolean checkGatesActivityEntry(Activity activity) {
        if (SecurityPolicyManager.getPolicyGateKeeper().onAppEnter(activity)) {
            getSecureActivity(activity).setBlockedMelletra();
            return true;
        }
        return false;
    }
    
    private static boolean checkGatesActivityRestore(Activity activity) {
        if (SecurityPolicyManager.getPolicyGateKeeper().onAppRestore(activity)) {
            getSecureActivity(activity).setBlockedMelletra();
            return true;
        }
        return false;
    }
    
    private static boolean checkGatesActivityReturn(Activity a, int requestCode, int resultCode) {
        // Unlike the other activity gates, a true verdict here does not flag the activity blocked.
        // It only decides whether onActivityResult must also pass the PIN special case.
        return SecurityPolicyManager.getPolicyGateKeeper().onAndroidActivityResult(a, requestCode, resultCode);
    }

    private static boolean checkGatesActivitySuspend(Activity activity) {
        if (SecurityPolicyManager.getPolicyGateKeeper().onAppSuspend(activity)) {
            getSecureActivity(activity).setBlockedMelletra();
            return true;
        }
        return false;
    }

    private static boolean checkGatesApplicationEvent(Application application) {
        // Application, service and start-activity gates only report the gatekeeper's verdict and
        // flag nothing.
        return SecurityPolicyManager.getPolicyGateKeeper().onDefaultEvent(application);
    }

    private static boolean checkGatesServiceDefault(Service service) {
        return SecurityPolicyManager.getPolicyGateKeeper().onDefaultEvent(service);
    }

    private static boolean checkGatesStartActivity(Context activity, Intent intent) {
        return SecurityPolicyManager.getPolicyGateKeeper().onStartActivity(activity, intent);
    }

    private static boolean checkGatesStartActivityForResult(Activity activity, Intent intent, int code) {
        return SecurityPolicyManager.getPolicyGateKeeper().onStartActivityForResult(activity, intent, code);
    }
    
    private static boolean checkGatesWrappedAppStartup(Activity activity) {
        // Runs the one-time wrapped startup for the first activity that is allowed events. The
        // activity is blocked before anything else. A raw splash activity is then relaunched
        // through the proxy; any other activity replays queued calls and is restarted. A true
        // result tells the caller not to deliver its own create, restart or new-intent event,
        // because this activity is being replaced.
        if (allowActivityEvents(activity) && isWrappedAppNotStartedYet()) {
            getSecureActivity(activity).setBlockedMelletra();
            if (isRawSplashActivity(activity)) {
                doWrappedApplicationStartupFromSplash(activity);
            }
            else {
                doWrappedApplicationStartup(activity);
            }
            return true;
        }
        return false;
    }
    
    static void clearDisclaimerState() {
        MelletraSupportInitializer.setStateInDisclaimer(false);
    }
    
    static void clearReauthState() {
        MelletraSupportInitializer.setStateInReauthentication(false);
    }
    
    static Intent createProxyLaunchedIntent(Intent intent) {
        // The copy keeps the caller's intent untouched. The added marker stops isRawSplashActivity
        // from treating the relaunched splash as raw again.
        Intent proxyIntent = new Intent(intent);
        proxyIntent.putExtra(EXTRA_SPLASH_LAUNCH_FROM_PROXY, true);
        return proxyIntent;
    }

    static String debugGetProcessName(Context ctx) {
        ApplicationInfo info = ctx.getApplicationInfo();
        return info.processName;
    }
    
    
    // -------------------------------------------------------
    static void debugLog(Object obj, String msg) {
        if (ENABLE_DEBUG) {
            Log.v(TAG, getDebugLogObj(obj, msg));
        }
    }

    static void debugLog(String msg) {
        if (ENABLE_DEBUG) {
            Log.v(TAG, "[===========] " + msg);
        }
    }

    static void debugLogActivity(Activity activity, String msg) {
        if (ENABLE_DEBUG) {
            Log.v(TAG, getDebugLogObj(activity, msg));
        }
    }
        
    private static String getDebugLogObj(Object obj, String msg) {
        // Example: for an object whose hashCode is 255, with msg "finish()", this yields "[@ff]
        // pkg.MyActivity.finish()", since the message is appended after the class name and a dot.
        return String.format("[@%s] %s.%s", Integer.toHexString(obj.hashCode()), obj.getClass().getName(), msg);
    }
 
    /**
     * Recursive dump. Each entry is indented by two spaces per level, and a nested Bundle is
     * dumped with spaces + 1. With spaces = 2, lines start with four spaces.
     */
    static void debugLogBundle(Bundle b, int spaces) {
        if (ENABLE_DEBUG) {
            for (String key : b.keySet()) {
                boolean log_item = true;
                
                Object o = b.get(key);
    
                log_item = !o.getClass().isPrimitive();
                
                if (log_item) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < spaces; i++) {
                        sb.append("  ");
                    }
                    if (o instanceof Bundle) {
                        debugLog(sb.toString() + "[[[[[ Nested Bundle. key = " + key + ", obj=" + o + "]]]]]");
                        debugLogBundle((Bundle)o, spaces + 1);
                    }
                    else {
                        debugLog(sb.toString() + "**** bundle item. key = " + key + ", obj=" + o + " ****");
                    }
                }
            }
        }
    }
    
    static void debugLogIntent(Context context, Intent intent, String preface) {
        if (ENABLE_DEBUG) {
            debugLog(context, " ");
            debugLog(context, " ");
            debugLog(context, "=================================== vvv debug DBG_INTENT start vvv ===================================");
            debugLog(context, preface + " - Intent debug info.");
            if (intent == null) {
                debugLog(context, "*** intent is NULL ***");
            } else {
                debugLog(context, "*** intent is valid ***");
                debugLog(context, " " + intent.toString());
                debugLogIntentData(intent);
            }
            debugLog(context, "=================================== ^^^ debug DBG_INTENT finish ^^^ ===================================");
            debugLog(context, " ");
        }
    }
    
    /**
     * Same banner as the other overload, plus the request code. startActivityForResult and
     * startActivityFromChild use it.
     */
    static void debugLogIntent(Activity context, Intent intent, int requestCode, String preface) {
        if (ENABLE_DEBUG) {
            debugLog(context, " ");
            debugLog(context, " ");
            debugLog(context, "=================================== vvv debug DBG_INTENT start vvv requestCode=["+requestCode+"]");
            debugLog(context, preface + " - Intent debug info.");
            if (intent == null) {
                debugLog(context, "*** intent is NULL ***");
            } else {
                debugLog(context, "*** intent is valid ***");
                debugLog(context, " " + intent.toString());
                debugLogIntentData(intent);
            }
            debugLog(context, "=================================== ^^^ debug DBG_INTENT finish ^^^ ===================================");
            debugLog(context, " ");
        }
    }
    
    static void debugLogIntentData(String preFace, Intent intent) {
        if (ENABLE_DEBUG) {
            debugLog(preFace);
            debugLogIntentData(intent);
        }
    }
    
    /**
     * Dumps the extras at indent level 1. A null intent or an intent without extras is logged and
     * skipped.
     */
    static void debugLogIntentData(Intent intent) {
        if (ENABLE_DEBUG) {
            if (intent == null) {
                debugLog("*debugLogIntentData) -- null intent data.");
                return;
            }
            // log all the intent data.
            debugLog("... dumping Intent data: " + intent);
            Bundle customData = intent.getExtras();
            if (customData == null) {
                debugLog("no bundle for dumping...");
            } else {
                debugLogBundle(customData, 1);
            }
            debugLog("... dumping Intent data: DONE.");
        }
    }

    public static void dispatchKeyEvent(Activity activity) {
        // Only logs. The overload that takes a KeyEvent does the routing.
        debugLogActivity(activity, "dispatchKeyEvent() - not implemented!!!!!!!");
    }

    /**
     * Order: the gatekeeper comes first, and a veto sends the event to the direct path. Next come
     * the wipe latch and lockout; if either fires, the event is dropped and false is returned.
     * Otherwise the wrapped dispatcher runs only when allowActivityEvents passes, and the direct
     * path handles the rest.
     */
    public static boolean dispatchKeyEvent(Activity activity, KeyEvent event) {
        debugLogActivity(activity, "dispatchKeyEvent()");
        if (checkGatesActivityDefault(activity)) {
            return getSecureActivity(activity).dispatchKeyEventDirectMelletra(event);
        }
        if (!finishIfIsBlockedOnWipeRequest(activity) && !lockedOut(activity)) {
            return allowActivityEvents(activity) ? getSecureActivity(activity).melletraDispatchKeyEvent(event) : getSecureActivity(activity).dispatchKeyEventDirectMelletra(event);
        }
        return false;
    }

    public static boolean dispatchTouchEvent(Activity activity, MotionEvent ev) {
        debugLogActivity(activity, "dispatchTouchEvent()");
        
        // An activity that is already blocked skips all checks and goes to the direct path. Wipe
        // and lockout are not checked on the touch path.
        if (getSecureActivity(activity).isBlockedMelletra()) {
            return getSecureActivity(activity).dispatchTouchEventDirectMelletra(ev);
        }
        
        // accept() holds only when more than 1000 ms have passed since the last touch(). With the
        // last touch at 5000 ms, an event at 5600 ms skips the gatekeeper. An event at 6001 ms is
        // accepted, and the stamp moves to 6001.
        if (FilterTouchEvent.accept()) {
            FilterTouchEvent.touch();
            if (checkGatesActivityAppInteraction(activity)) {
                return getSecureActivity(activity).dispatchTouchEventDirectMelletra(ev);
            }
        }
        return getSecureActivity(activity).melletraDispatchTouchEvent(ev);
    }

    /**
     * Same routing as the KeyEvent dispatch: gatekeeper veto, then wipe and lockout drop the
     * event, then allowActivityEvents chooses between wrapped and direct.
     */
    public static boolean dispatchTrackballEvent(Activity activity, MotionEvent event) {
        debugLogActivity(activity, "dispatchTrackballEvent()");
        if (checkGatesActivityDefault(activity)) {
            return getSecureActivity(activity).dispatchTrackballEventDirectMelletra(event);
        }
        if (!finishIfIsBlockedOnWipeRequest(activity) && !lockedOut(activity)) {
            return allowActivityEvents(activity) ? getSecureActivity(activity).melletraDispatchTrackballEvent(event) : getSecureActivity(activity).dispatchTrackballEventDirectMelletra(event);
        }
        return false;
    }
    
    public static void doActivityRestart(Activity me) {
        debugLog("doActivityRestart called");

        // The current launch intent is reused, so the new instance starts with the same action and
        // extras.
        Intent intent = me.getIntent();

        // restart the activity       
        getSecureActivity(me).finishDirectMelletra();
        // Starts through the direct method rather than this class's startActivity, which would
        // consult checkGatesStartActivity. The current instance is finished before the new one
        // starts.
        getSecureActivity(me).startActivityDirectMelletra(intent);
    }
    
    static void doApplicationReplay(Activity activity) {
        doApplicationReplay(activity.getApplication());
    }

    
    static void doApplicationReplay(Application application) {
        // Only applications that implement SecureApplicationStartup replay. A throwable escaping
        // replayAll is printed and swallowed, so the caller's startup sequence continues.
        if (application instanceof SecureApplicationStartup) {
            try {
                debugLog(application, " doApplicationReplay() - replaying app calls. Size=" + getApplicationReplayQueue().size());
                getApplicationReplayQueue().replayAll();
            } catch (Throwable t) {
                t.printStackTrace();
            }

        }
    }
    
    static void doMelletraInitialization(Activity activity) {
        debugLog(activity, " doMelletraInitialization() called.");
        
        // If attemptUpgrade succeeds, nothing else happens. Otherwise the PIN screen flag is set
        // before an authentication screen is started for result with PIN_ACTIVITY_CODE.
        if( PolicyGateKeystoreAuth.attemptUpgrade(SecurityPolicyManager.getPolicyContext(activity)) ) {
        	// attemptUpgrade success, do not do anything else here.
        } else {
        	MelletraSupportInitializer.setStateInPinScreen(true);
            Intent intent = new Intent(activity, SecurityManager.class);

            // Screen choice: the VPN screen when a VPN policy is active. The headless screen when
            // the headless DAR manager is active and there is no policy pass. The default
            // SecurityManager screen in every other case.
            if (hasVpnPolicy())
            {
            	intent = new Intent(activity, UIVpnActivity.class);
            	Intent activityIntent = activity.getIntent();
            	// A recovery marker on this activity's intent is moved onto the VPN intent and
            	// removed from the source, so it reaches the authentication screen instead of
            	// staying on the activity.
            	if ( startedFromRecovery(activityIntent))
            	{
            		v("doMelletraInitialization - detected melletra_recovery_success");
        			transferMelletraIntents(intent, activityIntent);
            	}
            }
            else if (SecurityPolicyManager.getDarHeadlessManager().isActive() && !hasVpnPolicy() && !MapVersionProvider.hasPolicyPass() )
            {
            	intent = new Intent(activity, SecurityManagerHeadless.class);
            }
            
            
            // The reply comes back to onActivityResult while isInPinScreen is set, so it is
            // handled in the PIN branch there.
            getSecureActivity(activity).startActivityForResultDirectMelletra(intent, PIN_ACTIVITY_CODE);
        }	        
    }
    
    /**
     * Starts the VPN authentication screen while VPN authentication is pending.
     * @param activity
     */
    static void doMelletraInitializationVpnPending(Activity activity) {
        debugLog(activity, " doMelletraInitializationVpnPending() called.");
        
        // If the pending upgrade succeeds, nothing is launched. Otherwise the VPN screen is
        // relaunched with the same request code.
        if( PolicyGateKeystoreAuth.attemptUpgradeVpnPending(SecurityPolicyManager.getPolicyContext(activity)) ) {
        	// attemptUpgrade success, do not do anything else here.
        } else {
        	MelletraSupportInitializer.setStateInPinScreen(true);
            Intent intent = new Intent(activity, UIVpnActivity.class);      
            // breadcrumb for vpn authentication pending
            intent.putExtra("melletra_vpn_pending", true);
            
            // onActivityResult calls this again every time the screen replies RESULT_VPN_PENDING,
            // from either the PIN or the re-authentication branch. The screen can therefore cycle
            // while the pending marker is present.
            getSecureActivity(activity).startActivityForResultDirectMelletra(intent, PIN_ACTIVITY_CODE);            
        }	        
    }
    
    public static void doRestartSplashActivity(Activity activity) {
        debugLog("Restarting splash/no-history activity");
        
        // Blocked first, so callbacks that arrive while the proxy is starting take the direct
        // paths.
        getSecureActivity(activity).setBlockedMelletra();
        
        Intent intentOrig = activity.getIntent();
        Intent intent     = new Intent(activity, SplashActivityProxy.class);
        
        // pass along the original splash intent so that we can properly re-generate later, if necessary
        storeOrigAppIntent(intent, intentOrig);
        // Any recovery marker moves onto the proxy intent as well, and is removed from the
        // original intent that was just stored.
        transferMelletraIntents(intent, intentOrig);

        // do the actual splash restart
        getSecureActivity(activity).startActivityDirectMelletra(intent);
        // The proxy is started before this splash instance finishes.
        getSecureActivity(activity).finishDirectMelletra();
    }
    
    public static void doStartLockoutProcess(Activity activity) {
        debugLog(activity, " doStartLockoutProcess() called.");
        
        // The lockout flag is set before either screen starts. onNewIntent and onRestart read it
        // so they don't start a second lockout screen.
        MelletraSupportInitializer.setStateInLockout(true);
        
        if (MapVersionProvider.vpnPinAuthEnabled() && MapVersionProvider.vpnPinAuthLockoutEnabled()) {
    		Intent intent = new Intent(activity.getApplicationContext(), UIVpnActivity.class);
    		// specify something to let VPN know we are lockout mode 
    		intent.putExtra("pin_lockout", true);
    		// The VPN lockout screen uses PIN_ACTIVITY_CODE and sets the PIN flag, so its reply
    		// goes through the PIN branch of onActivityResult.
    		MelletraSupportInitializer.setStateInPinScreen(true); 
    		getSecureActivity(activity).startActivityForResultDirectMelletra(intent, PIN_ACTIVITY_CODE);
                        
    	} else {
    		Intent intent = new Intent(activity, LockoutActivity.class);
    		// LockoutActivity replies are handled in the final branch of onActivityResult, which
    		// only runs when no PIN, re-authentication, geofencing or disclaimer flag is set.
    		getSecureActivity(activity).startActivityForResultDirectMelletra(intent, LOCK_UNLOCK_ACTIVITY_CODE);
    	}
    }
    
    public static void doStartLockoutQuickExitSplash(Activity activity) {
    }
    
    static boolean doWipeIfOCSPCertRevoked(Activity activity) {
        boolean wiped = false;
        
        // A wipe happens only when the OCSP action is configured as a wipe and a wipe was
        // requested. The native call wipes under the files directory, then the hidden data-wiped
        // files are created. True is returned only in that case.
        if (MapVersionProvider.isOCSPActionWipe() && MelletraSupportInitializer.getIsDataWipeRequested()) {
            KeystoreManagerJNI.doWipeData(activity.getFilesDir().getAbsolutePath());
            
            MelletraSupportInitializer.createHiddenDataWipedFiles(activity);
            
            wiped = true;
        }
        
        return wiped;
    }
    
    static void doWrappedApplicationReplay(Activity activity) {
        doWrappedApplicationReplay(activity.getApplication());
    }
    
    static void doWrappedApplicationReplay(Application application) {
        debugLog(application, " doWrappedApplicationReplay() called");
        
        // The base context is used throughout the post-authentication steps below.
        Context ctx = application.getBaseContext();
        
        // perform map initialization for our wrapped application
        MelletraSupportInitializer.perProcessPostInitialization(ctx);
        
        // notify gates of our main process startup
        notifyGatesOnMainProcessPostInitialization(ctx);
        
        // re-start pin timeout clock
        MelletraSupportInitializer.pinTimeoutEnter();
        
        // notify listeners that authentication is complete
        MelletraNotification.clearAll(ctx);
        
        // The PIN screen flag is cleared before replay. Callbacks triggered by replayed items
        // therefore don't see authentication as still in progress.
        MelletraSupportInitializer.setStateInPinScreen(false);
        
        // replay content provider and app widget provider calls
        doWrappedContentProviderStartup(ctx);
        
        // replay application calls
        doApplicationReplay(application);

        debugLog("finishing doWrappedApplicationReplay");
    }
    
    static void doWrappedApplicationStartup(Activity activity) {
        debugLog(activity, " doWrappedApplicationStartup() called");

        // The started flag is set before replay and restart. When the restarted activity reaches
        // checkGatesWrappedAppStartup, it sees startup as done and receives its own create instead
        // of restarting again.
        setWrappedAppStarted();
        
        // needs to be replayed first.
        doWrappedApplicationReplay(activity);
        
        doActivityRestart(activity);

        debugLog("finishing doWrappedApplicationStartup");
    }
    
    private static void doWrappedApplicationStartupFromSplash(Activity activity) {
        setWrappedAppStarted();
        
        // Unlike the non-splash path, replay is skipped entirely when no application calls are
        // queued. In that case the per-process initialization and PIN clock restart in
        // doWrappedApplicationReplay don't happen here either.
        if (!getApplicationReplayQueue().isEmpty()) {
            doWrappedApplicationReplay(activity);
        }
        
        doRestartSplashActivity(activity);
    }
    
    private static void doWrappedContentProviderStartup(Context ctx) {
        // Content-provider items replay before widget items. Each queue is set to null afterwards,
        // so later registrations go into a new, empty queue.
        getReplayQueue().replayAll();
        // allow re-use
        mReplayQueue = null;
        
        getAppWidgetProviderReplayQueue().replayAll();
        // allow re-use
        mAppWidgetProviderReplayQueue = null;
    }
    
    private static String emphasize(boolean b) {
        return b ? ">>>> TRUE <<<<" : "false";
    }
    
    static Intent extractOrigAppIntent(Intent proxyIntent) {
        // Returns null when the proxy intent carries no stored original.
        return proxyIntent.getParcelableExtra(EXTRA_ORIG_SPLASH_INTENT);
    }
    
    public static void finish(Activity activity) {
        debugLogActivity(activity, "finish()");
        // A gatekeeper veto finishes directly. If the wipe latch fires, the activity has already
        // been finished. If locked out, nothing is done.
        if (checkGatesActivityDefault(activity)) {
            getSecureActivity(activity).finishDirectMelletra();                
        } else if (!finishIfIsBlockedOnWipeRequest(activity) && !lockedOut(activity)) {    
            // Expiry is ignored here, so an activity whose PIN has timed out still reaches the
            // wrapped finish. A throwable from it is printed and swallowed.
            if (allowActivityEventsIgnoreExpiration(activity)) {
                try {
                    getSecureActivity(activity).melletraFinish();
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            else {
                getSecureActivity(activity).finishDirectMelletra();
            }
        }
    }
    
    private static boolean finishIfIsBlockedOnWipeRequest(Activity activity) {
        // Returns true only on the call that finishes the activity. Callers treat that as "skip
        // this event".
        if (isBlockedOnWipeRequest(activity) && !mAppIsFinishingOnDataWipe) {
            getSecureActivity(activity).finishDirectMelletra();
            mAppIsFinishingOnDataWipe = true;
            return true;
        }
        return false;
    }
    
    private static ReplayQueue getAppWidgetProviderReplayQueue() {
        if (mAppWidgetProviderReplayQueue == null) {
            mAppWidgetProviderReplayQueue = new ReplayQueue();
        }
        return mAppWidgetProviderReplayQueue;
    }
    
    /**
     * Public, and created on first use, so code outside this class can queue application calls
     * before any replay happens.
     */
    public static ReplayQueue getApplicationReplayQueue() {
        if (sApplicationReplayQueue == null) {
            sApplicationReplayQueue = new ReplayQueue();
        }
        return sApplicationReplayQueue;
    }
    
    static File getFileStreamPath(Context context, String name) {
        // A SecureContext is asked through its direct method. Every other context uses the
        // platform getFileStreamPath.
        return isBogusContext(context) ? getSecureContext(context).getFileStreamPathDirectMelletra(name)
                                       : context.getFileStreamPath(name);
    }
    
    public static KeystoreManagerJNI getKeystoreManager(Context context) {
        // On the first call, the manager and the keystore path are cached from this context. Later
        // calls ignore their context argument.
        if (mKeystoreManager == null) {
            mKeystoreLocationPath = getFileStreamPath(context, "KeyStore").getAbsolutePath();
            mKeystoreManager      = KeystoreManagerJNI.getInstance(context);
        }
        return mKeystoreManager;
    }
    
    private static ReplayQueue getReplayQueue() {
        if (mReplayQueue == null) {
            mReplayQueue = new ReplayQueue();
        }
        return mReplayQueue;
    }
    
    static void handleDisclaimerExpired(Activity activity) {
        debugLog(activity, "handleDisclaimerExpired()");
        
        // The activity is always blocked. The disclaimer is shown only if none is already showing
        // and the activity isn't finishing, so several activities that hit expiry launch it once.
        getSecureActivity(activity).setBlockedMelletra();
        
        if (!MelletraSupportInitializer.isInDisclaimer() && !activity.isFinishing()) {
            // state
            setDisclaimerState(activity);
        
            // launch
            SecurityPolicyManager.getDisclaimerManager().show(activity);
        }
    }
    
    static void handleGeofencingOutOfBounds(Context ctx) {
        // Application contexts and contexts that don't implement SecureActivityStartup are
        // ignored. The in-geofencing flag stops a second activity from launching another screen
        // while one is up.
        if (!(ctx instanceof Application)) {
            if (ctx instanceof SecureActivityStartup) {
                if (!MelletraSupportInitializer.isInGeofencingScreen()) {
                    MelletraSupportInitializer.setStateInGeofencingScreen(true);
                    launchGeofencingActivity((Activity)ctx);
                }
            }
        }
    }
    
    public static void handlePinExpired(Activity activity) {
        debugLog(activity, "handlePinExpired()");
        
        // Skipped while re-authentication or a disclaimer is already in progress, or while the
        // activity is finishing. Otherwise the activity is blocked, the re-auth flag is set, and a
        // screen is started with PIN_ACTIVITY_EXPIRED.
        if (!MelletraSupportInitializer.isInReauthentication() && !MelletraSupportInitializer.isInDisclaimer() && !activity.isFinishing()) {
            // flag ourself as blocked
            getSecureActivity(activity).setBlockedMelletra();
            
            // set global state indicating "we are in re-auth"
            setReauthState(activity);
          
            // invoke the authentication activity
            Intent intent;

            if( hasVpnPolicy() ) {
            	intent = new Intent(activity, UIVpnActivity.class);
            	// let the authentication handler know this started as a vpn timeout
            	intent.putExtra("vpn_device_session_timeout", "dummy");
            } else {
            	intent = new Intent(activity, SecurityManagerTimeout.class);
            }
            // An OK reply to PIN_ACTIVITY_EXPIRED makes onActivityResult restart the timeout
            // clock, clear the re-auth flag and unblock the activity.
            getSecureActivity(activity).startActivityForResultDirectMelletra(intent, PIN_ACTIVITY_EXPIRED);
        }
    }
    
    static boolean hasAuthenticationTimeout( ) {
    	// A timeout applies when either the PIN manager or the VPN policy is active.
    	if (SecurityPolicyManager.getPinManager().isActive() || hasVpnPolicy())
    		return true;
    	return false;
    }
    
    static boolean hasDisclaimerExpired() {
        // An inactive disclaimer never expires. Otherwise the keystore-backed expiration check
        // decides.
        return SecurityPolicyManager.getDisclaimerManager().isActive() ? checkDisclaimerExpired() : false;
    }
    
    static boolean hasKeystore() {
        // Uses the cached manager directly, so getKeystoreManager must have run first.
        return mKeystoreManager.isKeystoreValid();
    }
    
    public static boolean hasPinExpired() {       
        // With neither PIN nor VPN policy active, the initializer's timeout is not consulted and
        // false is returned.
        boolean b = hasAuthenticationTimeout() ? MelletraSupportInitializer.pinTimeoutHasExpired() : false;
        return b;
    }
    
    static boolean hasVpnPolicy() {
    	return SecurityPolicyManager.getVpnManager().isActive();
    }
    

    public static boolean isActivityBlocked(Activity activity) {
        return getSecureActivity(activity).isBlockedMelletra();
    }

    private static boolean isBlockedOnWipeRequest(Context context) {
        return MelletraSupportInitializer.dataHasBeenWiped(context);
    }

    private static boolean isBogusContext(Context context) {
        // True when the context implements SecureContext. Callers then use its direct methods
        // instead of the platform ones.
        return context instanceof SecureContext;
    }
    
    private static boolean isGeofencingOutOfBounds(Context ctx) {
        return SecurityPolicyManager.getGeofencingManager().isGeofencingOutOfBounds(ctx);
    }
    
    public static boolean isRawSplashActivity(Activity activity) {
        Intent intent = activity.getIntent();
        // Raw means a no-history activity whose intent lacks the proxy marker. An intent built by
        // createProxyLaunchedIntent is never raw.
        return isSplashActivity(activity) && !intent.hasExtra(EXTRA_SPLASH_LAUNCH_FROM_PROXY);
    }
    
    static boolean isSecureActivity(Activity activity) {
        return activity instanceof SecureActivityStartup;
    }
    
    private static boolean isSplashActivity(Activity activity) {
        ActivityInfo activityInfo = null;
        boolean bIsSplash = false;
        PackageManager pm = activity.getPackageManager();
        
        try {
            // Reads the manifest flags for this component through the PackageManager on every
            // call.
            activityInfo = pm.getActivityInfo(activity.getComponentName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            debugLog("Can't find activity info for [" + activity.getComponentName() + "]");
        }
                        
        // a no-history activity is treated as a splash activity
        bIsSplash = (activityInfo.flags & ActivityInfo.FLAG_NO_HISTORY) > 0;
        
        return bIsSplash;
    }
    
    private static boolean isWrappedAppNotStartedYet() {
        return !MelletraSupportInitializer.getGlobalMapState().getCustom(GLOBAL_STATE_WRAPPED_APP_START);
    }
 
    private static void launchDataWipedSplashActivity(Activity activity) {
        Intent intent = new Intent(activity, DataWipedSplashActivity.class);
        getSecureActivity(activity).startActivityDirectMelletra(intent);
    }
    
    private static void launchGeofencingActivity(Activity activity) {
        Intent intent = new Intent(activity, GeofencingActivity.class);
        // The current activity is blocked before GeofencingActivity starts. The reply is handled
        // in the geofencing branch of onActivityResult, which unblocks the activity only on
        // RESULT_OK.
        getSecureActivity(activity).setBlockedMelletra();
        getSecureActivity(activity).startActivityForResultDirectMelletra(intent, GEOFENCING_ACTIVITY);
    }
    
    private static boolean lockedOut(Context context) {
        // Besides reporting the lock, the first call creates the cached keystore manager. Later
        // direct uses of mKeystoreManager in the same callback rely on that, for example
        // hasPublicBlob in onCreate.
        return getKeystoreManager(context).isKeystoreLocked();
    }
    
    private static ReplayQueue.Item makeAppReplayOnConfigurationChanged(final Application app, final Configuration cfg) {
        // Captures the application and the configuration, so doApplicationReplay can deliver the
        // change after authentication.
        return new ReplayQueue.Item() {
            @Override
            public void replay() {
                debugLog("AppReplayOnConfigurationChanged.replay()");
                getSecureApp(app).onMelletraConfigurationChanged(cfg);
            }
        };
    } 
    
    public static ReplayQueue.Item makeAppReplayOnCreate(final Application app) {
        // Calls the application's wrapped onCreate directly when replayed, bypassing the checks in
        // onCreate(Application).
        return new ReplayQueue.Item() {
            @Override
            public void replay() {
                debugLog("AppReplayOnCreate.replay()");
                getSecureApp(app).onMelletraCreate();
            }
        };
    } 
    
    private static void notifyGatesActivitySuspend(Activity activity) {
        SecurityPolicyManager.getPolicyGateKeeper().notifyAppSuspend(activity);
    }
    
    private static void notifyGatesOnMainProcessPostInitialization(Context ctx) {
        SecurityPolicyManager.getPolicyGateKeeper().onMainProcessPostInitialization(ctx);
    }
    
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        debugLogIntentData("onActivityResult - dumping Intent data: ", data);

        debugLogActivity(activity, "onActivityResult(" + requestCode + ", " + resultCode + ", .........)");
            
        // The block runs when the gatekeeper doesn't claim the result, or when it does but the PIN
        // special case asks for processing. Inside, the first set state flag picks the branch, in
        // the order PIN screen, re-authentication, geofencing, disclaimer. When none is set, the
        // final branch handles lockout replies and the wrapped activity's own results.
        if (!checkGatesActivityReturn(activity, requestCode, resultCode) || !checkAndHandleSpecialCaseForPin(requestCode, resultCode)) { 
                
            if (MelletraSupportInitializer.isInPinScreen()) {
                if (requestCode == PIN_ACTIVITY_CODE && resultCode == Activity.RESULT_OK) {
                    // Pending notifications are cleared as soon as the PIN screen reports success.
                    MelletraNotification.clearAll(activity);
                    
                    // An activity blocked since its first create needs the full wrapped startup:
                    // replay plus restart. An activity blocked later only goes through
                    // restartActivityIfNecessary, which ensures creation and clears the block.
                    if (getSecureActivity(activity).isHostActivityBlockedFromCreateMelletra()) {
                        doWrappedApplicationStartup(activity);                     
                    }
                    else {
                        restartActivityIfNecessary(activity);
                    }
                }
                else if (requestCode == PIN_ACTIVITY_CODE && resultCode == MelletraCodes.RESULT_BACK_BTN_PRESSED) {
                    // finish activity immediately
                    getSecureActivity(activity).finishDirectMelletra();
                }
                else if (requestCode == PIN_ACTIVITY_CODE && resultCode == MelletraCodes.RESULT_VPN_PENDING) {
                    // vpn authentication pending
                	doMelletraInitializationVpnPending(activity);
                }  
                else if (requestCode == PIN_ACTIVITY_CODE && resultCode == MelletraCodes.RESULT_AUTH_CANCELLED) {
                	// The PIN flag stays set, so later onCreate, onNewIntent and onRestart calls
                	// don't open a second authentication screen.
                	v("ActivityResult - received RESULT_AUTH_CANCELLED, ignoring...");
                }  
                else if (requestCode == PIN_ACTIVITY_CODE && resultCode != Activity.RESULT_OK) {
                    // weird result code here.
                    debugLogActivity(activity,  "BACK from the PIN screen with RESULT !OK");
                    // Clearing the flag lets the next blocked lifecycle event start authentication
                    // again. The activity itself stays blocked.
                    MelletraSupportInitializer.setStateInPinScreen(false);
                    v("Expected [" + Activity.RESULT_OK + "], got [" + resultCode + "]");
                }
                else {
                    debugLogActivity(activity, "Unexpectedly BACK from the PIN screen");
                }            
            }
            else if (MelletraSupportInitializer.isInReauthentication()) {
                if (requestCode == PIN_ACTIVITY_EXPIRED && resultCode == Activity.RESULT_OK) {
                    // reset the timeout clock
                    MelletraSupportInitializer.pinTimeoutEnter();
            
                    // reset reauth state
                    clearReauthState();
                
                    // resume normal events on the activity
                    if (isActivityBlocked(activity)) {
                        // onCreate can block the activity and start re-authentication before
                        // calling the wrapped create. Unblocking therefore also makes sure the
                        // activity is created.
                        getSecureActivity(activity).clearBlockedMelletra();
                        getSecureActivity(activity).ensureCreatedMelletra();
                    }
                }
                else if (requestCode == PIN_ACTIVITY_CODE && resultCode == MelletraCodes.RESULT_VPN_PENDING) {
                    // vpn authentication pending
                	doMelletraInitializationVpnPending(activity);
                }  
                else {
                    // weird result code here.
                    debugLogActivity(activity,  "BACK from the PIN EXPIRED unexpectedly");
                    // For any other reply the activity stays blocked. Only the flag is cleared, so
                    // a later event can start re-authentication again.
                    MelletraSupportInitializer.setStateInReauthentication(false);  
                }
            }
            else if (MelletraSupportInitializer.isInGeofencingScreen()) {
                if (requestCode == GEOFENCING_ACTIVITY && resultCode == Activity.RESULT_OK) {
                   MelletraSupportInitializer.setStateInGeofencingScreen(false);
                   debugLogActivity(activity, "BACK from the GEOFENCING ok");
                   
                   // The geofencing manager is reset only when the activity was blocked. An OK
                   // reply for an unblocked activity only clears the flag.
                   if (isActivityBlocked(activity)) {
                       getSecureActivity(activity).clearBlockedMelletra();
                   
                       debugLogActivity(activity, "BACK from the GEOFENCING ok -- clearing");
                       SecurityPolicyManager.getGeofencingManager().reset();
                   }
                    
                }
                else {
                    // An unexpected reply leaves the activity blocked but clears the flag, so
                    // handleGeofencingOutOfBounds can launch the screen again.
                    debugLogActivity(activity, "BACK from the GEOFENCING unexpectedly");
                    // signal that we are no longer in this auth state
                    MelletraSupportInitializer.setStateInGeofencingScreen(false);
                }
            }
            else if (MelletraSupportInitializer.isInDisclaimer()) {
                if (requestCode == SecurityManager.ACTIVITY_DISCLAIMER && resultCode == Activity.RESULT_OK) {
                   debugLogActivity(activity, "Back from disclaimer => OK");
               
                   // continue on with the activity
                   clearDisclaimerState();

                   // save next disclaimer expiration
                   saveNextDisclaimerExpiration();
                   
                   // resume activity normal events
                   if (isActivityBlocked(activity)) {                      
                       // Here creation is ensured before the block is cleared, the reverse of the
                       // re-authentication branch.
                       getSecureActivity(activity).ensureCreatedMelletra();
                       getSecureActivity(activity).clearBlockedMelletra();
                   }
                }
                else if (requestCode == SecurityManager.ACTIVITY_DISCLAIMER && resultCode == MelletraCodes.RESULT_BACK_BTN_PRESSED) {
                    clearDisclaimerState();
                    // finish the activity.
                    getSecureActivity(activity).finishDirectMelletra();
                }
                else if (requestCode == SecurityManager.ACTIVITY_DISCLAIMER && resultCode == MelletraCodes.RESULT_BACK_GROUNDED) {    
                    // Only the flag is cleared and the activity stays blocked. A later
                    // handleDisclaimerExpired can therefore show the disclaimer again.
                    clearDisclaimerState();
                }
                else {
                    debugLogActivity(activity, "Back from unknown => NOT OK. result = " + resultCode);
                    MelletraSupportInitializer.setStateInDisclaimer(false);
                }
            }
            else {
                // Only logged. The result still falls through to the delivery check at the end of
                // this branch.
                if ((requestCode == PIN_ACTIVITY_CODE || requestCode == PIN_ACTIVITY_EXPIRED) && resultCode == MelletraCodes.RESULT_USER_DATA_WIPED) {
                    debugLogActivity(activity, "User Data Wiped from state isInLockout() !!!!!!!!!");
                }
                else if (requestCode == LOCK_UNLOCK_ACTIVITY_CODE && resultCode == MelletraCodes.RESULT_USER_LOCKOUT_COMPLETE) {
                  debugLogActivity(activity, "Back from Lockout with RESULT_USER_LOCKOUT_COMPLETE");
                  
                  // shutdown keystore and exit
                  getKeystoreManager(activity);
                  KeystoreManagerJNI.shutdownKeystore();
                  
                  getSecureActivity(activity).finishDirectMelletra();
                  
                  // The process is killed right after finishing, so nothing else runs in it after
                  // a completed lockout.
                  Process.killProcess(Process.myPid());                  
                }
                else if (requestCode == LOCK_UNLOCK_ACTIVITY_CODE && resultCode == MelletraCodes.RESULT_BACK_BTN_PRESSED) {
                    debugLogActivity(activity, "Back from Lockout with RESULT_BACK_BTN_PRESSED");
                    getSecureActivity(activity).finishDirectMelletra();
                }

                // give the wrapped activity a chance to handle this activity result
                if (!isActivityBlocked(activity)) {
                    getSecureActivity(activity).onProtectedMelletraActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }
    
    public static void onApplyThemeResource(Activity activity, Resources.Theme theme, int resid, boolean first) {
        // Global state is initialized before any check, as in the other entry points that may be
        // the first to run.
        MelletraSupportInitializer.initGlobalSamState(activity);     
        debugLogActivity(activity, "onApplyThemeResource()");
                
        // Theme resources are applied to the wrapped activity only when the gatekeeper, wipe
        // latch, lockout and allowActivityEvents all pass. Otherwise the call is dropped.
        if (!checkGatesActivityDefault(activity)) {
            if (!finishIfIsBlockedOnWipeRequest(activity) && !lockedOut(activity)) {
                if (allowActivityEvents(activity)) {                
                    getSecureActivity(activity).onProtectedMelletraApplyThemeResource(theme, resid, first);
                }
            }
        }
    }
    
    public static IBinder onBind(Service service, Intent intent) {
        MelletraSupportInitializer.initGlobalSamState(service);
        debugLog(service, "onBind()");
        
        if (!checkGatesServiceDefault(service)) {
            if (!MelletraSupportInitializer.needMelletraInitialization()) {
                // Returning null means the service offers no binder while gated or uninitialized.
                return getSecureService(service).onMelletraBind(intent);
            }
        }
        
        return null;    
    }
    
    public static void onChildTitleChanged(Activity activity, Activity childActivity, CharSequence title) {
        debugLogActivity(activity, "onChildTitleChanged()");
        
        if (!checkGatesActivityDefault(activity)) {
            if (!finishIfIsBlockedOnWipeRequest(activity) && !lockedOut(activity)) {
                if (allowActivityEvents(activity)) {
                    getSecureActivity(activity).onProtectedMelletraChildTitleChanged(childActivity, title);
                }
            }
        }
    }
    
    public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
        debugLog(activity, "onConfigurationChanged()");
        
        // Unlike most activity callbacks, the gatekeeper isn't consulted here. Only wipe, lockout
        // and allowActivityEvents decide.
        if (!finishIfIsBlockedOnWipeRequest(activity) && !lockedOut(activity)) {
            if (allowActivityEvents(activity)) {
                getSecureActivity(activity).onMelletraConfigurationChanged(newConfig);
            }
        }  
    }
    
    public static void onConfigurationChanged(Application application, Configuration cfg) {
        debugLog(application, " - Application onMelletraConfigurationChanged() - ");
        // Every blocked path queues the change for replay, except wiped data, where the change is
        // dropped.
        if (checkGatesApplicationEvent(application)) {
            getApplicationReplayQueue().register(makeAppReplayOnConfigurationChanged(application, cfg));
        } else if (!isBlockedOnWipeRequest(application)) {
            if (!lockedOut(application) && !isGeofencingOutOfBounds(application)) {
                if (allowApplicationEvents(application)) {
                    getSecureApp(application).onMelletraConfigurationChanged(cfg);
                } else {
                    debugLog(application, " - Application onConfigurationChanged() - blocked");
                    getApplicationReplayQueue().register(makeAppReplayOnConfigurationChanged(application, cfg));
                }
            } else {
                getApplicationReplayQueue().register(makeAppReplayOnConfigurationChanged(application, cfg));
            }
        }
    }

    public static void onConfigurationChanged(Service service, Configuration newConfig) {
        debugLog(service, "onConfigurationChanged()");
        if (!checkGatesServiceDefault(service)) {
            if (!MelletraSupportInitializer.needMelletraInitialization()) {
               getSecureService(service).onMelletraConfigurationChanged(newConfig);
            }
        }          
    }

    public static void onCreate(Activity activity, Bundle savedInstanceState)
    {    
        MelletraSupportInitializer.initGlobalSamState(activity);

        debugLogActivity(activity, "onCreate()");

        if (!checkGatesActivityEntry(activity)) {
                     
            // Covers both existing wipe markers and a fresh OCSP wipe. The data-wiped flag makes
            // sure only one DataWipedSplashActivity is launched, while each affected activity
            // blocks and finishes itself.
            if (isBlockedOnWipeRequest(activity) || doWipeIfOCSPCertRevoked(activity)) {
                // notify user of wipe and finish this activity immediately
                if (!MelletraSupportInitializer.isInDataWipedScreen()) {
                    MelletraSupportInitializer.setStateInDataWipedScreen(true);
                    launchDataWipedSplashActivity(activity);
                }
                getSecureActivity(activity).setBlockedMelletra();
                getSecureActivity(activity).finishDirectMelletra();
            }
            else {             
                // An allowed raw splash runs the one-time startup, which always relaunches it
                // through the proxy. A refused one is relaunched through the proxy directly.
                if (isRawSplashActivity(activity)) {
                    if (allowActivityEvents(activity)) {
                        doWrappedApplicationStartupFromSplash(activity);
                    }
                    else {
                        doRestartSplashActivity(activity);
                    }
                } 
                else if (isGeofencingOutOfBounds(activity)) {
                    handleGeofencingOutOfBounds(activity);                
                } 
                else {
                    // begin geo location masking
                    if (MapVersionProvider.hasPolicyGeoObfuscation()) {
                        try {
                            // Initialize Geo Obfuscation manager.
                            SecurityPolicyManager.getGeoObfuscationManager().init(activity);
                            // Sets the latitude and longitude of a Location extra in the launching
                            // intent to the configured values before the wrapped activity can read
                            // them.
                            Intent pintent = activity.getIntent();
                            if (pintent.hasExtra("location"))
                            {
                                Location loc = (Location) pintent.getParcelableExtra("location");
                                if (loc != null)
                                {
                                    loc.setLatitude(MapVersionProvider.getGeoObfuscationLatitude());
                                    loc.setLongitude(MapVersionProvider.getGeoObfuscationLongitude());
                                }
                            }
                        } catch(Exception e) {
                            // Any exception during this setup shows a toast, then blocks and
                            // finishes the activity. The method returns before the lockout and
                            // authentication checks.
                            Log.v(TAG, "Failed to initialize location Masking" );
                            Toast.makeText(activity, "GeoLocation Policy not properly initialized.", Toast.LENGTH_LONG).show();
                            getSecureActivity(activity).setBlockedMelletra();
                            getSecureActivity(activity).finishDirectMelletra();
                            return ;
                        }
                    }

                    if (lockedOut(activity)) {
                        // The activity is blocked either way. The lockout screen is only shown
                        // when the passphrase policy asks for lockout on failed attempts or VPN
                        // lockout is enabled; otherwise the activity just stays blocked.
                        getSecureActivity(activity).setBlockedMelletra();
                        if ( mPassphrasePolicy.requirePassNumFailedActionLockout() ||
                        	 MapVersionProvider.vpnPinAuthLockoutEnabled()) {
                            // present lockout screen
                            doStartLockoutProcess(activity);
                        } 
                    } else if (SecurityPolicyManager.getDisclaimerManager().isActive() && 
                               !mKeystoreManager.hasPublicBlob(DISCLAIMER_EXPIRATION_BLOB)) {
                        // A missing expiration blob is handled exactly like an expired disclaimer.
                        handleDisclaimerExpired(activity);
                    } else if (allowActivityEvents(activity) && !startedFromRecovery(activity.getIntent())) { 
                        // An intent carrying the recovery marker is not delivered here even when
                        // allowed. It reaches the final else, which can pass the marker on to the
                        // VPN screen.
                        v("onCreate - allowActivityEvents but Not started from recovery!");
                        // When the one-time startup runs, this instance is replaced by a restart
                        // and never receives this create.
                        if (!checkGatesWrappedAppStartup(activity)) {
                            getSecureActivity(activity).onProtectedMelletraCreate(savedInstanceState);
                        }
                    } else {
                        v("onCreate() NOT allowStartupEvents.");
                        getSecureActivity(activity).setBlockedMelletra();
                        if (hasDisclaimerExpired()) {
                            handleDisclaimerExpired(activity);
                        } else if (hasPinExpired()) {
                            handlePinExpired(activity);
                        } else if (MelletraSupportInitializer.isInPinScreen()) {
                        	// Another activity already started authentication. This one stays
                        	// blocked without launching a second screen.
                        	v("onCreate() - first activity was destroyed but we are still in pin screen");
                        } else { 
                            doMelletraInitialization(activity);
                        }
                    }
                }
            }
        }
    }
    
    public static void onCreate(Application application) {
        MelletraSupportInitializer.initGlobalSamState(application);
        debugLog(application, "onCreate(Application)");

        // A gate veto queues onCreate, wiped data drops it, and lockout or an out-of-bounds
        // geofence queues it.
        if (checkGatesApplicationEvent(application)) {
            // register the default (do-nothing on first replay), on the gates replay-queue.
            // run mock.Application.onCreate(...) upon gates approval / DAR / or authentication.
            getApplicationReplayQueue().register(makeAppReplayOnCreate(application));
        }
        else if (!isBlockedOnWipeRequest(application)) {
            if (!lockedOut(application) && !isGeofencingOutOfBounds(application)) {
                // handle the special case for headless DAR first
                if( MapVersionProvider.hasPolicyHeadlessDAR() && 
                		MelletraSupportInitializer.needMelletraInitialization() && 
                		!MelletraSupportInitializer.isInPinScreen() ) {
                	// Headless DAR is tried only while initialization is pending and no PIN screen
                	// is up. On success, the post-authentication replay runs before the
                	// application's own onCreate.
                	if( runHeadlessDarInitializer(application.getBaseContext()) ) {
                		// initialized.
                		debugLog("onCreate - just successfully initialized darheadless");
                        doWrappedApplicationReplay(application);
                	}
                }
            	
                // Rechecked after the headless attempt, which may have completed initialization.
                if (!MelletraSupportInitializer.needMelletraInitialization())
                {
                	getSecureApp(application).onMelletraCreate();
                } else {
                	debugLog(application, "onCreate(Application) - blocked");
                	getApplicationReplayQueue().register(makeAppReplayOnCreate(application));
                }
            } else {
                getApplicationReplayQueue().register(makeAppReplayOnCreate(application));
            }
        }
    }
    
    public static void onCreate(Service service) {
        MelletraSupportInitializer.initGlobalSamState(service);
        
        debugLog(service, "onCreate(Service)");
        if (!checkGatesServiceDefault(service))
        {
                // While initialization is pending, a blocked-component notification is posted
                // instead of creating the service. The service's later callbacks are skipped in
                // that state as well.
                if (!MelletraSupportInitializer.needMelletraInitialization()) {
                	v("onCreate(service) - calling onMelletraCreate");
                    getSecureService(service).onMelletraCreate();
                }
                else {
                    MelletraNotification.sendComponentBlockedNotification(service, 1);
                }
        }      
    }    
    
    public static Dialog onCreateDialog(Activity activity, int id) {   
        debugLogActivity(activity, "onCreateDialog()");
        
        if (!checkGatesActivityDefault(activity)) {
            if (!finishIfIsBlockedOnWipeRequest(activity) && !lockedOut(activity)) {
                if (allowActivityEvents(activity)) {
                    return getSecureActivity(activity).onProtectedMelletraCreateDialog(id);                
                }
            }
        }
        
        return null;     
    }
    
    public static boolean onCreateOptionsMenu(Activity activity, Menu menu) {
        debugLogActivity(activity, "onCreateOptionsMenu()");
        // When the wider check fails, the direct variant supplies the return value, so the menu
        // still gets an answer without the wrapped code.
        return allowActivityEventsEx(activity) ? getSecureActivity(activity).onMelletraCreateOptionsMenu(menu) : getSecureActivity(activity).onCreateOptionsMenuDirectMelletra(menu);
    }
    
    public static boolean onCreatePanelMenu(Activity activity, int featureId, Menu menu) {
        debugLogActivity(activity, "onCreatePanelMenu()");
        return allowActivityEventsEx(activity) ? getSecureActivity(activity).onMelletraCreatePanelMenu(featureId, menu) : getSecureActivity(activity).onCreatePanelMenuDirectMelletra(featureId, menu);
    }
    
    public static View onCreatePanelView(Activity activity, int featureId) {
        debugLogActivity(activity, "onCreatePanelView()");
        return allowActivityEventsEx(activity) ? getSecureActivity(activity).onMelletraCreatePanelView(featureId) : getSecureActivity(activity).onCreatePanelViewDirectMelletra(featureId);
    }
    
    /**
     * Widget callbacks other than onReceive are dropped, not queued, while initialization is
     * pending.
     */
    public static void onDeleted(AppWidgetProvider provider, Context ctx, int[] appWidgetIds) {
        debugLog(provider, "onDeleted()");    
        if (!MelletraSupportInitializer.needMelletraInitialization()) {
            getSecureAppWidgetProvider(provider).onMelletraDeleted(ctx, appWidgetIds);
        }
    }
    
    
    public static void onDestroy(Activity activity)
    {    
        debugLogActivity(activity, "onDestroy()");

        if (!checkGatesActivityDefault(activity)) {
            if (!finishIfIsBlockedOnWipeRequest(activity) && !lockedOut(activity) 
            		&& allowActivityEvents(activity)) {    
                // A throwable from the wrapped destroy is printed and swallowed.
                try { getSecureActivity(activity).onProtectedMelletraDestroy(); }
                catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    public static void onDestroy(Service service) {
        debugLog(service, "onDestroy(Service)");
        
        if (!checkGatesServiceDefault(service)) {
                
            if (!MelletraSupportInitializer.needMelletraInitialization()) {
                getSecureService(service).onMelletraDestroy();
            }
        }
    }
    
    public static void onDisabled(AppWidgetProvider provider, Context ctx) {
        debugLog(provider, "onDisabled()"); 
        if (!MelletraSupportInitializer.needMelletraInitialization()) {
            getSecureAppWidgetProvider(provider).onMelletraDisabled(ctx);
        }
    }
    
    public static void onEnabled(AppWidgetProvider provider, Context ctx) {
        MelletraSupportInitializer.initGlobalSamState(ctx);
        
        debugLog(provider, "onEnabled()");
        if (!MelletraSupportInitializer.needMelletraInitialization()) {
            getSecureAppWidgetProvider(provider).onMelletraEnabled(ctx);
        }
    }
    
    public static boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
        debugLogActivity(activity, "onKeyDown()");
        // Same routing as the KeyEvent dispatch.
        if (checkGatesActivityDefault(activity)) {
            return getSecureActivity(activity).onKeyDownDirectMelletra(keyCode, event);
        }
        if (!finishIfIsBlockedOnWipeRequest(activity) && !lockedOut(activity)) {
            return allowActivityEvents(activity) ? getSecureActivity(activity).onMelletraKeyDown(keyCode, event) : getSecureActivity(activity).onKeyDownDirectMelletra(keyCode, event);
        }
        return false;
    }
    
    public static boolean onKeyUp(Activity activity, int keyCode, KeyEvent event) {
        debugLogActivity(activity, "onKeyUp()");
        if (checkGatesActivityDefault(activity)) {
            return getSecureActivity(activity).onKeyUpDirectMelletra(keyCode, event);
        }
        if (!finishIfIsBlockedOnWipeRequest(activity) && !lockedOut(activity)) {
            return allowActivityEvents(activity) ? getSecureActivity(activity).onMelletraKeyUp(keyCode, event) : getSecureActivity(activity).onKeyUpDirectMelletra(keyCode, event);
        }
        return false;
    }
    
    public static void onLowMemory(Application application) {
        debugLog(application, "onLowMemory()");
        if (!checkGatesApplicationEvent(application)) {
            // Dropped, not queued, when gated, wiped, locked out, out of bounds or uninitialized.
            if (!isBlockedOnWipeRequest(application) && !lockedOut(application)&& !isGeofencingOutOfBounds(application)) {
                if (!MelletraSupportInitializer.needMelletraInitialization()) {
                    getSecureApp(application).onMelletraLowMemory();
                }
            }
        }
    }
    
    public static void onLowMemory(Service service) {
        debugLog(service, "onLowMemory()"); 
        if (!checkGatesServiceDefault(service)) {
            if (!MelletraSupportInitializer.needMelletraInitialization()) {
               getSecureService(service).onMelletraLowMemory();
            }
        }
    }
    
    public static void onNewIntent(Activity activity, Intent intent)
    {
        debugLogActivity(activity, "onNewIntent()");

        MelletraSupportInitializer.initGlobalSamState(activity);
        
        // Mirrors onCreate's order, but lockout is handled differently: under a wipe-on-failure
        // policy the activity just finishes; otherwise the lockout screen starts unless one is
        // already showing.
        if (!checkGatesActivityEntry(activity)) {
                            
            if (isBlockedOnWipeRequest(activity) || doWipeIfOCSPCertRevoked(activity)) {

              // must finish this activity and notify the user, some data has been removed. 
                if ( !MelletraSupportInitializer.isInDataWipedScreen()) {
                    MelletraSupportInitializer.setStateInDataWipedScreen(true);
                    launchDataWipedSplashActivity(activity);
                }
                getSecureActivity(activity).setBlockedMelletra();                    
                getSecureActivity(activity).finishDirectMelletra();
            }
            else {
                
                // are we in a locked-out lockout state
                if (lockedOut(activity)) {
                    debugLog("onNewIntent() - We are Locked out!!");
                    if (mPassphrasePolicy.requirePassNumFailedActionWipe()) {
                        debugLog("Data has been wiped 1!!! just finish");
                        getSecureActivity(activity).finishDirectMelletra();
                    } else {    
                        if (!MelletraSupportInitializer.isInLockout()) {
                            doStartLockoutProcess(activity);
                        }
                    }
                }
                else if (isGeofencingOutOfBounds(activity)) {
                    handleGeofencingOutOfBounds(activity);                
                }
                else if (SecurityPolicyManager.getDisclaimerManager().isActive() && !mKeystoreManager.hasPublicBlob(DISCLAIMER_EXPIRATION_BLOB)) {
                    handleDisclaimerExpired(activity);
                }
                else if (allowStartupAppEvents(activity)) {
                    if (!checkGatesWrappedAppStartup(activity)) {
                        debugLogActivity(activity, "onNewIntent() allowStartupEvents was true.");
                        // Delivered only when the one-time startup didn't take over this activity.
                        getSecureActivity(activity).onProtectedMelletraNewIntent(intent);
                    }
                }
                else if (!MelletraSupportInitializer.isInPinScreen() && !MelletraSupportInitializer.isInReauthentication() && !MelletraSupportInitializer.isInDisclaimer()) { 
                    // block, as things are not in a ready & valid state
                    getSecureActivity(activity).setBlockedMelletra();
                    v("onNewIntent() NOT allowStartupEvents.");
                    
                    if (hasDisclaimerExpired()) {
                        handleDisclaimerExpired(activity);
                    }
                    else if (hasPinExpired()) {
                    	v("onNewIntent: pin expired");
                        handlePinExpired(activity);
                    }
                    else if (MelletraSupportInitializer.needMelletraInitialization()) {
                        doMelletraInitialization(activity);
                    }
                    else {
                    	v("onNewIntent: we have been started before... we will let the application run");
                        // Initialized and nothing has expired, so the activity is simply unblocked
                        // and ensured created.
                        restartActivityIfNecessary(activity);
                    }
                }
            }
        }
    }
    
    public static void onPause(Activity activity, boolean finishing) {
        debugLogActivity(activity, "onPause()");
        
        // The gatekeeper is told about the suspend unconditionally, before the vetoable suspend
        // check runs.
        notifyGatesActivitySuspend(activity);
        
        // Geofence updates stop and the VPN listener pauses only when the activity isn't gated,
        // wiped or locked out. The wrapped pause additionally needs allowActivityEvents.
        if (!checkGatesActivitySuspend(activity) && !finishIfIsBlockedOnWipeRequest(activity) && !lockedOut(activity)) {
            
            // stop geofencing location updates
            SecurityPolicyManager.getGeofencingManager().removeUpdates();
            
            // VPN callback onPause implementation
            GlobalVpnConnectionListener.INSTANCE.onPause();

            if (allowActivityEvents(activity)) {
                getSecureActivity(activity).onProtectedMelletraPause();
            }
        }
    }

    public static void onPostCreate(Activity activity, Bundle savedInstanceState)
    {        
        debugLogActivity(activity, "onPostCreate()");

        if (!checkGatesActivityDefault(activity)) {
            // Uses the startup test, so an expired PIN or disclaimer suppresses onPostCreate just
            // as it does onStart.
            if (!finishIfIsBlockedOnWipeRequest(activity) && !lockedOut(activity) && allowStartupAppEvents(activity)) {
                getSecureActivity(activity).onProtectedMelletraPostCreate(savedInstanceState);
            }
        }   
    }
      
    public static void onPostResume(Activity activity) {
        debugLogActivity(activity, "onPostResume()");       
        if (!checkGatesActivityDefault(activity)) {     
            if (!finishIfIsBlockedOnWipeRequest(activity) && !lockedOut(activity)) {
                if (allowActivityEvents(activity)) {
                    getSecureActivity(activity).onProtectedMelletraPostResume();
                }
            }
        }
    }

    public static boolean onPrepareOptionsMenu(Activity activity, Menu menu) {
        debugLogActivity(activity, "onPrepareOptionsMenu()");
        return allowActivityEventsEx(activity) ? getSecureActivity(activity).onMelletraPrepareOptionsMenu(menu) : getSecureActivity(activity).onPrepareOptionsMenuDirectMelletra(menu);  
    }
    
    public static boolean onPreparePanel(Activity activity, int featureId, View v, Menu menu) {
        debugLogActivity(activity, "onPreparePanel()");
        return allowActivityEventsEx(activity) ? getSecureActivity(activity).onMelletraPreparePanel(featureId, v, menu) : getSecureActivity(activity).onPreparePanelDirectMelletra(featureId, v, menu);
    }
    
    public static void onRebind(Service service, Intent intent) {
        debugLog(service, "onRebind()"); 
        if (!checkGatesServiceDefault(service)) {
            if (!MelletraSupportInitializer.needMelletraInitialization()) {
                getSecureService(service).onMelletraRebind(intent);
            }
        }
    }
    
    public static void onReceive(AppWidgetProvider provider, Context ctx, Intent intent) {
        MelletraSupportInitializer.initGlobalSamState(ctx);
        debugLogIntent(ctx, intent, "onReceive(AppWidgetProvider)");
        // Unlike the other widget callbacks, a broadcast that arrives during pending
        // initialization is queued for replay.
        if (!MelletraSupportInitializer.needMelletraInitialization()) {
        	v("onReceive(AppWidgetProvider) - calling onMelletraReceive");
            getSecureAppWidgetProvider(provider).onMelletraReceive(ctx, intent);
        }
        else {
            registerAppWidgetProviderReplay(new AppWidgetProviderReplayItem(provider, ctx, intent));
        }
    }
    
    
    public static void onReceive(BroadcastReceiver receiver, Context ctx, Intent intent) {
        MelletraSupportInitializer.initGlobalSamState(ctx);
        debugLogIntent(ctx, intent, "onReceive");
        // Not queued. If initialization is pending and headless DAR can't open the keystore, the
        // broadcast is dropped.
        if (!MelletraSupportInitializer.needMelletraInitialization() ) { 
            getSecureBroadcastReceiver(receiver).onMelletraReceive(ctx, intent);
        }
        else if ( MapVersionProvider.hasPolicyHeadlessDAR() && runHeadlessDarInitializer(ctx) ) {
        	debugLog("onReceive - opening keystore success");
        	getSecureBroadcastReceiver(receiver).onMelletraReceive(ctx, intent);        	
        }
    }

    public static void onRestart(Activity activity)
    {
        
        debugLogActivity(activity, "onRestart()");

        // Follows onNewIntent's order, with one extra lockout rule described below.
        if (!checkGatesActivityEntry(activity)) {
                                                            
            if (isBlockedOnWipeRequest(activity) || doWipeIfOCSPCertRevoked(activity)) {

                if ( !MelletraSupportInitializer.isInDataWipedScreen()) {
                        MelletraSupportInitializer.setStateInDataWipedScreen(true);
                    launchDataWipedSplashActivity(activity);
                }
                
                    // finish the blocked activity
                getSecureActivity(activity).setBlockedMelletra();
                getSecureActivity(activity).finishDirectMelletra();
            }
            else {       
                // are we in a locked-out lockout state
                if (lockedOut(activity)) {
                    if (mPassphrasePolicy.requirePassNumFailedActionWipe()) {
                        // finish the activity if data has been wiped.
                        getSecureActivity(activity).finishDirectMelletra();
                    }
                    else {
                        if (!MelletraSupportInitializer.isInLockout()) {
                            // A lockout that already completed, as recorded by the marker blob,
                            // finishes the activity instead of showing the lockout screen again.
                            if (prevLockoutProcessCompletedSuccessfully()) {
                                getSecureActivity(activity).finishDirectMelletra();
                            }
                            else {
                                doStartLockoutProcess(activity);
                            }
                        }
                    }
                }
                else if (isGeofencingOutOfBounds(activity)) {
                    handleGeofencingOutOfBounds(activity);                
                }
                else if (SecurityPolicyManager.getDisclaimerManager().isActive() && !mKeystoreManager.hasPublicBlob(DISCLAIMER_EXPIRATION_BLOB)) {
                    handleDisclaimerExpired(activity);
                }
                else if (allowStartupAppEvents(activity)) {
                    if (!checkGatesWrappedAppStartup(activity)) {
                        debugLogActivity(activity, "onRestart() allowStartupEvents was true.");
                        getSecureActivity(activity).onProtectedMelletraRestart();
                    }
                }
                else {
                    if (!MelletraSupportInitializer.isInPinScreen() 
                    		&& !MelletraSupportInitializer.isInReauthentication() 
                    		&& !MelletraSupportInitializer.isInDisclaimer() ) { 
                    	 v("onRestart() NOT allowStartupEvents.");

                         getSecureActivity(activity).setBlockedMelletra();

                         if (hasDisclaimerExpired()) {
                        	v("onRestart Disclaimer still expired");
                            handleDisclaimerExpired(activity);
                         } else if (hasPinExpired()) {
                             handlePinExpired(activity);
                         } else if (MelletraSupportInitializer.needMelletraInitialization()) {
                             // need to be started for the first time after either download for headless DAR,
                             // or for registration. do pin initialization
                             doMelletraInitialization(activity);
                         } else {
                        	 v("onRestart: we have been started before... we will let the application run");
                             restartActivityIfNecessary(activity);
                         }                         
                    }

                }
            }
        }
    }

    public static void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {        
        debugLogActivity(activity, "onRestoreInstance()");
        
        if (!checkGatesActivityDefault(activity)) {
            if (!finishIfIsBlockedOnWipeRequest(activity) && !lockedOut(activity)) {
                // The startup test is used, so state isn't restored into an activity whose PIN or
                // disclaimer has expired.
                if (allowStartupAppEvents(activity)) {         
                    getSecureActivity(activity).onProtectedMelletraRestoreInstanceState(savedInstanceState);
                }
            }
        }       
    }
    
    public static void onResume(Activity activity, boolean finishing) {        
        debugLogActivity(activity, "onResume()");
        
        // The restore gate replaces the default gate here. Lockout leaves the activity silently
        // unresumed.
        if (!checkGatesActivityRestore(activity)) {
             if (isBlockedOnWipeRequest(activity) || doWipeIfOCSPCertRevoked(activity)) {
                 
                 if (!MelletraSupportInitializer.isInDataWipedScreen()) {
                     MelletraSupportInitializer.setStateInDataWipedScreen(true);
                     launchDataWipedSplashActivity(activity);
                 }
                 
            // finish the blocked activity
                 
                 getSecureActivity(activity).setBlockedMelletra();
                 getSecureActivity(activity).finishDirectMelletra();
            }
             else {
                // continue only if we are not locked out
                if (!lockedOut(activity)) {
                    
                    // VPN callback onResume implementation
                    GlobalVpnConnectionListener.INSTANCE.onResume();
                    
                    // Geofence updates resume before the out-of-bounds test.
                    SecurityPolicyManager.getGeofencingManager().requestUpdates(activity);
    
                    if (isGeofencingOutOfBounds(activity)) {
                        handleGeofencingOutOfBounds(activity);                
                    }
                    else if (allowActivityEventsIgnoreExpiration(activity) && !hasPinExpired()) {
                        // Restarts the timeout clock with pinTimeoutEnter, the same call the
                        // successful re-authentication path makes, before the wrapped resume runs.
                        stopTimeoutClock(activity);
                        getSecureActivity(activity).onProtectedMelletraResume();
                    }
                }
            }
        }       
    }

    public static void onSaveInstanceState(Activity activity, Bundle outState) {       
        debugLogActivity(activity, "onSaveInstance()");
        if (!checkGatesActivityDefault(activity)) {
            if (!finishIfIsBlockedOnWipeRequest(activity) && !lockedOut(activity)) {
                if (allowStartupAppEvents(activity)) {         
                    getSecureActivity(activity).onProtectedMelletraSaveInstanceState(outState);
                }
            }
        }       
    }
    
    /**
     * try to restart the activity if the melletra initialization was successful
     * 
     * @param me
     */
    private static void restartActivityIfNecessary(Activity me) {

        if (isActivityBlocked(me) ) {

            // restart the activity
            
            getSecureActivity(me).ensureCreatedMelletra();
            getSecureActivity(me).clearBlockedMelletra();
        }
    }

    /**
     * Success means the blob "lockout_complete_blob" exists and its bytes, decoded with the
     * platform default charset, equal that same name. A keystore error is logged and counts as not
     * completed. The cached manager and path are set by the lockedOut call that precedes this in
     * onRestart.
     */
    private static boolean prevLockoutProcessCompletedSuccessfully() {
        boolean wasSuccess = false;
        
        try {
            // check for lockout complete blob
            byte[] blob = mKeystoreManager.loadPublicBlob(mKeystoreLocationPath, "lockout_complete_blob");
        
            if (blob != null) {
                // compare the data to file id tag
                String s = new String(blob);
                wasSuccess = s.equals("lockout_complete_blob");
            }
        }
        catch (IKeystoreManagerException e) {
            Log.v(TAG, e.getMessage());
        }
         
        return (wasSuccess);
    }
    
    
    public static void printStackTrace()  {
    }
    
    public static void onStart(Activity activity) {
        debugLogActivity(activity, "onStart()");
        if (!checkGatesActivityDefault(activity)) {
            if (!finishIfIsBlockedOnWipeRequest(activity) && !lockedOut(activity)) {
                // Startup test again: an expired PIN or disclaimer suppresses the wrapped onStart.
                if (allowStartupAppEvents(activity)) {         
                    getSecureActivity(activity).onProtectedMelletraStart();
                }
            }
        }       
    }

    public static void onStart(Service service, Intent intent, int startId) {
        debugLog(service, "onStart()"); 
        if (!checkGatesServiceDefault(service)) {
            if (!MelletraSupportInitializer.needMelletraInitialization()) {
                getSecureService(service).onMelletraStart(intent, startId);
            }
        }
    }
    
    public static void onStop(Activity activity)
    {        
        debugLogActivity(activity, "onStop()");

        if (!checkGatesActivityDefault(activity)) {
            if (!finishIfIsBlockedOnWipeRequest(activity) && !lockedOut(activity)) {
                if (allowActivityEvents(activity)) {
                        getSecureActivity(activity).onProtectedMelletraStop();
                }
            }
        }
    }   
    
    public static int onStartCommand(Service service, Intent intent, int flags, int startId) {
        // 2 equals Service.START_NOT_STICKY. It is returned when the command is gated or
        // initialization is pending, so the system won't recreate the service for this command if
        // it is killed.
        int ret = 2;  // START_NOT_STICKY = 2
        debugLog(service, "onStartCommand()"); 
        if (!checkGatesServiceDefault(service)) {
            if (!MelletraSupportInitializer.needMelletraInitialization()) {
                ret = getSecureService(service).onMelletraStartCommand(intent, flags, startId);
                v("onStartCommand() - just called onMelletraStartCommand. Ret = " + ret);
            }
        }
        return ret;
    }
    
    public static void onTerminate(Application application) {
        debugLog(application, "onTerminate()"); 
        if (!checkGatesApplicationEvent(application)) {
            // Dropped, not queued, when gated, wiped, locked out, out of bounds or uninitialized.
            if (!isBlockedOnWipeRequest(application) && !lockedOut(application) && !isGeofencingOutOfBounds(application)) {
                if (!MelletraSupportInitializer.needMelletraInitialization()) {
                    getSecureApp(application).onMelletraTerminate();
                }
            }
        }
    }
    
    
    public static void onTitleChanged(Activity activity, CharSequence title, int color) {
        debugLogActivity(activity, "onTitleChanged()");
        if (!checkGatesActivityDefault(activity)) {
            if (!finishIfIsBlockedOnWipeRequest(activity) && !lockedOut(activity) && allowStartupAppEvents(activity)) {
                getSecureActivity(activity).onProtectedMelletraTitleChanged(title, color);
            }
        }
    }
    
    public static boolean onUnbind(Service service, Intent intent) {
        debugLog(service, "onUnbind()"); 
        if (!checkGatesServiceDefault(service)) {
            if (!MelletraSupportInitializer.needMelletraInitialization()) {
                return getSecureService(service).onMelletraUnbind(intent);
            }
        }
        
        // Returning false tells the system not to call onRebind later for this service.
        return false;
    }

    
    public static void onUpdate(AppWidgetProvider provider, Context ctx, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        MelletraSupportInitializer.initGlobalSamState(ctx);
        debugLog(provider, "onUpdate()");
        if (!MelletraSupportInitializer.needMelletraInitialization()) {
            getSecureAppWidgetProvider(provider).onMelletraUpdate(ctx, appWidgetManager, appWidgetIds);
        }
    }
    
    
    @SuppressWarnings( "deprecation" ) 
    public static void onUserInteraction(Activity activity) {
        debugLogActivity(activity, "onUserInteraction()");
        // Throttled with the same timestamp as dispatchTouchEvent. A touch accepted there makes an
        // onUserInteraction within the next second skip both the gatekeeper check and the wrapped
        // handler.
        if (FilterTouchEvent.accept()) {
            debugLogActivity(activity, "onUserInteraction() - accept");
            FilterTouchEvent.touch();
            if (!checkGatesActivityAppInteraction(activity)) {
                if (!finishIfIsBlockedOnWipeRequest(activity) && !lockedOut(activity) && allowActivityEvents(activity)) {
                    getSecureActivity(activity).onMelletraUserInteraction();
                }
            }
        } else {
            debugLogActivity(activity, "onUserInteraction() - skipping");
        }
    }
    
    public static void onUserLeaveHint(Activity activity)
    {
        debugLogActivity(activity, "onUserLeaveHint()");
        if (!checkGatesActivityDefault(activity)) {
            if (!finishIfIsBlockedOnWipeRequest(activity) && !lockedOut(activity) && allowActivityEvents(activity)) {
                getSecureActivity(activity).onProtectedMelletraUserLeaveHint();
            }
        }
    }
    
    public static void onWindowFocusChanged(Activity activity, boolean hasFocus)
    {
        debugLogActivity(activity, "onWindowFocusChanged()");
        if (!checkGatesActivityDefault(activity)) {
            if (!finishIfIsBlockedOnWipeRequest(activity) && !lockedOut(activity) && allowActivityEvents(activity)) {
                getSecureActivity(activity).onMelletraWindowFocusChanged(hasFocus);
            }
        }
    }
    				
    public static void registerAppWidgetProviderReplay(ReplayQueue.Item item) {
        // Widget items replay after content-provider items, in doWrappedContentProviderStartup.
        getAppWidgetProviderReplayQueue().register(item);
    }
    
    public static void registerReplay(ReplayQueue.Item item) {
        // Items queued here replay first in doWrappedContentProviderStartup, then the queue is
        // discarded.
        getReplayQueue().register(item);
    }

    
    private static boolean runHeadlessDarInitializer(Context ctx ) {
    	debugLog("runHeadlessDarInitializer - enter");
    	boolean wasInitialized = false;
    	KeystoreManagerJNI mgr = SecureActivityManager.getKeystoreManager(ctx);

 	   // True only if doHeadlessLogin completes. An IKeystoreManagerException is logged and
 	   // reported as false; other exceptions propagate to the caller.
 	   try {
 		   mgr.doHeadlessLogin();
 		   wasInitialized = true;

       } catch(IKeystoreManagerException e) {
           debugLog("runHeadlessDarInitializer - failed opening keystore - code=[" + e.getCode() + "], msg=[" + e.getMessage() + "]");
           
       }    	
 	   debugLog("runHeadlessDarInitializer - leaving. wasInitialized = " + wasInitialized);
 	   return wasInitialized;
    }
    
    private static void saveNextDisclaimerExpiration() {
        SecurityPolicyManager.getDisclaimerManager().saveNextDisclaimerExpiration(mKeystoreManager);
    }
    
    public static void setBlockedMelletra(Activity activity) {
        getSecureActivity(activity).setBlockedMelletra();
    }
    
    static void setDisclaimerState(Activity activity) {
        MelletraSupportInitializer.setStateInDisclaimer(true);
    }
    
    static void setReauthState(Activity activity) {
        MelletraSupportInitializer.setStateInReauthentication(true);
    }
    
    private static void setWrappedAppStarted() {
        MelletraSupportInitializer.getGlobalMapState().setCustom(GLOBAL_STATE_WRAPPED_APP_START, true);
    }
    
    public static void startActivity(Context context, Intent intent) {
        debugLogIntent(context, intent, "startActivity()");
             
        // An intercepted start is simply not performed. Otherwise a SecureContext starts through
        // its direct method and any other context through the platform.
        if (!checkGatesStartActivity(context, intent)) {
        
            if (!isBogusContext(context)) {
                context.startActivity(intent);
            }
            else {
                getSecureContext(context).startActivityDirectMelletra(intent);
            }
        }        
    }
    
    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        debugLogIntent(activity, intent, requestCode, "startActivityForResult()");
        
        // When the gatekeeper doesn't intercept, the start goes through the direct method with the
        // caller's request code.
        if (!checkGatesStartActivityForResult(activity, intent, requestCode)) {
            getSecureActivity(activity).startActivityForResultDirectMelletra(intent, requestCode);
        }                
    }
    
    public static void startActivityFromChild(Activity parent, Activity child, Intent intent, int requestCode) {
        debugLogIntent(parent, intent, requestCode, "startActivityFromChild()");
    }
    
    private static void startTimeoutClock(Activity activity) {
        // Counterpart of stopTimeoutClock: calls pinTimeoutLeave only when some authentication
        // timeout applies.
        if (hasAuthenticationTimeout()) {
            debugLogActivity(activity, "MelletraSupportInitializer.pinTimeoutLeave()");
            MelletraSupportInitializer.pinTimeoutLeave();
        }
    }
    
    public static boolean startedFromRecovery( Intent i )
    {
    	// Only the presence of the key counts, whatever its type or value. A null intent yields
    	// false.
    	return (( i != null ) && ( i.hasExtra("melletra_recovery_success")));    	
    }

    private static void stopTimeoutClock(Activity activity) {
        if (hasAuthenticationTimeout()) {
            debugLogActivity(activity, "MelletraSupportInitializer.pinTimeoutEnter()");
            MelletraSupportInitializer.pinTimeoutEnter();
        }
    }
    
    static void storeOrigAppIntent(Intent proxyIntent, Intent origIntent) {
        proxyIntent.putExtra(EXTRA_ORIG_SPLASH_INTENT, origIntent);
    }
    
    // moves the recovery marker from src to dest
    public static void transferMelletraIntents(Intent dest, Intent src) {
    	String param = "melletra_recovery_success";
    	
    	// Only a String-valued marker moves. For other types getStringExtra returns null, and src
    	// is left unchanged.
    	String hasExtra =  src.getStringExtra(param);
        if (hasExtra != null)
        {
        	dest.putExtra(param, hasExtra);
        	src.removeExtra(param);
        }
    }
    
    /**
     * Discards its message, so every v(...) call only costs building the string.
     */
    static void v(String msg) {
    }

    static void vTab(int tabCnt, String msg) {
        // Prefixes two spaces per tab count: tabCnt = 3 gives six spaces before msg.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tabCnt; i++) {
            sb.append("  ");
        }
        v(sb.toString() + msg);
    }
    
    public interface VirtualMethodRedirectEditText {
        boolean onMelletraTextContextMenuItem(int id);
    }
    
    public interface VirtualMethodRedirectWebView {
        boolean melletraCopySelection();
    }
    

    /**
     * FilterTouchEvent limit the amount of application interaction 
     * activity state propagation.
     */
    private static class FilterTouchEvent {
        /**
         * The amount of time that needs to elapse between
         * user interaction time before we process this
         * interaction.
         */
        private static final long SKIP_EVENT_DURATION_MS = 1000;
        /**
         * Starts at class initialization, which happens on the first accept(). That first call
         * therefore always returns false.
         */
        private static long sLastChecked = System.currentTimeMillis();
        
        static boolean accept() {
            // Strictly greater, so an event exactly 1000 ms after the last touch is still skipped.
            return (System.currentTimeMillis() - sLastChecked) > SKIP_EVENT_DURATION_MS;
        }
        
        static void touch() {
            sLastChecked = System.currentTimeMillis();
        }
    }
    
    /**
     * Implemented by wrapped widget providers. Each method receives its call only after the
     * matching static onX, or a replay item, lets it through.
     */
    public interface SecureAppWidgetProviderStartup {
        void onMelletraDeleted(Context ctx, int[] appWidgetIds);
        void onMelletraDisabled(Context ctx);
        void onMelletraEnabled(Context ctx);
        void onMelletraReceive(Context ctx, Intent intent);
        void onMelletraUpdate(Context ctx, AppWidgetManager appWidgetManager, int[] appWidgetIds);
    }
    
    
    public interface SecureBroadcastReceiverStartup {
        void onMelletraReceive(Context ctx, Intent intent);
    }
    
 
    /**
     * Implemented by wrapped services. Each method is reached only when the gatekeeper and the
     * initialization check in the matching static method pass.
     */
    public interface SecureServiceStartup {
        IBinder onMelletraBind(Intent intent);
        void onMelletraConfigurationChanged(Configuration newConfig);
        void onMelletraCreate();
        void onMelletraDestroy();
        void onMelletraLowMemory();
        void onMelletraRebind(Intent intent);
        void onMelletraStart(Intent intent, int startId);
        int onMelletraStartCommand(Intent intent, int flags, int startId);
        boolean onMelletraUnbind(Intent intent);
    }
    
    /**
     * Implemented by wrapped applications. onMelletraCreate and onMelletraConfigurationChanged may
     * run later from the application replay queue instead of during the framework call.
     */
    public interface SecureApplicationStartup {
        void onMelletraConfigurationChanged(Configuration newConfig);
        void onMelletraCreate();
        void onMelletraLowMemory();
        void onMelletraTerminate();
    }
    
    /**
     * Implemented by contexts that route file-stream lookups and activity starts through direct
     * methods. isBogusContext detects it by type.
     */
    public interface SecureContext {
        void startActivityDirectMelletra(Intent intent);
        File getFileStreamPathDirectMelletra(String id);
        File getExternalFilesDirDirectMelletra(String id);
    }
    
    /**
     * Two families are used above: the onProtected... and onMelletra... methods receive events
     * only when the checks pass, and the *DirectMelletra methods are called on blocked or vetoed
     * paths. setBlockedMelletra, clearBlockedMelletra and isBlockedMelletra hold the per-activity
     * flag that allowActivityEvents reads.
     */
    public interface SecureActivityStartup {
        void clearBlockedMelletra();
        boolean dispatchKeyEventDirectMelletra(KeyEvent event);
        boolean dispatchTouchEventDirectMelletra(MotionEvent event);
        boolean dispatchTrackballEventDirectMelletra(MotionEvent event);
        void finishDirectMelletra();
        Activity getHostActivityMelletra();
        boolean isBlockedMelletra();
        boolean ensureCreatedMelletra();
        boolean isHostActivityBlockedFromCreateMelletra();
        boolean melletraDispatchKeyEvent(KeyEvent event);
        boolean melletraDispatchTouchEvent(MotionEvent event);
        boolean melletraDispatchTrackballEvent(MotionEvent event);
        void melletraFinish();
        boolean onCreateOptionsMenuDirectMelletra(Menu menu);
        boolean onCreatePanelMenuDirectMelletra(int featureId, Menu menu);
        View onCreatePanelViewDirectMelletra(int featureId);
        boolean onKeyDownDirectMelletra(int keyCode, KeyEvent event);
        boolean onKeyUpDirectMelletra(int keyCode, KeyEvent event);
        void onMelletraConfigurationChanged(Configuration newConfig);
        boolean onMelletraCreateOptionsMenu(Menu menu);
        boolean onMelletraCreatePanelMenu(int featureId, Menu menu);
        View onMelletraCreatePanelView(int featureId);
        boolean onMelletraKeyDown(int keyCode, KeyEvent event);
        boolean onMelletraKeyUp(int keyCode, KeyEvent event);
        boolean onMelletraPrepareOptionsMenu(Menu menu);
        boolean onMelletraPreparePanel(int featureId, View v, Menu menu);
        void onMelletraUserInteraction();
        void onMelletraWindowFocusChanged(boolean hasFocus);
        boolean onPrepareOptionsMenuDirectMelletra(Menu menu);
        boolean onPreparePanelDirectMelletra(int featureId, View v, Menu menu);
        void onProtectedMelletraActivityResult(int requestCode, int resultCode, Intent data);
        void onProtectedMelletraApplyThemeResource(Resources.Theme theme, int resid, boolean first);
        void onProtectedMelletraChildTitleChanged(Activity childActivity, CharSequence title);
        void onProtectedMelletraCreate(Bundle savedInstanceState);
        Dialog onProtectedMelletraCreateDialog(int id);
        void onProtectedMelletraDestroy();
        void onProtectedMelletraNewIntent(Intent intent);
        void onProtectedMelletraPause();
        void onProtectedMelletraPostCreate(Bundle savedInstanceState);
        void onProtectedMelletraPostResume();
        void onProtectedMelletraRestart();
        void onProtectedMelletraRestoreInstanceState(Bundle savedInstanceState);
        void onProtectedMelletraResume();
        void onProtectedMelletraSaveInstanceState(Bundle outState);
        void onProtectedMelletraStart();
        void onProtectedMelletraStop();
        void onProtectedMelletraTitleChanged(CharSequence title, int color);
        void onProtectedMelletraUserLeaveHint();
        void setBlockedMelletra();
        void setContentViewDirectMelletra(View view);
        void startActivityDirectMelletra(Intent intent);
        void startActivityForResultDirectMelletra(Intent intent, int requestCode);
        
    }
}
