package com.melletra.appcontrol.certenrollment;

/**
 * Every step takes no arguments, and only the two checks return a value, so an implementation has
 * to keep its own state between calls.
 */
public interface ICertEnrollment {

	void doConnectWithReconnectToken();

	void doHybridRSA_NO_XAUTH_Connect();

	boolean hasKeyStore();

	boolean hasCertificate();

	void displayKeyStoreCredentialUI();

	void saveReconnectTockenToKeyStore();

	void generateSaveRSAKeys();

	/**
	 * Create the Key Store
	 */
	void createKeyStore();

	/**
	 * Generate and send a CSR request to get a certificate
	 */
	void generateSendCSRRequest();

	/**
	 * Save the certificate in keystore
	 */
	void saveCertToKeyStore();

	/**
	 * Acknowledge that the certificate has been received
	 */
	void sendCertReceivedAck();

	void displayPERPAuthRequestUI();

	void checkTooManyFailedAuthAttempts();

	void displayPERP_PIN_RequestUI();

	void doRunApplication();

	void doCertificateUsernamePasswordConnect();

	/**
	 * Set the message telling that the Key Store authentication failed
	 */
	void setKeyStoreAuthFailedMessage();
}
