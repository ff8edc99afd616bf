/*
 * Expiration policy that never reports the app as expired. Both date strings are null, both expiry
 * checks return false, and the timestamp lock and save methods do nothing.
 */
package com.melletra.example.app.SecurityManager;

import com.melletra.security.app.IKeystoreManager;

class PolicyAppExpirationNone implements IMapPolicy.IAppExpiration
{
    @Override
    public String getEndDateString()
    {
        // Callers get null rather than a date string.
        return null;
    }

    @Override
    public String getStartDateString()
    {
        return null;
    }

    @Override
    public boolean isAppExpired(IKeystoreManager keystoreManager)
    {
        return false;
    }

    @Override
    public boolean isAppExpiredUnsecure()
    {
        return false;
    }

    @Override
    public void lockTimestampBlob(IKeystoreManager keystoreManager) {}

    @Override
    public void saveTimestampBlob(IKeystoreManager keystoreManager) {}
}
