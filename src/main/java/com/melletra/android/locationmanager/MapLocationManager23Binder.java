package com.melletra.android.locationmanager;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Criteria;
import android.location.Geofence;
import android.location.GnssAntennaInfo;
import android.location.GnssCapabilities;
import android.location.GnssMeasurementCorrections;
import android.location.GnssMeasurementRequest;
import android.location.IGnssAntennaInfoListener;
import android.location.IGnssMeasurementsListener;
import android.location.IGnssNavigationMessageListener;
import android.location.IGnssNmeaListener;
import android.location.IGnssStatusListener;
import android.location.ILocationCallback;
import android.location.ILocationListener;
import android.location.ILocationManager;
import android.location.LastLocationRequest;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationRequest;
import android.location.LocationTime;
import android.location.provider.ForwardGeocodeRequest;
import android.location.provider.IGeocodeCallback;
import android.location.provider.IProviderRequestListener;
import android.location.provider.ProviderProperties;
import android.location.provider.ReverseGeocodeRequest;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ICancellationSignal;
import android.os.IInterface;
import android.os.PackageTagsList;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.ShellCallback;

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
        Class<?> classTransport = Reflect.getInnerClass(classLocationManager,"LocationListenerTransport");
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
        Class<?> classTransport = Reflect.getInnerClass(classLocationManager,"LocationListenerTransport");
        Field fListener = Reflect.getNonStaticField(classTransport.cast(listener).getClass(), "mListener");
        return Reflect.getFieldObject(classTransport.cast(listener), fListener);
    }

    /**
     * Reports success without registering anything, so GPS status callbacks never reach the
     * caller.
     */
    public void registerGnssStatusCallback(IGnssStatusListener listener, String packageName,
            String attributionTag, String listenerId) throws RemoteException
    {
        debugLog("registerGnssStatusCallback() - we're blocking this for now");
    }

    public void requestGeofence(Geofence geofence, PendingIntent intent, String packageName,
            String attributionTag) throws RemoteException
    {
        debugLog("requestGeofence()");

        // The caller's latitude and longitude are ignored. The alert is placed at the coordinates
        // from MapVersionProvider, with the caller's radius, expiration and intent.
        double lat = MapVersionProvider.getGeoObfuscationLatitude();
        double lon = MapVersionProvider.getGeoObfuscationLongitude();

        try {
            Field fExpiration = Reflect.getNonStaticField(Geofence.class, "mExpirationRealtimeMs");
            long expiration = (Long) Reflect.getFieldObject(geofence, fExpiration);
            mAndroid.requestGeofence(Geofence.createCircle(lat, lon, geofence.getRadius(), expiration),
                    intent, packageName, attributionTag);
        } catch (MelletraReflectException e) {
            debugLog("requestGeofence() exception: " + e.getMessage());
        }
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

    public void addTestProvider (String name, ProviderProperties properties,
            List<String> locationTags, String packageName, String attributionTag) throws RemoteException
    {
        mAndroid.addTestProvider (name, properties, locationTags, packageName, attributionTag);
    }

    /**
     * Returns the real service's binder, not this object.
     */
    public IBinder asBinder()
    {
        debugLog("asBinder");
        return mAndroid.asBinder();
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

    public boolean isGeocodeAvailable() throws RemoteException
    {
        return mAndroid.isGeocodeAvailable();
    }

    public List<String> getAllProviders() throws RemoteException
    {
        return mAndroid.getAllProviders();
    }

    public String getBestProvider (Criteria criteria, boolean enabledOnly) throws RemoteException
    {
        return mAndroid.getBestProvider (criteria, enabledOnly);
    }

    public void reverseGeocode(ReverseGeocodeRequest request, IGeocodeCallback callback) throws RemoteException
    {
        // Geocoding passes the caller's coordinates through unchanged; only reported locations are
        // replaced.
        mAndroid.reverseGeocode(request, callback);
    }

    public void forwardGeocode(ForwardGeocodeRequest request, IGeocodeCallback callback) throws RemoteException
    {
        mAndroid.forwardGeocode(request, callback);
    }

    public String getInterfaceDescriptor() throws RemoteException
    {
        debugLog("getInterfaceDescriptor");
        // A fixed name, not the real service's descriptor.
        return "MapLocationManager23Binder";
    }

    public Location getLastLocation(String provider, LastLocationRequest request, String packageName,
            String attributionTag) throws RemoteException
    {
        debugLog("Entering getLastLocation");
        Location loc = mAndroid.getLastLocation(provider, request, packageName, attributionTag);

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

    public ProviderProperties getProviderProperties(String provider) throws RemoteException
    {
        return mAndroid.getProviderProperties(provider);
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

    public boolean isProviderEnabledForUser(String provider, int userId) throws RemoteException
    {
        return mAndroid.isProviderEnabledForUser(provider, userId);
    }

    public void linkToDeath(IBinder.DeathRecipient recipient, int flags) throws RemoteException
    {
        // No recipient is registered, so death of the real service is never reported through this
        // object.
        debugLog("linkToDeath");
    }

    public boolean pingBinder()
    {
        debugLog("pingBinder");
        // Always true without contacting the real service.
        return true;
    }

    public IInterface queryLocalInterface(String descriptor)
    {
        debugLog("queryLocalInterface: "+ descriptor);
        // Returns this for any descriptor, so a local-interface lookup yields the wrapper instead
        // of a proxy.
        return this;
    }

    public void unregisterGnssStatusCallback(IGnssStatusListener listener) throws RemoteException
    {
        mAndroid.unregisterGnssStatusCallback(listener);
    }

    public void removeGeofence(PendingIntent intent) throws RemoteException
    {
        debugLog("removeGeofence()");
        mAndroid.removeGeofence(intent);
    }

    public void removeTestProvider(String provider, String packageName, String attributionTag) throws RemoteException
    {
        mAndroid.removeTestProvider(provider, packageName, attributionTag);
    }

    public void unregisterLocationListener(ILocationListener listener) throws RemoteException
    {
        debugLog("unregisterLocationListener()");
        // The listener here is the same transport that was registered, because fixUpListener
        // returns its argument. So no unwrapping is needed.
        mAndroid.unregisterLocationListener(listener);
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

    public void unregisterLocationPendingIntent(PendingIntent intent) throws RemoteException
    {
        debugLog("unregisterLocationPendingIntent()");
        mAndroid.unregisterLocationPendingIntent(intent);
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

    public void injectLocation(Location location) throws RemoteException
    {
        mAndroid.injectLocation(location);
    }

    public void requestLocationUpdates(final String provider, final long minTime, 
            final float minDistance, final ILocationListener listener)
    {
        // No updates are registered and no error is returned.
        debugLog("FROYO version of requestLocationUpdates not yet implemented !!!!!!!!!!!!!!");
    }

    public void registerLocationListener (String provider, LocationRequest request,
            ILocationListener listener, String packageName, String attributionTag,
            String listenerId) throws RemoteException
    {
        debugLog("Entering registerLocationListener()");

        ILocationListener fixedUpListener;

        try {
            // On a reflection failure nothing is registered and the caller gets no error.
            fixedUpListener = fixUpListener(listener);
            mAndroid.registerLocationListener(provider, request, fixedUpListener, packageName, attributionTag, listenerId);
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

    public void registerLocationPendingIntent (String provider, LocationRequest request,
            PendingIntent intent, String packageName, String attributionTag) throws RemoteException
    {
        debugLog("registerLocationPendingIntent()");
        // Updates delivered by PendingIntent pass through unchanged; only ILocationListener
        // callbacks are wrapped.
        mAndroid.registerLocationPendingIntent (provider, request, intent, packageName, attributionTag);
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

    public void sendExtraCommand(String provider, String command, 
            Bundle extras) throws RemoteException
    {
        mAndroid.sendExtraCommand (provider, command, extras);
    }

    public void setTestProviderEnabled(String provider, 
            boolean enabled, String packageName, String attributionTag) throws RemoteException
    {
        mAndroid.setTestProviderEnabled (provider, enabled, packageName, attributionTag);
    }

    public void setTestProviderLocation(String provider, 
            Location loc, String packageName, String attributionTag) throws RemoteException
    {
        mAndroid.setTestProviderLocation (provider, loc, packageName, attributionTag);
    }

    public void dumpAsync(FileDescriptor fd, String[] args) throws RemoteException
    {
        mAndroid.asBinder().dumpAsync(fd, args);
    }

    public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args,
            ShellCallback shellCallback, ResultReceiver resultReceiver) throws RemoteException
    {
        mAndroid.asBinder().shellCommand(in, out, err, args, shellCallback, resultReceiver);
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
     * The one-shot request: its callback is wrapped as a listener is, so that the answer carries
     * the replaced coordinates too.
     */
    public ICancellationSignal getCurrentLocation(String provider, LocationRequest request, final ILocationCallback callback, String packageName, String attributionTag, String listenerId) throws RemoteException
    {
        ILocationCallback mapCallback = new ILocationCallback.Stub() {
            public void onLocation(Location location) throws RemoteException {
                // No location stays null; there is nothing to replace.
                if (location != null) {
                    location = new Location(location);
                    location.setLatitude(MapVersionProvider.getGeoObfuscationLatitude());
                    location.setLongitude(MapVersionProvider.getGeoObfuscationLongitude());
                }
                callback.onLocation(location);
            }
        };
        return mAndroid.getCurrentLocation(provider, request, mapCallback, packageName, attributionTag, listenerId);
    }

    public void requestListenerFlush(String provider, ILocationListener listener, int requestCode) throws RemoteException
    {
        mAndroid.requestListenerFlush(provider, listener, requestCode);
    }

    public void requestPendingIntentFlush(String provider, PendingIntent intent, int requestCode) throws RemoteException
    {
        mAndroid.requestPendingIntentFlush(provider, intent, requestCode);
    }

    public GnssCapabilities getGnssCapabilities() throws RemoteException
    {
        return mAndroid.getGnssCapabilities();
    }

    public int getGnssYearOfHardware() throws RemoteException
    {
        return mAndroid.getGnssYearOfHardware();
    }

    public String getGnssHardwareModelName() throws RemoteException
    {
        return mAndroid.getGnssHardwareModelName();
    }

    public List<GnssAntennaInfo> getGnssAntennaInfos() throws RemoteException
    {
        return mAndroid.getGnssAntennaInfos();
    }

    public void registerGnssNmeaCallback(IGnssNmeaListener listener, String packageName, String attributionTag, String listenerId) throws RemoteException
    {
        mAndroid.registerGnssNmeaCallback(listener, packageName, attributionTag, listenerId);
    }

    public void unregisterGnssNmeaCallback(IGnssNmeaListener listener) throws RemoteException
    {
        mAndroid.unregisterGnssNmeaCallback(listener);
    }

    public void addGnssMeasurementsListener(GnssMeasurementRequest request, IGnssMeasurementsListener listener, String packageName, String attributionTag, String listenerId) throws RemoteException
    {
        mAndroid.addGnssMeasurementsListener(request, listener, packageName, attributionTag, listenerId);
    }

    public void removeGnssMeasurementsListener(IGnssMeasurementsListener listener) throws RemoteException
    {
        mAndroid.removeGnssMeasurementsListener(listener);
    }

    public void injectGnssMeasurementCorrections(GnssMeasurementCorrections corrections) throws RemoteException
    {
        mAndroid.injectGnssMeasurementCorrections(corrections);
    }

    public void addGnssNavigationMessageListener(IGnssNavigationMessageListener listener, String packageName, String attributionTag, String listenerId) throws RemoteException
    {
        mAndroid.addGnssNavigationMessageListener(listener, packageName, attributionTag, listenerId);
    }

    public void removeGnssNavigationMessageListener(IGnssNavigationMessageListener listener) throws RemoteException
    {
        mAndroid.removeGnssNavigationMessageListener(listener);
    }

    public void addGnssAntennaInfoListener(IGnssAntennaInfoListener listener, String packageName, String attributionTag, String listenerId) throws RemoteException
    {
        mAndroid.addGnssAntennaInfoListener(listener, packageName, attributionTag, listenerId);
    }

    public void removeGnssAntennaInfoListener(IGnssAntennaInfoListener listener) throws RemoteException
    {
        mAndroid.removeGnssAntennaInfoListener(listener);
    }

    public void addProviderRequestListener(IProviderRequestListener listener) throws RemoteException
    {
        mAndroid.addProviderRequestListener(listener);
    }

    public void removeProviderRequestListener(IProviderRequestListener listener) throws RemoteException
    {
        mAndroid.removeProviderRequestListener(listener);
    }

    public int getGnssBatchSize() throws RemoteException
    {
        return mAndroid.getGnssBatchSize();
    }

    public void startGnssBatch(long periodNanos, ILocationListener listener, String packageName, String attributionTag, String listenerId) throws RemoteException
    {
        mAndroid.startGnssBatch(periodNanos, listener, packageName, attributionTag, listenerId);
    }

    public void flushGnssBatch() throws RemoteException
    {
        mAndroid.flushGnssBatch();
    }

    public void stopGnssBatch() throws RemoteException
    {
        mAndroid.stopGnssBatch();
    }

    public boolean hasProvider(String provider) throws RemoteException
    {
        return mAndroid.hasProvider(provider);
    }

    public boolean isProviderPackage(String provider, String packageName, String attributionTag) throws RemoteException
    {
        return mAndroid.isProviderPackage(provider, packageName, attributionTag);
    }

    public List<String> getProviderPackages(String provider) throws RemoteException
    {
        return mAndroid.getProviderPackages(provider);
    }

    public void setExtraLocationControllerPackage(String packageName) throws RemoteException
    {
        mAndroid.setExtraLocationControllerPackage(packageName);
    }

    public String getExtraLocationControllerPackage() throws RemoteException
    {
        return mAndroid.getExtraLocationControllerPackage();
    }

    public void setExtraLocationControllerPackageEnabled(boolean enabled) throws RemoteException
    {
        mAndroid.setExtraLocationControllerPackageEnabled(enabled);
    }

    public boolean isExtraLocationControllerPackageEnabled() throws RemoteException
    {
        return mAndroid.isExtraLocationControllerPackageEnabled();
    }

    public boolean isLocationEnabledForUser(int userId) throws RemoteException
    {
        return mAndroid.isLocationEnabledForUser(userId);
    }

    public void setLocationEnabledForUser(boolean enabled, int userId) throws RemoteException
    {
        mAndroid.setLocationEnabledForUser(enabled, userId);
    }

    public boolean isAdasGnssLocationEnabledForUser(int userId) throws RemoteException
    {
        return mAndroid.isAdasGnssLocationEnabledForUser(userId);
    }

    public void setAdasGnssLocationEnabledForUser(boolean enabled, int userId) throws RemoteException
    {
        mAndroid.setAdasGnssLocationEnabledForUser(enabled, userId);
    }

    public boolean isAutomotiveGnssSuspended() throws RemoteException
    {
        return mAndroid.isAutomotiveGnssSuspended();
    }

    public void setAutomotiveGnssSuspended(boolean enabled) throws RemoteException
    {
        mAndroid.setAutomotiveGnssSuspended(enabled);
    }

    public LocationTime getGnssTimeMillis() throws RemoteException
    {
        return mAndroid.getGnssTimeMillis();
    }

    public String[] getBackgroundThrottlingWhitelist() throws RemoteException
    {
        return mAndroid.getBackgroundThrottlingWhitelist();
    }

    public PackageTagsList getIgnoreSettingsAllowlist() throws RemoteException
    {
        return mAndroid.getIgnoreSettingsAllowlist();
    }

    public PackageTagsList getAdasAllowlist() throws RemoteException
    {
        return mAndroid.getAdasAllowlist();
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
