package com.melletra.android.locationmanager;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.GeocoderParams;
import android.location.IGpsStatusListener;
import android.location.ILocationListener;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.melletra.commons.reflect.MelletraReflectException;
import com.melletra.commons.reflect.Reflect;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * ILocationManager wrapper that replaces the reported coordinates with the obfuscated ones.
 */
public class MapLocationManager23Binder implements ILocationManager, IBinder
{
    private static final boolean ENABLE_DEBUG = false;

    /**
     * The real location service. Every call not overridden here is forwarded to it, and the
     * reflective packageName overloads are invoked on it.
     */
    private ILocationManager mAndroid;

    private Context mContext;

    /**
     * Constructor
     *
     * @param androidServiceBinder the wrapped location manager service
     */
    public MapLocationManager23Binder(ILocationManager androidServiceBinder)
    {
        debugLog("Entering MapLocationManager23Binder()");

        mAndroid = androidServiceBinder;
    }

    /**
     * Swaps the mListener of the LocationManager.ListenerTransport behind the binder listener for
     * a MapLocationListener wrapper, so callbacks through that transport carry the replaced
     * coordinates. The transport object itself is returned, so the service still sees the caller's
     * own binder. Later removeUpdates calls with that binder still match.
     */
    private ILocationListener fixUpListener(ILocationListener listener) throws MelletraReflectException
    {
        Class<?> classLocationManager = Reflect.getClassForName("android.location.LocationManager");
        Class<?> classTransport = Reflect.getInnerClass(classLocationManager,"ListenerTransport");
        Field fListener = Reflect.getNonStaticField(classTransport.cast(listener).getClass(), "mListener");
        Object listenerObj = Reflect.getFieldObject(classTransport.cast(listener), fListener);

        debugLog("fixUpListener() rerieved lisetner Object hashCode(): " + listenerObj.hashCode());

        // Left unwrapped, so its callbacks get coordinates exactly as the service delivers them.
        if (listenerObj instanceof MelletraGeofencingLocationListener) {
            debugLog("Got our MelletraGeofencingLocationListener. Just let it pass through");
        } else if (listenerObj instanceof LocationListener) {
            debugLog("Got an instance of LocationListener. Let's fix it up now");
            LocationListener old = (LocationListener)listenerObj;
            MapLocationListener mapLocationListener = new MapLocationListener(old);

            // The wrapper is written into the transport rather than returned, so it applies to
            // every later callback through this transport.
            Reflect.setFieldObject(classTransport.cast(listener), fListener, mapLocationListener.listener);
            debugLog("returning our wrapped listener !!!!!!!!!!");
        } else {
            debugLog("Unknown listener instance retrieved from Transport in MapLocationManager23Binder");
            // Both request paths catch this and skip registration, so a listener of unknown type
            // never receives unmodified fixes.
            throw new MelletraReflectException();
        }

        return listener;
    }

    /**
     * Same lookup as fixUpListener, but it only reads the field.
     */
    private Object getListenerFromTransport(ILocationListener listener) throws MelletraReflectException
    {
        Class<?> classLocationManager = Reflect.getClassForName("android.location.LocationManager");
        Class<?> classTransport = Reflect.getInnerClass(classLocationManager,"ListenerTransport");
        Field fListener = Reflect.getNonStaticField(classTransport.cast(listener).getClass(), "mListener");
        return Reflect.getFieldObject(classTransport.cast(listener), fListener);
    }

    /**
     * Reports success without registering anything, so GPS status callbacks never reach the
     * caller.
     */
    public boolean addGpsStatusListener (IGpsStatusListener listener) throws RemoteException
    {
        debugLog("addGpsStatusListener() - we're blocking this for now");
        return true;
    }

    public void addProximityAlert (double latitude, double longitude, 
            float radius, long expiration,
            PendingIntent intent) throws RemoteException
    {
        debugLog("addProximityAlert()");

        // The caller's latitude and longitude are ignored. The alert is placed at the coordinates
        // from MapVersionProvider, with the caller's radius, expiration and intent.
        double lat = MapVersionProvider.getGeoObfuscationLatitude();
        double lon = MapVersionProvider.getGeoObfuscationLongitude();

        mAndroid.addProximityAlert(lat, lon, radius, expiration, intent);
    }

