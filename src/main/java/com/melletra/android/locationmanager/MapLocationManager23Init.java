package com.melletra.android.locationmanager;

import android.content.Context;
import android.location.ILocationManager;
import android.location.LocationManager;
import android.os.IBinder;

import com.melletra.commons.reflect.MelletraReflectException;
import com.melletra.commons.reflect.Reflect;
import com.melletra.example.app.SecurityManager.ILocationManagerInit;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Hooks location within this process. It wraps the ILocationManager behind the context's
 * LocationManager and registers the wrapper in ServiceManager's binder cache under the location
 * service name.
 */
public class MapLocationManager23Init
    implements
        ILocationManagerInit
{
    private static final boolean ENABLE_DEBUG = false;

    private static final String TAG = "XXXXXXXXXXXXXXXXXX - MapLocationManager23Init";

    // Name of the location service (android.content.Context.LOCATION_SERVICE)
    private static final String LOCATION_MANAGER = "location";

    /**
     * The field is static, hence the null target. With the field cleared, the next
     * getSystemService for location builds a new LocationManager.
     */
    public static void clearContextImplLocationManagerInst()
        throws
            MelletraReflectException
    {
        Class<?> contextImplClass = Reflect.getClassForName("android.app.ContextImpl");
        Field f = Reflect.getStaticField(contextImplClass,"sLocationManager");
        Reflect.setFieldObject(null, f, null);
    }

    public static void debugLog(String s)
    {
    }

    /**
     * This would force our Locationmanager instance to be instantiated
     *
     * @param c context used to look up the location service
     * @return the context's LocationManager; SDK 35 keeps one per context, not a static one
     */
    private LocationManager ensureAndroidLocationManager(Context c)
    {
        return (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Puts the given binder into android.os.ServiceManager.sCache for the location service,
     * or removes the entry when it is null.
     *
     * @param newBinder binder to cache, or null to remove
     * @return the previously cached binder
     * @throws MelletraReflectException
     */
    public static IBinder setServiceManagerLocationManagerBinder(IBinder newBinder)
        throws
            MelletraReflectException
    {

        IBinder oldBinder = null;

        Class<?> serviceManagerClass = Reflect.getClassForName("android.os.ServiceManager");
        Field field = Reflect.getStaticField(serviceManagerClass,"sCache");

        Object fieldValue = Reflect.getFieldObject(null, field);
        // If sCache is not a Map, nothing changes and null is returned, the same as when no
        // binder was cached.
        if (fieldValue instanceof Map<?, ?>) {

            Map<String,IBinder> sCache = (Map<String,IBinder>)fieldValue;
            // Read before any change, so the caller gets the binder that was replaced or removed.
            oldBinder = sCache.get(LOCATION_MANAGER);

            if (newBinder == null) {
                debugLog("Got our ServiceManager sCache field object - instnace of HashMap - LOCATION_MANAGER IBinder - Removing");
                sCache.remove(LOCATION_MANAGER);
            } else {                
                debugLog("Got our ServiceManager sCache field object - instnace of HashMap - LOCATION_MANAGER IBinder - Adding");
                sCache.put(LOCATION_MANAGER, newBinder);
            }
        }

        return oldBinder;
    }

    /**
     * Wraps the ILocationManager service of the context's LocationManager instance in a
     * MapLocationManager23Binder and puts it into android.os.ServiceManager.sCache.
     */
    @Override
    public void setup(Context c) throws MelletraReflectException
    {
        // Force the LocationManager (default implementation) to be instantiated.
        //
        LocationManager androidLocationManagerContextImplInst = ensureAndroidLocationManager(c);

        // lets get the ILocationManager instance used within it so we can pass it into our binder logic code
        //
        ILocationManager wExt = MapLocationManagerCommon.getLocationManagerService(androidLocationManagerContextImplInst);


        // create our bindler logic instance giving it the "real" android.location.ILocationManager
        // that sits underneath the context's LocationManager
        //
        MapLocationManager23Binder our23Binder = new MapLocationManager23Binder(wExt);


        // need to inject our MapLocationManager23Binder into place as the ILocationManager impl
        // that sits underneath the context's LocationManager instance
        //
        MapLocationManagerCommon.replaceLocationManagerService(androidLocationManagerContextImplInst, our23Binder);

        // put our binder into android.os.ServiceManager.sCache
        //
        setServiceManagerLocationManagerBinder(our23Binder);

        // Reached only if every reflective step succeeded, because each one throws on failure.
        debugLog("MapLocationManager23Init.setup() - success !!!!!!!!!!!! ");
    }
}
