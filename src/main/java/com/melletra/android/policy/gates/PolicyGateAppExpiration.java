package com.melletra.android.policy.gates;

import com.melletra.android.policy.IPolicyContext;
import com.melletra.android.policy.PolicyGateBlockedApplicationBase;
import com.melletra.example.app.SecurityManager.IMapPolicy;
import com.melletra.example.app.SecurityManager.SecurityPolicyManager;
import com.melletra.security.app.IKeystoreManager;

/**
 * manages application expiration enforcement
 */

public class PolicyGateAppExpiration extends PolicyGateBlockedApplicationBase
{
	private static final boolean ENABLE_DEBUG = false;
	
    private void debugLog(String msg)
    {
    }

    private static final String APP_EXPIRATION_ACTIVITY = "com.melletra.example.app.SecurityManager.DefaultErrorSplashActivity";
	
    /**
     * Saves the checked-on timestamp only once Melletra initialization is no longer needed. Before
     * that, suspending the app writes nothing to the keystore.
     */
    private static void stampAppExpirationBlob(IPolicyContext policyContext)
    {
    	if(!policyContext.needMelletraInitialization())
    	{
        	//now save the timestamp that app was checked on
        	IMapPolicy.IAppExpiration appExpirationManager = SecurityPolicyManager.getAppExpirationManager();
        	appExpirationManager.saveTimestampBlob(policyContext.getKeystoreManager());
    	}
    }

    @Override
    protected void handleBlockedApplication(IPolicyContext policyContext) 
    {
        //lock
    	IKeystoreManager keystoreManager = policyContext.getKeystoreManager();
    	IMapPolicy.IAppExpiration appExpirationManager = SecurityPolicyManager.getAppExpirationManager();
    	// The timestamp blob is locked before the blocking activity is started.
    	appExpirationManager.lockTimestampBlob(keystoreManager);
    	
        //then start blocking activity
        startPolicyUI(policyContext, APP_EXPIRATION_ACTIVITY);
    }

    @Override
    public boolean isBlocking(IPolicyContext policyContext) 
    {
        boolean ret;
        //if App expired then return blocked as true
    	IMapPolicy.IAppExpiration appExpirationManager = SecurityPolicyManager.getAppExpirationManager();
        // Until services are initialized this gate reports not blocking, even for an expired app,
        // and the keystore is not consulted.
        if(!SecurityPolicyManager.isServicesInitialized())
        {
            debugLog("isAppExpired - isServicesInitialized is false");
        	ret = false;
        }
        else
    	{
            ret = appExpirationManager.isAppExpired(policyContext.getKeystoreManager());
    	}
        return ret;
    }
    /**
     * Each suspend records the time the app was last checked.
     */
    @Override
    public void notifyAppSuspend(IPolicyContext policyContext)
    {
    	stampAppExpirationBlob(policyContext);
    }
}
