/*
 * Immutable brush of size, opacity and Colour, compared by value and saved to or restored from a
 * Bundle under keys prefixed with the class name, with the colour writing its own entries.
 */
package com.zenrenex.tiles;

import android.os.Bundle;

import com.zenrenex.util.Rtu;

public class Brush {

    private static final String TAG = Brush.class.getName();

    private static final String SIZE = TAG + ".size";
    private static final String OPACITY = TAG + ".opacity";

	private final int mSize;
	private final int mOpacity;
	private final Colour mCol;

    public Brush(int size, int opacity, Colour col) {
        mSize = size;
        mOpacity = opacity;
        mCol = col;
    }

    /**
     * Restores from a Bundle written by onSaveInstanceState; a missing size or opacity key gives
     * IllegalArgumentException.
     */
    public Brush(Bundle args) {
        this(args.getInt(SIZE), args.getInt(OPACITY), new Colour(args));
        if (!args.containsKey(SIZE) ||
                !args.containsKey(OPACITY)) {
            throw new IllegalArgumentException("Failed to find required args");
        }
    }

	public int size() {
		return mSize;
	}

	public int opacity() {
		return mOpacity;
	}

	public Colour col() {
		return mCol;
	}

	@Override
	public int hashCode() {
		// Weights size by 1023*1024 and opacity by 1023 before adding the colour hash; int
		// arithmetic wraps on large values.
		return Integer.valueOf(mSize).hashCode() * 1023 * 1024 + Integer.valueOf(mOpacity).hashCode() * 1023 + mCol.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof Brush)) {
			return false;
		}
		Brush other = (Brush) obj;
		if (mSize != other.mSize)
			return false;
		if (mOpacity != other.mOpacity)
			return false;
		// Colour is compared with Rtu.safeEq rather than a direct equals call.
		if (!Rtu.safeEq(mCol, other.mCol))
			return false;
		return true;
	}

    public void onSaveInstanceState(Bundle outState) {
        mCol.onSaveInstanceState(outState);
        outState.putInt(OPACITY, mOpacity);
        outState.putInt(SIZE, mSize);
    }
}
