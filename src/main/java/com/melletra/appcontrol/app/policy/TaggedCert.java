/*
 * Parses certificate bytes into an X.509 certificate and takes a policy hash from its subject
 * name, storing it once during construction. The hash is the value of the attribute whose RFC 1779
 * key is UID_KEY, with surrounding quotes removed; a certificate without that attribute gets
 * NO_POLICY. comparePolicyHash and getPolicyHash use the stored value, while getDistName and
 * matchesDN rebuild the subject string on each call.
 */
package com.melletra.appcontrol.app.policy;

import com.melletra.appcontrol.app.market.InvalidDataError;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Scanner;

public class TaggedCert {
	private static final String TYPE_X509 	= "X.509";
	private static final String UID_KEY 	= "OID.0.9.2342.19200300.100.1.1";
	private static final String NO_POLICY	= "";														//if the certificate carries no policy hash, NO_POLICY is used.
		
	private X509Certificate mCert;
	private String mPolicyHash;
	
	public TaggedCert(byte[] content) throws InvalidDataError {
		mPolicyHash = NO_POLICY;		
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance(TYPE_X509);
			ByteArrayInputStream stream;
			stream = new ByteArrayInputStream(content);
			mCert =	(X509Certificate)certFactory.generateCertificate(stream);
			mPolicyHash = extractPolicyHash();
		}
		catch (CertificateException e) {
			throw new InvalidDataError(e.getMessage());
		}
	}
	
	private String extractDN() {
		return mCert.getSubjectX500Principal().getName("RFC1779");
	}
	
	private String extractPolicyHash() {
		String temp = extractDN();
		String result = null;
		Scanner top = new Scanner(temp);
		top.useDelimiter(",");
		
		while (top.hasNext()) {
			Scanner inner = new Scanner(top.next().trim());
			inner.useDelimiter("=");
			if (inner.hasNext() && inner.next().equals(UID_KEY)) {
				inner.skip("=");
				// skip moves past the = that next() left unread, and the regex drops one leading
				// and one trailing double quote, so a quoted value written as "abc" is stored as
				// abc.
				result = inner.nextLine().replaceAll("(^\")|(\"$)", "");
				break;
			}
		}
		
		if (result == null) { //set NO_POLICY HASH in case no hash is found
			result = NO_POLICY;
		}
		
		return result;
	}
	
	public boolean comparePolicyHash(String policyHash) {
		if (policyHash == null) {
			return mPolicyHash.equals(NO_POLICY); //a missing hash only matches a certificate with NO_POLICY
		}
		return mPolicyHash.equals(policyHash);
	}		
	public String getDistName() {
		return extractDN();
	}	
	public String getPolicyHash() {
		return mPolicyHash;
	}	
	public boolean matchesDN(String distName) {
		return extractDN().equals(distName);
	}
}
