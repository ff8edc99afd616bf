package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Failed attempts under a "wipe" policy wipe the data and show DataWipedSplashActivity. */
@RunWith(RobolectricTestRunner.class)
public class WipePolicyTest {

    @Test
    public void failedAttemptsWipe() throws Exception {
        AppRunner.injectPolicy(new String[] {"pass", "dar"},
                "pass_min_length", "6", "pass_num_failed_attempts", "2", "pass_num_failed_action", "wipe");
        AppRunner.createPassphraseAndRestart("secret1");
        Activity screen = AppRunner.follow(AppRunner.launcherIntent());
        AppRunner.enter(screen, "wrong11", null);
        AppRunner.enter(screen, "wrong11", null);
        assertFalse(screen.getFileStreamPath(KeystoreManagerJNI.KEYSTORE).exists());
        assertTrue(AppRunner.top() instanceof DataWipedSplashActivity);
    }
}
