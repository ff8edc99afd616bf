package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** An expiry warning offers "Update Later"; an expired passphrase forces the change path. */
@RunWith(RobolectricTestRunner.class)
public class PassphraseExpiryTest {

    @Test
    public void warningThenExpiry() throws Exception {
        // A new passphrase is required after 3 days, with a warning 2 days before.
        AppRunner.injectPolicy(new String[] {"pass", "dar"}, "pass_min_length", "6", "pass_age_unit", "1",
                "pass_num_units_require_new", "3", "pass_num_units_warn_require_new", "2");
        AppRunner.createPassphraseAndRestart("secret1");
        setCreatedDaysAgo(AppRunner.context(), 2);
        Activity screen = AppRunner.follow(AppRunner.launcherIntent());
        AppRunner.enter(screen, "secret1", null);
        assertTrue(AppRunner.visibleTexts(screen).contains("Warning: Your passphrase will expire in 1 day."));
        assertTrue(AppRunner.visibleTexts(screen).contains("Update Later"));
        assertEquals("com.renvivan.atp.MainActivity", AppRunner.click(screen, "Update Later").getClass().getName());
        AppRunner.endProcess();

        setCreatedDaysAgo(screen, 4);
        screen = AppRunner.follow(AppRunner.launcherIntent());
        AppRunner.enter(screen, "secret1", null);
        assertTrue(AppRunner.visibleTexts(screen).contains("Please create your new passphrase:"));
        AppRunner.enter(screen, "secret2", null);
        AppRunner.enter(screen, "secret2", null);
        assertEquals("com.renvivan.atp.MainActivity", AppRunner.top().getClass().getName());
        assertTrue(AppRunner.keystoreText(screen).contains("history="));
    }

    private static void setCreatedDaysAgo(Context context, int days) throws Exception {
        File file = context.getFileStreamPath(KeystoreManagerJNI.KEYSTORE);
        long created = System.currentTimeMillis() / 1000 - days * 86400L;
        String text = new String(Files.readAllBytes(file.toPath()));
        Files.write(file.toPath(), text.replaceAll("created=\\d+", "created=" + created).getBytes());
    }
}
