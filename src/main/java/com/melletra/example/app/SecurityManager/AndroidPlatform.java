package com.melletra.example.app.SecurityManager;

/**
 * Introduces some platform specific information (e.g. platform specific resource ids, android versions and so on).
 * We could expand this to provide all helper functions for platform/version dependent behavior in one class.
 */
public class AndroidPlatform
{
    /**
     * API level to compare with Build.VERSION.SDK_INT; visible only within this package.
     */
    static final int ICE_CREAM_SANDWICH = 14;
}
