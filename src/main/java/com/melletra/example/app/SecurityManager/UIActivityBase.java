/*
 * Base activity that prepares keystore and VPN certificate state once SecurityManagerCommon's
 * delayed creation runs. It resolves the keystore path, gets the KeystoreManagerJNI instance and
 * builds the pending certificate file path. When a keystore exists, it publishes that keystore's
 * single registered user name to KeystoreManagerJNI. Subclasses read this state through the
 * protected getters, which return null until onDelayedCreate has run. getPublicVpnSettings reads a
 * public keystore blob and decodes it as UTF-8.
 */
package com.melletra.example.app.SecurityManager;

import android.os.Bundle;
import android.util.Log;

import com.melletra.security.app.IKeystoreManager;

import java.io.File;

public class UIActivityBase extends SecurityManagerCommon {

    private static final String TAG = "UIActivityBase.java";
    private static final boolean ENABLE_DEBUG = false;
    /**
     * The three fields below are assigned only in onDelayedCreate.
     */
    private KeystoreManagerJNI mKeystoreManager;
    private File mKeystoreLocation;
    private File mVpnInstallFile;
    protected static final String VPN_CA_FOLDER = "vpn-settings";
    protected static final String VPN_CA_CERT_INSTALL = "mapca.der";
    public static final String BLOB_PRIVATE_SETTINGS = "vpn-settings";
    protected static final String BLOB_INJECTED_VPN_SETTINGS = "vpn-settings";
    protected static final String BLOB_P12_CERTIFICATE = "vpn-p12-cert"; 


    /**
     * ENABLE_DEBUG is a false constant, so these messages are never written.
     */
    private static void debugLog(String msg) {
        if (ENABLE_DEBUG) {
            Log.d( TAG, msg );
        }
    }

    protected KeystoreManagerJNI getKeystoreManager()
    {
        return mKeystoreManager;
    }

    protected File getKeystoreLocation()
    {
        return mKeystoreLocation;
    }
    
    protected File getPendingVpnFile()
    {
        return mVpnInstallFile;
    }
    
    @Override
    public void onDelayedCreate( Bundle savedInstanceState ) {
        super.onDelayedCreate( savedInstanceState );

        // getFileStreamPath only resolves a name in the app's private files directory. It does not
        // create the file.
        mKeystoreLocation = getFileStreamPath( "KeyStore" );
        mKeystoreManager = KeystoreManagerJNI.getInstance( this );
        
        File vpnFolder = getFileStreamPath( VPN_CA_FOLDER );
        // Resolves to vpn-settings/mapca.der. Nothing is created on disk here.
        mVpnInstallFile = new File(vpnFolder, VPN_CA_CERT_INSTALL);

        // Guarded by exists() because getAssertSingleUserModeKeystoreUserName throws when there is
        // no keystore.
        if ( getKeystoreManager().exists() ) {
            debugLog( "getAssertSingleUserModeKeystoreUserName(): " + getAssertSingleUserModeKeystoreUserName( getKeystoreManager() ) );
            KeystoreManagerJNI.setUserName( getAssertSingleUserModeKeystoreUserName( getKeystoreManager() ) );
        }
    }

    /**
     * Returns the single user registered in the keystore. It throws RuntimeException when the
     * keystore is missing or the user count is not exactly one; for example, 0 or 2 registered
     * users both fail.
     */
    protected static String getAssertSingleUserModeKeystoreUserName( IKeystoreManager km ) 
    {
        if ( km.exists() && isKeystoreSingleUserMode() )
        {
            String[] registeredUsers = KeystoreManagerJNI.getRegisteredUserNamesFromKeystore();
            if ( registeredUsers.length != 1 )
            {
                throw new RuntimeException( "SingleUser Mode - Keystore has incorrect number of users: " + String.valueOf( registeredUsers.length ) );
            }

            return registeredUsers[0];
        }
        else
        {
            throw new RuntimeException( "Attempting to fetch username from non-existant keystore or not running single user mode as required." );
        }
    }

    /**
     * Fixed at true, so in the check above only km.exists() can send control to the exception
     * branch.
     */
    private static boolean isKeystoreSingleUserMode() {
        return true;
    }
    
    /**
     * Returns null when the blob is absent or when loading or decoding throws. Failures are logged
     * and not rethrown.
     */
    protected String getPublicVpnSettings() {
        
        String vpnSettings = null;
        
        try {
            byte[] vpnSettingsBytes = getKeystoreManager().loadPublicBlob(getKeystoreLocation().getAbsolutePath(), BLOB_PRIVATE_SETTINGS);
            
            if (null != vpnSettingsBytes) {
                vpnSettings = new String(vpnSettingsBytes, "UTF-8");
            }
            
        } catch (Exception e) {
            Log.e( TAG, "Failed to load VPN settings from keystore", e );
        }
        
        return ( vpnSettings );
        
    }
    

    
}
