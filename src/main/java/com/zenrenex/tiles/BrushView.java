/*
 * Draws a brush preview: a checkerboard-shaded disc with the current colour blotted over it
 * through a RenderEngine, centred in the padded area of the view. Brush size, zoom, colour and
 * opacity are set through setters that return true when something changed. Both size changes and
 * view resizes recompute the centre through calcCenter. The render engine is rebuilt on every size
 * change, so it matches the view's current dimensions, and destroy releases the last one.
 */
package com.zenrenex.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import com.zenrenex.tiles.render.RenderEngine;
import com.zenrenex.tiles.render.RenderEngineFactory;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;

public abstract class BrushView extends View {
    private static final String TAG = BrushView.class.getName();
    /**
     * Full view size, set on each size change; mW and mH are the same size minus the padding on
     * both sides.
     */
    private int mFullW;
    private int mFullH;
    private int mW;
    private int mH;
    protected float mCx;
    protected float mCy;
    protected float mRad;
    private float mZoom;
    protected int mSize;
    private int mOpacity;
    private Colour mCol;
    /**
     * Starts as a 1x1 engine built in the constructor; onSizeChanged destroys it and builds one at
     * the real size.
     */
    protected RenderEngine<Canvas> r;
    private final DisplayMetrics mMetrics;
    private int mXOffset = 0;
    private int mYOffset = 0;
    private int mXPadding = 0;
    private int mYPadding = 0;
    private Paint mCheckerPaint;
    private int mPaddingRight;
    private int mPaddingBottom;

    public BrushView(Context context) {
        super(context);
        Log.i(TAG, "BrushView contructor dims 1, 1");
        mMetrics = context.getResources().getDisplayMetrics();
        r = RenderEngineFactory.inst(mMetrics, 1, 1, -1.0);
        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        Drawable db = context.getResources().getDrawable(R.drawable.checkerboard);
        Bitmap bitmap = ((BitmapDrawable) db).getBitmap();
        BitmapShader checkerboard = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        mCheckerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCheckerPaint.setShader(checkerboard);
        // All four paddings come from getInitialPadding, so mXPadding and mYPadding are twice that
        // value: 16 with the default 8. Because this runs in the constructor, an override of
        // getInitialPadding runs before the subclass's own fields are set.
        mXOffset = mYOffset = mPaddingRight = mPaddingBottom = getInitialPadding();
        setPadding(mPaddingBottom, mPaddingBottom, mPaddingBottom, mPaddingBottom);
        mXPadding = mXOffset + mPaddingRight;
        mYPadding = mYOffset + mPaddingBottom;
    }

    /**
     * Inner area with the padding removed on every side; a 200x100 view with padding 8 gives
     * Rect(8, 8, 192, 92).
     */
    protected Rect getClipRect() {
        return new Rect(mXOffset, mYOffset, mFullW - mPaddingRight, mFullH - mPaddingBottom);
    }

    public boolean setOpacity(int val) {
        if (mOpacity != val) {
            mOpacity = val;
            return true;
        }
        return false;
    }

    public int getOpacity() {
        return mOpacity;
    }

    /**
     * Integer division halves the size, so brushSize 5 gives a radius of 2.0. Returns true, and
     * recomputes the centre, only when the radius or zoom changed; mSize is stored either way.
     */
    public boolean setBrushSize(int brushSize, float zoom) {
        mSize = brushSize;
        float R = brushSize / 2;
        if (mRad != R || mZoom != zoom) {
            mZoom = zoom;
            mRad = R;
            calcCenter();
            return true;
        }
        return false;
    }

    public int getBrushSize() {
        return mSize;
    }

    public boolean setColour(Colour c) {
        // A null on either side always counts as a change, so setting null over null still returns
        // true.
        if (c == null || mCol == null || c.rgb() != mCol.rgb()) {
            mCol = c;
            return true;
        }
        return false;
    }

    public Colour getColour() {
        return mCol;
    }

    private void registerSizeChange(int w, int h) {
        mFullW = w;
        mFullH = h;
        mW = w - mXPadding;
        mH = h - mYPadding;
        calcCenter();
    }

    protected Ii<Integer, Integer> calcNewDims(int w, int h) {
        return new Ii<Integer, Integer>(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (r != null) {
            r.destroy();
        }
        Log.i(TAG, "BrushView.onSizeChanged to: " + w + ", " + h);
        r = RenderEngineFactory.inst(mMetrics, w, h, -1.0);
        registerSizeChange(w, h);
    }

    protected void clip(Canvas canvas) {
        Rect r = getClipRect();
        canvas.clipRect(r.left, r.top, r.right, r.bottom, Region.Op.REPLACE);
    }

    protected float radius() {
        // Drawn radius is the zoomed brush radius plus half of Stroke.blurWidth, so the backdrop
        // disc also covers the blurred edge of the blot.
        return (float) (mRad * mZoom + (Stroke.blurWidth(mSize, mZoom) * 0.5));
    }

    protected void drawMine(Canvas canvas) {
        // With no colour set the blot is fully transparent, leaving only the checkerboard visible.
        int col = mCol != null ? mCol.getColour(mOpacity) : Color.argb(0, 0, 0, 0);
        float radius = radius();
        // The checkerboard goes down first, so a partly transparent colour blotted on top lets it
        // show through.
        canvas.drawCircle(mCx, mCy, radius, mCheckerPaint);

        if (r.getCol() != col) {
            r.setCol(col);
        }
        r.setStrokeWidth(mSize * mZoom, Stroke.blurWidth(mSize, mZoom));
        r.blot(canvas, mCx, mCy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clipping first keeps the preview out of the padding.
        clip(canvas);
        drawMine(canvas);
    }

    /**
     * Keeps a brush wider than half the dimension from reaching past the top or left edge. With
     * dimSize 100 and halfBrushSize 70, delta is 20 and the centre moves from 50 to min(70, 100) =
     * 70. A half-size of 30 leaves the centre at 50.
     */
    private static float calcDimCenter(int maxCt, float halfBrushSize, int dimSize) {
        float canvasCentre = maxCt;
        float delta = halfBrushSize - canvasCentre;
        float ct;
        if (delta > 0.f) {
            ct = Math.min(canvasCentre + delta, dimSize);
        } else {
            ct = canvasCentre;
        }
        return ct;
    }

    /**
     * Returns true when either axis had to move off the middle of the padded area.
     */
    protected boolean calcCenter() {
        int halfW = mW >> 1;
        mCx = mXOffset + calcDimCenter(halfW, mRad * mZoom, mW);
        int halfH = mH >> 1;
        mCy = mYOffset + calcDimCenter(halfH, mRad * mZoom, mH);
        return !(mCx == halfW + mXOffset && mCy == halfH + mYOffset);
    }

    public void destroy() {
        if (r != null) {
            r.destroy();
        }
    }

    protected int getInitialPadding() {
        return 8;
    }
}
