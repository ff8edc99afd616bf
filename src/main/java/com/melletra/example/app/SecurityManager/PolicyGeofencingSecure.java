/*
 * Enforces a rectangular geofence when MapVersionProvider reports the geofencing policy. init
 * reads the corner points and tolerance, picks a location provider and sets the starting state,
 * and requestUpdates then registers one listener with the GPS and network providers. Each location
 * update recomputes the shared mOutofBounds flag from the fix accuracy, the rectangle test in
 * isLocationWithinBounds and the mock-location setting. It then either calls
 * SecureActivityManager.handleGeofencingOutOfBounds or runs the optional in-bounds callback.
 * Callers read the flag through isGeofencingOutOfBounds, clear it with reset and stop updates with
 * removeUpdates, and init must run before requestUpdates because updates are only requested once
 * it has found a provider name.
 */
package com.melletra.example.app.SecurityManager;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.melletra.android.locationmanager.MelletraGeofencingLocationListener;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

public class PolicyGeofencingSecure implements IMapPolicy.IGeofencing {
    private static final String TAG = "PolicyGeofencingSecure";
    private static final boolean ENABLE_DEBUG = false;
    /**
     * While true, any mock-location setting other than "0" marks the device out of bounds, both in
     * init and on every location update.
     */
    private static final boolean DISABLE_MOCK_PROVIDERS = true;

    // current bounds
    private Location mTopLeft;
    private Location mBottomRight;

    /**
     * Used by the listener to read settings and to call the out-of-bounds handler; each
     * requestUpdates call replaces it.
     */
    private Context mCtx;
    /**
     * Shared by init, the listener callbacks, reset and isGeofencingOutOfBounds; a value set by
     * provider loss stays until reset or the next location update recomputes it.
     */
    private boolean mOutofBounds = false;
    private String mLocationProvider = null;
    private LocationManager mLocationManager = null;
    /**
     * Meters, used both as the worst fix accuracy accepted and as the tolerance past the rectangle
     * edges; 0 turns off the fix-accuracy test and leaves no tolerance.
     */
    private float mAccuracy = 0;

    /**
     * Run on each in-bounds location update; removeUpdates clears it.
     */
    private Runnable mInBoundsCallback = null;
    
    PolicyGeofencingSecure() {
        debugLog("Entering PolicyGeofencingSecure() constructor");
    }
    
    private static void debugLog(String s) {
        if(ENABLE_DEBUG) {
            Log.d(TAG, s);
        } 
    }

    /**
     * Latitude must lie between bottomRightLoc (south) and topLeftLoc (north), and longitude
     * between topLeftLoc (west) and bottomRightLoc (east); a point outside a range still passes if
     * its distance to the crossed edge is at most accuracy, e.g. with accuracy 50 a point 30 m
     * north of the top edge passes and one 80 m north fails.
     */
    public static boolean isLocationWithinBounds(Location currentLoc, Location topLeftLoc, Location bottomRightLoc, float accuracy) {


        double bottomLeftX = bottomRightLoc.getLatitude();
        double topLeftX =    topLeftLoc.getLatitude();
        double topLeftY     = topLeftLoc.getLongitude();
        double bottomRightY = bottomRightLoc.getLongitude();
        double currentLocY = currentLoc.getLongitude();
        double currentLocX = currentLoc.getLatitude();

        debugLog("Entering isLocationWithinBounds()");
        
        printLoc("topLeft: ", topLeftLoc);
        printLoc("bottomRight: ", bottomRightLoc);

        printLoc("Current location: ", currentLoc);
        
        // check in range by latittude
        if( (bottomLeftX > currentLocX) || (topLeftX < currentLocX) ) {
            // Copies the fix and moves only its latitude onto the crossed edge, so distanceTo
            // measures just the north-south overshoot.
            Location tmpLoc = new Location(currentLoc);
            tmpLoc.setLongitude(currentLoc.getLongitude());
            tmpLoc.setLatitude( (bottomLeftX > currentLocX) ? bottomLeftX : topLeftX);  // if current !> bottom then it is less than top

            if(currentLoc.distanceTo(tmpLoc) > accuracy) {

                debugLog("False #1");
                return false;
            }
        }

        // check in range by longitude
        if( (topLeftY > currentLocY) || (bottomRightY < currentLocY) ) {
            // Same as above for longitude: only the east-west overshoot is measured.
            Location tmpLoc = new Location(currentLoc);
            tmpLoc.setLongitude((topLeftY > currentLocY) ? topLeftY : bottomRightY);
            tmpLoc.setLatitude(currentLoc.getLatitude());

            if(currentLoc.distanceTo(tmpLoc) > accuracy) {

                debugLog("False #2");
                return false;
            }
        }
        
        debugLog("true !!!!!");
        return true;
    }

