package com.zenrenex.serialise;

/** Exception returned if something downstream may have thrown a
 * runtime type error when deserialising some object.  
 * <br/><br/> 
 * Generically a result of de-serialising something in an unexpected way,
 * including 'value mismatches' and structural exceptions.      */
public class ParseException extends SerialiseException {
	private static final long serialVersionUID = 1L;

	private String mMsg;
	public ParseException(){}
	public ParseException(String msg){
		super(msg);
	}
	public ParseException(Throwable t){
		super(t);
	}
	
	public ParseException setReceived(String msg){
		mMsg = msg;
		return this;
	}
	public String getReceived(){
		return mMsg;
	}
}
