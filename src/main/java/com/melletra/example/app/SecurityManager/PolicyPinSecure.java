/*
 * PIN-screen policy that always reports itself active and hands display of the screen to the
 * activity.
 */
package com.melletra.example.app.SecurityManager;

import android.app.Activity;

class PolicyPinSecure implements IMapPolicy.IPinScreen 
{
    @Override
    public boolean isActive() {
        return true;
    }
    
    /**
     * The cast throws ClassCastException unless the activity is a SecurityManager.
     */
    @Override
    public void show(Activity activity) {
    	((SecurityManager)activity).onShowScreen();
    }
}
