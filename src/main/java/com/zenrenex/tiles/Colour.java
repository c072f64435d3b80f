/*
 * Holds an opaque colour with a string id and flags, and saves itself to and rebuilds itself from
 * a Bundle under fixed keys.
 */
package com.zenrenex.tiles;

import android.graphics.Color;
import android.os.Bundle;

import com.zenrenex.util.Rtu;

public class Colour {
    private static final String TAG = Colour.class.getName();
    private static final String COL_ID = TAG + ".col_id",
        COLOUR = TAG + ".colour", FLAGS = TAG + ".flags";

    private final String mColId;
    private final int mColour, mFlags;

    /**
     * Values are read before the keys are checked, so missing keys first yield null or 0, and then
     * the constructor throws.
     */
    public Colour(Bundle intent) {
        this(intent.getString(COL_ID), intent.getInt(COLOUR), intent.getInt(FLAGS));
        if(!(intent.containsKey(COL_ID) && intent.containsKey(COLOUR) && intent.containsKey(FLAGS)))
            throw new IllegalArgumentException("Failed to find required args");
    }

    public Colour(String stringId, int c, int flags) {
        mColId = stringId;
        // Alpha is dropped: 0x80FF0000 is stored as 0xFFFF0000, and getColour supplies alpha
        // later.
        mColour = Color.rgb(Color.red(c), Color.green(c), Color.blue(c));
        mFlags = flags;
    }

    public String getColId() { return mColId; }

    public int rgb() { return mColour; }

    public int getColour(int a) { return Color.argb(a, r(), g(), b()); }

    public int r() { return Color.red(mColour); }
    public int g() { return Color.green(mColour); }
    public int b() { return Color.blue(mColour); }

    public int getFlags() { return mFlags; }

    /**
     * Pure red prints as "0xff0000".
     */
    public String toString() {
        return String.format("0x%02x%02x%02x", Color.red(mColour),
                Color.green(mColour),
                Color.blue(mColour));
    }

    public int hashCode() {
        return mColId.hashCode()*1023*1024 + Integer.valueOf(mColour).hashCode()*1023 + Integer.valueOf(mFlags).hashCode();
    }

    /**
     * Two colours are equal when colour, flags and id all match, which are the same fields that
     * hashCode combines.
     */
    public boolean equals(Object o) {
        if(this == o) return true;
        else if(o == null) return false;
        else if(!(o instanceof Colour)) return false;
        else {
            Colour t = (Colour) o;
            return mColour == t.mColour && mFlags == t.mFlags &&
                    Rtu.safeEq(mColId, t.mColId);
        }
    }

    /**
     * Uses the same keys that the Bundle constructor reads.
     */
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putString(COL_ID, mColId);
        bundle.putInt(COLOUR, mColour);
        bundle.putInt(FLAGS, mFlags);
    }
}
