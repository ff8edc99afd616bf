package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vpngateway.VpnGateway;

/** VPN first run: the settings form takes the user's credentials, the gateway accepts them, and the wrapped app starts. */
@RunWith(RobolectricTestRunner.class)
public class VpnFirstRunTest {

    /** Fills in the VPN settings form with the credentials and submits it; the activity then on top. */
    static Activity signIn(Activity form, String user, String password) {
        AppRunner.fill(form, "Username", user);
        AppRunner.fill(form, "Password", password);
        return AppRunner.click(form, "OK");
    }

    @Test
    public void firstRunConnects() throws Exception {
        try (VpnGateway gateway = VpnGateway.start(4500, "alice", "wonder1")) {
            AppRunner.injectPolicy(new String[] {"vpn", "dar"});
            AppRunner.runTasksInline();
            Activity form = AppRunner.follow(AppRunner.launcherIntent());
            assertTrue(form instanceof UIVpnActivity);
            assertTrue(AppRunner.visibleTexts(form).contains("localhost:4500"));
            Activity app = signIn(form, "alice", "wonder1");
            assertEquals("com.renvivan.atp.MainActivity", app.getClass().getName());
            assertEquals(1, gateway.authentications());
            assertTrue(VpnManagerJNI.isConnected());
            assertTrue(KeystoreManagerJNI.getInstance(app).isKeystoreValid());
        }
    }
}
