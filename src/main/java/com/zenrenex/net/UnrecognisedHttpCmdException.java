package com.zenrenex.net;

/**
 * Raised when a request cannot be built because its HTTP command is not one that is known.
 */
public class UnrecognisedHttpCmdException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnrecognisedHttpCmdException() {
		super();
	}

	public UnrecognisedHttpCmdException(String message) {
		super(message);
	}
}
