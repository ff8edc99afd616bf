/*
 * Declares the callbacks MapCertFSM invokes: boolean queries that Suspended.start uses to pick a
 * path, plus UI, save and quit actions.
 */
package com.melletra.appcontrol.vpn;

/**
 * Callbacks used by the certificate installation state machine
 */
public interface IInstallCertificate
{
    void quitApplication();
    void uiShowCertificateInstalled();
    void uiShowFirstCertificate();
    void uiShowInvalidCertificate();
    void uiShowReplaceInstalledCertificate();
    void uiShowReplacePendingCertificate();
    void savePendingCertificate();
    boolean hasKeystore();
    boolean hasPendingCertificate();
    boolean isValidIncomingCertificate();
}
