package com.melletra.example.app.SecurityManager;

import com.melletra.commons.lang.LongUtils;
import com.melletra.security.app.IKeystoreManager;
import com.melletra.security.app.IKeystoreManagerException;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

/**
 * Checks expiration in two layers. First the build check from MapVersionProvider, then a timestamp
 * stored in the keystore that catches the clock being set back.
 */
class PolicyAppExpirationSecure implements IMapPolicy.IAppExpiration
{
    private static final boolean ENABLE_DEBUG = false;
    /**
     * A stored timestamp equal to this value counts as expired, whatever the current clock says.
     */
    private static final long APP_EXPIRATION_LOCK = 0;

    private static final String BLOB_APP_EXPIRATION = "app-expiration";
    private static final long TIME_MS_THRESHOLD = 0;

    private static void debugLog(String msg)
    {
        if (ENABLE_DEBUG)
        {
            android.util.Log.d("PE_TMR", msg);
        }
    }

    private boolean isAppExpiredLocked(long timestampBlobValue)
    {
        return (timestampBlobValue == APP_EXPIRATION_LOCK);
    }

    private boolean isBlobCompromised(long timestampBlobValue)
    {
        boolean blobCompromised = false;
        long current = System.currentTimeMillis();

        debugLog("isBlobCompromised: current      =" + current);
        debugLog("isBlobCompromised: timestampBlob=" + timestampBlobValue);

        // A negative difference means the stored time is later than the clock. For example, stored
        // 1000 and now 900 gives -100, which is reported as expired.
        long y = current - timestampBlobValue;

        if (y < 0)
        {
            blobCompromised = true;
        }

        return blobCompromised;
    }

    /**
     * The timestamp blob is read or written only while the keystore is valid, authenticated and
     * unlocked.
     */
    private boolean isKeystoreReadyForBlob(IKeystoreManager keystoreManager)
    {
        return keystoreManager.isKeystoreValid() &&
               keystoreManager.isAuthenticated() &&
               !keystoreManager.isKeystoreLocked();
    }

    private long loadTimestampBlob(IKeystoreManager keystoreManager)
    throws IKeystoreManagerException
    {
        // Both callers check readiness first, so this throws only if the keystore state changes in
        // between.
        if (isKeystoreReadyForBlob(keystoreManager) == false)
        {
            throw new RuntimeException("Impossible! keystore is not valid anymore....");
        }

        byte[] b = keystoreManager.loadBlob(BLOB_APP_EXPIRATION);

        // The blob holds one long in the encoding used by writeTimestampBlob.
        long timestamp = LongUtils.bytesToPrimitiveLong(b);

        return timestamp;
    }

    private void writeTimestampBlob(IKeystoreManager keystoreManager, long timestamp)
    {
        byte[] b = LongUtils.primitiveLongToBytes(timestamp);

        try
        {
            keystoreManager.saveBlob(BLOB_APP_EXPIRATION, b);
        }
        catch (IKeystoreManagerException kex)
        {
            debugLog("saveTimestampBlob fail. err code=" + kex.getCode());
        }
    }

    @Override
    public String getEndDateString()
    {
        return MapVersionProvider.getAppExpirationPolicy().getEndDateString();
    }

    @Override
    public String getStartDateString()
    {
        return MapVersionProvider.getAppExpirationPolicy().getStartDateString();
    }

    /*
     * returns TRUE if the app has expired, false otherwise
     */
    @Override
    public boolean isAppExpired(IKeystoreManager keystoreManager)
    {
        // Starts as expired, so a failed build check returns true without touching the keystore.
        boolean isExpired = true;

        if (isAppExpiredUnsecure() == false)
        {
            // check more than just the build value. -- to achieve this, we need to
            // use the keystore to check and/or setup the blob.
            if (isKeystoreReadyForBlob(keystoreManager) == false)
            {
                debugLog("isAppExpired() - keystore not ready for blob. Not checking expiration.");
                // If the keystore is not ready, the timestamp check is skipped and the app counts
                // as not expired.
                isExpired = false;
            }
            else
            {
                // read a value from keystore (version check) then compare to current time
                long timestampBlob = 0;

                try
                {
                    timestampBlob = loadTimestampBlob(keystoreManager);
                }
                catch (IKeystoreManagerException kex)
                {
                    debugLog("loadTimeStampBlob fail. error code=" + kex.getCode());
                    // If the blob cannot be loaded, for example because it has never been written,
                    // the app counts as not expired.
                    return false;
                }

                if (isAppExpiredLocked(timestampBlob) == true)
                {
                    debugLog("isAppExpiredLocked is true - timestamp compromised");
                    isExpired = true;
                }
                else
                {
                    isExpired = isBlobCompromised(timestampBlob);
                }
            }
        }

        return isExpired;
    }

    @Override
    public boolean isAppExpiredUnsecure()
    {
        // First do a very basic timebomb check to see if the app is expired
        // If it is, then we really don't need to bother with the keystore.
        if (MapVersionProvider.isAppExpired())
        {
            debugLog("basic app expired check is true");
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public void lockTimestampBlob(IKeystoreManager keystoreManager)
    {
        if (keystoreManager.isAuthenticated() == false)
        {
            // what to do if isKetystoreLocked is true?
            // --> should see if we're at the pin screen IS_AUTHENTICATED == false or PIN UI
            //     we handle both cases for now
        }
    }

    /**
     * Stores the current time unless the stored value is equal or later, so the stored timestamp
     * only moves forward. While the clock is behind it, the stored value is kept and isAppExpired
     * keeps reporting expiry.
     */
    @Override
    public void saveTimestampBlob(IKeystoreManager keystoreManager)
    {
        debugLog("saveTimeStamp");

        // 1) check more than just the build value. -- to achieve this, we need
        //    to use the keystore to check and/or setup the blob.
        if (isKeystoreReadyForBlob(keystoreManager) == false)
        {
            debugLog("saveTimestampBlob -- keystore not ready for blob!!!");
        }
        else
        {
            // read a value from keystore (version check) then compare to current time
            long timestampBlob = 0;

            try
            {
                timestampBlob = loadTimestampBlob(keystoreManager);
            }
            catch (IKeystoreManagerException kex)
            {
                // A missing blob counts as zero, which makes the current time get written below.
                timestampBlob = 0;
                debugLog("Timestamp blob not found. Creating a new one...");
            }

            // 3) if time has changed, then re-write the timestamp blob with the current timestamp.
            if (System.currentTimeMillis() > timestampBlob)
            {
                writeTimestampBlob(keystoreManager, System.currentTimeMillis());
            }
        }
    }
}
