package com.zenrenex.providers;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.RemoteException;

import com.zenrenex.threading.Task;
import com.zenrenex.threading.WorkService;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;
import com.zenrenex.util.Mapper;
import com.zenrenex.util.Rtu;
import com.zenrenex.util.UriToObj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ContentProvider that queries a SQLite database
 */
public abstract class DbProvider extends ContentProvider {

    public class Version {
        private List<VersionRun> actions = new ArrayList<>();
        private int ver;
        public Version(int ver){
            this.ver=ver;
            // Constructing a Version registers it in this provider's map, and a later Version with
            // the same number replaces the earlier one. Versions must exist before create() runs,
            // since create() checks them and hands the map to the DatabaseHelper.
            verMap.put(ver,this);
        }
        public List<VersionRun> getActions(){
            return Collections.unmodifiableList(actions);
        }
        public Version add(VersionRun vr){
            // Stamps the action with this version before storing it. Returns this so adds can be
            // chained.
            vr.setVersion(ver);
            actions.add(vr);
            return this;
        }
        public void run(SQLiteDatabase db, boolean isFreshInstall){
            for (VersionRun vr : actions){
                // A fresh install runs only actions flagged to run on creation. An upgrade runs
                // all of them.
                if(!isFreshInstall || vr.runWhenCreating()) {
                    vr.run(db);
                }
            }
        }
        public int getVer(){
            return ver;
        }

        /**
         * Throws when the app version is below this Version's number, e.g. Version 5 with app
         * version 4. Otherwise each action checks itself.
         */
        private void checkVersion(int version) {
            if(version < ver){
                throw new IllegalStateException("App version, " + version + ", is not the most recent version, " + ver);
            } else {
                for(VersionRun vr : actions){
                    vr.checkVersion();
                }
            }
        }
    }

    static final String TAG = "DbProvider";

    /** Maps a column name to an equality selection. */
    public static final Mapper<String> SEL_MAP = new Mapper<String>(){
        @Override
        public String map(String columnName) {
            // "name" maps to "name=?".
            return columnName + "=?";
        }
    };

    /**
     * A Uri base for identifying the provider
     */
    public static Uri genRoot(String authority){
        return Uri.parse("content://" + authority + "/");
    }

    /**
     * Bumped on every notification sent, so comparing two readings shows whether anything changed
     * in between.
     */
    static volatile long epoch = 0;

    private static synchronized void bumpEpoch(){
        epoch++;
    }

    /**
     * Batch operation in progress? If so, we still propagate change notifications, but only when the batchOp is complete
     */
    private static final ThreadLocal<Boolean> batchOp =
            new ThreadLocal<Boolean>() {
                @Override
                protected Boolean initialValue() {
                    return false;
                }
            };

    /**
     * When batchOp is true, store the notifications in this variable to suppress them until the batch is over.
     */
    private static final ThreadLocal<Set<Uri>> toNotify =
            new ThreadLocal<Set<Uri>>() {
                @Override
                protected Set<Uri> initialValue() {
                    return new HashSet<Uri>();
                }
            };

    /**
     * Tables registered per authority and db name.
     */
    private static Map<Ii<String, String>, List<ModifiableTable>> mTables = new HashMap<>();
    /**
     * The joins for each pair are kept here.
     */
    private static Map<Ii<String, String>, List<TableJoin>> mJoins = new HashMap<>();
    /**
     * Database helpers per authority and db name.
     */
    public static Map<Ii<String, String>, DatabaseHelper> helpers = new HashMap<>();

    /**
     * Matches an Uri for a table and maps to an object that allows for inserts and updates.
     */
    static UriToObj<ModifiableTable> uriToModifiable = new UriToObj<>();
    /**
     * Matches an Uri for a table and maps to an object that allows for queries.
     */
    protected static UriToObj<BaseTable> uriToQueryable = new UriToObj<>();
    private DatabaseHelper dbHelper;
    private String auth="";
    /**
     * Uris under this root are upserted rather than inserted.
     */
    protected AltProviderRoot mUpsertRoot = null;
    private Map<Integer, Version> verMap = new HashMap<>();

