package com.melletra.example.app.SecurityManager;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.melletra.android.smartfirewall.MAP_X509TrustManager;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * The <code>SocketsLayers</code> class is a wrapper to access the native protection layers.
 * These protection layers includes <strong>SSL</strong> and <strong>TCP/UDP</strong> protection.
 * This wrapper shows how to set up a base firewall to protect network communication
 * from these <strong>Sockets Layers</strong>.
 * 
 * Each protection is represented using a flag. Please see each flag
 * to find more about the associated protection.
 */
public class SocketsLayers {

    /**
     * SSL_PROTECTION flag
     */
    public static final int SSL_PROTECTION = 4;
    
    /**
     * FIREWALL flag
     */
    public static final int FIREWALL = 2;
    
    /**
     * PAVE flag
     */
    public static final int PAVE = 1;
	
    /**
     * Enable SSL TCP blocking
     */
    private static native void enableSslBlockTCP();
    
    /**
     * Enable SSL UDP blocking
     */
    private static native void enableSslBlockUDP();

    /**
     * Adds a DER cert that is trusted at the JNI layer/SmartFirewall level.
     * Paired with custom X509 trust manager implementation to create app-level trust.
     * @param der The DER data to load in.
     * @return 0 on success.
     */
    private static native int addSslTrustPoint(byte[] der);

    /**
     * Starts the native layer protection
     * The specified {@code services} are used to specify
     * the type of protection we want to enable.
     * 
     * @param services The type of protection we want to enable.
     * This argument uses the following flags : {@link #FIREWALL}, {@link #PAVE} and {@link #SSL_PROTECTION}
     * 
     * @see #FIREWALL
     * @see #SSL_PROTECTION
     * @see #PAVE
     */
    public static native void initLayers(int services);
    
    /**
     * Initializes the sockets layers protection in a secondary process
     */
    public static native void initSecondaryProcess();
    
    /**
     * Check if all services are started
     * 
     * @return <code>true</code> if all activated services are running.
     */
    public static native boolean isInitialized();
 	
    /**
     * Prepare the SmartFirewall by organizing its trust resources.
     * This includes SSL certificates needed for app-level trust enforcement.
     * @param context An Android context
     */
    public static void prepareSmartFirewall(Context context) {
	    //
		// set the trusted list
    	//
    	AssetManager assetManager = context.getAssets();

    	// If creating the keystore or factory fails, both stay null. Native trust points are still
    	// added, but the app-level keystore is skipped.
    	KeyStore localKeystore = null;
        CertificateFactory cf = null;
    	try {
    		// Load an empty keystore and CF into memory.
    		localKeystore = KeyStore.getInstance(KeyStore.getDefaultType());
    		// Loading with a null stream initializes an empty keystore; setCertificateEntry needs
    		// this first.
    		localKeystore.load(null, null);
    		cf = CertificateFactory.getInstance("X509");
    	}
    	catch(Exception ex) {
    		Log.v("SmartFirewall", "Failed to create keystore and cert factory--app level trust cannot be created.");
    	}

    	// Without the firewall policy, no certificates are loaded and no blocking is enabled.
    	if (MapVersionProvider.hasPolicyFirewall()) {
    		int count = 0;
    		if (MapVersionProvider.hasPolicyFirewallRestrictSSLTrust()) {
				// Pulls the list of trusted certs as required when restricted SSL trust is enabled.
    			try {
    				// If listing throws IOException, "No trusted certs found" is logged and
    				// setLocalKeystore is not called.
    				String filenames[] = assetManager.list("melletra-map/trusted-certs");

    				for (String filename : filenames) {
    					try {
    						// Each file is read fully in 4096-byte chunks. A read failure skips
    						// only that file.
    						InputStream is = assetManager.open("melletra-map/trusted-certs/" + filename);
    						byte[] buffer = new byte[4096];
    						int read;
    		    			ByteArrayOutputStream bos = new ByteArrayOutputStream();
    						while ((read = is.read(buffer)) != -1) {
        						bos.write(buffer,0,read);
        					}
        					byte[] derbuff = bos.toByteArray();
	    					// A nonzero result means the native layer rejected the cert, but it is
	    					// still offered to the local keystore.
	    					if (addSslTrustPoint(derbuff) != 0) {
	    						Log.v("SmartFirewall", "Failed to insert DER trust point from asset: " + filename);
	    					}
	    					//
	    					// add cert to the keystore
	    					//
	    					if (localKeystore != null && cf != null) {
	    						try {
		    						ByteArrayInputStream bais = new ByteArrayInputStream(derbuff);
		    						Certificate cert = cf.generateCertificate(bais);
	    							// Aliases run localcert0, localcert1, and so on. count only
	    							// advances on success, so the aliases stay contiguous when a
	    							// file fails.
	    							localKeystore.setCertificateEntry("localcert"+count, cert);
	    							count++;
	    						}
	    						catch(Exception ex) {
	    				    		Log.v("SmartFirewall", "Failed to insert DER into app level keystore:" + ex.toString());
	    						}
	    					}
    					}
    					catch (IOException ex) {
			    			Log.v("SmartFirewall", "Exception in reading DER file: " + ex.getMessage());
			    		}
    				}
	    			Log.v("SmartFirewall", "Added local certs to keystore.");
	    			// Reached whenever the listing succeeds, even if the directory is empty or
	    			// every file failed.
	    			MAP_X509TrustManager.setLocalKeystore(localKeystore);
    			}
    			catch (IOException ex) {
	    			Log.v("SmartFirewall", "No trusted certs found.");
	    		}
    		}
    				    			
			// Blocking depends only on the firewall policy, not on restricted SSL trust.
			if (MapVersionProvider.hasPolicyFirewallBlockTCP()) {
				enableSslBlockTCP();
			}
			if (MapVersionProvider.hasPolicyFirewallBlockUDP()) {
			    enableSslBlockUDP();
			}
    	}
    }
}
