/*
 * Keeps single sign-on cookies consistent between a native keystore and the app's cookie jars: the
 * WebKit CookieManager, registered Apache CookieStores and registered java.net CookieManagers. In
 * one direction, processSSOResponse and updateCookiesFromKeystoreToAndroid read every cookie from
 * native code and write it into all three jar kinds. In the other, onPageLoaded and the periodic
 * execUpdaterLoop find tracked cookies whose values changed in a jar and push them to the keystore
 * through updateCookieForUrlJNI. Static hooks let callers route setDefault, setCookieStore and
 * clear calls through the singleton, so their jars are registered, held by weak reference and
 * re-seeded with the SSO cookies.
 */
package com.melletra.android.mag;

import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.melletra.commons.lang.DateUtils;
import com.melletra.example.app.SecurityManager.KeystoreManagerJNI;
import com.melletra.example.app.SecurityManager.VpnManagerJNI;

import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie2;
import org.json.JSONObject;

/**
 * Keeps SSO cookies in sync between the keystore and the WebKit, Apache and java.net cookie jars of the application.
 * The periodic updater only runs while the VPN is connected.
 */
public class NetSSOManager {

    /**
     * Sleep between two updater passes: 15000 ms, so a changed cookie reaches the keystore within
     * about 15 seconds of the pass that finds it.
     */
    private static final long COOKIE_UPDATE_PERIOD_MS = 15000;
    /**
     * While false, debugLog writes nothing, though callers still build their message strings.
     */
    private static final boolean ENABLE_DEBUG = false;
    private static final String TAG = NetSSOManager.class.getName();

    private Context mApplicationContext;
    private CookieManager mWebKitCookieManager;
    // Keep track of all registered CookieStores via SDK APIs
    private List< WeakReference<CookieStore> > mApacheCookieStoreList;
    // Keep track of all registered CookieManagers via SDK APIs
    private List< WeakReference<java.net.CookieManager> > mJavaNetCookieManagerList;
    /**
     * Created lazily by the synchronized getInstance; every static hook works on this one
     * instance.
     */
    private static NetSSOManager sInstance;
    WeakReference<CookieHandler> mJavaNetCookieHandler;
    private CookieSyncManager mWebKitCookieSyncManager;

    private boolean mIsEnabled;

    /**
     * Only the registration lists are created here; the context and the native side stay unset
     * until initialize runs.
     */
    public NetSSOManager() {
        mApacheCookieStoreList = new ArrayList< WeakReference<CookieStore> >();
        mJavaNetCookieManagerList = new ArrayList< WeakReference<java.net.CookieManager> >();
    }

    private native void processSSOResponseFromAtlasToKeystoreJNI(String netSSOResponse);

    /**
     * Entry point for page loads: checks the loaded URL's WebKit cookies against the tracked ones
     * on the shared instance.
     */
    public static void onPageLoaded(String url) {
        getInstance().attemptUpdateCookiesFromAndroid(url);
    }

    /**
     * Passes an SSO response to the keystore and saves the resulting cookies in all cookie jars.
     *
     * @param netSSOResponse the SSO response
     */
    public void processSSOResponse(JSONObject netSSOResponse) {
        // Syncing WebKit with storage comes before the native call, so the jar is current before
        // the response's cookies are written into it.
        debugLog("Processing sso response: "+netSSOResponse.toString());
        syncWithSystemCookieManager();
        processSSOResponseFromAtlasToKeystoreJNI(netSSOResponse.toString());

        // Reads the full cookie set back after the native call, so every tracked cookie, not only
        // the ones in this response, is written again; a null result writes nothing.
        NetSSOCookie[] netSSOCookies = getAllCookiesJNI();
        if (netSSOCookies != null) {
            for (NetSSOCookie cookie : netSSOCookies) {
                saveCookieInAndroidCookieJar(cookie);
                saveCookieInAllApacheCookieJars(cookie);
                saveCookieInAllJavaNetCookieJars(cookie);
            }
        }
    }

