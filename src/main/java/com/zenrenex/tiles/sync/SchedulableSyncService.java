/*
 * Runs one sync pass as a job for the account whose name equals the stored UUID preference.
 * onStartJob finds that account, and an AsyncTask builds a SyncStateMachine over the SYNCABLE
 * tables, then calls profileInit, mod and profileSite in the background. If mod invokes its
 * callback, more work remains: the task broadcasts to KickOffSync and the job asks to be
 * rescheduled. Otherwise the pass is marked complete. onStopJob broadcasts STOP_SYNC locally and
 * requests a reschedule unless the pass completed.
 */
package com.zenrenex.tiles.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.zenrenex.serialise.EncodeException;
import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.tiles.Features;
import com.zenrenex.tiles.TilesPrefs;
import com.zenrenex.tiles.User;
import com.zenrenex.tiles.tables.AbstractSyncableTable;
import com.zenrenex.tiles.tables.InstallsTable;
import com.zenrenex.tiles.tables.LocksTable;
import com.zenrenex.tiles.tables.PicColsTable;
import com.zenrenex.tiles.tables.PicsTable;
import com.zenrenex.tiles.tables.PubsTable;
import com.zenrenex.tiles.tables.StrokeColsTable;
import com.zenrenex.tiles.tables.StrokeObsTable;
import com.zenrenex.tiles.tables.StrokesTable;
import com.zenrenex.tiles.tables.SyncOriginTable;
import com.zenrenex.tiles.tables.ThumbnailsTable;
import com.zenrenex.tiles.tables.TilesTable;
import com.zenrenex.tiles.tables.UsersFullySyncableTable;
import com.zenrenex.tiles.tables.UsersTable;
import com.zenrenex.util.Log;
import com.zenrenex.util.Option;
import com.zenrenex.util.Rtu;

import java.util.ArrayList;
import java.util.List;

public class SchedulableSyncService extends JobService {

    private static final String TAG = SchedulableSyncService.class.getName();
    /**
     * This is set to true only when a pass ends with nothing left to do, and onStopJob reads it to
     * decide on rescheduling.
     */
    private boolean mCompleted;
    /**
     * A static table list shared by every job, filled once when the class loads and handed to each
     * SyncStateMachine in this order.
     */
    private final static List<AbstractSyncableTable> SYNCABLE = new ArrayList<AbstractSyncableTable>();
    static {
        SYNCABLE.add(SyncOriginTable.T);
        SYNCABLE.add(LocksTable.T);
        SYNCABLE.add(InstallsTable.T);
        SYNCABLE.add(PicColsTable.T);
        SYNCABLE.add(PicsTable.T);
        SYNCABLE.add(UsersTable.T);
        SYNCABLE.add(UsersFullySyncableTable.T);
        SYNCABLE.add(StrokeColsTable.T);
        SYNCABLE.add(StrokeObsTable.T);
        SYNCABLE.add(StrokesTable.T);
        SYNCABLE.add(TilesTable.T);
        SYNCABLE.add(ThumbnailsTable.T);
        SYNCABLE.add(PubsTable.T);
    }

    public SchedulableSyncService() {
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Features.init();
        mCompleted = false;
        final AccountManager accountManager = AccountManager.get(getApplicationContext());
        // sync op
        Account[] accounts = accountManager.getAccountsByType("com.zenrenex.tiles");
        Option<Account> foundAccount = new Option<Account>();
        for(Account account : accounts) {
            // An account matches when its name equals the stored UUID preference, and the first
            // match wins.
            if(Rtu.safeEq(account.name, new TilesPrefs(getApplicationContext()).getString(TilesPrefs.UUID))) {
               foundAccount = new Option<Account>(account);
               break;
            }
        }

        if(foundAccount.hasVal()) {
            final Account ACCOUNT = foundAccount.val();
            // This anonymous AsyncTask owns the state machine and the flag that says more work
            // remains.
            new AsyncTask<Void, Void, Boolean>() {

                private boolean mMoreToDo = false;

                private SyncStateMachine mSm;

                {
                    Context context = getApplicationContext();
                    TilesPrefs prefs = new TilesPrefs(context);
                    String instId = prefs.getString(TilesPrefs.INSTALL_ID);
                    try {
                        mSm = new SyncStateMachine(SyncStateMachine.POLL,
                                context, accountManager, ACCOUNT, SYNCABLE, new User(context, prefs), instId);
                    } catch (SerialiseException e) {
                        Log.e(TAG, e);
                    } catch (User.UnregisteredException e) {
                        Log.e(TAG, e);
                    }
                }

                @Override
                protected void onPostExecute(Boolean complete) {
                    // complete true calls jobFinished without rescheduling, and false asks the
                    // scheduler to run the job again.
                    jobFinished(params, !complete);
                }

                @Override
                protected Boolean doInBackground(Void... nothings) {
                    // With no state machine, the task reports completion so the job is not
                    // rescheduled.
                    if(mSm == null) {
                        return true;
                    }
                    Log.i(TAG, "sync op phase starting");
                    Features.init();
                    Context context = getApplicationContext();
                    TilesPrefs prefs = new TilesPrefs(context);
                    String instId = prefs.getString(TilesPrefs.INSTALL_ID);
                    try {
                        // This runs only if mod calls it. It profiles once more and flags that
                        // another pass is needed.
                        Runnable afterwards = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mSm.profileSite();
                                } catch(EncodeException e) {
                                    Log.e(TAG, e);
                                }
                                mMoreToDo = true;
                            }
                        };
                        // The calls must run in this order: profileInit, then mod, then
                        // profileSite. A SerialiseException skips the remaining calls, but
                        // mMoreToDo still decides the outcome.
                        mSm.profileInit();
                        mSm.mod(afterwards);
                        mSm.profileSite();
                    } catch(SerialiseException e) {
                        Log.e(TAG, e);
                    }
                    Log.i(TAG, "sync op phase done");

                    // When more work remains, mCompleted stays false, so the job requests a
                    // reschedule. KickOffSync also arranges a SyncNowReceiver broadcast about 200
                    // ms later.
                    if(!mMoreToDo) {
                        Log.i(TAG, "sync op completed");
                        mCompleted = true;
                    } else {
                        Log.i(TAG, "sync op phase pending");
                        Intent i = new Intent(context, KickOffSync.class);
                        context.sendBroadcast(i);
                    }
                    return mCompleted;
                }
            }.execute();
            // Returning true tells the scheduler that work continues on another thread until
            // jobFinished is called.
            return true;
        }
        // With no matching account there is nothing to run, so the job ends at once.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Intent intent = new Intent(SyncStateMachine.STOP_SYNC);
        // LocalBroadcastManager delivers this only to receivers registered with it inside this
        // process.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        return !mCompleted;
    }
}
