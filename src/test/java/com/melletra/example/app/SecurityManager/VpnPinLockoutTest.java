package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import vpngateway.VpnGateway;

/** Under vpn_pin_lockout_enabled, too many wrong VPN PINs lock the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AtlasProfile.class, instrumentedPackages = "com.melletra.example.app.SecurityManager.VpnActivityBase")
public class VpnPinLockoutTest {

    @Test
    public void wrongPinsLockTheApp() throws Exception {
        try (VpnGateway gateway = VpnGateway.start(4500, "alice", "wonder1")) {
            Activity pad = VpnPinTest.pinPadOfLaterLaunch("vpn_pin_lockout_enabled", "1");
            VpnPinTest.pin(pad, "1357");
            AppRunner.waitForText("Invalid PIN.");
            VpnPinTest.pin(pad, "1357");
            AppRunner.waitForText("App locked");
            assertEquals(2, gateway.authentications());
        }
    }
}
