/*
 * Wraps the platform clipboard so text is encrypted by the security policy's clipboard manager
 * when set and decrypted when read.
 */
package com.melletra.example.app.SecurityManager;

import android.text.ClipboardManager;

public class SecureClipboardManager {
    public static CharSequence getText(ClipboardManager clipboard)
    {
        CharSequence data = clipboard.getText();

        // Null clipboard content is returned unchanged, without decryption.
        if (data != null)
            data = SecurityPolicyManager.getClipboardManager().getDecryptedData(data);

        return data;
    }

    public static void setText(ClipboardManager clipboard, CharSequence data)
    {
        if (data != null)
            data = SecurityPolicyManager.getClipboardManager().getEncryptedData(data);

        clipboard.setText(data);
    }
}
