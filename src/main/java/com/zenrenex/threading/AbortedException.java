/*
 * Checked exception with no added state beyond its serial version id.
 */
package com.zenrenex.threading;

public class AbortedException extends Exception
{
	private static final long serialVersionUID = 1L;
}