    // JellyBeanish version
    public void addProximityAlert(double latitude, double longitude, 
                                  float radius, long expiration,
                                  PendingIntent intent, String packageName) throws RemoteException
    {
        debugLog("addProximityAlert() - jellybeanish");

        // The six-argument form is found by reflection on ILocationManager and invoked on
        // mAndroid. Any failure, including a missing method, is only logged, so the alert is not
        // added and no error is raised.
        try {
            Method m = Reflect.retrieveClassMethod("android.location.ILocationManager",
                                                   "addProximityAlert",
                                                   new Class<?>[] {
                                                       double.class,
                                                       double.class,
                                                       float.class,
                                                       long.class,
                                                       PendingIntent.class,
                                                       String.class });

            double lat = MapVersionProvider.getGeoObfuscationLatitude();
            double lon = MapVersionProvider.getGeoObfuscationLongitude();

            m.invoke(mAndroid, lat, lon, radius, expiration, intent, packageName);
            debugLog("Done invoking our method");
        } catch (Exception e) {
            debugLog("addProximityAlert() exception: " + e.getMessage());
        }
    }

    public void addTestProvider (String name, boolean requiresNetwork, 
            boolean requiresSatellite, boolean requiresCell,boolean hasMonetaryCost, 
            boolean supportsAltitude, boolean supportsSpeed, boolean supportsBearing, 
            int powerRequirement, int accuracy) throws RemoteException
    {
        mAndroid.addTestProvider (name, requiresNetwork, requiresSatellite, requiresCell, 
                hasMonetaryCost, supportsAltitude, supportsSpeed, supportsBearing, 
                powerRequirement, accuracy);
    }

    /**
     * Returns the real service's binder, not this object.
     */
    public IBinder asBinder()
    {
        debugLog("asBinder");
        return mAndroid.asBinder();
    }

    public void clearTestProviderEnabled(String provider) throws RemoteException
    {
        mAndroid.clearTestProviderEnabled(provider);
    }

    public void clearTestProviderLocation(String provider) throws RemoteException
    {
        mAndroid.clearTestProviderLocation(provider);
    }

    public void clearTestProviderStatus(String provider) throws RemoteException
    {
        mAndroid.clearTestProviderStatus(provider);
    }

    /**
     * Does nothing, so debug calls cost only their string building.
     */
    public void debugLog(String s)
    {
    }

    /**
     * Nothing is written to the descriptor.
     */
    public void dump(FileDescriptor fd, String[] args) throws RemoteException
    {
        debugLog("dump");
    }

    public boolean geocoderIsPresent() throws RemoteException
    {
        return mAndroid.geocoderIsPresent();
    }

    public List<String> getAllProviders() throws RemoteException
    {
        return mAndroid.getAllProviders();
    }

    public String getBestProvider (Criteria criteria, boolean enabledOnly) throws RemoteException
    {
        return mAndroid.getBestProvider (criteria, enabledOnly);
    }

    public String getFromLocation(double latitude, double longitude, int maxResults,
                                  GeocoderParams params, List<Address> addrs) throws RemoteException
    {
        // Geocoding passes the caller's coordinates through unchanged; only reported locations are
        // replaced.
        return mAndroid.getFromLocation(latitude, longitude, maxResults, params, addrs);
    }

    public String getFromLocationName(String locationName, double lowerLeftLatitude, 
            double lowerLeftLongitude, double upperRightLatitude,
            double upperRightLongitude, int maxResults, 
            GeocoderParams params, List<Address> addrs) throws RemoteException
    {
        return mAndroid.getFromLocationName(locationName, lowerLeftLatitude, 
                lowerLeftLongitude, upperRightLatitude,upperRightLongitude, maxResults,
                params, addrs);
    }

