/*
 * Declares saving and loading a named byte payload within a given store; either call may fail with
 * IKeystoreManagerException.
 */
package com.melletra.security.app;

public interface IBlobStore
{
    public void savePublicBlob (String storeId, String blobName, byte[] payload) throws IKeystoreManagerException;

    public byte[] loadPublicBlob (String storeId, String blobName) throws IKeystoreManagerException;
}
