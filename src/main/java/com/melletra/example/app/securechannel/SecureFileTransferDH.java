/*
 * Exposes native functions for Diffie-Hellman key agreement, file encryption and decryption, and
 * sharing multiprocess session data. Each function takes a pair id string as its first argument.
 */
package com.melletra.example.app.securechannel;

import com.melletra.example.app.SecurityManager.KeystoreManagerJNI;
import com.melletra.security.app.IKeystoreManagerException;

public class SecureFileTransferDH {

    static {
        // The JNI libraries have to be loaded before any native method here is first called;
        // otherwise the call fails with UnsatisfiedLinkError.
        KeystoreManagerJNI.loadJniLibraries();
    }

    public static native boolean calculateServerSessionKey(String id, byte[] clientPub);

    public static native boolean decryptFile(String id, String srcFile, String destFile, byte[] sessionId);

    public static native byte[] encryptFile(String id, String srcFile, String destFile);

    public static native void freePendingConnection(String id);

    public static native byte[] getClientPublicKey(String id, byte[] serverPub);

    public static native byte[] getMultiProcessData(String id);

    /**
     * This is the only native method here that declares the checked IKeystoreManagerException, so
     * its callers must handle it or pass it on.
     */
    public static native byte[] getMultiProcessDataSSO(String id, byte[] sso, String login) throws IKeystoreManagerException;

    public static native byte[] getServerPublicKey(String id);

    public static native boolean setMultiProcessData(String id, byte[] sessionId);

    public static native boolean setMultiProcessDataSSO(String id, byte[] uniqueId, byte[] ticket);
}
