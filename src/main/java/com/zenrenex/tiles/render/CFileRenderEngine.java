/*
 * Writes C-like source text instead of drawing. Each call prints statements through the
 * PrintWriter from a FileWrapper, which is given start and end marker strings and the target file.
 * Two flags record whether a brush init and a stroke init are in effect. setup writes a brush
 * init, first destroying the old brush if colour or width/blur changed, and then a stroke init on
 * that brush. moveTo, quadTo and render print their own statements after that. close writes the
 * brush destroy and then closes the wrapper, so it belongs after the last drawing call.
 */
package com.zenrenex.tiles.render;

import com.zenrenex.util.FileWrapper;
import com.zenrenex.util.Log;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Rtu;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

public class CFileRenderEngine implements RenderEngine<Void>, AutoCloseable {
    private static final String TAG = CFileRenderEngine.class.getName();

    private static final String INDENT = " ";
    private static final String START = "test_render_start";
    private static final String END = "test_render_end";

    private final FileWrapper mWrapper;
    private final PrintWriter mWriter;

    /**
     * mStroke and mBrush tell whether the init statements written so far still apply. mBrushCol
     * and mBrushBreadth keep the values the written brush was created with, so setupBrush can
     * compare them with the current ones.
     */
    private boolean                mStroke     = false;
    private Ii<Float, Float>  mCurBreadth;
    private boolean             mBrush      = false;
    private int                 mBrushCol = 0;
    private Ii<Float, Float>  mBrushBreadth;
    private final Ii<Integer, Integer> mDims;
    private int                 mCurCol = 0;

    public CFileRenderEngine(File pRenderFile, int pWidth, int pHeight) throws IOException {
        super();

        mCurBreadth = new Ii<Float, Float>(0.f, 0.0f);
        mBrushBreadth = new Ii<Float, Float>(0.f, 0.0f);
        mDims = new Ii<Integer, Integer>(pWidth, pHeight);

        mWrapper = new FileWrapper(CFileRenderEngine.class, START, END, pRenderFile);
        mWriter = mWrapper.writer();
    }

    @Override
    public void moveTo(float pX, float pY) {
        setup();

        if (!mStroke) {
            String lErrMsg = "stroke not initialised";
            Log.a(TAG, lErrMsg);
            throw new IllegalStateException(lErrMsg);
        }

        // Coordinates use Java's float text, so 3.5f is written as 3.5.
        mWriter.println(INDENT + "end.x=" + pX + ";");
        mWriter.println(INDENT + "end.y=" + pY + ";");
        mWriter.println(INDENT + "wipeAndMove(p_surface, &stroke, &end, p_globals);");
    }

    @Override
    public void quadTo(float pCtrlX, float pCtrlY, float pX, float pY) {
        setup();

        mWriter.println(INDENT + "ctrl.x=" + pCtrlX + ";");
        mWriter.println(INDENT + "ctrl.y=" + pCtrlY + ";");
        mWriter.println(INDENT + "end.x=" + pX + ";");
        mWriter.println(INDENT + "end.y=" + pY + ";");
        mWriter.println(INDENT + "quadTo(&stroke, &ctrl, &end, p_globals);");
    }

    private void setupBrush() {
        if (mBrush) {
            // If the colour or the width/blur pair has changed since the brush was written, this
            // writes a brush destroy, and the block below then writes a new init.
            if (mCurCol != mBrushCol || !Rtu.safeEq(mCurBreadth, mBrushBreadth)) {
                if (mBrush) {
                    mBrush = false;
                    mWriter.println(INDENT + "draw_brushDestroy(&brush);");
                }
            }
        }

        if (!mBrush) {
            mBrush = true;
            mBrushCol = mCurCol;
            mBrushBreadth = mCurBreadth;
            // The colour is printed as a signed Java int, so opaque red 0xFFFF0000 appears as
            // -65536 after the (uint32) cast text.
            mWriter.println(INDENT + "brushInit(&brush, (uint32)" +
                    mBrushCol + ", " +
                    mBrushBreadth.fst() + ", " +
                    mBrushBreadth.snd() + ", " +
                    "p_globals);");
            // A new brush clears the stroke flag, so setupStroke writes a fresh stroke init bound
            // to it. No stroke destroy is written.
            if (mStroke) {
                mStroke = false;
            }
        }
    }

    private void setupStroke() {
        // The stroke init names the brush, so a brush must have been written first.
        if (!mBrush) {
            String lErrMsg = "brush not initialised";
            Log.a(TAG, lErrMsg);
            throw new IllegalStateException(lErrMsg);
        }

        if (!mStroke) {
            mStroke = true;
            mWriter.println(INDENT + "draw_strokeInit(&stroke, &brush, p_globals);");
        }
    }

    private void setup() {
        // The order matters: the brush step can clear the stroke, and the stroke step then creates
        // it again.
        setupBrush();
        setupStroke();
        if (!mStroke) {
            String lErrMsg = "stroke not initialised";
            Log.a(TAG, lErrMsg);
            throw new IllegalStateException(lErrMsg);
        }
    }

    private void copyRendering() {
        // Commits the buffer using the brush's magnification factor, then blits it to the screen.
        mWriter.println(INDENT + "image_buf_commit(p_surface, &p_globals->canvas, draw_brushMagFactor(&brush));");
        mWriter.println(INDENT + "blit(p_surface, p_screen);");
    }

    @Override
    public void render(Void pVoid) {
        setup();
        mWriter.println(INDENT + "draw_strokeRender(&stroke, p_globals);");
        copyRendering();
    }

    @Override
    public void setStrokeWidth(float pWidth, float pBlur) {
        mCurBreadth = new Ii<Float, Float>(pWidth, pBlur);
    }

    @Override
    public Ii<Float, Float> getStrokeWidth() {
        return mCurBreadth;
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
    public void blot(Void pVoid, float pX, float pY) {
        // Unlike the stroke calls this skips setup, so a blot is written with the current colour
        // and width pair even when no brush exists.
        mWriter.println(INDENT + "end.x=" + pX + ";");
        mWriter.println(INDENT + "end.y=" + pY + ";");
        mWriter.println(INDENT + "draw_blotHere(&end, " + mCurBreadth + ", " + mCurCol + ", p_globals);");
        mWriter.println(INDENT + "image_buf_commit(p_surface, p_globals->canvas.p_bitmap, buf_width, buf_height);");
    }

    @Override
    public void destroy() {
        // Only the brush gets a destroy statement here.
        if (mBrush) {
            mWriter.println(INDENT + "draw_brushDestroy(&brush);");
        }
    }

    @Override
    public Ii<Integer, Integer> getDims() {
        return mDims;
    }

    @Override
    public void close() throws IOException {
        // destroy runs first so its statement is written before the wrapper closes.
        destroy();
        mWrapper.close();
    }
}
