/*
 * Drives a native library named "tiles" through JNI. The native side owns a global context, a
 * brush and a stroke, which this class holds as opaque long handles, and it draws into the Java
 * int[] pixel buffer passed with its width and height on nearly every call. Drawing calls run
 * setup first, which rebuilds the brush when colour or width/blur changed and then makes a stroke
 * on it. render finishes the stroke and copies only the native dirty rectangles from the buffer
 * onto the Canvas, scaled by the brush's magnification factor. destroy frees the stroke, brush and
 * context in that order and drops the buffer.
 */
package com.zenrenex.tiles.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.zenrenex.util.Log;
import com.zenrenex.util.Ii;

public class CRenderEngine implements RenderEngine<Canvas> {
        private static final String TAG = CRenderEngine.class.getName();

        /**
         * A count of instances, raised in the constructor and lowered in destroy, used only for
         * logging.
         */
        public static int inst_cnt = 0;

        /**
         * Each handle is zero until the native side creates that object, and is set back to zero
         * once it is destroyed.
         */
        private long mBrushPtr = 0;
        private long mStrokePtr = 0;
        private long mGlobalPtr = 0;
        private final DisplayMetrics mMetrics;

        private boolean mNewToRender = false;
        private int mCurCol;
        /**
         * The first brush is built with width 0 and blur 0 unless setStrokeWidth is called before
         * drawing.
         */
        private Ii<Float, Float>  mCurBreadthBlur = new Ii<Float, Float>(0.f, 0.0f);
        /**
         * This is the same object the current brush was built from; setupBrush compares the two by
         * reference.
         */
        private Ii<Float, Float>  mBrushBreadthBlur;
        private Ii<Integer, Integer> mDims;
        /**
         * A row-major buffer of width times height pixels that the native calls draw into and
         * copyRendering reads from.
         */
        private int[] mPixels;
        private Paint mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        /**
         * Adds up the nanoseconds spent copying dirty rectangles across all render and blot calls.
         */
        long mBitmapTime = 0l;

        static  {
            // Runs when the class loads, so every native method can be resolved before any
            // instance exists.
            System.loadLibrary("tiles");
        }

        public CRenderEngine(DisplayMetrics pMetrics, int pWidth, int pHeight, double pPixRatio) {
            super();
            mMetrics = pMetrics;
            mDims = new Ii<Integer, Integer>(pWidth, pHeight);
            inst_cnt += 1;
            Log.v(TAG, "(new) instances: " + inst_cnt);

            // A 320 by 240 engine allocates 76800 ints, and the buffer exists before the native
            // context is created.
            mPixels = new int[pWidth*pHeight];
            mGlobalPtr = renderInit(pWidth, pHeight, (float) pPixRatio);
        }

        @Override
        public void moveTo(float pX, float pY) {
            setup();

            long lStrokePtr = mStrokePtr;
            if (lStrokePtr == 0) {
                String lErrMsg = "stroke not initialised";
                Log.a(TAG, lErrMsg);
                throw new IllegalStateException(lErrMsg);
            }

            // The current buffer and its size go with the move, as with the other stroke calls.
            renderStrokeMoveTo(lStrokePtr, pX, pY, mPixels, mDims.fst(), mDims.snd(), mGlobalPtr);
            mNewToRender = true;
        }

        private void setupBrush() {
            if (mBrushPtr != 0) {
                // The colour is read back from the native brush rather than taken from a stored
                // Java value.
                int currentColor = renderBrushCol(mBrushPtr, mPixels, mDims.fst(), mDims.snd(), mGlobalPtr);
                Log.i(TAG, "mCurCol: " + Integer.toHexString(mCurCol)
                        + " " + Integer.toHexString(currentColor)
                        + " mCurBreadthBlur: " + mCurBreadthBlur
                        + " mBrushBreadthBlur: " + mBrushBreadthBlur);
                // Width and blur are compared by reference, so the brush is rebuilt only after
                // setStrokeWidth has stored a new pair, which it does only when the values differ.
                if (mCurCol != currentColor || mCurBreadthBlur != mBrushBreadthBlur) {
                    if (mBrushPtr != 0) {
                        renderBrushDestroy(mBrushPtr, mPixels, mDims.fst(), mDims.snd(), mGlobalPtr);
                        mBrushPtr = 0;
                    }
                }
            }

            if (mBrushPtr == 0) {
                mBrushPtr = renderBrushInit(mCurCol,
                        mCurBreadthBlur.fst(),
                        mCurBreadthBlur.snd(),
                        mPixels,
                        mDims.fst(),
                        mDims.snd(),
                        mGlobalPtr);
                mBrushBreadthBlur = mCurBreadthBlur;
                // Any existing stroke was made on the old brush, so it is destroyed here and
                // setupStroke makes a new one on the new brush.
                if (mStrokePtr != 0) {
                    renderStrokeDestroy(mStrokePtr, mPixels, mDims.fst(), mDims.snd(), mGlobalPtr);
                    mStrokePtr = 0;
                }
            }
        }

