/*
 * Names a column two ways; in BaseTable's columns q gives the qualified query expression and s the
 * plain alias.
 */
package com.zenrenex.providers;

public interface Column {
	public String q();
	public String s();
}
