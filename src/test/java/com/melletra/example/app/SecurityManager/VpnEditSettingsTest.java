package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vpngateway.VpnGateway;

/**
 * The gateway moved and the user's VPN password changed: the user edits the server, the group and
 * the password on the settings form; the app connects with them, keeps them in the keystore, and
 * the next launch connects to the new server.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnEditSettingsTest {

    @Test
    public void editedSettingsAreKeptForTheNextConnect() throws Exception {
        AppRunner.injectPolicy(new String[] {"vpn", "dar"});
        AppRunner.runTasksInline();
        try (VpnGateway old = VpnGateway.start(4500, "alice", "wonder1")) {
            VpnFirstRunTest.signIn(AppRunner.follow(AppRunner.launcherIntent()), "alice", "wonder1");
        }
        VpnPinTest.endProcess();
        try (VpnGateway moved = VpnGateway.start(4501, "alice", "rabbit2")) {
            Activity login = AppRunner.follow(AppRunner.launcherIntent());
            AppRunner.fill(login, "Username", "alice");
            AppRunner.fill(login, "Password", "wonder1");
            Activity form = AppRunner.click(login, "Edit VPN Settings");
            AppRunner.fill(form, "Hostname", "localhost:4501");
            AppRunner.fill(form, "IKE ID / VPN Group", "sales");
            AppRunner.fill(form, "Password", "rabbit2");
            assertEquals(VpnPinTest.MAIN, AppRunner.click(form, "OK").getClass().getName());
            assertEquals(1, moved.authentications());

            VpnPinTest.endProcess();
            Activity again = AppRunner.follow(AppRunner.launcherIntent());
            AppRunner.fill(again, "Username", "alice");
            AppRunner.fill(again, "Password", "rabbit2");
            Activity app = AppRunner.click(again, "OK");
            assertEquals(VpnPinTest.MAIN, app.getClass().getName());
            assertEquals(2, moved.authentications());
        }
    }
}
