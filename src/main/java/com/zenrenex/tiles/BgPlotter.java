/*
 * Plots a picture's background onto a Canvas: a StrokesCache.Renderer draws it and supplies the
 * draw state and strokes that the Plotter base class then plots.
 */
package com.zenrenex.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;

import com.zenrenex.tiles.render.RenderEngine;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;

import java.util.List;

public class BgPlotter extends Plotter<Bitmap, Canvas> {

    private static final String TAG = BgPlotter.class.getName();

    private final DisplayMetrics mMetrics;

    private StrokesCache.Renderer mRenderer;

    public BgPlotter(DisplayMetrics metrics, StrokesCache.Renderer renderer) {
        mMetrics = metrics;
        mRenderer = renderer;
    }

    @Override
    public Plotter.DrawState plot(DrawingSrcAndDst<Bitmap, Canvas> srcAndDst,
                                  RenderEngine<Canvas> renderEngine,
                                  TransformToScreen trns) {
        // An end before the start means nothing to draw: with start 0 the destination is cleared,
        // any other start is only logged, and either way null is returned instead of a draw state.
        int start = mRenderer.drawStart();
        if (mRenderer.drawEnd() < start) {
            Log.i(TAG, "not drawing anything. end: " + mRenderer.drawEnd() + " start: " + start);
            if (start != 0) {
                Log.e(TAG, "illegal start and end (can occur redrawing an already drawn pic): " + start + ", " + mRenderer.drawEnd());
            } else {
                mRenderer.clear(srcAndDst.dst());
            }
            return null;
        }
        Ii<DrawState, List<ImmutableStroke>> p = mRenderer.drawBg(mMetrics, srcAndDst, trns);
        // The inherited state and strokes come from the renderer's background draw before the base
        // plot runs.
        mState = p.fst();
        mStrokes = p.snd();
        return super.plot(srcAndDst, renderEngine, trns);
    }
}
