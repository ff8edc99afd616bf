/*
 * Blocks the app when the build expects policy federation but no keychain service can be found
 * from the host context. On a block it shows the default error splash with a screen-lock message.
 * isBlocking holds the check, and handleBlockedApplication holds the screen shown.
 */
package com.melletra.android.policy.gates;

import android.os.Bundle;

import com.melletra.android.keystore.KeystoreServiceBridgeFactory;
import com.melletra.android.policy.IPolicyContext;
import com.melletra.android.policy.IPolicyGate;
import com.melletra.android.policy.PolicyGateBlockedApplicationBase;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

public class PolicyGateFederationKeystore extends PolicyGateBlockedApplicationBase
{

    static final String DEFAULT_ERROR_SPLASH_ACTIVITY = "com.melletra.example.app.SecurityManager.DefaultErrorSplashActivity";

    /**
     * Returns a new gate on each call.
     */
    public static IPolicyGate getInstance()
    {
        IPolicyGate ret;
        ret = new PolicyGateFederationKeystore();
        return ret;
    }

    @Override
    protected void handleBlockedApplication(IPolicyContext policyContext)
    {
        Bundle bundle = new Bundle();
        bundle.putString("com.melletra.blocked.app.splash", "Device screen lock is required.");
        bundle.putString("com.melletra.blocked.app.msg", "A screen lock has not been configured for this device.  Please contact your administrator for further instructions." );
        // The killproc flag goes to the splash activity along with the two texts.
        bundle.putBoolean("com.melletra.blocked.app.killproc", true);
        startPolicyUI(policyContext, DEFAULT_ERROR_SPLASH_ACTIVITY, bundle);
    }

    @Override
    public boolean isBlocking(IPolicyContext policyContext)
    {
        boolean ret;
        //if expecting a federation agent to be installed and it was not found
        //then we will block
        ret = (MapVersionProvider.hasPolicyFederation() && !KeystoreServiceBridgeFactory.hasKeychainService(policyContext.getHostContext()));
        return ret;
    }
}
