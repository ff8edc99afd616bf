package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Opening the admin's attachment starts RecoveryActivity, which unlocks with the recovery passphrase. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {

    @Test
    public void attachmentAndRecoveryPassphraseUnlock() throws Exception {
        Intent email = LockoutTest.lockOutAndSendEmail("recover1");
        File attachment = new File(AppRunner.context().getCacheDir(), "recovery.dat");
        Files.write(attachment.toPath(), email.getStringExtra(Intent.EXTRA_TEXT).getBytes(StandardCharsets.UTF_8));
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(attachment), "application/octet-stream");
        open.setComponent(AppRunner.resolve(open));
        Activity recovery = AppRunner.follow(open);
        assertTrue(recovery instanceof RecoveryActivity);
        AppRunner.enter(recovery, "wrong11", null);
        assertTrue(AppRunner.visibleTexts(recovery).contains("Your username and/or passphrase was invalid. Please try again."));
        assertTrue(AppRunner.keystoreText(recovery).contains("locked=1"));
        AppRunner.enter(recovery, "recover1", null);
        assertTrue(AppRunner.visibleTexts(recovery).get(1).startsWith("You have successfully completed the Recovery process."));
        String keystore = AppRunner.keystoreText(recovery);
        assertTrue(keystore.contains("locked=0"));
        String digest = keystore.replaceAll("(?s).*\\bdigest=(\\w+).*", "$1");
        assertTrue(keystore.contains("recovery=" + digest));
        AppRunner.click(recovery, null);
        assertEquals("com.renvivan.atp.MainActivity", AppRunner.follow(AppRunner.launcherIntent()).getClass().getName());
    }
}
