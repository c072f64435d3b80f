/*
 * A range whose upper bound is included. It hands the lower bound and the successor of the upper
 * bound to the superclass constructor, and keeps the upper bound itself alongside for upperIncl,
 * equality and hashing.
 */
package com.zenrenex.util;

public class InclusiveRange<C extends Comparable<C>> extends ExclToRange<C>{
	private final C mInclusiveUpperBound;
	private InclusiveRange(C pLowerBound, C pSuperUpperBound, C pUpperBound) {
		super(pLowerBound, pSuperUpperBound);
		mInclusiveUpperBound = pUpperBound;
	}
	/**
	 * Returns an empty Option when the successor function gives no value for the upper bound. For
	 * example, with a successor that adds one, bounds 1 and 5 pass 6 to the superclass and keep 5.
	 */
	public static <C extends Comparable<C>> Option<InclusiveRange> inst(C pLowerBound, C pUpperBound, Successor<C> pGetSuccessor) {
		final Option<C> oSuc = pGetSuccessor.succ(pUpperBound);
		if (oSuc.hasVal()) {
			return new Option<InclusiveRange>(new InclusiveRange<C>(pLowerBound, oSuc.val(), pUpperBound));
		} else {
			return new Option<InclusiveRange>();
		}
	}
	public C upperIncl() {
		return mInclusiveUpperBound;
	}
	@Override
	public int hashCode() {
		// The inclusive bound must not be null here or in equals, since both dereference it.
		return super.hashCode() ^ mInclusiveUpperBound.hashCode();
	}
	@Override
	public boolean equals(Object pOther) {
		if (pOther == null) {
			return false;
		}
		// The classes must match exactly, so a subclass instance never equals an InclusiveRange.
		if (!pOther.getClass().equals(getClass())) {
			return false;
		}
		@SuppressWarnings("unchecked")
		InclusiveRange<C> other = (InclusiveRange<C>) pOther;
		if (!mInclusiveUpperBound.equals(other.mInclusiveUpperBound)) {
			return false;
		}
		// The inclusive bound is checked first, and the superclass then compares its own state.
		return super.equals(pOther);
	}
}
