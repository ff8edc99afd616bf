package com.melletra.android.smartfirewall;

import android.net.SSLCertificateSocketFactory;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Trust manager that checks a chain against the local key store first and, only when that throws
 * CertificateException, against the wrapped original manager. The static helpers build these
 * wrappers and install one into the platform SSL stack through reflection.
 */
public final class MAP_X509TrustManager implements X509TrustManager {
	//static values used to help debug this code
	private static final boolean ENABLE_DEBUG = false;
	private static final String LOGTAG = "MAP_X509TrustManager";
	
	private X509TrustManager localTrust = null;
	private X509TrustManager origTrust = null;
	private static KeyStore sLocalStore = null;
	
	/**Tracks the SSL version the current instance of Android is running*/
	private static enum SSLProvider
	{
		JSSE,
		Conscrypt,
		Unknown
	}
	
	private MAP_X509TrustManager(X509TrustManager trustManager, X509TrustManager origTrustManager)
	{
		this.localTrust = trustManager;
		this.origTrust = origTrustManager;
	}
	
	/**
     * This debug function is wrapped in a final static boolean flag so that it can easily be
     * enabled/disabled during development.
     * @param message Debug String to display; Tag name will be automatically be prefixed.
     */
	private static void debugLog(String message) {
		// ENABLE_DEBUG is a compile-time constant, but callers still build their message strings
		// before this check.
		if (ENABLE_DEBUG) Log.d(LOGTAG, message);
	}

	/**
	 * A common log output for error conditions.
	 * This is always displayed.
	 * @param message
	 */
	private static void errorLog(String message) {
		errorLog(message, null);
	}

	/**
	 * A common log output for error conditions.
	 * This is always displayed.
	 * @param message
	 * @param e
	 */
	private static void errorLog(String message, Exception e) {
		Log.e(LOGTAG, message, e);
		if (e != null) e.printStackTrace();
	}
	
	/**
	 * Gets the SSL provider for the current system.
	 * @return
	 */
	private static SSLProvider getActiveProvider() {
		SSLProvider provider = SSLProvider.Unknown;
		String name = null;
		
		try {
			// The provider is recognised by the package prefix of the default SSLContext
			// provider's class. Any other name gives Unknown, which stops installation in
			// setLocalKeystore.
			SSLContext context = SSLContext.getDefault();
			//read desired field from the provider
			name = context.getProvider().getClass().getCanonicalName();
			//adjust the provider enum field based on the String
			//name of the class in the provider itself
			if (name.startsWith("com.android.org.conscrypt.")) {
				provider = SSLProvider.Conscrypt;
			} else if (name.startsWith("org.apache.harmony.xnet.provider.jsse.")) {
				provider = SSLProvider.JSSE;
			} else {
				errorLog("!!! Unsupported active SSL Provider: " + name);
			}
		} catch (Exception e) {
			errorLog("Error getting provider name!", e);
		}
		
		return provider;
	}

	/**
	 * Gets the field that has the default socket factory for an HttpsURLConnection.
	 */
	static Field getHttpsURLConnectionDefaultSSLSocketFactoryField()
			throws ClassNotFoundException, NoSuchFieldException {
		// try the holder class first, then fall back to HttpsURLConnection itself
		try {
			return getStaticField("javax.net.ssl.HttpsURLConnection$NoPreloadHolder",
					"defaultSSLSocketFactory");
		} catch (ClassNotFoundException e) {
			return getStaticField("javax.net.ssl.HttpsURLConnection",
					"defaultSSLSocketFactory");
		}
	}

	/**
	 * Creates a local X509TrustManager.
	 * @return
	 */
	private static X509TrustManager getLocalTrust() {
		X509TrustManager trust = null;
		TrustManagerFactory trustFactory;
		
		// If no store has been set, init receives null, which a TrustManagerFactory treats as the
		// platform default trust store. Any exception, or a result with no X509TrustManager,
		// yields null.
		try {
			//create a temp class that can make trust managers from a KeyStore
			trustFactory = TrustManagerFactory.getInstance("X509");
			//pass the keystore to the factory
			trustFactory.init(getSmartFirewallKeyStore());
			//create the trust manager
			TrustManager rawTrustManagers[] = trustFactory.getTrustManagers();
			//find the X509TrustManager within the UNKNOWN list
			if (rawTrustManagers != null) {
				for (TrustManager trustmgr : rawTrustManagers) {
					if (trustmgr instanceof X509TrustManager) {
						trust = (X509TrustManager) trustmgr;
						break;
					}
				}
			}
		} catch (Exception e) {
			//the failure case: keystore empty, etc.
			//should remain null since the defaults will be used
			debugLog("Failed to initialize the local trust manager, reverting to system copy.");
		}

		return trust;
	}
	
