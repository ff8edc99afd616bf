package com.melletra.bogus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.melletra.example.app.SecurityManager.SecurityManager;
import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** A wrapped no-history splash is restarted through SplashActivityProxy once the user logs in. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityProxyTest {

    public static class WrappedSplash extends BogusAndroidActivity {
        static int sCreated;

        @Override
        public void onMelletraCreate(Bundle savedInstanceState) {
            super.onMelletraCreate(savedInstanceState);
            sCreated++;
        }
    }

    @Test
    public void splashRestartedThroughProxy() {
        ActivityInfo info = new ActivityInfo();
        info.packageName = AppRunner.context().getPackageName();
        info.name = WrappedSplash.class.getName();
        info.flags = ActivityInfo.FLAG_NO_HISTORY;
        info.applicationInfo = AppRunner.context().getApplicationInfo();
        Shadows.shadowOf(AppRunner.context().getPackageManager()).addOrUpdateActivity(info);
        WrappedComponents.lock();
        Activity screen = AppRunner.follow(new Intent(AppRunner.context(), WrappedSplash.class).putExtra("from", "launcher"));
        assertTrue(screen instanceof SecurityManager);
        AppRunner.enter(screen, "secret1", null);
        Activity shown = AppRunner.top();
        assertTrue(shown instanceof WrappedSplash);
        assertEquals(1, WrappedSplash.sCreated);
        assertEquals("launcher", shown.getIntent().getStringExtra("from"));
        // The proxy's mark: this launch came back through SplashActivityProxy.
        assertTrue(shown.getIntent().getBooleanExtra("com.melletra.splash.mark", false));
    }
}
