/*
 * Runs the client side of a resumable server sync as a state machine whose state, retry count,
 * markers and range positions persist in the app's Android account, so that steps can be spread
 * over many calls. Each mod call performs one step: POLL gathers pending local transactions, then
 * either uploads them (empty the server spool, PUT chunks, POST an end request) or asks to start a
 * download. A redirect reply names a download whose rows are fetched in ranges, committed locally
 * in one SQLite transaction, then deleted on the server. Failures return to POLL and reschedule a
 * JobScheduler job, or move to HARD_ERROR with a notification.
 */
package com.zenrenex.tiles.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zenrenex.auth.Signer;
import com.zenrenex.net.ClientThread;
import com.zenrenex.net.HttpCmd;
import com.zenrenex.net.JSONAggregate2String;
import com.zenrenex.net.JSONEncapsulated;
import com.zenrenex.net.JSONWrapper;
import com.zenrenex.net.NameValueWrapper;
import com.zenrenex.serialise.AbstractEncapsulated;
import com.zenrenex.serialise.Deserialiser;
import com.zenrenex.serialise.Encapsulated;
import com.zenrenex.serialise.EncapsulatorFactory;
import com.zenrenex.serialise.EncodeException;
import com.zenrenex.serialise.FullAggregate;
import com.zenrenex.serialise.FullEncapsulated;
import com.zenrenex.serialise.MissingInParseException;
import com.zenrenex.serialise.ParseException;
import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.serialise.Type;
import com.zenrenex.serialise.UnparseableException;
import com.zenrenex.tiles.AnnouncementTask;
import com.zenrenex.tiles.DbPopulator;
import com.zenrenex.tiles.Features;
import com.zenrenex.tiles.MainActivity;
import com.zenrenex.tiles.PrivatePrefs;
import com.zenrenex.tiles.R;
import com.zenrenex.tiles.TileTabFactory;
import com.zenrenex.tiles.TilesPrefs;
import com.zenrenex.tiles.User;
import com.zenrenex.tiles.server_interface.ClientFactory;
import com.zenrenex.tiles.server_interface.ConflictKey;
import com.zenrenex.tiles.server_interface.MainKey;
import com.zenrenex.tiles.server_interface.TabFilterKey;
import com.zenrenex.tiles.server_interface.TileTab;
import com.zenrenex.tiles.server_interface.transport.SignedHttpRequest;
import com.zenrenex.tiles.tables.AbstractCheckOutableTable;
import com.zenrenex.tiles.tables.AbstractSyncableTable;
import com.zenrenex.tiles.tables.ClientFgTransactionProgress;
import com.zenrenex.tiles.tables.ImageSyncTable;
import com.zenrenex.tiles.tables.LocksTable;
import com.zenrenex.tiles.tables.PicsTable;
import com.zenrenex.tiles.tables.Provider;
import com.zenrenex.tiles.tables.PubsTable;
import com.zenrenex.tiles.tables.SyncOriginTable;
import com.zenrenex.tiles.tables.TilesTable;
import com.zenrenex.tiles.tables.ToClientTable;
import com.zenrenex.tiles.tables.ToServerTable;
import com.zenrenex.tiles.tables.UsersFullySyncableTable;
import com.zenrenex.tiles.tables.UsersTable;
import com.zenrenex.util.AbstractDrivenStateMachine;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;
import com.zenrenex.util.Option;
import com.zenrenex.util.Prefs;
import com.zenrenex.util.Rtu;
import com.zenrenex.util.State;
import com.zenrenex.util.StateFactory;
import com.zenrenex.util.WrongStateException;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base class's protected hooks toKey, getStateStr and setStateStr are implemented here so that
 * the current state and every keyed value are read from and written to account user data rather
 * than held in fields.
 */
public class SyncStateMachine extends AbstractDrivenStateMachine<String, State> {
    private static final String TAG = SyncStateMachine.class.getName();
    /**
     * Capture group indexes into RANGE_PAT: group 1 is the last row of the range the server
     * returned and group 2 is the total number of rows in the download.
     */
    private static final int NUM_ROWS_GROUP = 2;
    private static final int TO_ROW_GROUP = 1;

    /**
     * Value written into RETRIES at construction, at process start and after each successful
     * cycle; decRetries lets a run of failures go one past it, so with 5 the sixth consecutive
     * failure is the one that moves to HARD_ERROR.
     */
    private static final long MAX_RETRIES = 5;

    /**
     * Static, so it is false again only in a new process; this is what lets
     * reinitaliseIfProcessHasJustStarted spot a sync that an earlier process left part way.
     */
    private static boolean HAS_RUN = false;

    /**
     * Local broadcast action that sets mStopSync on every live machine; START_SYNC is only used in
     * a log message here, and SYNCED is sent by setSynced.
     */
    public static final String STOP_SYNC = TAG + ".STOP_SYNC";
    public static final String START_SYNC = TAG + ".START_SYNC";
    public static final String SYNCED = TAG + ".SYNCED";

    /**
     * SYNC_CLIENT is the one client used for every request in this class, including remote
     * logging; the constructor turns redirect following off on it.
     */
    private static HttpClient INITIALISING_CLIENT;
    public static HttpClient SYNC_CLIENT;
    static {
        // Built once per process with a 30 s connect timeout and a 90 s socket timeout; if the
        // factory throws, the error is logged and both client fields are left null.
        try {
            INITIALISING_CLIENT = ClientFactory.inst();
            HttpParams params = INITIALISING_CLIENT.getParams();
            HttpConnectionParams.setConnectionTimeout(params, 30000); // 30s
            HttpConnectionParams.setSoTimeout(params, 90000); // 90s
        } catch (CertificateException | IOException e) {
            Log.e(TAG, e);
        }
        SYNC_CLIENT = INITIALISING_CLIENT;
    }

    /**
     * Parses Content-Range values such as "rows 0-99/250"; because matches() must cover the whole
     * header, any trailing text makes the match fail.
     */
    private static final Pattern RANGE_PAT = Pattern.compile("^rows [0-9]+-([0-9]+)/([0-9]+)");

    /**
     * Each key pairs an account user-data name with the type its value is stored as; accountPut
     * rejects a value of the wrong Java type and accountGet rejects a stored value whose recorded
     * type differs.
     */
    public static final Ii<String,Type> NOTIFY_ID = new Ii<>("notify_id", Type.LONG);
    private static final Ii<String,Type> RETRIES = new Ii<>("retries", Type.LONG);
    public static final Ii<String,Type> STATE = new Ii<>("state", Type.STRING);
    /**
     * Marker of how far local transactions have been uploaded and committed (its stored name reads
     * loc_trans_sent); it moves to NEXT_LOC_TRANS_SENT only when successfulUpload commits.
     */
    private static final Ii<String,Type> LOC_TRANS_CONSUMER = new Ii<>("loc_trans_sent", Type.LONG);
    /**
     * Position returned by ToServerTable.gather during POLL; equal to LOC_TRANS_CONSUMER when
     * nothing new was gathered, which is how CI skips the upload.
     */
    private static final Ii<String,Type> NEXT_LOC_TRANS_SENT = new Ii<>("next_loc_trans_sent", Type.LONG);

    /**
     * State currently being timed by ProfileSite, entered at uptime ModStartTime.
     */
    private static State ProfileState;

    /**
     * Limit handed to each PutUp command; set to 2097152 at the start of every upload and halved
     * after a too-large reply or an OutOfMemoryError.
     */
    private static final Ii<String,Type> PUT_SIZE = new Ii<>("put_size", Type.LONG);

    /**
     * URI taken from a redirect reply; GETTING fetches rows from it and END_DOWNLOAD deletes the
     * path up to its last slash.
     */
    private static final Ii<String,Type> SYNC_URI = new Ii<>("sync_uri", Type.STRING);
    /**
     * Next row to request and last row index of the download; RANGE_END is the server's row count
     * minus one, so 250 rows give 249 and 0 rows give -1.
     */
    private static final Ii<String,Type> RANGE_POS = new Ii<>("range_pos", Type.LONG);
    private static final Ii<String,Type> RANGE_END = new Ii<>("range_end", Type.LONG);
    /**
     * Highest sync id produced by commitUpdates; it becomes DOWNLOAD_SYNC_MARKER only when
     * END_DOWNLOAD's successfulUpload commits.
     */
    private static final Ii<String,Type> LAST_SYNC_RECEIVED = new Ii<>("last_sync_received", Type.LONG);

    /**
     * Id of the last spooled row sent while PUTTING, -1 before the first chunk; each PutUp is
     * built with it so the next chunk carries on after it.
     */
    private static final Ii<String,Type> LAST_ID_SENT = new Ii<>("min_spool_Id", Type.LONG);

    /**
     * Absolute wall-clock millisecond time before which the two retry states return without
     * sending; 0 lets the next step send at once.
     */
    private static final Ii<String,Type> RETRY_MILLIS = new Ii<>("retry_millis", Type.LONG);

    private static final EncapsulatorFactory<String, String, JSONObject> JSON_FACT
            = new JsonFactory();

    public static final class Poll extends State {}
    public static final Poll POLL = new Poll();
    public static final class StartUpload extends State {}
    public static final StartUpload START_UPLOAD = new StartUpload();
    public static final class Putting extends State {}
    public static final Putting PUTTING = new Putting();
    public static final class EndUpload extends State {}
    public static final EndUpload END_UPLOAD = new EndUpload();
    public static final class RetryEndUpload extends State {}
    public static final RetryEndUpload RETRY_END_UPLOAD = new RetryEndUpload();

    public static final class CI extends State {}
    public static final CI ci = new CI();

    public static final class Getting extends State {}
    public static final Getting GETTING = new Getting();
    public static final class EndDownload extends State {}
    public static final EndDownload END_DOWNLOAD = new EndDownload();
    public static final class StartDownload extends State {}
    public static final StartDownload START_DOWNLOAD = new StartDownload();
    public static final class RetryStartDownload extends State {}
    public static final RetryStartDownload RETRY_START_DOWNLOAD = new RetryStartDownload();

