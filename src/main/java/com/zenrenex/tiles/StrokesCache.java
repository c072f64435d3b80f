package com.zenrenex.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import com.zenrenex.tiles.render.RenderEngine;
import com.zenrenex.tiles.render.RenderEngineFactory;
import com.zenrenex.tiles.render.Vector2D;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps already drawn strokes in a bitmap so that each frame only the strokes from mToBeDrawnIdx
 * onward are plotted again.
 */
public class StrokesCache {
	private static final String TAG = StrokesCache.class.getName();
	
	/**
	 * The newest strokes are kept out of the cache so they can still change. For example, with
	 * mCacheEnd 400, new caching stops at the start stroke at or before 250.
	 */
	static final int BACKOFF = 150;

	// The constructor doesn't have the canvas so this is set to null and we init it
	// the first time we draw to the screen. 
	private RenderEngine<Canvas> mPath;

	private Paint mBitmapPaint = new Paint(Paint.DITHER_FLAG);

	// Holds the bitmap for the cached strokes and knows which canvas to draw the bitmap with
	private ModifiableDrawingSrcAndDst mTarget = new ModifiableDrawingSrcAndDst() {
		private Bitmap mBitmap = null;
		private Canvas mCanvas = null;
		private boolean mUpdate = false;
		
		public Bitmap src() {
			return mBitmap;
		}
		
		// The canvas is rebuilt only after setSrc, so repeated calls reuse one Canvas. A null
		// bitmap gives a null canvas.
		public Canvas dst() {
			if (mUpdate) {
				if (mBitmap != null) {
					mCanvas = new Canvas(mBitmap);
				} else {
					mCanvas = null;
				}
				mUpdate = false;
			}
			return mCanvas;
		}

		public void setSrc(Bitmap bitmap) {
			mUpdate = true;
			mBitmap = bitmap;
		}
	};
	
	// Stores the index so we don't have to redraw strokes that were already drawn.
	private int mToBeDrawnIdx = 0;

	// Whether the setUp method was called.
	private volatile boolean mSetup = false;

	// The background color.
	private int mBg;
	
	/**
	 * Stays -1 until setup has run.
	 */
	private volatile double mPixelRatio = -1;
	
	// The size to create the RenderEngine.
	private volatile Ii<Integer, Integer> mDesiredRendererDims;
	
	protected TransformToScreen mUITransform = new TransformToScreen(new Vector2D(0, 0), 1);

	public StrokesCache(int bg) {
		mBg = bg;
	}

	
	/**
	 * Needs mDesiredRendererDims, so setup must run first. The old engine is destroyed before it
	 * is replaced.
	 */
	private void initRenderEngine(DisplayMetrics metrics, double pixelRatio) {
		if (mPath != null){
			mPath.destroy();
		}
		mPath = RenderEngineFactory.inst(metrics, mDesiredRendererDims.fst(), mDesiredRendererDims.snd(), pixelRatio);
	}
	
	private void setSize(int width, int height, double pixelRatio){
		mDesiredRendererDims = new Ii<Integer, Integer>(width, height);
		mPixelRatio = pixelRatio;
	}
	
	/**
	 * Resetting sends mToBeDrawnIdx back to 0, so nothing from the old cache is reused at the new
	 * size.
	 */
	public void setup(int width, int height, double pixelRatio) {
		setSize(width, height, pixelRatio);
		mSetup = true;
		reset();
	}
	
	/**
	 * Example: end 500 looks for the start stroke at or before 350. It never goes below
	 * mToBeDrawnIdx.
	 */
	private int firstUncacheableStroke(StrokeProxy proxy, int end) {
		int m = proxy.previousStartStroke(end - BACKOFF);
		return Math.max(m, mToBeDrawnIdx);
	}
	
	/**
	 * Returns null when the stroke indices are inconsistent, so callers must handle null.
	 */
	public Renderer renderer(StrokeProxy proxy, int start, int end) {
		try {
			return new Renderer(proxy, start, end);
		} catch (IllegalStateException e) {
			Log.e(TAG, e);
			return null;
		}
	}
	
	public void reset() {
		mToBeDrawnIdx = 0;
	}

	public void onDestroy() {
		if (mPath != null) {
			mPath.destroy();
			mPath = null;
		}
		mSetup = false;
	}

