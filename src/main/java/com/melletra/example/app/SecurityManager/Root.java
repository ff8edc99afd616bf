package com.melletra.example.app.SecurityManager;

import android.os.Build;

import java.io.File;

/**
 * Checks the device that the app runs on for signs of root: a build signed with test keys, or an
 * su binary on one of the usual paths.
 */
public class Root {

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/sbin/su", "/su/bin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/system/app/Superuser.apk"
    };

    public boolean isDeviceRooted() {
        return hasTestKeys() || hasSuBinary();
    }

    private static boolean hasTestKeys() {
        final String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    private static boolean hasSuBinary() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
