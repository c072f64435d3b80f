package com.zenrenex.serialise;

/** interface that defines a method for taking an instance of a certain type, and generating an instance of some
 * other type based on internal data: something of type O is composed from something of type I. */
public interface Decomposer<I, O> {
	public O inst(I arg) throws SerialiseException;
}