        private void setupStroke() {
            if (mBrushPtr == 0) {
                String lErrMsg = "brush not initialised";
                Log.a(TAG, lErrMsg);
                throw new IllegalStateException(lErrMsg);
            }

            // The stroke is reused across calls until the brush is rebuilt or destroy runs.
            if (mStrokePtr == 0) {
                mStrokePtr = renderStrokeInit(mBrushPtr, mPixels, mDims.fst(), mDims.snd(), mGlobalPtr);
            }
        }

        private void setup() {
            setupBrush();
            setupStroke();
            if (mStrokePtr == 0) {
                String lErrMsg = "stroke not initialised";
                Log.a(TAG, lErrMsg);
                throw new IllegalStateException(lErrMsg);
            }
        }

        @Override
        public void quadTo(float pCtrlX, float pCtrlY, float pX, float pY) {
            setup();
            renderStrokeQuadTo(mStrokePtr, pCtrlX, pCtrlY, pX, pY, mPixels, mDims.fst(), mDims.snd(), mGlobalPtr);
            mNewToRender = true;
        }

        private void copyRendering(Canvas pCanvas, int pMagFactor) {
            // The factor multiplies every destination coordinate, so zero would shrink each
            // rectangle to nothing.
            if (pMagFactor == 0) {
                String lErrMsg = "magFactor not initialised";
                Log.a(TAG, lErrMsg);
                throw new IllegalStateException(lErrMsg);
            }
            mNewToRender = false;
            int canvasWidth = mDims.fst();
            int canvasHeight = mDims.snd();
            if (canvasWidth > 0 && canvasHeight > 0) {
                long lBitmapStart = System.nanoTime();
                // The rectangle count is read from the native side again on each pass through the
                // loop.
                for (int i = 0; i < renderDirtyNumRects(mGlobalPtr); ++i) {
                    int top = renderDirtyTop(mGlobalPtr, i);
                    int bottom = renderDirtyBottom(mGlobalPtr, i);
                    int left = renderDirtyLeft(mGlobalPtr, i);
                    int right = renderDirtyRight(mGlobalPtr, i);

                    //draw dirty rects
                    if ((right >= left) && (bottom >= top)) {
                        // remove overflowing coordinates
                        top = (top<0)? 0 : top;
                        // Inverted rectangles were already skipped. The rest are clamped to the
                        // buffer, so on a 100-pixel-wide buffer a right edge of 120 becomes 99.
                        left = (left<0)? 0 : left;
                        bottom = (bottom>=canvasHeight)? canvasHeight - 1 : bottom;
                        right = (right>=canvasWidth)? canvasWidth - 1 : right;

                        // calculate offset, width and height
                        int offset = left + top * canvasWidth;
                        // For left 10, top 5 on a 100-wide buffer the offset is 10 + 5*100 = 510.
                        // Right 19 and bottom 14 give w = h = 10.
                        int w = right - left + 1;
                        int h = bottom - top + 1;

                        // After clamping a rectangle can become empty. With left 150 on a 100-wide
                        // buffer, right becomes 99 and w becomes -50, so the rectangle is skipped.
                        if ((w > 0) && (h > 0)) {
                            Log.i(TAG, "copyRendering. dirty rect found: " + left + ", " + top + " - " + right + ", " + bottom);
                            try {
                                // The row stride is the full buffer width, so only the dirty w by
                                // h block is read. With factor 2, the 10 by 10 block above is
                                // drawn into the destination Rect (20, 10, 40, 30).
                                Bitmap dirtyBitmap = Bitmap.createBitmap(mMetrics, mPixels, offset, canvasWidth, w, h, Bitmap.Config.ARGB_8888);
                                pCanvas.drawBitmap(dirtyBitmap,
                                        null,
                                        new Rect(left * pMagFactor, top * pMagFactor, (right + 1) * pMagFactor, (bottom + 1) * pMagFactor), mBitmapPaint);
                            } catch (ArrayIndexOutOfBoundsException e) {
                                // A block that reads past the buffer is logged and skipped, and
                                // the loop goes on to the next rectangle.
                                Log.e(TAG, e);
                            }
                        }
                    }
                }
                mBitmapTime += System.nanoTime() - lBitmapStart;
            }
        }

        private void ignoreDirt() {
            renderIgnoreDirt(mGlobalPtr);
        }

        @Override
        public void render(Canvas pCanvas) {
            setup();
            renderStrokeRender(mStrokePtr, mPixels, mDims.fst(), mDims.snd(), mGlobalPtr);
            // The magnification factor comes from the brush, so a brush handle is required.
            long brushPtr = mBrushPtr;
            if (brushPtr == 0) {
                String lErrMsg = "mag factor not initialised";
                Log.a(TAG, lErrMsg);
                throw new IllegalStateException(lErrMsg);
            }
            copyRendering(pCanvas, renderBrushMagFactor(brushPtr));
        }

