package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HTTP proxy: the gate points the app's HTTP traffic at the policy's proxy. */
@RunWith(RobolectricTestRunner.class)
public class HttpProxyTest {

    @Test
    public void policyProxyIsSet() throws Exception {
        AppRunner.injectPolicy(new String[] {"pass", "dar", "http_proxy"}, "pass_min_length", "6",
                "http_proxy_host", "proxy.localhost", "http_proxy_port", "8181");
        AppRunner.createPassphraseAndRestart("secret1");
        Activity screen = AppRunner.follow(AppRunner.launcherIntent());
        AppRunner.enter(screen, "secret1", null);
        assertEquals("proxy.localhost", System.getProperty("http.proxyHost"));
        assertEquals("8181", System.getProperty("https.proxyPort"));
    }
}