    /** Register a modifiable table under the authority. */
    public static void addModifiable(String auth, ModifiableTable ut){
        uriToModifiable.addURI(auth, ut.name, ut);
    }

    /** Register a queryable table under the authority. */
    public static void addQueryable(String auth, BaseTable b){
        uriToQueryable.addURI(auth, b.name, b);
    }

    public static Set<BaseTable> getQueryable(){
        return uriToQueryable.getObs();
    }

    public static Set<ModifiableTable> getModifiable(){
        return uriToModifiable.getObs();
    }

    /** MIME type of the table matching the uri. */
    @Override
    public String getType(Uri uri) {
        // Only modifiable tables have a type; a URI registered only as a join throws here.
        return uriToModifiable.toObjOrThrow(uri, "Unknown URI " + uri).getType();
    }

    /**
     * Convenience to let others know about changes
     * @param r resolver
     * @param uri changed
     */
    public static void alertOthers(ContentResolver r, Uri uri, boolean isBg){
        // The third argument is notifyChange's syncToNetwork flag, so background callers do not
        // request a sync.
        r.notifyChange(uri, null, !isBg);
        bumpEpoch();
    }

    /**
     * Let others know about the changes, or queue the notification while a batch runs
     */
    private void alertOthers(boolean batch, Uri uri){
        if (batch){
            toNotify.get().add(uri);
        }
        else {
            getContext().getContentResolver().notifyChange(uri, null, true);
            // The epoch counts notifications actually sent. Queued ones only bump it when the
            // batch flushes.
            bumpEpoch();
        }
    }

    /**
     * Send pending alerts
     */
    private void sendPendingAlerts(){
        for (Uri uri : toNotify.get()){
            alertOthers(false, uri);
        }
    }

