// Stand-in for the outside sample-code interface com.ericharlow.DragNDrop.DropListener, which no
// registry serves: the drop callbacks that DnDLinearLayout makes.
package com.ericharlow.DragNDrop;

public interface DropListener {
    /**
     * The item at position from was dropped on position to; x and y are where the drag image was.
     */
    void onDrop(int from, int to, int x, int y);

    /**
     * The drag from position from ended without a drop (to may be an invalid position).
     */
    void onAbort(int from, int to);
}
