/*
 * Pass-through clipboard policy. Encrypt and decrypt return the text they are given, every
 * lifecycle hook does nothing, and isActive reports false.
 */
package com.melletra.example.app.SecurityManager;

import android.content.Context;

class PolicyClipboardNone implements IMapPolicy.IClipboard
{
    @Override
    public void decrypClipboard(Context context)
    {
    }

    @Override
    public CharSequence getDecryptedData(CharSequence plainText)
    {
        // The same object is returned, so the text passes through unchanged.
        return plainText;
    }

    @Override
    public CharSequence getEncryptedData(CharSequence plainText)
    {
        return plainText;
    }

    @Override
    public void encryptClipboard(Context context)
    {
    }

    @Override
    public void init(Context context)
    {
    }

    @Override
    public boolean isActive()
    {
        return false;
    }

    @Override
    public void processClipboardOnPause(Context context)
    {
    }

    @Override
    public void processClipboardOnResume(Context context)
    {
    }

    @Override
    public void showEncryptNotification(Context context)
    {
    }
}