    /**
     * Let the table handle the deleting
     */
    private int oneDelete(Uri uri, String where, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return uriToModifiable.toObjOrThrow(uri, "Unknown URI " + uri).delete(db, where, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        int ret = oneDelete(uri, where, selectionArgs);
        // The request URI is notified even when nothing was deleted.
        alertOthers(batchOp.get(), uri);
        return ret;
    }

    /**
     * Insert a record for a table, giving it a chance to handle the event
     */
    protected Uri tableInsert(ModifiableTable ut, SQLiteDatabase db, ContentResolver cr, ContentValues nvs) {
        ut.onInsert(getContext(), nvs);
        return ut.insert(db, nvs, cr);
    }

    protected Uri tableUpsert(ModifiableTable ut, SQLiteDatabase db, ContentResolver cr, ContentValues nvs){
        ut.onInsert(getContext(), nvs);
        return ut.upsert(db, nvs, cr);
    }

    /**
     * Let the table handle the update
     */
    private int oneUpdate(Uri uri, ContentValues nvs, String where, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return uriToModifiable.toObjOrThrow(uri, "Unknown URI " + uri).update(db, nvs, where, selectionArgs);
    }

    /**
     * Perform the inserting, upserting when the uri is under the upsert root.
     */
    private Uri oneInsert(Uri uri, ContentValues nvs){
        Uri uriForTable = uri;
        if (mUpsertRoot != null && mUpsertRoot.matches(uri)){
            uriForTable = mUpsertRoot.standardUri(uri);
        }
        if (uriToModifiable.contains(uriForTable) == false) {
            throw new IllegalArgumentException("Unknown URI " + uriForTable);
        }

        ContentValues values;
        if (nvs != null) {
            // The copy lets onInsert change the values without touching the caller's object. Null
            // input becomes an empty set of values.
            values = new ContentValues(nvs);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Let the table handle it
        ModifiableTable ut = uriToModifiable.toObjOrThrow(uriForTable, "Unknown URI " + uriForTable);
        Uri newUri;
        // Reference identity holds only when the upsert root did not match, so this chooses plain
        // insert for ordinary URIs and upsert for URIs rewritten from the upsert root.
        if (uri == uriForTable){
            newUri = tableInsert(ut, db, getContext().getContentResolver(), values);
        } else {
            newUri = tableUpsert(ut, db, getContext().getContentResolver(), values);
        }

        return newUri;
    }

    @Override
    public Uri insert(Uri uri, ContentValues nvs) {
        Uri ret = oneInsert(uri, nvs);
        // Observers are told about the returned row URI, not the requested one.
        alertOthers(batchOp.get(), ret);
        return ret;
    }

    @Override
    public int update(Uri uri, ContentValues nvs, String where, String[] selectionArgs) {
        int ret = oneUpdate(uri, nvs, where, selectionArgs);
        // The request URI is notified even when no row changed.
        alertOthers(batchOp.get(), uri);
        return ret;
    }


    /**
     * Gets the static tables that were created to report to others.
     * @param auth : authority
     * @param dbName : db's name
     */
    public static List<ModifiableTable> getTables(String auth, String dbName){
        Ii<String, String> key = genDbKey(auth, dbName);
        if(mTables.containsKey(key) == false){
            Log.e(TAG, "DbProvider.create. failed to retrieve static tables for %s, %s", auth, dbName);
            throw new IllegalArgumentException();
        }
        // Returns a copy. An authority and db name never passed to create() throws.
        return new ArrayList<ModifiableTable>(mTables.get(key));
    }

    /**
     * Gets the static joins that were created to report to others.
     * @param auth : authority
     * @param dbName : db's name
     */
    public static List<TableJoin> getJoins(String auth, String dbName){
        Ii<String, String> key = genDbKey(auth, dbName);
        if(mJoins.containsKey(key) == false){
            Log.e(TAG, "DbProvider.create. failed to retrieve static joins for %s, %s", auth, dbName);
            throw new IllegalArgumentException();
        }
        // Returns a copy. An authority and db name never passed to create() throws.
        return new ArrayList<TableJoin>(mJoins.get(key));
    }

    private void registerModifiable(String auth, String type, List<ModifiableTable> tables, ModifiableTable ut){
        // The table's version is locked before its URI and type are generated and before it
        // becomes reachable through the registries.
        ut.lockVersion();
        ut.genUri(auth);
        ut.genType(type);
        ut.giveContext(getContext());
        DbProvider.addModifiable(auth, ut);
        tables.add(ut);
        DbProvider.addQueryable(auth, ut);
    }

    /**
     * Create a child instance of the DbProvider for use in this content provider
     * @param auth the authority for this content provider
     * @param name name of the db
     * @param type type given to the tables and joins
     * @param version version of this app. It may not be older than any registered Version.
     * @param tables tables of the db
     * @param joins joins over the tables
     */
    protected boolean create(String auth, String name, String type, int version,
                             ModifiableTable[] tables, TableJoin[] joins){
        this.auth = auth;

        // Keep the provider meta around
        ModifiableTable[] allTables = new ModifiableTable[tables.length + 1];
        for(int i = 0; i < tables.length; i++){
            allTables[i] = tables[i];
        }
        // The meta table is always appended last, so it is registered first by the reverse loop
        // below.
        allTables[tables.length] = ProviderMetaTable.T;

        // Set before registration so the meta table reports this version.
        ProviderMetaTable.T.setDbVersion(version);

        Ii<String, String> key = genDbKey(auth, name);

        // Keep a list of the tables created for this auth/db
        List<ModifiableTable> local = new ArrayList<>();
        mTables.put(key, local);

        // They must be registered before being used
        for (int i = allTables.length - 1; i >= 0; i--){
            ModifiableTable ut = allTables[i];
            registerModifiable(auth, type, local, ut);
        }

        List<TableJoin> localJ = new ArrayList<>();
        mJoins.put(key, localJ);
        for (int i = joins.length - 1; i >= 0; i--){
            TableJoin tj = joins[i];
            tj.genUri(auth);
            tj.genType(type);

            addQueryable(auth, tj);
            localJ.add(tj);
        }

        // Runs before the DatabaseHelper is built, so an app version older than any registered
        // Version throws before the database opens.
        for(Version v : verMap.values()){
            v.checkVersion(version);
        }

        dbHelper = new DatabaseHelper(getContext(), name, version, verMap);

        // Only the first helper for an authority and db name is kept in the static map. This
        // instance still uses its own dbHelper.
        if(helpers.containsKey(key)){
            Log.e(TAG, "DbProvider.create. failed to assign static dbHelper for %s, %s", auth, name);
        }  else {
            helpers.put(key, dbHelper);
        }

        // Always true; failures surface as exceptions.
        return true;
    }

    private static Ii<String, String> genDbKey(String auth, String name){
        return new Ii<>(auth, name);
    }

    /**
     * Gets the static helper registered for the authority and db.
     * @param auth : authority
     * @param name : name of db
     */
    public static DatabaseHelper getHelper(String auth, String name){
        Ii<String, String> key = genDbKey(auth, name);
        if(helpers.containsKey(key) == false){
            Log.e(TAG, "DbProvider.getHelper. failed to retrieve static dbHelper for %s, %s", auth, name);
            throw new IllegalArgumentException();
        }
        return helpers.get(key);
    }

    /**
     * Perform the query for the given Uri. Allows children to use the same querying logic.
     * @param q table to query
     * @param uri uri to ask it
     * @param pj projection
     * @param sel selection
     * @param selArgs arguments
     * @param sorts sorting
     */
    protected Cursor tableQuery(BaseTable q, Uri uri, String[] pj, String sel, String[] selArgs, String sorts){
        SQLiteQueryBuilder qb = q.getBuilder();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] allProj = q.getAllProj();
        Cursor cursor;

        try {
            String id = uri.getLastPathSegment();

            // If the URI is for a particular row, setup the query
            if (uri != null && Rtu.isLong(id)) {
                if (selArgs != null) {
                    String[] mergedSelargs = new String[selArgs.length + 1];

                    // The first argument is for the ID. The remaining places are for the sub-query arguments
                    mergedSelargs[0] = id;
                    for (int i = 1; i < mergedSelargs.length; ++i) {
                        mergedSelargs[i] = selArgs[i - 1];
                    }
                    selArgs = mergedSelargs;
                } else {
                    selArgs = new String[1];
                    selArgs[0] = id;
                }
                if (q.genSelection(sel) == null) {
                    cursor = qb.query(
                            db,
                            pj != allProj ? q.getProj(pj) : allProj,
                            q.getName() + "._ID=?",
                            selArgs, null, null, sorts);
                } else {
                    cursor = qb.query(
                            db,
                            pj != allProj ? q.getProj(pj) : allProj,
                            q.getName() + "._ID=? AND (" + q.genSelection(sel) + ")",
                            selArgs, null, null, sorts);
                }
            } else {
                cursor = qb.query(db, pj != allProj ? q.getProj(pj) : allProj, q.genSelection(sel), selArgs, null, null, sorts);
            }

            // Cursors from this query are told of changes to the exact queried URI.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (RuntimeException ex) {
            // Logged here so the failure shows in this provider's log, then rethrown to the
            // caller.
            Log.e(TAG, ex);
            throw ex;
        }

        return cursor;
    }

    /**
     * Get the table from a Uri
     * @param uri the one for the table
     */
    protected BaseTable uriToTable(Uri uri){
        return uriToQueryable.toObjOrThrow(uri, "uriToTable. auth: " + getAuth() + " Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] proj, String sel, String[] selArgs, String sorts) {
        BaseTable q = uriToQueryable.toObjOrThrow(uri, "myAuth: " + getAuth() + " Unknown URI " + uri);
        return tableQuery(q, uri, proj, sel, selArgs, sorts);
    }

    protected String getAuth(){
        return auth;
    }

    /**
     * Let others know about changes on the calling thread
     */
    public static void notifyChangeBg(final ContentResolver resolver, final Uri uri, final ContentObserver observer){
        resolver.notifyChange(uri, observer);
        bumpEpoch();
    }

    /**
     * Post the change notification to the work service
     */
    public static void notifyChangeGui(final ContentResolver resolver, final Uri uri, final ContentObserver observer){
        // Posted to the work service so the notification does not run on the caller's thread.
        WorkService.post(new Task() {
            @Override
            public Runnable work() {
                notifyChangeBg(resolver, uri, observer);
                return null;
            }
        });
    }

    /**
     * Applies every action of versions remote+1 through local in order. With remote 3 and local 5,
     * only the actions of versions 4 and 5 map the columns. Every number in that range must have a
     * registered Version.
     */
    private static String[] genRemoteProj(Map<Integer, Version> verMap, int remote, int local, BaseTable tbl){
        String[] proj = tbl.getAllProj();
        for(int v = remote + 1; v <= local; v++){
            Version ver = verMap.get(v);
            for (VersionRun vr : ver.getActions()){
                proj = vr.mapColNames(tbl.getName(), proj, false);
            }
        }
        return proj;
    }

    private static String mapRemoteName(Map<Integer, Version> verMap, int remote, int local, BaseTable tbl) {
        String remoteName = tbl.getName();
        for(int v = remote + 1; v <= local; v++){
            Version ver = verMap.get(v);
            for (VersionRun vr : ver.getActions()){
                remoteName = vr.mapTableName(tbl.getName(), remoteName, false);
            }
        }
        return remoteName;
    }

    private static Cursor wrapRemote(Map<Integer, Version> verMap, int remote,
                               int local, BaseTable cached, Cursor cursor){
        for(int v = remote + 1; v <= local; v++){
            Version ver = verMap.get(v);
            for (VersionRun vr : ver.getActions()){
                cursor = vr.wrap(cached.getName(), cursor, true);
            }
        }
        return cursor;
    }

    /**
     * Walk another provider's cursor. This handles the different versions that might exist between the providers.
     */
    public static <E extends Exception> void remoteWalk(Context ctx,
                                                    String remoteAuth,
                                                    DatabaseHelper localHelper,
                                                    Walker<E> walker) throws E, RemoteException {
        ContentProviderClient cpc = ctx.getContentResolver().acquireContentProviderClient(remoteAuth);
        try {
            Cursor cursor = cpc.query(ProviderMetaTable.T.getUri(remoteAuth), new String[]{ProviderMetaTable.T.VER_COL.s()}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    int remoteVersion = cursor.getInt(cursor.getColumnIndex(ProviderMetaTable.T.VER_COL.s()));
                    int localVersion = localHelper.getVer();
                    // When the remote schema is newer, nothing is walked; the error is only
                    // logged.
                    if (localVersion < remoteVersion) {
                        Log.e(TAG, "remoteWalk. the local version must be newer than the remote version remote: " + remoteVersion + " local: " + localVersion);
                    } else {
                        Map<Integer, Version> verMap = localHelper.getVerMap();
                        // Past the check above, local is at least remote, so start is the remote
                        // version and end is the local one.
                        int start = Math.min(remoteVersion, localVersion);
                        int end = Math.max(remoteVersion, localVersion);

                        // Walks every queryable registered in this process, joins included; the
                        // meta table is skipped since it was already read for the version.
                        for (BaseTable b : DbProvider.getQueryable()) {
                            if (b == ProviderMetaTable.T) {
                                continue;
                            }
                            // A null name means some version's mapping left this table out of the
                            // remote provider.
                            String remoteName = mapRemoteName(verMap, start, end, b);
                            if (remoteName == null) {
                                // This table isn't part of the remote provider
                                continue;
                            }
                            String[] proj = genRemoteProj(verMap, start, end, b);
                            // Retrieve the data, but allow for querying based on the local version
                            Cursor remoteCursor = wrapRemote(verMap, start, end, b, cpc.query(Uri.withAppendedPath(genRoot(remoteAuth), remoteName), proj, null, null, null));
                            try {
                                if (remoteCursor.moveToFirst()) {
                                    // Rows are only delivered when onTable returns true. Empty
                                    // tables never reach onTable.
                                    if (walker.onTable(b, remoteCursor) == true) {
                                        do {
                                            walker.onRow(b, remoteCursor);
                                        } while (remoteCursor.moveToNext());
                                    }
                                }
                            } finally {
                                remoteCursor.close();
                            }
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        } finally {
            cpc.release();
        }
    }

    /**
     * Handle specific implementation. We want the user to setup the provider.
     */
    @Override
    public abstract boolean onCreate();

    public interface Walker<E extends Exception>{
        boolean onTable(BaseTable tbl, Cursor cursor) throws E;
        void onRow(BaseTable tbl, Cursor cursor) throws E;
    }

    public static void valsToInsertHelper(Map<BaseTable.AbstractCol<?>, Integer> colPos, ContentValues vals, DatabaseUtils.InsertHelper ih){
        for (BaseTable.AbstractCol<?> c : colPos.keySet()){
            String colName = c.s();
            int pos = colPos.get(c);
            // Types are tried in order: whole numbers as longs, then bytes, then fractional
            // numbers as doubles, then string. Text is bound as given.
            if (vals.get(colName) == null){
                ih.bindNull(pos);
            } else {
                Object raw = vals.get(colName);
                boolean fractional = raw instanceof Float || raw instanceof Double;
                Long l = (fractional || raw instanceof CharSequence) ? null : vals.getAsLong(colName);
                if (l == null){
                    byte[] bytes = vals.getAsByteArray(colName);
                    if (bytes == null){
                        String str = vals.getAsString(colName);
                        if (fractional){
                            ih.bind(pos, ((Number) raw).doubleValue());
                        } else if (str == null){
                            // The position is left unbound for this column.
                            Log.e(TAG, "valsToInsertHelper. failed to find valid type for column " + colName);
                        } else {
                            ih.bind(pos, str);
                        }
                    } else {
                        ih.bind(pos, bytes);
                    }
                } else {
                    ih.bind(pos, l.longValue());
                }
            }
        }
    }

    /**
     * True if the table already exists in the db
     */
    public static boolean tableExists(SQLiteDatabase db, String name){
        boolean tableExists = false;
        Cursor cursor = null;
        // The name is a bound argument, so it is not spliced into the SQL.
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";

        cursor = db.rawQuery(query, new String[]{name});

        if(cursor!=null)  {
            if(cursor.getCount()>0)  {
                tableExists = true;
            }
            cursor.close();
        }
        return tableExists;
    }

    /** Run the batch in one transaction, sending the queued change notifications once it ends. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Clears anything left queued on this thread so only this batch's notifications are sent.
        toNotify.get().clear();
        db.beginTransaction();
        ContentProviderResult[] result;
        try {
            // Set inside the try so the finally always resets it, even when an operation throws.
            batchOp.set(true);
            result = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            batchOp.set(false);
        }
        // Runs only after the transaction committed, so observers that re-query see the new data.
        // When the batch throws, nothing queued is sent.
        sendPendingAlerts();
        toNotify.get().clear();
        return result;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] valuesArr) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        toNotify.get().clear();
        db.beginTransaction();
        int result;
        try {
            batchOp.set(true);
            // Each row insert queues its own row URI while batchOp is true.
            result = super.bulkInsert(uri, valuesArr);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            batchOp.set(false);
        }
        // One notification for the bulk URI stands in for all the queued row URIs, which are then
        // discarded.
        alertOthers(false, uri);
        toNotify.get().clear();
        return result;
    }
}
