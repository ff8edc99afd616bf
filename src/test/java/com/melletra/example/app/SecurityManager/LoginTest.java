package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renvivan.atp.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A later launch logs in with the passphrase; a wrong one is refused and counted. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        AppRunner.runTasksInline();
    }

    @Test
    public void laterLaunchLogsIn() throws Exception {
        // Begins behind the app's expiry: a policy without app_expiration.
        AppRunner.injectPolicy(new String[] {"pass", "dar"}, "pass_min_length", "6");
        AppRunner.createPassphraseAndRestart("secret1");
        Activity screen = AppRunner.follow(AppRunner.launcherIntent());
        assertTrue(screen instanceof SecurityManager);
        AppRunner.enter(screen, "wrong11", null);
        assertTrue(AppRunner.visibleTexts(screen).contains("Invalid passphrase. Please try again."));
        KeystoreManagerJNI km = KeystoreManagerJNI.getInstance(screen);
        assertFalse(km.isAuthenticated());
        assertTrue(AppRunner.keystoreText(screen).contains("fails=1"));
        AppRunner.enter(screen, "secret1", null);
        assertTrue(km.isAuthenticated());
        assertTrue(AppRunner.keystoreText(screen).contains("fails=0"));
        assertEquals("com.renvivan.atp.MainActivity", AppRunner.top().getClass().getName());
    }
}