	/**
	 * Clones an array of TrustManagers and replaces the X509TrustManager of
	 * one with our custom trust manager (adds on as needed).
	 * @param trustManagers The original TrustManager array to copy without changes.
	 * @return Cloned array with our customized copy of the internal X509 Trust Manager.
	 */
	private static TrustManager[] getLocalTrustManagers(TrustManager[] trustManagers) {
		TrustManager[] localTrustManagers;
		X509TrustManager localTrust = getLocalTrust();

		// With no local trust, the caller's own array is returned unchanged, not a copy.
		if (localTrust == null) {
			return trustManagers;
		} else if (trustManagers != null) {
			//find the X509 trust manager and replace with ours
			//and copy everything else over
			for (int i = 0; i < trustManagers.length; i++) {
				if (trustManagers[i] instanceof X509TrustManager) {
					X509TrustManager origTM = (X509TrustManager) trustManagers[i];
					TrustManager modifiedList[] = new TrustManager[trustManagers.length];
					System.arraycopy(trustManagers, 0, modifiedList, 0, trustManagers.length);
					modifiedList[i] = new MAP_X509TrustManager(localTrust, origTM);
					return modifiedList;
				}
			}
			
			//There was no original X509 Trust Manager in the list. Create our own.
			MAP_X509TrustManager localTM = new MAP_X509TrustManager(localTrust, null);
			localTrustManagers = new TrustManager[trustManagers.length + 1];
			//copy over all of the original items, if any
			System.arraycopy(trustManagers, 0, localTrustManagers, 0, trustManagers.length);
			// With no X509TrustManager present, the wrapper is appended: a 2-element array becomes
			// 3 elements, with ours at index 2.
			localTrustManagers[trustManagers.length] = localTM;
		} else {
			// A null input yields a one-element array holding only the wrapper, which then has no
			// fallback.
			localTrustManagers = new TrustManager[] {
					new MAP_X509TrustManager(localTrust, null) };
		}

		return localTrustManagers;
	}

	/**
	 * Creates an Apache SSLSocketFactory using the local key store.
	 * @return
	 * @throws GeneralSecurityException 
	 * @throws IOException 
	 */
	@SuppressWarnings("deprecation")
	private static SSLSocketFactory getMapApacheSSLSocketFactory() throws GeneralSecurityException, IOException {
		return new SSLSocketFactory(getSmartFirewallKeyStore());
	}

	/**
	 * Gets the reference to OpenSSLSocketFactoryImpl.sslParameters for
	 * the current provider.
	 * @return
	 */
	static Field getOpenSSLParamsField() {
		return getOpenSSLParamsField(getActiveProvider());
	}
	
	/**
	 * Gets the reference to OpenSSLSocketFactoryImpl.sslParameters for
	 * the specified provider.
	 * @param provider
	 * @return Null on failure (provider unsupported or changed)
	 */
	static Field getOpenSSLParamsField(SSLProvider provider) {
		Field sslParamsField = null;
		
		try {
			switch (provider) {
			case Conscrypt:
				sslParamsField = getStaticField(
						"com.android.org.conscrypt.OpenSSLSocketFactoryImpl",
						"sslParameters");
				break;
			case JSSE:
				sslParamsField = getStaticField(
						"org.apache.harmony.xnet.provider.jsse.OpenSSLSocketFactoryImpl",
						"sslParameters");
				break;
			default:
				errorLog("Unknown provider!!\n");
				break;
			}
		} catch (ClassNotFoundException e) {
			errorLog("Failed to load class for expected provider.", e);
		} catch (NoSuchFieldException e) {
			errorLog("Failed to load field in provider class.", e);
		}
		
		return sslParamsField;
	}

