/*
 * Declares a single no-argument reset action with no result.
 */
package com.zenrenex.util;

public interface Resetter {

	public abstract void reset();
}
