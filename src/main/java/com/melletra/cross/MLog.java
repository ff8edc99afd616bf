/*
 * Writes a string to the Android debug log under one fixed tag; t always returns 0.
 */
package com.melletra.cross;

import android.util.Log;

public class MLog
{
    private static final String TAG = "MELLETRA-LOG";
    
    public static int t(String s)
    {
        Log.d(TAG, s);
        return 0;
    }
}
