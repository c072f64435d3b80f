/*
 * Reads serialised objects from a ToServerTable's OBJ column and deserialises them. get fetches
 * one row by id. spool yields rows above a minimum id in ascending id order, each paired with its
 * id. Every spooled iterator opens a read transaction and cursor in its constructor and keeps both
 * until close ends the transaction, so close must be called.
 */
package com.zenrenex.tiles.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrenex.serialise.Deserialiser;
import com.zenrenex.serialise.ParseException;
import com.zenrenex.tiles.tables.Provider;
import com.zenrenex.tiles.tables.ToServerTable;
import com.zenrenex.util.AutoCloseableIterable;
import com.zenrenex.util.AutoCloseableIterator;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;
import com.zenrenex.util.Rtu;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ToServerParser<A> {
    private static final String TAG = ToServerParser.class.getName();

    private final ToServerTable mTab;
    private final Deserialiser<A> mDeser;

    public ToServerParser(ToServerTable tab, Deserialiser<A> deser) {
        mTab = tab;
        mDeser = deser;
    }

    /**
     * The cursor is closed before deserialising. If no row matches, rv stays null and null is
     * passed to the deserialiser.
     */
    public A get(long rowId) throws ParseException {
        SQLiteDatabase db = Provider.getHelper().getReadableDatabase();
        Cursor cur = null;
        String rv = null;
        try {
            cur = db.query(
                    mTab.getName(), mTab.getAllProj(), mTab._ID + "=?",
                    new String[] { Long.toString(rowId) }, null, null, null);
            if (cur.moveToFirst()) {
                rv = cur.getString(cur.getColumnIndex(mTab.OBJ.s()));
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return mDeser.inst(rv);
    }

    public class ToServerIterator implements AutoCloseableIterator<Ii<Long, A>> {
        private final SQLiteDatabase mDb = Provider.getHelper().getReadableDatabase();
        private final Cursor mCur;
        private final int mIdIdx;
        private final int mColIdx;

        public ToServerIterator(long minId) {
            Cursor tmp = null;
            int peekedId = 0;
            int peekedCol = 0;
            boolean began = false;
            try {
                mDb.beginTransaction();
                began = true;
                tmp = mDb.query(mTab.getName(), mTab.getAllProj(),
                        mTab._ID + ">?", new String[]{ Long.toString(minId) }, null, null,
                        mTab._ID + " ASC");
                // Acts as an if: moveToFirst positions the cursor on the first row, and the column
                // indexes are resolved only when a row exists; with no rows both stay 0.
                while (tmp.moveToFirst()) {
                    // Checks column 0 by name first, falling back to getColumnIndex otherwise.
                    peekedId = Rtu.safeEq(
                            tmp.getColumnName(0), mTab._ID.s()) ? 0 :
                            tmp.getColumnIndex(mTab._ID.s());
                    peekedCol =
                            Rtu.safeEq(
                            tmp.getColumnName(0), mTab.OBJ.s()) ? 0 :
                            tmp.getColumnIndex(mTab.OBJ.s());
                    break;
                }
            } catch (Throwable e) {  // for logging purposes
                if (tmp != null) {
                    tmp.close();
                }
                Log.e(TAG, e);
                if (began) {
                    mDb.endTransaction();
                }
                throw e;
            } finally {
                mCur = tmp;
                mIdIdx = peekedId;
                mColIdx = peekedCol;
            }
        }

        /**
         * Closes the cursor, marks the transaction successful and ends it, with the end in finally
         * so it runs even if the close throws.
         */
        @Override
        public void close() {
            try {
                if (!mCur.isClosed()) {
                    mCur.close();
                }
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }

        @Override
        public boolean hasNext() {
            return mCur != null && !mCur.isClosed() && !mCur.isAfterLast();
        }

        /**
         * If a row's text fails to parse, the error is logged and null is returned instead of an
         * element. The cursor advances in finally either way, so the next call moves on to the
         * following row.
         */
        @Override
        public Ii<Long, A> next() {
            if (mCur.isClosed() || mCur.isAfterLast()) {
                throw new NoSuchElementException();
            }

            Ii<Long, A> r = null;
            try {
                A nxt = mDeser.inst(mCur.getString(mColIdx));
                r = new Ii<>(mCur.getLong(mIdIdx), nxt);
            } catch (ParseException e) {
                Log.e(TAG, e);
            } finally {
                mCur.moveToNext();
            }

            return r;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Each iterator() or closingIterator() call opens a new iterator with its own transaction. A
     * plain for-each loop never calls close, so callers need closingIterator and an explicit
     * close.
     */
    public AutoCloseableIterable<Ii<Long, A>> spool(final long pMinId) {
        return new AutoCloseableIterable<Ii<Long, A>>() {
            @Override
            public AutoCloseableIterator<Ii<Long, A>> closingIterator() {
                return new ToServerIterator(pMinId);
            }

            @Override
            public Iterator<Ii<Long, A>> iterator() {
                return closingIterator();
            }
        };
    }
}
