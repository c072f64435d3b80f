/*
 * Adds setters that overwrite the inherited mFst and mSnd fields after construction, so an
 * instance can change in place.
 */
package com.zenrenex.util;

public class MutableIi<F, S> extends Ii<F, S> {

	public MutableIi(F fst, S snd) {
		super(fst, snd);
	}

	public MutableIi(Ii<F, S> pair) {
		super(pair);
	}

	public void setFst(F f) {
		mFst = f;
	}
	
	public void setSnd(S s) {
		mSnd = s;
	}
}
