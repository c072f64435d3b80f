/*
 * Checked exception, declared by StateMachine.change, that can also carry a separate received
 * value. setReceived stores it and returns this, so the value can be attached in the same
 * expression that creates the exception. getReceived returns null until it is set.
 */
package com.zenrenex.util;

public class WrongStateException extends Exception {

	private static final long serialVersionUID = 1L;
	private String mMsg;

    public WrongStateException() {
        super();
    }

    public WrongStateException(String detailMessage) {
        super(detailMessage);
    }

    public WrongStateException(Throwable throwable) {
        super(throwable);
    }

    public WrongStateException setReceived(String val) {
    	mMsg = val; 
    	return this;
    }
    
    public String getReceived() {
    	return mMsg;
    }
}
