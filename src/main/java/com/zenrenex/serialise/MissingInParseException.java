/*
 * Parse failure raised when a requested name is absent, or, in AbstractEncapsulated's getters,
 * when its value has the wrong type.
 */
package com.zenrenex.serialise;

public class MissingInParseException extends ParseException {
	private static final long serialVersionUID = 1L;

	public MissingInParseException(){}
	public MissingInParseException(String msg){
		super(msg);
	}
	public MissingInParseException(Throwable t){
		super(t);
	}
}
