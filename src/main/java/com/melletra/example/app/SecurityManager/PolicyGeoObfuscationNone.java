package com.melletra.example.app.SecurityManager;

import android.content.Context;
import android.util.Log;

class PolicyGeoObfuscationNone implements IMapPolicy.IGeoObfuscation {

    @Override
    public void init(Context context) {
        Log.d("XXXXXXXXXXXXXXXXXXXXX","Entering PolicyGeoObfuscationNone.init()");
    }

    @Override
    public boolean isActive() {
        return false;
    }

}
