/*
 * Stand-in for the platform's com.microej.signature.SignatureException, which no registry here
 * serves: the checked exception that Signer.sign() throws when signing fails.
 */
package com.microej.signature;

public class SignatureException extends Exception {
	public SignatureException(Throwable cause) {
		super(cause);
	}
}
