package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Failed attempts under a "lockout" policy lock the keystore; LockoutActivity sets a
 * recovery passphrase, writes the admin's email, and later launches show the Dismiss/Recover splash.
 */
@RunWith(RobolectricTestRunner.class)
public class LockoutTest {

    /** Locks the app out and goes through the lockout screens; the email that the app wrote. */
    public static Intent lockOutAndSendEmail(String recoveryPassphrase) throws Exception {
        AppRunner.injectPolicy(new String[] {"pass", "dar"}, "pass_min_length", "6",
                "pass_num_failed_attempts", "2", "pass_num_failed_action", "lockout",
                "lockout_email_addr", "admin@example.com");
        AppRunner.createPassphraseAndRestart("secret1");
        Activity screen = AppRunner.follow(AppRunner.launcherIntent());
        AppRunner.enter(screen, "wrong11", null);
        AppRunner.enter(screen, "wrong11", null);
        Activity lockout = AppRunner.top();
        assertTrue(lockout instanceof LockoutActivity);
        assertTrue(KeystoreManagerJNI.getInstance(screen).isKeystoreLocked());
        AppRunner.enter(lockout, "short", null);
        assertTrue(AppRunner.visibleTexts(lockout).contains("Your new passphrase was too short"));
        AppRunner.enter(lockout, recoveryPassphrase, null);
        AppRunner.enter(lockout, "other11", null);
        assertTrue(AppRunner.visibleTexts(lockout).contains("Your entries do not match"));
        AppRunner.enter(lockout, recoveryPassphrase, null);
        AppRunner.enter(lockout, recoveryPassphrase, null);
        AppRunner.click(lockout, "Ok");
        Intent email = AppRunner.OUTSIDE.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(AppRunner.visibleTexts(lockout).contains("Dismiss"));
        AppRunner.click(lockout, "Dismiss");
        return email;
    }

    @Test
    public void lockoutSetsRecoveryPassphraseAndWritesTheEmail() throws Exception {
        Intent email = lockOutAndSendEmail("recover1");
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("admin@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith("You have been locked out of this application"));
        assertTrue(body.contains("keystore-recovery-request"));
        assertTrue(AppRunner.keystoreText(AppRunner.context()).contains("recovery="));
        Activity later = AppRunner.follow(AppRunner.launcherIntent());
        assertTrue(later instanceof LockoutActivity);
        assertTrue(AppRunner.visibleTexts(later).contains("Recover"));
        AppRunner.click(later, "Recover");
        assertTrue(AppRunner.visibleTexts(later).contains("First set the passphrase you want to use."));
    }
}
