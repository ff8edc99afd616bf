/*
 * Installs MapClipboardL18 as the clipboard. It makes sure the platform clipboard is available,
 * wraps the binder from ClipboardUtils.getClipboard and registers the wrapper back through
 * ClipboardUtils.setClipboard. getClipboard returns that wrapper and is null until setup has
 * succeeded.
 */
package com.melletra.android.clipboard;

import android.content.Context;
import android.content.IClipboard;

import com.melletra.example.app.SecurityManager.IClipboardManager;

public class MapClipboardL18Init implements IClipboardManager {

    private static final boolean ENABLE_DEBUG = false;
    private MapClipboardL18 mClipboard;

    IClipboard getClipboard() {
        return mClipboard;
    }

    @Override
    public void setup(Context context) {
        debugLog("setup called");
        try {
            ClipboardUtils.ensureAndroidClipboard(context);
            IClipboard origClipboardBinder = ClipboardUtils.getClipboard();
            mClipboard = new  MapClipboardL18(origClipboardBinder, context);
            ClipboardUtils.setClipboard(mClipboard);
            debugLog("Installed ICS MapClipboardL18");

        } catch ( Throwable t) {
            debugLog("error with clipboard setup. error = " + t.getMessage());
            t.printStackTrace();
            // Any failure, including in ensureAndroidClipboard, is printed and rethrown with only
            // a fixed message, leaving mClipboard possibly unset.
            throw new RuntimeException("Clipboard failed to initialize properly");
        }
    }

    public void debugLog(String msg) {
        if(ENABLE_DEBUG) {
            System.out.println("MapClipboardL18Init: " + msg);
        }
    }
}
