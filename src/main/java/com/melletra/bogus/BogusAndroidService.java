/*
 * A Service whose callbacks notify SecureActivityManager and whose onMelletra* methods supply
 * default answers for the manager to use. onBind, onStartCommand and onUnbind return the manager's
 * result and drop the platform's. startActivity goes through the manager, while the DirectMelletra
 * methods reach the platform unrouted.
 */
package com.melletra.bogus;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import com.melletra.example.app.SecurityManager.SecureActivityManager;

import java.io.File;

/**
 * Each service callback runs super first and then hands off to SecureActivityManager. The
 * onMelletra* methods are the overridable hooks.
 */
public class BogusAndroidService extends Service implements SecureActivityManager.SecureServiceStartup,
        SecureActivityManager.SecureContext {

    /* begin boilerplate */ 

    @Override
    public File getExternalFilesDirDirectMelletra(String type) {
        return super.getExternalFilesDir(type);
    }
    
    @Override
    public File getFileStreamPathDirectMelletra(String name) {
        return super.getFileStreamPath(name);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Service.onBind is abstract, so there is no super call and the binder comes only from the
        // manager.
        return SecureActivityManager.onBind(this, intent);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SecureActivityManager.onConfigurationChanged(this, newConfig);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        SecureActivityManager.onCreate(this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        SecureActivityManager.onDestroy(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        SecureActivityManager.onLowMemory(this);
    }

    @Override
    public IBinder onMelletraBind(Intent intent) {
        // Returning null means clients cannot bind to the service.
        return null;
    }

    @Override
    public void onMelletraConfigurationChanged(Configuration newConfig) {   
    }

    @Override
    public void onMelletraCreate() {   
    }

    @Override
    public void onMelletraDestroy() {   
    }

    @Override
    public void onMelletraLowMemory() {   
    }
    
    @Override
    public void onMelletraRebind(Intent intent) {   
    }

    @Override
    public void onMelletraStart(Intent intent, int startId) {   
    }
    
    @Override
    public int onMelletraStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after its process is killed,
        // possibly calling onStartCommand with a null intent.
        return Service.START_STICKY;
    }

    @Override
    public boolean onMelletraUnbind(Intent intent) {
        // Returning false means onRebind is not called when clients bind again after all of them
        // unbound.
        return false;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        SecureActivityManager.onRebind(this, intent);
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        SecureActivityManager.onStart(this, intent, startId);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The platform's return value is discarded; the manager's value sets the restart mode.
        return SecureActivityManager.onStartCommand(this, intent, flags, startId);
    }

    @Override 
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        // The platform's result is discarded; the manager's answer decides whether a later
        // onRebind happens.
        return SecureActivityManager.onUnbind(this, intent);
    }
    
    @Override
    public void startActivity(Intent intent) {
        // No super call here; the platform start happens only through startActivityDirectMelletra.
        SecureActivityManager.startActivity(this, intent);
    }
    
    @Override
    public void startActivityDirectMelletra(Intent intent) {
        super.startActivity(intent);
    }
    /* end boilerplate */
}
