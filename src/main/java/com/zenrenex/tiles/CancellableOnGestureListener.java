/*
 * Combines a gesture listener with the Pauseable contract in one type.
 */
package com.zenrenex.tiles;

import android.view.GestureDetector;

public interface CancellableOnGestureListener extends GestureDetector.OnGestureListener, Pauseable {
}
