package com.melletra.android.locationmanager;

import android.location.LocationListener;

/**
 * Marker interface for location listeners used for geofencing.
 */
public interface MelletraGeofencingLocationListener extends LocationListener
{
}
