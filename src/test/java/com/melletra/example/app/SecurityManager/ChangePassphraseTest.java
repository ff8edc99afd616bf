package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** "Change Passphrase" from the menu needs the old passphrase and refuses a reused one. */
@RunWith(RobolectricTestRunner.class)
public class ChangePassphraseTest {

    @Test
    public void changeFromMenu() throws Exception {
        // Begins behind the app's expiry: a policy without app_expiration.
        AppRunner.injectPolicy(new String[] {"pass", "dar"}, "pass_min_length", "6");
        AppRunner.createPassphraseAndRestart("secret1");
        Activity screen = AppRunner.follow(AppRunner.launcherIntent());
        screen.onOptionsItemSelected(new RoboMenuItem(1));
        AppRunner.enter(screen, "wrong11", null);
        assertTrue(AppRunner.visibleTexts(screen).contains("Invalid passphrase. Please try again."));
        screen.onOptionsItemSelected(new RoboMenuItem(1));
        AppRunner.enter(screen, "secret1", null);
        AppRunner.enter(screen, "secret1", null);
        AppRunner.enter(screen, "secret1", null);
        assertTrue(AppRunner.visibleTexts(screen).contains("Passphrase has already been used. Please choose another."));
        AppRunner.enter(screen, "secret2", null);
        AppRunner.enter(screen, "secret2", null);
        assertEquals("com.renvivan.atp.MainActivity", AppRunner.top().getClass().getName());
        assertTrue(AppRunner.keystoreText(screen).contains("history="));
    }
}
