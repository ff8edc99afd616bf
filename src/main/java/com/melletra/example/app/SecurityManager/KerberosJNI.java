package com.melletra.example.app.SecurityManager;

/**
 * Kerberos JNI Layer definition. 
 */
public class KerberosJNI {
    //initialize kerberos
    public static native void doKerberosInit(String authServers, String user, String password);

    /**
     * The native library must be loaded before any of these methods is called.
     */
    public static native void setKerberosEnabled();

    //set the native library path
    public static native void setNativeLibPath(String libPath);
}
