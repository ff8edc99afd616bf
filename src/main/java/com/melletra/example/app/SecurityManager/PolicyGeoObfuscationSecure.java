package com.melletra.example.app.SecurityManager;

import android.content.Context;
import android.os.Build;

class PolicyGeoObfuscationSecure implements IMapPolicy.IGeoObfuscation {
    /**
     * Static, so shared by all instances: once any instance's setup succeeds, init on every
     * instance skips setup.
     */
    private static boolean mNeedsInit = true;
    private static final boolean ENABLE_DEBUG = false;


    private final static String TAG = "XXXXXXXXXXXXXXXXX - PolicyGeoObfuscationSecure";
    private static final int LEVEL_17 = 17;
    private static final int HONEYCOMB = 11;
    private static final int FROYO = 8;
    private static final int GINGERBREAD = 9;
    private static final String MAP_LOCATION_MANAGER_FROYO_GINGERBREAD = "com.melletra.android.locationmanager.MapLocationManager23Init";
    private static final String MAP_LOCATION_MANAGER_ICS = "com.melletra.android.locationmanager.MapLocationManager40Init";
    private static final String MAP_LOCATION_MANAGER_LEVEL_17 = "com.melletra.android.locationmanager.MapLocationManagerLevel17Init";

    /**
     * The body is empty, so every debug message passed here is discarded.
     */
    public void debugLog( final String msg) {
    }

    /**
     * Retrieve the correct class name of the ILocationManagerInit to support the targeted android version
     * @return the ILocationManagerInit class to load (interface)
     */
    private String getMapLocationManagerInitClassName() {
        String className = null;
        debugLog("Build.VERSION.SDK_INT: " + String.valueOf(Build.VERSION.SDK_INT));

        // SDK exactly 17 gives the Level17 class, and 11 through 16 give the ICS class. Everything
        // else, below 11 or above 17, gives the Froyo/Gingerbread class; for example, SDK 21 takes
        // the last branch.
        if (Build.VERSION.SDK_INT == LEVEL_17) {
            debugLog("Returning LEVEL 17 loation manager class");
            className = MAP_LOCATION_MANAGER_LEVEL_17;
        } else if ((Build.VERSION.SDK_INT >= HONEYCOMB) && (Build.VERSION.SDK_INT < 17)) {
            debugLog("Returning ICS loation manager class");
            className = MAP_LOCATION_MANAGER_ICS;
        }
        else {
            debugLog("Returning Froyo Gingerbread loation manager class");
            className = MAP_LOCATION_MANAGER_FROYO_GINGERBREAD;
        }
        return className;
    }

    @Override
    public void init(Context context) throws Exception {
        debugLog("Entering PolicyGeoObfuscationSecure.init()");
        if (mNeedsInit) {
            debugLog("We need initialization!! Retrieving the correct class of ILocationManagerInit upon which to call setup()");
            // Class.forName throws if the class is absent, newInstance needs an accessible
            // no-argument constructor, and the cast throws if the class is not an
            // ILocationManagerInit. Any of these failures leaves mNeedsInit true.
            Class clazz = Class.forName(getMapLocationManagerInitClassName());
            ILocationManagerInit manager = (ILocationManagerInit) clazz.newInstance();

            if (null != manager) {
                debugLog("Got manager: "+manager.getClass().getName());
                manager.setup(context);
                debugLog("Seems our location manager was properly set up!!!!!!!!!!!!!");
                // Set only after setup returns, so an exception from setup leaves initialization
                // to be retried.
                mNeedsInit=false;
            } else {
                debugLog("Failed to load LocationManagerInit");
                throw new Exception("Failed to load LocationManagerInit");
            }
        }
    }

    @Override
    public boolean isActive() {
        debugLog("Entering isActive()");
        return true;
    }

}
