/*
 * A callback that paints its content onto a given Canvas.
 */
package com.zenrenex.tiles;

import android.graphics.Canvas;

public interface DrawMe {
  void drawMe(Canvas canvas);
}