	/**
	 * Gets a reference to SSLParametersImpl.defaultX509TrustManager for
	 * the current provider.
	 * @return A reference to the field in the provider or null.
	 */
	static Field getSSLParamDefaultTrustManagerField() {
		return getSSLParamDefaultTrustManagerField(getActiveProvider());
	}
	
	/**
	 * Gets a reference to SSLParametersImpl.defaultX509TrustManager for
	 * the specified provider.
	 * @param provider
	 * @return A reference to the field in the provider or null.
	 */
	static Field getSSLParamDefaultTrustManagerField(SSLProvider provider) {
		Field defaultParamTrustManagerField = null;
		
		try {
			switch (provider) {
			case Conscrypt:
				// The field name differs between Conscrypt versions. If both names are missing,
				// the fallback's NoSuchFieldException reaches the outer catch and null is
				// returned.
				try {
					defaultParamTrustManagerField = getStaticField(
							"com.android.org.conscrypt.SSLParametersImpl",
							"defaultX509TrustManager");
				} catch (NoSuchFieldException e) {
					debugLog("getSSLParamDefaultTrustManagerField failed to find primary Field in provider, using fallback.");
					//fallback field name
					defaultParamTrustManagerField = getStaticField(
							"com.android.org.conscrypt.SSLParametersImpl",
							"defaultTrustManager");
				}
				break;
			case JSSE:
				defaultParamTrustManagerField = getStaticField(
						"org.apache.harmony.xnet.provider.jsse.SSLParametersImpl",
						"defaultTrustManager");
				break;
			default:
				errorLog("Unknown provider!!\n");
				break;
			}
		} catch (ClassNotFoundException e) {
			errorLog("Failed to load class for expected provider.", e);
		} catch (NoSuchFieldException e) {
			errorLog("Failed to load field in provider class.", e);
		}
		
		return defaultParamTrustManagerField;
	}

	/**
	 * Gets the field reference for SSLParametersImpl.trustManager
	 * for the current provider.
	 * @return
	 */
	static Field getSSLParamTrustManagerField() {
		return getSSLParamTrustManagerField(getActiveProvider());
	}
	
	/**
	 * Gets the field reference for SSLParametersImpl.trustManager
	 * for the specified provider.
	 * @param provider
	 * @return
	 */
	static Field getSSLParamTrustManagerField(SSLProvider provider) {
		Field trustManagerField = null;
		
		try {
			switch (provider) {
			case Conscrypt:
				// Same two-name lookup as the default trust manager field: x509TrustManager first,
				// then trustManager.
				try {
					trustManagerField = getStaticField(
							"com.android.org.conscrypt.SSLParametersImpl",
							"x509TrustManager");
				} catch (NoSuchFieldException e) {
					debugLog("getSSLParamTrustManagerField failed to findprimary field in provider, using fallback.");
					//fallback field name
					//anything else and we are stuck
					trustManagerField = getStaticField(
							"com.android.org.conscrypt.SSLParametersImpl",
							"trustManager");
				}
				break;
			case JSSE:
				trustManagerField = getStaticField(
						"org.apache.harmony.xnet.provider.jsse.SSLParametersImpl",
						"trustManager");
				break;
			default:
				errorLog("Unknown provider!!\n");
				break;
			}
		} catch (ClassNotFoundException e) {
			errorLog("Failed to load class for expected provider.", e);
		} catch (NoSuchFieldException e) {
			errorLog("Failed to load field in provider class.", e);
		}
		
		return trustManagerField;
	}
	
	/**
	 * Retrieves the application's KeyStore, specifically used
	 * to hold the CA certificates of the MAP SDK.
	 * @return Instance of the KeyStore or NULL.
	 */
	private static KeyStore getSmartFirewallKeyStore() {
		return sLocalStore;
	}
	
	/** This internal function will help reduce some of the exception handling
	 * code by combining the 2 analysis steps on the provider. */
	static Field getStaticField(String classname, String fieldname)
			throws ClassNotFoundException, NoSuchFieldException {
		// Returns any declared field, static or not; sslParameters and trustManager are read
		// through instances. Callers must call setAccessible themselves.
		Class<?> c = Class.forName(classname);
		Field field = c.getDeclaredField(fieldname);
		return field;
	}
	
