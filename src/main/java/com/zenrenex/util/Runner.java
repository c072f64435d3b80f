/*
 * Declares an action that runs with one argument of type C.
 */
package com.zenrenex.util;

public interface Runner<C> {

	void run(C c);
}
