/*
 * Declares one setup hook that receives an Android Context.
 */
package com.melletra.example.app.SecurityManager;

import android.content.Context;

public interface IClipboardManager 
{
    void setup(Context appContext);
}
