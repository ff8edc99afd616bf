package com.melletra.android.locationmanager;

import android.content.Context;
import android.location.ILocationManager;
import android.location.LocationManager;
import android.util.Log;

import com.melletra.commons.reflect.MelletraReflectException;
import com.melletra.commons.reflect.Reflect;
import com.melletra.example.app.SecurityManager.ILocationManagerInit;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Installs a wrapping ILocationManager into the LocationManager that ContextImpl caches for
 * LOCATION_SERVICE. Every framework member is reached by name through reflection, so a renamed or
 * missing field makes setup throw MelletraReflectException.
 */
public class MapLocationManager40Init implements ILocationManagerInit {
	private final static String TAG = "MapLocationManager40Init";
	private final static boolean ENABLE_DEBUG = false;

	/**
	 * Nulls the fetcher's mCachedInstance so the next getSystemService call builds a new
	 * LocationManager. The fetcher must be a StaticServiceFetcher.
	 */
	public static void clearStaticServiceFetcherCachedLocationManagerInstance(
			Object fetcher) throws MelletraReflectException {
		// we'll force a re-creation of the LocationManager
		Class<?> clazz = Reflect
				.getClassForName("android.app.ContextImpl$StaticServiceFetcher");
		Field field = Reflect.getNonStaticField(clazz, "mCachedInstance");
		Reflect.setFieldObject(fetcher, field, null);
	}

	/**
	 * ENABLE_DEBUG is a compile-time false, so nothing is logged unless the constant is changed.
	 * The message strings are still built by callers.
	 */
	public static void debugLog(String message) {
		if (ENABLE_DEBUG) {
			Log.d(TAG, message);
		}
	}

