package com.zenrenex.serialise;

/**
 * Subclass of EncodeException, so handlers that catch EncodeException also catch this one.
 */
public class UnencodableException extends EncodeException {
	/**
	 * Fixed serial version; change it if the serialised form of this class changes.
	 */
	private static final long serialVersionUID = 1L;

	/** Create a new UnencodableException with no message */
	public UnencodableException() { super(); }
	
	/** Create a new UnencodableException with the given message.
	 * @param message */
	public UnencodableException(final String message)
	{ super(message); }
	
	/** Create a new UnencodableException with the given cause
	 * @param cause */
	public UnencodableException(final Throwable cause)
	{ super(cause); }
	
}
