/*
 * Routes the application's create, low-memory, configuration-change and terminate callbacks to
 * SecureActivityManager, with this application as the host. The *DirectMelletra methods give the
 * manager the platform file paths and activity launch.
 */
package com.melletra.bogus;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;

import com.melletra.example.app.SecurityManager.SecureActivityManager;

import java.io.File;

/**
 * Lifecycle callbacks go to SecureActivityManager. The onMelletra* methods are empty hooks, and the
 * *DirectMelletra methods reach the platform implementation.
 */
public class BaseApplication
    extends Application
    implements
        SecureActivityManager.SecureApplicationStartup,
        SecureActivityManager.SecureContext
{
    @Override
    public void onMelletraCreate() {}


    // Methods to override
    @Override
    public void onCreate()
    {
        // None of the four lifecycle overrides here calls super, so any platform work for these
        // callbacks rests on SecureActivityManager.
        SecureActivityManager.onCreate(this);
    }

    @Override
    public void onLowMemory()
    {
        SecureActivityManager.onLowMemory(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        SecureActivityManager.onConfigurationChanged(this, newConfig);
    }

    @Override
    public void onTerminate()
    {
        SecureActivityManager.onTerminate(this);
    }

    @Override
    public void onMelletraTerminate() {}


    // Other methods

    @Override
    public File getFileStreamPathDirectMelletra(String name)
    {
        // getFileStreamPath and getExternalFilesDir are not overridden in this class, so these
        // calls go straight to the platform Context implementation.
        return super.getFileStreamPath(name);
    }

    @Override
    public void startActivityDirectMelletra(Intent intent)
    {
        super.startActivity(intent);
    }

    @Override
    public File getExternalFilesDirDirectMelletra(String type)
    {
        return super.getExternalFilesDir(type);
    }

    @Override
    public void onMelletraConfigurationChanged(Configuration newConfig) {}
    @Override
    public void onMelletraLowMemory() {}
}