    private native boolean updateCookieForUrlJNI(String cookieName, String url, String setCookieStr, String issueDate);

    private void updateCandidateCookie(String url, NetSSOCookie cookie, String cookieNameCookieValStr) {
        // Replace the value of the tracked cookie with the new one and update it in the keystore.
        String curSetCookieStr = cookie.getSetCookieString();
        // Builds the new Set-Cookie string from the stored one and the fresh name=value pair,
        // keeping the stored attributes such as domain and path.
        String details = NetSSOCookie.getSetCookieWithNewVal(curSetCookieStr, cookieNameCookieValStr);
        String issueDate = DateUtils.nowRFC3339();
        // The keystore entry is keyed by cookie name and URL and stamped with the current time;
        // the boolean result is only logged, so a failed update is not retried until a later pass
        // sees the value again.
        boolean b = updateCookieForUrlJNI(cookie.getName(), url, details, issueDate);
        debugLog("updateCandidateCookie - update result for url=[" + url + "], new cookie=["+ details +"]: ret=["+ b + "]");
    }

    private native NetSSOCookie[] getAllCookiesJNI();

    /**
     * Checks whether the Android cookie manager has a new value for tracked cookies of the given URL.
     *
     * @param url the loaded page
     */
    void attemptUpdateCookiesFromAndroid(String url) {
        // Get all cookies available for this URL
        String cookieStr = getWebKitCookieManager().getCookie(url);
        // WebKit returns all name=value pairs for the URL in one string; a null split result means
        // there is nothing to compare, so the method returns before reading the keystore.
        String[] cookieNameCookieValStrings = NetSSOCookie.splitSimpleCookies(cookieStr);
        if (cookieNameCookieValStrings == null)return;
        NetSSOCookie[] allCookies = getAllCookiesJNI();
        if (allCookies != null) {
            for (NetSSOCookie cookie : allCookies) {
                debugLog("attemptUpdateCookiesFromAndroid - cookieNameCookieValStrings = "+cookieNameCookieValStrings);
                onCheckAndUpdateCookies(cookie, url, cookieNameCookieValStrings);
            }
        }
    }

    /**
     * For each WebKit pair, a keystore update happens only when the pair's name equals the tracked
     * cookie's name and the URL's host lies in the cookie's domain. Example: pairs A=1 and B=2
     * with tracked cookie A on a matching host send A=1 to the keystore and log B as skipped. Two
     * pairs with the same name each trigger their own update.
     */
    void onCheckAndUpdateCookies(NetSSOCookie cookie, String url, String[] cookieNameCookieValStrings ) {
        if (cookieNameCookieValStrings != null)
        for (String setCookieStr : cookieNameCookieValStrings) {
            // Update the keystore only for a cookie with the same name and a matching domain
            if (NetSSOCookie.parseNameFromSetCookieString(setCookieStr).equals(cookie.getName()) && isDomainMatch(url, cookie.getDomain())) {
                updateCandidateCookie(url, cookie, setCookieStr);
            }  else {
                debugLog("For URL "+url+" Cookie "+cookie.getName()+" value "+ setCookieStr+" skip cookie update");
            }
        }
    }

    /**
     * A URL that cannot be parsed counts as no match, so no update is made for it instead of an
     * exception reaching the caller.
     */
    private boolean isDomainMatch(String url, String domain) {
        boolean b = false;
        try {
            b = HttpCookie.domainMatches(domain, new URL(url).getHost());
        } catch (MalformedURLException e) {
            debugLog("isDomainMatch - Invalid url found: "+url);
            b = false;
        }
        return b;
    }

    /**
     * The updater is paused while the VPN is not connected.
     */
    private boolean isUpdaterPaused() {
        // Only the VPN connection state decides this; the keystore check is done separately in the
        // updater loop.
        return !VpnManagerJNI.isConnected();
    }

    private Context getContext() {
        return mApplicationContext;
    }