    private static void printLoc(String desc, Location loc) {

        debugLog(desc + " Lat: " + String.valueOf(loc.getLatitude()));
        debugLog(desc + " Lon: " + String.valueOf(loc.getLongitude()));

    }

    @Override
    public void init(Context ctx) {
        debugLog("Entering init()");
        
        Criteria criteria;
        
        // When the policy is off nothing is set up, and the other methods also skip their work.
        if( MapVersionProvider.hasPolicyGeofencing() ) { 
            debugLog("init() - policy is in effect");
            mLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            criteria = new Criteria();
        
            if(DISABLE_MOCK_PROVIDERS) {
                debugLog("init() - DISABLE_MOCK_PROVIDERS");
                // A mock-location setting other than "0" marks the device out of bounds at once,
                // before any location update arrives.
                if (!Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0")) {
                    // mock location enabled!
                    debugLog("init() - DISABLE_MOCK_PROVIDERS - setting mOutofBound = true");
                    mOutofBounds = true;
                }
            
            }
            
            if(mLocationManager != null) {
                // Get the best provider given the criteria
                mLocationProvider = mLocationManager.getBestProvider( criteria, false);
                debugLog("mLocationManager != null - got provider: " + mLocationProvider + " !!!!!!!!!!!!!!!");
                
            }
        
            // If mLocationManager was null, mLocationProvider is still null, so the short-circuit
            // avoids dereferencing the manager.
            if( (mLocationProvider == null) || !mLocationManager.isProviderEnabled(mLocationProvider) ) {
                debugLog("mLocationManager == null - setting mOutofBounds = true");
                mOutofBounds = true;
            }
        
            mCtx = ctx;
            Location topLeft     = new Location(mLocationProvider);
            printLoc("Current Loc topleft: ", topLeft);
            Location bottomRight = new Location(mLocationProvider);
            printLoc("Current loc bootmRight: ", bottomRight);
        
            double[] topLeftLoc       = MapVersionProvider.getGeofencingTopLeftPoint();
            double[] bottomRightLoc   = MapVersionProvider.getGeofencingBottomRightPoint();
        
            // The arrays are read as [latitude, longitude].
            topLeft.setLatitude( topLeftLoc[0] );
            topLeft.setLongitude( topLeftLoc[1] );

            bottomRight.setLatitude( bottomRightLoc[0] );
            bottomRight.setLongitude( bottomRightLoc[1] );

            mAccuracy = MapVersionProvider.getGeofencingAccuracy();


            // setup original bounds
            setBounds(topLeft, bottomRight);
        } // policy in effect
    }
    
    // re-evaluates the geofence on every location or provider change
    private  LocationListener mLocationListener = new MelletraGeofencingLocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // A new location update is received.
            debugLog("Entering MelletraGeofencingLocationListener().onLocationChanged() !!!!!!!!");
            // Recomputed from scratch on each fix: with mAccuracy 50, a fix reporting 80 m
            // accuracy is out of bounds even inside the rectangle.
            mOutofBounds = (mAccuracy == 0) ? false : (mAccuracy < location.getAccuracy());
            
            // Now check whether the location is in the geofenced area
            mOutofBounds |=  !isLocationWithinBounds(location, mTopLeft, mBottomRight, mAccuracy);
            
            if(DISABLE_MOCK_PROVIDERS) {
                if (!Settings.Secure.getString(mCtx.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0")) {
                    // mock location enabled!
                    debugLog("onLocationChanged(0 setting out of bounds to true");
                    mOutofBounds = true;
                }
            }
            
            // The handler runs on every out-of-bounds update, and the callback on every in-bounds
            // one, not only when the state changes.
            if(mOutofBounds) {  // needs handled
                debugLog("onLocationChanged() calling handler");
                SecureActivityManager.handleGeofencingOutOfBounds(mCtx);
            }
            else if (mInBoundsCallback != null) {
                debugLog("onLocationChanged() Calling InBounds CallBack");
                mInBoundsCallback.run();
            }
        }

