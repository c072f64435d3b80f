/*
 * Runs the app's main screen: a two-page pager of unpublished and published tiles with matching
 * action bar tabs, plus an options menu for sync, backup, user settings, news, tile creation and
 * web pages. Storage and network work is posted as CtxTask objects to mToDos. Each task's ctxWork
 * is handed a WorkService and returns a Runner, which is then run against a MainActivity to update
 * the UI. On creation a PrefsReader loads the user and install ids and settles the mReady promise,
 * and later menu actions chain on that promise. The static ctx and resumed fields let the
 * broadcast receivers reach the current instance, queue notification intents, close the syncing
 * dialog and refresh the sync stamp.
 */
package com.zenrenex.tiles;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import com.zenrenex.auth.Signer;
import com.zenrenex.notifications.NotificationClassDelegate;
import com.zenrenex.providers.DatabaseHelper;
import com.zenrenex.serialise.ParseException;
import com.zenrenex.threading.CtxTask;
import com.zenrenex.threading.Promiser;
import com.zenrenex.threading.WorkService;
import com.zenrenex.tiles.render.CRenderEngine;
import com.zenrenex.tiles.sync.Conflict;
import com.zenrenex.tiles.sync.SyncCompletionStateMachine;
import com.zenrenex.tiles.sync.SyncNowReceiver;
import com.zenrenex.tiles.sync.SyncStateMachine;
import com.zenrenex.tiles.tables.AbstractCheckOutableTable;
import com.zenrenex.tiles.tables.InstallsTable;
import com.zenrenex.tiles.tables.Provider;
import com.zenrenex.tiles.tables.TilesTable;
import com.zenrenex.tiles.tables.UsersFullySyncableTable;
import com.zenrenex.tiles.tables.UsersTable;
import com.zenrenex.ui.FileChooser;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;
import com.zenrenex.util.Option;
import com.zenrenex.util.Prefs;
import com.zenrenex.util.Rtu;
import com.zenrenex.util.Runner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DoneFilter;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Implements the callbacks of the orientation dialog, the unpublished and published tab fragments,
 * and the permission request, so that each of them reports back to this activity.
 */