	/**
	 * Called only for its side effect of making ContextImpl create and cache the LocationManager;
	 * the returned manager is ignored.
	 */
	private void ensureAndroidLocationManager(Context ctx) {
		ctx.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Throws rather than returning null when the static field is null or not a HashMap, so callers
	 * need no null check.
	 */
	public static HashMap getContextImplSystemServiceStaticHashMap()
			throws MelletraReflectException {
		Class<?> clazz = Reflect.getClassForName("android.app.ContextImpl");
		Field field = Reflect.getStaticField(clazz, "SYSTEM_SERVICE_MAP");
		Object obj = Reflect.getFieldObject(null, field);
		if (obj instanceof HashMap) {
			return (HashMap) obj;
		} else {
			throw new MelletraReflectException(
					"getContextImplSystemServiceStaticHashMap() failed on check for value instanceof HashMap");
		}
	}

	/**
	 * The per-context cache lives in the ContextImpl reached through the ContextWrapper's mBase.
	 * ctx must therefore be a ContextWrapper, such as an Application or Activity, or the cast
	 * throws ClassCastException.
	 */
	public static LocationManager getNonStaticServiceFetcherCachedLocationManagerInstance(
			Context ctx, Object fetcher) throws MelletraReflectException {
		/*
		 * 1) query the mContextCacheIndex from the ContextImpl$ServiceFetcher
		 * instance 2) query the mServiceCache from the ContextImpl instance 3)
		 * get the Object from the mServiceCache (index fetcher) 4) return
		 * Object, or through an exception
		 */

		debugLog("Entering our jellybeangetNonStaticServiceFetcherCachedLocationManagerInstance()");
		Class<?> clazz = Reflect
				.getClassForName("android.app.ContextImpl$ServiceFetcher");
		Field field = Reflect.getNonStaticField(clazz, "mContextCacheIndex");
		// This fetcher's slot index in a ContextImpl's mServiceCache list.
		int contextCacheIndex = Reflect.getFieldInt(clazz.cast(fetcher), field);
		debugLog("Got Field: " + field.getName());

		Class<?> contextImplClass = Reflect.getClassForName("android.app.ContextImpl");
		Field serviceCacheField = Reflect.getNonStaticField(contextImplClass, "mServiceCache");
		debugLog("Got Field: " + serviceCacheField.getName());
		
		Class<?> contextWrapperClass = Reflect.getClassForName("android.content.ContextWrapper");
		Field baseField = Reflect.getNonStaticField(contextWrapperClass, "mBase");
		Object contextImpl = Reflect.getFieldObject(contextWrapperClass.cast(ctx), baseField);

		if (contextImpl==null)
		{
			debugLog("Got null for the object for our ContextImpl");
		}
		
		if (contextImplClass.isInstance(contextImpl))
		{
			debugLog("We got our ContextImpl mBase object from the ContextWrapper");
			
			Object serviceCache = Reflect.getFieldObject(contextImpl, serviceCacheField);

			if (serviceCache==null)
			{
				debugLog("Got null for the object for our ArrayList");
			}

			// An index past the end of the list throws IndexOutOfBoundsException, not
			// MelletraReflectException.
			if (serviceCache instanceof ArrayList) {
				debugLog("Got our mServiceCache array list - Must be jellybean !!!");

				//retrieving the instance from the cache-index from our ServiceFetcher that we were passed in the function
				Object result = ((ArrayList) serviceCache).get(contextCacheIndex); // <=== our LocationManager instance
								
				if (result instanceof LocationManager) {
					debugLog("Returning LocationManager instance fromgetNonStaticServiceFetcherCachedLocationManagerInstance()for Must be JellyBean !!!!");
					return (LocationManager) result;
				}
				
			}
		}
		
		// Reached when mBase is null or not a ContextImpl, when the cache is not an ArrayList, or
		// when the slot holds no LocationManager (including an empty slot).
		throw new MelletraReflectException(
							"getNonStaticServiceFetcherCachedLocationManagerInstance() failed to get JellyBeanish LocationManager");
		
	}

	public static LocationManager getStaticServiceFetcherCachedLocationManagerInstance(
			Object fetcher) throws MelletraReflectException {
		Class<?> clazz = Reflect
				.getClassForName("android.app.ContextImpl$StaticServiceFetcher");
		Field field = Reflect.getNonStaticField(clazz, "mCachedInstance");
		Object obj = Reflect.getFieldObject(clazz.cast(fetcher), field);
		if (obj instanceof LocationManager) {
			return ((LocationManager) obj);
		} else {
			throw new MelletraReflectException(
					"getStaticServiceFetcherCachedLocationManagerInstance() failed on check for obj instanceof LocationManager");
		}
		
		
	}

	/**
	 * A ServiceFetcher that is not a StaticServiceFetcher selects the per-context cache path. A
	 * StaticServiceFetcher, any other object or null returns false.
	 */
	public static boolean isJellyBeanIsh(Object fetcher) throws MelletraReflectException
	{
		boolean returnVal;
		
		Class<?> clazz = Reflect.getClassForName("android.app.ContextImpl$ServiceFetcher");
		Class<?> staticServiceFetcherClass = Reflect.getClassForName("android.app.ContextImpl$StaticServiceFetcher");
		
		//if the fetcher is a base instance of ServiceFetcher and not an implied instance of StaticServiceFetcher
		if ((clazz.isInstance(fetcher)) && (!staticServiceFetcherClass.isInstance(fetcher)) )
		{
			debugLog("This platform is Jellybeanish!!!");
			returnVal = true;
		}
		else
		{
			debugLog("This platform is Not!!! Jellybeanish");
			returnVal = false;
		}
		
		return returnVal;
	}
	
	/**
	 * Order matters. The cache is filled first, then the cached manager is located, then its
	 * current mService is wrapped and replaced. Replacing first would lose the binder that the
	 * wrapper delegates to.
	 */
	@Override
	public void setup(Context ctx) throws MelletraReflectException {

		ensureAndroidLocationManager(ctx);
		// ensure android is aware of the location manager, will populate static
		// with fetcher
		HashMap map = getContextImplSystemServiceStaticHashMap();

		// locate the LOCATION_SERVICE fetcher in the static HashMap
		Object fetcher = map.get(Context.LOCATION_SERVICE);

		// The map holds no fetcher registered under LOCATION_SERVICE.
		if (null == fetcher) {
			throw new MelletraReflectException(
					"LOCATION_SERVICE unavailable");
		}

		LocationManager lm = null;
		
		if (isJellyBeanIsh(fetcher))
		{
			debugLog("We're calling our jellybeanish code !!!!!!");			
			lm = getNonStaticServiceFetcherCachedLocationManagerInstance(ctx, fetcher);
		}
		else
		{
			debugLog("We're calling our non jellybeanish code");
			lm = getStaticServiceFetcherCachedLocationManagerInstance(fetcher);
		}
		
		// manipulate the LocationManager into providing our binder as the
		// IBinder to hand
		// back when Android tries to bind to it.
		// fetch android's native ILocationManager from instance stored in the
		// LocationManager
		ILocationManager nativeLocationManagerBinder = MapLocationManagerCommon
				.getLocationManagerService(lm);
		
		// place our custom ILocationManager in to the LocationManager
		MapLocationManager23Binder locationManagerBinder = new MapLocationManager23Binder(
				nativeLocationManagerBinder);
		
		// Only this cached instance is changed. A LocationManager held in any other cache keeps
		// the platform service.
		MapLocationManagerCommon.replaceLocationManagerService(lm,
				locationManagerBinder);

		// set our location manager in position to return properly in ServiceManager.java
		MapLocationManager23Init.setServiceManagerLocationManagerBinder(locationManagerBinder);
		
		debugLog("MapLocationManager40Init.setup() - success !!!!!!!!!!!! ");

	}

}
