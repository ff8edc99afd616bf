/*
 * Declares the VPN start-up contract as one interface of methods that take no parameters. Boolean
 * queries report conditions such as keystore, tunnel, credential, gateway and timeout status,
 * while void methods carry out UI, keystore, settings, connection, navigation and error steps. No
 * method takes arguments or returns anything but a boolean, so an implementation must draw the
 * values it needs from its own state. Callers can learn the result of a void step only through a
 * later query. The order of calls is set by whatever drives this interface, not here.
 */
package com.melletra.appcontrol.vpn;

public interface IVpnInitialization
{
   // state-oriented
   public boolean hasInactivityTimeoutExpired();
   public boolean hasNewVpnSettings();
   public boolean hasPolicyVpn();
   public boolean hasValidClientCerts();
   public boolean isKeystoreAuthenticated();
   public boolean isResumeConnectionPending();
   public boolean isSSOActive();
   public boolean isTunnelUp();
   public boolean hasTooManyKeystoreAuthenticationAttempts();
   public boolean isValidKeystoreCredentialFromUser();
   public boolean isValidVpnCredentialFromUser();
   public boolean isKeystoreUnlocked();
   public boolean needsPinCreation();
   public boolean isAtlasGateway();
   public boolean hasCachedCandidateCredentialForAtlas();
   public boolean hasKeystore();
   public boolean hasVpnConfiguration();
   public boolean atlasCertEnrollmentMode();
   
   // ui-oriented
   public void uiCreateConfig();
   public void uiEnterCredentials();
   public void uiInitiateEnrollment();
   public void uiNewConfig();
   public void uiResumeConnectionPending();
   public void uiShowEditSettings();
   public void uiShowNewPolicySettings();
   public void uiShowVpnPasswordChanged();
   public void uiTimeout();
   public void uiUnlockKeystore();
   public void uiCreateSSOErrorWidget();
   public void uiAtlasReEnterCredentials();

   
   public void attemptSSO();
   public void cancelCurrentConnection();
   
   // setters
   public void createOrUpdateKeystore();
   public void updateKeystoreWithNewPassword();
   public void unlockKeystore();
   public void postAuthenticationCreateSSOTicketIfSSO();
   public void secureSaveVpnSettings();
   public void clearCachedCandidateCredentialForAtlas();

   
   public void rewindIfStateChangedWhileInAppPerpProcessing();
   
   
   // actions
   public void doApplicationResumeFromTimeout();
   public void doApplicationStartup();
   public void doCreateInitialPin();
   public void doSendApplicationBackground();
   public void doVpnConnection();
   public void doVpnConnectionFromCredentials();
   public void doVpnConnectionFromInjectedProfile();
   public void doApplicationShutdown();
   public void doCancelVpnClient();
   
   // Navigation
   public void finishAndReturnToApp();
   
   // error handling
   public void rejectKeystoreCredentials();
   public void rejectTooManyAuthenticationAttempts();
   public void rejectVpnUserCredentials();
   public void rejectVpnUserSettings();
   public void resetErrorMessage();
   public void validateUserCredentialForTimeout();
}