    public String getInterfaceDescriptor() throws RemoteException
    {
        debugLog("getInterfaceDescriptor");
        // A fixed name, not the real service's descriptor.
        return "MapLocationManager23Binder";
    }

    public Location getLastKnownLocation(String provider) throws RemoteException
    {
        debugLog("Entering getLastKnownLocation");
        Location loc = mAndroid.getLastKnownLocation(provider);

        // No location known stays null; there is nothing to replace.
        if (loc == null) {
            return null;
        }

        debugLog("Got location: " + loc.toString());

        // Only latitude and longitude are overwritten. Time, accuracy, provider and the other
        // fields of the service's Location are kept.
        double lat = MapVersionProvider.getGeoObfuscationLatitude();
        double lon = MapVersionProvider.getGeoObfuscationLongitude();

        loc.setLatitude(lat);
        loc.setLongitude(lon);

        debugLog("Fixed up location: " + loc.toString());

        return loc;
    }

    // Same as above - JellyBeanish
    public Location getLastKnownLocation(String provider, String packageName) throws RemoteException
    {
        debugLog("Entering getLastKnownLocation - jellybeanish");

        Location loc = null;

        // Any reflective or invocation failure returns null, the same result as no known location.
        try {
            Method m = Reflect.retrieveClassMethod("android.location.ILocationManager",
                                                   "getLastKnownLocation",
                                                   new Class<?>[] { String.class, String.class }); 
            loc = (Location)m.invoke(mAndroid, provider, packageName);

            debugLog("Done invoking our method");

            double lat = MapVersionProvider.getGeoObfuscationLatitude();
            double lon = MapVersionProvider.getGeoObfuscationLongitude();

            loc.setLatitude(lat);
            loc.setLongitude(lon);
        } catch (Exception e) {
            debugLog("getLastKnownLocation() exception: " + e.getMessage());
            loc = null;
        }

        return loc;
    }

    public IBinder getLocationManagerBinder()
    {
        // Callers of this method get the wrapper, not the real binder from mAndroid.
        return this;
    }

    public Bundle getProviderInfo(String provider) throws RemoteException
    {
        return mAndroid.getProviderInfo(provider);
    }

    public List<String> getProviders(Criteria criteria, boolean enabledOnly) throws RemoteException
    {
        return mAndroid.getProviders(criteria, enabledOnly);
    }

    public boolean isBinderAlive()
    {
        debugLog("isBinderAlive");
        // Always true; the real service's state is not checked.
        return true;
    }

    public boolean isProviderEnabled(String provider) throws RemoteException
    {
        return mAndroid.isProviderEnabled(provider);
    }

    public void linkToDeath(IBinder.DeathRecipient recipient, int flags) throws RemoteException
    {
        // No recipient is registered, so death of the real service is never reported through this
        // object.
        debugLog("linkToDeath");
    }

    public void locationCallbackFinished(ILocationListener listener) throws RemoteException
    {
        debugLog("locationCallbackFinished()");
        mAndroid.locationCallbackFinished(listener);
    }

    public boolean pingBinder()
    {
        debugLog("pingBinder");
        // Always true without contacting the real service.
        return true;
    }

    public boolean providerMeetsCriteria(String provider, 
            Criteria criteria) throws RemoteException
    {
        return mAndroid.providerMeetsCriteria(provider, criteria);
    }

    public IInterface queryLocalInterface(String descriptor)
    {
        debugLog("queryLocalInterface: "+ descriptor);
        // Returns this for any descriptor, so a local-interface lookup yields the wrapper instead
        // of a proxy.
        return this;
    }

    public void removeGpsStatusListener(IGpsStatusListener listener) throws RemoteException
    {
        mAndroid.removeGpsStatusListener(listener);
    }

    public void removeProximityAlert(PendingIntent intent) throws RemoteException
    {
        debugLog("removeProximityAlert()");
        mAndroid.removeProximityAlert(intent);
    }

    public void removeTestProvider(String provider) throws RemoteException
    {
        mAndroid.removeTestProvider(provider);
    }

