package com.melletra.bogus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.renvivan.atp.AppRunner;

/** Stands a wrapped app's own activity up on the device, as its manifest would declare it. */
final class WrappedComponents {

    private WrappedComponents() {
    }

    /** Makes the passphrase and restarts: the app is locked. */
    static void lock() {
        AppRunner.injectPolicy(new String[] {"pass", "dar"}, "pass_min_length", "6");
        AppRunner.createPassphraseAndRestart("secret1");
    }

    /** The user opens the app and logs in. */
    static void logIn() {
        AppRunner.enter(AppRunner.follow(AppRunner.launcherIntent()), "secret1", null);
    }

    /** Declares the activity, makes the passphrase, restarts, then launches the activity locked; the screen then shown. */
    static Activity launchLocked(Class<? extends Activity> cls) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = AppRunner.context().getPackageName();
        info.name = cls.getName();
        info.applicationInfo = AppRunner.context().getApplicationInfo();
        org.robolectric.Shadows.shadowOf(AppRunner.context().getPackageManager()).addOrUpdateActivity(info);
        lock();
        return AppRunner.follow(new Intent(AppRunner.context(), cls));
    }
}
