/*
 * Declares a Sized object that can produce a Bitmap at a requested width and height.
 */
package com.zenrenex.tiles;

import android.graphics.Bitmap;

public interface Scaler extends Sized {
    public Bitmap scale(int width, int height);
}
