package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import vpngateway.VpnGateway;

/** The VPN PIN (Atlas mode): created after the first sign-in, then used to log in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AtlasProfile.class, instrumentedPackages = "com.melletra.example.app.SecurityManager.VpnActivityBase")
public class VpnPinTest {

    static final String MAIN = "com.renvivan.atp.MainActivity";

    static void injectPinPolicy(String... extra) {
        String[] attributes = new String[6 + extra.length];
        System.arraycopy(new String[] {"vpn_pin_auth", "1", "vpn_pin_auth_length", "4", "vpn_pin_num_failed_attempts", "2"}, 0, attributes, 0, 6);
        System.arraycopy(extra, 0, attributes, 6, extra.length);
        AppRunner.injectPolicy(new String[] {"vpn", "dar"}, attributes);
    }

    /** Presses the PIN's digits and the pad's OK key. */
    static void pin(Activity pad, String digits) {
        for (char d : digits.toCharArray()) {
            AppRunner.find(pad.getWindow().getDecorView(), Button.class, String.valueOf(d)).performClick();
        }
        AppRunner.click(pad, "0K");
    }

    /** Launches the app and signs in on the gateway's form (Atlas mode). */
    static void signInOnGatewayForm(String user, String password) throws Exception {
        AppRunner.runTasksInline();
        AppRunner.follow(AppRunner.launcherIntent());
        Activity form = AppRunner.waitForText("Enter your VPN username and password.");
        AppRunner.fill(form, "Username", user);
        AppRunner.fill(form, "Password", password);
        AppRunner.click(form, "Sign in");
    }

    /** The wrapped app, once it is on top. */
    static Activity wrappedApp() throws Exception {
        return AppRunner.waitFor(() -> AppRunner.top().getClass().getName().equals(MAIN));
    }

    /** First run: the gateway's sign-in form, then the new PIN; the wrapped app then on top. */
    static Activity firstRun(String user, String password, String newPin) throws Exception {
        signInOnGatewayForm(user, password);
        Activity pad = AppRunner.waitForText("Create PIN for app login");
        pin(pad, newPin);
        AppRunner.waitForText("Confirm PIN for app login");
        pin(pad, newPin);
        return wrappedApp();
    }

    /** The app's process ends: the keystore session and the VPN connection with it. */
    static void endProcess() {
        AppRunner.endProcess();
        VpnManagerJNI.cancelCurrentConnection();
    }

    /** After a first run, the app's process ends and the app is launched again; its PIN pad. */
    static Activity pinPadOfLaterLaunch(String... policy) throws Exception {
        injectPinPolicy(policy);
        firstRun("alice", "wonder1", "2468");
        endProcess();
        AppRunner.follow(AppRunner.launcherIntent());
        return AppRunner.waitForText("Enter PIN");
    }

    @Test
    public void firstRunCreatesThePinAndLaterLaunchesLogInWithIt() throws Exception {
        try (VpnGateway gateway = VpnGateway.start(4500, "alice", "wonder1")) {
            injectPinPolicy();
            Activity app = firstRun("alice", "wonder1", "2468");
            assertEquals(2, gateway.authentications());
            assertTrue(VpnManagerJNI.isConnected());
            assertTrue(KeystoreManagerJNI.getInstance(app).validatePin("2468".toCharArray()));

            endProcess();
            AppRunner.follow(AppRunner.launcherIntent());
            Activity pad = AppRunner.waitForText("Enter PIN");
            pin(pad, "1357");
            AppRunner.waitForText("Invalid PIN.");
            pin(pad, "2468");
            wrappedApp();
            assertEquals(3, gateway.authentications());
        }
    }
}
