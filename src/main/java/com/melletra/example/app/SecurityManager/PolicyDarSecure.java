/*
 * IDar policy that, on its first init call, registers the hidden cache subpath under the app's
 * cache, files and external files directories with the native blacklist, then installs the native
 * file I/O hook. A per-instance flag stops later init calls on the same object from repeating
 * this.
 */
package com.melletra.example.app.SecurityManager;

import android.content.Context;

import java.io.File;

class PolicyDarSecure implements IMapPolicy.IDar {
    private static final int ICE_CREAM_SANDWICH = 14;
    private boolean mIsInitialized = false;

    /**
     * Skips null arguments, as when getExternalFilesDir returns null because shared storage is
     * unavailable. Any Throwable from building the path or from the native call is swallowed, so
     * one failed entry does not stop the remaining steps of init.
     */
    private static void blacklist(File baseDir, String path) {
        if (baseDir != null && path != null) {
            try {
                String blacklistPath = (new File(baseDir, path)).getPath();
                KeystoreManagerJNI.addDarioBlacklistPath(blacklistPath);
            } catch (Throwable e) {
                ;
            }

        }
    }

    @Override
    public void init(Context context) {
        if(!mIsInitialized) {
            // private cache
            blacklist(context.getCacheDir(), ".hidden/cache");
            blacklist(context.getFilesDir(), ".hidden/cache");
            // external cache
            blacklist(context.getExternalFilesDir(null), ".hidden/cache");

            KeystoreManagerJNI.hookFileIOJNI();

            this.mIsInitialized = true;
        }
    }

}
