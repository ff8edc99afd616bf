package com.melletra.example.app.SecurityManager;

import android.app.Activity;

import com.melletra.security.app.IKeystoreManager;

/**
 * Used when the disclaimer policy is off. It never expires, saves nothing and shows nothing.
 */
class PolicyDisclaimerNone implements IMapPolicy.IDisclaimer {

    @Override
    public boolean checkDisclaimerExpired(IKeystoreManager km) {
        return false;
    }

    @Override
    public void saveNextDisclaimerExpiration(IKeystoreManager km) {
        // will not save expiration time if no disclaimer is enabled
    }

    @Override
    public boolean show(Activity activity) {
        // Returning false tells the caller that no result from a disclaimer activity is coming.
        return false;  // no disclaimer was shown
    }

    @Override
    public boolean isActive() {
        return false;
    }

}
