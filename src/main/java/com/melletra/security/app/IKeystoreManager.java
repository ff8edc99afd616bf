/*
 * Declares what a keystore manager offers: checking that it exists and is valid, creating it with
 * a PIN or headlessly, validating, changing and recovering the PIN, handling lockout, and saving,
 * loading and testing for named blobs. It extends IBlobStore and IPassUpgrade, so an
 * implementation also provides the store-scoped public blobs and the pass-upgrade steps. Many
 * operations declare IKeystoreManagerException, while the existence and state checks return plain
 * booleans.
 */
package com.melletra.security.app;

public interface IKeystoreManager extends IBlobStore, IPassUpgrade
{
    public boolean exists();

    public boolean isKeystoreValid(); 
    
    public void createRecoveryUser (char[] userPassupdate, String realm) throws IKeystoreManagerException;

    public boolean hasRecoveryUser(String realm) throws IKeystoreManagerException;

    public String getKeystorePath();

    public boolean createNewKeystore(char[] newPin) throws IKeystoreManagerException;

    public boolean createNewKeystoreHeadless() throws IKeystoreManagerException;

    public void processRecovery (char[] oldPin, String realmName) throws IKeystoreManagerException;
    
    public String processLockout (char[] oldPin, String realmName) throws IKeystoreManagerException;

    /**
     * Changes the PIN.
     *
     * @param oldPin
     * @param newPin
     * @return true if successful
     * @throws com.melletra.security.app.IKeystoreManagerException
     */

    public boolean updatePin(char[] oldPin, char[] newPin) throws IKeystoreManagerException;


    public boolean validatePin(char[] password) throws IKeystoreManagerException;

    public boolean isAuthenticated ();

    public boolean doHeadlessLogin () throws IKeystoreManagerException;

    public boolean resetKeystore() throws IKeystoreManagerException;

    /**
     * deleteBlob and the has* checks return a boolean and declare no checked exception, unlike the
     * save and load calls.
     */
    public boolean deleteBlob(String passPhrase);



    public void saveBlob (String passPhrase, byte[] payload) throws IKeystoreManagerException;

    /**
     * One-name overload beside IBlobStore's savePublicBlob(storeId, blobName, payload);
     * loadPublicBlob below follows the same pairing.
     */
    public void savePublicBlob (String passPhrase, byte[] payload) throws IKeystoreManagerException;

    public byte[] loadBlobSafe(String passPhrase) throws IKeystoreManagerException;

    public byte[] loadBlob(String passPhrase) throws IKeystoreManagerException;
    
    public byte[] loadPublicBlob(String passPhrase) throws IKeystoreManagerException;

    public boolean hasBlob(String passPhrase);
    
    public boolean hasPublicBlob(String blobName);
    
    public boolean isKeystoreLocked();

}
