/*
 * A checked exception for an invalid state, with the usual no-argument, message and cause
 * constructors.
 */
package com.zenrenex.util;

public class InvalidStateException extends Exception {
	private static final long serialVersionUID = -4395081552842754589L;

	public InvalidStateException() {
		super();
	}

	public InvalidStateException(String pMessage) {
		super(pMessage);
	}

	public InvalidStateException(Throwable pCause) {
		super(pCause);
	}
}
