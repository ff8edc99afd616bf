package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Federation without the keychain agent: PolicyGateFederationKeystore blocks the app with its splash. */
@RunWith(RobolectricTestRunner.class)
public class FederationNoAgentTest {

    @Test
    public void missingAgentBlocks() throws Exception {
        AppRunner.injectPolicy(new String[] {"pass", "dar", "federation"}, "pass_min_length", "6");
        AppRunner.runTasksInline();
        Activity screen = AppRunner.follow(AppRunner.launcherIntent());
        assertTrue(screen instanceof DefaultErrorSplashActivity);
        assertTrue(AppRunner.visibleTexts(screen).contains("Device screen lock is required."));
    }
}
