package com.melletra.android.locationmanager;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.GeocoderParams;
import android.location.Geofence;
import android.location.IGpsStatusListener;
import android.location.ILocationListener;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationRequest;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.android.internal.location.ProviderProperties;
import com.melletra.commons.reflect.MelletraReflectException;
import com.melletra.commons.reflect.Reflect;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Stands in for the platform ILocationManager. Most calls pass straight to mAndroid. Returned and
 * delivered coordinates are replaced with the MapVersionProvider values, and IBinder methods
 * answer locally without reaching mAndroid.
 */
public class MapLocationManagerLevel17Binder implements ILocationManager, IBinder {
    private static final boolean ENABLE_DEBUG = false;

    private ILocationManager mAndroid;
    private Context mContext;
    
    public MapLocationManagerLevel17Binder(ILocationManager android) {
        debugLog("Entering MapLocationManagerLevel17Binder()");
        mAndroid = android;
    }
    
    /**
     * listener must be a LocationManager.ListenerTransport, or the cast throws ClassCastException.
     * The transport's mListener is rewritten in place and the same transport is returned. A
     * MelletraGeofencingLocationListener is left as is, any other LocationListener is wrapped, and
     * anything else throws.
     */
    private ILocationListener fixUpListener(ILocationListener listener) throws MelletraReflectException {
        
    	//fetch the LocationManager.ListenerTranport class definition
        Class<?> clazzListenerTransport = Reflect.getInnerClass(Reflect.getClassForName("android.location.LocationManager"),
                "ListenerTransport");
        
        Field field_Listener_mListener = 
                        Reflect.getNonStaticField(clazzListenerTransport.cast(listener).getClass(), "mListener");
        
        Object fieldObj_Listener_mListener = Reflect.getFieldObject(clazzListenerTransport.cast(listener), field_Listener_mListener);
        debugLog("############ - fixUpListener() rerieved lisetner Object hashCode(): " + fieldObj_Listener_mListener.hashCode());
        debugLog("@@@@@@@@@@@@@ - value.class: " + fieldObj_Listener_mListener.getClass().getName());
        
        if (fieldObj_Listener_mListener instanceof MelletraGeofencingLocationListener)
        {
        	debugLog("############ - Got our MelletraGeofencingLocationListener. Just let it pass through");
        }
        else if (fieldObj_Listener_mListener instanceof LocationListener)
        {
        	debugLog("############ - Got an instance of LocationListener. Let's fix it up now");
            LocationListener mLisListener2 = (LocationListener) fieldObj_Listener_mListener;

           
            MapLocationListener mloclist2 = new MapLocationListener(mLisListener2);

            // A second call on the same transport wraps the wrapper again, because the wrapper is
            // itself a LocationListener. The delivered coordinates are the same either way.
            Reflect.setFieldObject(clazzListenerTransport.cast(listener), field_Listener_mListener,
            							mloclist2.listener);                
            
            debugLog("returningn fixed up listener !!!!!!!!!!");
            
        }
        else
        {
        	debugLog("############ - Unknown listener instance retrieved from Transport in MapLocationManagerLevel17Binder");
        	throw(new MelletraReflectException());
        }
        	

        return listener;
    }


    /**
     * The same lookup as fixUpListener without changing the transport. The returned object may
     * already be a MapLocationListener wrapper's listener.
     */
    private Object getListenerFromTransport(ILocationListener listener) throws MelletraReflectException
    {
    	//fetch the LocationManager.ListenerTranport class definition
        Class<?> clazzListenerTransport = Reflect.getInnerClass(Reflect.getClassForName("android.location.LocationManager"),
                "ListenerTransport");
        
        Field field_Listener_mListener = 
                        Reflect.getNonStaticField(clazzListenerTransport.cast(listener).getClass(), "mListener");
        
        Object fieldObj_Listener_mListener = Reflect.getFieldObject(clazzListenerTransport.cast(listener), field_Listener_mListener);
        
        return fieldObj_Listener_mListener;
    }
    
    /**
     * Returns true without registering with mAndroid, so GPS status callbacks never arrive.
     */
    public boolean addGpsStatusListener(IGpsStatusListener listener) throws RemoteException {
    	debugLog("addGpsStatusListener() - we're blocking this for now");
        return true;
    }

    public void addTestProvider(String provider, ProviderProperties pProperties) throws RemoteException {
    	mAndroid.addTestProvider(provider, pProperties);
    }

    /**
     * Hands out the platform binder, not this wrapper; compare getLocationManagerBinder and
     * queryLocalInterface.
     */
    @Override
    public IBinder asBinder() {
     	debugLog("asBinder");
        return mAndroid.asBinder();
    }

    public void clearTestProviderEnabled(String provider) throws RemoteException {
        mAndroid.clearTestProviderEnabled(provider);
    }

