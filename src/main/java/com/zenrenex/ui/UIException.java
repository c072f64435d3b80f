package com.zenrenex.ui;

/**
 * Base of the exceptions that tell the user interface how to carry on after a failed step.
 */
public class UIException extends Exception {

	private static final long serialVersionUID = 1L;

	public UIException() {
		super();
	}

	public UIException(String message) {
		super(message);
	}

}
