package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Disclaimer policy: Accept lets the app go on until the acceptance expires; Reject ends the app. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.melletra.example.app.SecurityManager.PolicyDisclaimerSecure")
public class DisclaimerTest {

    @Test
    public void acceptLetsTheAppGoOnUntilItExpiresAndRejectEndsIt() throws Exception {
        AppRunner.injectPolicy(new String[] {"pass", "dar", "disclaimer"},
                "pass_min_length", "6", "disclaimer_timeout", "1", "pass_timeout", "60");
        AppRunner.runTasksInline();
        Activity screen = AppRunner.follow(AppRunner.launcherIntent());
        assertTrue(screen instanceof DisclaimerActivity);
        assertTrue(AppRunner.visibleTexts(screen).get(1).startsWith("This app is for authorized use only."));
        screen = AppRunner.click(screen, "Accept");
        assertTrue(screen instanceof SecurityManager);
        AppRunner.enter(screen, "secret1", null);
        AppRunner.enter(screen, "secret1", null);
        Activity app = AppRunner.top();
        assertEquals("com.renvivan.atp.MainActivity", app.getClass().getName());
        assertEquals(app, AppRunner.awayFor(0));
        screen = AppRunner.awayFor(2);
        assertTrue(screen instanceof DisclaimerActivity);
        AppRunner.click(screen, "Reject");
        assertTrue(app.isFinishing());
    }
}
