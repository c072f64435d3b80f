/*
 * Carries a response together with an exception recorded while handling it.
 */
package com.zenrenex.net;

public interface ExceptionResponse<A, I> {
	public void setException(I pE);
	public I getException();
	public A getResponse();
}
