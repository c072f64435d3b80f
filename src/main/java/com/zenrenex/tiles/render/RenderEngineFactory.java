/*
 * Builds the engine for drawing on screen, which is always the native-backed CRenderEngine. It
 * logs the pixel ratio and passes every argument straight to the constructor.
 */
package com.zenrenex.tiles.render;

import android.graphics.Canvas;
import android.util.DisplayMetrics;

import com.zenrenex.util.Log;

public class RenderEngineFactory {
    private static final String TAG = RenderEngineFactory.class.getName();

    public static RenderEngine<Canvas> inst(DisplayMetrics pMetrics,
                                            int pWidth, int pHeight, double pPixRatio) {
        Log.i(TAG, "pix ratio: " + pPixRatio);
        return new CRenderEngine(pMetrics, pWidth, pHeight, pPixRatio);
    }
}
