/*
 * Sets an HTTP proxy on a WebView at most once per gate. The host and port come from the version
 * provider or, if that host is empty, from the bundled browser settings JSON asset. A single
 * lazily created instance keeps the WebView, the parsed settings and mInitialized across calls to
 * init. The gate never blocks.
 */
package com.melletra.android.policy.gates;

import android.util.Log;
import android.webkit.WebView;

import com.melletra.android.policy.IPolicyContext;
import com.melletra.android.policy.PolicyGateBase;
import com.melletra.android.proxy.ProxyUtils;
import com.melletra.example.app.SecurityManager.AssetUtil;
import com.melletra.security.app.BrowserSettingsJson;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

public class PolicyGateHttpProxy extends PolicyGateBase
{
    private static final String BROWSER_SETTINGS_FILE = "melletra-map/mapbrowser.json";

    private static final boolean ENABLE_DEBUG = false;
    /**
     * Becomes true once a proxy has been applied from either source, and that stops both branches
     * of init from running again.
     */
    private boolean mInitialized = false;
    private static PolicyGateHttpProxy sInstance;
    private static final String TAG = "PolicyGateHttpProxy";

    
    private WebView mWebView = null;
    private BrowserSettingsJson mBrowserSettings = null;
    
    private void debugLog(String msg)
    {
        Log.d(TAG, msg);
    }

    /**
     * Created on the first call and returned on every later one.
     */
    public static PolicyGateHttpProxy getInstance()
    {
        if(sInstance == null)
        {
            sInstance = new PolicyGateHttpProxy();
        }
        return sInstance;
    }
    
    @Override
    public void init(IPolicyContext policyContext)
    {
        //if a proxy host is configured then use it
        if(MapVersionProvider.getHttpProxyHost().length() > 0 && !mInitialized)
        {
            mInitialized = true;
            // Created from the host application on first use and reused afterwards.
            if(mWebView == null)
            {
                mWebView = new WebView(policyContext.getHostApplication());
            }
            debugLog("PolicyGetHttpProxy host " + MapVersionProvider.getHttpProxyHost() + " port " + MapVersionProvider.getHttpProxyPort());
            boolean isSet = ProxyUtils.setProxy(policyContext.getHostApplication(),
                    mWebView, MapVersionProvider.getHttpProxyHost(), MapVersionProvider.getHttpProxyPort());
            debugLog("ProxyUtils.setProxy returned " + isSet);
        }
        else if(MapVersionProvider.getHttpProxyHost().length() == 0)
        {
            debugLog("PolicyGetHttpProxy getHttpProxyHost is empty");
        }
        else if(mInitialized)
        {
            debugLog("PolicyGetHttpProxy is already set to host " + MapVersionProvider.getHttpProxyHost() + " port " + MapVersionProvider.getHttpProxyPort());
        }
        
        //extract host and port from browser settings too
        if(mBrowserSettings == null && !mInitialized)
        {
            String rawJSON = AssetUtil.getStringFromAsset(policyContext.getHostApplication(),
                    BROWSER_SETTINGS_FILE, "");
            if (rawJSON.length() > 0)
            {
                mBrowserSettings = new BrowserSettingsJson(rawJSON);
            }
            else
            {
                debugLog("rawJSON from setting file "+BROWSER_SETTINGS_FILE+" is empty");
            }
            
            if(mBrowserSettings != null)
            {
                String proxyHost = mBrowserSettings.httpProxyHost();
                int port = mBrowserSettings.httpProxyPort();
                // A null host leaves mInitialized false. Because mBrowserSettings is now set,
                // though, the asset is not parsed again.
                if(proxyHost != null)
                {
                    //if found a host then set the proxy webview too
                    mInitialized = true;
                    if(mWebView == null)
                    {
                        mWebView = new WebView(policyContext.getHostApplication());
                    }

                    Log.d(TAG, "Using browser setting policyGateHttpProxy host " + proxyHost + " port is " + port);
                    boolean gotProxy = ProxyUtils.setProxy(policyContext.getHostApplication(), mWebView,
                            proxyHost, port);
                    debugLog("ProxyUtils.setProxy returned " + gotProxy);
                }
                else
                {
                    Log.d(TAG, " httpProxyHost is empty");
                }
            }
        }
    }

    @Override
    public boolean isBlocking(IPolicyContext policyContext)
    {
        // Proxy setup never blocks the app.
        boolean ret;
        ret = false;
        return ret;
    }

}
