/*
 * Checked GeneralSecurityException for unusable ciphertext; constructors take nothing, a cause or
 * a message and pass them to the superclass.
 */
package com.zenrenex.util;

import java.security.GeneralSecurityException;

@SuppressWarnings("serial")
public class BadCipherTextException extends GeneralSecurityException{

	public BadCipherTextException() {
		super();
	}

	public BadCipherTextException(final Exception pE) {
		super(pE);
	}

	public BadCipherTextException(final String pS) {
		super(pS);
	}
	
}