	/**
	 * This method should be called to get your TrustManagers, instead of using
	 * normal interal behavior. For example you should call this instead of
	 * TrustMangerFactory.getTrustManagers() after you call init(KeyStore).
	 * Replacing your calls with this method will help link in the filtering TrustManager.
	 * After calling this method, the trust manager will have a second level of trust built-in:
	 * your local keystore will be checked first before revalidating against the system defaults.
	 * @param tmf Normal TrustManagerFactory should already have been initialized with a keystore.
	 * @return  The equivalent of tmf.getTrustManager() with the added benefit of easy local trust.
	 */
	public static TrustManager[] getTrustManagers(TrustManagerFactory tmf) {
		debugLog("Using MAP_X509TrustManager TrustManagerFactory replacement!");
		// tmf must already be initialised; the result is then passed through the same wrapping as
		// setTrustManagers.
		TrustManager trustManagers[] = tmf.getTrustManagers();
		trustManagers = getLocalTrustManagers(trustManagers);
		
		return trustManagers;
	}
	
	/**
	 * Registers the Scheme into a SchemeRegistry. An https scheme is replaced
	 * by one built on the local key store.
	 * @param schemeRegistry SchemeRegistry used to manage connection schemes
	 * @param scheme A customized version of a Scheme
	 * @return The old scheme
	 */
	public static Scheme schemeSchemeRegistryRegister(SchemeRegistry schemeRegistry, Scheme scheme) {
		Scheme oldScheme = null;
		
		debugLog("schemeSchemeRegistryRegister - scheme name = " + scheme.getName());
		
		// The current scheme is looked up first, so if building the https factory fails, the
		// caller gets back the scheme still registered and the registry is left as it was.
		oldScheme = safeGetCurrentSchemeFromRegistry(schemeRegistry, scheme.getName());

		//https gets our own socket factory, keeping the provided default port
		if (scheme.getName().equals("https")) {

			debugLog("schemeSchemeRegistryRegister - registering https");
				
			try {
				// For https, the caller's socket factory is not used. Only its name and default
				// port carry over into a scheme built on the local store.
				SSLSocketFactory base = getMapApacheSSLSocketFactory();
				Scheme us = new Scheme("https", base, scheme.getDefaultPort());
				oldScheme = schemeRegistry.register(us);
				debugLog("schemeSchemeRegistryRegister - just finished registering https. local store = "+getSmartFirewallKeyStore());
			} catch (Exception e) {
				//failed to create socket factory so just leave as is
				debugLog("Error creating Apache SSL Socket Factory. Error follows.  "+e.getMessage());
			}
		} else {
			//otherwise register the other scheme types as expected
			oldScheme = schemeRegistry.register(scheme);
		}
		
		return oldScheme;
	}
	
	/**
	 * Replacement for HttpsURLConnection.setDefaultSSLSocketFactory(). ==This does nothing.==
	 */
	public static void setDefaultSSLSocketFactory(javax.net.ssl.SSLSocketFactory factory) {
		debugLog("MAP_X509TrustManager.setDefaultSSLSocketFactory");
	}
	
