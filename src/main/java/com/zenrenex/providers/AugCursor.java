/*
 * Wraps a cursor and appends computed columns after its own. Each added column is a name paired
 * with a Valuer, asked for a value whenever that column is read. Indexes below the wrapped
 * cursor's column count go to the wrapped cursor; higher ones are answered by the matching Valuer.
 * Moves, observers, deactivation, close and requery are all passed to the wrapped cursor. While
 * the active flag is false, getters return fixed fallback values instead.
 */
package com.zenrenex.providers;

import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.DataSetObserver;

import com.zenrenex.util.Ii;

import java.util.List;

public class AugCursor extends AbstractCursor {
	
	/**
	 * Computes an added column's value; it receives the AugCursor itself, positioned on the
	 * current row, so it can read other columns.
	 */
	public interface Valuer<T> {
		public T get(Cursor c);
	}
	
	/**
	 * Valuer giving the same value on every row, ignoring the cursor.
	 */
	public static class Const<T> implements Valuer<T> {

		private T val;
		
		public Const(T val) {
			this.val = val;
		}
		
		public T get(Cursor c) {
			return val;
		}
		
	}
	
	private Cursor cursor;
	private List<Ii<String,Valuer<?>>> added;
	
	private String[] colNames;

	/**
	 * Index of the first added column, equal to the wrapped cursor's column count; e.g. with 3
	 * wrapped columns and 2 added, indexes 3 and 4 map to added entries 0 and 1.
	 */
	private int startAug;

	private boolean open = true;
	private boolean active = true;
	
	public AugCursor(Cursor cursor, List<Ii<String,Valuer<?>>> added) {
		this.cursor = cursor;
		this.added = added;
		
		startAug = cursor.getColumnCount();
		// Names are fixed here at construction: wrapped names first, then the added names in list
		// order.
		colNames = new String[startAug + this.added.size()];
		String[] wrappedNames = this.cursor.getColumnNames();
		for (int i = 0; i < colNames.length; i++) {
			if (i < startAug)
				colNames[i] = wrappedNames[i];
			else
				colNames[i] = this.added.get(i - this.cursor.getColumnCount()).fst();
		}
	}
	
	
    @Override
    public String[] getColumnNames() {
        if (!active)
            return null;
        else
            return colNames;
    }

    @Override
    public int getCount() {
        if (!active)
            return -1;
        else
            return cursor.getCount();
    }

    @Override
    public double getDouble(int column) {
        if (!active)
            return Double.NaN;
        else if (column >= startAug)
            return ((Number)added.get(column - startAug).snd().get(this)).doubleValue();
        else
            return cursor.getDouble(column);
    }

    @Override
    public float getFloat(int column) {
        if (!active)
            return Float.NaN;
        else if (column >= startAug)
            return ((Number)added.get(column - startAug).snd().get(this)).floatValue();
        else
            return cursor.getFloat(column);
    }

    @Override
    public int getInt(int column) {
        // An inactive cursor answers Integer.MAX_VALUE, as the other numeric getters answer their
        // own maximum or NaN.
        if (!active)
            return Integer.MAX_VALUE;
        else if (column >= startAug)
            return ((Number)added.get(column - startAug).snd().get(this)).intValue();
        else
            return cursor.getInt(column);
    }

    @Override
    public long getLong(int column) {
        if (!active)
            return Long.MAX_VALUE;
        else if (column >= startAug)
            return ((Number)added.get(column - startAug).snd().get(this)).longValue();
        else
            return cursor.getLong(column);
    }

    @Override
    public short getShort(int column) {
        if (!active)
            return Short.MAX_VALUE;
        else if (column >= startAug)
            return ((Number)added.get(column - startAug).snd().get(this)).shortValue();
        else
            return cursor.getShort(column);
    }

    @Override
    public String getString(int column) {
        if (!active)
            return null;
        else if (column >= startAug)
            return (String)added.get(column - startAug).snd().get(this);
        else
            return cursor.getString(column);
    }

    @Override
    public byte[] getBlob(int column) {
        if (!active)
            return null;
        if (column >= startAug)
            return (byte[])added.get(column - startAug).snd().get(this);
        else
            return cursor.getBlob(column);
    }

    @Override
    public boolean isNull(int column) {
        // An added column counts as null when its Valuer returns null.
        if (!active)
            return false;
        else if (column >= startAug)
            return added.get(column - startAug).snd().get(this) == null;
        else
            return cursor.isNull(column);
    }

	@Override
	public boolean onMove(int oldCursorIndex, int newCursorIndex) {
		if (!active)
			return false;
		// Added columns do not change the row count, so a row position maps one to one onto the
		// wrapped cursor.
		return cursor.moveToPosition(newCursorIndex);
	}

	@Override
	public void deactivate() {
        // Only the wrapped cursor is deactivated; this cursor's getters then return fallback
        // values until requery succeeds.
        cursor.deactivate();
        active = false;
	}

	@Override
	public void close() {
        cursor.close();
        open = false;
        active = false;
        // super.close sets AbstractCursor's own closed state after the wrapped cursor is closed.
        super.close();
	}

	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
        // Observers are registered directly on the wrapped cursor, so they are notified by its
        // changes, not through this cursor.
        cursor.registerDataSetObserver(observer);
	}

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        cursor.unregisterDataSetObserver(observer);
    }
	
    @Override
    public boolean requery() {
        // Forwards the requery to the wrapped cursor; stays active only if that succeeds
        if (!open)
            return false;
        else {
            active = cursor.requery();
            return active;
        }
    }
}
