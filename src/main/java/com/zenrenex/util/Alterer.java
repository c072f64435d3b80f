package com.zenrenex.util;

/** Alter the passed thing in place. */
public interface Alterer<A> {
	/**
	 * Works by side effect on pMod; nothing is returned.
	 */
	void mod(A pMod);
}
