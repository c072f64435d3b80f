/*
 * Maps picture coordinates to screen coordinates with one uniform scale followed by a translation,
 * applied separately to each axis.
 */
package com.zenrenex.tiles;

import com.zenrenex.tiles.render.Vector2D;

/**
 * A mapping from the pic space to screen space
 */
public final class TransformToScreen {

    private Vector2D mOffset;

    private float mMagFactor;

    /**
     * yields screen = mag_factor * pic + offset
     */
    public TransformToScreen() {
        this(new Vector2D(0.0f, 0.0f), 1.0f);
    }

    public TransformToScreen(Vector2D o, float m) {
        set(o, m);
    }

    /**
     * Shares no vector with the source, because set() copies it.
     */
    public TransformToScreen(TransformToScreen toScreen) {
        set(toScreen.mOffset, toScreen.mMagFactor);
    }

    /**
     * Copies the vector so later changes to the caller's vector do not move this transform.
     */
    private void set(Vector2D vec, float m) {
        mOffset = new Vector2D(vec);
        mMagFactor = m;
    }

    public Vector2D offset() {
        return mOffset;
    }

    public float magFactor() {
        return mMagFactor;
    }

    public float toScreenX(float x) {
        return toScreen(x, mMagFactor, mOffset.x());
    }

    public float toScreenY(float y) {
        return toScreen(y, mMagFactor, mOffset.y());
    }

    /**
     * Scales, then translates: with magFactor 2 and translate 10, x 3 maps to 3 × 2 + 10 = 16.
     */
    public static float toScreen(float x, float magFactor, float translate) {
        return x * magFactor + translate;
    }
}
