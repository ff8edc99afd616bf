/*
 * When the build has the VPN policy, turns on and starts the NetSSO manager. In a secondary
 * process it later copies cookies from the keystore into Android. init must run before
 * onSecondaryProcessPostInitialization, which uses the manager that init stored. The gate never
 * blocks.
 */
package com.melletra.android.policy.gates;

import android.app.Application;

import com.melletra.android.mag.NetSSOManager;
import com.melletra.android.policy.IPolicyContext;
import com.melletra.android.policy.IPolicyGate;
import com.melletra.android.policy.PolicyGateBase;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

public class PolicyGateNetSSO extends PolicyGateBase
{

    /**
     * Set by the first init whether or not NetSSO is enabled, and being non-null makes later init
     * calls do nothing.
     */
    private NetSSOManager mNetSSOManager;

    public static IPolicyGate getInstance()
    {
        IPolicyGate ret;
        ret = new PolicyGateNetSSO();
        return ret;
    }
    
    private boolean shouldEnableNetSSO(IPolicyContext policyContext)
    {
        String packageName = policyContext.getHostContext().getPackageName();
        // Whether to enable depends only on the VPN policy flag.
        boolean configAllows = MapVersionProvider.hasPolicyVpn();
        boolean willEnable = configAllows;
        
        return willEnable;
    }
    
    @Override
    public void init(IPolicyContext policyContext)
    {
        if(mNetSSOManager == null)
        {
            mNetSSOManager = NetSSOManager.getInstance();
            
            //if enabled then initialize service
            if(shouldEnableNetSSO(policyContext))
            {
                // The steps run in this order: enable, initialize with the host application, then
                // start the updater thread.
                mNetSSOManager.setEnable(true);
                Application hostApplication = policyContext.getHostApplication();
                mNetSSOManager.initialize(hostApplication);
                mNetSSOManager.startUpdaterThread();
            }
        }
    }

    @Override
    public boolean isBlocking(IPolicyContext policyContext)
    {
        return false;
    }
    
    @Override
    public void onSecondaryProcessPostInitialization(IPolicyContext policyContext)
    {
        // Needs init to have run first, or mNetSSOManager is still null here.
        mNetSSOManager.updateCookiesFromKeystoreToAndroid(policyContext.getHostContext());
    }

}