    public void clearTestProviderLocation(String provider) throws RemoteException {
        mAndroid.clearTestProviderLocation(provider);
    }

    public void clearTestProviderStatus(String provider) throws RemoteException {
        mAndroid.clearTestProviderStatus(provider);
    }

    public void debugLog(String msg) {
        if (ENABLE_DEBUG) {
            Log.d("MapLocationManager", msg);
        }
    }

    /**
     * Writes nothing to fd.
     */
    @Override
    public void dump(FileDescriptor fd, String[] args) throws RemoteException {
        debugLog("dump");
    }

    @Override
    public void dumpAsync(FileDescriptor fd, String[] args) throws RemoteException {
     	debugLog("dumpAsync");
    }

    public boolean geocoderIsPresent() throws RemoteException {
    	return mAndroid.geocoderIsPresent();
    }

    public String getFromLocation(double latitude, double longitude, 
    						int maxResults, GeocoderParams params, List<Address> addrs) 
    																throws RemoteException {
        return mAndroid.getFromLocation(latitude, longitude, maxResults, params, addrs);
    }

    public String getFromLocationName(String locationName, double lowerLeftLatitude, 
    		double lowerLeftLongitude, double upperRightLatitude, 
    		double upperRightLongitude, int maxResults, GeocoderParams params, 
    		List<Address> addrs) throws RemoteException {
        return mAndroid.getFromLocationName(locationName, lowerLeftLatitude, lowerLeftLongitude,
               upperRightLatitude, upperRightLongitude, maxResults, params, addrs);
    }

    @Override
    public List<String> getAllProviders() throws RemoteException {
    	return mAndroid.getAllProviders();
    }
    
    /**
     * Differs from the platform interface descriptor.
     */
    @Override
    public String getInterfaceDescriptor() throws RemoteException {
     	debugLog("getInterfaceDescriptor");
        return ("MapLocationManagerLevel17Binder");
    }

    /**
     * Returns null instead of throwing on any failure, RemoteException included. A null result
     * from mAndroid also ends as null, because the toString call in the debug message is evaluated
     * even when logging is off and throws NullPointerException.
     */
    public Location getLastLocation(LocationRequest request, String packageName) {
        Location result = null;
        debugLog("Entering getLastLocation - jellybeanish 4.2 - with packageName: " + packageName); 
        try {
        	debugLog("getLastLocation - jellybeanish 4.2 - trying getLastLocation");
            result = mAndroid.getLastLocation(request, packageName);
            debugLog("Unmodified location: loc: " + result.toString());
            
    		// Only latitude and longitude are replaced. Time, accuracy, provider and extras stay
    		// those of the real fix.
    		result.setLatitude(MapVersionProvider.getGeoObfuscationLatitude());
    		result.setLongitude(MapVersionProvider.getGeoObfuscationLongitude());            
            
            debugLog("Modified location: loc: " + result.toString());
        } catch (RemoteException ex) {
            debugLog("getLastLocation() Remote exception: " + ex.getMessage());
            result = null;
        } catch (Exception ex) {
        	debugLog("getLastLocation() exception: " + ex.getMessage());
        	result = null;
        }
        return(result);
    }

    /**
     * Returns this wrapper itself, unlike asBinder.
     */
    public IBinder getLocationManagerBinder() {
        return(this);
    }

    public ProviderProperties getProviderProperties(String providerName) throws RemoteException {
        return (mAndroid.getProviderProperties(providerName));
    }
    
    @Override
    public List<String> getProviders(Criteria criteria, boolean enabledOnly) throws RemoteException {
    	return mAndroid.getProviders(criteria, enabledOnly);
    }
    
    @Override
    public String getBestProvider(Criteria criteria, boolean enabledOnly) throws RemoteException {
    	return mAndroid.getBestProvider(criteria, enabledOnly);
    }    


    /**
     * Always reports alive without consulting mAndroid.
     */
    @Override
    public boolean isBinderAlive() {
     	debugLog("isBinderAlive");
        return true;
    }

    public boolean isProviderEnabled(String providerName) throws RemoteException {
        return mAndroid.isProviderEnabled(providerName);
    }

    @Override
    public void linkToDeath(DeathRecipient rec, int flang) throws RemoteException {
     	debugLog("linkToDeath");
    }

    public void locationCallbackFinished(ILocationListener listener) throws RemoteException {
        debugLog("locationCallbackFinished()");
        mAndroid.locationCallbackFinished(listener);
    }
   
    @Override
    public boolean pingBinder() {
     	debugLog("pingBinder");
        return true;
    }

    public boolean providerMeetsCriteria(String provider, Criteria criteria) throws RemoteException {
    	return mAndroid.providerMeetsCriteria(provider, criteria);
    }
        

    /**
     * Returns this wrapper for any descriptor, so in-process callers reach the coordinate
     * replacement.
     */
    @Override
    public IInterface queryLocalInterface(String descriptor) {
        debugLog("queryLocalInterface: "+descriptor);
        return(this);
    }

