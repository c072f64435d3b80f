package com.zenrenex.util;

/**
 * Holds either no value or one value. A value given to the constructor counts as present even when
 * it is null.
 */
public class Option<T> {

	private final T mVal;
	private final boolean mHasVal;

	/**
	 * Empty.
	 */
	public Option() {
		mVal = null;
		mHasVal = false;
	}

	/**
	 * Present, holding val (which may be null).
	 */
	public Option(T val) {
		mVal = val;
		mHasVal = true;
	}

	public boolean hasVal() {
		return mHasVal;
	}

	/**
	 * Throws IllegalStateException if this is empty.
	 */
	public T val() {
		if (!mHasVal) {
			throw new IllegalStateException("Option has no value");
		}
		return mVal;
	}

	@Override
	public String toString() {
		return mHasVal ? "Option(" + mVal + ")" : "Option()";
	}
}
