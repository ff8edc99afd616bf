package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Once services are up (after the passphrase is made), the app's passed end date blocks it. */
@RunWith(RobolectricTestRunner.class)
public class AppExpirationTest {

    @Test
    public void expiredAppShowsItsSplash() {
        AppRunner.runTasksInline();
        Activity screen = AppRunner.follow(AppRunner.launcherIntent());
        AppRunner.enter(screen, "secret1", null);
        AppRunner.enter(screen, "secret1", null);
        Activity shown = AppRunner.follow(AppRunner.launcherIntent());
        assertTrue(shown instanceof DefaultErrorSplashActivity);
        assertTrue(AppRunner.visibleTexts(shown).contains("Application is disabled."));
    }
}
