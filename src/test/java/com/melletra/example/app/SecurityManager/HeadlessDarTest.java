package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Under dar-headless without "pass", the keystore opens with no screen and the app runs. */
@RunWith(RobolectricTestRunner.class)
public class HeadlessDarTest {

    @Test
    public void keystoreOpensWithoutAScreen() {
        AppRunner.injectPolicy(new String[] {"dar", "dar-headless"});
        AppRunner.runTasksInline();
        Activity shown = AppRunner.follow(AppRunner.launcherIntent());
        assertEquals("com.renvivan.atp.MainActivity", shown.getClass().getName());
        assertTrue(KeystoreManagerJNI.getInstance(shown).isKeystoreOpenAndAccessible());
    }
}
