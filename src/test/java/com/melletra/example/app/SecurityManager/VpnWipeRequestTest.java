package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vpngateway.VpnGateway;

/** Data wipe: the gateway asks for a wipe under an OCSP "wipe" action; the data is wiped and the splash shows; the app stays wiped. */
@RunWith(RobolectricTestRunner.class)
public class VpnWipeRequestTest {

    @Test
    public void gatewayWipeRequestWipesTheData() throws Exception {
        try (VpnGateway gateway = VpnGateway.start(4500, "alice", "wonder1")) {
            gateway.requestWipe();
            AppRunner.injectPolicy(new String[] {"vpn", "dar"}, "ocsp_invalid_action", "wipe");
            AppRunner.runTasksInline();
            Activity form = AppRunner.follow(AppRunner.launcherIntent());
            Activity shown = VpnFirstRunTest.signIn(form, "alice", "wonder1");
            assertTrue(shown instanceof DataWipedSplashActivity);
            assertFalse(KeystoreManagerJNI.getInstance(shown).isKeystoreValid());
            AppRunner.click(shown, "Dismiss");
            // The wipe marker keeps the app in its wiped state on later launches, with no data.
            Activity later = AppRunner.follow(AppRunner.launcherIntent());
            assertTrue(later instanceof DataWipedSplashActivity);
            assertFalse(KeystoreManagerJNI.getInstance(later).isKeystoreValid());
        }
    }
}