    public void removeUpdates(ILocationListener listener) throws RemoteException
    {
        debugLog("removeUpdates()");
        // The listener here is the same transport that was registered, because fixUpListener
        // returns its argument. So no unwrapping is needed.
        mAndroid.removeUpdates(listener);
    }

    // Same as above - JellyBeanish
    public void removeUpdates(ILocationListener listener, String packageName) throws RemoteException
    {
        debugLog("removeUpdates() - Jellybeanish");

        // Failures are only logged; the caller is not told whether updates were removed.
        try {
            Method m = Reflect.retrieveClassMethod("android.location.ILocationManager",
                                                   "removeUpdates",
                                                   new Class<?>[] {
                                                       ILocationListener.class,
                                                       String.class });

            m.invoke(mAndroid, listener, packageName);
            debugLog("Done invoking our method");
        } catch (Exception e) {
            debugLog("removeUpdates() exception: " + e.getMessage());
        }
    }

    public void removeUpdatesPI(PendingIntent intent) throws RemoteException
    {
        debugLog("removeUpdatesPI()");
        mAndroid.removeUpdatesPI(intent);
    }

	// Same as above - JellyBeanish
    public void removeUpdatesPI(PendingIntent intent, String packageName) throws RemoteException
    {
        debugLog("removeUpdatesPI() - jellybeanish");

        // Failures are only logged, so the intent may stay registered with no error raised.
        try {
            Method m = Reflect.retrieveClassMethod("android.location.ILocationManager",
                                                   "removeUpdatesPI",
                                                   new Class<?>[] {
                                                       PendingIntent.class,
                                                       String.class });

            m.invoke(mAndroid, intent, packageName);
            debugLog("Done invoking our method");
        } catch (Exception e) {
            debugLog("removeUpdatesPI() exception: " + e.getMessage());
        }
    }

    public void reportLocation(Location location, boolean onGpsThread) throws RemoteException
    {
        mAndroid.reportLocation(location, onGpsThread);
    }

    public void requestLocationUpdates(final String provider, final long minTime, 
            final float minDistance, final ILocationListener listener)
    {
        // No updates are registered and no error is returned.
        debugLog("FROYO version of requestLocationUpdates not yet implemented !!!!!!!!!!!!!!");
    }

    public void requestLocationUpdates (String provider, Criteria criteria, 
            long minTime, float minDistance,
            boolean singleShot, ILocationListener listener) throws RemoteException
    {
        debugLog("Entering requestLocationUpdates()");

        ILocationListener fixedUpListener;

        try {
            // On a reflection failure nothing is registered and the caller gets no error.
            fixedUpListener = fixUpListener(listener);
            mAndroid.requestLocationUpdates(provider, criteria, minTime, minDistance, singleShot, fixedUpListener);
        } catch (MelletraReflectException e) {
            debugLog("requestLocationUpdates() exception: " + e.getMessage());
        }
    }

	// Same as above - JellyBeanish
    public void requestLocationUpdates (String provider, Criteria criteria, 
            long minTime, float minDistance,
            boolean singleShot, ILocationListener listener, 
            String packageName) throws RemoteException
    {
        debugLog("Entering requestLocationUpdates() for jellyBeanish !!!!!!!!");

        ILocationListener fixedUpListener;

        // Catches Throwable, so a ClassCastException from fixUpListener or a failed invoke also
        // ends with no registration and no error.
        try {
            Method m = Reflect.retrieveClassMethod("android.location.ILocationManager",
                                                   "requestLocationUpdates",
                                                   new Class<?>[] {
                                                       String.class,
                                                       Criteria.class,
                                                       long.class,
                                                       float.class,
                                                       boolean.class,
                                                       ILocationListener.class,
                                                       String.class });

            fixedUpListener = fixUpListener(listener);

            m.invoke(mAndroid, provider, criteria, minTime, minDistance, 
                     singleShot, fixedUpListener, packageName);
        } catch (Throwable e) {
            debugLog("requestLocationUpdates() exception: " + e.getMessage());
        }
    }

