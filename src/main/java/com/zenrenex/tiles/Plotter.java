/*
 * Replays a list of strokes through a render engine onto a destination canvas while tracking draw
 * state. For each stroke, plotStroke pushes colour and brush width to the engine when they change.
 * The private plot then extends the engine's path with a move or a quadratic curve in screen
 * coordinates, and renders the path once a stroke marks its end. The DrawState given to the
 * constructor is updated in place: it counts every stroke and records the index after each
 * rendered path.
 */
package com.zenrenex.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.zenrenex.tiles.render.RenderEngine;
import com.zenrenex.util.Log;

import java.util.List;

// Not thread safe: the draw state is shared.
// Uses RenderEngine<C> to render strokes.
public class Plotter<B,C> {
	
    private static final String TAG = 
            Plotter.class.getName();

  /** List of strokes that get plotted in order */
  protected List<ImmutableStroke> mStrokes;

  protected DrawState mState;

  protected Plotter() {}

	public Plotter(List<ImmutableStroke> strokes, DrawState startState) {
		mStrokes = strokes;
		mState = startState;
	}

	/** Adds the stroke to the engine's path and renders the path to dstCanvas
	 *  when the stroke ends it. Returns true if the path was rendered. */
	private boolean plot(int i, ImmutableStroke stroke, C dstCanvas, RenderEngine<C> engine, TransformToScreen transformToScreen) {
		// NOP strokes draw nothing, but the caller still counts them.
		if (stroke.isNOP()) {
			return false;
		}

		float x = transformToScreen.toScreenX(stroke.getXF());
		float y = transformToScreen.toScreenY(stroke.getYF());
		
		// A start stroke begins a new subpath; later strokes curve to their end point through
		// their control point.
		if (stroke.isStartStroke()) {
			engine.moveTo(x,y);
		} else {
			float ctrlX = transformToScreen.toScreenX(stroke.getXCtrl());
			float ctrlY = transformToScreen.toScreenY(stroke.getYCtrl());
			
			Log.i(TAG, "plot. quadTo " + ctrlX + ", " + ctrlY + ", " + x + ", " + y + " for " + i);
			engine.quadTo(ctrlX, ctrlY, x, y);
		}
		
		if (stroke.isLastStroke()) {
			Log.i(TAG, "plot.quadTo. rendering");
			engine.render(dstCanvas);
			return true;
		}

		return false;
	}

	private boolean plotStroke(int i, ImmutableStroke stroke, C dstCanvas, RenderEngine<C> engine, 
			DrawState state, TransformToScreen transformToScreen) {

		// Use opacity to determine colour.
		int opacity = stroke.getOpacity();
		state.setOpacity(opacity);

		// The engine colour changes only when the opacity-adjusted colour differs from the one it
		// holds.
		int col = stroke.getColour().getColour(opacity);
		state.setCol(stroke.getColour());

		int prevCol = engine.getCol();
		if (col != prevCol) {
			Log.i(TAG, "plotSplinesSync. colour change from: " +
					Integer.toHexString(prevCol) + " to: " +
					Integer.toHexString(col) +
					" for stroke " + i);
			engine.setCol(col);
		}

		int size = stroke.getBrushSize();
		// The width is scaled to the screen, so brush size 4 at magnification 2.5 becomes 10. A
		// fresh DrawState has size 0, so the first nonzero size always sets the width.
		if (size != state.getBrushSize()) {
			float mag = transformToScreen.magFactor();
			float adjSize = size * mag;
			engine.setStrokeWidth(adjSize, Stroke.blurWidth(size, mag));
			Log.i(TAG, "plotSplinesSync. set size: " + size + " for stroke " + i);
		}

		state.setBrushSize(size);
		
		return plot(i, stroke, dstCanvas, engine, transformToScreen);
	}

	/** Plots all strokes in mStrokes to the destination and returns the updated
	 *  draw state, or null if there are no strokes. */
	public DrawState plot(DrawingSrcAndDst<B,C> src, RenderEngine<C> engine, TransformToScreen screenTransforms) {
		// An empty list returns null without touching the state.
		if (mStrokes.size() == 0) {
			return null;
		}
		int i = 0;

    for (ImmutableStroke stroke : mStrokes) {
      // After a rendered stroke, the end mark is set just past it. For example, with start index
      // 10, a render at the third stroke leaves last end at 13.
      if (plotStroke(i, stroke, src.dst(), engine, mState, screenTransforms)) {
        mState.inc();
        mState.markEnd();
      } else {
        mState.inc();
      }

      ++i;
    }

		return mState;
	}
	
	public int numStrokes() {
		if (mStrokes == null) {
			Log.i(TAG, "zero strokes");
			return 0;
		}
		return mStrokes.size();
	}
	
	protected void plotBg(Canvas drawHere, Bitmap bg) {
		
	}
	
	public static class DrawState {
		private Colour mCol = null;
		private boolean mLogged = false;
		private int mStartIdx;
		private int mBrushSize;
		private int mOpacity;
		private int mStrokeCnt;
		private int mLastEnd;
		/**
		 * Absolute indices are startIdx plus the number of strokes counted so far.
		 */
		public DrawState(int startIdx) { 
			mStartIdx = startIdx;
			mBrushSize = 0;
			mOpacity = 255;
			mStrokeCnt = 0;
      // Last end starts at the start idx
			markEnd();
		}
		
		/**
		 * Copies every field except the log flag.
		 */
		public void update(DrawState other) {
			mBrushSize = other.mBrushSize;
			mOpacity = other.mOpacity;
			mStrokeCnt = other.mStrokeCnt;
			mCol = other.mCol;
			mStartIdx = other.mStartIdx;
			mLastEnd = other.mLastEnd;
		}
		
		private void markEnd() {
			mLastEnd = getIdx();
		}
		
		public int getLastEnd() {
			return mLastEnd;
		}

		private DrawState setBrushSize(int size) {
			mBrushSize = size;
			return this;
		}
		
		private DrawState setOpacity(int opacity) {
			mOpacity = opacity;
			return this;
		}

		private DrawState inc() {
			if (!mLogged) {
				mLogged = true;
			}
			++mStrokeCnt;
			return this;
		}
		private DrawState setCol(Colour col) {
			mCol = col;
			return this;
		}
		public int getBrushSize() { return mBrushSize; }
		public int getOpacity() { return mOpacity; }
		public int getStrokeCnt() { return mStrokeCnt; }
		public int getIdx() { return mStartIdx + mStrokeCnt; }
		public int getStartIdx() { return mStartIdx; }
		public Colour getCol() { return mCol; }
	}
}
