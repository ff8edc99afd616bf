package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Process;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.Collections;

import vpngateway.VpnGateway;

/** A VPN connection lost while the user is in another app is made again when the app comes back (Atlas mode). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AtlasProfile.class, instrumentedPackages = "com.melletra.example.app.SecurityManager.VpnActivityBase")
public class VpnReconnectTest {

    @Test
    public void lostConnectionIsMadeAgainOnResume() throws Exception {
        try (VpnGateway gateway = VpnGateway.start(4500, "alice", "wonder1")) {
            AppRunner.injectPolicy(new String[] {"vpn", "dar"});
            VpnPinTest.signInOnGatewayForm("alice", "wonder1");
            Activity app = VpnPinTest.wrappedApp();

            ShadowActivityManager processes = Shadows.shadowOf(app.getSystemService(ActivityManager.class));
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
            AppRunner.away(() -> {
                process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
                processes.setProcesses(Collections.singletonList(process));
                try {
                    gateway.dropSessions();
                    AppRunner.waitFor(() -> !VpnManagerJNI.isConnected());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            AppRunner.waitFor(() -> VpnManagerJNI.isConnected());
            assertEquals(2, gateway.authentications());
            assertEquals(VpnPinTest.MAIN, AppRunner.top().getClass().getName());
        }
    }
}
