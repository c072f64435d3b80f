/*
 * Runs one announcement check on a worker service and returns a Runner for the caller's context to
 * execute. It reads the signing key, then reconciles the user's next gen code between the
 * preferences and the users table. It reads the install's gen code and stamps the check time. Next
 * it asks the handler to build a signed server request, sends it, and lets the handler turn the
 * reply payload into a batch of provider operations plus a follow-up Runner. The batch is applied
 * before that Runner is returned. Failures come back as Runners that show an error dialog, or as
 * null for an unreported connection failure.
 */
package com.zenrenex.tiles;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;

import com.zenrenex.auth.Signer;
import com.zenrenex.net.ClientThread;
import com.zenrenex.threading.CtxTask;
import com.zenrenex.threading.WorkService;
import com.zenrenex.tiles.server_interface.ClientFactory;
import com.zenrenex.tiles.server_interface.transport.IncorrectSignatureException;
import com.zenrenex.tiles.server_interface.transport.InvalidHeaderException;
import com.zenrenex.tiles.tables.InstallsTable;
import com.zenrenex.tiles.tables.UsersFullySyncableTable;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;
import com.zenrenex.util.Option;
import com.zenrenex.util.Rtu;
import com.zenrenex.util.Runner;
import com.zenrenex.util.Successor;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.HttpHostConnectException;