    public void removeGeofence(Geofence fence, PendingIntent intent, String packageName)
                                            throws RemoteException {
        mAndroid.removeGeofence(fence, intent, packageName);
    }

    public void removeGpsStatusListener(IGpsStatusListener listener) throws RemoteException {
        mAndroid.removeGpsStatusListener(listener);
    }

    public void removeTestProvider(String provider) throws RemoteException {
        mAndroid.removeTestProvider(provider);
    }

    public void removeUpdates(ILocationListener listener, PendingIntent pIntent,
            String packageName)
                                                                throws RemoteException {
        debugLog("removeUpdates() - Jellybeanish 17");
        mAndroid.removeUpdates(listener, pIntent, packageName);
    }    
    
    public void reportLocation(Location location, boolean hasNetworkLocation) throws RemoteException {
        mAndroid.reportLocation(location, hasNetworkLocation);
    }

    public void requestGeofence(LocationRequest request, Geofence fence, PendingIntent intent, String packageName)
                                            throws RemoteException {
        debugLog("requestGeofence() - Jellybeanish 17");
        mAndroid.requestGeofence(request, fence, intent, packageName);
    }    
    
    /**
     * A null listener, as in PendingIntent-based requests, is passed on unchanged, so those
     * updates keep their real coordinates. If fixUpListener throws, the request is dropped
     * silently and nothing is registered with mAndroid.
     */
    public void requestLocationUpdates(LocationRequest request, ILocationListener listener,
            PendingIntent pIntent, String packageName)
                                    throws RemoteException {
        debugLog("Entering requestLocationUpdates() for jellyBeanish Level 17");
        
        //fix-up the ILocationListener
        try {
        	
            ILocationListener mListener = listener;
                    
            if (listener != null)
            {
                mListener = fixUpListener(listener);
            }
            
            debugLog("Calling the real requestLocationUpdates()");
            mAndroid.requestLocationUpdates(request, mListener, pIntent, packageName);
        }
        catch (MelletraReflectException ex)
        {
        	debugLog("requestLocationUpdates() exception: " + ex.getMessage());
        }
    }

	public boolean sendExtraCommand_2(String provider, String command, Bundle extra) throws RemoteException {
        return (mAndroid.sendExtraCommand(provider, command, extra));
    }

    public boolean sendNiResponse(int notifId, int userResponse) throws RemoteException {
        return (mAndroid.sendNiResponse(notifId, userResponse));
    }

    public void setTestProviderEnabled(String provider, boolean enabled) throws RemoteException {
        mAndroid.setTestProviderEnabled(provider, enabled);
    }

    public void setTestProviderLocation(String provider, Location loc) throws RemoteException {
        mAndroid.setTestProviderLocation(provider, loc);
    }

    public void setTestProviderStatus(String provider, int status, Bundle extras, long updateTime)
                                                                    throws RemoteException {
        mAndroid.setTestProviderStatus(provider, status, extras, updateTime);
    }
    
    @Override
    public boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
       	debugLog("transact");
        return (true);
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient rec, int flang) {
        debugLog("unlinkToDeath");
        return (true);
    }    
 
    
    /**
     * Exposes listener, which forwards every callback to the wrapped oldListener and replaces
     * coordinates only in onLocationChanged.
     */
    private class MapLocationListener {
        private LocationListener oldListener = null;

        private final LocationListener listener = new LocationListener() {
        
        	@Override
            public void onLocationChanged(Location location) {
            	debugLog("@@@@@@@@@@@@@@@@@@@ Locationlistener.onLocationChanged() old coords: " + location.toString());
               
         		// Copies the fix so the caller's Location object stays unchanged.
         		Location modifiedLocation = new Location(location);
         		
        		modifiedLocation.setLatitude(MapVersionProvider.getGeoObfuscationLatitude());
        		modifiedLocation.setLongitude(MapVersionProvider.getGeoObfuscationLongitude());
        		
        		debugLog("Locationlistener.onLocationChanged() new coords: " + modifiedLocation.toString());
           	
        		oldListener.onLocationChanged(modifiedLocation);
            
        		
            }
        	
        	@Override
            public void onProviderDisabled(String provider) {
                debugLog("Locationlistener.onProviderDisabled()");
                oldListener.onProviderDisabled(provider);
            }
        	
        	@Override
            public void onProviderEnabled(String provider) {
            	debugLog("Locationlistener.onProviderEnabled()");
                oldListener.onProviderEnabled(provider);
            }
        	
        	@Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
        		debugLog("Locationlistener.onStatusChanged()");
                oldListener.onStatusChanged(provider, status, extras);
            }
        };

        /**
         * melletraListener must not be null, since every callback dereferences it directly.
         */
        public MapLocationListener(LocationListener melletraListener) {
            oldListener = melletraListener;
        }
    }
    
}
