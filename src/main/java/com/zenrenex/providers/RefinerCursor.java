package com.zenrenex.providers;

import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.DataSetObserver;

import com.zenrenex.util.Log;

/**
 * A cursor which exposes only the requested columns of a cursor, in the requested order.
 * This could be a subset or exact match but must only ask for columns that exist.
 */
public class RefinerCursor extends AbstractCursor {
	private static final String TAG = "zenrenex.RefinerCursor";

	private boolean active = true;
	private Cursor cursor;
	/**
	 * newOld[i] is the wrapped cursor's index for exposed column i, or -1 if there is none. For
	 * example, old {a,b,c} and new {c,a} give {2,0}.
	 */
	private int[] newOld;
	private String[] colNames;

	/**
	 * Maps the given column names onto the columns of the wrapped cursor.
	 * No new columns are added.
	 * 
	 * @param cursor
	 * @param newColNames
	 */
	public RefinerCursor(Cursor cursor, String[] newColNames) {
		this.cursor = cursor;
		this.colNames = newColNames;

		final String[] oldColNames = cursor.getColumnNames();
		// This only logs; construction continues with the requested names.
		if (oldColNames.length < this.colNames.length) {
			Log.e(TAG, "RefinerCursor will not add new columns: new len: "
					+ newColNames.length + " orig len: "
					+ oldColNames.length);
		}

		newOld = new int[this.colNames.length];
		// -1 stays for names with no match, and reading such a column passes -1 to the wrapped
		// cursor.
		for (int i = 0; i < newOld.length; ++i)
			newOld[i] = -1;

		for (int i = 0; i < this.colNames.length; i++) {
			for (int j = 0; j < oldColNames.length; j++) {
				if (oldColNames[j].equals(this.colNames[i])) {
					newOld[i] = j;
					// If the wrapped cursor repeats a name, its first occurrence is used.
					break;
				}
			}
		}
	}
	
	/* reactivates the cursor (currently only on requery) */
	private void query() {
		active = true;
	}

	@Override
	public String[] getColumnNames() {
		if (!active)
			return null;
		return colNames;
	}

	@Override
	public int getCount() {
		// Count and position come from the wrapped cursor; only the columns are refined.
		return cursor.getCount();
	}

	@Override
	public double getDouble(int arg0) {
		return cursor.getDouble(newOld[arg0]);
	}

	@Override
	public float getFloat(int arg0) {
		return cursor.getFloat(newOld[arg0]);
	}

	@Override
	public int getInt(int arg0) {
		return cursor.getInt(newOld[arg0]);
	}

	@Override
	public long getLong(int arg0) {
		return cursor.getLong(newOld[arg0]);
	}

	@Override
	public short getShort(int arg0) {
		return cursor.getShort(newOld[arg0]);
	}

	@Override
	public String getString(int arg0) {
		return cursor.getString(newOld[arg0]);
	}

	@Override
	public byte[] getBlob(int arg0) {
		return cursor.getBlob(newOld[arg0]);
	}

	@Override
	public boolean isNull(int arg0) {
		return cursor.isNull(newOld[arg0]);
	}

	@Override
	public void deactivate() {
		cursor.deactivate();
	}

	@Override
	public void close() {
		cursor.close();
		super.close();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver arg0) {
		cursor.registerDataSetObserver(arg0);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver arg0) {
		cursor.unregisterDataSetObserver(arg0);
	}

	@Override
	public boolean requery() {
		// Reactivated before the wrapped requery, whatever that returns.
		query();
		return cursor.requery();
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		return cursor.moveToPosition(newPosition);
	}

}
