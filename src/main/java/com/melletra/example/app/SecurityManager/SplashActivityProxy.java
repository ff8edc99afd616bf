package com.melletra.example.app.SecurityManager;

import android.content.Intent;
import android.os.Bundle;

import com.melletra.bogus.BogusAndroidActivity;

/**
 * Finishes itself, then relaunches the host app's original launch intent wrapped in a proxy
 * intent.
 */
public class SplashActivityProxy extends BogusAndroidActivity {

    private Intent extractOriginalAppIntent(Intent launchIntent) {
        return SecureActivityManager.extractOrigAppIntent(launchIntent);
    }

    private void restartHostSplashActivity() {
        // Finish the splash activity first
        finish();

        // Now get the original application main intent and
        // relaunch it accordingly.
        Intent launchIntent = extractOriginalAppIntent(getIntent());

        // Do not relaunch if launchIntent is null.
        if (null != launchIntent) {
        	Intent proxyIntent = SecureActivityManager.createProxyLaunchedIntent(launchIntent);
        	startActivity(proxyIntent);
        }
    }

    @Override
    public void onMelletraCreate(Bundle savedInstanceState) {
        super.onMelletraCreate(savedInstanceState);
        restartHostSplashActivity();
    }
}