	public class Renderer {
		// [mCacheStart,mCacheEnd): strokes to cache
		// [mCacheStart,mNewCacheEnd): strokes to cache (already cached strokes excluded)
		// [mDrawStart,mDrawEnd]: strokes to draw
		// [mCacheStart,mDrawStart): strokes which are already cached (but need to be drawn)
		// [mNewCacheEnd,1+mDrawEnd): strokes to store in cache never drawn
		// [mToBeDrawnIdx,mDrawEnd]: strokes to draw (already cached strokes excluded)

		private int mCacheStart, mCacheEnd, mNewCacheEnd, mTrimmed;

		// We start with invalid start/end.
		private int mDrawStart = Integer.MAX_VALUE, mDrawEnd = Integer.MIN_VALUE;

		// A copy of the current strokes.
		private List<ImmutableStroke> mCopy;

		// Will do the caching, if needed, and return the range of strokes to draw.
		public Ii<Plotter.DrawState, List<ImmutableStroke>> drawBg(
				DisplayMetrics metrics, DrawingSrcAndDst<Bitmap, Canvas> dst, TransformToScreen uiTransform
			) {
			
			// A size change replaces both the cache bitmap and the engine. The old bitmap is
			// recycled first.
			if(mPath == null || mDesiredRendererDims == null ||
					!mDesiredRendererDims.equals(mPath.getDims())){
				if (mTarget.src() != null){
					mTarget.src().recycle();
				}
				Log.i(TAG, "drawBg. creating new bitmap");
				mTarget.setSrc(Bitmap.createBitmap(
						mDesiredRendererDims.fst(),
						mDesiredRendererDims.snd(),
						Bitmap.Config.ARGB_8888)
				);
				initRenderEngine(metrics, mPixelRatio);
			}
			clear(dst.dst());

			// If there are strokes in the cache which need to be drawn and didn't fall below line,
			// then load them into bitmap. We still have to cache and draw strokes which went beyond
			// the line or update the line.
			if (mToBeDrawnIdx < mCacheStart && mCacheStart <= mNewCacheEnd 
					|| mToBeDrawnIdx > mDrawEnd) {
				// Takes the screen source as the cache and restarts caching at mCacheStart.
				mToBeDrawnIdx = putToCache(dst.src());
			}
			
			// No other stroke to cache. Draw up to the end.
			if (mToBeDrawnIdx <= mCacheEnd) {
				return getFromCache(dst.dst(), uiTransform, mDrawStart == 0);
			}
			// There are strokes to cache beyond the end.
			if (mToBeDrawnIdx >= mCacheEnd) {
				// mCopy starts at stroke mTrimmed, so every subList index is shifted by mTrimmed.
				if (!(mDrawStart >= mTrimmed)) {
					Log.a(TAG, "mDrawStart too small. mDrawStart: " + mDrawStart + " mTrimmed: " + mTrimmed);
					return new Ii<Plotter.DrawState, List<ImmutableStroke>>(new Plotter.DrawState(0), 
							Collections.<ImmutableStroke>emptyList());
				}
				return new Ii<Plotter.DrawState, List<ImmutableStroke>>(
						new Plotter.DrawState(mDrawStart), mCopy.subList(mDrawStart - mTrimmed, mDrawEnd + 1 - mTrimmed)
				);
			}
			Log.a(TAG, "to be drawn too small. mToBeDrawnIdx: " + mToBeDrawnIdx + " mCacheEnd: " + mCacheEnd);
			return new Ii<Plotter.DrawState, List<ImmutableStroke>>(new Plotter.DrawState(0), 
					Collections.<ImmutableStroke>emptyList());
		}

		public int drawEnd() {
			return mDrawEnd;
		}

		public int drawStart() {
			return mDrawStart;
		}

		public void clear(Canvas canvas) {
			// Clears only when drawing starts at stroke 0. Otherwise the earlier strokes already
			// on the canvas are kept.
			if (mDrawStart == 0) {
				canvas.drawColor(mBg);
			}
		}

