/*
 * On the first app entry, and only when the build has both policy federation and federation SSO,
 * runs a one-time SSO setup of the native keystore. The gate never blocks.
 */
package com.melletra.android.policy.gates;

import android.content.Context;

import com.melletra.android.policy.IPolicyContext;
import com.melletra.android.policy.IPolicyGate;
import com.melletra.android.policy.PolicyGateBase;
import com.melletra.example.app.SecurityManager.KeystoreManagerJNI;
import com.melletra.security.app.IKeystoreManagerException;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

public class PolicyGateKeystoreInit extends PolicyGateBase
{
    private static final boolean ENABLE_DEBUG = false;
    /**
     * The flag is kept per instance, and getInstance makes a new instance on each call.
     */
    private boolean mInitialized = false;

    private static void debugLog(String msg)
    {
    }
    public static IPolicyGate getInstance()
    {
        IPolicyGate ret;
        ret = new PolicyGateKeystoreInit();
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
            // Set before the work, so a failed initSSO is not tried again on a later entry.
            mInitialized = true;
            if(MapVersionProvider.hasPolicyFederation() && MapVersionProvider.hasFederationSSO())
            {
                Context context = policyContext.getHostContext();
                try
                {
                    // Uses the keystore path built from the host context and the host package
                    // name.
                    KeystoreManagerJNI.initSSO(KeystoreManagerJNI.generateKeystorePath(context), context.getPackageName(), 600);
                }
                catch (IKeystoreManagerException e)
                {
                    // The error goes only to debugLog, so app entry goes on whether or not the SSO
                    // setup worked.
                    debugLog("initSSO() - Msg: " + e.getMessage() + ", code: " + e.getCode());
                }
            
            }
        }
        //never blocks app entry
        return false;
    }
}