    /**
     * Syncs the WebKit cookie jar with persistent storage.
     */
    private void syncWithSystemCookieManager() {
        getWebKitCookieSyncManager().sync();
    }

    /**
     * Stores the flag locally and forwards it to the native VPN layer; isEnabled reports only the
     * local copy.
     */
    public void setEnable(boolean isEnabled) {
        this.mIsEnabled = isEnabled;
        VpnManagerJNI.setEnableAtlasSSO(isEnabled);
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    private static void debugLog(String message) {
        if (ENABLE_DEBUG && message != null) {
            Log.e(TAG, message);
        }
    }

    private static void doNothing() {
    }

    /**
     * Package-visible wrapper so the static hooks can read the keystore's cookies through the
     * instance.
     */
    NetSSOCookie[] getAllCookies() {
        return getAllCookiesJNI();
    }

    /**
     * Synchronized so two threads calling first cannot create two instances with separate
     * registration lists.
     */
    public static synchronized NetSSOManager getInstance() {
        if (sInstance == null) {
            sInstance = new NetSSOManager();
        }
        return sInstance;
    }

    /**
     * Created on first use and switched to accept cookies at that time; later calls reuse the same
     * manager.
     */
    private CookieManager getWebKitCookieManager() {
        if (mWebKitCookieManager == null) {
            mWebKitCookieManager = CookieManager.getInstance();
            mWebKitCookieManager.setAcceptCookie(true);
        }
        return mWebKitCookieManager;
    }

    /**
     * Needs the context stored by initialize, so initialize should run before the first sync.
     */
    private CookieSyncManager getWebKitCookieSyncManager() {
        if (mWebKitCookieSyncManager == null) {
            CookieSyncManager.createInstance(getContext());
            mWebKitCookieSyncManager = CookieSyncManager.getInstance();
        }
        return mWebKitCookieSyncManager;
    }

    /* JNI */
    private native void jniInitialize();

    private native void loadCookiesFromStore();


    /**
     * Wipes all SSO cookies.
     */
    public void wipeCookies() {
        // Only the keystore side is wiped here; cookies already copied into the jars stay where
        // they are.
        wipeCookiesJNI();
    }

    private native void wipeCookiesJNI();

    /**
     * Saves a cookie to the Android WebKit cookie jar.
     */
    void saveCookieInAndroidCookieJar(NetSSOCookie cookie) {
        debugLog("Saving cookie "+ cookie +" in Android cookie jar");
        // Written under the cookie's own URL with its full Set-Cookie string, then synced every
        // time, so each saved cookie reaches storage right away.
        getWebKitCookieManager().setCookie(cookie.getUrl(), cookie.getSetCookieString());
        syncWithSystemCookieManager();
    }

    /**
     * Stores the application context for the sync manager and the keystore check, then starts the
     * native side.
     */
    public void initialize(Application app) {
        mApplicationContext = app;
        jniInitialize();
    }

    /**
     * Synchronized on the instance so two passes never run at once. It first compares WebKit's
     * values with each tracked cookie's URL, then pushes every cookie of each live registered jar
     * to the keystore. The list locks are taken inside this lock, while the save paths take only
     * the list locks.
     */
    synchronized void execUpdaterLoop() {
        // Check the WebKit CookieManager for changed values of the tracked cookies and update the keystore.
        NetSSOCookie[] allCookies = getAllCookiesJNI();
        if (allCookies != null) {
            for (NetSSOCookie cookie : allCookies) {
                String url = cookie.getUrl();
                String cookieStr = getWebKitCookieManager().getCookie(url);
                String[] cookieNameCookieValStrings = NetSSOCookie.splitSimpleCookies(cookieStr);
                onCheckAndUpdateCookies(cookie, url, cookieNameCookieValStrings);
            }
        }

        // Push cookies of registered Apache cookie stores to the keystore.
        synchronized (mApacheCookieStoreList) {
            Iterator<WeakReference<CookieStore>> it = mApacheCookieStoreList.iterator();
            while (it.hasNext()) {
                CookieStore cookieStore = it.next().get();
                if (cookieStore != null) {
                    List<Cookie> cookies = cookieStore.getCookies();
                    for (int i = 0; i < cookies.size(); i++) {
                        Cookie cookie = cookies.get(i);
                        // The URL is made from the cookie's domain alone, and the Set-Cookie
                        // string from name, value, domain and path. Example: name a, value 1, path
                        // / gives "a=1;  Domain=d; Path=/" for domain d. Every cookie in the store
                        // is pushed, whether or not it is tracked.
                        String url = "http://"+cookie.getDomain();
                        NetSSOCookie netSSOCookie = NetSSOCookie.create(cookie.getName()+"="+cookie.getValue()+";  Domain="+cookie.getDomain()+"; Path="+cookie.getPath(), url);
                        updateCandidateCookie(url, netSSOCookie, cookie.getName()+"="+cookie.getValue());
                    }
                } else {
                    // Drop stores that have been garbage collected
                    it.remove();
                }
            }
        }

        // Push cookies of registered java.net CookieManagers to the keystore.
        synchronized (mJavaNetCookieManagerList) {
            Iterator<WeakReference<java.net.CookieManager>> it = mJavaNetCookieManagerList.iterator();
            while (it.hasNext()) {
                java.net.CookieManager cookieManager = it.next().get();
                if (cookieManager != null) {
                    // A manager without a store is skipped but stays registered.
                    java.net.CookieStore cookieStore = cookieManager.getCookieStore();
                    if (cookieStore != null) {
                        List<HttpCookie> cookies = cookieStore.getCookies();
                        for (int i = 0; i < cookies.size(); i++) {
                            HttpCookie cookie = cookies.get(i);
                            String url = "http://" + cookie.getDomain();
                            NetSSOCookie netSSOCookie = NetSSOCookie.create(cookie.getName()+"="+cookie.getValue()+";  Domain="+cookie.getDomain()+"; Path="+cookie.getPath(), url);
                            debugLog("Java.net.CookieStore to Netsso "+netSSOCookie.getSetCookieString());

                            updateCandidateCookie(url, netSSOCookie, cookie.getName()+"="+cookie.getValue());
                        }
                    }
                } else {
                    // Drop managers that have been garbage collected
                    it.remove();
                }
            }
        }
    }

    /**
     * Loads the cookies from the keystore and saves them in all cookie jars.
     */
    public void updateCookiesFromKeystoreToAndroid(Context context) {
        // Loads the stored cookies on the native side first; only then does getAllCookiesJNI
        // return them for writing into each jar.
        debugLog("updateCookiesFromKeystoreToAndroid");
        syncWithSystemCookieManager();
        loadCookiesFromStore();
        NetSSOCookie[] allCookies = getAllCookiesJNI();
        if (allCookies != null) {
            debugLog("updateCookiesFromKeystoreToAndroid - found cookies in keystore, count = "+allCookies.length);
            for (NetSSOCookie cookie : allCookies) {
                saveCookieInAndroidCookieJar(cookie);
                saveCookieInAllApacheCookieJars(cookie);
                saveCookieInAllJavaNetCookieJars(cookie);
            }
        }
    }

    /**
     * Copies only name, value, domain, path and the secure flag from the parsed Set-Cookie string;
     * expiry and other attributes are not carried over.
     */
    public void storeCookieInApacheStore(CookieStore cookieStore, NetSSOCookie cookie) {
        HttpCookie httpCookie = NetSSOCookie.parseSingleCookie(cookie.getSetCookieString());
        BasicClientCookie2 apacheCookie = new BasicClientCookie2(httpCookie.getName(), httpCookie.getValue());
        apacheCookie.setDomain(httpCookie.getDomain());
        apacheCookie.setPath(httpCookie.getPath());
        apacheCookie.setSecure(httpCookie.getSecure());
        cookieStore.addCookie(apacheCookie);
    }

    /**
     * The whole walk holds the list lock, so registration and the updater wait until the cookie is
     * in every live store; stores that were garbage collected are removed along the way.
     */
    private void saveCookieInAllApacheCookieJars(NetSSOCookie cookie) {
        debugLog("Saving cookie "+ cookie +" in Apache cookie jar");
        synchronized (mApacheCookieStoreList) {
            Iterator<WeakReference<CookieStore>> it = mApacheCookieStoreList.iterator();
            while (it.hasNext()) {
                CookieStore cookieStore = it.next().get();
                if (cookieStore != null) {
                    storeCookieInApacheStore(cookieStore, cookie);
                } else {
                    // Drop stores that have been garbage collected
                    it.remove();
                }
            }
        }
    }

    private void saveCookieInAllJavaNetCookieJars(NetSSOCookie cookie) {
        debugLog("Saving cookie "+ cookie +" in Java.net cookie jar");
        synchronized (mJavaNetCookieManagerList) {
            Iterator<WeakReference<java.net.CookieManager>> it = mJavaNetCookieManagerList.iterator();
            while (it.hasNext()) {
                java.net.CookieManager cookieManager = it.next().get();
                if (cookieManager != null) {
                    java.net.CookieStore cookieStore = cookieManager.getCookieStore();
                    if (cookieStore != null) {
                        // Parsed once per registered manager; a URL that is not a valid URI skips
                        // only that manager's store and is logged even when debug output is off.
                        HttpCookie httpCookie = NetSSOCookie.parseSingleCookie(cookie.getSetCookieString());
                        try {
                            cookieStore.add(new URI(cookie.getUrl()), httpCookie);
                        } catch (URISyntaxException e) {
                            Log.e(TAG, "Error parsing url " +cookie.getUrl()+" cookie not added to JavaNet cookie store");
                        }
                    }
                } else {
                    // Drop managers that have been garbage collected
                    it.remove();
                }
            }
        }
    }

    /**
     * Keeps just the given store: every other entry, live or collected, is removed, and the store
     * is added when it was not already present, so at most one Apache store stays registered.
     */
    private void registerCookieStore(CookieStore cookieStore) {
        if (mApacheCookieStoreList != null) {
            synchronized (mApacheCookieStoreList) {
                Iterator<WeakReference<CookieStore>> it = mApacheCookieStoreList.iterator();
                boolean found = false;
                while (it.hasNext()) {
                    if (it.next().get() == cookieStore) {
                        debugLog(" CookieStore already exists in list no need to add "+cookieStore);
                        found = true;
                    } else {
                        it.remove();
                    }
                }
                // Identity comparison, so an equal but distinct store counts as new.
                if (!found) mApacheCookieStoreList.add(new WeakReference<CookieStore>(cookieStore));
            }
        }
    }

    // No-op hook for a debug interceptor
    private static void setDebugInterceptor(DefaultHttpClient httpClient) {
    }



    //
    // Cookie compatibility layer to sync with applications that use their own cookie jars
    //


    private void registerJaveNetCookieManager(java.net.CookieManager cookieManager) {
        // Same replacement rule as for Apache stores: only the given manager stays in the list.
        if (mJavaNetCookieManagerList != null) {
            synchronized (mJavaNetCookieManagerList) {
                Iterator<WeakReference<java.net.CookieManager>> it = mJavaNetCookieManagerList.iterator();
                boolean found = false;
                while (it.hasNext()) {
                    if (it.next().get() == cookieManager) {
                        debugLog(" CookieManager already exists in list no need to add " + cookieManager);
                        found = true;
                    } else {
                        it.remove();
                    }
                }
                if (!found) mJavaNetCookieManagerList.add(new WeakReference<java.net.CookieManager>(cookieManager));
            }
        }
    }

    /**
     * Unlike the Apache clear hooks, this removes all WebKit cookies without putting the SSO
     * cookies back.
     */
    public static void androidCookieManagerRemoveAllCookie(android.webkit.CookieManager cookieManager) {
        debugLog("androidCookieManagerRemoveAllCookie called.");
        cookieManager.removeAllCookie();
    }

    // Sets the default CookieHandler and registers it if it is a java.net.CookieManager
    public static void cookieHandlerSetDefault(CookieHandler cookieHandler) {
        debugLog("cookieHandlerSetDefault called.");
        CookieHandler.setDefault(cookieHandler);
        if(cookieHandler instanceof java.net.CookieManager){
            debugLog("registerJaveNetCookieManager called.");
            getInstance().registerJaveNetCookieManager((java.net.CookieManager)cookieHandler);
        }
    }

    /**
     * Registers the store, seeds it with every SSO cookie and only then attaches it to the client,
     * so the client's first request already carries them. A null store fails at the log line's
     * toString before anything is registered.
     */
    public static void defaultHttpClientSetCookieStore(DefaultHttpClient client, CookieStore cookieStore) {
        debugLog("defaultHttpClientSetCookieStore called "+cookieStore.toString()+" registering it now ");
        // Register this cookieStore and replace existing references
        getInstance().registerCookieStore(cookieStore);

        // Inject the SSO cookies into the store
        NetSSOCookie[] allCookies = getInstance().getAllCookies();
        if (allCookies != null) {
            for (NetSSOCookie cookie : allCookies) {
                getInstance().storeCookieInApacheStore(cookieStore, cookie);
            }
        }

        setDebugInterceptor(client);

        client.setCookieStore(cookieStore);
    }

    /**
     * Clearing wipes the store, so the SSO cookies are written back right away; the app's own
     * cookies stay gone.
     */
    public static void clearApacheCookieStore(CookieStore cookieStore) {
        debugLog("clearApacheCookieStore called.");
        cookieStore.clear();

        debugLog("After clearing cookie store reinsert SSO cookies");
        NetSSOCookie[] allCookies = getInstance().getAllCookies();
        if (allCookies != null) {
            for (NetSSOCookie cookie : allCookies) {
                getInstance().storeCookieInApacheStore(cookieStore, cookie);
            }
        }
        debugLog("Done reinsert NetSSOCookies into apacheStore.");
    }

    /**
     * Same as clearApacheCookieStore, for callers holding the concrete BasicCookieStore type.
     */
    public static void clearApacheBasicCookieStore(BasicCookieStore cookieStore) {
        debugLog("clearApacheBasicCookieStore called.");
        cookieStore.clear();

        debugLog("After clearing cookie store reinsert SSO cookies");
        NetSSOCookie[] allCookies = getInstance().getAllCookies();
        if (allCookies != null) {
            for (NetSSOCookie cookie : allCookies) {
                getInstance().storeCookieInApacheStore(cookieStore, cookie);
            }
        }
        debugLog("Done reinsert NetSSOCookies into apacheStore.");
    }

    /**
     * Starts a thread that periodically syncs cookies while the VPN is connected and the keystore is accessible.
     */
    public void startUpdaterThread() {
        // Each call starts a new thread; the loop has no exit, so the thread runs for the life of
        // the process.
        Thread updaterThread = new Thread(new Runnable() {

            @Override
            public void run() {
                debugLog("startUpdaterThread called.");

                while(true) {
                    try {
                        // Sleep comes before the check, so the first pass runs one period after
                        // start; an interrupt only ends the sleep early and goes on to the check.
                        Thread.sleep(COOKIE_UPDATE_PERIOD_MS);
                    } catch (InterruptedException e) {
                        doNothing();
                    }

                    // Passes are skipped while the VPN is down or the keystore is not open, and
                    // resume on the next period once both hold.
                    if (!isUpdaterPaused() && KeystoreManagerJNI.getInstance(mApplicationContext).isKeystoreOpenAndAccessible()) {
                        execUpdaterLoop();
                    }
                }
            };
        });

        updaterThread.start();
    }

}
