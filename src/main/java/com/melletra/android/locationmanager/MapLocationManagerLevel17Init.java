package com.melletra.android.locationmanager;

import android.content.Context;
import android.location.ILocationManager;
import android.location.LocationManager;

import com.melletra.commons.reflect.MelletraReflectException;
import com.melletra.commons.reflect.Reflect;
import com.melletra.example.app.SecurityManager.ILocationManagerInit;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class MapLocationManagerLevel17Init implements ILocationManagerInit
{
    private static final boolean ENABLE_DEBUG = false;
    private static final String TAG = "XXXXXXXXXXXXX - MapLocationManagerLevel17Init";

    // Debug logging is disabled for this class
    public static void debugLog(String in_debugMsg)
    {
    }

    /**
     * Must run before setup reads the fetcher caches. Until the service has been requested once,
     * the cache may hold no LocationManager, and the lookups below then throw.
     */
    private void ensureAndroidLocationManager(Context in_context)
    {
        // Request the location service once so that it is created and cached by the context
        in_context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Reads the static ContextImpl.SYSTEM_SERVICE_MAP. It throws unless the stored value is a
     * HashMap, so a null field or a different map type also ends in MelletraReflectException.
     */
    public static HashMap getContextImplSystemServiceStaticHashMap() throws MelletraReflectException
    {
        Class clzContextImpl = Reflect.getClassForName("android.app.ContextImpl");
        Field systemServiceStaticField = Reflect.getStaticField(clzContextImpl, "SYSTEM_SERVICE_MAP");
        Object obj = Reflect.getFieldObject(null, systemServiceStaticField);
        if (obj instanceof HashMap)
            return (HashMap) obj;
        throw new MelletraReflectException("getContextImplSystemServiceStaticHashMap() failed on check for value instanceof HashMap");
    }

    public static boolean isJellyBeanIsh(Object in_systemServicesLocationServiceObj) throws MelletraReflectException
    {
        // Jellybean-like platforms register the location service as a ContextImpl.ServiceFetcher
        //  that is not a ContextImpl.StaticServiceFetcher.

        Class clzServiceFetcherClass = Reflect.getClassForName("android.app.ContextImpl$ServiceFetcher");
        Class clzStaticServiceFetcherClass = Reflect.getClassForName("android.app.ContextImpl$StaticServiceFetcher");

        // True only for a ServiceFetcher that is not a StaticServiceFetcher. That is the case
        // where the instance sits in the per-context mServiceCache list instead of in
        // mCachedInstance.
        boolean result = clzServiceFetcherClass.isInstance(in_systemServicesLocationServiceObj) && !clzStaticServiceFetcherClass.isInstance(in_systemServicesLocationServiceObj);
        if (result)
            debugLog("This platform is Jellybeanish!!!");
        else
            debugLog("This platform is Not!!! Jellybeanish");

        return result;
    }

    // Attempt to clear the ContextImpl.StaticServiceFetcher object cached LocationManager object
    public static void clearStaticServiceFetcherCachedLocationManagerInstance(Object in_systemServicesLocationServiceObj) throws MelletraReflectException
    {
        // Non jellybean classes
        Class clzStaticServiceFetcherClass = Reflect.getClassForName("android.app.ContextImpl$StaticServiceFetcher");
        // The argument must be a StaticServiceFetcher instance for the field write below to apply.
        Field staticServiceFetcherCachedInstanceField = Reflect.getNonStaticField(clzStaticServiceFetcherClass, "mCachedInstance");

        // Force mCachedInstance to null in the ContextImpl.StaticServiceFetcher object
        Reflect.setFieldObject(in_systemServicesLocationServiceObj, staticServiceFetcherCachedInstanceField, null);
    }

    // in jellybean the LocationManager cached in through the ArrayList mServiceCache, (ContextImpl)Base and ServiceFetcher.mContextCacheIndex
    public static LocationManager getNonStaticServiceFetcherCachedLocationManagerInstance(Context in_context, Object in_systemServicesLocationServiceObj) throws MelletraReflectException
    {
        debugLog("Entering our jellybeangetNonStaticServiceFetcherCachedLocationManagerInstance()");
        Class clzServiceFetcherClass = Reflect.getClassForName("android.app.ContextImpl$ServiceFetcher");
        Field mServiceCacheIndexField = Reflect.getNonStaticField(clzServiceFetcherClass, "mContextCacheIndex");
        // This index is the slot for this service in the context's mServiceCache list.
        int mServiceCacheIndex = Reflect.getFieldInt(clzServiceFetcherClass.cast(in_systemServicesLocationServiceObj), mServiceCacheIndexField);
        debugLog("Got Field: " + mServiceCacheIndexField.getName());

        Class clzContextImpl = Reflect.getClassForName("android.app.ContextImpl");
        Field mContexImpllServiceCacheField = Reflect.getNonStaticField(clzContextImpl, "mServiceCache");
        debugLog("Got Field: " + mContexImpllServiceCacheField.getName());

        // As we get to (ContexImplBase) through ContextWrapper the context should be of ContextWrapper.  Cast and get(mBase)
        Class clzContextWrapper = Reflect.getClassForName("android.content.ContextWrapper");
        Field mBaseContextField = Reflect.getNonStaticField(clzContextWrapper, "mBase");

        // in_context must be a ContextWrapper; otherwise Class.cast throws ClassCastException, not
        // MelletraReflectException.
        Object objContextImpl = Reflect.getFieldObject(clzContextWrapper.cast(in_context), mBaseContextField);
        if (objContextImpl == null)
            debugLog("Got null for the object for our ContextImpl");
        if (clzContextImpl.isInstance(objContextImpl))
        {
            // objContextImpl is of type ContextImpl
            debugLog("We got our ContextImpl mBase object from the ContextWrapper");
            Object objArrayList = Reflect.getFieldObject(objContextImpl, mContexImpllServiceCacheField);
            if (objArrayList == null)
                debugLog("Got null for the object for our ArrayList");
            if (objArrayList instanceof ArrayList)
            {
                debugLog("Got our mServiceCache array list - Must be jellybean !!!");
                // objArrayList is of type ArrayList
                Object objLocationManagerObj = ((ArrayList) objArrayList).get(mServiceCacheIndex);
                if (objLocationManagerObj instanceof LocationManager)
                {
                    debugLog("Returning LocationManager instance fromgetNonStaticServiceFetcherCachedLocationManagerInstance()for Must be JellyBean !!!!");
                    // objLocationManagerObj is of type LocationManager
                    return (LocationManager) objLocationManagerObj;
                }
            }
        }

        // Reached when mBase is not a ContextImpl, the cache is not an ArrayList, or the slot
        // holds no LocationManager.
        throw new MelletraReflectException("getNonStaticServiceFetcherCachedLocationManagerInstance() failed to get JellyBeanish LocationManager");
    }

    // Non jellybean platforms cache the LocationManager in ContextImpl.StaticServiceFetcher.mCachedInstance
    public static LocationManager getStaticServiceFetcherCachedLocationManagerInstance(Object in_systemServicesLocationServiceObj) throws MelletraReflectException
    {
        // Non jellybean classes
        Class clzStaticServiceFetcherClass = Reflect.getClassForName("android.app.ContextImpl$StaticServiceFetcher");

        // Access to private field: StaticServiceFetcher.mCachedInstance
        Field staticServiceFetcherCachedInstanceField = Reflect.getNonStaticField(clzStaticServiceFetcherClass, "mCachedInstance");

        // Get the object directly without calling ContextImpl.StaticServiceFetcher.getService()
        Object yidLocationServiceObject = Reflect.getFieldObject(clzStaticServiceFetcherClass.cast(in_systemServicesLocationServiceObj), staticServiceFetcherCachedInstanceField);
        // A null mCachedInstance fails this check, so an uncached service throws instead of
        // returning null.
        if (yidLocationServiceObject instanceof LocationManager)
            return (LocationManager) yidLocationServiceObject;

        throw new MelletraReflectException("getStaticServiceFetcherCachedLocationManagerInstance() failed on check for obj instanceof LocationManager");
    }

    @Override
    public void setup(Context in_context) throws MelletraReflectException
    {
        // Populates the fetcher cache that both lookup paths below read.
        ensureAndroidLocationManager(in_context);

        // Get the static system services map - ContextImpl.SYSTEM_SERVICE_MAP
        HashMap systemServicesHM = getContextImplSystemServiceStaticHashMap();  // <- ContextImpl.SYSTEM_SERVICE_MAP (Map: <String, ContextImpl.ServiceFetcher>)
        Object systemServicesLocationServiceObj = systemServicesHM.get(Context.LOCATION_SERVICE);  // <- ContextImpl.ServiceFetcher or ContextImpl.StaticServiceFetcher
        // A missing map entry is reported here so the fetcher checks never see null.
        if (systemServicesLocationServiceObj == null)
            throw new MelletraReflectException("LOCATION_SERVICE unavailable");

        LocationManager yidLocationManager = null;

        if (isJellyBeanIsh(systemServicesLocationServiceObj))
        {
            debugLog("We're calling our jellybeanish code !!!!!!");
            yidLocationManager = getNonStaticServiceFetcherCachedLocationManagerInstance(in_context, systemServicesLocationServiceObj);
        }
        else
        {
            debugLog("We're calling our non jellybeanish code");
            yidLocationManager = getStaticServiceFetcherCachedLocationManagerInstance(systemServicesLocationServiceObj);
        }

        // The existing service has to be read before the replacement below, so the new binder
        // wraps the original service instead of itself.
        ILocationManager ilm = MapLocationManagerCommon.getLocationManagerService(yidLocationManager);

        debugLog("We are level 17 - creating MapLocationManagerLevel17Binder");
        MapLocationManagerLevel17Binder mapLocationManagerLevel17Binder = new MapLocationManagerLevel17Binder(ilm);
        MapLocationManagerCommon.replaceLocationManagerService(yidLocationManager, mapLocationManagerLevel17Binder);

        // The same binder instance is also handed on here, so both hooks forward to one wrapper.
        MapLocationManager23Init.setServiceManagerLocationManagerBinder(mapLocationManagerLevel17Binder);
        debugLog("MapLocationManagerLevel17Init.setup() - success !!!!!!!!!!!! ");
    }
}
