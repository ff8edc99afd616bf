package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;

import com.melletra.android.keychain.IKeychainService;
import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Federation with the keychain agent on the device: the gate binds it, the app goes on, and the keystore is federated. */
@RunWith(RobolectricTestRunner.class)
public class FederationTest {

    @Test
    public void agentIsBoundAndKeystoreFederated() throws Exception {
        ComponentName agent = new ComponentName("com.melletra.android.keychain", "com.melletra.android.keychain.app.KeychainService");
        Shadows.shadowOf(AppRunner.context().getPackageManager()).addServiceIfNotPresent(agent);
        Shadows.shadowOf((android.app.Application) AppRunner.context())
                .setComponentNameAndServiceForBindService(agent, new IKeychainService.Stub() { });
        AppRunner.injectPolicy(new String[] {"pass", "dar", "federation"}, "pass_min_length", "6",
                "federation_id", "atp-group", "federation_name", "atp");
        AppRunner.runTasksInline();
        Activity screen = AppRunner.follow(AppRunner.launcherIntent());
        assertTrue(screen instanceof SecurityManager);
        AppRunner.enter(screen, "secret1", null);
        AppRunner.enter(screen, "secret1", null);
        assertEquals("com.renvivan.atp.MainActivity", AppRunner.top().getClass().getName());
        // A wipe of a federated keystore is reported to the federation.
        KeystoreManagerJNI.doWipeData(screen.getFilesDir().getAbsolutePath());
        assertTrue(KeystoreManagerJNI.federationDataHasBeenWiped());
    }
}