        @Override
        public void setStrokeWidth(float pWidth, float pBlur) {
            // The stored pair is kept when the values are unchanged, so the reference check in
            // setupBrush does not rebuild the brush.
            if (!(pWidth == mCurBreadthBlur.fst() && pBlur == mCurBreadthBlur.snd())) {
                mCurBreadthBlur = new Ii<Float, Float>(pWidth, pBlur);
            }
        }

        @Override
        public Ii<Float, Float> getStrokeWidth() {
            return mCurBreadthBlur;
        }

        @Override
        public int getCol() {
            return mCurCol;
        }

        @Override
        public void setCol(int pCol) {
            mCurCol = pCol;
        }

        @Override
        public void destroy() {
            // The stroke is freed before the brush it was made on, and both before the global
            // context.
            if (mStrokePtr != 0) {
                renderStrokeDestroy(mStrokePtr, mPixels, mDims.fst(), mDims.snd(), mGlobalPtr);
                mStrokePtr = 0;
            }

            if (mBrushPtr != 0) {
                renderBrushDestroy(mBrushPtr, mPixels, mDims.fst(), mDims.snd(), mGlobalPtr);
                mBrushPtr = 0;
            }

            renderDestroy(mGlobalPtr);

            // The buffer is dropped, so later drawing calls pass null to the native side.
            mPixels = null;
            Log.v(TAG, "(destroy) instances: " + inst_cnt);
            inst_cnt -= 1;
        }

        @Override
        public void blot(Canvas pCanvas, float pX, float pY) {
            mNewToRender = true;
            // Does not use the brush or the stroke. renderBlot's int result is used as the
            // magnification factor, so a result of zero makes copyRendering throw.
            copyRendering(pCanvas, renderBlot(pX, pY,
                    mCurBreadthBlur.fst(), mCurBreadthBlur.snd(), mCurCol, mPixels, mDims.fst(), mDims.snd(), mGlobalPtr));
        }

        @Override
        public Ii<Integer, Integer> getDims() {
            return mDims;
        }

        //native methods

        private native long renderInit(int pWidth, int pHeight, float pPixRatio);
        private native float renderBrushBreadth(long pBrush, int[] pPixels, int pBufWidth, int pBufHeight, long pGlobalPtr);
        private native long renderBrushInit(int pCol, float pBreadth, float pFeathering, int[] pPixels, int pBufWidth, int pBufHeight, long pGlobalPtr);
        private native int renderBrushCol(long pBrush, int[] pPixels, int pBufWidth, int pBufHeight, long pGlobalPtr);

        private native void renderBrushDestroy(long pBrush, int[] pPixels, int pBufWidth, int pBufHeight, long pGlobalPtr);

        private native long renderStrokeInit(long pBrush, int[] pPixels, int pBufWidth, int pBufHeight, long pGlobalPtr);
        private native void renderStrokeMoveTo(long pStroke, float pX, float pY, int[] pPixels, int pBufWidth, int pBufHeight, long pGlobalPtr);
        private native void renderStrokeQuadTo(long pStroke, float pCtrlX, float pCtrlY, float pX, float pY, int[] pPixels, int pBufWidth, int pBufHeight, long pGlobalPtr);
        private native void renderStrokeRender(long pStroke, int[] pPixels, int pBufWidth, int pBufHeight, long pGlobalPtr);

        private native void renderStrokeDestroy(long pStroke, int[] pPixels, int pBufWidth, int pBufHeight, long pGlobalPtr);
        private native void renderDestroy(long pGlobalPtr);

        private native int renderBrushMagFactor(long pBrush);

        private native int renderBlot(float pX, float pY, float pBreadth, float pFeathering, int pCol,
                                      int[] pPixels, int pBufWidth, int pBufHeight, long pGlobalPtr);

        /**
         * The dirty-rectangle queries read by index from the native context. Edges are inclusive,
         * because copyRendering adds 1 to get widths.
         */
        private native int renderDirtyNumRects(long pGlobalPtr);
        private native int renderDirtyTop(long pGlobalPtr, int pIndex);
        private native int renderDirtyBottom(long pGlobalPtr, int pIndex);
        private native int renderDirtyLeft(long pGlobalPtr, int pIndex);
        private native int renderDirtyRight(long pGlobalPtr, int pIndex);
        private native void renderIgnoreDirt(long pGlobalPtr);

        private native static void renderStartProfiling();
        private native static void renderStopProfiling();

        /**
         * The flag is shared by all instances, so the native start and stop calls run only when
         * the profiling state actually changes.
         */
        private static boolean PROFILING = false;

        public static void startProfiling() {
            if (!PROFILING) {
                PROFILING = true;
                renderStartProfiling();
            }
        }

        public static void stopProfiling() {
            if (PROFILING) {
                PROFILING = false;
                renderStopProfiling();
            }
        }
    }
