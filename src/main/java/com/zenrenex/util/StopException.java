/*
 * Checked exception with the three usual constructors; Verifier.getIt lists it in its throws
 * clause.
 */
package com.zenrenex.util;

public class StopException extends Exception {

	private static final long serialVersionUID = -4395081552842754589L;

	public StopException() {
		super();
	}

	public StopException(String detailMessage) {
		super(detailMessage);
	}

	public StopException(Throwable throwable) {
		super(throwable);
	}
}
