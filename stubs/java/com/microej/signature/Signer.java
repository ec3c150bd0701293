/*
 * Stand-in for the platform's com.microej.signature.Signer, which no registry here serves: it signs
 * with SHA256withRSA (the RS256 that the JWT header declares) through java.security.Signature.
 */
package com.microej.signature;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

public class Signer {
	private final PrivateKey key;

	public Signer(PrivateKey key) {
		this.key = key;
	}

	public byte[] sign(byte[] data) throws SignatureException {
		try {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(key);
			signature.update(data);
			return signature.sign();
		} catch (GeneralSecurityException e) {
			throw new SignatureException(e);
		}
	}
}
