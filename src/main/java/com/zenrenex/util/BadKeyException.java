/*
 * Checked GeneralSecurityException for a bad key; the no-argument constructor implicitly calls
 * super(), the others pass a cause or message.
 */
package com.zenrenex.util;

import java.security.GeneralSecurityException;

/**
 * Security exception signalling a bad key.
 *
 */
@SuppressWarnings("serial")
public class BadKeyException extends GeneralSecurityException{

	public BadKeyException() {
		
	}

	public BadKeyException(final Exception pE) {
		super(pE);
	}

	public BadKeyException(final String pS) {
		super(pS);
	}

}
