/*
 * A RevertException subtype for cancellation, with or without a message.
 */
package com.zenrenex.ui;

public class CancelledException extends RevertException {

	private static final long serialVersionUID = 1L;
	
	public CancelledException(){
		super();
	}

	public CancelledException(String message) {
		super(message);
	}
	
}
