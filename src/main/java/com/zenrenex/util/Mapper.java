/*
 * A single-method interface that maps a value to another value of the same type.
 */
package com.zenrenex.util;

public interface Mapper<T> {
	public T map(T pT);
}
