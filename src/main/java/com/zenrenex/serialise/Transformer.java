package com.zenrenex.serialise;

/** Converts a value of one type into a value of another */
public interface Transformer<A, B> {
	public B convert(A arg) throws EncodeException;
}
