package com.zenrenex.providers;

import android.database.Cursor;

/**
 * Modifies the values read from a cursor, e.g. for use with a ModifierCursor.
 * @param <T> the type of the values
 */
public interface Modifier<T> {
	/**
	 * Modifies the requested value from the cursor
	 * @param cursor the cursor to get the values from
	 * @param col the column to get the value from
	 * @return the new value for this column
	 */
	public T mod(Cursor cursor, int col);
}
