package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.IClipboard;
import android.text.ClipboardManager;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;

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

    /** The platform's ClipboardManager code over the device's clipboard service, with the app's binder between them. */
    @Test
    public void theClipboardBinderSealsWhatTheAppCopies() throws Exception {
        ClipData[] held = new ClipData[1];
        IClipboard device = (IClipboard) Proxy.newProxyInstance(IClipboard.class.getClassLoader(),
                new Class<?>[] {IClipboard.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setPrimaryClip")) held[0] = (ClipData) args[0];
                    if (method.getName().equals("getPrimaryClip")) return held[0];
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        ShadowServiceManager.addBinderService(Context.CLIPBOARD_SERVICE, IClipboard.class, device);
        AppRunner.injectPolicy(new String[] {"pass", "dar", "copy-paste"}, "pass_min_length", "6");
        AppRunner.createPassphraseAndRestart("secret1");
        AppRunner.enter(AppRunner.follow(AppRunner.launcherIntent()), "secret1", null);
        android.content.ClipboardManager clipboard =
                AppRunner.context().getSystemService(android.content.ClipboardManager.class);

        Shadow.directlyOn(clipboard, android.content.ClipboardManager.class, "setPrimaryClip",
                ClassParameter.from(ClipData.class, ClipData.newPlainText("note", "account 4711")));
        assertFalse(held[0].getItemAt(0).getText().toString().contains("4711"));
        ClipData pasted = Shadow.directlyOn(clipboard, android.content.ClipboardManager.class, "getPrimaryClip");
        assertEquals("account 4711", pasted.getItemAt(0).getText().toString());

        held[0] = ClipData.newPlainText("other app", "copied in another app");
        pasted = Shadow.directlyOn(clipboard, android.content.ClipboardManager.class, "getPrimaryClip");
        assertEquals("copied in another app", pasted.getItemAt(0).getText().toString());
    }
}