    public static final class HardError extends State {}
    public static final HardError HARD_ERROR = new HardError();
    private static final State[] ALL_STATES
            = {
            POLL
            , START_UPLOAD, PUTTING, END_UPLOAD, RETRY_END_UPLOAD
            ,  ci
            , GETTING, END_DOWNLOAD, START_DOWNLOAD, RETRY_START_DOWNLOAD
            , HARD_ERROR
    };
    public static final StateFactory<State> FACTORY
            = new StateFactory<>(ALL_STATES);
    /**
     * Turns a JSONException into ParseException so that PutUp and ToServerParser only meet the
     * serialise exception types.
     */
    private static final Deserialiser<JSONObject> JSON_DESERIALISER
            = new Deserialiser<JSONObject>() {
        @Override
        public JSONObject inst(String json) throws ParseException {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                throw new ParseException(e);
            }
        }
    };

    /**
     * Longest uptime in milliseconds seen for each state, shared by every machine in the process
     * and written only by ProfileSite.
     */
    private static Map<State,Long> StateToLongestDurations = new HashMap<>();
    private static long ModStartTime = 0;

    /**
     * Set by the STOP_SYNC receiver and cleared only in the constructor; volatile so the
     * receiver's write is seen by whichever thread runs mod. Once set, each mod call just runs its
     * continuation.
     */
    private volatile boolean mStopSync;

    private BroadcastReceiver onStopSync = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mStopSync = true;
        }
    };

    /**
     * Read-only view over account user data behind has, getLong and getString; short keys go
     * through toKey, so "retries" reaches the same full key that accountPut writes.
     */
    private AbstractEncapsulated<String,Integer> helper
            = new AbstractEncapsulated<String, Integer>() {
        // Splits the stored text at its first dash into type name and value, so a stored -1 reads
        // as type, dash, "-1" and still parses to -1; BLOB values are refused because nothing here
        // writes them.
        private Ii<Type,Object> getFromUserData(String pShortKey) throws ParseException, InvalidObjectException {
            String key = toKey(pShortKey);
            String val = mMgr.getUserData(mAccount, key);
            int mid = val.indexOf('-');
            // should be no BLOB to deal with in this system
            Type type = Type.toType(val.substring(0, mid));
            if (type == Type.BLOB) {
                throw new ParseException("Unimplemented type: " + type);
            }
            String unparsedGot = val.substring(mid + 1);
            Object got = Type.toVal(type, unparsedGot);
            Type.valType(type, got);
            return new Ii<>(type, got);
        }

        @Override
        public boolean has(String pKey) {
            String key = toKey(pKey);
            String ud = mMgr.getUserData(mAccount, key);
            return ud != null;
        }

        @Override
        protected <T> T returnable(Class<T> clazz, String pKey) throws MissingInParseException {
            try {
                Ii<Type,Object> tv = getFromUserData(pKey);
                Object got = tv.snd();
                if (!clazz.isInstance(got)) {
                    throw new MissingInParseException("No " + clazz + " key named (3): " + pKey);
                }
                return (T) got;
            } catch (InvalidObjectException | ParseException e) {
                throw new MissingInParseException(e);
            }
        }
    };

    private String mLastTable = null;
    /**
     * Table-name lookup built on first use by updateDb and set back to null at the start of each
     * commitUpdates, so it always reflects mTabs.
     */
    private Map<String, AbstractSyncableTable> mNameTable = null;

    private Context mCtx;
    private AccountManager mMgr;
    private Account mAccount;
    private List<AbstractSyncableTable> mTabs;
    private User mUser;
    private String mInstallId;
    private Prefs mPrefs;
    /**
     * Signing key read once from private prefs in the constructor and handed to every signed
     * command the machine builds.
     */
    private final Signer.PrivateKey mPrivKey;

    public SyncStateMachine(
            State start
            , Context pCtx, AccountManager pMgr, Account pAccount
            , List<AbstractSyncableTable> pTabs, User pUser, String pInstallId
    ) throws SerialiseException {
        super(start, FACTORY);
        mCtx = pCtx;
        mMgr = pMgr;
        mAccount = pAccount;
        mTabs = pTabs;
        mUser = pUser;
        mInstallId = pInstallId;
        // Seeds defaults only when the keys are absent, so markers and the notification id left by
        // an earlier machine on the same account are kept.
        if (!has(LOC_TRANS_CONSUMER)) {
            put(LOC_TRANS_CONSUMER, 0L);
        }
        if (!has(NOTIFY_ID)) {
            put(NOTIFY_ID, 1L);
        }
        mPrefs = new TilesPrefs(pCtx);
        // Retries are refilled when absent or when a conflict handler set RESET_RETRIES; a machine
        // sitting in HARD_ERROR is also put back to its start state, and the flag is cleared so
        // the reset happens once.
        if (!has(RETRIES) || mPrefs.getBoolean(TilesPrefs.RESET_RETRIES)) {
            put(RETRIES, MAX_RETRIES);
            if (getState().equals(HARD_ERROR)) {
                resetState();
            }
            mPrefs.setBoolean(TilesPrefs.RESET_RETRIES.fst(), Boolean.FALSE);
        }
        {
            // Reads the private signing key and installs the public key in the static
            // SignedHttpRequest.PUB_KEY, which every machine and request in the process share.
            PrivatePrefs ppref = new PrivatePrefs(pCtx);
            Log.i(TAG, "Constructor. reading private_key");
            String strPrivKey = ppref.getString(PrivatePrefs.PRIVATE_KEY);
            mPrivKey = Signer.PRIVATE_KEY_FACT.inst(strPrivKey);
            SignedHttpRequest.PUB_KEY
                    = new Option<>(
                            Signer.PUBLIC_KEY_FACT.inst(
                                    mPrefs.getString(TilesPrefs.PUBLIC_KEY)
                            )
            );
        }
        HttpParams httpParams = SYNC_CLIENT.getParams();
        // With redirect following off, a 303 reply reaches the onSeeOther handlers below, which
        // need its URI, instead of being followed by the client. The setting lands on the shared
        // static client.
        HttpClientParams.setRedirecting(httpParams, false);
        mStopSync = false;
        {
            // Registers for STOP_SYNC through LocalBroadcastManager, which only delivers
            // broadcasts sent inside this process.
            IntentFilter filter = new IntentFilter(STOP_SYNC);
            LocalBroadcastManager.getInstance(mCtx)
                    .registerReceiver(onStopSync, filter);
        }
    }

    /**
     * Called at the top of every mod; only the first call in a process can reset, and only if the
     * persisted state is not a start state, e.g. a PUTTING left by a killed process goes back to
     * the start with full retries.
     */
    public void reinitaliseIfProcessHasJustStarted() throws EncodeException {
        if (!HAS_RUN && !isStartState(getState())) {
            // a sync left part way by an earlier process starts again from the start state
            put(RETRIES, MAX_RETRIES);
            resetState();
        }
        HAS_RUN = true;
    }

    /**
     * Typed transitions: each overload names one legal pair of states, so a pair not listed here
     * does not compile; adding a transition means adding an overload. Each delegates to change,
     * which persists the new state.
     */
    private void accept(Poll x, CI y) throws SerialiseException {
        change(x, y);
    }

    private void accept(StartUpload x, Putting y) throws SerialiseException {
        change(x, y);
    }

    private void accept(StartUpload x, Poll y) throws SerialiseException {
        change(x, y);
    }

    private void accept(Putting x, EndUpload y) throws SerialiseException {
        change(x, y);
    }
    private void accept(Putting x, Poll y) throws SerialiseException {
        change(x, y);
    }
    private void accept(EndUpload x, Getting y) throws SerialiseException {
        change(x, y);
    }
    private void accept(EndUpload x, Poll y) throws SerialiseException {
        change(x, y);
    }

    private void accept(EndUpload x, RetryEndUpload y) throws SerialiseException {
        change(x, y);
    }

    /**
     * Self-transitions keep the machine in a retry state after another 503 or another IOException,
     * with RETRY_MILLIS updated before the move.
     */
    private void accept(RetryEndUpload x, RetryEndUpload y) throws SerialiseException {
        change(x, y);
    }

    private void accept(RetryEndUpload x, Poll y) throws SerialiseException {
        change(x, y);
    }

    private void accept(RetryEndUpload x, Getting y) throws SerialiseException {
        change(x, y);
    }

    private void accept(CI x, StartUpload y) throws SerialiseException {
        change(x, y);
    }

    private void accept(CI x, StartDownload y) throws SerialiseException {
        change(x, y);
    }

    private void accept(Getting x, Poll y) throws SerialiseException {
        change(x, y);
    }

    private void accept(Getting x, EndDownload y) throws SerialiseException {
        change(x, y);
    }

    private void accept(EndDownload x, Poll y) throws SerialiseException {
        change(x, y);
    }

    private void accept(StartDownload x, Poll y) throws SerialiseException {
        change(x, y);
    }

    private void accept(StartDownload x, Getting y) throws SerialiseException {
        change(x, y);
    }

    private void accept(StartDownload x, RetryStartDownload y) throws SerialiseException {
        change(x, y);
    }

    private void accept(RetryStartDownload x, Getting y) throws SerialiseException {
        change(x, y);
    }

    private void accept(RetryStartDownload x, RetryStartDownload y) throws SerialiseException {
        change(x, y);
    }

    private void accept(RetryStartDownload x, Poll y) throws SerialiseException {
        change(x, y);
    }

    /**
     * Writes through the first account of the app's type; with no account registered it throws
     * SerialiseException naming the key instead of writing anywhere.
     */
    public static void accountPut(
            Context pCtx
            , Ii<String,Type> pKeyType
            , Object pVal
    ) throws EncodeException, SerialiseException {
        AccountManager mgr = AccountManager.get(pCtx);
        Account[] accounts = mgr.getAccountsByType("com.zenrenex.tiles");
        if (accounts.length >= 1) {
            accountPut(mgr, accounts[0], pKeyType, pVal);
            return;
        }
        throw new SerialiseException("missing account when writing: " + pKeyType);
    }

    /**
     * Checks the value against the key's declared type, then stores the type's text, a dash and
     * the value's toString under the TAG-prefixed key; an Integer passes for a LONG key, so
     * put(RETRY_MILLIS, 0) is accepted.
     */
    public static void accountPut(
            AccountManager pMgr, Account pAccount, Ii<String,Type> pKeyType, Object pVal
    ) throws EncodeException {
        String pKey = pKeyType.fst();
        Type type = pKeyType.snd();
        switch (type) {
            case LONG:
                if (!(pVal instanceof Long) &&
                        !(pVal instanceof Integer)) {
                    throw new EncodeException(pVal + " is not a long");
                }
                break;
            case STRING:
                if (!(pVal instanceof String)) {
                    throw new EncodeException(pVal + " is not a string");
                }
                break;
            case BLOB:
                throw new EncodeException("blobs not supported");
        }
        String statKey = SyncStateMachine.toKeyStat(pKey);
        String stat = type.toString() + "-" + pVal.toString();
        Log.i(TAG, "SyncStateMachine.put. key: " + statKey + " val: " + stat);
        pMgr.setUserData(pAccount, statKey, stat);
    }

    /**
     * Static read for callers without a machine: throws SerialiseException when there is no
     * account or no stored value, and InvalidObjectException when the stored type differs from the
     * one the key declares.
     */
    public static Object accountGet(
            Context pCtx, Ii<String, Type> pKeyType
    ) throws SerialiseException, InvalidObjectException {
        AccountManager mgr = AccountManager.get(pCtx);
        Account[] accounts = mgr.getAccountsByType("com.zenrenex.tiles");
        if (accounts.length < 1) {
            throw new SerialiseException("Missing account -- normal if the user hasn't registered" +
                    " yet");
        }
        Account account = accounts[0];
        String statKey = SyncStateMachine.toKeyStat(pKeyType.fst());
        String val = mgr.getUserData(account, statKey);
        if (val == null) {
            throw new SerialiseException("Value not found for "  + statKey);
        }
        // Splits at the first dash, the same way accountPut joined type and value, so a negative
        // number keeps its own sign.
        int mid = val.indexOf('-');
        Type gotType = Type.toType(val.substring(0, mid));
        String unparsedGot = val.substring(mid + 1);
        Object got = Type.toVal(gotType, unparsedGot);
        Type.valType(gotType, got);
        if (gotType != pKeyType.snd()) {
            throw new InvalidObjectException("Requested type doesn't match that of the value");
        }
        return got;
    }

    /**
     * Prefixes the class name, keeping these user-data keys apart from any others stored on the
     * same account.
     */
    public static String toKeyStat(String pKey) {
        return TAG + "." + pKey;
    }
    @Override
    protected String toKey(String pKey) {
        return toKeyStat(pKey);
    }

    private void put(Ii<String,Type> pKeyType, Object pVal) throws EncodeException {
        accountPut(mMgr, mAccount, pKeyType, pVal);
    }

    public boolean has(Ii<String,Type> pKeyType) {
        String key = pKeyType.fst();
        return helper.has(key);
    }

    public Long getLong(Ii<String,Type> pKeyType) throws MissingInParseException {
        String key = pKeyType.fst();
        return helper.getLong(key);
    }

    public String getString(Ii<String,Type> pKeyType) throws MissingInParseException {
        String key = pKeyType.fst();
        return helper.getString(key);
    }

    /**
     * Both state hooks go through the STATE key, so the machine's state lives in account user data
     * alongside its markers.
     */
    @Override
    protected String getStateStr() throws MissingInParseException {
        return helper.toString(STATE.fst());
    }

    @Override
    protected void setStateStr(String s) throws EncodeException {
        put(SyncStateMachine.STATE, s);
    }

    /**
     * Keeps everything up to and including the last slash: "base/tx/17" gives "base/tx/", the path
     * END_DOWNLOAD deletes. A URI with no slash is logged and returned with a slash appended.
     */
    private String getDownTransRoot() throws MissingInParseException {
        String uri = getString(SYNC_URI);
        int idx = uri.lastIndexOf('/');
        if (idx == -1) {
            Log.e(TAG, "getDownTransRoot. corrupted SYNC_URI: " + uri);
            return uri + "/";
        }
        int exclLast = idx + 1;
        return uri.substring(0, exclLast);
    }

    /**
     * @return the sync id and uri of whatever has been updated
     */
    private Ii<Long,Uri> updateDb(SQLiteDatabase pDb, Encapsulated<String,Integer> pObj)
            throws SerialiseException {
        // Rebuilt here after commitUpdates cleared it, so objects are routed to the table
        // instances in mTabs for the whole commit.
        if (mNameTable == null) {
            mNameTable = new HashMap<>();
            for (AbstractSyncableTable tab : mTabs) {
                mNameTable.put(tab.getName(), tab);
            }
        }
        // Each downloaded object must name its table; a missing or unknown name throws, which
        // rolls back the whole commitUpdates transaction.
        if (!pObj.has(AbstractSyncableTable.TABLE_NAME_KEY)) {
            throw new MissingInParseException("updateDb. object does not have a table name: " + pObj);
        }
        String tabName = pObj.getString(AbstractSyncableTable.TABLE_NAME_KEY);
        if (!tabName.equals("strokes")) {
            Log.w(TAG, "committing tab: " + tabName + " obj: " + pObj);
        }
        if (!mNameTable.containsKey(tabName)) {
            throw new ParseException("updateDb. unrecognised table name: " + tabName);
        }
        if (!Rtu.safeEq(mLastTable, tabName)) {
            mLastTable = tabName;
        }
        // The table applies the object and reports its sync id and content URI, which
        // commitUpdates uses for the highest-id result and for observer notifications.
        return mNameTable.get(tabName).update(pDb, pObj);
    }

    /**
     * If anything has happened that's marked as change requiring a sync then don't proceed
     * @return true if successfully finished
     */
    protected boolean successfulUpload(SQLiteDatabase db, String method) {
        // One SQLite transaction: if no foreground change has happened since the sync began,
        // image_sync is emptied, LOC_TRANS_CONSUMER moves to NEXT_LOC_TRANS_SENT (mirrored in
        // CONSUMER_LOC_TRANS), retries are refilled and success is broadcast. Otherwise false is
        // returned and the markers stay put. END_DOWNLOAD also relies on it.
        db.beginTransaction();
        try {
            if (ClientFgTransactionProgress.SINGLETON.syncCommittable(method)) {
                db.delete(ImageSyncTable.T.getName(), null, null);
                Long nextLocTransSent = getLong(SyncStateMachine.NEXT_LOC_TRANS_SENT);
                Log.w(TAG, "successfulUpload. old LOC_TRANS_CONSUMER: "
                        + getLong(SyncStateMachine.LOC_TRANS_CONSUMER)
                        + " NEXT_LOC_TRANS_SENT and new LOC_TRANS_CONSUMER: " + nextLocTransSent);
                put(SyncStateMachine.LOC_TRANS_CONSUMER, nextLocTransSent);
                mPrefs.setLong(TilesPrefs.CONSUMER_LOC_TRANS, nextLocTransSent);
                put(SyncStateMachine.RETRIES, MAX_RETRIES);
                setSynced();
                db.setTransactionSuccessful();
                return true;
            } else {
                Log.i(TAG, "It seems as though there has been a forground operation since the start" +
                        " of the sync. This prevents us from proceeding because if a few strokes" +
                        " of a tile changed after we generated our image_filter then these tiles" +
                        " changes were recorded in the image_sync table, but would now be deleted" +
                        " in the then part of this if statement, possible breaking the next sync." +
                        " It's best to abandon this sync and take it again from the start.");
            }
        } catch (SerialiseException e) {
            // A marker that cannot be read or written costs one retry and yields false;
            // endTransaction then rolls back because the transaction was never marked successful.
            decRetries();
        } finally {
            db.endTransaction();
        }
        return false;
    }

    /**
     * @return the highest sync id received, or the previous download sync marker if none is higher
     */
    private long commitUpdates() throws SerialiseException {
        // Cleared so updateDb rebuilds the name lookup from mTabs for this commit.
        mNameTable = null;
        SQLiteDatabase db = Provider.getHelper().getWritableDatabase();
        // Start of the result: if no downloaded object has a higher sync id the old marker comes
        // back unchanged. Example: marker 40 and objects with ids 41 and 45 return 45.
        long updated = mPrefs.getLong(TilesPrefs.DOWNLOAD_SYNC_MARKER);
        Set<Uri> uriList = new HashSet<>();
        final long start = System.currentTimeMillis();
        db.beginTransaction();
        try {
            // Gives up before any table is touched if a foreground change has happened; the return
            // skips setTransactionSuccessful, so endTransaction rolls back and the old marker is
            // returned.
            if (!ClientFgTransactionProgress.SINGLETON.syncCommittable("GETTING. commitUpdates")) {
                Log.i(TAG, "abandoning commit, probably due to changes made locally");
                return updated;
            }
            // Snapshot taken before downloads are applied, so tiles marked gone below are deleted
            // together with the pic id they had at this point.
            Map<String, String> tileIdsToPuidsBeforeDownload = tileId2PicIdLookups(db);
            for (AbstractSyncableTable tab : mTabs) {
                tab.initUpdate(db, mInstallId);
            }
            Cursor cursor = null;
            try {
                // Staged rows are applied in ascending _ID order, so an object stored later is
                // applied after earlier ones.
                cursor = db.query(ToClientTable.T.getName(), ToClientTable.T.getAllProj(), null,
                        null, null, null, ToClientTable.T._ID.s() /* order */);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int idx = cursor.getColumnIndex(ToClientTable.T.OBJ.s());
                        do {
                            String row = cursor.getString(idx);
                            try {
                                // Each staged row is one JSON page whose DOWNLOADS aggregate holds
                                // the objects; a malformed row throws and rolls back the whole
                                // commit.
                                JSONObject parent = new JSONObject(row);
                                JSONEncapsulated json = new JSONEncapsulated(parent);
                                FullAggregate<Integer, FullEncapsulated<String, Integer, JSONObject>, JSONObject>
                                        aggr = json.getFullAggregate(MainKey.DOWNLOADS.v());
                                int num = aggr.size();
                                for (int i = 0; i < num; ++i) {
                                    Ii<Long, Uri> pu = updateDb(db, aggr.getFullEnc(i));
                                    if (pu.fst() > updated) {
                                        updated = pu.fst();
                                    }
                                    uriList.add(pu.snd());
                                }
                            } catch (JSONException e) {
                                throw new UnparseableException(e);
                            }
                        } while (cursor.moveToNext());
                    }
                } else {
                    Log.e(TAG, "SyncStateMachine.commitUpdates. failed to read downloads from db");
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Tiles whose flags carry GONE_FLAG after the download are deleted together with their
            // pages, pubs, image sync rows and pics; the size check keeps the OR selection built
            // in permaDeleteInTrans from being empty.
            Set<String> goneTileIds = goneTileIds(db);
            if (goneTileIds.size() > 0) {
                Map<String, String> gonePicLookup = new HashMap<>();
                for (String tileId : goneTileIds) {
                    gonePicLookup.put(tileId, tileIdsToPuidsBeforeDownload.get(tileId));
                }
                permaDeleteInTrans(db, gonePicLookup);
            }
            db.setTransactionSuccessful();
        } finally {
            // Tables are closed whether or not the commit went through; observers below are
            // alerted only when the try block finishes normally past the committable check.
            db.endTransaction();
            for (AbstractSyncableTable tab : mTabs) {
                tab.close();
            }
            final long stop = System.currentTimeMillis();
            final long took = stop - start;
            Log.i(TAG, "commitUpdates. commit updates took "  + took + "ms");
        }
        // Alerts observers once per distinct URI, since the set collapses duplicates, and only
        // after the transaction has ended; each table then finishes its own update.
        ContentResolver resolver = mCtx.getContentResolver();
        for (Uri uri : uriList) {
            Provider.alertOthers(resolver, uri, true);
        }
        for (AbstractSyncableTable tab : mTabs) {
            tab.endUpdate(resolver);
        }
        return updated;
    }

    /**
     * Upload spool path for this install: the server base from DbPopulator.serverUrl, the install
     * id, then "/in/".
     */
    private String getUpTransRoot() {
        return DbPopulator.serverUrl("https://sync.example/v0/app.php/") + mInstallId + "/in/";
    }

    /**
     * The gathered position must not be past the producer's next index. Outside release builds
     * this throws IllegalStateException, which none of mod's catches take, so it leaves mod;
     * release builds only log.
     */
    private void verifyLocTrans(long pLastLocTransSent) {
        long last = mPrefs.getLong(TilesPrefs.NEXT_LOC_TRANS_PRODUCER);
        if (pLastLocTransSent > last) {
            if (!Features.RELEASE.isEnabled()) {
                throw new IllegalStateException("Consumer: " + pLastLocTransSent + " producer: " + last);
            } else {
                Log.e(TAG, "verifyLocTrans. consumer: " + pLastLocTransSent + " producer: " + last);
            }
        }
    }

    /**
     * Reached from onUnauthorised: moves to HARD_ERROR and notifies, then logs the last signature,
     * the signed data in slices of 150 characters (a 320-character dump logs 0–150, 150–300 and
     * 300–320), and whether the last public key verified it.
     */
    private void changePasswordNotification(String msg) throws SerialiseException {
        hardError();
        notify(mCtx.getString(R.string.sync_incorrect_password));
        {
            Log.e(TAG, "changePasswordNotification. signature: " +
                    Arrays.toString(SignedHttpRequest.LAST_SIGNATURE));
            {
                final int SIZE = 150;
                String str = Arrays.toString(SignedHttpRequest.LAST_SIGNABLE);
                int len = str.length();
                for (int start = 0, stop = 0; start < len; start = stop) {
                    stop = start + Math.min(len - start, SIZE);
                    Log.e(TAG, "changePasswordNotification. signable: " + str.substring(start, stop));
                }
            }
            if (SignedHttpRequest.LAST_PUB_KEY.hasVal()) {
                Log.e(TAG, "changePasswordNotification." +
                        " public key: " + SignedHttpRequest.LAST_PUB_KEY.toString());
                if (SignedHttpRequest.LAST_SIGNATURE_VERIFIED) {
                    Log.e(TAG, "last signature verified");
                } else {
                    Log.e(TAG, "last signature not verified");
                }
            } else {
                Log.e(TAG, "No pub key");
            }
        }
        {
            // Counts this failed attempt in SYNC_CNT, the same counter setSynced bumps on success.
            Long cnt = mPrefs.getLong(TilesPrefs.SYNC_CNT);
            mPrefs.setLong(TilesPrefs.SYNC_CNT, cnt + 1);
        }
    }

    /**
     * Charges the time since the last call to the state then being timed, keeping only its
     * maximum, then starts timing the given state. Example: entering PUTTING 120 ms after POLL was
     * entered records 120 for POLL if that beats its previous best.
     */
    private static void ProfileSite(State state) {
        long now = SystemClock.uptimeMillis();
        if (ProfileState != null) {
            long duration = SystemClock.uptimeMillis() - ModStartTime;
            long max = StateToLongestDurations.containsKey(ProfileState)
                    ? StateToLongestDurations.get(ProfileState) : 0;
            if (duration > max) {
                StateToLongestDurations.put(ProfileState, duration);
            }
        }
        ProfileState = state;
        ModStartTime = now;
    }

    /**
     * Sets the first state and start time so the first profileSite call measures from a known
     * point instead of from ModStartTime 0.
     */
    public void profileInit() throws EncodeException {
        ProfileState = getState();
        ModStartTime = SystemClock.uptimeMillis();
    }

    public void profileSite() throws EncodeException {
        ProfileSite(getState());
    }

    /**
     * One step for the persisted state. Steps with nothing to wait for call mod again directly;
     * network steps send a request whose callbacks either run pAsyncNext, call mod again, or
     * return to POLL and reschedule through repollHook. Steps that do none of these leave the next
     * attempt to the next mod call.
     */
    @Override
    public void mod(Runnable pAsyncNext) {
        try {
            reinitaliseIfProcessHasJustStarted();
            throwPendingWrongStateException();
            throwPendingSerialiseException();
            State state = getState();

            // Skips the step but still runs the continuation, leaving the persisted state as it
            // was.
            if (mStopSync) {
                pAsyncNext.run();
                return;
            }
            if (state.equals(POLL)) {
                // When startSync refuses, FG_SYNC is cleared and the job is rescheduled; because
                // the flag is now false, sync picks the one-hour latency, and pAsyncNext is not
                // run.
                if (ClientFgTransactionProgress.SINGLETON.startSync()) {
                    Intent startIntent = new Intent(mCtx, StartSyncReceiver.class);
                    mCtx.sendBroadcast(startIntent);
                    Log.i(TAG, "mod. broadcasting " + START_SYNC);
                } else {
                    Log.w(TAG, "not syncable");
                    if (mPrefs.getBoolean(TilesPrefs.FG_SYNC)) {
                        mPrefs.setBoolean(TilesPrefs.FG_SYNC, Boolean.FALSE);
                    }
                    repollHook(false);
                    return;
                }
                Long reportedLocTransConsumer = getLong(LOC_TRANS_CONSUMER);
                // Gathers local transactions after LOC_TRANS_CONSUMER for upload and returns the
                // position reached; storing it as NEXT_LOC_TRANS_SENT lets CI choose a path and
                // successfulUpload later commit it.
                long lastLocTransSent
                        = ToServerTable.T.gather(
                        mCtx
                        , reportedLocTransConsumer
                        , JSON_FACT
                        , mTabs
                        , true
                );
                verifyLocTrans(lastLocTransSent);
                Log.i(TAG, "POLL. LOCT_TRANS_CONSUMER: " + reportedLocTransConsumer
                        + " NEXT_LOC_TRANS_SENT: " + lastLocTransSent);
                put(NEXT_LOC_TRANS_SENT, lastLocTransSent);
                accept(POLL, ci);
                mod(pAsyncNext);
            } else if (state.equals(ci)) {
                long from = getLong(LOC_TRANS_CONSUMER);
                long to = getLong(NEXT_LOC_TRANS_SENT);
                Log.w(TAG, "CI. LOC_TRANS_CONSUMER: " + from + " NEXT_LOC_TRANS_SENT: " + to);
                // Equal positions mean nothing was gathered: consumer 12 and next 12 go straight
                // to the download request, while 12 and 15 go through the upload first.
                if (Rtu.safeEq(from, to)) {
                    accept(ci, START_DOWNLOAD);
                } else {
                    accept(ci, START_UPLOAD);
                }
                mod(pAsyncNext);
            } else if (state.equals(START_UPLOAD)) {
                // Empties the server's upload spool for this install first; 404 and 410 replies
                // count as success too, and each success restarts the chunk limit and LAST_ID_SENT
                // before PUTTING.
                DbPopulator.Delete delCmd = new DbPopulator.Delete<NameValueWrapper>(
                        HttpCmd.DELETE, getUpTransRoot(), mUser, mInstallId, mPrivKey
                ) {
                    @Override
                    public void onSuccess(String response) throws SerialiseException {
                        put(SyncStateMachine.PUT_SIZE, 2097152L);
                        put(SyncStateMachine.LAST_ID_SENT, -1L);
                        accept(SyncStateMachine.START_UPLOAD, SyncStateMachine.PUTTING);
                        pAsyncNext.run();
                    }

                    @Override
                    public void onFailure(int status, String text) throws SerialiseException {
                        // A 4xx status has already moved to HARD_ERROR inside
                        // retryForHardErrorOnHTTP; any other status returns to POLL and
                        // reschedules without spending a retry.
                        if (!retryForHardErrorOnHTTP(status, text)) {
                            repollHook(false);
                            accept(SyncStateMachine.START_UPLOAD, SyncStateMachine.POLL);
                        }
                    }

                    @Override
                    public void onGone(String response) throws SerialiseException {
                        onSuccess(response);
                    }

                    @Override
                    public void onNotFound(String response) throws SerialiseException {
                        onSuccess(response);
                    }

                    @Override
                    public void onUnauthorised(String response) throws SerialiseException {
                        changePasswordNotification(response);
                    }
                };
                ClientThread.request(SYNC_CLIENT, delCmd);
            } else if (state.equals(PUTTING)) {
                // Each chunk is sent only while no foreground change has happened since the sync
                // began; otherwise the upload is dropped and the machine returns to POLL.
                if (ClientFgTransactionProgress.SINGLETON.syncCommittable("SyncStateMachine.PUTTING")) {
                    Long minId = getLong(LAST_ID_SENT);
                    DbPopulator.PutUp putCmd = new DbPopulator.PutUp<JSONWrapper>(
                            HttpCmd.PUT, getUpTransRoot(), mUser, JSON_DESERIALISER
                            , minId, getLong(PUT_SIZE), mPrivKey
                    ) {
                        @Override
                        public void onRequestEntityTooLarge(String response) throws SerialiseException {
                            // Halves what was actually sent, e.g. 1048576 sent gives a new limit
                            // of 524288; the state stays PUTTING, so the next mod call resends
                            // with the smaller limit.
                            long size = getSent() / 2;
                            put(PUT_SIZE, size);
                        }

                        @Override
                        public void onSuccess(String response) throws SerialiseException {
                            // Progress is stored after every accepted chunk so the next chunk
                            // starts after it; when done() is true mod is called directly to send
                            // END_UPLOAD without waiting for the driver.
                            long lastIdSent = getLastIdSent();
                            put(LAST_ID_SENT, lastIdSent);
                            if (done()) {
                                accept(PUTTING, END_UPLOAD);
                                mod(pAsyncNext);
                                return;
                            }
                            pAsyncNext.run();
                        }

                        @Override
                        public void onFailure(int status, String text) throws SerialiseException {
                            if (!retryForHardErrorOnHTTP(status, text)) {
                                repollHook(false);
                                accept(PUTTING, POLL);
                            }
                        }

                        @Override
                        public void onUnauthorised(String response) throws SerialiseException {
                            changePasswordNotification(response);
                        }
                    };
                    try {
                        ClientThread.request(SYNC_CLIENT, putCmd);
                    } catch (OutOfMemoryError e) {
                        Log.e(TAG, e);
                        final long HALF = getLong(PUT_SIZE) / 2;
                        Log.e(TAG, "SyncStateMachine.mod. new put_size: " + HALF);
                        put(PUT_SIZE, HALF);
                    }
                } else {
                    repollHook(false);
                    accept(PUTTING, POLL);
                }
            } else if (state.equals(END_UPLOAD)) {
                // The end-of-upload POST carries the download and conflict markers and the
                // download and image filters composed from DOWNLOAD_SYNC_MARKER.
                Long downSync = mPrefs.getLong(TilesPrefs.DOWNLOAD_SYNC_MARKER);
                Long conflictSync
                        = mPrefs.getLong(TilesPrefs.CONFLICT_RESOLUTION_SYNC_MARKER);
                Log.w(TAG, "END_UPLOAD. download sync marker: " + downSync
                        + " conflict sync: " + conflictSync);
                DownloadFilter<String> filter = new DownloadFilter<>(
                        mCtx.getContentResolver(), mUser, mTabs, downSync
                        , new JSONAggregate2String<JSONObject>());
                DbPopulator.EndUpload endCmd = new DbPopulator.EndUpload<JSONWrapper>(
                        HttpCmd.POST, mUser, mInstallId, downSync, conflictSync
                        , filter.compose()
                        , getUpTransRoot()
                        , new JSONImageFilter<>(
                        mCtx.getContentResolver(), downSync, new JSONAggregate2String<JSONObject>()
                ).compose()
                        , mPrivKey
                ) {
                    @Override
                    public void onSeeOther(String response, String field) throws SerialiseException {
                        // A redirect without a URI spends one retry; while retries remain it
                        // returns to POLL and reschedules, otherwise decRetries has already moved
                        // to HARD_ERROR.
                        if (response == null) {
                            if (decRetries()) {
                                repollHook(false);
                                accept(END_UPLOAD, POLL);
                            }
                            return;
                        }
                        // A redirect with a URI means a download follows: the URI is stored, the
                        // range restarts at row 0 and ToClientTable, which commitUpdates later
                        // reads, is emptied before GETTING.
                        sendPhaseCompletion(SyncPhaseCompletionReceiver.Phase.UPLOADED);
                        put(SYNC_URI, response);
                        put(RANGE_POS, 0L);
                        SQLiteDatabase db = Provider.getHelper().getWritableDatabase();
                        ToClientTable.T.reset(db);
                        accept(END_UPLOAD, GETTING);
                        onSuccess(field);
                        pAsyncNext.run();
                    }

                    @Override
                    public void onObject(FullEncapsulated<String, Integer, JSONObject> pResp)
                            throws SerialiseException {
                        // The response body gives the row count, stored as the last index (250
                        // rows give 249; 0 rows give -1, so getArgs sends no Range header), and
                        // its updated value becomes the conflict-resolution marker.
                        try {
                            if (!validate(pResp).ok()) {
                                throw new SerialiseException(
                                        "Failed to validate response to END_UPLOAD: " + pResp
                                );
                            }
                            Long numRows = pResp.getLong(MainKey.NUM_ROWS.v());
                            put(RANGE_END, numRows - 1);
                            Long updated = pResp.getLong(MainKey.UPDATED.v());
                            mPrefs.setLong(TilesPrefs.CONFLICT_RESOLUTION_SYNC_MARKER, updated);
                        } catch (MissingInParseException e) {
                            throw new SerialiseException(e);
                        }
                    }

                    @Override
                    public void onOK(String response) throws SerialiseException {
                        onSuccess(response);
                        sendPhaseCompletion(SyncPhaseCompletionReceiver.Phase.UPLOADED);
                        {
                            SQLiteDatabase db = Provider.getHelper().getWritableDatabase();
                            successfulUpload(db, "END_UPLOAD");
                        }
                        accept(END_UPLOAD, POLL);
                        repollHook(false); // will poll up
                    }

                    @Override
                    public void onBadRequest(String response) throws SerialiseException {
                        // Uses the body's JSON REASON field when present, else the raw body.
                        // hardErrorOnUpload turns it into a not-resolvable conflict, which moves
                        // to HARD_ERROR and notifies before retryForHardError is consulted.
                        String txt = response;
                        try {
                            JSONObject obj = new JSONObject(response);
                            Encapsulated<String,Integer> struct = new JSONEncapsulated(obj);
                            if (struct.has(MainKey.REASON.s())) {
                                txt = struct.getString(MainKey.REASON.s());
                            }
                        } catch (JSONException e) {
                            Log.i(TAG, "onBadRequest (END_UPLOAD): " + response);
                        }
                        hardErrorOnUpload(400, txt);
                        if (!retryForHardError(mCtx.getString(R.string.bad_request_on_upload, txt))) {
                            repollHook(false);
                            accept(END_UPLOAD, POLL);
                        }
                    }

                    @Override
                    public void onFailure(int status, String text) throws SerialiseException {
                        if (!retryForHardError("HTTP status " + status + ": " + text)) {
                            repollHook(false);
                            accept(END_UPLOAD, POLL);
                        }
                    }

                    @Override
                    public void onServiceNotAvailable(int delay, String text) throws SerialiseException {
                        long duration = delay * 1000 + System.currentTimeMillis();
                        put(RETRY_MILLIS, duration);
                        accept(END_UPLOAD, RETRY_END_UPLOAD);
                        Log.i(TAG, "Database is locked during END_UPLOAD. Will retry later");
                    }

                    @Override
                    public void onConflict(String text) throws SerialiseException {
                        try {
                            JSONObject obj = new JSONObject(text);
                            JSONEncapsulated encapsulated = new JSONEncapsulated(obj);
                            Option<Conflict> conflictRes = hardErrorOnConflict(encapsulated);
                            if (conflictRes.hasVal() && conflictRes.val().type()
                                    == Conflict.ConflictType.RESOLVABLE_QUIETLY
                                    && !retryForHardError(conflictRes.val().type().toString())) {
                                repollHook(false);
                                accept(END_UPLOAD, POLL);
                            }
                        } catch (JSONException e) {
                            Log.i(TAG, "returned: " + text);
                            throw new ParseException(e).setReceived(text);
                        }
                    }

                    @Override
                    public void onUnauthorised(String response) throws SerialiseException {
                        changePasswordNotification(response);
                    }
                };
                try {
                    ClientThread.request(SYNC_CLIENT, endCmd);
                } catch (IOException e) {
                    // An IOException from the request moves to the retry state with RETRY_MILLIS
                    // 0, so the next step resends straight away, and reschedules the job.
                    Log.i(TAG, "Probable timeout during END_UPLOAD. Will retry later");
                    put(RETRY_MILLIS, 0L);
                    accept(END_UPLOAD, RETRY_END_UPLOAD);
                    repollHook(false);
                }
            } else if (state.equals(RETRY_END_UPLOAD)) {
                {
                    // Returns without sending while the server's retry time is in the future. The
                    // request below repeats END_UPLOAD's with the same markers and filters; unlike
                    // END_UPLOAD, its redirect handler sends no UPLOADED phase broadcast.
                    long now = System.currentTimeMillis();
                    long when = getLong(RETRY_MILLIS);
                    if (when > now) {
                        return;
                    }
                }
                Long downSync = mPrefs.getLong(TilesPrefs.DOWNLOAD_SYNC_MARKER);
                Long conflictSync
                        = mPrefs.getLong(TilesPrefs.CONFLICT_RESOLUTION_SYNC_MARKER);
                Log.w(TAG, "RETRY_END_UPLOAD. download sync marker: " + downSync
                        + " conflict sync: " + conflictSync);
                DownloadFilter<String> filter = new DownloadFilter<>(
                        mCtx.getContentResolver(), mUser, mTabs, downSync
                        , new JSONAggregate2String<JSONObject>());
                DbPopulator.EndUpload endCmd = new DbPopulator.EndUpload<JSONWrapper>(
                        HttpCmd.POST, mUser, mInstallId, downSync, conflictSync
                        , filter.compose()
                        , getUpTransRoot()
                        , new JSONImageFilter<>(
                        mCtx.getContentResolver(), downSync, new JSONAggregate2String<JSONObject>()
                ).compose()
                        , mPrivKey
                ) {
                    @Override
                    public void onSeeOther(String response, String field) throws SerialiseException {
                        if (response == null) {
                            if (decRetries()) {
                                repollHook(false);
                                accept(RETRY_END_UPLOAD, POLL);
                            }
                            return;
                        }
                        put(SYNC_URI, response);
                        put(RANGE_POS, 0L);
                        SQLiteDatabase db = Provider.getHelper().getWritableDatabase();
                        ToClientTable.T.reset(db);
                        accept(RETRY_END_UPLOAD, GETTING);
                        onSuccess(field);
                        pAsyncNext.run();
                    }

                    @Override
                    public void onObject(FullEncapsulated<String, Integer, JSONObject> pResp)
                            throws SerialiseException {
                        try {
                            if (!validate(pResp).ok()) {
                                throw new SerialiseException(
                                        "Failed to validate response to RETRY_END_UPLOAD: " + pResp
                                );
                            }
                            Long numRows = pResp.getLong(MainKey.NUM_ROWS.v());
                            put(RANGE_END, numRows - 1);
                            Long updated = pResp.getLong(MainKey.UPDATED.v());
                            mPrefs.setLong(TilesPrefs.CONFLICT_RESOLUTION_SYNC_MARKER, updated);
                        } catch (MissingInParseException e) {
                            throw new SerialiseException(e);
                        }
                    }

                    @Override
                    public void onOK(String response) throws SerialiseException {
                        onSuccess(response);
                        sendPhaseCompletion(SyncPhaseCompletionReceiver.Phase.UPLOADED);
                        {
                            SQLiteDatabase db = Provider.getHelper().getWritableDatabase();
                            successfulUpload(db, "RETRY_END_UPLOAD");
                        }
                        accept(RETRY_END_UPLOAD, POLL);
                        repollHook(false); // will poll up
                    }

                    @Override
                    public void onBadRequest(String response) throws SerialiseException {
                        String txt = response;
                        try {
                            JSONObject structured = new JSONObject(response);
                            Encapsulated<String,Integer> struct = new JSONEncapsulated(structured);
                            if (struct.has(MainKey.REASON.s())) {
                                txt = struct.getString(MainKey.REASON.s());
                            }
                        } catch (JSONException e) {
                            Log.i(TAG, "onBadRequest (RETRY_END_UPLOAD): " + response);
                        }
                        hardErrorOnUpload(400, txt);
                        if (!retryForHardError(
                                mCtx.getString(R.string.bad_request_on_upload, txt))) {
                            repollHook(false);
                            accept(RETRY_END_UPLOAD, POLL);
                        }
                    }

                    @Override
                    public void onFailure(int status, String text) throws SerialiseException {
                        // Every failure status spends a retry here; while retries remain the
                        // machine returns to POLL and reschedules.
                        if (!retryForHardError(text)) {
                            repollHook(false);
                            accept(RETRY_END_UPLOAD, POLL);
                        }
                    }

                    @Override
                    public void onServiceNotAvailable(int delay, String text) throws SerialiseException {
                        long duration = delay * 1000 + System.currentTimeMillis();
                        put(RETRY_MILLIS, duration);
                        accept(RETRY_END_UPLOAD, RETRY_END_UPLOAD);
                        Log.i(TAG, "Database is locked during RETRY_END_UPLOAD. Will retry later");
                    }

                    @Override
                    public void onConflict(String text) throws SerialiseException {
                        try {
                            JSONObject obj = new JSONObject(text);
                            JSONEncapsulated encapsulated = new JSONEncapsulated(obj);
                            Option<Conflict> conflictRes = hardErrorOnConflict(encapsulated);
                            if (conflictRes.hasVal() && conflictRes.val().type()
                                    == Conflict.ConflictType.RESOLVABLE_QUIETLY
                                    && !retryForHardError(conflictRes.val().type().toString())) {
                                repollHook(false);
                                accept(RETRY_END_UPLOAD, POLL);
                            }
                        } catch (JSONException e) {
                            Log.i(TAG, "returned: " + text);
                            throw new ParseException(e).setReceived(text);
                        }
                    }

                    @Override
                    public void onUnauthorised(String response) throws SerialiseException {
                        changePasswordNotification(response);
                    }
                };
                try {
                    ClientThread.request(SYNC_CLIENT, endCmd);
                } catch (IOException e) {
                    Log.i(TAG, "Probable timeout during RETRY_END_UPLOAD. Will retry later");
                    put(RETRY_MILLIS, 0L);
                    accept(RETRY_END_UPLOAD, RETRY_END_UPLOAD);
                    repollHook(false);
                }
            } else if (state.equals(START_DOWNLOAD)) {
                // Asks the server to start a download filtered from DOWNLOAD_SYNC_MARKER; a
                // redirect leads to GETTING, while an OK reply ends the cycle as synced with
                // retries refilled and no rows fetched.
                Long downloadSync = mPrefs.getLong(TilesPrefs.DOWNLOAD_SYNC_MARKER);

                DownloadFilter<String> filter = new DownloadFilter<>(
                        mCtx.getContentResolver(), mUser, mTabs, downloadSync
                        , new JSONAggregate2String<JSONObject>()
                );
                DbPopulator.StartDown startDownCmd = new DbPopulator.StartDown<JSONWrapper>(
                        HttpCmd.POST, mUser, mInstallId
                        , downloadSync
                        , filter.compose()
                        , mPrivKey
                ) {
                    @Override
                    public void onSeeOther(String response, String field) throws SerialiseException {
                        if (response == null) {
                            if (decRetries()) {
                                repollHook(false);
                                accept(START_DOWNLOAD, POLL);
                            }
                            return;
                        }
                        onSuccess(field);
                        put(SYNC_URI, response);
                        put(RANGE_POS, 0L);
                        SQLiteDatabase db = Provider.getHelper().getWritableDatabase();
                        ToClientTable.T.reset(db);
                        accept(START_DOWNLOAD, GETTING);
                        pAsyncNext.run();
                    }

                    @Override
                    public void onOK(String response) throws SerialiseException {
                        Log.i(TAG, "START_DOWNLOAD. onOK. response: " + response);
                        repollHook(false);
                        accept(START_DOWNLOAD, POLL);
                        put(SyncStateMachine.RETRIES, MAX_RETRIES);
                        setSynced();
                    }

                    @Override
                    public void onFailure(int status, String text) throws SerialiseException {
                        // As in START_UPLOAD, a 4xx status is final and any other status returns
                        // to POLL without spending a retry; the retry state's handler below spends
                        // one instead.
                        if (!retryForHardErrorOnHTTP(status, text)) {
                            repollHook(false);
                            accept(START_DOWNLOAD, POLL);
                        }
                    }

                    @Override
                    public void onObject(FullEncapsulated<String, Integer, JSONObject> pResp)
                            throws SerialiseException {
                        try {
                            if (!validate(pResp).ok()) {
                                throw new SerialiseException(
                                        "Failed to validate response to START_DOWNLOAD: " + pResp
                                );
                            }
                            Long numRows = pResp.getLong(MainKey.NUM_ROWS.v());
                            put(RANGE_END, numRows - 1);
                        } catch (MissingInParseException e) {
                            throw new SerialiseException(e);
                        }
                    }

                    @Override
                    public void onServiceNotAvailable(int delay, String text) throws SerialiseException {
                        long duration = delay * 1000 + System.currentTimeMillis();
                        put(RETRY_MILLIS, duration);
                        accept(START_DOWNLOAD, RETRY_START_DOWNLOAD);
                        Log.i(TAG, "Database is locked during START_DOWNLOAD. Will retry later");
                    }

                    @Override
                    public void onUnauthorised(String response) throws SerialiseException {
                        changePasswordNotification(response);
                    }
                };
                try {
                    ClientThread.request(SYNC_CLIENT, startDownCmd);
                } catch (IOException e) {
                    Log.i(TAG, "Probable timeout during START_DOWNLOAD. Will retry later");
                    put(RETRY_MILLIS, 0L);
                    accept(START_DOWNLOAD, RETRY_START_DOWNLOAD);
                    repollHook(false);
                }
            } else if (state.equals(RETRY_START_DOWNLOAD)) {
                {
                    // Waits out the server's retry time, then repeats START_DOWNLOAD's request;
                    // its handlers leave from RETRY_START_DOWNLOAD instead.
                    long now = System.currentTimeMillis();
                    long when = getLong(RETRY_MILLIS);
                    if (when > now) {
                        return;
                    }
                }
                Long downloadSync = mPrefs.getLong(TilesPrefs.DOWNLOAD_SYNC_MARKER);

                DownloadFilter<String> filter = new DownloadFilter<>(
                        mCtx.getContentResolver(), mUser, mTabs, downloadSync
                        , new JSONAggregate2String<JSONObject>()
                );
                DbPopulator.StartDown startDownCmd = new DbPopulator.StartDown<JSONWrapper>(
                        HttpCmd.POST, mUser, mInstallId
                        , downloadSync
                        , filter.compose()
                        , mPrivKey
                ) {
                    @Override
                    public void onSeeOther(String response, String field) throws SerialiseException {
                        if (response == null) {
                            if (decRetries()) {
                                repollHook(false);
                                accept(RETRY_START_DOWNLOAD, POLL);
                            }
                            return;
                        }
                        onSuccess(field);
                        put(SYNC_URI, response);
                        put(RANGE_POS, 0L);
                        SQLiteDatabase db = Provider.getHelper().getWritableDatabase();
                        ToClientTable.T.reset(db);
                        accept(RETRY_START_DOWNLOAD, GETTING);
                        pAsyncNext.run();
                    }

                    @Override
                    public void onOK(String response) throws SerialiseException {
                        repollHook(false);
                        accept(RETRY_START_DOWNLOAD, POLL);
                        put(SyncStateMachine.RETRIES, MAX_RETRIES);
                        setSynced();
                    }

                    @Override
                    public void onFailure(int status, String text) throws SerialiseException {
                        if (!retryForHardError(text)) {
                            repollHook(false);
                            accept(RETRY_START_DOWNLOAD, POLL);
                        }
                    }

                    @Override
                    public void onObject(FullEncapsulated<String, Integer, JSONObject> pResp)
                            throws SerialiseException {
                        try {
                            if (!validate(pResp).ok()) {
                                throw new SerialiseException(
                                        "Failed to validate response to RETRY_START_DOWNLOAD: " + pResp
                                );
                            }
                            Long numRows = pResp.getLong(MainKey.NUM_ROWS.v());
                            put(RANGE_END, numRows - 1);
                        } catch (MissingInParseException e) {
                            throw new SerialiseException(e);
                        }
                    }

                    @Override
                    public void onServiceNotAvailable(int delay, String text) throws SerialiseException {
                        long duration = delay * 1000 + System.currentTimeMillis();
                        put(RETRY_MILLIS, duration);
                        accept(RETRY_START_DOWNLOAD, RETRY_START_DOWNLOAD);
                        Log.i(TAG, "Database is locked during RETRY_START_DOWNLOAD. Will retry later");
                    }

                    @Override
                    public void onUnauthorised(String response) throws SerialiseException {
                        changePasswordNotification(response);
                    }
                };
                try {
                    ClientThread.request(SYNC_CLIENT, startDownCmd);
                } catch (IOException e) {
                    Log.i(TAG, "Probable timeout during RETRY_START_DOWNLOAD. Will retry later");
                    // An int 0 is accepted here because accountPut allows an Integer for a LONG
                    // key.
                    put(RETRY_MILLIS, 0);
                    accept(RETRY_START_DOWNLOAD, RETRY_START_DOWNLOAD);
                    repollHook(false);
                }
            } else if (state.equals(GETTING)) {
                // One range of rows per step, fetched only while no foreground change has happened
                // since the sync began; otherwise the download is dropped and the machine returns
                // to POLL.
                if (ClientFgTransactionProgress.SINGLETON.syncCommittable("SyncStateMachine.GETTING")) {
                    DbPopulator.Get getCmd = new DbPopulator.Get<NameValueWrapper>(
                            HttpCmd.GET, getString(SYNC_URI), mPrivKey
                    ) {
                        @Override
                        public void onNotFound(String response) throws SerialiseException {
                            // A missing download transaction returns to POLL without spending a
                            // retry.
                            repollHook(false);
                            accept(GETTING, POLL);
                        }

                        public void onFinished() throws SerialiseException {
                            // Commits every staged row, records the highest sync id and calls mod
                            // directly to run END_DOWNLOAD; a commit that was given up returns the
                            // old marker, which is recorded the same way.
                            long updated = commitUpdates();
                            put(LAST_SYNC_RECEIVED, updated);
                            accept(GETTING, SyncStateMachine.END_DOWNLOAD);
                            mod(pAsyncNext);
                        }

                        @Override
                        public void onNoContent() throws SerialiseException {
                            // A 204 reply is treated as the end of the download and commits
                            // whatever was staged.
                            Log.e(TAG, "onNoContent. should never get NoContent here, but we can handle it okay");
                            onFinished();
                        }

                        @Override
                        public void onSuccess(String response) throws SerialiseException {
                            if (response == null) {
                                // this should never happen
                                return;
                            }
                            onString(response);

                            // Needs exactly one Content-Range header. With "rows 0-99/250" next is
                            // 100, stored in RANGE_POS before the driver continues; with "rows
                            // 200-249/250" next equals the total 250, so the download is complete
                            // and onFinished commits.
                            Header[] hs = getResponseHeaders("Content-Range");
                            if (hs.length == 1) {
                                String val = hs[0].getValue();
                                Matcher m = RANGE_PAT.matcher(val);
                                if (m.matches()) {
                                    String toStr = m.group(TO_ROW_GROUP);
                                    String numRowsStr = m.group(NUM_ROWS_GROUP);
                                    Long to = Long.valueOf(toStr);
                                    Long numRows = Long.valueOf(numRowsStr);
                                    Long next = to + 1;
                                    if (Rtu.safeEq(next, numRows)) {
                                        onFinished();
                                        return;
                                    }
                                    put(RANGE_POS, next);
                                    pAsyncNext.run();
                                } else {
                                    Log.e(TAG, "run.GETTING. invalid range header: " + val);
                                    // A malformed or missing header spends a retry but leaves the
                                    // state at GETTING, so the same range is asked for again on
                                    // the next step.
                                    retryForHardError(mCtx.getString(R.string.invalid_range_header) + val);
                                }
                            } else {
                                // this is a hard error because we're iterating from the server, so
                                // we need this header to know when to stop and how far along we are
                                Log.e(TAG, "run.GETTING. number of range headers: " + hs.length);
                                retryForHardError(mCtx.getString(R.string.missing_range_header));
                            }
                        }

                        @Override
                        public void onFailure(int status, String text) throws SerialiseException {
                            if (!retryForHardErrorOnHTTP(status, text)) {
                                repollHook(false);
                                accept(GETTING, POLL);
                            }
                        }

                        @Override
                        public void onUnauthorised(String response) throws SerialiseException {
                            changePasswordNotification(response);
                        }

                        @Override
                        public NameValueWrapper getArgs(
                                HttpCmd<NameValueWrapper, ?, ?> cmd, NameValueWrapper args)
                                throws SerialiseException {
                            // Requests rows RANGE_POS to RANGE_END, e.g. "rows=100-249"; when
                            // RANGE_END is -1 (no rows) or the position is past the end, no Range
                            // header is set.
                            long from = getLong(RANGE_POS);
                            long to = getLong(RANGE_END);
                            if (to >= from && to >= 0 && from >= 0) {
                                setHeader("Range", "rows=" + from + "-" + to);
                            }
                            return args;
                        }
                    };
                    try {
                        ClientThread.request(
                                SyncStateMachine.SYNC_CLIENT, getCmd
                        );
                    } catch (SerialiseException e) {
                        // Failures thrown while sending spend a retry and, while retries remain,
                        // return to POLL with the job rescheduled.
                        Log.e(TAG, e);
                        if (!retryForHardError(exceptionDebug(e))) {
                            repollHook(false);
                            accept(GETTING, POLL);
                        }
                    } catch (IllegalStateException e) {
                        Log.e(TAG, e);
                        if (!retryForHardError(exceptionDebug(e))) {
                            repollHook(false);
                            accept(GETTING, POLL);
                        }
                    }
                } else {
                    repollHook(false);
                    accept(GETTING, POLL);
                }
            } else if (state.equals(END_DOWNLOAD)) {
                // Deletes the download's parent path on the server, with 404 and 410 counted as
                // done. DOWNLOAD_SYNC_MARKER moves to LAST_SYNC_RECEIVED only if successfulUpload
                // commits, and the conflict marker is raised to it when lower (45 replaces 40);
                // the machine returns to POLL either way.
                DbPopulator.Delete delCmd = new DbPopulator.Delete<NameValueWrapper>(
                        HttpCmd.DELETE, getDownTransRoot(), mUser
                        , mInstallId, mPrivKey
                ) {
                    @Override
                    public void onSuccess(String response) throws SerialiseException {
                        SQLiteDatabase db = Provider.getHelper().getWritableDatabase();
                        if (successfulUpload(db, "END_DOWNLOAD")) {
                            long lastSyncReceived = getLong(SyncStateMachine.LAST_SYNC_RECEIVED);
                            Log.i(TAG, "END_DOWNLOAD. lastSyncReceived (new DOWNLOAD_SYNC_MARKER): "
                                    + lastSyncReceived);
                            mPrefs.setLong(TilesPrefs.DOWNLOAD_SYNC_MARKER, lastSyncReceived);
                            long crm
                                    = mPrefs.getLong(TilesPrefs.CONFLICT_RESOLUTION_SYNC_MARKER);
                            if (lastSyncReceived > crm) {
                                mPrefs.setLong(
                                        TilesPrefs.CONFLICT_RESOLUTION_SYNC_MARKER
                                        , lastSyncReceived
                                );
                            }
                        }
                        accept(END_DOWNLOAD, POLL);
                        repollHook(false);
                    }

                    @Override
                    public void onFailure(int status, String text) throws SerialiseException {
                        if (!retryForHardErrorOnHTTP(status, text)) {
                            repollHook(false);
                            accept(END_DOWNLOAD, POLL);
                        }
                    }

                    @Override
                    public void onGone(String response) throws SerialiseException {
                        onSuccess(response);
                    }

                    @Override
                    public void onNotFound(String response) throws SerialiseException {
                        onSuccess(response);
                    }

                    @Override
                    public void onUnauthorised(String response) throws SerialiseException {
                        changePasswordNotification(response);
                    }
                };
                ClientThread.request(SYNC_CLIENT, delCmd);
            } else if (state.equals(HARD_ERROR)) {
                // No transition out of HARD_ERROR exists in mod; the constructor's retry reset, or
                // the process-start reset when HARD_ERROR is not a start state, puts the machine
                // back to its start.
                Log.i(TAG, "mod. state is HARD_ERROR");
                mPrefs.setBoolean(TilesPrefs.FG_SYNC, Boolean.FALSE); // on failure
            }
        } catch (IOException e) {
            // this is from the ClientThread, so it probably timed out.
            Log.i(TAG, "SyncStateMachine.mod. " + exceptionDebug(e));
        } catch (ParseException e) {
            // Parse, serialise, SQLite and state errors spend a retry; the result is ignored, so
            // the state stays where it was until retries run out and decRetries moves to
            // HARD_ERROR.
            Log.e(TAG, "SyncStateMachine.mod While parsing " + e.getReceived());
            Log.e(TAG, e);
            retryForHardError(exceptionDebug(e, "Outer catch 1"));
        } catch (SerialiseException e) {
            Log.e(TAG, e);
            retryForHardError(exceptionDebug(e, "Outer catch 2"));
        } catch (SQLiteException | WrongStateException e) {
            Log.e(TAG, e);
            retryForHardError(exceptionDebug(e, "Outer catch 3"));
        }
    }

    /**
     * Formats "<state> => <exception class>: <message> (<context>)", with "Unknown state" when the
     * state cannot be read and "<No message>" for a null message.
     */
    private String exceptionDebug(Throwable e, String str) {
        String s = str == null ? "" : " (" + str + ")";
        String msg = e.getMessage();
        msg = msg == null ? "<No message>" : msg;
        try {
            return getStateStr() + " => " + e.getClass().getCanonicalName() + ": "
                    + msg + s;
        } catch (MissingInParseException e1) {
            return "Unknown state => " + e.getClass().getCanonicalName() + ": "
                    + msg + s;
        }
    }

    private String exceptionDebug(Throwable e) {
        return exceptionDebug(e, null);
    }

    @Override
    public void change(State x, State y) {
        super.change(x, y);
    }

    /**
     * Every call in this class passes false, so the job gets the one-hour latency unless FG_SYNC
     * marks the sync as foreground.
     */
    private void repollHook(boolean pReset) {
        sync(mCtx, pReset);
    }

    /**
     * Sets FG_SYNC so later reschedules keep the foreground treatment until setSynced or a refused
     * start clears it.
     */
    public static void foregroundSync(final Context ctx) {
        TilesPrefs prefs = new TilesPrefs(ctx);
        prefs.setBoolean(TilesPrefs.FG_SYNC, Boolean.TRUE);
        setupSync(ctx, QUICK_SYNC_PERIOD_MS, true);
    }

    /**
     * One hour and five seconds, in milliseconds.
     */
    private static final long SYNC_PERIOD_MS = 1000 * 60 * 60;
    private static final long QUICK_SYNC_PERIOD_MS = 1000 * 5;

    public static void backgroundSync(final Context ctx, boolean quick) {
        TilesPrefs prefs = new TilesPrefs(ctx);
        prefs.setBoolean(TilesPrefs.FG_SYNC, Boolean.FALSE);
        setupSync(ctx, quick ? QUICK_SYNC_PERIOD_MS : SYNC_PERIOD_MS, false);
    }

    /**
     * quick picks 5 s or one hour; the foreground flag comes from FG_SYNC, so a pending foreground
     * request keeps its treatment across reschedules.
     */
    public static void sync(final Context ctx, boolean quick) {
        TilesPrefs prefs = new TilesPrefs(ctx);
        long when = quick ? QUICK_SYNC_PERIOD_MS : SYNC_PERIOD_MS;
        setupSync(ctx, when, prefs.getBoolean(TilesPrefs.FG_SYNC));
    }

    public static void syncPeriod(final Context ctx, long period) {
        TilesPrefs prefs = new TilesPrefs(ctx);
        setupSync(ctx, period, prefs.getBoolean(TilesPrefs.FG_SYNC));
    }

    public static final int JOB_ID = 101;
    /**
     * Every schedule uses JOB_ID, and JobScheduler replaces a pending job with the same id, so at
     * most one sync job is queued. On Android P and later a foreground job is marked important
     * while foreground and gets no minimum latency; earlier versions give it the 5-second latency.
     * Jobs persist across reboots and need any network.
     */
    public static void setupSync(final Context ctx, long when, boolean foreground) {
        ComponentName serviceName = new ComponentName(ctx, SchedulableSyncService.class);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setImportantWhileForeground(foreground);
            if (!foreground) {
                builder.setMinimumLatency(when);
            }
        } else {
            when = foreground ? QUICK_SYNC_PERIOD_MS : when;
            builder.setMinimumLatency(when);
        }
        builder.setRequiresDeviceIdle(false);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setPersisted(true);
        JobInfo jobInfo = builder.build();
        JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(jobInfo);
    }

    /**
     * Broadcasts the phase together with the user's alias from the users table; the alias is null
     * when that row is missing.
     */
    private void sendPhaseCompletion(SyncPhaseCompletionReceiver.Phase phase) {
        SQLiteDatabase db = Provider.getHelper().getWritableDatabase();
        String alias = null;
        Cursor cursor = null;
        try {
            cursor = db.query(UsersTable.T.getName(), new String[]{UsersTable.T.ALIAS.s()}
                    , UsersTable.T.USER_ID + "=?", new String[]{mUser.uuid()}, null, null, null
            );
            if (cursor.moveToFirst()) {
                int aliasIdx = cursor.getColumnIndex(UsersTable.T.ALIAS.s());
                alias = cursor.getString(aliasIdx);
            } else {
                Log.e(TAG, "missing user row at end of sync");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Intent completion = new Intent(mCtx, SyncPhaseCompletionReceiver.class);
        completion.putExtra(SyncPhaseCompletionReceiver.PHASE_KEY, phase.type());
        completion.putExtra(SyncPhaseCompletionReceiver.USER_ALIAS_KEY, alias);
        mCtx.sendBroadcast(completion);
        Log.i(TAG, "setUploadSuccessful");
    }

    /**
     * Records wall-clock time, bumps SYNC_CNT and clears FG_SYNC so later reschedules use the
     * background period, then sends the in-process SYNCED broadcast, an explicit broadcast to
     * MainActivity.SyncReceiver and a COMPLETED phase broadcast.
     */
    private void setSynced() throws SerialiseException {
        long time = Calendar.getInstance().getTime().getTime();
        mPrefs.setLong(TilesPrefs.LAST_SYNCED, time);
        Long cnt = mPrefs.getLong(TilesPrefs.SYNC_CNT);
        mPrefs.setLong(TilesPrefs.SYNC_CNT, cnt + 1);
        mPrefs.setBoolean(TilesPrefs.FG_SYNC, Boolean.FALSE); // on success
        Intent syncedIntent = new Intent(SYNCED);
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(syncedIntent);
        Intent completion = new Intent(mCtx, MainActivity.SyncReceiver.class);
        mCtx.sendBroadcast(completion);
        sendPhaseCompletion(SyncPhaseCompletionReceiver.Phase.COMPLETED);
        Log.i(TAG, "setSynced. broadcasting " + SYNCED);
    }

    /**
     * Returns true only when retries are exhausted, the machine is now in HARD_ERROR and the user
     * has been notified; false means a retry was spent and the caller may return to POLL. If the
     * notification fails, the error is logged and false is returned.
     */
    private boolean retryForHardError(String msg) {
        try {
            if (!decRetries()) {
                Log.i(TAG, "retryForHardError. out of retries - notifying");
                remoteLog("retryForHardError. out of retries - notifying: " + msg);
                notify(mCtx.getString(R.string.disabling_sync) + msg);
                return true;
            }
        } catch (SerialiseException e) {
            Log.e(TAG, e);
        }
        remoteLog("retryForHardError. retrying due to: " + msg);
        return false;
    }

    /**
     * Sends the message to the server as well as the local log; network and encoding failures are
     * only logged, so a failed report never stops the error handling that called it.
     */
    private void remoteLog(String msg) {
        try {
            Log.e(TAG, msg);
            ClientThread.request(SyncStateMachine.SYNC_CLIENT
                    , new DbPopulator.RemoteLog(mInstallId, msg)
            );
        } catch (SerialiseException e) {
            Log.e(TAG, e);
        } catch (IOException e) {
            Log.e(TAG, e);
        }
    }

    /**
     * Statuses 400 to 499 are final: RETRIES is zeroed, the state becomes HARD_ERROR and the user
     * is notified, returning true. Any other status, such as 500 or 503, is logged remotely and
     * returns false without spending a retry.
     */
    private boolean retryForHardErrorOnHTTP(int status, String msg) throws SerialiseException {
        if (status >= 400 && status < 500) {
            hardError();
            notify(msg);
            remoteLog("retryForHardErrorOnHTTP. Hard Error. status: " + status + " msg: " + msg);
            return true;
        } else {
            remoteLog("retryForHardErrorOnHTTP. Retrying. status: " + status + " msg: " + msg);
            return false;
        }
    }

    /**
     * Passes a null uuid, so resolvableAfterRetry takes its not-resolvable path, which moves to
     * HARD_ERROR and notifies.
     */
    private void hardErrorOnUpload(int status, String msg) throws SerialiseException {
        resolvableAfterRetry((String) null, msg);
        remoteLog("retryForHardErrorOnUpload. Hard Error. status: " + status
                + " code: " + " msg: " + msg);
    }

    private Option<Conflict> hardErrorOnConflict(
            FullEncapsulated<String,Integer,JSONObject> pResp
    ) throws SerialiseException {
        // The 409 body names the conflicting row either by to_server row KEY, mapped to a uuid via
        // conflictingRowId2Uuid, or directly by UUID, with KEY taking precedence; with neither,
        // the empty Option is returned. CODE and REASON must be present or the reads throw.
        int status = 409;
        int code = pResp.getInt(ConflictKey.CODE.s());
        String msg = pResp.getString(ConflictKey.REASON.s());
        Option<Conflict> res = new Option<>();
        if (pResp.has(ConflictKey.KEY.s())) {
            long key = pResp.getLong(ConflictKey.KEY.s());
            res = new Option<>(resolvableAfterRetry(key, msg));
        } else if (pResp.has(ConflictKey.UUID.s())){
            String uuid = pResp.getString(ConflictKey.UUID.s());
            res = new Option<>(resolvableAfterRetry(uuid, msg));
        }
        remoteLog("retryForHardErrorOnConflict. Hard Error. status: " + status + " code: "
                + code + " msg: " + msg);
        return res;
    }

    private void hardError() throws EncodeException {
        // Zeroing RETRIES means any later decRetries call also finds none left.
        put(RETRIES, 0L);
        change(getState(), HARD_ERROR);
    }

    // return a useful bool - true if we can retry
    private boolean decRetries() {
        // True when a retry remains: RETRIES 5 becomes 4 and so on down to 0; at 0 it moves to
        // HARD_ERROR and returns false. If RETRIES cannot be read it moves to HARD_ERROR and
        // returns false; if that move also fails it returns true.
        try {
            long cnt = getLong(SyncStateMachine.RETRIES);
            if (cnt <= 0) {
                try {
                    Log.i(TAG, "decRetries. changing state to HARD_ERROR");
                    change(getState(), HARD_ERROR);
                    return false;
                } catch (SerialiseException e) {
                    Log.e(TAG, e);
                    return true;
                }
            } else {
                Log.i(TAG, "decRetries. remaining " + cnt);
                put(SyncStateMachine.RETRIES, cnt - 1);
                return true;
            }
        } catch (SerialiseException e) {
            Log.e(TAG, e);
            try {
                change(getState(), HARD_ERROR);
                return false;
            } catch (SerialiseException e1) {
                Log.e(TAG, e1);
            }
        }
        return true;
    }

    private void notify(String msg) throws SerialiseException {
        // Posts a sync-error notification with the message under ERROR_KEY, sharing
        // populateIntentAndNotify's id rotation.
        Bundle extras = new Bundle();
        extras.putString(MainActivity.ERROR_KEY, msg);
        populateIntentAndNotify(extras, mCtx.getString(R.string.sync_error), msg);
    }

    private static Set<String> goneTileIds(SQLiteDatabase db) {
        Set<String> set = new HashSet<>();
        Cursor cursor = null;
        try {
            // Matches tiles whose flags contain every bit of GONE_FLAG, using a bitwise AND in the
            // SQL selection.
            cursor = db.query(TilesTable.T.getName()
                    , new String[]{ TilesTable.T.TILE_ID.s() }
                    , "(" + TilesTable.T.FLAGS + " & " + AbstractSyncableTable.GONE_FLAG + ")==" + AbstractSyncableTable.GONE_FLAG
                    , null
                    , null, null, null
            );
            if (cursor.moveToFirst()) {
                do {
                    int idx = cursor.getColumnIndex(TilesTable.T.TILE_ID.s());
                    set.add(cursor.getString(idx));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return set;
    }

    private static Map<String, String> tileId2PicIdLookups(SQLiteDatabase pDb) {
        // Maps every tile id to its pic id, null where a tile has none; permaDeleteInTrans skips
        // those null pic ids.
        Map<String, String> map = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = pDb.query(
                    TilesTable.T.getName()
                    , new String[]{
                            TilesTable.T.TILE_ID.s()
                            , TilesTable.T.PIC_ID.s()
                    }
                    , null, null, null, null, null
            );
            if (cursor.moveToFirst()) {
                do {
                    int idx1 = cursor.getColumnIndex(TilesTable.T.TILE_ID.s());
                    int idx2 = cursor.getColumnIndex(TilesTable.T.PIC_ID.s());
                    String tileId = cursor.getString(idx1);
                    String picId = cursor.getString(idx2);
                    map.put(tileId, picId);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return map;
    }

    private static Map<String, String> tileId2PicIdLookup(
            SQLiteDatabase pDb, String pTileId) {
        // Single-tile form; the map stays empty when the tile row is missing, and that is only
        // logged.
        Map<String, String> map = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = pDb.query(
                    TilesTable.T.getName()
                    , new String[]{
                            TilesTable.T.PIC_ID.s()
                    }
                    , TilesTable.T.TILE_ID + "=?", new String[]{pTileId}
                    , null, null, null
            );
            if (cursor.moveToFirst()) {
                String picId = cursor.getString(0);
                map.put(pTileId, picId);
            } else {
                Log.e(TAG, "missing tile row for " + pTileId);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return map;
    }

    private static void permaDeleteInTrans(
            SQLiteDatabase pDb, Map<String, String> pPicIds
    ) {
        // One "tile_id=?" term per tile joined with OR, bound to the tile ids in key order; two
        // tiles give "tile_id=? OR tile_id=?". Rows go from every tile tab, pubs and image_sync,
        // then each non-null pic from pics, all inside the caller's transaction.
        int num = pPicIds.keySet().size();
        String [] args = pPicIds.keySet().toArray(new String[0]);
        for (TileTab tab : TileTabFactory.TABS) {
            String sels = TextUtils.join(" OR "
                    , Collections.nCopies(num, tab.tileId().s() + "=?")
            );
            pDb.delete(tab.getName(), sels, args);
        }
        String sels = TextUtils.join(" OR "
                , Collections.nCopies(num, PubsTable.T.TILE_ID + "=?")
        );
        pDb.delete(PubsTable.T.getName(), sels, args);
        sels = TextUtils.join(" OR "
                , Collections.nCopies(num, ImageSyncTable.T.TILE_ID + "=?")
        );
        pDb.delete(ImageSyncTable.T.getName(), sels, args);
        for (Map.Entry<String, String> tileIdPicId : pPicIds.entrySet()) {
            if (tileIdPicId.getValue() == null) {
                continue;
            }
            pDb.delete(PicsTable.T.getName()
                    , PicsTable.T.PIC_ID + "=?"
                    , new String[]{ tileIdPicId.getValue() }
            );
        }
    }

    private void permaDeleteAndResetDownloadSyncMarker(String pTileId) {
        Log.e(TAG, "perma deleting tile due to conflict: " + pTileId);
        // Rewinds DOWNLOAD_SYNC_MARKER to one below the sync recorded for the tile in sync_origin,
        // e.g. 42 gives 41, so rows from that sync are fetched again; with no sync_origin row the
        // preference's default value is used. The pic id is read before any rows are deleted.
        SQLiteDatabase db = Provider.getHelper().getWritableDatabase();
        db.beginTransaction();
        Map<String, String> picIds = tileId2PicIdLookup(db, pTileId);
        try {
            Cursor cursor = null;
            long newDownloadSyncMarker = TilesPrefs.DOWNLOAD_SYNC_MARKER.snd();
            try {
                cursor = db.query(SyncOriginTable.T.getName()
                        , new String[]{SyncOriginTable.T.sync().s()}
                        , SyncOriginTable.T.UUID + "=?"
                        , new String[]{pTileId}
                        , null, null, null);
                if (cursor.moveToFirst()) {
                    newDownloadSyncMarker = cursor.getLong(0) - 1;
                    Log.i(TAG, "will retrieve rows with sync: " + newDownloadSyncMarker + " tile_id: " + pTileId);
                } else {
                    Log.e(TAG, "failed to identify sync_origin for tile_id: " + pTileId);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            permaDeleteInTrans(db, picIds);
            Log.w(TAG, "permaDelete. new delSync (ie the new DOWNLOAD_SYNC_MARKER): " + newDownloadSyncMarker);
            mPrefs.setLong(TilesPrefs.DOWNLOAD_SYNC_MARKER, newDownloadSyncMarker);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private String conflictingRowId2Uuid(long rowId) throws ParseException {
        String uuid = null;
        // -1 means no to_server row was named and gives null. Otherwise the row's JSON names its
        // table: pics rows give null, the two user tables give USER_ID, and any other table is
        // treated as a tile tab, giving its tile id column when present. A JSON error is logged
        // and gives null.
        if (rowId != -1L) {
            try {
                JSONObject struct = new ToServerParser<JSONObject>(
                        ToServerTable.T, JSON_DESERIALISER
                ).get(rowId);
                if (struct.has(TabFilterKey.TABLES.s())) {
                    String tabName = struct.getString(TabFilterKey.TABLES.s());
                    if (PicsTable.T.getName().equals(tabName)) {
                        // nothing to look up for pics
                    } else if (UsersTable.T.getName().equals(tabName)) {
                        uuid = struct.getString(UsersTable.T.USER_ID.s());
                    } else if (UsersFullySyncableTable.T.getName().equals(tabName)) {
                        uuid = struct.getString(UsersFullySyncableTable.T.USER_ID.s());
                    } else {
                        String tidCol = TileTabFactory.TILE_TAB_FACT.inst(tabName).tileId().s();
                        if (struct.has(tidCol)) {
                            uuid = struct.getString(tidCol);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e);
            }
        }
        return uuid;
    }

    private void notifyOfConflict(Conflict conflict) throws SerialiseException {
        // Quiet conflicts pass silently; every other kind is fatal here, moving to HARD_ERROR and
        // notifying with the conflict saved into the extras.
        if (conflict.type() != Conflict.ConflictType.RESOLVABLE_QUIETLY) {
            hardError();
            Bundle extras = new Bundle();
            conflict.saveToIntent(extras);
            populateIntentAndNotify(
                    extras
                    , mCtx.getString(R.string.sync_error)
                    , mCtx.getString(R.string.sync_conflict)
            );
        }
    }

    private void populateIntentAndNotify(Bundle extras, String tickerText, String msg)
            throws SerialiseException {
        // Adds the last-synced time, the serialised state and LOC_TRANS_CONSUMER to the extras,
        // posts under NOTIFY_ID, then stores the next id, e.g. 7 then 8, taken modulo
        // Integer.MAX_VALUE so the int cast stays in range and each notification gets its own id.
        long millis = mPrefs.getLong(TilesPrefs.LAST_SYNCED);
        extras.putLong(MainActivity.LAST_SYNCED_KEY, millis);
        String state = serState(getState());
        Log.i(TAG, "notify. state: " + state);
        extras.putString(MainActivity.STATE_KEY, state);
        extras.putLong(MainActivity.LOC_TRANS_SENT_KEY, getLong(SyncStateMachine.LOC_TRANS_CONSUMER));
        long existingId = getLong(NOTIFY_ID);
        // rotate through notification ids
        int id = (int) existingId;
        Rtu.notify(
                mCtx, id, R.string.app_name, tickerText, msg
                , R.drawable.notification
                , MainActivity.notifyees()
                , extras
        );
        put(NOTIFY_ID, (id + 1) % Integer.MAX_VALUE);
    }

    private Conflict resolvableAfterRetry(long rowId, String msg) throws SerialiseException {
        // Maps the to_server row to a uuid first; a row that names no uuid ends up not resolvable.
        String uuid = conflictingRowId2Uuid(rowId);
        return resolvableAfterRetry(uuid, msg);
    }

    private Conflict resolvableAfterRetry(String pConflictingUuid, String msg)
            throws SerialiseException {
        // A null uuid gives a not-resolvable conflict. A user row gets LOC_TRANS reset to 0 and an
        // alerted conflict; a tile flagged DELETE_FLAG is purged and resolved quietly; any other
        // known tile gets an interactive conflict; everything else falls through to not
        // resolvable. Every path except the quiet one ends in HARD_ERROR via notifyOfConflict.
        if (pConflictingUuid == null) {
            Conflict conflict = Conflict.notResolvable(mCtx.getString(R.string.sync_error_msg, msg));
            notifyOfConflict(conflict);
            return conflict;
        } else {
            SQLiteDatabase db = Provider.getHelper().getReadableDatabase();
            db.beginTransaction();
            Cursor cursor = null, c2 = null;
            try {
                c2 = db.query(LocksTable.T.getName()
                        , new String[] { LocksTable.T.TAB_NAME.s() }
                        , LocksTable.T.UUID + "=?", new String[] { pConflictingUuid }
                        , null, null, null
                );
                String tabName = null;
                // The locks table says which table the uuid came from; with no row, tabName stays
                // null and the uuid is tried as a tile id below.
                if (c2.moveToFirst()) {
                    int idx = c2.getColumnIndex(LocksTable.T.TAB_NAME.s());
                    tabName = c2.getString(idx);
                } else {
                    Log.e(TAG, "the uuid " + pConflictingUuid
                            + " is missing from the locks table. This is a bug."
                            + " Unable to identify it's originating table so assuming it's a tile id"
                    );
                }
                if (Rtu.safeEq(tabName, UsersTable.T.getName())) {
                    ContentValues vals = new ContentValues();
                    // Resets LOC_TRANS on the conflicting user row; when the table name maps to a
                    // known table, announcement checks are paused and the user is alerted,
                    // otherwise the user uuid falls through to the tile lookup.
                    vals.put(UsersFullySyncableTable.T.LOC_TRANS.s(), 0);
                    db.update(
                            UsersFullySyncableTable.T.getName()
                            , vals
                            , UsersFullySyncableTable.T.USER_ID + "=?", new String[] { pConflictingUuid }
                    );
                    Option<AbstractCheckOutableTable> tab = Provider.name2Table(tabName);
                    if (tab.hasVal()) {
                        AnnouncementTask.CHECKS_PAUSED_FOR_CONFLICT_NOTIFICATION = true;
                        Conflict conflict = Conflict.resolvableAlerted(
                                mCtx.getString(R.string.sync_error_choices_known_user)
                                , tab.val()
                                , pConflictingUuid
                        );
                        notifyOfConflict(conflict);
                        db.setTransactionSuccessful();
                        return conflict;
                    }
                }
                String tileId = pConflictingUuid;
                //First, let's try to deal with a conflict due to a tile.
                cursor = db.query(TilesTable.T.getName()
                        , new String[] {
                                TilesTable.T.TITLE.s()
                                , TilesTable.T.FLAGS.s()
                        }
                        , TilesTable.T.TILE_ID + "=?", new String[]{tileId}
                        , null, null,null
                );
                if (cursor.moveToFirst()) {
                    int idx1 = cursor.getColumnIndex(TilesTable.T.TITLE.s());
                    String title = cursor.getString(idx1);
                    int idx2 = cursor.getColumnIndex(TilesTable.T.FLAGS.s());
                    int flags = cursor.getInt(idx2);
                    // A tile with DELETE_FLAG set is purged and the download marker rewound;
                    // RESET_RETRIES makes the next constructed machine refill retries, and the
                    // quiet result means no notification and no HARD_ERROR.
                    if ((flags & AbstractSyncableTable.DELETE_FLAG) > 0) {
                        Log.e(TAG, "Resolvable conflict during sync wrt " + title
                                + "(" + tileId + "). " + msg);
                        permaDeleteAndResetDownloadSyncMarker(pConflictingUuid);
                        // retries are reset when the next machine is constructed
                        mPrefs.setBoolean(TilesPrefs.RESET_RETRIES.fst(), Boolean.TRUE);
                        db.setTransactionSuccessful();
                        return Conflict.resolvableQuietly();
                    } else {
                        // The interactive choice needs the table named by the locks row; when it
                        // is unknown, the tile case falls through to not resolvable.
                        Option<AbstractCheckOutableTable> tab = Provider.name2Table(tabName);
                        if (tab.hasVal()) {
                            // we'll notify an issue with the tile, but we don't delete it.
                            Conflict conflict = Conflict.resolvableInteractively(
                                    mCtx.getString(R.string.sync_error_choices_known_image, title), tab.val(), tileId);
                            notifyOfConflict(conflict);
                            db.setTransactionSuccessful();
                            return conflict;
                        }
                    }

                }
                // Reached when no earlier branch returned; committing keeps any user-row update
                // made above before the not-resolvable conflict is raised.
                db.setTransactionSuccessful();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (c2 != null) {
                    c2.close();
                }
                db.endTransaction();
            }
            Conflict conflict = Conflict.notResolvable(mCtx.getString(R.string.sync_error_msg, msg));
            notifyOfConflict(conflict);
            return conflict;
        }
    }

}
