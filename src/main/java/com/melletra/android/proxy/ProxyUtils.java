package com.melletra.android.proxy;

import android.app.Application;
import android.webkit.WebView;

/**
 * Points the app's HTTP traffic at a proxy through the platform's public means, the Java proxy
 * system properties, which the app's URL connections and the WebView read.
 */
public final class ProxyUtils {

    private ProxyUtils() {
    }

    /**
     * Returns false, and changes nothing, for an empty host or a port outside 1 to 65535.
     */
    public static boolean setProxy(Application application, WebView webView, String host, int port) {
        if (host == null || host.length() == 0 || port <= 0 || port > 65535) {
            return false;
        }
        final String portString = Integer.toString(port);
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", portString);
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", portString);
        return true;
    }
}
