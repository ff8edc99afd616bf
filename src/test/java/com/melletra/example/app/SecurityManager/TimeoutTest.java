package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After the policy's pass_timeout away from the app, the passphrase is asked again. */
@RunWith(RobolectricTestRunner.class)
public class TimeoutTest {

    @Test
    public void inactivityAsksForThePassphraseAgain() throws Exception {
        AppRunner.injectPolicy(new String[] {"pass", "dar"}, "pass_min_length", "6", "pass_timeout", "1");
        AppRunner.createPassphraseAndRestart("secret1");
        Activity screen = AppRunner.follow(AppRunner.launcherIntent());
        AppRunner.enter(screen, "secret1", null);
        assertEquals("com.renvivan.atp.MainActivity", AppRunner.top().getClass().getName());
        Activity back = AppRunner.awayFor(2);
        assertTrue(back instanceof SecurityManagerTimeout);
        AppRunner.enter(back, "wrong11", null);
        assertTrue(AppRunner.visibleTexts(back).contains("Invalid passphrase. Please try again."));
        AppRunner.enter(back, "secret1", null);
        assertEquals("com.renvivan.atp.MainActivity", AppRunner.top().getClass().getName());
        assertTrue(AppRunner.awayFor(0).getClass().getName().equals("com.renvivan.atp.MainActivity"));
    }
}
