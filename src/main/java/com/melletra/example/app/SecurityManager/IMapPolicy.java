package com.melletra.example.app.SecurityManager;

import android.app.Activity;
import android.content.Context;

import com.melletra.security.app.IKeystoreManager;

/**
 * Provides a template for deriving objects that can make query policy
 * decisions.
 * 
 */
public interface IMapPolicy
{

    public interface IPinScreen
    {
        /**
         * Checks if the pin screen is active.
         */
        boolean isActive();

        /**
         * Shows a pin screen.
         * @param activity
         *            activity is optional. Leave as null if the PinScreen
         *            display request is not request from
         *            UIActivityBase-derived Activity.
         */
        void show(Activity activity);
    }

    /**
     * Unlike IPinScreen.show, show here returns a boolean result.
     */
    public interface IDarHeadless
    {
        /**
         * Checks if data at rest is active.
         */
        boolean isActive();

        /**
         * Shows a pin screen.
         * @param activity
         *            activity is optional. Leave as null if the PinScreen
         *            display request is not request from
         *            UIActivityBase-derived Activity.
         */
        boolean show(Activity activity);
    }

    /**
     * getEncryptedData and getDecryptedData are expected to act only while isActive returns true.
     */
    public interface IClipboard
    {
        /**
         * Checks if the clipboard policy is active.
         */
        boolean isActive();

        /**
         * Initialize with application context
         */
        void init(Context applicationContext);

        /**
         * Intercept the chars sequence and if this feature is active, then
         * take action on the clipboard text.
         * 
         * @param cs
         */
        CharSequence getEncryptedData(CharSequence cs );
        
        /**
         * Intercept the chars sequence and if this feature is active, then
         * take action that removes the encrypted tags from the text.
         * 
         * @param cs
         */
        CharSequence getDecryptedData(CharSequence cs);

        /**
         * Resume copy&paste  i.e..... decrypt clipboard onResume
         * @param context
         */
        void processClipboardOnResume(Context context);

        /**
         * Pause the copy&paste  i.e..... encrypt clipboard onPause
         */
        void processClipboardOnPause(Context context);
        
        /**
         * Decrypt the clipboard
         */
        void decrypClipboard(Context context);
        
        /**
         * Encrypt the clipboard
         */
        void encryptClipboard(Context context);
        
        /**
         * Call to show the encrypt special state to user.
         * @param context
         *            required.
         */
        void showEncryptNotification(Context context);
    }

    /**
     * init may throw any checked Exception, so callers must catch broadly.
     */
    public interface IGeoObfuscation
    {
        /**
         * Checks if the geo obfuscation is active.
         */
        boolean isActive();

        /**
         * initialize.
         */
        void init(Context applicationContext) throws Exception;
    }

    public interface IDar
    {
        /**
         * call to initialize
         */
        void init(Context applicationContext);
    }

    
    /**
     * Only reports whether the VPN policy is active.
     */
    public interface IVpn
    {
        boolean isActive();
    }
    
    public interface IGeofencing
    {
        /**
         * Initializes Geofencing with context to allow methods to use internal
         * functions.
         * 
         * @param context
         */
        void init( Context context );

        /**
         * Determines if we are outside the allotted geofence area.
         * 
         * @param context
         */
        boolean isGeofencingOutOfBounds( Context context );

        /**
         * If not active, is ignored. Requests one-shot style location update
         * until complete.
         * 
         * @param context
         * @param onSuccessCB
         *            this callback will be fired off when the geofence validity
         *            tests succeeds
         */
        void requestUpdates( Context context, Runnable onSuccessCB );

        /**
         * If not active, is ignored. Requests one-shot style location update
         * until complete.
         * 
         * @param context
         */
        void requestUpdates( Context context );

        /** removes location updates as previously requested */
        void removeUpdates();

        /**
         * Resets it to null state.
         */
        void reset();
    }
    
    /**
     * Members of an interface are implicitly public and static, so this is public even without the
     * modifier.
     */
    interface IAppExpiration
    {
        /**
         * Reads its state through the given keystore manager.
         */
        boolean isAppExpired(IKeystoreManager keystoreManager);
        /**
         * Unlike isAppExpired, this takes no keystore manager.
         */
        boolean isAppExpiredUnsecure();
        /**
         * Writes the timestamp blob through the given keystore manager.
         */
        void saveTimestampBlob(IKeystoreManager keystoreManager);
        void lockTimestampBlob(IKeystoreManager keystoreManager);
        String getStartDateString();
        String getEndDateString();
    }
    
    /**
     * Members of an interface are implicitly public and static.
     */
    interface IDisclaimer
    {
        /**
         * Reads the expiration through the given keystore manager.
         */
        boolean checkDisclaimerExpired(IKeystoreManager keystoreManager);
        /**
         * Writes the next expiration through the given keystore manager.
         */
        void saveNextDisclaimerExpiration(IKeystoreManager keystoreManager);
        boolean isActive();
        boolean show(Activity activity);
    }
}
