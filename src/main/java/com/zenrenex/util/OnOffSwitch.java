/*
 * Declares a pair of no-argument actions, on and off, with no results.
 */
package com.zenrenex.util;

public interface OnOffSwitch {

	void on();
	void off();
}
