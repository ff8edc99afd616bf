package com.melletra.bogus;

import static org.junit.Assert.assertEquals;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A wrapped AppWidgetProvider's broadcasts are held while the app is locked, and replayed after login. */
@RunWith(RobolectricTestRunner.class)
public class AppWidgetProviderTest {

    public static class WrappedWidget extends BogusAndroidAppWidgetProvider {
        static int sUpdates;

        @Override
        public void onMelletraUpdate(Context context, AppWidgetManager manager, int[] ids) {
            sUpdates += ids.length;
        }
    }

    @Test
    public void heldThenReplayed() {
        WrappedComponents.lock();
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {7});
        new WrappedWidget().onReceive(AppRunner.context(), update);
        assertEquals(0, WrappedWidget.sUpdates);
        WrappedComponents.logIn();
        assertEquals(1, WrappedWidget.sUpdates);
    }
}
