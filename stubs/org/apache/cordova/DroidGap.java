/*
 * Stand-in for Cordova's DroidGap in its wrapped form (it extends BogusAndroidActivity), which no
 * registry serves. It holds only what MainActivity calls: integer properties, kept in the intent's
 * extras as Cordova keeps them, and loadUrl, which shows a real WebView loading the URL.
 */
package org.apache.cordova;

import android.webkit.WebView;

import com.melletra.bogus.BogusAndroidActivity;

public class DroidGap extends BogusAndroidActivity {

    protected WebView appView;

    public void setIntegerProperty(String name, int value) {
        getIntent().putExtra(name, value);
    }

    public void loadUrl(String url) {
        if (appView == null) {
            appView = new WebView(this);
            appView.getSettings().setJavaScriptEnabled(true);
            setContentView(appView);
        }
        appView.loadUrl(url);
    }
}
