package com.zenrenex.serialise;

/** Generic exception thrown on any problem when de-serialising something */
public class SerialiseException extends Exception{
	private static final long serialVersionUID = 1L;
	
	public SerialiseException(){}
	public SerialiseException(String msg){
		super(msg);
	}	
	public SerialiseException(Throwable t){
		super(t);
	}


}
