package com.melletra.example.app.SecurityManager;

import android.content.Context;

import com.melletra.commons.reflect.MelletraReflectException;

public interface ILocationManagerInit 
{
    /**
     * Callers must handle MelletraReflectException thrown during setup.
     */
    void setup(Context context) throws MelletraReflectException;
}
