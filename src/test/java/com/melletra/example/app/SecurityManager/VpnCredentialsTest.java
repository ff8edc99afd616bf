package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vpngateway.VpnGateway;

/** VPN credentials: a gateway that does not answer and refused credentials keep the user on the form, with the reason. */
@RunWith(RobolectricTestRunner.class)
public class VpnCredentialsTest {

    @Test
    public void refusedThenRetried() throws Exception {
        AppRunner.injectPolicy(new String[] {"vpn", "dar"});
        AppRunner.runTasksInline();
        Activity form = AppRunner.follow(AppRunner.launcherIntent());
        assertEquals(form, VpnFirstRunTest.signIn(form, "alice", "wonder1"));
        assertTrue(AppRunner.visibleTexts(form).contains("The VPN gateway did not answer."));
        try (VpnGateway gateway = VpnGateway.start(4500, "alice", "wonder1")) {
            assertEquals(form, VpnFirstRunTest.signIn(form, "alice", "wrong"));
            assertTrue(AppRunner.visibleTexts(form).contains("Your username or password was not accepted."));
            Activity app = VpnFirstRunTest.signIn(form, "alice", "wonder1");
            assertEquals("com.renvivan.atp.MainActivity", app.getClass().getName());
        }
    }
}
