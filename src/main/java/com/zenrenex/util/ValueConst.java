/*
 * Holds one value set only by the constructor; s() and toString() both render it through the
 * value's own toString.
 */
package com.zenrenex.util;

public abstract class ValueConst<T> {

	private T mVal;
	
	protected ValueConst(T val) {
		mVal = val;
	}

	@Override
	public String toString() {
		return mVal.toString();
	}
	
	public String s() {
		return toString();
	}
	
	public T v() {
		return mVal;
	}
}
