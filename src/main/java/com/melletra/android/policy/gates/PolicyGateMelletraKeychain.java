package com.melletra.android.policy.gates;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.melletra.android.keychain.IKeychainService;
import com.melletra.android.keystore.KeystoreServiceBridgeFactory;
import com.melletra.android.policy.IPolicyContext;
import com.melletra.android.policy.IPolicyGate;
import com.melletra.android.policy.PolicyGateBlockedApplicationBase;
import com.melletra.example.app.SecurityManager.SecureActivityManager;
import com.melletra.example.app.SecurityManager.TimeoutNone;
import com.melletra.map.com.renvivan.atp.OtterProvider;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

/**
 * This gate is also the ServiceConnection that receives the keychain agent's bind callbacks.
 */
public class PolicyGateMelletraKeychain extends PolicyGateBlockedApplicationBase implements ServiceConnection
{
    private static final boolean ENABLE_DEBUG = false;
    private static final String TAG = "PolicyGateMelletraKeychain";

    private boolean mServiceBound = false;
    private boolean mFoundService = false;
    private boolean mInitialized = false;
    private Activity mPendingActivity = null;
    private boolean mServiceDisconnected = false;

    private static void debugLog(String msg)
    {
        if (ENABLE_DEBUG)
        {
            android.util.Log.d(TAG, msg);
        }
    }

    public static IPolicyGate getInstance()
    {
        IPolicyGate ret;
        ret = new PolicyGateMelletraKeychain();
        return ret;
    }

    private void handleServiceDisconnected(IPolicyContext policyContext)
    {
        Bundle bundle = new Bundle();
        bundle.putString("com.melletra.blocked.app.splash", "Melletra Keychain Agent disconnected.");
        bundle.putString("com.melletra.blocked.app.msg", "The connection to the Melletra Keychain Agent has been lost.  Please contact your administrator for more information." );
        startPolicyUI(policyContext, "com.melletra.example.app.SecurityManager.DefaultErrorSplashActivity", bundle);
    }

    /**
     * Binds through the application context. If bindService returns false, no activity is kept
     * pending, and isBlocking then reports not blocking.
     */
    public boolean create(Activity activity)
    {
        boolean ret;
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.melletra.android.keychain", "com.melletra.android.keychain.app.KeychainService"));
        // Establish a connection with the keychain agent service using an
        // explicit component name.
        mFoundService = activity.getApplicationContext().bindService(intent, this, Context.BIND_AUTO_CREATE);

        if(mFoundService)
        {
            // Kept so onServiceConnected can finish Melletra setup on this activity.
            mPendingActivity = activity;
        }
        ret = mFoundService;
        return ret;
    }

    @Override
    protected void handleBlockedApplication(IPolicyContext policyContext)
    {
        // Only a lost connection shows a splash. Blocking while the bind is still pending shows
        // nothing.
        if(mServiceDisconnected)
        {
            handleServiceDisconnected(policyContext);
        }
    }

    @Override
    public boolean isBlocking(IPolicyContext policyContext)
    {
        boolean ret;
        //if a federation agent is expected, block while the service
        //was found but is not bound
        ret = MapVersionProvider.hasPolicyFederation();
        if(ret)
        {
            if(!mInitialized)
            {
                // Without an Activity host the gate reports blocked and defers the bind.
                // mInitialized stays false, so a later call retries.
                if(!(policyContext.getHostContext() instanceof Activity))
                {
                    debugLog("isBlocking - deferring init until Activity.onCreate");
                    return ret;
                }
                // Set before create, so the bind is attempted only once.
                mInitialized = true;
                create(policyContext.getHostActivity());
            }
            debugLog("isBlocking - mServiceBound = " + mServiceBound + ", mFoundService = " + mFoundService);
            // Blocks while a found service is not yet bound, or again after it disconnects.
            ret = mFoundService && !mServiceBound;
        }
        return ret;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder serviceObj)
    {
        // This is called when the connection with the service has been
        // established, giving us the service object we can use to
        // interact with the service.  We are communicating with our
        // service through an IDL interface, so get a client-side
        // representation of that from the raw service object.
        debugLog("onServiceConnected - mPendingActivity = " + mPendingActivity + ", mServiceBound = " + mServiceBound);
        // The service is handed to the bridge before the bound flag flips, which is what lets
        // isBlocking return false.
        KeystoreServiceBridgeFactory.setKeychainService(IKeychainService.Stub.asInterface(serviceObj));
        mServiceBound = true;
        
        if(mPendingActivity != null)
        {
            // The deferred creation runs once; clearing the field keeps a reconnect from repeating
            // it.
            SecureActivityManager.getSecureActivity(mPendingActivity).ensureCreatedMelletra();
            mPendingActivity = null;
        }
        Log.d(TAG, "onServiceConnected() connected");
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        // This is called when the connection with the service has been
        // unexpectedly disconnected -- that is, its process crashed.
        mServiceBound = false;
        // This class never clears the flag again, so every later block shows the disconnect
        // splash.
        mServiceDisconnected = true;
        Log.d(TAG, "onServiceDisconnected() disconnected");
        KeystoreServiceBridgeFactory.setKeychainService(null);
        // With the agent gone, the timeout provider is replaced by TimeoutNone.
        OtterProvider.resetTimeoutProvider(new TimeoutNone());
    }
}
