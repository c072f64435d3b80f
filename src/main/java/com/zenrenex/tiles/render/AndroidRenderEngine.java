/*
 * Draws strokes straight onto an Android Canvas. moveTo and quadTo add segments to one Path, and
 * render draws that Path with the shared Paint and then resets it, so each render draws only the
 * segments added since the last render. Width and blur are kept on the Paint, with blur applied as
 * a mask filter.
 */
package com.zenrenex.tiles.render;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;

import com.zenrenex.util.Ii;

public class AndroidRenderEngine implements RenderEngine<Canvas> {
    private Path                mPath;
    private Paint               mPaint;
    private Ii<Float, Float>  mWidthBlur;
    private Ii<Integer, Integer> mDims;

    public AndroidRenderEngine(int pWidth, int pHeight) {
        mPath = new Path();
        mPaint = new Paint();
        mWidthBlur = new Ii<Float, Float>(0.f, 0.0f);
        mDims = new Ii<Integer, Integer>(pWidth, pHeight);

        // The Paint starts as a smoothed stroke with round joins and caps, and blot switches it
        // back to STROKE after each dot.
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void moveTo(float pX, float pY) {
        mPath.moveTo(pX, pY);
    }

    public void quadTo(float pCtrlX, float pCtrlY, float pX, float pY) {
        mPath.quadTo(pCtrlX, pCtrlY, pX, pY);
    }

    @Override
    public void render(Canvas pCanvas) {
        pCanvas.drawPath(mPath, mPaint);
        mPath.reset();
    }

    @Override
    public void setStrokeWidth(float pWidth, float pBlur) {
        mPaint.setStrokeWidth(pWidth);
        // getStrokeWidth returns this stored pair, and blot takes its diameter from the first
        // element.
        mWidthBlur = new Ii<Float, Float>(pWidth, pBlur);

        mPaint.setMaskFilter(genBlur(pBlur));
    }

    public static MaskFilter genBlur(float pBlur) {
        if (pBlur > 0) {
            return new BlurMaskFilter(pBlur, BlurMaskFilter.Blur.NORMAL);
        }
        // A null mask filter removes any blur, so a blur of zero or less gives sharp edges.
        return null;
    }

    @Override
    public Ii<Float, Float> getStrokeWidth() {
        return mWidthBlur;
    }

    @Override
    public int getCol() {
        return mPaint.getColor();
    }

    @Override
    public void setCol(int pCol) {
        mPaint.setColor(pCol);
    }

    @Override
    public void blot(Canvas pCanvas, float pX, float pY) {
        mPaint.setStyle(Paint.Style.FILL);
        // The radius is half the stroke width, so width 8 gives a dot of radius 4, the same size
        // as the round caps.
        pCanvas.drawCircle(pX, pY, mWidthBlur.fst() / 2.0f, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void destroy() {
    }

    @Override
    public Ii<Integer, Integer> getDims() {
        return mDims;
    }
}
