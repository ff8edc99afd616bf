package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7 (first part): failed attempts under a "lockout" policy lock the keystore and show LockoutActivity. */
@RunWith(RobolectricTestRunner.class)
public class LockoutTest {

    @Test
    public void failedAttemptsLockOut() throws Exception {
        AppRunner.injectPolicy(new String[] {"pass", "dar"},
                "pass_min_length", "6", "pass_num_failed_attempts", "2", "pass_num_failed_action", "lockout");
        AppRunner.createPassphraseAndRestart("secret1");
        Activity screen = AppRunner.follow(AppRunner.launcherIntent());
        AppRunner.enter(screen, "wrong11", null);
        AppRunner.enter(screen, "wrong11", null);
        assertTrue(AppRunner.top() instanceof LockoutActivity);
        assertTrue(KeystoreManagerJNI.getInstance(screen).isKeystoreLocked());
        assertTrue(AppRunner.follow(AppRunner.launcherIntent()) instanceof LockoutActivity);
    }
}
