/*
 * IGeofencing policy with no effect: every init, update, reset and removal method is empty, the
 * runnable given to requestUpdates is never run, and isGeofencingOutOfBounds always returns false.
 */
package com.melletra.example.app.SecurityManager;

import android.content.Context;

public class PolicyGeofencingNone implements IMapPolicy.IGeofencing {
    @Override
    public void requestUpdates(Context context) { }

    @Override
    public void requestUpdates(Context context, Runnable geofencingRunnable) { }

    @Override
    public void reset() { }

    @Override
    public boolean isGeofencingOutOfBounds(Context context) {
        return false;
    }

    @Override
    public void init(Context context) { }

    @Override
    public void removeUpdates() { }
}
