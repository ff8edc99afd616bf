package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Share action: under the email policy, text that the wrapped app shares with another app is warned about, or blocked. */
@RunWith(RobolectricTestRunner.class)
public class ShareActionTest {

    /** Logs in under the email action (and any other policy given), with a mail app installed; the wrapped app then shares text. */
    static Activity shareText(String emailAction, String... otherPolicies) throws Exception {
        java.util.List<String> policies = new java.util.ArrayList<>(java.util.Arrays.asList("pass", "dar", "email"));
        policies.addAll(java.util.Arrays.asList(otherPolicies));
        AppRunner.injectPolicy(policies.toArray(new String[0]), "pass_min_length", "6", "email_action", emailAction);
        AppRunner.runTasksInline();
        Activity screen = AppRunner.follow(AppRunner.launcherIntent());
        AppRunner.enter(screen, "secret1", null);
        AppRunner.enter(screen, "secret1", null);
        Activity app = AppRunner.top();
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        pm.addIntentFilterForActivity(mail, filter);
        app.startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"));
        AppRunner.idle();
        return app;
    }

    @Test
    public void warnAsksBeforeSending() throws Exception {
        shareText("allow_warn");
        assertNull(AppRunner.nextStarted());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Email Enforcement", Shadows.shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent sent = AppRunner.nextStarted();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("hello", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
