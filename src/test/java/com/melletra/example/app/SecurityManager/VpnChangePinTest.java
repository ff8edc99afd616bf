package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;

import vpngateway.VpnGateway;

/** The VPN PIN is changed from the PIN pad's menu; after the inactivity timeout, the new PIN lets the user back in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AtlasProfile.class, instrumentedPackages = "com.melletra.example.app.SecurityManager.VpnActivityBase")
public class VpnChangePinTest {

    @Test
    public void changedPinLogsInAfterTheTimeout() throws Exception {
        try (VpnGateway gateway = VpnGateway.start(4500, "alice", "wonder1")) {
            Activity pad = VpnPinTest.pinPadOfLaterLaunch("pass_timeout", "1");
            Menu menu = Shadows.shadowOf(pad).getOptionsMenu();
            pad.onPrepareOptionsMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getTitle().toString().equals("Change PIN")) menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
            AppRunner.waitForText("Enter your current PIN");
            VpnPinTest.pin(pad, "2468");
            AppRunner.waitForText("Enter new PIN");
            VpnPinTest.pin(pad, "3579");
            AppRunner.waitForText("Confirm new PIN");
            VpnPinTest.pin(pad, "3579");
            VpnPinTest.wrappedApp();

            Activity back = AppRunner.awayFor(2);
            AppRunner.waitForText("Your session has expired.");
            VpnPinTest.pin(back, "2468");
            AppRunner.waitForText("Invalid PIN.");
            VpnPinTest.pin(back, "3579");
            Activity app = VpnPinTest.wrappedApp();
            assertTrue(KeystoreManagerJNI.getInstance(app).isAuthenticated());
            assertEquals(4, gateway.authentications());
        }
    }
}
