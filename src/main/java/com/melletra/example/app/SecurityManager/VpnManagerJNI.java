/*
 * Declares static native entry points into a library implemented outside Java, so the class holds
 * no state of its own. Callers push VPN configuration in through the setters, and
 * VpnConnectionHelper.initSettingsForLazyVpnConnection calls a fixed series of them. Connection
 * progress, state and failure details are read back through the getters.
 */
package com.melletra.example.app.SecurityManager;

public class VpnManagerJNI
{
   public static native void         initLibrary();
   /**
    * The helper passes the UTF-8 bytes of the base64 text read from the server CA asset, not
    * decoded certificate bytes.
    */
   public static native void         setServerCertificateBase64 (byte[] serverCertificateBase64);
   public static native void         setEnableExtendedCertValidation (boolean enable);
   public static native void         setUserCertificate (byte[] ucertificate);
   public static native void         setDerKey (byte[] derEncodedKey);
   public static native void         setPkcs8Key (byte[] pkcs8EncodedKey);
   public static native void         setPreSharedKey (String preSharedKey);
   public static native void         setHostname (String hostname);
   /**
    * The helper passes the IKE identity code from the settings as the second argument.
    */
   public static native void		 setGroupString(String group, int eIdGroupIdType);
   public static native void         setIkeVersion (int ikeVersion);
   public static native void         setIkeP1Mode (int p1Mode);
   public static native void         setVpnGatewayType (int type);
   public static native void         setDHGroup (String DHGroup);
   /**
    * The helper configures the Diffie-Hellman group by passing the settings' numeric DH group
    * code.
    */
   public static native void         setDHGroupInt (int grpInt);
   public static native void         setEnablePfs (boolean enablePfs);
   /**
    * The helper always passes 0.
    */
   public static native void         setVerbosity (int verbosity);
   public static native void         setKerberosEnabled ();
   public static native void         setP12Password (String p12Password);
   /**
    * The helper passes the absolute path of melletra.p12 in the app cache directory, only when the
    * settings use a certificate.
    */
   public static native void         setP12File (String p12File);
   public static native boolean      getWipeRequest ();
   public static native void         cancelCurrentConnection ();
   public static native byte[]       getOCSPRequest ();
   public static native void         setOcspAction (String action);
   public static native void         setOcspExternal (String external);
   public static native void         setOcspInternal (String internal);
   /**
    * Receives the string that PerpControl generates from the global map state and the keystore
    * manager.
    */
   public static native void         setPerpData (String perpData);
   public static native String       getProgress ();
   public static native boolean      isConnected ();
   public static native boolean      isConnecting ();
   public static native int          getState ();
   public static native int          getFailureCode ();
   public static native void         setPerpResponse(String perpResponse);
   public static native void         doKerberosInit (String kerberosUsername, String kerberosPassword, String domainControllers);
   public static native void         authenticate (String username, byte[] password);
   public static native String       getFailureReason ();
   /**
    * The helper passes the parent directory of the app's KeyStore file path, not the file itself.
    */
   public static native void         setKeyStorePath (String path);
   public static native void		 setSuiteB(String s);
   public static native void		 setSuiteBInt(int s);
   public static native void		 cacheCandidateCredentialForAtlasJNI(String candidate);
   public static native void 		 atlasModeAuthenticate(String username, byte[] password, GlobalVpnConnectionListener listener);
   public static native String       getCachedCandidateCredentialForAtlasJNI();
   public static native void		 clearCachedCandidateCredentialForAtlasJNI();
   public static native boolean      hasCachedCandidateCredentialForAtlasJNI();
   public static native void 		 atlasDoReconnect();
   /**
    * The helper calls this only in Atlas certificate enrollment mode, always with 1.
    */
   public static native void 		 setDynamicCertEnrollment(int param);
   
   public static native void		setEnableAtlasSSO(boolean ssoEnabled);
   
   public static native boolean  inForgotPinRecoveryRequestJNI();
   public static native void setInForgotPinRecoveryRequestJNI();
   public static native void clearInForgotPinRecoveryRequestJNI();
}
