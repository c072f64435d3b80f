/*
 * Bitmap-to-Canvas drawing source and destination whose source bitmap can be replaced.
 */
package com.zenrenex.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public interface ModifiableDrawingSrcAndDst extends DrawingSrcAndDst<Bitmap, Canvas> {

    public void setSrc(Bitmap src);
}
