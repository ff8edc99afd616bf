package com.melletra.example.app.SecurityManager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.ILocationCallback;
import android.location.ILocationListener;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.CancellationSignal;
import android.os.Looper;

import com.renvivan.atp.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Geo obfuscation: the wrapped app's last known and current location, its location updates and
 * the location extra of its launch intent carry the policy's coordinates. The platform's LocationManager code
 * runs over the device's location service (a fake that knows one real position), with the app's
 * binder installed between them.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoObfuscationTest {

    @Test
    public void locationsCarryThePolicysCoordinates() throws Exception {
        List<ILocationListener> registered = new ArrayList<>();
        ILocationManager device = (ILocationManager) Proxy.newProxyInstance(ILocationManager.class.getClassLoader(),
                new Class<?>[] {ILocationManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getLastLocation")) return GeofencingTest.at(52.52, 13.40);
                    if (method.getName().equals("registerLocationListener")) registered.add((ILocationListener) args[2]);
                    if (method.getName().equals("getCurrentLocation")) ((ILocationCallback) args[2]).onLocation(GeofencingTest.at(52.52, 13.40));
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class, device);
        AppRunner.injectPolicy(new String[] {"pass", "dar", "fakeloc"}, "pass_min_length", "6",
                "fakeloc_mode", "1", "fakeloc_lat", "48.2", "fakeloc_lng", "16.37");
        AppRunner.createPassphraseAndRestart("secret1");
        Intent launch = AppRunner.launcherIntent().putExtra("location", GeofencingTest.at(52.52, 13.40));
        Activity screen = AppRunner.follow(launch);
        AppRunner.enter(screen, "secret1", null);
        Activity app = AppRunner.top();
        assertEquals("com.renvivan.atp.MainActivity", app.getClass().getName());
        Location extra = app.getIntent().getParcelableExtra("location");
        assertEquals(48.2, extra.getLatitude(), 1e-9);

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location last = Shadow.directlyOn(lm, LocationManager.class, "getLastKnownLocation",
                ClassParameter.from(String.class, LocationManager.GPS_PROVIDER));
        assertEquals(48.2, last.getLatitude(), 1e-9);
        assertEquals(16.37, last.getLongitude(), 1e-9);

        List<Location> current = new ArrayList<>();
        Shadow.directlyOn(lm, LocationManager.class, "getCurrentLocation",
                ClassParameter.from(String.class, LocationManager.GPS_PROVIDER),
                ClassParameter.from(LocationRequest.class, new LocationRequest.Builder(0).build()),
                ClassParameter.from(CancellationSignal.class, null),
                ClassParameter.from(Executor.class, (Executor) Runnable::run),
                ClassParameter.from(Consumer.class, (Consumer<Location>) current::add));
        assertEquals(48.2, current.get(0).getLatitude(), 1e-9);

        List<Location> updates = new ArrayList<>();
        LocationListener listener = updates::add;
        Shadow.directlyOn(lm, LocationManager.class, "requestLocationUpdates",
                ClassParameter.from(String.class, LocationManager.GPS_PROVIDER),
                ClassParameter.from(LocationRequest.class, new LocationRequest.Builder(1000).build()),
                ClassParameter.from(Executor.class, (Executor) Runnable::run),
                ClassParameter.from(LocationListener.class, listener));
        registered.get(0).onLocationChanged(Collections.singletonList(GeofencingTest.at(52.52, 13.40)), null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(48.2, updates.get(0).getLatitude(), 1e-9);
        assertEquals(16.37, updates.get(0).getLongitude(), 1e-9);
    }
}
