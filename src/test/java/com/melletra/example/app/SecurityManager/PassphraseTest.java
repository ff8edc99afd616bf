package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renvivan.atp.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new user creates the passphrase under this app's own policy. */
@RunWith(RobolectricTestRunner.class)
public class PassphraseTest {

    @Before
    public void setUp() {
        AppRunner.runTasksInline();
    }

    @Test
    public void createFollowsPolicyAndConfirmation() {
        Activity screen = AppRunner.follow(AppRunner.launcherIntent());
        assertTrue(screen instanceof SecurityManager);
        AppRunner.enter(screen, "abc", null);
        assertTrue(AppRunner.visibleTexts(screen).contains("Passphrase must be at least 6 characters long."));
        AppRunner.enter(screen, "secret1", null);
        AppRunner.enter(screen, "secret2", null);
        assertTrue(AppRunner.visibleTexts(screen).contains("Passphrases must match."));
        AppRunner.enter(screen, "secret1", null);
        AppRunner.enter(screen, "secret1", null);
        assertTrue(KeystoreManagerJNI.getInstance(screen).isKeystoreOpenAndAccessible());
        // Services are up once the passphrase is made, and this app's end date has passed.
        assertTrue(AppRunner.top() instanceof DefaultErrorSplashActivity);
    }
}
