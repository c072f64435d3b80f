/*
 * Keeps a synced table's rows in step both ways. Outward, gather selects rows that pass
 * mSelectionCond, turns each into an object through gatherIt and gatherRow, and writes (loc_trans,
 * text) pairs into a spool table. Inward, update collects an incoming row's remote columns into a
 * RowEncapsulator, whose composed operation deletes, updates or inserts the row matching the key.
 * onInsert stamps new rows with key, local transaction and sync values. Subclasses supply the key
 * columns, the key values and whether the table is modifiable, and can add fields through
 * augmentRow.
 */
package com.zenrenex.tiles.tables;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.zenrenex.providers.BaseTable;
import com.zenrenex.providers.ContentValuesEncapsulator;
import com.zenrenex.providers.CursorEncapsulated;
import com.zenrenex.providers.DbProvider;
import com.zenrenex.providers.InsertHelperEncapsulator;
import com.zenrenex.providers.ModifiableTable;
import com.zenrenex.serialise.AbstractArgEncapsulator;
import com.zenrenex.serialise.ArgEncapsulator;
import com.zenrenex.serialise.ArgEncapsulatorMaker;
import com.zenrenex.serialise.EncodeException;
import com.zenrenex.serialise.MissingInParseException;
import com.zenrenex.serialise.Modifier;
import com.zenrenex.serialise.PrimEncapsulated;
import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.serialise.Type;
import com.zenrenex.tiles.server_interface.TabFilterKey;
import com.zenrenex.tiles.sync.SyncFlags;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;
import com.zenrenex.util.Rtu;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public abstract class AbstractSyncableTable extends ModifiableTable implements SyncFlags {
    /**
     * Cached projection for gather, built on the first call to getSyncProj.
     */
    protected String[] proj = null;

    /**
     * Flag bits read in RowEncapsulator.compose: a row is deleted only when DELETE_FLAG is set and
     * GONE_FLAG is clear, so flags 1 deletes while 17 (1|16) and 0 both update.
     */
    public static final int DELETE_FLAG = 1;
    public static final int GONE_FLAG = 16;

    public static final String SYNC_COL_NAME = "sync";
    public static final String LOC_TRANS_COL_NAME = "loc_trans";
    public static final String FLAGS_COL_NAME = "flags";

    private static final String TAG = AbstractSyncableTable.class.getName();

    public static final String TABLE_NAME_KEY = TabFilterKey.TABLES.s();

    private Set<BaseTable.AbstractCol<?>> remoteCols = null;

    public final BaseTable.Col<Long> _ID;
    public final BaseTable.Col<Long> FLAGS;
    public final BaseTable.Col<Long> LOC_TRANS;
    public final BaseTable.Col<Long> SYNC;

    /**
     * One-argument condition that gather binds to its local sync number; when it is null, gather
     * passes no arguments and selects every row.
     */
    protected String mSelectionCond;

    protected AbstractSyncableTable(String pTabName, String[] pKey) {
        super();
        name = pTabName;
        _ID = new BaseTable.LongCol("_id");
        FLAGS = new BaseTable.LongCol(FLAGS_COL_NAME);
        LOC_TRANS = new BaseTable.LongCol(LOC_TRANS_COL_NAME);
        SYNC = new BaseTable.LongCol(SYNC_COL_NAME);
        mKey = pKey;
        // The selection ANDs one match per key column, and its argument array is mKey, which
        // getSelector fills before each use.
        SELECTOR = new Ii<>(Rtu.implode(" AND ", getKeyMatches()), mKey);
        mSelectionCond = LOC_TRANS+">?";
    }


    /**
     * Called first in onInsert, before the transaction and sync values are added.
     */
    public abstract void createKey(ContentValues pValues);

    protected String[] mKey;

    /**
     * Returns the key values of an incoming row, in the order of getKeyCols, and throws when one
     * is missing.
     */
    protected abstract List<String> getKey(Map<String,Long> pLongVals, Map<String,String> pStringVals, Map<String,byte[]> pBlobVals)
            throws MissingInParseException;

    public abstract List<String> getKeyCols();

    private Ii<String,String[]> SELECTOR;

    /**
     * toArray writes into mKey only when the key list is no longer than mKey, so getKey must
     * return at most mKey.length values. Each call overwrites the key values left by the previous
     * one.
     */
    protected  Ii<String,String[]> getSelector(Map<String,Long> pLongVals, Map<String,String> pStringVals,
                                                 Map<String,byte[]> pBlobVals) throws MissingInParseException {
        // mKey is the selector's argument array, so this fills in the key values.
        getKey(pLongVals, pStringVals, pBlobVals).toArray(mKey);
        return new Ii<>(SELECTOR);
    }


    /**
     * Map from this column to dependency column
     *
     * @param pMapping Any pre-existing mapping. Can be modified in place, or duplicated.
     * @return {@code pMapping}.
     */
    protected Map<KeyPair, KeyPair> genDependencyColMapping(Map<KeyPair, KeyPair> pMapping) {
        return pMapping;
    }

    /**
     * When false, gatherIt yields no rows, so gather writes nothing to the spool table.
     */
    public abstract boolean isModifiable();

    /**
     * Hook called at the start of an update. Does nothing by default.
     *
     * @param pDb    Target database
     * @param pTable on which operation is applied.
     */
    public void initUpdate(SQLiteDatabase pDb, String pTable) {
        // Do nothing.
    }

    /**
     * Hook called at the end of an update. Does nothing by default.
     *
     * @param pCtx Content resolver
     */
    public void endUpdate(ContentResolver pCtx) {
        // Do nothing.
    }

    /**
     * The set holds every column from getCols and cannot be modified, so callers cannot change the
     * cached copy.
     */
    protected Set<BaseTable.AbstractCol<?>> getAllRemoteCols() {
        // Built lazily on first use.
        if (remoteCols == null) {
            remoteCols = Collections.unmodifiableSet(new HashSet<>(getCols()));
        }
        return remoteCols;
    }

    /**
     * Lists the remote columns and then LOC_TRANS last, so three remote columns give four names
     * with loc_trans at index 3. The array is cached, so columns added to getCols after the first
     * call are not seen.
     */
    protected String[] getSyncProj() {
        if (proj == null) {
            Set<BaseTable.AbstractCol<?>> remoteCols = getAllRemoteCols();
            proj = new String[remoteCols.size() + 1];
            int i = 0;
            for (BaseTable.AbstractCol<?> col : remoteCols) {
                proj[i] = col.s();
                i += 1;
            }
            proj[i] = LOC_TRANS.s();
        }
        return proj;
    }

    /**
     * Reads come from the cursor's current row, so one wrapper serves every row as the cursor
     * moves.
     */
    protected PrimEncapsulated<String> genPrimEncapsulated4Upload(final Context pCtx, final Cursor pCurs) {
        return new CursorEncapsulated(pCurs) {
            @Override
            public String getString(String pIName) throws MissingInParseException {
                if (Rtu.safeEq(pIName, TABLE_NAME_KEY)) {
                    // Always replace with this table's name for uploading.
                    return AbstractSyncableTable.this.getName();
                } else {
                    return super.getString(pIName);
                }
            }
        };
    }

    /**
     * Returns a lazy iterator that moves pDirtyCur forward and yields, for each row, its loc_trans
     * value paired with the object composed by gatherRow. The caller keeps ownership of the cursor
     * and must close it; the iterator cannot remove rows.
     */
    public <A> Iterator<Ii<Long, A>> gatherIt(final Context pCtx,
                            final ArgEncapsulatorMaker<String, String, A> pInstantiator,
                            final Set<BaseTable.AbstractCol<?>> pCols,
                            final Cursor pDirtyCur
                            ) throws SerialiseException {

        // Tables that can't be modified yield an empty iterator.
        if (isModifiable()) {
            return new Iterator<Ii<Long, A>>() {
                // moveToFirst is false on an empty cursor, so hasNext is false at once.
                private boolean mMore = pDirtyCur.moveToFirst();
                // The cursor must include LOC_TRANS; getSyncProj always adds it.
                private int mTransColNum = pDirtyCur.getColumnIndex(LOC_TRANS.s());
                private PrimEncapsulated<String> mSrc = genPrimEncapsulated4Upload(pCtx, pDirtyCur);

                @Override
                public boolean hasNext() {
                    return mMore;
                }

                @Override
                public Ii<Long, A> next() {
                    if (!mMore) {
                        throw new NoSuchElementException("Out of elements");
                    } else {
                        try {
                            Ii<Long, A> result =
                                    // fst is the row's local transaction number.
                                        new Ii<>(pDirtyCur.getLong(mTransColNum),
                                                    gatherRow(pInstantiator, mSrc, pCols, pDirtyCur));
                            // The cursor advances only after the row is built, so gatherRow still
                            // reads the current row.
                            mMore = pDirtyCur.moveToNext();
                            return result;
                        } catch (SerialiseException e) {
                            Log.e(TAG, e);
                            // Must throw some exception as Iterator's no means to terminate other
                            // than the expectation that hasNext() works.
                            throw new NoSuchElementException("SerialiseException aborted iteration");
                        }
                    }
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        } else {
            // Returned for tables that cannot be modified: it never has an element, and remove
            // throws because nothing was returned.
            return new Iterator<Ii<Long, A>>() {
                @Override
                public boolean hasNext() {
                    return false;
                }

                @Override
                public Ii<Long, A> next() {
                    throw new NoSuchElementException();
                }

                @Override
                public void remove() {
                    throw new IllegalStateException();
                }
            };
        }
    }

    /**
     * Builds one row object. Each column is copied under its own name, then the table name, which
     * the upload source answers with getName. augmentRow runs last, before compose, so subclasses
     * can add fields beside the standard ones.
     */
    private <A> A gatherRow(ArgEncapsulatorMaker<String, String, A> pInstantiator,
                            PrimEncapsulated<String> pSrc, Set<BaseTable.AbstractCol<?>> pCols, Cursor pDirtyCur
                                    ) throws SerialiseException {
        ArgEncapsulator<String, String, A> encapsulator
                = pInstantiator.inst(pSrc);
        for (BaseTable.AbstractCol<?> col : pCols) {
            String colName = col.s();
            encapsulator.put(colName, col.getType())
                    .mod(colName);
        }
        encapsulator.put(TABLE_NAME_KEY, Type.STRING).mod(TABLE_NAME_KEY);
        augmentRow(encapsulator);
        return encapsulator.compose();
    }

    /**
     * Gathers the changed rows of this table into {@code pToTab}.
     *
     * @param pCtx Context.
     * @param pToDb Database holding {@code pToTab}, to write to.
     * @param pToTab Spool table the gathered rows are written to.
     * @param pLocalUpdateSyncNUm Selection argument for {@link #mSelectionCond}.
     * @param pInstantiator Instantiates the arguments. Particularly useful for converting to JSON.
     * @param pForward Not used.
     * @param pMaxSyncNum Initial maximum.
     * @return Maximum transaction found, at least {@code pMaxSyncNum}.
     * @throws SerialiseException if a row can not be serialised.
     */
    public <A> long gather(final Context pCtx, final SQLiteDatabase pToDb, final SpoolTable pToTab,
                           final long pLocalUpdateSyncNUm,
                           final ArgEncapsulatorMaker<String, String, A> pInstantiator, final boolean pForward,
                           long pMaxSyncNum
    ) throws SerialiseException {
        // SELECT <remote cols>, loc_trans FROM <this table> WHERE <mSelectionCond>

        final String transSyncStr = Long.toString(pLocalUpdateSyncNUm);

        Set<BaseTable.AbstractCol<?>> cols = getAllRemoteCols();

        DatabaseUtils.InsertHelper inserter = null;
        // The result starts at pMaxSyncNum and only grows: with pMaxSyncNum 10 and rows at
        // loc_trans 7 and 12 it returns 12, and with no rows it returns 10.
        long maxTrans = pMaxSyncNum;

        try {
            // The helper writes into the spool table; its sync and obj column indexes are looked
            // up once and reused for every row.
            inserter = new DatabaseUtils.InsertHelper(pToDb, pToTab.getName());
            final int syncColNum = inserter.getColumnIndex(pToTab.SYNC.s());
            final int objColNum = inserter.getColumnIndex(pToTab.OBJ.s());

            Cursor dirty = null;
            try {
                // The source table is read from pToDb too, so this table and the spool table must
                // be in the same database.
                dirty = pToDb.query(getName(), // String table
                        getSyncProj(), // proj
                        mSelectionCond,
                        mSelectionCond == null ? null : new String[]{transSyncStr}, // selectionArgs
                        null, // groupBy
                        null, // having
                        null // sortOrder
                );
                Iterator<Ii<Long, A>> it = gatherIt(pCtx, pInstantiator, cols, dirty);
                while (it.hasNext()) {
                    Ii<Long, A> reqElem = it.next();
                    if (reqElem.fst() > maxTrans) {
                        maxTrans = reqElem.fst();
                    }
                    // Each row becomes one spool row: sync takes the row's loc_trans, and obj
                    // takes the text of the composed object.
                    inserter.prepareForInsert();
                    inserter.bind(syncColNum, reqElem.fst());
                    inserter.bind(objColNum, reqElem.snd().toString());
                    inserter.execute();
                }
            } finally {
                if (dirty != null) {
                    dirty.close();
                }
            }
        } finally {
            if (inserter != null) {
                inserter.close();
            }
        }

        return maxTrans;
    }

    /**
     * Hook run by gatherRow after the standard columns and before compose; by default it adds
     * nothing.
     */
    protected <A> void augmentRow(ArgEncapsulator<String, String, A> pEncapsulator) throws MissingInParseException, SerialiseException {
        // Nothing.
    }

    /**
     * Specialises to SQLite
     */
    private abstract class DbOperation implements Modifier<SQLiteDatabase, EncodeException> {}

    /**
     * A pair of long columns, the entry type of genDependencyColMapping.
     */
    private class KeyPair extends Ii<BaseTable.Col<Long>, BaseTable.Col<Long>> {
        private static final long serialVersionUID = 1L;
        public KeyPair(BaseTable.Col<Long> pVal1, BaseTable.Col<Long> pVal2) {
            super(pVal1, pVal2);
        }
    };

    /**
     * Reads an incoming row through the PrimEncapsulated source and records, by type, which
     * columns it holds. compose then turns this into one delete, update or insert on the table.
     * The counts record what was applied.
     */
    private class RowEncapsulator
            extends AbstractArgEncapsulator<String, String, Modifier<SQLiteDatabase, EncodeException>> {

        /**
         * Keyed by target column name; getSelector reads the key values from these maps.
         */
        private Map<String, Long> mLongVals = new HashMap<>();
        private Map<String, String> mStringVals = new HashMap<>();
        private Map<String, byte[]> mBlobVals = new HashMap<>();

        /**
         * Counts of the rows changed.
         */
        private int deleted = 0;
        private int inserted = 0;
        private int updated = 0;

        /**
         * Nothing happens
         */
        private Modifier<String, SerialiseException> NULL_MODIFIER
                = new Modifier<String, SerialiseException>() {
            @Override
            public void mod(String pToIName) throws SerialiseException {
                // Nothing
            }
        };

        /**
         * update uses this total as the id appended to the returned Uri.
         */
        public int getChanged() { return deleted+inserted+updated; }
        public int getDeleted() { return deleted; }
        public int getInserted() { return inserted; }
        public int getUpdated() { return updated; }

        /**
         * Copies the collected values of one type into {@code pDest}.
         *
         * @param pEnforce when true key columns are copied too, otherwise they are skipped.
         * @throws SerialiseException
         */
        private void doTypedUpdate(ArgEncapsulator<String, String, ?> pDest, Map<String, ?> pVal,
                                   Type pType, boolean pEnforce
                                  ) throws SerialiseException {
            // An insert copies every column; an update skips the key columns so the key is not
            // rewritten. The table name entry is always skipped, and only each map's keys are used
            // here.
            List<String> keyCols = pEnforce ? Collections.<String>emptyList() : getKeyCols();
            for (Map.Entry<String, ?> elem : pVal.entrySet()) {
                if (!Rtu.safeEq(elem.getKey(), TABLE_NAME_KEY)
                        && !keyCols.contains(elem.getKey())) { // Don't modify key cols.
                    pDest.put(elem.getKey(), pType).mod(elem.getKey());
                }
            }
        }

        /**
         * Copies the long columns first, then the string columns, then the blob columns.
         */
        private void doActualUpdate(ArgEncapsulator<String, String, ?> pDest, boolean pEnforce
        ) throws SerialiseException {
            doTypedUpdate(pDest, mLongVals, Type.LONG, pEnforce);
            doTypedUpdate(pDest, mStringVals, Type.STRING, pEnforce);
            doTypedUpdate(pDest, mBlobVals, Type.BLOB, pEnforce);
        }

        public RowEncapsulator(PrimEncapsulated<String> pSrc) {
            super(pSrc);
        }

        private Ii<String, String[]> getSelector() throws MissingInParseException {
            return AbstractSyncableTable.this.getSelector(mLongVals, mStringVals, mBlobVals);
        }

        /**
         * The insert helper is a field of the table, shared by every RowEncapsulator. A different
         * database closes it so that a new one is made for pDb. An insert that returns -1 raises
         * SQLiteException.
         */
        private long doInsert(SQLiteDatabase pDb) throws SerialiseException {
            if (mDb != pDb) {
                // The insert helper is bound to one database.
                AbstractSyncableTable.this.close();
            }
            if (inserter == null) {
                inserter = new DatabaseUtils.InsertHelper(pDb, AbstractSyncableTable.this.getName());
                mDb = pDb;
            }
            inserter.prepareForInsert();
            ArgEncapsulator<String, String, ?> dest
                    = new InsertHelperEncapsulator<>(mSrc, inserter);
            // true, so the key columns are written too, which a new row needs.
            doActualUpdate(dest, true);
            dest.compose();
            long inserterRow = inserter.execute();
            if (inserterRow == -1) {
                throw new SQLiteException("insert failed.");
            }
            inserted += inserterRow == -1 ? 0 : 1;
            inserter.close();
            return inserterRow;
        }

        /**
         * Reuses the table's ContentValues after clearing it, fills in the non-key columns, and
         * adds the number of rows the update matched.
         */
        private void doUpdate(SQLiteDatabase pDb, Ii<String, String[]> pSelectItem) throws SerialiseException {
            if (updater == null) {
                updater = new ContentValues();
            } else {
                updater.clear();
            }
            ArgEncapsulator<String, String, ?> dest
                    = new ContentValuesEncapsulator<>(mSrc, updater);
            doActualUpdate(dest, false);
            dest.compose();
            updated += pDb.update(AbstractSyncableTable.this.getName(), updater, "" + pSelectItem.fst(),
                    pSelectItem.snd());
        }

        /**
         * Update the table for one row.
         */
        @Override
        public DbOperation compose() throws EncodeException {
            // Needs FLAGS among the collected long columns and looks up the rows matching the key
            // by _id. Each match is deleted or updated according to the flag bits; when none
            // match, the row is inserted.
            return new DbOperation() {
                @Override
                public void mod(SQLiteDatabase pDb) throws EncodeException {
                    try {
                        if (mLongVals.containsKey(FLAGS.s())) {
                            long flags = mLongVals.get(FLAGS.s());
                            Cursor cursor = null;
                            Ii<String, String[]> selectItem = getSelector();
                            try {
                                cursor = pDb.query(AbstractSyncableTable.this.getName(), new String[]{_ID.s()},
                                        selectItem.fst(), selectItem.snd(), null, null, null);
                                if (cursor.moveToFirst()) {
                                    do {
                                        // Delete only when DELETE_FLAG is set without GONE_FLAG.
                                        if ((flags & (DELETE_FLAG | GONE_FLAG)) == DELETE_FLAG) {
                                            updater = null;
                                            deleted += delete(pDb, selectItem);
                                        } else {
                                            doUpdate(pDb, selectItem);
                                        }
                                    } while (cursor.moveToNext());
                                } else {
                                    doInsert(pDb);
                                }
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                                // Don't bother with closing inserter or updater, as reasonably likely to very soon use again.
                            }
                        } else {
                            // Should never occur, table needs this column.
                            Log.e(TAG, "Missing local FLAGS column in table: "
                                    +AbstractSyncableTable.this.getName()+" in "+ mSrc);
                        }
                    } catch (SerialiseException e) {
                        // mod may only throw EncodeException, so serialisation errors are wrapped.
                        throw new EncodeException(e);
                    }
                }
            };
        }

        /**
         * The returned modifier reads the value by type from this source and stores it under the
         * target name in the matching map. Unknown types are logged and dropped.
         */
        @Override
        public Modifier<String, SerialiseException> put(String pIName, final Type pType)
                throws MissingInParseException {
            if (!has(pIName)) {
                return NULL_MODIFIER;
            } else {
                return new Modifier<String, SerialiseException>() {
                    @Override
                    public void mod(String pToIName) throws MissingInParseException {
                        switch (pType) {
                            case LONG:
                                mLongVals.put(pToIName, RowEncapsulator.this.getLong(pIName));
                                break;
                            case STRING:
                                mStringVals.put(pToIName, RowEncapsulator.this.getString(pIName));
                                break;
                            case BLOB:
                                mBlobVals.put(pToIName, RowEncapsulator.this.getBlob(pIName));
                                break;
                            default:
                                Log.e("com.zenrenex.DbTable", "put. Unrecognised type: " + pType);
                        }
                    }
                };
            }
        }

    }

    /**
     * The incoming row must carry SYNC, or MissingInParseException is thrown before anything is
     * written. Every remote column that is present is collected, and the composed operation is
     * applied to pDb. Returns the received sync value and the table Uri with the change count
     * appended, e.g. /1 after one update.
     */
    public Ii<Long, Uri> update(SQLiteDatabase pDb, PrimEncapsulated<String> pSrc) throws SerialiseException {
        if (!pSrc.has(SYNC.s())) {
            throw new MissingInParseException("No update column in "+pSrc.toString());
        }
        long syncNumSend = pSrc.getLong(SYNC.s());

        RowEncapsulator updater = new RowEncapsulator(pSrc);

        for (BaseTable.AbstractCol<?> col : getAllRemoteCols()) {
            updater.put(col.s(), col.getType()).mod(col.s());
        }

        updater.compose().mod(pDb);

        return new Ii<>(syncNumSend,
                ContentUris.withAppendedId(getUri(), updater.getChanged()));
    }

    /**
     * Returns the number of rows deleted; compose adds it to the deleted count.
     */
    protected long delete(SQLiteDatabase pDb, Ii<String, String[]> pSelection) {
        Log.i(TAG, "deleting from "+getName()+" selection: "+pSelection);
        return pDb.delete(getName(), pSelection.fst(), pSelection.snd());
    }

    /**
     * Maps each key column through DbProvider.SEL_MAP; the constructor joins the results with AND.
     */
    protected List<String> getKeyMatches() {
        return Rtu.map(getKeyCols(), DbProvider.SEL_MAP);
    }

    /**
     * Releases the shared insert helper; the next insert creates a new one.
     */
    public void close() {
        if (inserter != null) {
            inserter.close();
            inserter = null;
        }
    }

    /**
     * Shared by every RowEncapsulator of this table instance and kept between rows.
     */
    private DatabaseUtils.InsertHelper inserter = null;
    private ContentValues updater = null;
    /**
     * Transient variable for remembering connection
     */
    private SQLiteDatabase mDb = null;

    @Override
    public List<String> qualifiedFlags() {
        return Collections.singletonList(FLAGS.q());
    }

    public int defaultFlagVal() { return 0; }

    public BaseTable.Col<Long> flags() {
        return FLAGS;
    }

    public BaseTable.Col<Long> sync() {
        return SYNC;
    }

    @Override
    public Uri getFlaggedUri() {
        return Provider.FLAGGED_ROOT.altUri(this.name);
    }

    /**
     * Selects rows whose loc_trans is above pLastLocTrans; for 41, the argument is {"41"}.
     */
    public Ii<String, String[]> changesSelector(long pLastLocTrans) {
        return new Ii<>(LOC_TRANS+">?",
                            new String[]{Long.toString(pLastLocTrans)});
    }

    /**
     * The key is created first. Outside a batch, the row takes a new transaction number from
     * incTrans and the next sync number. Inside a batch it takes the batch's next transaction and
     * shared sync number, and the batch advances by one: from (5, 9) the row gets loc_trans 5 and
     * sync 9, and the batch becomes (6, 9).
     */
    @Override
    public void onInsert(Context pContext, ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        createKey(values);
        Ii<Long, Long> batchInfo = Provider.batchTransSync.get();
        if (batchInfo == null) {
            Long newTrans = Provider.incTrans(pContext, 1);
            Provider.verifyLocTrans("insert a into "+getName(), newTrans);
            values.put(LOC_TRANS_COL_NAME, newTrans);
            long newSync = Provider.getNextSync(pContext);
            values.put(SYNC_COL_NAME, newSync);
        } else {
            long nextTrans = batchInfo.fst();
            Provider.verifyLocTrans("insert b into "+getName(), nextTrans);
            Provider.batchTransSync.set(new Ii<>(nextTrans+1, batchInfo.snd()));
            values.put(LOC_TRANS_COL_NAME, nextTrans);
            values.put(SYNC_COL_NAME, batchInfo.snd());
        }
    }

}
