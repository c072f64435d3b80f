package com.zenrenex.serialise;

/**
 * Subclass of ParseException, so handlers that catch ParseException also catch this one.
 */
public class UnparseableException extends ParseException {
	/**
	 * Fixed serial version; change it if the serialised form of this class changes.
	 */
	private static final long serialVersionUID = 1L;

	/** Create a new UnparseableException with no message */
	public UnparseableException() { super(); }
	
	/** Create a new UnparseableException with the given message.
	 * @param message */
	public UnparseableException(final String message)
	{ super(message); }
	
	/** Create a new UnparseableException with the given cause
	 * @param cause */
	public UnparseableException(final Throwable cause)
	{ super(cause); }
}
