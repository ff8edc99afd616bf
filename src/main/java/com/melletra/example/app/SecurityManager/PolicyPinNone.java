/*
 * PIN-screen policy that requires no PIN: it reports itself inactive, and show closes the activity
 * at once with RESULT_OK.
 */
package com.melletra.example.app.SecurityManager;

import android.app.Activity;

class PolicyPinNone implements IMapPolicy.IPinScreen {

    @Override
    public boolean isActive() {
        return false;
    }
    
    @Override
    public void show(Activity activity) {
        // The result is set before finishing so the caller receives RESULT_OK.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
