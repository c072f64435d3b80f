// Stand-in for the outside sample-code interface com.ericharlow.DragNDrop.DragListener, which no
// registry serves: the drag callbacks that DnDLinearLayout makes.
package com.ericharlow.DragNDrop;

import android.view.View;

public interface DragListener {
    /**
     * Called before the drag image of item is made. Returning false refuses the drag.
     */
    boolean onStartDrag(View item, int startPos);

    /**
     * Called each time the drag image moves to x and the raw y. Returning false aborts the drag.
     */
    boolean onDrag(int x, int y, int startPos, int curPos);

    /**
     * Called when the drag image is removed; item is the view the drag started from, or null.
     */
    void onStopDrag(View item);
}
