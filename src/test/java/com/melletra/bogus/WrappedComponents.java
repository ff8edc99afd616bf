package com.melletra.bogus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.melletra.example.app.SecurityManager.SecurityManager;
import com.renvivan.atp.AppRunner;

import java.util.HashMap;
import java.util.Map;

/** Stands a wrapped app's own activity up on the device, as its manifest would declare it. */
final class WrappedComponents {

    private WrappedComponents() {
    }

    private static final Map<Class<?>, Integer> CREATED = new HashMap<>();

    /** A wrapped activity's onMelletraCreate reports here. */
    static void created(Activity activity) {
        CREATED.merge(activity.getClass(), 1, Integer::sum);
    }

    /** The activity, launched locked, waits behind the passphrase and is created once the user logs in. */
    static void assertHeldUntilLogin(Class<? extends Activity> cls) {
        Activity screen = launchLocked(cls);
        assertTrue(screen instanceof SecurityManager);
        assertEquals(0, (int) CREATED.getOrDefault(cls, 0));
        AppRunner.enter(screen, "secret1", null);
        assertTrue(cls.isInstance(AppRunner.top()));
        assertEquals(1, (int) CREATED.getOrDefault(cls, 0));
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
