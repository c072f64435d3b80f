/*
 * Collects the strokes of one drawn path and turns the ones worth keeping into inserts for the
 * strokes table. The first stroke always gets an insert. After that, each new stroke is tested
 * together with the last kept stroke and the previous one. If the three are not on a line, the
 * previous stroke is a turning point and gets an insert. finalise adds the final stroke, closes
 * the path and returns the operations, after which add throws.
 */
package com.zenrenex.tiles;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.util.SparseArray;

import static com.zenrenex.tiles.tables.StrokesTable.T;
import com.zenrenex.util.InvalidStateException;
import com.zenrenex.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class Path {
	private static final String TAG = Path.class.getName();
	
	private List<ImmutableStroke> mPathStrokes;
	private List<ContentProviderOperation> mOps;
	private int mLastAccepted;
	private String mTileId;
	private boolean mFinalised;
	
	private int recCnt, totCnt;
	
	public Path(String tileId) {
		mFinalised = false;
		mPathStrokes = new ArrayList<ImmutableStroke>();
		mOps = new ArrayList<ContentProviderOperation>();
		mLastAccepted = 0;
		recCnt = 0;
		totCnt = 0;
		mTileId = tileId;
	}

  public ImmutableStroke getLastStroke() throws InvalidStateException {
    if (mPathStrokes.size() > 0) {
      return mPathStrokes.get(mPathStrokes.size()-1);
    }
    throw new InvalidStateException("No strokes added");
  }

	/** Adds the stroke to the path and returns the stroke for which an insert
	 *  operation was generated, or null if none was generated. Strokes that are
	 *  collinear with their neighbours are skipped. */
  public ImmutableStroke add(ImmutableStroke stroke) throws InvalidStateException {
		if (mFinalised) {
			throw new InvalidStateException("Path has already been mFinalised");
		}
		
			int size = mPathStrokes.size();
			mPathStrokes.add(stroke);
			if (size == 0) {
				int storePos = size;
				ContentProviderOperation op = genOp(mPathStrokes.get(0));
				mOps.add(op);
				mLastAccepted = storePos;
        ++totCnt;
        ++recCnt;
				return mPathStrokes.get(storePos);

			} else if (size - 1 == 0) {
				// 2 vertices
				return null;
			}
			// Example: for strokes 0, 1 and 2 on a line, no op is made when 2 arrives. A stroke 3
			// off that line tests 0, 2 and 3, fails, stores an op for stroke 2 and makes 2 the new
			// last accepted stroke.
			if (!collinear(stroke.getScale(), mLastAccepted, size-1, size)) {
				// if stroke is not collinear, add op
				int storePos = size - 1;
				mLastAccepted = storePos;
				ContentProviderOperation op = genOp(mPathStrokes.get(storePos));
				mOps.add(op);
        ++recCnt;
        ++totCnt;
        return mPathStrokes.get(storePos);
			}
			// strokes are linearly collinear
			++totCnt;
      return null;
		
	}
	
	private boolean collinear(int scale, int idx1, int idx2, int idx3) {
	  List<ImmutableStroke> points = Arrays.asList(mPathStrokes.get(idx1), mPathStrokes.get(idx2), mPathStrokes.get(idx3));
		// The first stroke's control point is skipped, and the other two strokes add both their
		// control point and their end point, so at most five distinct points are tested.
		boolean start = true; // ignoring ctrl for 1st stroke
		// Points are grouped by x with a sorted set of ys. SparseArray keeps keys ascending, and a
		// repeated point is counted once.
		SparseArray<SortedSet<Integer>> arr = new SparseArray<SortedSet<Integer>>();

		int numPts = 0;
    for (ImmutableStroke stroke : points) {
		  int x = stroke.getX();
			int y = stroke.getY();
			if (!start) {
				int xCtrl = stroke.getXCtrlFixed();
				int yCtrl = stroke.getYCtrlFixed();
				
				SortedSet<Integer> yOfXSet = arr.get(xCtrl);
				if (yOfXSet == null) {
					yOfXSet = new TreeSet<Integer>();
					arr.put(xCtrl, yOfXSet);
				}
				if (yOfXSet.add(yCtrl)) {
					++numPts;
				}
				
			} else {
				start = false;
			}
			SortedSet<Integer> yOfXSet = arr.get(x);
			if (yOfXSet == null) {
				yOfXSet = new TreeSet<Integer>();
				arr.put(x, yOfXSet);
			}
			if (yOfXSet.add(y)) {
				++numPts;
			}
		}
		
		if (numPts < 3) {
		  return true;
		}
		
		int xEnd = arr.size() - 1;
		int xStart = arr.keyAt(0);
		// The line is descending when the ys at the largest x sum lower than those at the smallest
		// x. The end ys are then the largest y of the first column and the smallest of the last.
		boolean desc = arr.valueAt(xEnd).first() + arr.valueAt(xEnd).last()
				< arr.valueAt(0).first() + arr.valueAt(0).last();
		int yOfXStart = desc ? arr.valueAt(0).last() : arr.valueAt(0).first();
		int yOfXEnd = desc ? arr.valueAt(xEnd).first() : arr.valueAt(xEnd).last();
		int xLen = arr.keyAt(xEnd) - xStart;
		int yOfXLen = yOfXEnd - yOfXStart;
		// The line runs from the smallest x to the largest x, taking the end ys that follow the
		// line's direction. yOfXLen can be negative, so its size picks y=mx+c or x=ky+c.
		if (xLen > Math.abs(yOfXLen)) {
			// y=mx+c
			if (xStart == arr.keyAt(xEnd)) {
				return true;
			}
			double m = ((double)yOfXLen)/xLen;
			
			for (int i = 0; i <= xEnd; ++i) {
				int x = arr.keyAt(i);
				SortedSet<Integer> curYsOfX = arr.valueAt(i);
				for (int y : curYsOfX) {
					double expectedY = m * (x-xStart) + yOfXStart;
					// Each point must fall in the same scaled bucket as its predicted value; see
					// scale.
					if (scale(scale, expectedY) != scale(scale, y)) {
						return false;
					}
				}
			}
			return true;
		} else {
			// x=ky+c
			if (yOfXStart == yOfXEnd) {
				return true;
			}
			// The equal-end check above keeps this divisor nonzero; k is the change in x per unit
			// of y.
			double k = ((double)xLen)/(yOfXEnd - yOfXStart);

			for (int i = 0; i <= xEnd; ++i) {
				int x = arr.keyAt(i);
				SortedSet<Integer> curYsOfX = arr.valueAt(i);

				for (int y : curYsOfX) {
					double expectedX = k * (y - yOfXStart) + xStart;
					if (scale(scale, expectedX) != scale(scale, x)) {
						return false;
					}
				}
			}
			return true;
		}
	}
	
	/**
	 * Truncates to a long and divides by scale * 256, so two values match when they share a bucket
	 * of that width. With scale 1, 300.0 and 511 both give 1, but 512 gives 2. A scale of zero
	 * makes the division throw ArithmeticException.
	 */
	private long scale(int scale, double point) {
		long factor = scale * 256;
		return (long)point / factor;
	}
	
	/**
	 * Builds an insert holding the tile id and the stroke's order, position, scale and flags.
	 * Start strokes have no control point, so X_Y_CTRL is left out for them.
	 */
	private ContentProviderOperation genOp(ImmutableStroke stroke) {
		ContentValues values = new ContentValues();
		
		values.put(T.TILE_ID.s(), mTileId);
		values.put(T.ORD.s(), stroke.getOrd());
		values.put(T.X.s(), stroke.getX());
		values.put(T.Y.s(), stroke.getY());
		values.put(T.SCALE.s(), stroke.getScale());
		values.put(T.FLAGS.s(), stroke.getFlags());
		if (!stroke.isStartStroke()) {
			values.put(T.X_Y_CTRL.s(), stroke.getXYCtrls());
		}
		
		stroke.isLastStroke();
		
		return ContentProviderOperation.newInsert(T.getUri())
				.withValues(values).build();
	}
	
	/**
	 * After the first stroke, add only stores the stroke before the newest, so the final stroke is
	 * stored here. The returned list is the path's own list.
	 */
	public List<ContentProviderOperation> finalise() {
		if (mPathStrokes.size() > 0) {
			if (mPathStrokes.size() == 1) {
				Log.e(TAG, "Path.finalise. while drawing new strokes a path must be at least 2 strokes long");
			}

			ImmutableStroke storeMe = mPathStrokes.get(mPathStrokes.size()-1);
			ContentProviderOperation op = genOp(storeMe);
			mOps.add(op);
			
			++totCnt;
      ++recCnt;
			Log.i(TAG, "finalising stroke: " + storeMe.getOrd());
		} else {
			Log.e(TAG, "finalise. 0 strokes");
		}
		
		Log.i(TAG, "finalise. recorded: " + recCnt + " total: " + totCnt 
				+ " proportion: " +  (float)recCnt/totCnt + " num ops: " + mOps.size());
		mFinalised = true;
		return mOps;
	}
}
