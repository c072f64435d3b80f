/*
 * Declares a lookup of the key just after a given key, returned as an Option.
 */
package com.zenrenex.util;

public interface Successor<C extends Comparable> {

	Option<C> succ(C key);
}
