/*
 * Declares a lookup of the key just before a given key, returned as an Option.
 */
package com.zenrenex.util;

public interface Predecessor<C extends Comparable> {

	Option<C> pred(C key);
}
