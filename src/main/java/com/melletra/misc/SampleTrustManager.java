/*
 * An X509TrustManager with no trust state of its own: each client or server check builds a fresh
 * default TrustManagerFactory, takes its first X509TrustManager and passes the chain and auth type
 * to it. Two static helpers pass straight through to a factory or trust manager the caller
 * supplies. Every lookup failure surfaces as a CertificateException, so callers see one exception
 * type whether the chain was rejected or no trust manager could be built.
 */
package com.melletra.misc;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Sample X509TrustManager whose checks are handed to the platform's default trust manager.
 */
public class SampleTrustManager implements X509TrustManager 
{
	public static TrustManager[] getTrustManagers(TrustManagerFactory tmf)
	{
		return tmf.getTrustManagers();
	}

	public static void staticCheckServerTrusted(X509TrustManager tm, X509Certificate[] chain, String authType) throws CertificateException
	{
		tm.checkServerTrusted(chain, authType);
	}

	// Looks up the default X509TrustManager backed by the system key store.
	private static X509TrustManager getDefaultTrustManager() throws CertificateException
	{
		try
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the platform's default trust anchors; without
			// init, getTrustManagers would throw IllegalStateException.
			tmf.init((KeyStore) null);
			// A factory may return several managers; the first X509 one wins and the rest are
			// skipped.
			for (TrustManager tm : tmf.getTrustManagers())
			{
				if (tm instanceof X509TrustManager)
					return (X509TrustManager) tm;
			}
		}
		catch (GeneralSecurityException e)
		{
			// Wraps algorithm or key store errors so the check methods, which declare only
			// CertificateException, can pass them on.
			throw new CertificateException(e);
		}
		throw new CertificateException("No default X509TrustManager available.");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		// A new default manager is built on every call, so each check repeats the factory setup.
		getDefaultTrustManager().checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		getDefaultTrustManager().checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() { return null; }		
	
}
