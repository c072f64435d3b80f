package com.zenrenex.serialise;

/** encoding of object had a type mismatch error */
public class InvalidEncodingException extends EncodeException {
	private static final long serialVersionUID = 1L;

	public InvalidEncodingException(){}
	public InvalidEncodingException(String msg){
		super(msg);
	}
	public InvalidEncodingException(Throwable t){
		super(t);
	}
}