    public void requestLocationUpdatesPI (String provider, Criteria criteria, 
            long minTime, float minDistance,
            boolean singleShot, PendingIntent intent) throws RemoteException
    {
        debugLog("requestLocationUpdatesPI()");
        // Updates delivered by PendingIntent pass through unchanged; only ILocationListener
        // callbacks are wrapped.
        mAndroid.requestLocationUpdatesPI (provider, criteria, minTime, minDistance, 
                singleShot, intent);
    }

	// Same as above - JellyBeanish
    public void requestLocationUpdatesPI (String provider, Criteria criteria, 
                                          long minTime, float minDistance,
                                          boolean singleShot, PendingIntent intent,
                                          String packageName ) throws RemoteException
    {
        debugLog("requestLocationUpdatesPI() jellybeanish");

        try {
            Method m = Reflect.retrieveClassMethod("android.location.ILocationManager",
                                                   "requestLocationUpdatesPI",
                                                   new Class<?>[] {
                                                       String.class,
                                                       Criteria.class,
                                                       long.class,
                                                       float.class,
                                                       boolean.class,
                                                       PendingIntent.class,
                                                       String.class });

            m.invoke(mAndroid, provider, criteria, minTime, minDistance, 
                     singleShot, intent, packageName);
            
        } catch (Exception e) {
            debugLog("requestLocationUpdatesPI() exception: " + e.getMessage());
        }
    }

    public boolean sendExtraCommand_2(String provider, String command, 
            Bundle extras) throws RemoteException
    {
        // Forwards to the service's sendExtraCommand.
        return mAndroid.sendExtraCommand (provider, command, extras);
    }

    public boolean sendNiResponse(int notifId, int userResponse) throws RemoteException
    {
        return mAndroid.sendNiResponse (notifId, userResponse);
    }

    public void setTestProviderEnabled(String provider, 
            boolean enabled) throws RemoteException
    {
        mAndroid.setTestProviderEnabled (provider, enabled);
    }

    public void setTestProviderLocation(String provider, 
            Location loc) throws RemoteException
    {
        mAndroid.setTestProviderLocation (provider, loc);
    }

    public void setTestProviderStatus(String provider, 
            int status, Bundle extras, 
            long updateTime) throws RemoteException
    {
        mAndroid.setTestProviderStatus (provider, status, extras, updateTime);
    }

    public boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
        debugLog("transact");
        // Accepts every code, leaves both parcels untouched and reports success.
        return true;
    }

    public boolean unlinkToDeath(IBinder.DeathRecipient recipient, int flags)
    {
        debugLog("unlinkToDeath");
        // Always true, since linkToDeath never registered anything.
        return true;
    }



    /**
     * we want to capture and mask the coordinates (latitude/longitude) with the obfuscated ones
     *
     */
    private class MapLocationListener
    {
        private LocationListener oldListener = null;
        private final LocationListener listener = new LocationListener() {

            public void onLocationChanged(Location location) {
                debugLog("Locationlistener.onLocationChanged() old coords: " + location.toString());

                // A copy is changed, so the Location passed in keeps its original coordinates.
                Location newLocation = new Location(location);

                double lat = MapVersionProvider.getGeoObfuscationLatitude();
                double lon = MapVersionProvider.getGeoObfuscationLongitude();
    
                newLocation.setLatitude(lat);
                newLocation.setLongitude(lon);

                debugLog("Locationlistener.onLocationChanged() new coords: " + newLocation.toString());

                oldListener.onLocationChanged(newLocation);
            }

            public void onProviderDisabled(String provider) {
                debugLog("Locationlistener.onProviderDisabled()");
                oldListener.onProviderDisabled(provider);
            }

            public void onProviderEnabled(String provider) {
                debugLog("Locationlistener.onProviderEnabled()");
                oldListener.onProviderEnabled(provider);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
                debugLog("Locationlistener.onStatusChanged()");
                oldListener.onStatusChanged(provider, status, extras);
            }
        };

        public MapLocationListener(LocationListener old)
        {
            oldListener = old;
        }
    }

}
