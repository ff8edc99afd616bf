package com.melletra.android.locationmanager;

import android.location.ILocationManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.melletra.commons.reflect.MelletraReflectException;
import com.melletra.commons.reflect.Reflect;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Reflection helpers for LocationManager's private mService field, the ILocationManager that the
 * manager calls into.
 */
public class MapLocationManagerCommon {

    /**
     * The parameter is a LocationManager instance despite its name; its mService becomes null.
     */
    public static void clearLocationManagerService(LocationManager clazz)
                                                        throws MelletraReflectException {
        Class<?> clazz_locman = Reflect.getClassForName("android.location.LocationManager");

        Field field_loc_man_mService = Reflect.getNonStaticField(clazz_locman, "mService");
        Reflect.setFieldObject(clazz, field_loc_man_mService, null);
    }

    /**
     * Returns the current mService and throws if it is null or not an ILocationManager. The
     * sLocationListeners read only logs whether that map is empty and does not affect the result.
     */
    public static ILocationManager getLocationManagerService(LocationManager lm) throws MelletraReflectException {
        // fetch android's native ILocationManager from instance stored in the LocationManager
        Class<?> clazzLocMan = Reflect.getClassForName("android.location.LocationManager");

        
        //create a reference to the mListeners field
        Field field_loc_man_mListeners = Reflect.getStaticField(clazzLocMan, "sLocationListeners");
        
        //grab the value held in the field
        Object ref_obj_locman_mListeners = Reflect.getFieldObject(lm, field_loc_man_mListeners);
        
        
        if (ref_obj_locman_mListeners instanceof Map)
        {
        	Map hash_obj_locman_mListeners = (Map) ref_obj_locman_mListeners;
        	
        	if (hash_obj_locman_mListeners.isEmpty())
        	{
                Log.d("XXXXXXXXXXXXXXX", "Our HashMap is EMPTY!!");        		
        	}
        	else
        	{
                Log.d("XXXXXXXXXXXXXXX", "Our HashMap is NOT !!!!! EMPTY!!");
        	}
        
        }
        Field field_loc_man_mService = Reflect.getNonStaticField(clazzLocMan, "mService");
        Object obj = Reflect.getFieldObject(lm, field_loc_man_mService);
        if (obj instanceof ILocationManager) {
            return (ILocationManager)obj;
        } else {
            throw(new MelletraReflectException("getLocationManagerServcie() failed on check for: obj instanceof ILocationManager"));
        }
    }

    public static void listen(TelephonyManager tm, PhoneStateListener listener, int flags) {
        // intentionally a no-op
    }

    /**
     * The previous mService is not kept here. Callers that need to delegate must fetch it first
     * with getLocationManagerService.
     */
    public static void replaceLocationManagerService(LocationManager lm, ILocationManager locationManagerBinder)
                                                                    throws MelletraReflectException {
        Class<?> clazzLocMan = Reflect.getClassForName("android.location.LocationManager");
        Field field_loc_man_mService = Reflect.getNonStaticField(clazzLocMan, "mService");
        Reflect.setFieldObject(lm, field_loc_man_mService, locationManagerBinder);
    }

    public static void startScan(WifiManager wifi) {
        // intentionally a no-op
    }


}
