/*
 * Disclaimer policy that keeps the next expiration time, in seconds since the epoch, as a public
 * blob named DisclaimerExpiration in the keystore at the manager's keystore path.
 * checkDisclaimerExpired reports expired when that blob is missing, unreadable or earlier than
 * now. saveNextDisclaimerExpiration stages now plus the configured timeout in a static field and
 * writes it, and the store step then clears the field. show launches DisclaimerActivity for a
 * result.
 */
package com.melletra.example.app.SecurityManager;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.melletra.commons.lang.LongUtils;
import com.melletra.security.app.IKeystoreManager;
import com.melletra.security.app.IKeystoreManagerException;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

class PolicyDisclaimerSecure implements IMapPolicy.IDisclaimer {
    private final static String TAG = "PolicyDisclaimerSecure";
    private static final String DISCLAIMER_EXPIRATION_BLOB = "DisclaimerExpiration";

    private static Long mNewDisclaimerExpireTime = null;

    /**
     * The provider's timeout is multiplied by 60 to match the stored seconds, so a timeout of 30
     * gives 1800 seconds.
     */
    private static long getDisclaimerExpirePeriod() {
        return MapVersionProvider.getDisclaimerTimeout() * 60;
    }

    /**
     * Any exception, including a missing blob, yields null, which checkDisclaimerExpired treats as
     * expired.
     */
    private Long retrieveDisclaimerExpiration(IKeystoreManager km) {
        Long disclaimerExpiration = null;
        String keystorePath = km.getKeystorePath();

        try {
            byte[] blob = km.loadPublicBlob(keystorePath, DISCLAIMER_EXPIRATION_BLOB);
            disclaimerExpiration = LongUtils.bytesToLong(blob);
        }
        catch (IKeystoreManagerException e) {
            return null;  // no expire time in keystore
        }
        catch (Exception e) {
            return null;  // do not fail for any reason
        }

        return disclaimerExpiration;
    }

    private void storeDisclaimerExpirationIfNew(IKeystoreManager km) {

        if (mNewDisclaimerExpireTime != null) {
            try {
                // store new time
                String keystorePath = km.getKeystorePath();
                byte[] timeBytes = LongUtils.longToBytes(mNewDisclaimerExpireTime);
                km.savePublicBlob(keystorePath, DISCLAIMER_EXPIRATION_BLOB, timeBytes);
            }
            catch (IKeystoreManagerException e) {
                Log.v(TAG, "Exception");
            }
            catch (Exception e) {
                Log.v(TAG, "Exception");
            }
        }
        // Cleared even when the save failed, so a failed write is not retried by a later call.
        mNewDisclaimerExpireTime = null;
    }

    @Override
    public boolean checkDisclaimerExpired(IKeystoreManager km) {
        // Seconds, to match the stored value. With now 1000 and a stored value of 900 the result
        // is expired, but a stored value of 1000 is not expired, because the test is strictly
        // greater.
        Long curTime = System.currentTimeMillis() / 1000;
        Long keystoreExpireTime = retrieveDisclaimerExpiration(km);

        if (null == keystoreExpireTime) {
            return true;
        }

        return curTime > keystoreExpireTime;
    }

    @Override
    public void saveNextDisclaimerExpiration(IKeystoreManager km) {
        mNewDisclaimerExpireTime = System.currentTimeMillis() / 1000 + getDisclaimerExpirePeriod();
        storeDisclaimerExpirationIfNew(km);
    }

    @Override
    public boolean show(Activity activity) {
        // The caller receives the disclaimer result in onActivityResult under request code ACTIVITY_DISCLAIMER.
        activity.startActivityForResult(new Intent(activity, DisclaimerActivity.class), SecurityManager.ACTIVITY_DISCLAIMER);
        return true;  // disclaimer was shown
    }

    @Override
    public boolean isActive() {
        return true;
    }

}
