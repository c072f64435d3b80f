/*
 * Holds deserialised objects grouped by transaction number, and iteration follows the multimap's
 * key order. One constructor loads every row of a spool table inside a database transaction. inst
 * groups in-memory items by getTrans. save writes the groups back to the table, optionally
 * clearing it first.
 */
package com.zenrenex.tiles.sync;

import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.zenrenex.serialise.Deserialiser;
import com.zenrenex.serialise.ParseException;
import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.tiles.tables.Provider;
import com.zenrenex.tiles.tables.SpoolTable;
import com.zenrenex.util.Rtu;
import com.zenrenex.util.SortedMultiMap;
import com.zenrenex.util.StopException;
import com.zenrenex.util.TreeArrayMultiMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Spool<A> implements Iterable<A> {

    private static final String TAG = Spool.class.getName();
    /**
     * Each transaction number maps to a list of its objects in the order they were added.
     */
    protected SortedMultiMap<Long, List<A>, A> mTransactions;

    public Spool(SpoolTable SPOOL,
                 Deserialiser<A> deserialiser,
                 @SuppressWarnings("unused") SyncResult syncResult)
        throws ParseException, StopException {

        SQLiteDatabase db = Provider.getHelper().getWritableDatabase();
        try {
            mTransactions = new TreeArrayMultiMap<Long, List<A>, A>();
            // The transaction is marked successful only after every row has been parsed. A
            // deserialiser failure propagates, the cursor is closed by the finally block, and the
            // transaction ends without success.
            db.beginTransaction();
            Cursor cursor = null;
            try {
                cursor = db.query(SPOOL.getName(), new String[]{SPOOL.OBJ.s(), SPOOL.SYNC.s()},
                        null, null, null, null, null);
                if(cursor.moveToFirst()) {
                    // Both indices start at 0 and are corrected on the first row by checking
                    // column names, and later rows reuse them.
                    int sCol = 0;
                    int tCol = 0;
                    do {
                        if(!Rtu.safeEq(cursor.getColumnName(sCol), SPOOL.OBJ.s())) {
                            sCol = cursor.getColumnIndex(SPOOL.OBJ.s());
                        }
                        if(!Rtu.safeEq(cursor.getColumnName(tCol), SPOOL.SYNC.s())) {
                            tCol = cursor.getColumnIndex(SPOOL.SYNC.s());
                        }
                        A t = deserialiser.inst(cursor.getString(sCol));
                        long trans = cursor.getLong(tCol);
                        mTransactions.addOne(trans, t);
                    } while(cursor.moveToNext());
                }
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private Spool(SortedMultiMap<Long, List<A>, A> transactions) throws SerialiseException {
        mTransactions = transactions;
    }

    /**
     * For example, items with transactions 3, 1 and 3 are stored as 1 to [b] and 3 to [a, c]. A
     * SpoolEncapsulated without a sync field is filed under -1.
     */
    public static <A extends TransEncapsulated<?, ?>> Spool<A> inst(List<A> spool)
        throws SerialiseException {
        SortedMultiMap<Long, List<A>, A> transactions = new TreeArrayMultiMap<Long, List<A>, A>();
        for(A encapsulated : spool) {
            transactions.addOne(encapsulated.getTrans(), encapsulated);
        }
        return new Spool<A>(transactions);
    }

    public Spool() {
    }

    @Override
    public Iterator<A> iterator() {
        // The objects are copied into a new flat list, so removing through the returned iterator
        // changes only the copy.
        List<A> rtn = new ArrayList<A>();
        for(Long trans : mTransactions.keySet()) {
            rtn.addAll(mTransactions.get(trans));
        }
        return rtn.iterator();
    }

    // write to spool, optionally clearing it first
    public void save(SpoolTable SPOOL, boolean deleteOld) throws StopException {
        SQLiteDatabase db = Provider.getHelper().getWritableDatabase();
        try {
            db.beginTransaction();
            // The delete runs in the same transaction as the inserts, so if an insert fails the
            // old rows are restored.
            if(deleteOld) {
                db.delete(SPOOL.getName(), null, null);
            }
            DatabaseUtils.InsertHelper helper = null;
            try {
                helper = new DatabaseUtils.InsertHelper(db, SPOOL.getName());
                // Column indices are looked up once and reused for every row.
                final int sync = helper.getColumnIndex(SPOOL.SYNC.s());
                final int obj = helper.getColumnIndex(SPOOL.OBJ.s());
                for(Map.Entry<Long, List<A>> transaction : mTransactions.entrySet()) {
                    for(A t : transaction.getValue()) {
                        helper.prepareForInsert();
                        helper.bind(sync, transaction.getKey().longValue());
                        // Each object is stored through toString, which the deserialiser used by
                        // the loading constructor must be able to parse back.
                        helper.bind(obj, t.toString());
                        helper.execute();
                    }
                }
            } finally {
                if(helper != null) {
                    helper.close();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
