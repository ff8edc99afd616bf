package com.melletra.bogus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** A wrapped ContentProvider refuses queries while the app is locked, with a notice; after login it is created and answers. */
@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {

    static final String AUTHORITY = "com.renvivan.atp.notes";

    public static class WrappedProvider extends BogusAndroidContentProvider {
        static int sCreated;

        @Override
        public boolean onMelletraCreate() {
            sCreated++;
            return true;
        }

        @Override
        public Cursor melletraQuery(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {"note"});
            c.addRow(new Object[] {"secret note"});
            return c;
        }
    }

    @Test
    public void refusedThenAnswers() {
        WrappedComponents.lock();
        Robolectric.setupContentProvider(WrappedProvider.class, AUTHORITY);
        Uri uri = Uri.parse("content://" + AUTHORITY + "/notes");
        assertNull(AppRunner.context().getContentResolver().query(uri, null, null, null, null));
        assertEquals(0, WrappedProvider.sCreated);
        NotificationManager nm = (NotificationManager) AppRunner.context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, Shadows.shadowOf(nm).getAllNotifications().size());
        WrappedComponents.logIn();
        assertEquals(1, WrappedProvider.sCreated);
        try (Cursor c = AppRunner.context().getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("secret note", c.getString(0));
        }
    }
}
