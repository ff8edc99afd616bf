package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.text.ClipboardManager;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Copy-paste policy: the app's copies reach the platform clipboard sealed, and paste back unchanged; others' text passes as it is. */
@RunWith(RobolectricTestRunner.class)
public class SecureClipboardTest {

    @Test
    public void copiesAreSealedAndPasteBack() throws Exception {
        AppRunner.injectPolicy(new String[] {"pass", "dar", "copy-paste"}, "pass_min_length", "6");
        AppRunner.createPassphraseAndRestart("secret1");
        Activity screen = AppRunner.follow(AppRunner.launcherIntent());
        AppRunner.enter(screen, "secret1", null);
        @SuppressWarnings("deprecation")
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);

        SecureClipboardManager.setText(clipboard, "account 4711, balance 12.50");
        String underneath = clipboard.getText().toString();
        assertFalse(underneath.contains("4711"));
        assertEquals("account 4711, balance 12.50", SecureClipboardManager.getText(clipboard).toString());

        clipboard.setText("copied in another app");
        assertEquals("copied in another app", SecureClipboardManager.getText(clipboard).toString());
    }
}
