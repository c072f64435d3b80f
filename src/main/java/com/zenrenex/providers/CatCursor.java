/*
 * Presents several cursors as one, with each cursor's rows following the previous one's. A
 * position is translated by subtracting each cursor's count in turn, and column reads go to the
 * cursor holding the current row. Column names also come from that cursor, so the cursors should
 * share one layout; differing column counts are only logged. Observers, deactivation and close are
 * applied to every wrapped cursor.
 */
package com.zenrenex.providers;

import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.DataSetObserver;

import com.zenrenex.util.Log;

public class CatCursor extends AbstractCursor {

	private static final String TAG = "zenrenex.CatCursor";
	
	/**
	 * Index into cursors of the cursor holding the current row.
	 */
	private int curIdx;

	private boolean open = true;
	private boolean active = true;
	private Cursor[] cursors;

	public CatCursor(Cursor[] cursors) {
		this.cursors = cursors;
		query();
	}

	private void query() {
		curIdx = 0;
		// With no cursors the result is closed at once and inactive, so getters return fallback
		// values.
		if (cursors.length == 0) {
			close();
		} else {
			active = true;
			
			// Rewind every cursor and report mismatched column counts
			int cPrev = -1;
			for (Cursor cursor: cursors) {
				cursor.moveToPosition(-1);
				
				if (cPrev != -1 && cursor.getColumnCount() != cPrev) {
					Log.e(TAG, "change in column count between cursors");
				}
				cPrev = cursor.getColumnCount();
			}
		}
	}

	@Override
	public String[] getColumnNames() {
		if (!active)
			return null;
		else
			return cursors[curIdx].getColumnNames();
	}

	@Override
	public int getCount() {
		if (!active)
			return -1;
		else {
			// Sum of all counts; if any count is negative the total is unknown and -1 is returned.
			int c = 0;
			for (Cursor cursor: cursors) {
				int cc = cursor.getCount();
				if (cc < 0)
					return -1;
				c += cc;
			}
			return c;
		}
	}

	@Override
	public double getDouble(int column) {
		if (!active)
			return Double.NaN;
		else
			return cursors[curIdx].getDouble(column);
	}

	@Override
	public float getFloat(int column) {
		if (!active)
			return Float.NaN;
		else
			return cursors[curIdx].getFloat(column);
	}

	@Override
	public int getInt(int column) {
		if (!active)
			return Integer.MAX_VALUE;
		else
			return cursors[curIdx].getInt(column);
	}

	@Override
	public long getLong(int column) {
		if (!active)
			return Long.MAX_VALUE;
		else
			return cursors[curIdx].getLong(column);
	}

	@Override
	public short getShort(int column) {
		if (!active)
			return Short.MAX_VALUE;
		else
			return cursors[curIdx].getShort(column);
	}

	@Override
	public String getString(int column) {
		if (!active)
			return null;
		else
			return cursors[curIdx].getString(column);
	}

	@Override
	public byte[] getBlob(int column) {
		if (!active)
			return null;
		else
			return cursors[curIdx].getBlob(column);
	}

	@Override
	public boolean isNull(int column) {
		if (!active)
			return false;
		else
			return cursors[curIdx].isNull(column);
	}


	@Override
	public boolean onMove(int oldCursorIndex, int newCursorIndex) {
		if (!active || cursors.length == 0)
			return false;
		// Before-first position: rewinds the first cursor.
		if (newCursorIndex == -1) {
			curIdx = 0;
			cursors[0].moveToPosition(-1);
			return true;
		}
		if (newCursorIndex < 0)
			return false;

		// E.g. counts {2,3} and position 3: j=3 is not below 2, so j becomes 1, which falls in
		// cursor 1 at row 1.
		int j = newCursorIndex;
		for (int i = 0; i < cursors.length; i++) {
			Cursor cursor = cursors[i];
			int c = cursor.getCount();
			if (j < c) {
				curIdx = i;
				cursor.moveToPosition(j);
				return true;
			}
			j -= c;
		}

		// Position just past the last row
		if (j == 0) {
			curIdx = cursors.length - 1;
			Cursor cursor = cursors[cursors.length - 1];
			cursor.moveToPosition(cursor.getCount());
			return true;
		} else
			return false;
	}

	@Override
	public void deactivate() {
		for (Cursor cursor: cursors)
			cursor.deactivate();
		active = false;
	}

	@Override
	public void close() {
		for (Cursor cursor: cursors)
			cursor.close();
		open = false;
		active = false;
		super.close();
	}


	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		for (Cursor cursor: cursors)
			cursor.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		for (Cursor cursor: cursors)
			cursor.unregisterDataSetObserver(observer);
	}

	@Override
	public boolean requery() {
		if (!open)
			return false;
		else {
			// Requeries and rewinds the wrapped cursors, then marks the cursor active again.
			for (Cursor cursor: cursors)
				if (!cursor.requery())
					return false;
			query();
			// Resets the inherited position to before-first so it matches the rewound cursors.
			moveToPosition(-1);
			return true;
		}
	}
}
