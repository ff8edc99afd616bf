package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HTTP proxy: without one in the policy, the gate takes the proxy from mapbrowser.json. */
@RunWith(RobolectricTestRunner.class)
public class BrowserSettingsProxyTest {

    @Test
    public void browserSettingsProxyIsSet() throws Exception {
        AppRunner.injectPolicy(new String[] {"pass", "dar"}, "pass_min_length", "6");
        AppRunner.createPassphraseAndRestart("secret1");
        Activity screen = AppRunner.follow(AppRunner.launcherIntent());
        AppRunner.enter(screen, "secret1", null);
        assertEquals("localhost", System.getProperty("http.proxyHost"));
        assertEquals("3128", System.getProperty("http.proxyPort"));
    }
}