		public Renderer(StrokeProxy strokes, int drawStart, int drawEnd)
				throws IllegalStateException {
			// Without setup, the MAX/MIN defaults make the draw range empty.
			if (!mSetup) return;
			mDrawStart = drawStart;
			mDrawEnd = drawEnd;
			if (mDrawEnd < mDrawStart) return;
			if (mDrawStart > mDrawEnd) {
				throw new IllegalStateException(
						"mDrawStart can't be larger than mDrawEnd. start: " + mDrawStart + " end: "
								+ mDrawEnd);
			}
			if (mToBeDrawnIdx < 0) {
				throw new IllegalStateException(
						"renderer. out of range mToBeDrawn: " + mToBeDrawnIdx);
			}
			int after = firstUncacheableStroke(strokes, mDrawEnd + 1);
			if (after > strokes.size()) {
				throw new IllegalStateException(
						"renderer. out of range start: " + mToBeDrawnIdx + " after: " + after
								+ " size: " + strokes.size());
			}
			// Caching must always resume on a start stroke.
			if (strokes.previousStartStroke(mToBeDrawnIdx) != mToBeDrawnIdx) {
				throw new IllegalStateException(
						"Stroke " + mToBeDrawnIdx + " should be a start stroke");
			}
			mCacheStart = strokes.previousStartStroke(mDrawStart);
			mCacheEnd = strokes.previousStartStroke(mDrawEnd + 1);
			mNewCacheEnd = strokes.previousStartStroke(
				Math.max(0, mCacheEnd - BACKOFF) // backoff
			);
			// The lowest index any later subList reads. Example: mToBeDrawnIdx 120 and mCacheStart
			// 100 give 100.
			mTrimmed = Math.min(mToBeDrawnIdx, mCacheStart);
			// Copying makes the snapshot independent of later changes to the proxy's list.
			mCopy = new ArrayList<ImmutableStroke>(strokes.getAll().subList(mTrimmed, mDrawEnd + 1));
		}

		// Copies bitmap into the stroke cache bitmap. Returns the new value of mToBeDrawnIdx.
		private int putToCache(Bitmap bitmap) {
			mTarget.setSrc(Bitmap.createBitmap(bitmap));
			return mCacheStart;
		}

		// Draws the bitmap and returns the range of strokes which weren't cached (they still need
		// to be drawn to screen). 
		private Ii<Plotter.DrawState, List<ImmutableStroke>> getFromCache(Canvas canvas,
				TransformToScreen uiTransform, boolean shouldClear) {
			// Plots [mToBeDrawnIdx, mNewCacheEnd) into the cache bitmap and advances the index
			// past them.
			if (mNewCacheEnd > mToBeDrawnIdx) {
				Plotter plotter = new Plotter<>(
					mCopy.subList(mToBeDrawnIdx - mTrimmed, mNewCacheEnd - mTrimmed), 
					new Plotter.DrawState(mToBeDrawnIdx)
				);
				
				if (mToBeDrawnIdx == 0) clear(mTarget.dst());
				// to sort of emulate drawing onto canvas directly
				plotter.plot(mTarget, mPath, uiTransform);
				
				mToBeDrawnIdx = mNewCacheEnd;
			}
			if (mToBeDrawnIdx < mTrimmed) {
				Log.a(TAG, "to be drawn too small. mToBeDrawnIdx: " + mToBeDrawnIdx + " mTrimmed: " + mTrimmed);
				return new Ii<Plotter.DrawState, List<ImmutableStroke>>(new Plotter.DrawState(0), 
					Collections.<ImmutableStroke>emptyList());
			}
			if (mToBeDrawnIdx > mCacheEnd) {
				Log.a(TAG, "to be drawn too large. mToBeDrawnIdx: " + mToBeDrawnIdx + " mCacheEnd: " + mCacheEnd);
				return new Ii<Plotter.DrawState, List<ImmutableStroke>>(new Plotter.DrawState(0), 
					Collections.<ImmutableStroke>emptyList());
			}
			// If some of the strokes to draw are cached then just use the bitmap and draw
			// the rest of the strokes one by one.
			if ((mDrawEnd + 1 - mToBeDrawnIdx) < ((mDrawEnd + 1) - mDrawStart)) {
				Plotter.DrawState state = new Plotter.DrawState(mToBeDrawnIdx);
				canvas.drawBitmap(mTarget.src(), 0, 0, mBitmapPaint);
							
				return new Ii<Plotter.DrawState, List<ImmutableStroke>>(
					state,
					mCopy.subList(mToBeDrawnIdx - mTrimmed, mDrawEnd + 1 - mTrimmed)
				);
			} else {
				// Nothing in the range is cached, so every stroke from mDrawStart is returned.
				clear(canvas);

				return new Ii<Plotter.DrawState, List<ImmutableStroke>>(
					new Plotter.DrawState(mDrawStart), 
					mCopy.subList(mDrawStart - mTrimmed, mDrawEnd + 1 - mTrimmed)
				);
			}
		}
	}
}