        @Override
        public void onProviderDisabled(String param1) {
            debugLog("onProviderDisabled() !!!!!!!!!!!!!! setting out of bounds to true");
            // The flag stays set until reset or the next location update recomputes it.
            mOutofBounds = true;
            SecureActivityManager.handleGeofencingOutOfBounds(mCtx);
        }

        @Override
        public void onProviderEnabled(String param1) {
            debugLog("Entering onProviderEnabled() !!!!!!!!!!!");
        }

        @Override
        public void onStatusChanged(String param1, int status, Bundle param2) {
            debugLog("Entering onStatusChanged() !!!!!!!!!!!");
            switch(status) {
                case LocationProvider.AVAILABLE:
                    debugLog("onStatusChanged() - AVAILABLE");
                    break;

                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                case LocationProvider.OUT_OF_SERVICE:
                    debugLog("onStatusChanged() setting out of bounds to true");
                    // Temporary loss is treated the same as leaving the fence.
                    mOutofBounds = true;
                    SecureActivityManager.handleGeofencingOutOfBounds(mCtx);
                    break;
            }
        }  
    };
    
    @Override
    public boolean isGeofencingOutOfBounds(Context ctx) {
        boolean returnValue;
        debugLog("Entering isGeofencingOutOfBounds()");
        if( MapVersionProvider.hasPolicyGeofencing() ) {
            debugLog("isGeofencingOutOfBounds() - returning: " + mOutofBounds);
            returnValue = mOutofBounds;
        }
        else {
            debugLog("isGeofencingOutOfBounds() - returning: flase");
            returnValue = false;
        }
        
        return returnValue;
    }

    @Override
    public void removeUpdates() {
        if( MapVersionProvider.hasPolicyGeofencing() ) {   
            // Removal happens only when init found a provider, the same condition under which
            // requestUpdates registered the listener.
            if( (mLocationProvider != null) && (mLocationListener != null) ) {
                debugLog("removeUpdates() - removing now");
                mLocationManager.removeUpdates(mLocationListener);
            }

            // Cleared so a later requestUpdates(ctx) without a callback does not run the old one.
            mInBoundsCallback = null;
       }
    }

    @Override
    public void requestUpdates(Context ctx) {
        debugLog("Entering requestUpdates()");
        if( MapVersionProvider.hasPolicyGeofencing() ) {   
            mCtx = ctx;
            
            if( (mLocationProvider != null) && (mLocationListener != null) ) {
                debugLog("requestUpdates() - requesting now with object.Hash(): " + mLocationListener.hashCode() );
                debugLog("mLocationListener class: " + mLocationListener.getClass().getName() );
                debugLog("mLocationProvider: " + mLocationProvider );
                // Registers with both GPS and network regardless of which provider init picked,
                // with a 5000 ms minimum interval and no minimum distance.
                mLocationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER,
                                                        5000L, 0, mLocationListener);
                mLocationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER,
                        5000L, 0, mLocationListener);
            }
        }
    }

    @Override
    public void requestUpdates(Context ctx, Runnable inBoundsCallback) {
        debugLog("Entering requestUpdates() - with callback");
        if( MapVersionProvider.hasPolicyGeofencing() ) {   
            mCtx = ctx;
            // Stored before registering so the first in-bounds update can run it.
            mInBoundsCallback = inBoundsCallback;
            
            if( (mLocationProvider != null) && (mLocationListener != null) ) {
                debugLog("requestUpdates() - with callback - doing request now with object.hash(): " + mLocationListener.hashCode() );
                debugLog("mLocationListener class: " + mLocationListener.getClass().getName());
                debugLog("mLocationProvider: " + mLocationProvider);
                mLocationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER,
                                                            5000L, 0, mLocationListener);
                mLocationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER,
                                                            5000L, 0, mLocationListener);
            }
        }
    }

    @Override
    public void reset() {
        // Only clears the flag; the next location update, provider disable or status change may
        // set it again.
        mOutofBounds = false;
    }
    
    /**
     * init supplies the first rectangle; a later call changes the bounds used from the next
     * location update on.
     */
    public void setBounds(Location topLeft, Location bottomRight) {
        mBottomRight = bottomRight;
        mTopLeft = topLeft;
    }
}
