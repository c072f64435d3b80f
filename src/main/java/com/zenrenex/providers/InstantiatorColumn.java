package com.zenrenex.providers;

import android.database.Cursor;

/**
 * A column that reads its value from a cursor.
 *
 * @param <T> the type of the object methods will return / instantiate.
 */
public interface InstantiatorColumn<T> extends Column {
    /**
     * Reads the value at a cursor index the caller already knows.
     */
    public T toObj(Cursor getterCursor, int idx);

    /**
     * Finds the index from the column's own name before reading.
     */
    public T toObj(Cursor getterCursor);
}
