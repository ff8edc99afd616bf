/*
 * On the first app entry, when federation SSO is on and a pass timeout is set, replaces the Otter
 * timeout provider with a serialized one backed by the native keystore. The gate never blocks.
 */
package com.melletra.android.policy.gates;

import com.melletra.android.policy.IPolicyContext;
import com.melletra.android.policy.IPolicyGate;
import com.melletra.android.policy.PolicyGateBase;
import com.melletra.android.utils.clock.ClockSystem;
import com.melletra.example.app.SecurityManager.KeystoreManagerJNI;
import com.melletra.example.app.SecurityManager.TimeoutSerialized;
import com.melletra.map.com.renvivan.atp.OtterProvider;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

public class PolicyGateOtterProviderFinalInit extends PolicyGateBase
{

    /**
     * Set on the first onAppEnter of this instance, so the provider swap happens at most once per
     * gate.
     */
    private boolean mInitialized = false;

    public static IPolicyGate getInstance()
    {
        IPolicyGate ret;
        ret = new PolicyGateOtterProviderFinalInit();
        return ret;
    }

    @Override
    public boolean isBlocking(IPolicyContext policyContext)
    {
        return false;
    }

    @Override
    public boolean onAppEnter(IPolicyContext policyContext)
    {
        if(!mInitialized )
        {
            mInitialized = true;
            // A pass timeout of 0 or less installs no provider. For example, a timeout of 5 with
            // federation SSO on installs one built with 5.
            boolean requiresFederationTimeoutProvider = MapVersionProvider.getPassTimeout() > 0;
            if(MapVersionProvider.hasFederationSSO() && requiresFederationTimeoutProvider)
            {
                // The provider is given the keystore instance for the host context, the same pass
                // timeout and the system clock.
                OtterProvider.resetTimeoutProvider(new TimeoutSerialized(KeystoreManagerJNI.getInstance(policyContext.getHostContext()), MapVersionProvider.getPassTimeout(), ClockSystem.INSTANCE));
            }
        }
        //never blocks app entry
        return false;
    }
}
