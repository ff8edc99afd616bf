/*
 * Clipboard policy that hands encryption, decryption and pause/resume processing to Clipboard. On
 * init it loads one of five setup classes by reflection and calls its setup to hook the clipboard
 * manager. The class is chosen from the platform API level and from whether three extra platform
 * clipboard classes can be loaded. A static flag stops later init calls once setup has run, and
 * forceInit clears that flag to run it again. Creating an instance calls
 * KeystoreManagerJNI.doInitLibrary.
 */
package com.melletra.example.app.SecurityManager;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.melletra.io.Clipboard;

class PolicyClipboardSecure implements IMapPolicy.IClipboard
{

    /**
     * Platform API levels compared with Build.VERSION.SDK_INT in getMapClipboardClassName.
     */
    private static final int    HONEYCOMB       = 11;
    private static final int    JELLY_BEAN_MR2  = 18;
    private static final String MAP_CLIPBOARD_GB =
        "com.melletra.android.clipboard.MapClipboard23Init";
    private static final String MAP_CLIPBOARD_ICS =
        "com.melletra.android.clipboard.MapClipboardInit";
    private static final String MAP_CLIPBOARD_EX =
        "com.melletra.android.clipboard.MapClipboardExInit";
    private static final String MAP_CLIPBOARD_JB4_3 =
        "com.melletra.android.clipboard.MapClipboardL18Init";
    private static final String MAP_CLIPBOARD_EX_JB4_3 =
        "com.melletra.android.clipboard.MapClipboardL18ExInit";

    private static final boolean ENABLE_DEBUG = false;
    /**
     * The flag is static, so all instances share it. It is set only after setup has been called
     * without throwing.
     */
    private static boolean       mInitialized = false;

    private static void debugLog(String msg)
    {
        if (ENABLE_DEBUG)
        {
            Log.d("CLIP-IO", msg);
        }
    }

    PolicyClipboardSecure() {
        KeystoreManagerJNI.doInitLibrary();
    }

    /**
     * For example, SDK 21 with the extra classes present yields MAP_CLIPBOARD_EX_JB4_3, and SDK 15
     * without them yields MAP_CLIPBOARD_ICS. SDK 10 yields MAP_CLIPBOARD_GB without checking the
     * extra classes.
     */
    private String getMapClipboardClassName()
    {
        if (Build.VERSION.SDK_INT >= JELLY_BEAN_MR2) {
            // check for existence of the S4 Extended Clipboard
            if(isClipboardExClassPresent()) {
                return MAP_CLIPBOARD_EX_JB4_3;
            }
            else {
                return MAP_CLIPBOARD_JB4_3;
            }
        }
        else if (Build.VERSION.SDK_INT >= HONEYCOMB)
        {
            // check for existence of the S4 Extended Clipboard
            if(isClipboardExClassPresent()) {
                return MAP_CLIPBOARD_EX;
            }
            else {
                return MAP_CLIPBOARD_ICS;
            }
        }
        else
        {
            return MAP_CLIPBOARD_GB;
        }
    }

    /**
     * The result is true only if all three classes load. The first missing class stops the checks
     * and leaves the result false.
     */
    private boolean isClipboardExClassPresent()
    {
        boolean rval = false;

        try
        {
            // check presence of required classes
            Class.forName("android.sec.clipboard.ClipboardExManager");
            Class.forName("android.sec.clipboard.data.ClipboardData");
            Class.forName("android.sec.clipboard.IClipboardService");
            rval = true;
        }
        catch (ClassNotFoundException e)
        {

        }

        return rval;
    }

    @Override
    public void decrypClipboard(Context context)
    {
        Clipboard.decryptClipboard(context);
    }

    @Override
    public void encryptClipboard(Context context)
    {
        Clipboard.encryptClipboard(context);
    }

    public void forceInit(Context context)
    {
        mInitialized = false;
        init(context);
    }

    @Override
    public CharSequence getDecryptedData(CharSequence encrypted)
    {
        return Clipboard.getDecryptedData(encrypted);
    }

    @Override
    public CharSequence getEncryptedData(CharSequence plainText)
    {
        return Clipboard.getEncryptedData(plainText);
    }

    @Override
    public void init(Context context)
    {
        String        clipboardClassName;
        IClipboardManager clipboardManager = null;

        // If loading failed earlier, the flag is still false, so the next call tries again.
        if (!mInitialized)
        {
            try
            {
                // setup clipboard manager shim proxy
                clipboardClassName = getMapClipboardClassName();
                // The named class needs a public no-argument constructor and must implement
                // IClipboardManager. A missing class, a failed construction or a failed cast is
                // caught below.
                clipboardManager = (IClipboardManager)Class.forName(
                    clipboardClassName)
                    .newInstance();
                debugLog("init - loaded clipboard class: " + clipboardClassName);
            }
            catch (Throwable e)
            {
                // On failure only a log line is written, and init returns without hooking the
                // clipboard.
                clipboardManager = null;

                Log.v("XXXXXXXXXXXXXX", "Unable to find MapClipboardInit");
            }

            if (clipboardManager != null)
            {
                // call the initialization routine that will hook the clipboard manager
                clipboardManager.setup(context);
                mInitialized = true;
            }
        }
    }

    @Override
    public boolean isActive()
    {
        // Reports true whether or not init has succeeded.
        return true;
    }

    @Override
    public void processClipboardOnPause(Context context)
    {
        Clipboard.processClipboardOnPause(context);
    }

    @Override
    public void processClipboardOnResume(Context context)
    {
        Clipboard.processClipboardOnResume(context);
    }

    @Override
    public void showEncryptNotification(Context context)
    {
        // A short toast, shown on the given context.
        Toast.makeText(context,
            "Clipboard content was encrypted",
            Toast.LENGTH_SHORT).show();
    }
}
