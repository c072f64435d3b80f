/*
 * Builds a description of a table's columns, each typed as long, string or blob and able to read
 * its value from a Cursor. Columns come either from col(Type, name), which returns the table for
 * chaining, or from longCol, stringCol and blobCol, which return the new column itself. Both
 * routes store the column in a name map and in an ordered list. Because columns are inner
 * instances, q() on any column reads the owning table's name and qualifies the column only when
 * the table was named. genProj turns a column list into a projection array with optional aliases.
 */
package com.zenrenex.providers;

import android.database.Cursor;

import com.zenrenex.serialise.Type;
import com.zenrenex.util.Log;
import com.zenrenex.util.Ii;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks the columns of a table, optionally qualified by the table's name.
 */
public class DbTable {
    public static final String TAG = "com.zenrenex.DbTable";
    /**
     * Shared default returned by every LongCol.plug(); BLOB below plays the same role for blob
     * columns as one shared zero-length array.
     */
    private static final Long LONG = 0L;
    private static final byte[] BLOB = new byte[0];
    /**
     * Keeps columns in registration order; a repeated name replaces the map entry but still
     * appends here, so getColumnCount counts it twice.
     */
    private List<InstantiatorColumn<?>> cols = new ArrayList<InstantiatorColumn<?>>();
    private Map<String, BaseCol<?>> nameToCol = new HashMap<String, BaseCol<?>>();
    /**
     * Stays null with the no-argument constructor, which makes q() return bare column names.
     */
    private String name = null;

    public DbTable() {
    }

    public DbTable(String name) {
        this.name = name;
    }

    /**
     * Adds a column whose type is only known at runtime.
     *
     * @param t    the type desired
     * @param name The name of the column
     * @return the modified table
     */
    public DbTable col(Type t, String name) {
        // An unsupported type logs and throws before anything is stored, so the table is left
        // unchanged.
        switch (t) {
            case LONG:
                nameToCol.put(name, new LongCol(name));
                break;
            case STRING:
                nameToCol.put(name, new StringCol(name));
                break;
            case BLOB:
                nameToCol.put(name, new BlobCol(name));
                break;
            default:
                Log.e(TAG, "unrecognised type");
                throw new IllegalArgumentException("unrecognised type " + t);
        }
        // Reads back the column just put, so the list and the map hold the same instance.
        cols.add(nameToCol.get(name));
        return this;
    }

    private void regCol(BaseCol<?> c) {
        String name = c.name;
        nameToCol.put(name, c);
        cols.add(nameToCol.get(name));
    }

    /**
     * Unlike col(), returns the typed column rather than the table, so callers can keep it for
     * reads and for q().
     */
    public BaseCol<Long> longCol(String name) {
        return new LongCol(name).register();
    }

    public BaseCol<String> stringCol(String name) {
        return new StringCol(name).register();
    }

    public BaseCol<byte[]> blobCol(String name) {
        return new BlobCol(name).register();
    }

    public int getColumnCount() {
        return cols.size();
    }

    /**
     * These are read-only views over the live collections, so a map or list returned earlier still
     * shows later registrations.
     */
    public Map<String, BaseCol<?>> getNameToCol() {
        return Collections.unmodifiableMap(nameToCol);
    }

    public List<InstantiatorColumn<?>> getCols() {
        return Collections.unmodifiableList(cols);
    }

    /**
     * @return null when no table name
     */
    private String getName() {
        return name;
    }

    // Helper to make a projection from a list of columns.
    public static String[] genProj(List<? extends Column> cols, Map<String, String> transformedCols) {
        // Example: columns a and b with transformedCols {b=x} give {"a", "b AS x"}; the lookup
        // uses the bare name from s(), never the qualified one.
        String[] proj = new String[cols.size()];

        int i = 0;
        for (Column c : cols) {
            proj[i] = c.s();
            if (transformedCols.containsKey(proj[i])) {
                proj[i] += " AS " + transformedCols.get(proj[i]);
            }
            i++;
        }

        return proj;
    }

    /**
     * An inner class, so each column stays bound to the table that created it, and
     * q() uses that table's name.
     */
    public abstract class BaseCol<T> implements InstantiatorColumn<T>, Modifier<T>, Ii.TypeChecker<T> {
        protected String name;

        public BaseCol(String name) {
            this.name = name;
        }

        @Override
        public String s() {
            return name;
        }

        @Override
        public String toString() {
            return s();
        }

        /**
         * @return A dot separated string with the table name returned first
         * and the column name separated by a dot.
         * If there is no table name, only the column name will be returned.
         */
        @Override
        public String q() {
            // DbTable.this resolves to the table that created this column, so a table named t and
            // a column c give "t.c".
            String tableName = DbTable.this.getName();
            if (tableName == null)
                return s();
            else
                return tableName + "." + s();
        }

        @Override
        public T mod(Cursor getterCursor, int idx) {
            return toObj(getterCursor, idx);
        }

        /**
         * Package-private so only the table's factory methods attach a column; it returns this so
         * longCol and the others can register and return in one expression.
         */
        BaseCol<T> register() {
            DbTable.this.regCol(this);
            return this;
        }

    }

    public class LongCol extends BaseCol<Long> {

        public LongCol(String name) {
            super(name);
        }

        @Override
        public Long toObj(Cursor getterCursor, int columnIndex) {
            return getterCursor.getLong(columnIndex);
        }

        @Override
        public Long toObj(Cursor getterCursor) {
            // Looks up the index by the unqualified name, so the cursor's columns must be named
            // without the table prefix.
            return toObj(getterCursor, getterCursor.getColumnIndex(s()));
        }

        @Override
        public Long plug() {
            return DbTable.LONG;
        }

        @Override
        public boolean socket(Long ignored) {
            return true;
        }
    }

    public class StringCol extends BaseCol<String> {

        public StringCol(String name) {
            super(name);
        }

        @Override
        public String toObj(Cursor getterCursor, int columnIndex) {
            return getterCursor.getString(columnIndex);
        }

        @Override
        public String toObj(Cursor getterCursor) {
            return toObj(getterCursor, getterCursor.getColumnIndex(s()));
        }

        @Override
        public String plug() {
            return "";
        }

        @Override
        public boolean socket(String ignored) {
            return true;
        }

    }

    public class BlobCol extends BaseCol<byte[]> {

        public BlobCol(String name) {
            super(name);
        }

        @Override
        public byte[] toObj(Cursor getterCursor, int columnIndex) {
            return getterCursor.getBlob(columnIndex);
        }

        @Override
        public byte[] toObj(Cursor getterCursor) {
            return toObj(getterCursor, getterCursor.getColumnIndex(s()));
        }

        @Override
        public byte[] plug() {
            // Returns the same shared array on every call, so callers must not write into it or
            // every blob column's default would change.
            return DbTable.BLOB;
        }

        @Override
        public boolean socket(byte[] ignored) {
            return true;
        }

    }

}
