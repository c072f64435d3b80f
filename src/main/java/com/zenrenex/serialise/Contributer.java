/*
 * Records a name with a value of type T and returns an O.
 */
package com.zenrenex.serialise;

public interface Contributer<I, T, O> {
	public O put(I name, T type) throws MissingInParseException;
}
