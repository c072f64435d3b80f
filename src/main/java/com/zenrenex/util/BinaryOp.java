/*
 * Combines two values of one type into a value of that type.
 */
package com.zenrenex.util;

public interface BinaryOp<T> {
	T op(final T pA, final T pB);
}
