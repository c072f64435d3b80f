/*
 * Declares a supplier that hands back an object of type O.
 */
package com.zenrenex.util;

public interface Referrer<O> {

	O refer();
}