public class MainActivity extends FragmentActivity
        implements OrientationDialogFragment.OnOrientationSelectedListener,
        WipFragment.OnDeleteListener, PublishedFragment.OnRetractListener,
        ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String START_PATH = "/";

    /**
     * Delay between sync polls in syncRunnable. Each poll reschedules itself after this many
     * milliseconds for as long as the activity stays resumed.
     */
    private static final int SYNC_POLL_TIME_MS = 5000;
    /**
     * Request code for AuthenticatorActivity. On RESULT_OK, onActivityResult reloads the prefs and
     * starts a sync. On RESULT_CANCELED it finishes this activity.
     */
    private static final int LOGGED_IN = 4;

    /**
     * Dialog ids for showDialog and onCreateDialog. REVERT_DIALOG needs a Bundle carrying MSG_KEY
     * and, optionally, CONFLICT_UUID_KEY.
     */
    private static final int REVERT_DIALOG = 0;
    private static final int SYNCING_DIALOG = 1;
    private static final int NEWS_DIALOG = 2;
    /**
     * Request code passed to requestPermissions. onRequestPermissionsResult does not compare the
     * request code and reads only the first grant result.
     */
    private static final int MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 1;
    private static final int ORIENTATION = 0;
    private static final String ORIENTATION_TAG = "orientation";
    /**
     * Request code for EditorActivity, visible within the package. On RESULT_OK its AVAILABILITY
     * extra chooses the tab to show.
     */
    static final int EDITOR = 3;
    /**
     * Request code for FileChooser. It has the same value, 1, as
     * MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE, but the two arrive through different callbacks.
     */
    private static final int REQUEST_BACKUP_MENU = 1;

    private static final long SECOND_MS = 1000;
    /**
     * One day in milliseconds, which is 86,400,000. It is the minimum gap between silent news
     * polls in PrefsReader.
     */
    private static final long DAY_MS = 24 * 60 * 60 * SECOND_MS;

    /**
     * Request code for MainPreferenceActivity. On RESULT_OK the alias returned in its extras is
     * saved by SetUserAliasTask.
     */
    private static final int USER_SETTINGS = 2;

    static final String TAG = MainActivity.class.getName();
    /**
     * Intent extra keys built by prefixing the class name. displayAnyMessages and LookupTitleTask
     * read these from notification intents and dialog bundles.
     */
    public static final String ERROR_KEY = TAG + ".error";
    public static final String LAST_SYNCED_KEY = TAG + ".last_synced_key";
    public static final String STATE_KEY = TAG + ".state_key";
    public static final String MSG_KEY = TAG + ".msg_key";
    public static final String LOC_TRANS_SENT_KEY = TAG + ".loc_trans_sent";
    public static final String CONFLICT_TYPE_KEY = TAG + ".conflict_type_key";
    public static final String CONFLICT_TAB_KEY = TAG + ".conflict_tab_key";
    public static final String CONFLICT_UUID_KEY = TAG + ".conflict_uuid_key";
    public static final String PROBLEM_TILE_TITLE = TAG + ".problem_tile_title";
    public static final String ON_PUBLISH = TAG + ".published";
    /**
     * Static flag raised just before a database backup, together with the STOP_INTENT broadcasts.
     * It is reset to false at the start of every onCreate.
     */
    public static boolean STOP_THUMBS = false;

    /**
     * The current instance. It is set at the end of onCreate and cleared in onDestroy only while
     * it still points at the activity being destroyed. A newer instance created before the old one
     * is destroyed therefore stays registered for the static receivers.
     */
    private static Option<MainActivity> ctx = new Option<>();
    /**
     * Set by SyncReceiver after every sync and cleared by LoadUserTask's runner. While it is set,
     * opening user settings first reloads the alias.
     */
    private static boolean userReloadRequired = false;
    /**
     * True between onResume and onPause. It gates sync polling, sync stamp updates, and the
     * immediate display of notifications from the receivers.
     */
    private static boolean resumed = false;

    public static NotificationClassDelegate<MainActivity, NotifyReceiver> notifyees() {
        return new NotificationClassDelegate<>(MainActivity.class, NotifyReceiver.class);
    }

    /**
     * Clears the shared sync-completion state and shows any message in the current intent. It then
     * makes each queued intent the current intent in turn, so that displayAnyMessages can read it,
     * and removes it once shown. Afterwards the last queued intent remains the activity's intent,
     * already marked seen.
     */
    private void displayPendingNotifications() {
        SyncCompletionStateMachine.clearShared(this);
        displayAnyMessages();
        Log.i(TAG, "iterating through intents");
        for (Iterator<Intent> iter =  mIntents.iterator(); iter.hasNext();) {
            setIntent(iter.next());
            displayAnyMessages();
            iter.remove();
        }
        Log.i(TAG, "finished displaying intents");
    }

    /**
     * Builds the dialog for a showDialog id. REVERT_DIALOG depends on its Bundle and returns null
     * without one. Unknown ids also return null.
     */
    @Override
    public Dialog onCreateDialog(int pId, Bundle pBun) {
        switch (pId) {
            case REVERT_DIALOG:
                if (pBun == null) {
                    Log.e(TAG, "onCreateDialog. null bundle");
                    return null;
                } else {
                    AlertDialog.Builder b = Rtu.dialogBuilder(this, R.string.sync_error);
                    // With both a conflicting tile id and a message, the user can either ignore
                    // the conflict or copy the tile. The other branches offer a single OK button.
                    if (pBun.containsKey(CONFLICT_UUID_KEY) && pBun.getString(CONFLICT_UUID_KEY) != null) {
                        if (pBun.containsKey(MSG_KEY) && pBun.getString(MSG_KEY) != null) {
                            b
                                .setMessage(Html.fromHtml(pBun.getString(MSG_KEY)))
                                .setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface pIface, int pWhich) {
                                        removeDialog(REVERT_DIALOG);
                                        // Every way out of this dialog sets RESET_RETRIES, except
                                        // the copy button in release builds.
                                        mPrefs.setBoolean(TilesPrefs.RESET_RETRIES.fst(), true);
                                    }
                                    });
                            b.setPositiveButton(R.string.copy_tile, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface pIface, int pWhich) {
                                    // ChangeTileKeyTask moves the tile under a new key and then
                                    // starts a foreground sync. The syncing dialog opened below
                                    // stays up until SYNC_CNT grows past the value captured here.
                                    mToDos.ctxPost(new ChangeTileKeyTask(MainActivity.this,
                                            pBun.getString(CONFLICT_UUID_KEY)));
                                    removeDialog(REVERT_DIALOG);
                                    if (!Features.RELEASE.isEnabled()) {
                                        mPrefs.setBoolean(TilesPrefs.RESET_RETRIES.fst(), true);
                                    }
                                    showDialog(SYNCING_DIALOG);
                                    // For example, if SYNC_CNT is 7 now, closeSyncingProgress
                                    // dismisses the dialog only once it reads 8 or more.
                                    mSyncCnt = new TilesPrefs(MainActivity.this).getLong(TilesPrefs.SYNC_CNT);
                                }
                            });
                        } else {
                            b
                                .setMessage(Html.fromHtml(pBun.getString(MSG_KEY)))
                                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface pIface, int pWhich) {
                                        removeDialog(REVERT_DIALOG);
                                        mPrefs.setBoolean(TilesPrefs.RESET_RETRIES.fst(), true);
                                    }
                                });
                        }
                    } else {
                        b
                            .setMessage(Html.fromHtml(pBun.getString(MSG_KEY)))
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface pIface, int pWhich) {
                                    removeDialog(REVERT_DIALOG);
                                    mPrefs.setBoolean(TilesPrefs.RESET_RETRIES.fst(), true);
                                }
                            });
                    }
                    return b.create();
                }
            case SYNCING_DIALOG:
                // From API level 28 the plain syncing text is used. Older releases get the HTML
                // hint text.
                if (Build.VERSION.SDK_INT >= 28) {
                    return Rtu.indeterminedDialog(this, getText(R.string.syncing), null);
                } else {
                    return Rtu.indeterminedDialog(this, Html.fromHtml(getText(R.string.syncing_hint).toString()), null);
                }
            case NEWS_DIALOG:
                return Rtu.dialogBuilder(this, R.string.messages)
                    .setMessage(Html.fromHtml(getString(R.string.new_news)))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.view), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface pIface, int pWhich) {
                            viewNews();
                        }
                    }).setNegativeButton(getString(R.string.dont_view), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface pIface, int w) {
                        }
                    }).create();
            default:
                return null;
        }
    }

    private String mAlias;
    ViewPager mPager;

    /**
     * True once a sync time has been stored, that is, once LAST_SYNCED differs from the UNSYNCED
     * marker. A null Prefs counts as not synced, which covers calls made before PrefsReader's
     * runner has set mPrefs.
     */
    @SuppressWarnings("ConstantConditions")
    public static boolean synced(Prefs p) {
        return p != null && p.getLong(TilesPrefs.LAST_SYNCED) != TilesPrefs.UNSYNCED;
    }

    @SuppressWarnings("ConstantConditions")
    boolean synced() {
        return synced(mPrefs);
    }

    /**
     * Dismisses the syncing dialog only if a sync finished after the dialog was opened, judged by
     * SYNC_CNT having grown beyond mSyncCnt. When mSyncCnt is -1, any count of zero or more
     * passes. Dismissing also lifts the announcement pause set while syncing.
     */
    private void closeSyncingProgress() {
        // dismiss the syncing alert if we were waiting on it
        TilesPrefs p = new TilesPrefs(this);
        if (mSyncCnt < p.getLong(TilesPrefs.SYNC_CNT)) {
            removeDialog(SYNCING_DIALOG);
            AnnouncementTask.CHECKS_PAUSED_WHILE_SYNCING = false;
        }
    }

    /**
     * Formats an epoch time in milliseconds using the device's locale date format and time format,
     * joined by a space.
     */
    private String formatTime(long pTime) {
        java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(this);
        java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(this);
        Date d = new Date(pTime);
        return df.format(d) + " " + tf.format(d);
    }

    /**
     * Only the message and the optional conflicting table and id are used here. LookupTitleTask
     * looks up the tile title and ends by showing REVERT_DIALOG.
     */
    private void promptRevert(String pMsg, String pState,
            long pLocTransSent, Option<Ii<AbstractCheckOutableTable, String>> c) {
        Log.e(TAG, "promptRevert: " + pMsg);

        mToDos.ctxPost(new LookupTitleTask(this, c, pMsg));
    }

    /**
     * Handles only intents that carry a notify id and are not yet marked seen. If ERROR_KEY is
     * present without LOC_TRANS_SENT_KEY, LAST_SYNCED_KEY or STATE_KEY, a plain error dialog is
     * shown and handling stops. A conflict leads to one of three outcomes: nothing for quietly
     * resolvable conflicts, an alert that restarts a foreground sync, or the revert prompt.
     * Without a conflict, a generic notify message is shown if present.
     */
    void displayAnyMessages() {
        Intent intent = getIntent();
        Bundle b = intent.getExtras();

        if (b == null) {
            return;
        }

        // The seen flag stops the same intent from being shown twice, for example when onResume
        // runs again while the intent is unchanged.
        if (!b.containsKey("com.zenrenex.Rtu.notify_id")
                || b.getBoolean("com.zenrenex.Rtu.notify_seen", false)) {
            Log.e(TAG, "displayAnyError. No notification handle");
            return;
        }

        int nid = b.getInt("com.zenrenex.Rtu.notify_id");

        try {
            Option<Conflict> c = Conflict.loadFromIntent(intent);
            String state = "";
            long locTransSent = -1;

            if (b.containsKey(ERROR_KEY)) {
                String shortMsg = b.getString(ERROR_KEY);
                if (!b.containsKey(LOC_TRANS_SENT_KEY)) {
                    Log.e(TAG, "displayAnyMessages. missing loc trans sent");
                    Rtu.errorDialog(this, shortMsg);
                    return;
                }

                locTransSent = b.getLong(LOC_TRANS_SENT_KEY, -1);

                if (!b.containsKey(LAST_SYNCED_KEY)) {
                    Log.e(TAG, "displayAnyMessages. missing last synced");
                    Rtu.errorDialog(this, shortMsg);
                    return;
                }

                if (!b.containsKey(STATE_KEY)) {
                    Log.e(TAG, "displayAnyMessages. missing state");
                    Rtu.errorDialog(this, shortMsg);
                    return;
                }

                state = b.getString(STATE_KEY);
            }
            if (c.hasVal()) {
                if (c.val().type() != Conflict.ConflictType.RESOLVABLE_QUIETLY) {
                    if (c.val().type() == Conflict.ConflictType.RESOLVABLE_ALERTED) {
                        // After the user dismisses the alert, announcement checks are paused again
                        // and a foreground sync is started with retries reset.
                        Rtu.errorDialog(this, Html.fromHtml(c.val().msgTableUuid().val().fst()), new Runnable() {
                            @Override
                            public void run() {
                                AnnouncementTask.CHECKS_PAUSED_WHILE_SYNCING = true;
                                AnnouncementTask.CHECKS_PAUSED_FOR_CONFLICT_NOTIFICATION = false;
                                mPrefs.setBoolean(TilesPrefs.RESET_RETRIES.fst(), true);
                                foregroundSync();
                            }
                        });
                    } else {
                        promptRevert(c.val().msgTableUuid().val().fst(), state, locTransSent, c.val().msgTableUuid().val().snd());
                    }
                }
            } else if (b.containsKey("com.zenrenex.Rtu.notify_msg")) {
                CharSequence title = b.getCharSequence("com.zenrenex.Rtu.notify_dialog_title",
                        getString(R.string.error));
                CharSequence errMsg = b.getCharSequence("com.zenrenex.Rtu.notify_msg");

                AlertDialog.Builder builder = Rtu.dialogBuilder(this, title.toString());

                builder
                        .setMessage(errMsg)
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });

                builder.show();
            }
        } finally {
            // Runs on every path, including the early returns above. The intent is therefore
            // always marked seen and its notification cancelled, whichever dialog was shown.
            b.putBoolean("com.zenrenex.Rtu.notify_seen", true);
            intent.putExtras(b);

            NotificationManager notifyMgr =
                    (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            Log.i(TAG, "cancelling notification. id: " + nid);
            notifyMgr.cancel(nid);
        }
    }

    /**
     * Shows the syncing dialog and records the current SYNC_CNT before the sync starts, so
     * closeSyncingProgress can tell when this sync has completed.
     */
    private void foregroundSync() {
        showDialog(SYNCING_DIALOG);
        mSyncCnt = new TilesPrefs(this).getLong(TilesPrefs.SYNC_CNT);
        SyncStateMachine.foregroundSync(this);
    }

    /**
     * Stays empty until PrefsReader resolves with a non-null install id.
     */
    public Option<String> installId() {
        return mInstallId;
    }

    /**
     * Set when a sync stamp update is wanted. It is cleared only once the label has actually been
     * written, and onResume retries while it is still true.
     */
    private boolean mSyncStampRefreshPending = true;

    /**
     * Queue through which tasks are posted. It is rebuilt from the saved Bundle in onCreate and
     * saved in onSaveInstanceState, and its tracker is paused and resumed along with the activity.
     */
    WorkService.ToDos<MainActivity, ThreadsService> mToDos;

    Handler syncPollerHandler = new Handler();
    /**
     * Polls for sync every SYNC_POLL_TIME_MS while resumed, on releases before API 30. The finally
     * block reschedules the poll even if syncPoll throws. Once resumed is false the poll stops
     * rescheduling, and onPause also removes any pending post.
     */
    Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            if (resumed && Build.VERSION.SDK_INT < 30) {
                try {
                    SyncNowReceiver.syncPoll(MainActivity.this);
                } finally {
                    syncPollerHandler.postDelayed(this, SYNC_POLL_TIME_MS);
                }
            }
        }
    };

    /**
     * Null until PrefsReader's runner sets it. Anything that reads it before then must cope with
     * null, as synced(Prefs) does.
     */
    Prefs mPrefs;
    private MainAdapter mTabAdapter;
    Option<String> mUserId;
    private Option<String> mInstallId = new Option<>();
    private int mStackLevel = 0;
    private TextView mSyncStampLabel;
    /**
     * Notification intents queued by NotifyReceiver and drained in order by
     * displayPendingNotifications.
     */
    private Queue<Intent> mIntents = new LinkedList<>();

    /**
     * Silently asks the server for the latest user and install gen codes. Each code is written
     * only if it is larger than the cached one. When anything was written, the returned runner
     * offers the news dialog. For example, with cached codes 5 and 3 and a payload of (6, 3), only
     * the user row and the user gen code pref are updated, and the user is prompted.
     */
    void pollNews(String pUserId, String pInstallId) {
        // userVisible = false makes it silent
        final AnnouncementTask<Ii<Long, Long>, MainActivity> t =
                new AnnouncementTask<Ii<Long, Long>, MainActivity>(pUserId, pInstallId, false,
                        new AnnouncementTask.AnnouncementHandler<Ii<Long, Long>, MainActivity>() {
                    @Override
                    public DbPopulator.AbstractAnnouncementHandler<Ii<Long, Long>>
                            serverCmd(TilesPrefs pPrefs,
                                      long pUserGenCode, int pProtocol, int pVersion,
                                      String pAnnInstallId, long pLastGenCode, Signer.PrivateKey pKey) {
                        return new DbPopulator.AnnouncementChecker(pUserGenCode, 1, 6,
                                pAnnInstallId, pLastGenCode, pKey);
                    }

                    @Override
                    public Ii<ArrayList<ContentProviderOperation>, Runner<MainActivity>>
                        processPayload(TilesPrefs pPrefs, long pCachedUserNextGenCode,
                                       long pCachedInstallNextGenCode,
                                       Ii<Long, Long> pPayload)
                            throws AnnouncementTask.AnnouncementHandlerException {
                        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

                        try {
                            boolean write = false;

                            long userNextGenCode = pPayload.fst();
                            if (userNextGenCode > pCachedUserNextGenCode) {
                                pPrefs.setLong(TilesPrefs.USER_ANNOUNCEMENT_NEXT_GEN_CODE,
                                        pPayload.fst());

                                ContentValues uv = new ContentValues();
                                uv.put(UsersFullySyncableTable.T.USER_ID.s(), pUserId);
                                uv.put(UsersFullySyncableTable.T.WRITER.s(), pInstallId);
                                uv.put(UsersFullySyncableTable.T.NEXT_GEN_CODE.s(), pPayload.fst());
                                ops.add(ContentProviderOperation.
                                        newUpdate(UsersFullySyncableTable.T.getUri())
                                        .withValues(uv)
                                        .build());
                                write = true;
                            }

                            long installNextGenCode = pPayload.snd();
                            if (installNextGenCode > pCachedInstallNextGenCode) {
                                ContentValues iv = new ContentValues();
                                iv.put(InstallsTable.T.INSTALL_ID.s(), pInstallId);
                                iv.put(InstallsTable.T.USER_ID.s(), pUserId);
                                iv.put(InstallsTable.T.NEXT_GEN_CODE.s(), pPayload.snd());
                                ops.add(ContentProviderOperation.
                                        newUpdate(InstallsTable.T.getUri())
                                        .withValues(iv)
                                        .build());
                                write = true;
                            }
                            // The batch is applied even when it is empty, for example for a
                            // payload of (5, 3) against cached codes of 5 and 3.
                            getContentResolver().applyBatch("com.zenrenex.tiles.Provider", ops);

                            // Recorded on the first successful poll. viewNews passes this flag to
                            // the downloader.
                            if (!pPrefs.getBoolean(TilesPrefs.ANNOUNCEMENTS_POLLED)) {
                                pPrefs.setBoolean(TilesPrefs.ANNOUNCEMENTS_POLLED, true);
                            }

                            // new announcements are waiting, so offer to show them
                            if (write) {
                                return new Ii<>(ops, new Runner<MainActivity>() {
                                    @Override
                                    public void run(MainActivity pCtx) {
                                        showDialog(NEWS_DIALOG);
                                    }
                                });
                            }
                        } catch (OperationApplicationException | RemoteException e) {
                            // Wraps provider failures so AnnouncementTask sees a single exception
                            // type.
                            throw new AnnouncementTask.AnnouncementHandlerException(e);
                        }
                        // A null runner means nothing needs to be shown on the activity.
                        return new Ii<>(ops, null);
                    }
                });

            mToDos.ctxPost(t);
    }

    /**
     * Needs both the user id and the install id, otherwise a toast explains why nothing happens.
     * With both present, it downloads the announcement page and opens it in WebViewActivity with
     * the page's content, mime type and encoding.
     */
    private void viewNews() {
        // mUserId stays null until PrefsReader's runner has run, so null must be checked before
        // hasVal.
        if (mUserId == null || !mUserId.hasVal() || !mInstallId.hasVal()) {
            Rtu.toast(this, getString(R.string.install_id_not_initialised));
            return;
        }

        Rtu.toast(this, getString(R.string.contacting_server));

        final AnnouncementTask<WebPage, MainActivity> t =
                new AnnouncementTask<WebPage, MainActivity>(mUserId.val(), mInstallId.val(), true, new AnnouncementTask.AnnouncementHandler<WebPage, MainActivity>() {
                    @Override
                    public DbPopulator.AbstractAnnouncementHandler<WebPage>
                    serverCmd(TilesPrefs pPrefs, long pUserGenCode, int pProtocol, int pVersion, String pAnnInstallId, long pLastGenCode, Signer.PrivateKey pKey) {
                        return new DbPopulator.AnnouncementDownloader(pPrefs.getBoolean(TilesPrefs.ANNOUNCEMENTS_POLLED),
                                pUserGenCode, 1, 6,
                                pAnnInstallId, pLastGenCode, pKey);
                    }

                    @Override
                    public Ii<ArrayList<ContentProviderOperation>, Runner<MainActivity>>
                        processPayload(TilesPrefs _p, long pUserNextGenCode,
                            long pInstallNextGenCode, final WebPage pPage)
                                throws AnnouncementTask.AnnouncementHandlerException {
                        // No database changes are made here. Only the runner that opens the page
                        // is returned.
                        return new Ii<>(new ArrayList<ContentProviderOperation>(), new Runner<MainActivity>() {
                            @Override
                            public void run(MainActivity pCtx) {
                                Intent i = new Intent(MainActivity.this, WebViewActivity.class);

                                i.putExtra(ViewFragment.HTML_PARAM, pPage.content());
                                i.putExtra(ViewFragment.MIME_PARAM, pPage.mimeString());
                                i.putExtra(ViewFragment.ENCODING_PARAM, pPage.encodingName());

                                startActivity(i);
                            }
                        });
                    }
                });

        mToDos.ctxPost(t);
    }

    /**
     * Order matters in this method. The action bar feature must be requested before super.onCreate
     * and setContentView, and mToDos must exist before PrefsReader is posted. PrefsReader's
     * promise then either settles the install id or, for an unregistered user, notifies progress,
     * which opens sign-up on a fresh start.
     */
    @Override
    protected void onCreate(final Bundle pBun) {
        Features.init();
        STOP_THUMBS = false;
        Log.i(TAG, "Creating MainActivity. bundle: " + pBun);

        DbPopulator.RemoteLog.setVersion(this);

        Window w = getWindow();
        // requestFeature must run before any content is set, otherwise Android throws.
        w.requestFeature(Window.FEATURE_ACTION_BAR);

        super.onCreate(pBun);

        SyncStateMachine.sync(this, false);

        CRenderEngine.startProfiling();

        mToDos = ThreadsService.getThreadsServiceToDos(this, pBun);

        if (pBun != null) {
            // Restores the SYNC_CNT captured before a restart, so a syncing dialog that was open
            // can still be closed.
            mSyncCnt = pBun.getLong(SYNC_CNT_KEY, -1);
        }

        setContentView(R.layout.main_activity);

        mSyncStampLabel = findViewById(R.id.synctime);
        mTabAdapter = new MainAdapter(getSupportFragmentManager());
        mPager = findViewById(R.id.all_thumbs);
        mPager.setAdapter(mTabAdapter);



        if (w.hasFeature(Window.FEATURE_ACTION_BAR)) {
            Log.i(TAG, "has action bar");
        }

        final ActionBar actionBar = getActionBar();
        // Specify that tabs should be displayed in the action bar.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Create a tab listener that is called when the user changes tabs.
        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                // show the given tab
                mPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        };
        actionBar.addTab(
                actionBar.newTab()
                        .setIcon(R.drawable.ic_format_paint_white_36dp)
                        .setTabListener(tabListener));
        actionBar.addTab(
                actionBar.newTab()
                        .setIcon(R.drawable.ic_public_white_36dp)
                        .setTabListener(tabListener));

        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int pPosition) {
                getActionBar().setSelectedNavigationItem(pPosition);
            }
        });

        // PrefsReader resolves this with the install id. Menu actions chain on it so that they
        // wait until the prefs are loaded.
        mReady = new DeferredObject<>();
        PrefsReader<MainActivity> r = new PrefsReader<>(mReady);

        mToDos.ctxPost(r);
        r.promise()
            .then(new DoneCallback<String>() {
                @Override
                public void onDone(String pInstallId) {
                    refreshSyncStamp();
                    if (pInstallId != null) {
                        mInstallId = new Option<>(pInstallId);
                    } else {
                         Log.e(MainActivity.TAG, "InstallId is null. That should not happen");
                    }
                }
            }, new FailCallback<Void>() {
                @Override
                public void onFail(Void r) {
                    // if this fails then bad things are afoot. Alert handler should have
                    // been invoked already
                }
            }, new ProgressCallback<Void>() {
                // Progress is notified only for an unregistered user. AuthenticatorActivity opens
                // only on a fresh start (no saved Bundle) without a completed sync, so a restart
                // after rotation does not launch it a second time.
                @Override
                public void onProgress(Void progress) {
                    if (pBun == null && !synced()) {
                        Log.i(TAG, "launching AuthenticatorActivity. from scratch");
                        Intent authIntent = new Intent(MainActivity.this, AuthenticatorActivity.class);
                        authIntent.putExtra(AuthenticatorFragment.NEW_ACCOUNT, true);
                        authIntent.putExtra(ViewFragment.URL_PARAM, getString(R.string.viewer_url_root, "?hide=dp_header&top=gdpr_content#gdpr"));
                        startActivityForResult(authIntent, LOGGED_IN);
                    }
                }
            });

        // Opened from a publish notification, so the published tab is shown and its list reloaded.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(ON_PUBLISH)) {
            refresh(Availability.PUBLISHED);
            SyncCompletionStateMachine.clearShared(this);
        }

        ctx = new Option<>(this);
    }

    private DeferredObject<String, Void, Void> mReady;

    @Override
    protected void onNewIntent(Intent pIntent) {
        // Replaces the stored intent so that displayAnyMessages reads the new one in onResume.
        // Unlike onCreate, sign-up is offered again whenever no sync has completed, with no
        // saved-state check.
        setIntent(pIntent);
        // the "published" notification tapped while this activity is on top
        if (pIntent.getExtras() != null && pIntent.getExtras().containsKey(ON_PUBLISH)) {
            refresh(Availability.PUBLISHED);
        }

        if (!synced()) {
            Log.i(TAG, "launching AuthenticatorActivity. user has validated email");
            Intent authIntent = new Intent(MainActivity.this, AuthenticatorActivity.class);
            authIntent.putExtra(AuthenticatorFragment.NEW_ACCOUNT, true);
            authIntent.putExtra(ViewFragment.URL_PARAM,
                    getString(R.string.viewer_url_root, "?hide=dp_header&top=gdpr_content#gdpr"));
            startActivityForResult(authIntent, LOGGED_IN);
        }
    }

    /**
     * Posts a task whose only work is to hand back pAfterCreate, so the runner is applied to the
     * activity through the task queue.
     */
    protected void createNewPic(Runner<MainActivity> pAfterCreate) {
        mToDos.ctxPost(new AfterCreateTask(pAfterCreate));
    }

    @Override
    protected void onDestroy() {
        mTabAdapter = null;
        // Clears ctx only if no newer instance has already replaced it.
        if (ctx.hasVal() && ctx.val() == this) {
            ctx = new Option<>();
        }

        CRenderEngine.stopProfiling();

        super.onDestroy();
    }

    /**
     * Updates the label only while resumed and once the prefs are loaded. Otherwise the pending
     * flag is left as it was, so onResume can try again.
     */
    private void refreshSyncStamp() {
        if (resumed && mPrefs != null) {
            long t = mPrefs.getLong(TilesPrefs.LAST_SYNCED);

            mSyncStampLabel.setText(getString(R.string.sync_timestamp_label, formatTime(t)));
            mSyncStampRefreshPending = false;
        }
    }

    @Override
    protected void onPause() {
        // Clearing resumed first also stops syncRunnable from rescheduling itself.
        resumed = false;
        syncPollerHandler.removeCallbacks(syncRunnable);
        mToDos.getTracker().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mToDos.getTracker().onResume();
        if (Build.VERSION.SDK_INT < 30) {
            // Posts with no delay, so the first poll runs right after resuming.
            syncPollerHandler.postDelayed(syncRunnable, 0);
        }
        resumed = true;

        // if we try back after a sync and the dialog is still showing,
        // we dismiss the progress dialog
        closeSyncingProgress();
        displayPendingNotifications();

        if (mSyncStampRefreshPending) {
            refreshSyncStamp();
        }
    }

    /**
     * -1 means no syncing dialog is waiting. The value is saved under SYNC_CNT_KEY across
     * restarts.
     */
    private long mSyncCnt = -1;
    private static final String SYNC_CNT_KEY = TAG + ".discarding";
    @Override
    protected void onSaveInstanceState(Bundle pBun) {
        super.onSaveInstanceState(pBun);
        pBun.putLong(SYNC_CNT_KEY, mSyncCnt);

        mToDos.save(pBun);
    }

    /**
     * In ctxWork, reads the user and install ids and builds the User. It returns a runner that
     * sets the prefs on the activity, loads the alias, tells the thumbnail fragments to reload,
     * may poll news, and resolves the promise with the install id. A bad key rejects the promise
     * and shows an error. An unregistered user only notifies progress and leaves the promise
     * pending, so a later PrefsReader can reuse it.
     */
    private static class PrefsReader<A extends MainActivity> extends CtxTask<A, ThreadsService> implements Promiser<String, Void, Void> {
        private DeferredObject<String, Void, Void> mDef;

        public PrefsReader(DeferredObject<String, Void, Void> pDef) {
            mDef = pDef;
        }

        @Override
        public Runner<A> ctxWork(WorkService<ThreadsService> pServiceable) {
            Prefs p = new TilesPrefs(pServiceable);

            Runner<A> r = null;
            try {
                User u = new User(pServiceable);
                final String userId = p.getString(TilesPrefs.UUID);
                final String installId = p.getString(TilesPrefs.INSTALL_ID);
                final boolean installIdSynced = p.contains(TilesPrefs.INSTALL_ID.fst());
                r = new Runner<A>() {
                    @Override
                    public void run(A pCtx) {
                        pCtx.mPrefs = p;
                        // Writes the install id back under its key only when that key is absent.
                        if (!pCtx.mPrefs.contains(TilesPrefs.INSTALL_ID.fst())) {
                            pCtx.mPrefs.setString(TilesPrefs.INSTALL_ID.fst(), installId);
                        }
                        pCtx.mUserId = new Option<>(userId);
                        pCtx.mToDos.ctxPost(new LoadUserTask<Void>(pCtx.mUserId.val(), new Option<Deferred<Void, Void, Void>>(), null));

                        for (int i = 0; i < pCtx.mPager.getChildCount(); i++) {
                            Intent reloadIntent = new Intent(ThumbFragment.RELOAD_INTENT);
                            reloadIntent.putExtra(ThumbFragment.INSTALL_ID, installId);
                            LocalBroadcastManager.getInstance(pCtx).sendBroadcast(reloadIntent);
                        }
                        long now = SystemClock.elapsedRealtime();
                        long lastCheck = p.getLong(TilesPrefs.LAST_ANNOUNCEMENT_CHECK_MS);
                        // Polls when synced, with no pause set and at least a day since the last
                        // check. Because && binds tighter than ||, a stored time later than now
                        // also polls on its own, which happens after a reboot since
                        // elapsedRealtime restarts from zero. For example, with now at 100,000,000
                        // and a last check of 10,000,000, the threshold is 13,600,000, so it
                        // polls.
                        if (synced(p)
                                && !AnnouncementTask.CHECKS_PAUSED_FOR_CONFLICT_NOTIFICATION
                                && !AnnouncementTask.CHECKS_PAUSED_WHILE_SYNCING
                                && lastCheck <= now - DAY_MS
                                || lastCheck > now) {
                            pCtx.pollNews(userId, installId);
                        }

                        // Resolves only after all the activity state above has been set, so
                        // callbacks chained on mReady see mPrefs and mUserId.
                        mDef.resolve(installId);
                    }
                };
            } catch (ParseException e) {
                mDef.reject(null);
                Log.e(TAG, e);
                r = Rtu.workError(TAG, R.string.failed_to_init_user_bad_key);
            } catch (User.UnregisteredException e) {
                Log.i(TAG, e);
                // Leaves the promise pending. The progress callback in onCreate decides whether to
                // open sign-up.
                mDef.notify(null);
            }

            return r;
        }

        @Override
        public void close() throws Exception {
            throw new UnsupportedOperationException();
        }

        @Override
        public Promise<String, Void, Void> promise() {
            return mDef;
        }
    }

    /**
     * Performs no background work and simply returns the runner it was given.
     */
    public static class AfterCreateTask extends CtxTask<MainActivity, ThreadsService> {
        private Runner<MainActivity> mAndThen;

        public AfterCreateTask(Runner<MainActivity> pAndThen) {
            mAndThen = pAndThen;
        }

        @Override
        public Runner<MainActivity> ctxWork(WorkService<ThreadsService> pServiceable) {
            return mAndThen;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu pMenu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity, pMenu);
        return true;
    }

    /**
     * Only the first result is examined, which is READ_EXTERNAL_STORAGE in the request made from
     * the backup item. A grant opens the backup chooser. A denial shows an explanation, with the
     * message chosen by whether a rationale should still be shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (grantResults.length <= 0) {
            return;
        }
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchDbBackup();
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user.
                AlertDialog.Builder builder = Rtu.dialogBuilder(this, R.string.explain_storage_not_granted);
                builder.setMessage(R.string.no_permission_granted);

                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {}});
                builder.show();
            } else {
                // Explain that backup is not possible.

                AlertDialog.Builder builder = Rtu.dialogBuilder(this, R.string.explain_storage_not_granted);
                builder.setMessage(Html.fromHtml(getString(R.string.no_permission_requested_or_granted)));
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {}});
                builder.show();
            }
        }
    }
    /**
     * Opens FileChooser at the external storage root. The chosen RESULT_PATH comes back under
     * REQUEST_BACKUP_MENU.
     */
    private void launchDbBackup() {
        Intent intent = new Intent(this, FileChooser.class);
        // Set the initial directory to be the external storage directory
        intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().toString());

        intent.putExtra("SELECTION_MODE", 0);
        intent.putExtra("TITLE", getString(R.string.select_dest));
        startActivityForResult(intent, REQUEST_BACKUP_MENU);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        switch (pItem.getItemId()) {
            case R.id.backup:
                // Permission is requested only when both permissions are missing. If either one is
                // granted, the chooser opens at once.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_EXTERNAL_STORAGE);

                } else {
                    launchDbBackup();
                }


                return true;
            case R.id.request_sync:
                // mUserId becomes non-null in the same runner that sets mPrefs, so mPrefs can be
                // used here.
                if (mUserId != null) {
                    mPrefs.setBoolean(TilesPrefs.RESET_RETRIES.fst(), true);
                    SyncStateMachine.backgroundSync(this, true);
                    Rtu.toast(this, getString(R.string.sync_started));
                } else {
                    Rtu.errorDialog(this, R.string.partial_install);
                }
                return true;
            case R.id.user_settings:
                // the alias may have to be reloaded before the settings are opened
                mReady.then(new DonePipe<String, String, Void, Void>() {
                    @Override
                    public Deferred<String, Void, Void> pipeDone(final String pInstallId) {
                        final DeferredObject<String, Void, Void> o = new DeferredObject<>();
                        if (!userReloadRequired || !mUserId.hasVal()) {
                            if (!mUserId.hasVal()) {
                                Log.e(TAG, "mUserId has not been initialised when attempting to open user settings dialog");
                            }
                            o.resolve(pInstallId);
                        } else {
                            mToDos.ctxPost(new LoadUserTask<>(mUserId.val(), new Option<>(o), pInstallId));
                        }
                        return o;
                    }
                }).then(new DoneCallback<String>() {
                    @Override
                    public void onDone(String pInstallId) {
                        Intent i = new Intent(MainActivity.this, MainPreferenceActivity.class);
                        i.putExtra(MainPreferenceActivity.ALIAS, mAlias);
                        startActivityForResult(i, USER_SETTINGS);
                    }
                });

                return true;
            case R.id.news:
                viewNews();

                return true;
            case R.id.new_pic:
                // Waits for mReady, then removes any orientation dialog already shown under the
                // same tag before showing a new one.
                mReady.then(new DoneCallback<String>() {
                    @Override
                    public void onDone(String pInstallId) {
                        if (mUserId != null) {
                            android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            Fragment prev = getSupportFragmentManager().findFragmentByTag(ORIENTATION_TAG);
                            if (prev != null) {
                                ft.remove(prev);
                            }
                            ft.addToBackStack(null);

                            OrientationDialogFragment newFragment = new OrientationDialogFragment();

                            // Show the dialog.
                            newFragment.show(ft, ORIENTATION_TAG);
                        } else {
                            Log.i(TAG, "onOptionsItemSelected. user id not yet initialised");
                        }
                    }
                });

                return true;
            case R.id.data_protection:
                // Each of these three cases opens a page under viewer_url_root in a browser, and
                // shows a toast if no activity handles the VIEW intent.
                Intent i = new Intent(Intent.ACTION_VIEW);

                i.setData(Uri.parse(getString(R.string.viewer_url_root, "#gdpr")));

                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Rtu.toast(this, getString(R.string.no_browser_data));
                }

                return true;
            case R.id.attribution:
                 // Reuses the variable declared in the data_protection case, because all switch
                 // cases share one scope.
                 i = new Intent(Intent.ACTION_VIEW);

                i.setData(Uri.parse(getString(R.string.viewer_url_root, "#attribution")));

                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Rtu.toast(this, getString(R.string.no_browser));
                }

                return true;
            case R.id.search_tiles:
                i = new Intent(Intent.ACTION_VIEW);

                i.setData(Uri.parse(getString(R.string.viewer_url_root, "?jqm=q#search_button")));

                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Rtu.toast(this, getString(R.string.no_browser));
                }

                return true;
            default:
                return super.onOptionsItemSelected(pItem);
        }
    }

    public void setAlias(String pAlias) {
        mAlias = pAlias;
    }

    @Override
    protected void onActivityResult(int pRequestCode, final int pResultCode, final Intent pData) {
        super.onActivityResult(pRequestCode, pResultCode, pData);

        // Result codes other than OK and CANCELED are ignored.
        switch (pResultCode) {
            case Activity.RESULT_OK:
                switch (pRequestCode) {
                    case EDITOR:
                        // The editor returns an index into IDX_2_AVAILABILITY, so pData must carry
                        // that extra.
                        refresh(Availability.IDX_2_AVAILABILITY[pData.getExtras().getInt(EditorActivity.AVAILABILITY)]);

                        break;
                    case LOGGED_IN:
                        Log.i(TAG, "Back from AuthenticatorActivity");
                        // A promise that has been resolved or rejected cannot settle again, so a
                        // fresh one is made. A still-pending promise, from the unregistered case,
                        // is reused so that callbacks already chained on it fire now.
                        if (!mReady.isPending()) {
                            mReady = new DeferredObject<>();
                        }
                        PrefsReader<MainActivity> r = new PrefsReader<>(mReady);
                        mToDos.ctxPost(r);
                        r.promise().then(new DoneCallback<String>() {
                            @Override
                            public void onDone(String pId) {
                                if (pId == null) {
                                    Log.e(TAG, "InstallId is null after login");
                                    Rtu.errorDialog(MainActivity.this, R.string.install_id_not_initialised);
                                } else {
                                    mInstallId = new Option<>(pId);
                                    foregroundSync();
                                }
                            }
                        }, new FailCallback<Void>() {
                            @Override
                            public void onFail(Void r) {
                                // if this fails then bad things are afoot. Alert handler should have
                                // been invoked already
                            }
                        }, new ProgressCallback<Void>() {
                            @Override
                            public void onProgress(Void _r) {
                            }
                        });
                        break;
                    case USER_SETTINGS:
                        if (mUserId.hasVal() && mInstallId.hasVal()) {
                            // Sends both the old alias and the one returned by the settings
                            // screen.
                            mToDos.ctxPost(new SetUserAliasTask(mUserId.val(), mInstallId.val(), mAlias, pData.getStringExtra(MainPreferenceActivity.ALIAS)));
                        } else {
                            Rtu.errorDialog(this, R.string.unable_to_save_alias);
                        }

                        break;
                    case REQUEST_BACKUP_MENU:
                        Log.i(TAG, "sent stop start");
                        // Thumbnail work is signalled to stop before CopierTask closes the
                        // database helper and copies the file.
                        STOP_THUMBS = true;
                        for (int i = 0; i < mPager.getChildCount(); i++) {
                            Intent stop = new Intent(ThumbFragment.STOP_INTENT);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(stop);
                        }
                        Log.i(TAG, "sent stop end");

                        File from = this.getDatabasePath("tiles.db");
                        // Forces a db extension on the path the chooser returned.
                        File to = Rtu.setExtension(new File(pData.getExtras().getString("RESULT_PATH")), "db");

                        Rtu.copyConfirm(this, mToDos,
                                new CopierTask(Provider.getHelper(), from, to), to);

                        Log.i(TAG, "copied db");

                        break;
                    default:
                        Log.a(TAG, "unrecognised requestCode %d", pRequestCode);
                        break;
                }
                break;
            case Activity.RESULT_CANCELED:
                if (pRequestCode == LOGGED_IN) {
                    Log.e(TAG, "finishing MainActivity as AuthenticatorActivity cancelled. " +
                    "User probably hit the back button while the AuthenticatorActivity was open");
                    // Finishes this activity, because it cannot be used without a signed-in user.
                    finish();
                }
                break;
        }
    }

    @Override
    public void onOrientationSelected(int orientation) {
        // mUserId must already be set, otherwise an error dialog is shown instead of opening the
        // editor.
        if (mUserId.hasVal()) {
            Intent i = new Intent(this, EditorActivity.class);

            i.putExtra(EditorActivity.USER_ID, mUserId.val());
            i.putExtra(EditorActivity.ORIENTATION, orientation);

            startActivityForResult(i, EDITOR);
        } else {
            Rtu.errorDialog(this, R.string.unable_to_start_editing);
        }
    }

    @Override
    public Promise<Boolean, Void, Void> onDelete(final String pInstallId, final String pPicId, final String pTileId) {
        // The returned promise belongs to the Deleter. It is cancelled by back, an outside tap or
        // the negative button, and posted by the positive button. The local-delete option posts a
        // different task and leaves del untouched.
        final Deleter del = new Deleter<>(pInstallId, pPicId, pTileId);
        AlertDialog.Builder b = Rtu.dialogBuilder(this, R.string.delete_tile);
        b.setMessage(getString(R.string.delete_tile_confirm))
        .setCancelable(true)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                del.cancel();
            }
        }).setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mToDos.ctxPost(del);
            }
        }).setNegativeButton(getString(R.string.dont_delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                del.cancel();
            }
        });

        if (Features.LOCAL_DEL.isEnabled()) {
            b.setNeutralButton(getString(R.string.local_delete), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mToDos.ctxPost(new LocalDelTileTask(MainActivity.this, pTileId));
                }
            });
        }

        b.show();

        return del.promise();
    }

    @Override
    public Promise<Boolean, Void, Void>
            onRetract(final String pInstallId, final String pPicId,
                      final String pTileId, final String pPubId, final String pTitle) {
        final DeferredSharer share = new DeferredSharer<>(pInstallId, pPicId, pTileId, pPubId, pTitle);
        Rtu.dialogBuilder(this, R.string.retract_tile)
        .setMessage(getString(R.string.retract_explanation, pTitle))
        .setCancelable(true)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface pIface) {
                share.cancel();
            }
        }).setPositiveButton(getString(R.string.retract), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mToDos.ctxPost(share);
            }
        }).setNegativeButton(getString(R.string.dont_retract), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                share.cancel();
            }
        }).show();
        // the point of this CB is to avoid having to pass a Runner in the post.
        return share.promise().then(new DoneFilter<Boolean, Boolean>() {
            // Switches to the unpublished tab when the retraction reports true, and passes the
            // value through unchanged.
            @Override
            public Boolean filterDone(Boolean pDone) {

                if (pDone) {
                    refresh(Availability.UNPUBLISHED);
                }

                return pDone;
            }
        });
    }

    /**
     * Shows the tab for the given availability and broadcasts TILE_ADDED_TO_TOP so the lists
     * reload.
     */
    private void refresh(Availability a) {
        mPager.setCurrentItem(a.idx());

        // this refreshes the list of thumbs for new pics
        Intent broadcast = new Intent(WipFragment.TILE_ADDED_TO_TOP);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Builds the fragment for each page from its Availability. NUM_TABS must match the two tabs
     * added in onCreate. An index without a matching case yields null.
     */
    private static class MainAdapter extends FragmentPagerAdapter {
        private static final int NUM_TABS = 2;
        private static final int WIP_TAB_POS = Availability.UNPUBLISHED.idx();
        private static final int PUB_TAB_POS = Availability.PUBLISHED.idx();

        public MainAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Availability a = Availability.IDX_2_AVAILABILITY[position];
            switch (a) {
                case UNPUBLISHED:
                    return WipFragment.newInstance();
                case PUBLISHED:
                    return PublishedFragment.newInstance();
                default:
                    Log.e(TAG, "unrecognised idx: " + position);
                    return null;
            }
        }

        @Override
        public int getCount() {
            return NUM_TABS;
        }
    }

    /**
     * Captures the prefs and resolver when constructed, moves the tile under a new key in a single
     * commit, and always ends the ops. Failures are only logged. The runner still sets
     * RESET_RETRIES, notifies any changed URIs and starts a foreground sync.
     */
    private static class ChangeTileKeyTask extends CtxTask<MainActivity, ThreadsService> {
        private final Prefs mPrefs;
        private final ContentResolver mRes;
        private final String mTileId;

        public ChangeTileKeyTask(MainActivity pCtx, String pTileId) {
            mPrefs = pCtx.mPrefs;
            mRes = pCtx.getContentResolver();
            mTileId = pTileId;
        }

        @Override
        public Runner<MainActivity> ctxWork(WorkService<ThreadsService> pServiceable) {
            TileManagementOps move = null;

            try {
                move = new TileManagementOps(mRes, mTileId);
                move.move(mPrefs);

                move.commit();
            } catch (InvalidDbStateException | RemoteException | OperationApplicationException e) {
                Log.e(TAG, e);
            } finally {
                if (move != null) move.end();
            }

            // If the ops could not be created, there is nothing to notify.
            List<Uri> toNotify = move == null ? Collections.<Uri>emptyList() : move.toNotify();

            return new Runner<MainActivity>() {
                @Override
                public void run(MainActivity pCtx) {
                    pCtx.mPrefs.setBoolean(TilesPrefs.RESET_RETRIES.fst(), true);
                    for (Uri u : toNotify) {
                        Log.i(TAG, "ChangeTileKeyTask. notifying for " + u);
                        pCtx.getContentResolver().notifyChange(u, null, true);
                    }
                    SyncStateMachine.foregroundSync(pCtx);
                }
            };
        }
    }

    /**
     * Closes the database helper, then copies the file. On failure the runner shows the error and
     * finishes the activity straight away. On success it finishes the activity once the user
     * presses OK.
     */
    private static class CopierTask extends CtxTask<MainActivity, ThreadsService> {
        private final File mFrom;
        private final File mTo;
        private final DatabaseHelper mHelper;

        public CopierTask(DatabaseHelper pProv, File pFrom, File pTo) {
            mHelper = pProv;
            mFrom = pFrom;
            mTo = pTo;
        }

        @Override
        public Runner<MainActivity> ctxWork(WorkService<ThreadsService> pServiceable) {
            try {
                mHelper.close();
                Rtu.copyFile(mFrom, mTo);
            } catch (final Throwable e) {
                Log.e(TAG, e, "exception on close");
                return new Runner<MainActivity>() {
                    @Override
                    public void run(MainActivity pCtx) {
                        Rtu.errorDialog(pCtx, pCtx.getString(R.string.db_export_failed, e.getLocalizedMessage()));
                        pCtx.finish();
                    }
                };
            }
            return new Runner<MainActivity>() {
                @Override
                public void run(final MainActivity pCtx) {
                    Rtu.dialogBuilder(pCtx, R.string.backup_records)
                            .setCancelable(false)
                            .setMessage(R.string.db_export_succeeded)
                            .setNeutralButton(pCtx.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int arg1) {
                                    pCtx.finish();
                                }})
                            .show();
                }
            };
        }
    }

    /**
     * Looks up the alias for a user id, which stays empty if there is no matching row. The runner
     * stores the alias, clears userReloadRequired, and resolves the optional deferred with mVal.
     */
    public static class LoadUserTask<T> extends CtxTask<MainActivity, ThreadsService> {
        private final String mUserId;
        private final Option<Deferred<T, Void, Void>> mDeferred;
        private final T mVal;

        public LoadUserTask(String pUserId, Option<Deferred<T, Void, Void>> pOptDeferred, T pVal) {
            mUserId = pUserId;
            mDeferred = pOptDeferred;
            mVal = pVal;
         }

        @Override
        public Runner<MainActivity> ctxWork(WorkService<ThreadsService> pServiceable) {
            ContentResolver res = pServiceable.getContentResolver();
            String alias = "";

            Cursor c = null;
            try {
                c = res.query(UsersTable.T.getUri(), new String[] {UsersTable.T.ALIAS.s()},
                        UsersTable.T.USER_ID + "=?", new String[]{mUserId}, null);
                if (c.moveToFirst()) {
                    alias = c.getString(c.getColumnIndex(UsersTable.T.ALIAS.s()));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            final String userAlias = alias;
            return new Runner<MainActivity>() {
                @Override
                public void run(MainActivity pCtx) {
                    MainActivity.userReloadRequired = false;
                    pCtx.mAlias = userAlias;

                    if (mDeferred.hasVal()) {
                        mDeferred.val().resolve(mVal);
                    }
                }
            };
        }
    }

    /**
     * Queues every received intent on the current activity, or drops it if no activity is
     * registered. The intent is shown immediately only while resumed. Otherwise onResume drains
     * the queue.
     */
    public static class NotifyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context pCtx, Intent pData) {
            if (MainActivity.ctx.hasVal()) {
                MainActivity act = MainActivity.ctx.val();
                act.mIntents.add(pData);
                if (resumed) {
                    act.displayPendingNotifications();
                }
            }
        }
    }

    /**
     * After a sync, closes the syncing dialog if resumed, marks the stamp as stale and tries to
     * refresh it. refreshSyncStamp clears the stale flag only while resumed. The user is always
     * flagged for reload.
     */
    public static class SyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context pCtx, Intent pData) {
            if (ctx.hasVal()) {
                MainActivity act = MainActivity.ctx.val();
                if (resumed) {
                    act.closeSyncingProgress();
                }
                act.mSyncStampRefreshPending = true;

                act.refreshSyncStamp();
            } else {
                if (resumed) {
                    Log.e(TAG, "MainActivity cannot be resumed, but not have initialised ctx");
                }
            }
            userReloadRequired = true;
        }
    }

    /**
     * Looks up the conflicting tile's title by id, giving null if there is no id or no row. It
     * then shows REVERT_DIALOG with the message, the tile id and the title. A null message is
     * replaced by the no_msg string.
     */
    private static class LookupTitleTask extends CtxTask<MainActivity, ThreadsService> {
        private final String mTileId;
        private final String mMsg;
        private final Prefs mPrefs;
        private final ContentResolver mRes;

        public LookupTitleTask(MainActivity pCtx, Option<Ii<AbstractCheckOutableTable, String>> c, String pMsg) {
            mRes = pCtx.getContentResolver();

            if (c.hasVal()) {
                mTileId = c.val().snd();
            } else {
                mTileId = null;
            }
            if (pMsg == null) {
                mMsg = pCtx.getString(R.string.no_msg);
            } else {
                mMsg = pMsg;
            }
            mPrefs = pCtx.mPrefs;
        }

        @Override
        public Runner<MainActivity> ctxWork(WorkService<ThreadsService> pServiceable) {
            Cursor cursor = null;

            String title = null;
            try {
                if (mTileId != null) {

                    cursor = mRes.query(TilesTable.T.getUri(),
                            new String[]{TilesTable.T.TITLE.s()},
                            TilesTable.T.TILE_ID + "=?",
                            new String[]{mTileId}, null);

                    if (cursor.moveToFirst()) {
                        int titleIdx = cursor.getColumnIndex(TilesTable.T.TITLE.s());
                        title = cursor.getString(titleIdx);
                    }
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            final String conflictingTileTitle = title;
            return new Runner<MainActivity>() {
                @Override
                public void run(MainActivity pCtx) {
                    Bundle b = new Bundle();
                    b.putString(MainActivity.MSG_KEY, mMsg);
                    b.putString(MainActivity.CONFLICT_UUID_KEY, mTileId);
                    b.putString(MainActivity.PROBLEM_TILE_TITLE, conflictingTileTitle);

                    // The dialog is shown on the activity the result is delivered to.
                    pCtx.showDialog(REVERT_DIALOG, b);
                }
            };
        }
    }
}