	/**
	 * Sets the keystore that you want to build our custom trust manager from
	 * and installs the custom trust manager into the system SSL socket factories.
	 * @param localStore Instantiated/initialized keystore loaded with your trusted certicates (CA)
	 */
	public static void setLocalKeystore(KeyStore localStore) {
		// The store must be assigned before getLocalTrust runs, because that method reads it back
		// through getSmartFirewallKeyStore.
		sLocalStore = localStore;
		
		SSLProvider currentProvider = getActiveProvider();

		// Nothing is installed for an unrecognised provider, but the store stays set, so
		// getTrustManagers and schemeSchemeRegistryRegister still use it.
		if (currentProvider == SSLProvider.Unknown) {
			errorLog("Trust Manager not installed: Unknown provider!!!");
		} else {
			//get the keys from the keystore (hopefully copy is not needed)
			X509TrustManager localTrust = getLocalTrust();

			if (localTrust == null) {
				errorLog("Failed to create the local trust manager. Trust Manager NOT installed!!!");
			} else {
				MAP_X509TrustManager customTrustManager = null;

				Field httpsConnSoketFactoryField = null;
				Object httpsConnSocketFactory = null;
				Field openSSLParamsField = null;
				Object openSSLParams = null;
				Field defaultParamTrustManagerField = null;
				Field paramTrustManagerField = null;

				try {
					// Use reflection to modify the Android package private,
					// static field: mSslSocketFactory
					// 1st inspect private class HttpsConnection and find the reference to its private  field mSslSocketFactory
					Class<?> androidHttpsConnection = Class.forName("android.net.http.HttpsConnection");
					httpsConnSoketFactoryField = androidHttpsConnection.getDeclaredField("mSslSocketFactory");

					// override the private access fields (explicit setting private fields to accessible
					httpsConnSoketFactoryField.setAccessible(true);

					openSSLParamsField = getOpenSSLParamsField(currentProvider);
					openSSLParamsField.setAccessible(true);

					// Get the keys here.
					defaultParamTrustManagerField = getSSLParamDefaultTrustManagerField(currentProvider);
					defaultParamTrustManagerField.setAccessible(true);

					paramTrustManagerField = getSSLParamTrustManagerField(currentProvider);
					paramTrustManagerField.setAccessible(true);

					// mSslSocketFactory is static, so it is read with a null target. sslParameters
					// and trustManager are then read from the instances it leads to.
					httpsConnSocketFactory = httpsConnSoketFactoryField.get(null);

					openSSLParams = openSSLParamsField.get(httpsConnSocketFactory);

					// The trust manager already in place becomes the fallback, so the existing
					// trust is still consulted after the local store rejects a chain.
					X509TrustManager sslTrustMgr = (X509TrustManager) paramTrustManagerField.get(openSSLParams);

					//we have created our custom trust manger that we are going to replace the defaults
					customTrustManager = new MAP_X509TrustManager(localTrust, sslTrustMgr);
				} catch (Exception e) {
					errorLog("Failed to load all necessary system references for MAP_X509TrustManager!", e);
				}

				if (customTrustManager == null) {
					errorLog("Unable to create the custom trust manager. Certificate Trust CANNOT be verified!\n" +
							"SMART FIREWALL WILL NOT FUNCTION AS EXPECTED!!!");
				} else {
					// Insert customTrustManager here.
					try {
						// The static default is replaced before the instance's manager. The
						// parameters object and the factory are then written back into the fields
						// they were read from.
						defaultParamTrustManagerField.set(null,	customTrustManager);
						paramTrustManagerField.set(openSSLParams, customTrustManager);
						openSSLParamsField.set(httpsConnSocketFactory, openSSLParams);
						httpsConnSoketFactoryField.set(null, httpsConnSocketFactory);

                        // Kept in its own try so that a failure here is only logged. It does not
                        // undo the changes above or skip the HttpsURLConnection step below.
                        try {
                            Class<?> socketFactoryClass = Class.forName("javax.net.ssl.SSLSocketFactory");
                            Field defaultSocketFactoryField = socketFactoryClass
                                    .getDeclaredField("defaultSocketFactory");
                            defaultSocketFactoryField.setAccessible(true);
                            defaultSocketFactoryField.set(null,
                                    httpsConnSocketFactory);
                        } catch (Exception e) {
                            errorLog("Failed to install 'defaultSocketFactory' in SSLSocketFactory", e);
                        }

						try {
							Field fld = getHttpsURLConnectionDefaultSSLSocketFactoryField();
							// this field is protected
							fld.setAccessible(true);
							fld.set(null, httpsConnSocketFactory);
						} catch(Exception e) {
							errorLog("Failed to install default socket factory in HttpsURLConnection!", e);
						}

						debugLog("Changed the trust manager for base SSL Factory to " + customTrustManager);
					} catch (Exception e) {
						errorLog("Failed to insert the custom TrustManager! SMART FIREWALL WILL NOT FUNCTION AS EXPECTED!", e);
					}
				}
			}
		}
	}
	