public class AnnouncementTask<P, A extends Context>
        extends CtxTask<A, ThreadsService> {
    public static boolean CHECKS_PAUSED_FOR_CONFLICT_NOTIFICATION = false;
    public static boolean CHECKS_PAUSED_WHILE_SYNCING             = false;
    private static final String TAG = AnnouncementTask.class.getName();
    /**
     * Supplies both the request for the server and the conversion of its reply, so P, the payload
     * type, is known only to this handler.
     */
    private final AnnouncementHandler<P, A> mConductor;
    /**
     * When false, a refused connection yields null instead of an error dialog, letting background
     * checks fail silently.
     */
    private boolean mReportNoConnection;
    private final String mInstallId;
    private final String mUserId;
    
    public interface AnnouncementHandler<P, A> {
        /**
         * Builds the request object that ClientThread.request sends; its payload() holds the reply
         * on success, and exception() holds the failure otherwise.
         */
        DbPopulator.AbstractAnnouncementHandler<P> serverCmd(
                TilesPrefs prefs, long user_gen_code, int priority,
                int min_speed, String install_id, long gen_code,
                Signer.PrivateKey private_key);
        /**
         * Turns the reply into provider operations to apply in one batch, plus a Runner that
         * ctxWork hands back to its caller.
         */
        Ii<ArrayList<ContentProviderOperation>, Runner<A>> processPayload(
                TilesPrefs prefs, long server_user_gen_code, long server_install_gen_code,
                P payload) throws AnnouncementHandlerException;
    };
    
    public AnnouncementTask(String user_id, String install_id,
            boolean report_no_connection, AnnouncementHandler<P, A> conductor) {

        mUserId = user_id;
        mInstallId = install_id;
        mConductor = conductor;
        mReportNoConnection = report_no_connection;
    }
    
    @Override
    public Runner<A> ctxWork(WorkService<ThreadsService> svc) {
        try {
            ArrayList<Object> user_popups = new ArrayList<Object>();
            // Used only to log the elapsed time once the server has replied.
            final long start_time = SystemClock.elapsedRealtime();
            Log.i(TAG, "start");
            PrivatePrefs private_prefs = new PrivatePrefs(svc);
            Log.i(TAG, "Constructor. reading private_key");
            String priv_key_str =
                private_prefs.getString(PrivatePrefs.PRIVATE_KEY);
            // The key is parsed from its stored string form and then passed to serverCmd to sign
            // the request.
            Signer.PrivateKey private_key = Signer.PRIVATE_KEY_FACT.inst(priv_key_str);
            TilesPrefs prefs = new TilesPrefs(svc);
            long user_gen_code_c =
                prefs.getLong(TilesPrefs.USER_ANNOUNCEMENT_NEXT_GEN_CODE);
            long user_gen_code = user_gen_code_c;
            long install_gen_code = 0;
            ContentResolver cr = svc.getContentResolver();
            Cursor user_cursor = null;
            Cursor install_cursor = null;
            try {
                user_cursor = cr.query(
                     UsersFullySyncableTable.T.getUri(),
                     new String[] {UsersFullySyncableTable.T.NEXT_GEN_CODE.s()},
                     UsersFullySyncableTable.T.USER_ID + "=?",                            
                     new String[] {mUserId},
                     null);
                // If the users table has no row for this user, the preference value is used
                // unchanged. Examples: prefs 5 and table 7 make the prefs 7 and send 7; prefs 9
                // and table 4 write 9 into the table, tagged with this install as writer; equal
                // values change nothing.
                if(user_cursor.moveToFirst()){
                    // Bring the users table and the prefs into step, taking the
                    // larger of the two gen codes.
                    int nge_index =
                         user_cursor.getColumnIndex(UsersFullySyncableTable.T.NEXT_GEN_CODE.s());
                    long user_gen_code_u = user_cursor.getLong(nge_index);
                    if (user_gen_code_u > user_gen_code_c) {
                        prefs.setLong(
                                TilesPrefs.USER_ANNOUNCEMENT_NEXT_GEN_CODE,
                                user_gen_code_u);
                        user_gen_code = user_gen_code_u;
                    } else if (user_gen_code_u < user_gen_code_c) {
                        ContentValues cv = new ContentValues();
                        cv.put(UsersFullySyncableTable.T.WRITER.s(), mInstallId);
                        cv.put(UsersFullySyncableTable.T.NEXT_GEN_CODE.s(),
                              user_gen_code_c);
                        cr.update(UsersFullySyncableTable.T.getUri(), 
                             cv,
                             UsersFullySyncableTable.T.USER_ID.s() + "=?",
                             new String[] {mUserId});
                    }
                }
                install_cursor = cr.query(
                         InstallsTable.T.getUri(),
                         new String[] {InstallsTable.T.NEXT_GEN_CODE.s()},
                         InstallsTable.T.INSTALL_ID + "=?",                            
                         new String[] {mInstallId},
                         null);
                // install_gen_code stays 0 when this install has no row yet.
                if(install_cursor.moveToFirst()) {
                    int nge_index =
                         install_cursor.getColumnIndex(InstallsTable.T.NEXT_GEN_CODE.s());
                    install_gen_code = install_cursor.getLong(nge_index);
                }
                // Recorded as time since boot, so it is comparable only with other elapsedRealtime
                // readings.
                prefs.setLong(
                    TilesPrefs.LAST_ANNOUNCEMENT_CHECK_MS,
                    SystemClock.elapsedRealtime());
            } finally {
                // Both cursors are closed even if a query or update throws; either may still be
                // null at that point.
                if (user_cursor != null) user_cursor.close();
                if (install_cursor != null) install_cursor.close();
            }
            
            Successor<Long> my_successor = new Successor<Long>() {
                @Override
                public Option<Long> succ(Long that) {
                    if (that.equals(Long.MAX_VALUE))
                        return new Option<Long>();
                    else
                        return new Option<Long>(that + 1);
                }
            };
            
            HttpClient client =
                ClientFactory.inst();
            // Passed through to serverCmd unchanged.
            int priority = 1;
            int min_speed = 6;
            DbPopulator.AbstractAnnouncementHandler<P> install_handler =
                mConductor.serverCmd(
                    prefs, user_gen_code,  priority, min_speed, mInstallId, install_gen_code, private_key);
            // The call blocks until the reply or failure is stored on install_handler; its outcome
            // is read back only through payload() and exception().
            ClientThread.request(client, install_handler);
            // An empty payload means the request failed, so the stored exception is rethrown and
            // reaches one of the catch blocks below.
            if (!install_handler.payload().hasVal())
                throw install_handler.exception();
            long runtime = SystemClock.elapsedRealtime() - start_time;
            Log.i(TAG, "mark 7: " + runtime);

            P payload = install_handler.payload().val();
            Ii<ArrayList<ContentProviderOperation>, Runner<A>> result_pair =
                 mConductor.processPayload(prefs, user_gen_code, install_gen_code, payload);
            // The operations are applied as one batch to the provider authority, before the caller
            // gets the follow-up Runner.
            cr.applyBatch("com.zenrenex.tiles.Provider", result_pair.fst());
            return result_pair.snd();
        } catch (IncorrectSignatureException isex) {
            Log.e(TAG, isex.toString());
            Option<String> header = isex.header();
            // The header may be absent, so its presence is checked before reading it.
            Log.e(TAG, header.hasVal() ? "header found: " + header.val() : "header not found");
            return new Runner<A>() {
               public void run(A a) {
                   Rtu.errorDialog(a, a.getString(R.string.announcementCheckNotAuthorised));
               }
            };
        } catch (final HttpHostConnectException e) {
            if (mReportNoConnection) {
                Log.e(TAG, e);
                return new Runner<A>() {
                   public void run(A a) {
                       Log.e(TAG, e);
                       Rtu.errorDialog(a,
                           a.getString(R.string.announcement_connection_failed, e.getMessage()));
                   }
                };
            } else {
                // A null return means the caller has nothing to run after a silent connection
                // failure.
                return null;
            }
        }
        catch (InvalidHeaderException ihex) {
            Log.e(TAG, ihex);
            // Copied to a final local so the anonymous Runner can capture it.
            final InvalidHeaderException f_ihex = ihex;
            return new Runner<A>() {
               public void run(A a) {
                  Log.e(TAG, f_ihex);
                  Rtu.errorDialog(a,
                     a.getString(R.string.invalid_header_failure,
                        f_ihex.getMessage(), f_ihex.header().toString()));
               }
            };
        }
        catch (Exception e) {
            Log.e(TAG, e);
            final Exception f_e = e;
            return new Runner<A>() {
               public void run(A a) {
                  Log.e(TAG, f_e);
                  Rtu.errorDialog(a,
                     a.getString(R.string.announcement_check_failed, f_e.getMessage()));
               }
            };
        }
    }
    
    /**
     * Wraps the cause so processPayload can report any failure as one checked type; it ends in the
     * general catch in ctxWork.
     */
    public static class AnnouncementHandlerException extends Exception {
        public AnnouncementHandlerException(Exception inner) { super(inner); }
    };

}
