/*
 * Reports whether the device runs at or above a given Android API level by comparing
 * Build.VERSION.SDK_INT with fixed numbers, and exposes three Holo theme resource ids as
 * constants.
 */
package com.melletra.compat;

import android.os.Build;

@SuppressWarnings("deprecation")
public class FWCompat
{
    /**
     * Raw API level numbers; each check below is a >= comparison, so a device with SDK_INT 15
     * passes the 8, 9, 11 and 13 checks but fails the 16 and 18 checks.
     */
    private static final int HONEYCOMB_MR2  = 13;
    private static final int HONEYCOMB      = 11;
    private static final int GINGERBREAD    = 9;
    private static final int FROYO          = 8;
    private static final int JELLY_BEAN     = 16;
    private static final int JELLY_BEAN_4_3 = 18;
    
    public static final int THEME_HOLO = android.R.style.Theme_Holo;
    public static final int THEME_HOLO_NOACTIONBAR = android.R.style.Theme_Holo_NoActionBar;
    public static final int THEME_HOLO_LIGHT = android.R.style.Theme_Holo_Light;

    public static boolean isFroyoEightOrNewer()
    {
        return Build.VERSION.SDK_INT >= FROYO;
    }
    
    public static boolean isGingerbreadNineOrNewer()
    {
        return Build.VERSION.SDK_INT >= GINGERBREAD;
    }
    
    public static boolean isHoneycombElevenOrNewer()
    {
        return Build.VERSION.SDK_INT >= HONEYCOMB;
    }
    
    public static boolean isHoneycombThirteenOrNewer()
    {
        return Build.VERSION.SDK_INT >= HONEYCOMB_MR2;
    }

    public static boolean isJellyBeanSixteenOrNewer()
    {
        return Build.VERSION.SDK_INT >= JELLY_BEAN;
    }

    public static boolean isJellyBeanEighteenOrNewer()
    {
        return Build.VERSION.SDK_INT >= JELLY_BEAN_4_3;
    }
}