	/**
	 * This method is used in place of {@link SSLCertificateSocketFactory#setTrustManagers(TrustManager[])}.
	 * This method will seamlessly incorporate your local keystore to trust manager of the {@link SSLCertificateSocketFactory}.
	 * (your local keystore is checked first, the original trust manager is falled back on in the case validation fails)
	 * 
	 * @param factory The SSLCertificateSocketFactory on which to set TrustManager listeners.
	 * @param trustManagers What normally gets passed to factory.setTrustManagers(TrustManager[])
	 */
	@SuppressWarnings("rawtypes")
	public static void setTrustManagers(SSLCertificateSocketFactory factory, TrustManager[] trustManagers) {
		debugLog("Using MAP_X509TrustManager SSLCertificateSocketFactory replacement!");
		//we just clone the array of trust manager and wrap/replace
		//the X509TrustManager. the original logic in the method should
		//still continue to function given the API spec of what
		//TrustManager and call through to our customized/wrapped version
		//of the X509 Trust Manager.
		TrustManager[] localTrustManagers = getLocalTrustManagers(trustManagers);
		
		//we cannot have a factory without direct access so
		//we have to call the method blindly with reflection
		try {
			// The argument type is taken from the caller's array at runtime. getDeclaredMethod
			// searches only the factory's own class, not its superclasses, so a missing method is
			// logged and the public setter is called directly.
			Class[] argtypes = new Class[] {trustManagers.getClass()}; 
			Method func = factory.getClass().getDeclaredMethod("setTrustManagers", argtypes);
			func.invoke(factory, new Object[] {localTrustManagers});
		} catch (NoSuchMethodException e) {
			debugLog("Couldn't find setTrustManagers function.");
			factory.setTrustManagers(localTrustManagers);
		} catch (Exception e) {
			errorLog("Exception when trying to call original setTrustManagers:"+e, e);
		}
	}
	
	@SuppressWarnings("deprecation")
	private static Scheme safeGetCurrentSchemeFromRegistry(SchemeRegistry registry, String schemeName) {
		Scheme currentScheme = null;
		List<String> registeredSchemes = registry.getSchemeNames();

		// The name list is checked first, so an unregistered name yields null rather than calling
		// getScheme for it.
		if (registeredSchemes != null) {
			if (registeredSchemes.contains(schemeName)) {
				currentScheme = registry.getScheme(schemeName);
			}
		}
		
		return currentScheme;
	}

	//---------------------------------------------------------------------
	// Implementation of the X509TrustManager that wraps the actual call
	//  to the current trust manger for in the SSLParametersImpl class. 
	//---------------------------------------------------------------------
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException, IllegalArgumentException {
		debugLog("Checking custom client trust");
		try {
			// Same order as checkServerTrusted: local store first, then the original manager only
			// on CertificateException.
			localTrust.checkClientTrusted(chain, authType);
		} catch (CertificateException e) {
			if (origTrust == null) {
				throw e;
			}
			origTrust.checkClientTrusted(chain, authType);
		}
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException, IllegalArgumentException {
		debugLog("Checking custom server trust");
		try {
			// Only a CertificateException from the local check leads to the fallback; any other
			// exception propagates unchanged. With no original manager, the local rejection is
			// rethrown as is.
			localTrust.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			if (origTrust == null) {
				throw e;
			}
			origTrust.checkServerTrusted(chain, authType);
		}
	}

	public X509Certificate[] getAcceptedIssuers() {
		debugLog("Checking custom accepted issuers");
		// Original issuers come first, then local ones. For example, 150 system CAs plus 2 local
		// CAs give 152 entries, with the local ones at indices 150 and 151.
		X509Certificate[] accepted = localTrust.getAcceptedIssuers();

		if (origTrust != null) {
			X509Certificate[] origAccepted = origTrust.getAcceptedIssuers();
			X509Certificate[] modified = new X509Certificate[origAccepted.length + accepted.length];
			System.arraycopy(origAccepted, 0, modified, 0, origAccepted.length);
			System.arraycopy(accepted, 0, modified, origAccepted.length, accepted.length);
			accepted = modified;
		}

		return accepted;
	}
}
