/*
 * Read-only lookup of primitive values by name. Callers can test with has before reading, because
 * each getter declares MissingInParseException, which AbstractEncapsulated throws for absent
 * names.
 */
package com.zenrenex.serialise;

public interface PrimEncapsulated<I> {	
	public boolean has(I name);
	public Object get(I name) throws MissingInParseException ;
	public Integer getInt(I name) throws MissingInParseException ;
	public Long getLong(I name) throws MissingInParseException ;
	/** Returns string representation of the underlying value. */
	public String toString(I name) throws MissingInParseException;
	public String getString(I name) throws MissingInParseException;
	public byte[] getBlob(I name) throws MissingInParseException;
}
