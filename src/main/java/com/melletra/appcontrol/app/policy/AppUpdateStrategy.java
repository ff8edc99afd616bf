package com.melletra.appcontrol.app.policy;

public class AppUpdateStrategy {
	
	private String mAppDeviceContentProviderHash;
	private TaggedCert mAppDeviceCertificate;
	private String mAppServerHash;
	
	public AppUpdateStrategy(String appServerHash, TaggedCert appDeviceCertificate, String appDeviceContentProviderHash) {	
		mAppDeviceContentProviderHash = appDeviceContentProviderHash;
		mAppDeviceCertificate = appDeviceCertificate;
		mAppServerHash = appServerHash;
	}
	
	/**
	 * Defaults to true. Each branch that finds matching hashes clears it.
	 */
	public boolean isUpdateAvailable() {
		boolean updateAvailable = true;
		String appDeviceTaggedCertPolicyHash = null;
		
		if (mAppDeviceCertificate != null) { //is there a certificate on the device?
			appDeviceTaggedCertPolicyHash = mAppDeviceCertificate.getPolicyHash();
		}
		//determine whether an update is available
		if ((mAppDeviceContentProviderHash != null) && (mAppServerHash != null)) { //check first for a policy hash from the content provider
			// A content-provider hash, when the server also sent one, takes precedence over the
			// certificate.
			if (mAppDeviceContentProviderHash.equals(mAppServerHash)) {
				updateAvailable = false;
			}
		} else {
			// The server hash is non-null here, so this is an exact match against the
			// certificate's hash.
			if ((mAppDeviceCertificate != null) && (mAppServerHash != null)) { //check for a certificate on file and a policy hash coming from the server
				if (mAppDeviceCertificate.comparePolicyHash(mAppServerHash)) {
					updateAvailable = false;
				}
			} else if ((mAppDeviceCertificate != null) && (appDeviceTaggedCertPolicyHash.equals("")) && (mAppServerHash == null)) { //certificate on file
				// with no policy hash, and no policy hash coming from the server
				updateAvailable = false;
			} else if ((mAppDeviceContentProviderHash == null) || (mAppServerHash != null)) { //no content provider hash, or a server hash with nothing local to compare
				// Reaching here leaves true only when a content-provider hash exists, the server
				// sent none, and no hash-less certificate is on file.
				updateAvailable = false;
			}
 		}
		return updateAvailable;
	}
}
