/*
 * Broadcasts the current pan offset and magnification factor, read from the shared screen
 * transform at the moment emit is called, as one local intent. Receivers read the three extras
 * keyed by the constants below.
 */
package com.zenrenex.tiles;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrenex.tiles.render.TransformFromScreen;
import com.zenrenex.tiles.render.Vector2D;

/**
 * When scaling/panning has finished we need to tell whomever is listening via broadcast intent.
 */
class GestureCompletedEmitter implements Emitter {

    private static final String TAG = GestureCompletedEmitter.class.getName();
    /**
     * Receivers must register for this exact action string, which is built from the class name.
     */
    public static final String GESTURE_COMPLETED_INTENT = TAG + ".gesture_complated";

    public static final String GESTURE_OFFSET_X = TAG + ".gest_offset_x";
    public static final String GESTURE_OFFSET_Y = TAG + ".gest_offset_y";
    public static final String GESTURE_MAG_FACTOR = TAG + ".gest_mag_factor";

    private final Context mCtx;
    private final TransformFromScreen mTransforms;


    public GestureCompletedEmitter(Context ctx, TransformFromScreen transforms) {
        this.mCtx = ctx;
        this.mTransforms = transforms;
    }

    @Override
    public void emit() {
        Intent intent = new Intent(GESTURE_COMPLETED_INTENT);
        // The values are read when emit runs, so the broadcast carries the transform's state at
        // that call and not at the start of the gesture.
        Vector2D offset = mTransforms.offset();
        intent.putExtra(GESTURE_OFFSET_X, offset.x());
        intent.putExtra(GESTURE_OFFSET_Y, offset.y());
        intent.putExtra(GESTURE_MAG_FACTOR, mTransforms.magFactor());

        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
    }
}
