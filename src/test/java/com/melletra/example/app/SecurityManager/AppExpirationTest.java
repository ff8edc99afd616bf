package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Once services are up, at a later launch's login, the app's passed end date blocks it. */
@RunWith(RobolectricTestRunner.class)
public class AppExpirationTest {

    @Test
    public void expiredAppShowsItsSplash() {
        AppRunner.createPassphraseAndRestart("secret1");
        Activity screen = AppRunner.follow(AppRunner.launcherIntent());
        assertTrue(screen instanceof SecurityManager);
        AppRunner.enter(screen, "secret1", null);
        Activity shown = AppRunner.top();
        assertTrue(shown instanceof DefaultErrorSplashActivity);
        assertTrue(AppRunner.visibleTexts(shown).contains("Application is disabled."));
    }
}
