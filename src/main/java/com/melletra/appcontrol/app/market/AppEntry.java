package com.melletra.appcontrol.app.market;

import com.melletra.appcontrol.model.InvalidDataModelInput;
import com.melletra.commons.lang.StringUtils;

public class AppEntry  {

	// Constants	
	private static final String APK_FILE_EXT	= ".apk";
	
	// Core members - from server
	private String mUrlApk;		
	private String mUrlIcon;
	private String mAppName;
	private String mPackageName;
	
	// Optional- from server
	private String mPolicyHash;

	// Optional
	private byte[] mIconBlob;
	
	// Optional
	private Object mCustomData;
	
	/**
	 * Creates a new instance with the minimal required data.
	 * 
	 * @param appName the application name.
	 * @param packageName the apk package name.
	 * @param urlApk the URL of the apk file.
	 * @param urlIcon the URL of the icon.
	 * @throws InvalidDataModelInput in case of invalid input data.
	 */
	public AppEntry(String appName, String packageName, String urlApk, String urlIcon) throws InvalidDataModelInput {
		// appName is only null-checked and may be blank after trim. packageName must pass the
		// stricter check because getFileName builds on it.
		InvalidDataModelInput.checkNonNull(appName, "Invalid input for ItemApplication.appName");
		InvalidDataModelInput.checkNotTrimmedNotEmpty(packageName, "Invalid input for ItemApplication.packageName");
		// trim() is called on the result, so stored URLs are never null and carry no outer
		// whitespace.
		mUrlApk = StringUtils.ensureNonNull(urlApk).trim();
		mUrlIcon = StringUtils.ensureNonNull(urlIcon).trim();
		mAppName = appName.trim();
		mPackageName = packageName.trim();
		mPolicyHash = null;
		mCustomData = null;
	}

	// Getters
	public String getAppName() {
		return mAppName;
	}
	public Object getCustomData() {
		return mCustomData;
	}
	/**
	 * Example: package com.example.app gives com.example.app.apk.
	 */
	public String getFileName() {
		StringBuilder builder = new StringBuilder();
		builder
			.append(mPackageName)
			.append(APK_FILE_EXT);
		return builder.toString();
	}
	/**
	 * Returns the stored array itself, so changes by the caller are visible here.
	 */
	public byte[] getIconBlob() {
		return mIconBlob;
	}
	public String getPackageName() {
		return mPackageName;
	}
	public String getPolicyHash() {
		return mPolicyHash;
	}
	public String getUrlApk() {
		return mUrlApk;
	}
	public String getUrlIcon() {
		return mUrlIcon;
	}

	// Setters
	public void setCustomData(Object customData) {
		mCustomData = customData;
	}
	public void setIconBlob(byte[] iconBlob) {
		mIconBlob = iconBlob;
	}
	public void setPolicyHash(String policyHash) {
		// A null hash throws NullPointerException. AppListFactory calls this only when the JSON
		// has the key.
		mPolicyHash = policyHash.trim();
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder
			.append("APK=").append(mPackageName)
			.append(" AppName=").append(mAppName);
		return builder.toString();
	}
}
