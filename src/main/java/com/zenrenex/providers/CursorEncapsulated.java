/*
 * Exposes the current row of an Android Cursor as named fields for the serialisation layer. The
 * constructor builds a name-to-index map once. Each typed getter looks up the index, returns null
 * for SQL NULL, and turns any failure into MissingInParseException. get instead tries a per-column
 * cached set of reader closures until one succeeds, and toString renders that value. Every read
 * uses whatever row the cursor is on, so callers move the cursor themselves.
 */
package com.zenrenex.providers;

import android.database.Cursor;
import android.util.SparseArray;

import com.zenrenex.serialise.MissingInParseException;
import com.zenrenex.serialise.PrimEncapsulated;
import com.zenrenex.util.Getter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CursorEncapsulated implements PrimEncapsulated<String> {
    private Cursor mCur;
    private Map<String,Integer> mCols = new HashMap<String,Integer>();
    private SparseArray<Set<Getter<Object>>> mGetters = new SparseArray<Set<Getter<Object>>>();
    public CursorEncapsulated(Cursor pCur) {
        mCur = pCur;
        String[] cols = pCur.getColumnNames();
        // Walking from the end means the lowest index is stored last for a repeated column name.
        // For example, columns [_id, name, _id] map "_id" to 0.
        for (int i=cols.length-1;i>=0;--i) {
            mCols.put(cols[i],i);
        }
    }
    public boolean has(String pName) { return mCols.keySet().contains(pName); }
    public Integer getInt(String pName) throws MissingInParseException {
        try {
            // For an unknown name, mCols.get returns null and unboxing it to int throws
            // NullPointerException, which the catch below reports as missing.
            int col = mCols.get(pName);
            if (mCur.isNull(col)) return null;
            return mCur.getInt(col);
        } catch (Throwable e) {
            throw new MissingInParseException("Int "+pName+" not found in cursor");
        }
    }
    public Long getLong(String pName) throws MissingInParseException {
        try {
            int col = mCols.get(pName);
            if (mCur.isNull(col)) return null;
            return mCur.getLong(col);
        } catch (Throwable e) {
            throw new MissingInParseException("Long "+pName+" not found in cursor");
        }
    }
    public String getString(String pName) throws MissingInParseException {
        try {
            int col = mCols.get(pName);
            if (mCur.isNull(col)) return null;
            return mCur.getString(col);
        } catch (Throwable e) {
            throw new MissingInParseException("String "+pName+" not found in cursor");
        }
    }
    public byte[] getBlob(String pName) throws MissingInParseException {
        try {
            int col = mCols.get(pName);
            if (mCur.isNull(col)) return null;
            return mCur.getBlob(col);
        } catch (Throwable e) {
            throw new MissingInParseException("Blob "+pName+" not found in cursor");
        }
    }

    private Set<Getter<Object>> getGetters(int pCol) {
        Set<Getter<Object>> ret = mGetters.get(pCol);
        if (ret==null) {
            // The set is created once per column index and then reused for every row, because each
            // closure reads the cursor's position at call time, not at creation.
            ret = new HashSet<Getter<Object>>(); 
            ret.add( new Getter<Object>() { public Object getIt() { return mCur.getInt(pCol); } });
            ret.add( new Getter<Object>() { public Object getIt() { return mCur.getLong(pCol); } });
            ret.add( new Getter<Object>() { public Object getIt() { return mCur.getString(pCol); } });
            ret.add( new Getter<Object>() { public Object getIt() { return mCur.getBlob(pCol); } });
            ret.add( new Getter<Object>() { public Object getIt() { return mCur.getDouble(pCol); } });
            ret.add( new Getter<Object>() { public Object getIt() { return mCur.getFloat(pCol); } });
            ret.add( new Getter<Object>() { public Object getIt() { return mCur.getShort(pCol); } });
            mGetters.put(pCol, ret);
        }
        return ret;
    }
    public Object get(String pName) throws MissingInParseException {
        if (!mCols.containsKey(pName)) throw new MissingInParseException("Key "+pName+" doesn't exist");
        int col = mCols.get(pName);
        if (mCur.isNull(col)) return null;
        Set<Getter<Object>> getters = getGetters(col);
        // The first reader that returns without throwing supplies the value, and errors from the
        // others are swallowed. HashSet defines no iteration order, so the boxed type returned is
        // not fixed.
        for (Getter<Object> g:getters) {
            try {
                return g.getIt();
            } catch (Throwable t) {}
        }
        // Reached only when all seven readers throw.
        throw new MissingInParseException("No getters work for "+pName);
    }
    public String toString(String pName) throws MissingInParseException {
        Object item = get(pName);
        // SQL NULL is rendered as the four-letter text "null".
        if (item==null) return "null";
        return item.toString();
    }
}
