package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Geofencing: inside the policy's fence the app runs; when the device leaves it, GeofencingActivity blocks the app. */
@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {

    static Location at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void leavingTheFenceBlocks() throws Exception {
        Context ctx = AppRunner.context();
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Shadows.shadowOf(lm).simulateLocation(at(48.20, 16.37));
        AppRunner.injectPolicy(new String[] {"pass", "dar", "geofence"}, "pass_min_length", "6",
                "geofence_lat1", "48.30", "geofence_lng1", "16.20", "geofence_lat2", "48.10", "geofence_lng2", "16.50",
                "geofence_accuracy", "100");
        AppRunner.runTasksInline();
        Activity screen = AppRunner.follow(AppRunner.launcherIntent());
        AppRunner.enter(screen, "secret1", null);
        AppRunner.enter(screen, "secret1", null);
        assertEquals("com.renvivan.atp.MainActivity", AppRunner.top().getClass().getName());
        Shadows.shadowOf(lm).simulateLocation(at(52.52, 13.40));
        Activity shown = AppRunner.settle();
        assertTrue(shown instanceof GeofencingActivity);
        assertTrue(AppRunner.visibleTexts(shown).contains("Geo-Fencing Alert"));
    }
}
