package com.melletra.bogus;

import static org.junit.Assert.assertEquals;

import android.app.NotificationManager;
import android.content.Context;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** A wrapped Service started while the app is locked is not created, and the user is told; after login it is. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    public static class WrappedService extends BogusAndroidService {
        static int sCreated;

        @Override
        public void onMelletraCreate() {
            sCreated++;
        }
    }

    @Test
    public void blockedThenCreated() {
        WrappedComponents.lock();
        Robolectric.buildService(WrappedService.class).create();
        assertEquals(0, WrappedService.sCreated);
        NotificationManager nm = (NotificationManager) AppRunner.context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, Shadows.shadowOf(nm).getAllNotifications().size());
        WrappedComponents.logIn();
        Robolectric.buildService(WrappedService.class).create();
        assertEquals(1, WrappedService.sCreated);
    }
}
