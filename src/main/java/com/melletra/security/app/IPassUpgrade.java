/*
 * Declares a keystore pass upgrade as marked start and end steps with state queries, plus saving a
 * pass as a blob and restoring it as a char array.
 */
package com.melletra.security.app;

public interface IPassUpgrade
{
    public void startKeystorePassUpgrade ();
    public void endKeystorePassUpgrade ();

    public boolean isKeystorePassUpgradeOngoing ();
    public boolean hasPassUpgradeBlob ();
    
    
    public boolean isKeystorePassUpgradeDone();
    
    public void clearKeystorePassUpgrade();
    
    
    public void savePassUpgradeBlob(final char[] pass) throws IKeystoreManagerException;
    public char[] restorePassUpgradeBlob() throws IKeystoreManagerException;
}
