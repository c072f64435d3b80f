package com.zenrenex.serialise;

/** exception returned if encoding of an object caused problems */
public class EncodeException extends SerialiseException {
	private static final long serialVersionUID = 1L;
	
	private String mMsg;
	public EncodeException(){}
	public EncodeException(String msg){
		super(msg);
	}
	public EncodeException(Throwable t){
		super(t);
	}
	
	public EncodeException setReceived(String msg){
		mMsg = msg;
		return this;
	}
	public String getReceived(){
		return mMsg;
	}
}
