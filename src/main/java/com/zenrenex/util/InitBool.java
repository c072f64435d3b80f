/*
 * A three-state boolean that puts UNASSIGNED ahead of FALSE and TRUE; toString gives the
 * lower-case name.
 */
package com.zenrenex.util;

public enum InitBool implements Comparable<InitBool>{
	UNASSIGNED("unassigned"), FALSE("false"), TRUE("true");
	private String name;
	private InitBool(String pName) {
		name = pName;
	}
	@Override
	public String toString() {
		return name;
	}
	public static InitBool valueOf(boolean pBool) {
		if (pBool) {
			return TRUE;
		} else {
			return FALSE;
		}
	}
	/**
	 * A null Boolean maps to FALSE, not UNASSIGNED, because only Boolean.TRUE yields TRUE.
	 */
	public static InitBool valueOf(Boolean pBool) {
		if (Boolean.TRUE.equals(pBool)) {
			return TRUE;
		} else {
			return FALSE;
		}
	}
}
