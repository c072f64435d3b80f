/*
 * Orders pairs by their first components, and only when those are equal compares the second
 * components. A null pair argument throws NullPointerException.
 */
package com.zenrenex.util;

public class IiComparable<F extends Comparable<F>, S extends  Comparable<S>> extends Ii<F, S> implements Comparable<IiComparable<F, S>>{

	public IiComparable(F fst, S snd) {
		super(fst, snd);
	}
	@Override
	public int compareTo(IiComparable<F, S> other) {
		if (other == null) {
			throw new NullPointerException();
		}
		// When both sides hold the same reference, including two nulls, they count as equal
		// without calling compareTo. When only one side is null, a NullPointerException is thrown.
		// For example, (1,"b") against (1,"a") finds the first components equal, so the second
		// components decide.
		if (fst() != other.fst()) {
			if (fst() == null) {
				throw new NullPointerException();
			}
			if (other.fst() == null) {
				throw new NullPointerException();
			}
			int ret = fst().compareTo(other.fst());
			if (ret != 0) {
				return ret;
			}
		}
		if (snd() != other.snd()) {
			if (snd() == null) {
				throw new NullPointerException();
			}
			if (other.snd() == null) {
				throw new NullPointerException();
			}
			int ret = snd().compareTo(other.snd());
			if (ret != 0) {
				return ret;
			}
		}
		return 0;
	}
}
