/*
 * Declares a method that accepts a Runner; when and where it runs is left to implementations.
 */
package com.zenrenex.util;

public interface RunnerPoster<C> {

	void post(Runner<C> run);
}
