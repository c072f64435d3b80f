package com.zenrenex.util;

/**
 * Pair of a first and a second value, either of which may be null. Equality and hash are by value,
 * so pairs can key hash maps. Subclasses may replace the values through the protected fields.
 */
public class Ii<F, S> {

	/**
	 * Supplies a placeholder value (plug) and tells whether a value fits (socket).
	 */
	public interface TypeChecker<T> {
		T plug();
		boolean socket(T t);
	}

	protected F mFst;
	protected S mSnd;

	public Ii(F fst, S snd) {
		mFst = fst;
		mSnd = snd;
	}

	/**
	 * Takes the two values of another pair; the values themselves are shared, not copied.
	 */
	public Ii(Ii<F, S> pair) {
		this(pair.mFst, pair.mSnd);
	}

	public F fst() {
		return mFst;
	}

	public S snd() {
		return mSnd;
	}

	/**
	 * A new pair with the two values exchanged.
	 */
	public Ii<S, F> swap() {
		return new Ii<S, F>(mSnd, mFst);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Ii)) {
			return false;
		}
		final Ii<?, ?> other = (Ii<?, ?>) o;
		return (mFst == null ? other.mFst == null : mFst.equals(other.mFst))
				&& (mSnd == null ? other.mSnd == null : mSnd.equals(other.mSnd));
	}

	@Override
	public int hashCode() {
		return 31 * (mFst == null ? 0 : mFst.hashCode()) + (mSnd == null ? 0 : mSnd.hashCode());
	}

	@Override
	public String toString() {
		return "(" + mFst + ", " + mSnd + ")";
	}
}
