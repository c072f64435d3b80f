/*
 * Declares a getter that may throw StopException instead of returning a value.
 */
package com.zenrenex.util;

public interface Verifier<T> {

	T getIt() throws StopException;
}
