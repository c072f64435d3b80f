/*
 * Copies every row of a wrapped cursor into memory when built, keeps only rows the RowValidator
 * accepts, and then deactivates the wrapped cursor. Each kept row is a SparseArray keyed by the
 * column's position in cols, and the getters read the row that onMove selected. requery requeries
 * the wrapped cursor and rebuilds the copy, while close closes it and makes later requeries return
 * false. Column names can be renamed for callers through colAliases, but validators and lookups
 * still use the original names.
 */
package com.zenrenex.providers;

import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.SparseArray;

import com.zenrenex.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A cursor which is completely loaded in memory. This shouldn't be used for
 * large requests because it loads the entire cursor contents into memory.
 */
public class LoadedCursor extends AbstractCursor {
	public static final String TAG = "com.zenrenex.provider.LoadedCursor";

	private boolean active = true;
	private Cursor c;
	private List<InstantiatorColumn<?>> cols;
	private String[] colNames;
	private List<SparseArray<Object>> results = new ArrayList<SparseArray<Object>>();
	private Map<String, Integer> projMap = new HashMap<String, Integer>();
	private int count;
	private boolean loadFailed;
	private boolean open = true;
	private int row;		/* current row for query */
	private Map<String, String> colAliases;
	/**
	 * The default validator keeps every row; the constructors replace it only when a non-null
	 * validator is passed.
	 */
	private RowValidator rv = new RowValidator() {
		@Override
		public boolean valRow(Map<String, Object> m) {
			return true;
		}
	};

	public interface RowValidator {
		public boolean valRow(Map<String, Object> m);
	}

	public LoadedCursor(Cursor c, List<InstantiatorColumn<?>> cols,
			RowValidator rv) {
		this.c = c;
		// No aliases are given here, so getColumnNames returns each column's own name.
		this.cols = Collections.unmodifiableList(cols);;
		this.colAliases = Collections.emptyMap();
		if (rv != null) {
			this.rv = rv;
		}
		query();
	}

	/**
	 * @param rv
	 *            validator
	 * @param colAliases map from col name to desired col name
	 */
	public LoadedCursor(Cursor c, List<InstantiatorColumn<?>> cols,
			RowValidator rv, Map<String, String> colAliases) {
		this.c = c;
		this.cols = cols;
		if (rv != null) {
			this.rv = rv;
		}
		this.colAliases = colAliases;
		query();
	}

	protected void query() {
		row = -1;
		loadFailed = false;
		try {
			colNames = new String[cols.size()];
			{
				int index = 0;
				for (InstantiatorColumn<?> wp : cols) {
	
					// A column's position in cols also serves as its column index in the wrapped
					// cursor, so the wrapped cursor must return its columns in the same order as
					// cols.
					projMap.put(wp.s(), index);
					String name = wp.s();
					if (colAliases.containsKey(name)) {
						name = colAliases.get(name);
					}
					colNames[index++] = name;
				}
			}
	
			// These are reset before reading so that a requery replaces the earlier rows instead
			// of appending to them.
			count = 0;
			results.clear();

			if (c != null && c.moveToFirst()) {
				do {
					SparseArray<Object> temp = new SparseArray<Object>();

					// row values by column name, handed to the validator
					Map<String, Object> tempMap = new HashMap<String, Object>();

					for (InstantiatorColumn<?> ic : cols) {
						int index = projMap.get(ic.s());
						Object o = ic.toObj(c, index);

						// SQL NULL is stored as null whatever toObj returned, and isNull later
						// tests for exactly that.
						temp.put(index, c.isNull(index) ? null : o);

						tempMap.put(ic.s(),
								c.isNull(index) ? null : o);
					}
					// The validator sees values keyed by the original column names, not by the
					// aliases.
					if (this.rv.valRow(tempMap)) {
						// adding to cursor because matches criteria
						results.add(temp);
						count++;
					}

				} while (c.moveToNext());
			}

		} catch (Throwable t) {
			// Rows added before the failure stay loaded, and requery reports the failure by
			// returning false.
			loadFailed = true;
			Log.e(TAG, t);
		} finally {
			if (c != null) {
				// This runs even on failure; the values are already copied, so afterwards only the
				// in-memory rows are read.
				c.deactivate();
			}
		}
	}

	@Override
	public void registerDataSetObserver(DataSetObserver arg0) {
		if (c != null) {
			c.registerDataSetObserver(arg0);
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver arg0) {
		if (c != null) {
			c.unregisterDataSetObserver(arg0);
		}
	}

	public boolean validateRow(Map<Integer, Object> values) {
		return true;
	}

	@Override
	public String[] getColumnNames() {
		if (!active)
			return null;
		return colNames;
	}

	@Override
	public int getCount() {
		if (!active)
			return -1;
		return count;
	}

	@Override
	public double getDouble(int arg0) {
		if (!active)
			return Double.NaN;
		// The stored object is cast and unboxed, so it must be a Double; a null value throws here,
		// so callers check isNull first.
		return (Double) results.get(row).get(arg0);
	}

	@Override
	public float getFloat(int arg0) {
		if (!active)
			return Float.NaN;
		return (Float) results.get(row).get(arg0);
	}

	@Override
	public int getInt(int arg0) {
		if (!active)
			return Integer.MAX_VALUE;
		return (Integer) results.get(row).get(arg0);
	}

	@Override
	public long getLong(int arg0) {
		if (!active)
			return Long.MAX_VALUE;
		return (Long) results.get(row).get(arg0);
	}

	@Override
	public short getShort(int arg0) {
		if (!active)
			return Short.MAX_VALUE;
		return (Short) results.get(row).get(arg0);
	}

	@Override
	public String getString(int arg0) {
		if (!active)
			return null;
		return (String) results.get(row).get(arg0);
	}

	@Override
	public byte[] getBlob(int arg0) {
		if (!active)
			return null;
		return (byte[]) results.get(row).get(arg0);
	}

	@Override
	public boolean isNull(int arg0) {
		if (!active)
			return false;
		return (results.get(row).get(arg0) == null);
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		if (!active)
			return false;
		// For example, with 3 loaded rows, moving to 2 selects the last row, while moving to 3 or
		// -1 resets row to -1 and returns false.
		if (newPosition >= 0 && newPosition < results.size()) {
			row = newPosition;
			return true;
		}
		row = -1;
		return false;
	}

	public void close() {
		open = false;
		deactivate();
		if (c != null) c.close();
		super.close();
	}

	public boolean requery() {
		if (!open)
			return false;
		try {
			// The wrapped cursor is requeried first so that query reads fresh rows from it.
			c.requery();
			query();
			return !loadFailed;
		} catch (Exception e) {
			Log.e(TAG, e, "requery failed");
			return false;
		}
	}

}
