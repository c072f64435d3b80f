/*
 * Changes a user's alias as background work and reports the result to MainActivity. When the new
 * alias differs from the old one, it signs a PUT request with the private key stored in
 * PrivatePrefs, sends it to the server and fails if the request is rejected. It then writes the
 * alias, and this install's id as writer, into the user's row of the local users table, even when
 * the alias is unchanged. Each outcome comes back as a Runner that is applied to the activity,
 * either updating its alias or showing an error dialog.
 */
package com.zenrenex.tiles;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.text.Html;

import com.zenrenex.auth.Signer;
import com.zenrenex.net.ClientThread;
import com.zenrenex.net.HttpCmd;
import com.zenrenex.threading.CtxTask;
import com.zenrenex.threading.WorkService;
import com.zenrenex.tiles.server_interface.ClientFactory;
import com.zenrenex.tiles.server_interface.transport.IncorrectSignatureException;
import com.zenrenex.tiles.tables.UsersTable;
import com.zenrenex.util.Log;
import com.zenrenex.util.Option;
import com.zenrenex.util.Rtu;
import com.zenrenex.util.Runner;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.HttpHostConnectException;

public class SetUserAliasTask extends CtxTask<MainActivity, ThreadsService>
{
    private static final String TAG = SetUserAliasTask.class.getName();
    private final String mUserId;
    private final String mInstallId;
    private final String mAlias;
    private final String mOldAlias;

    public SetUserAliasTask(String userId, String installId, String oldAlias, String alias) {
        mUserId = userId;
        mInstallId = installId;
        mAlias = alias;
        mOldAlias = oldAlias;
    }

    @Override
    public Runner<MainActivity> ctxWork(WorkService<ThreadsService> service) {
        try
        {
            // The server call is skipped when Rtu.safeEq finds the aliases equal; the local row is
            // still rewritten below.
            if (!Rtu.safeEq(mAlias, mOldAlias)) {
                PrivatePrefs prefs = new PrivatePrefs(service);
                Log.i(TAG, "Constructor. reading private_key");
                String pKeyStr = prefs.getString(PrivatePrefs.PRIVATE_KEY);
                Signer.PrivateKey key = Signer.PRIVATE_KEY_FACT.inst(pKeyStr);
                HttpClient client = ClientFactory.inst();
                DbPopulator.ChangeAlias changeAlias = new DbPopulator.ChangeAlias<>(
                        HttpCmd.PUT, service, mUserId, mAlias, key);
                ClientThread.request(client, changeAlias);
                // A failed request rethrows the command's own exception, so the catch blocks below
                // choose the message by its type.
                if (!changeAlias.success()) {
                    throw changeAlias.exception();
                }
            } else {
                Log.i(TAG, "alias unchanged: " + mAlias);
            }

            ContentResolver cr = service.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(UsersTable.T.ALIAS.s(), mAlias);
            values.put(UsersTable.T.WRITER.s(), mInstallId);
            // Rows are matched by user id; a count of zero is reported to the activity as a failed
            // update.
            final int numRowsAffected = cr.update(UsersTable.T.getUri(), values,
                            UsersTable.T.USER_ID + "=?", new String[] { mUserId });
            return new Runner<MainActivity>() {
                @Override public void run(MainActivity activity) {
                    if (numRowsAffected == 0) {
                        Rtu.errorDialog(activity,
                                activity.getString(R.string.user_alias_update_failed,
                                        activity.getString(R.string.noRowsChanged)));
                    } else {
                        activity.setAlias(mAlias);
                    }
                }
            };
        } catch (IncorrectSignatureException e) {
            Log.e(TAG, e.toString());
            final Option<String> header = e.header();
            // Logs the header the exception carries when it has one.
            Log.e(TAG, header.hasVal() ?
                    "header found: " + header.val() : "header not found");
            return new Runner<MainActivity>() {
                @Override public void run(MainActivity activity) {
                    Rtu.errorDialog(activity, activity.getString(R.string.aliasNotAuthorised));
                }
            };
        }
        catch (HttpHostConnectException e) {
            Log.e(TAG, e);
            return new Runner<MainActivity>() {
                @Override public void run(MainActivity activity) {
                    // The connection-failure string is parsed as HTML before it is shown.
                    Rtu.errorDialog(activity,
                            Html.fromHtml(activity.getString(R.string.setAliasConnectionFailure)));
                }
            };
        }
        catch (final Exception e)
        {
            // Catches every other exception, including ones rethrown from the request; e is final
            // so the Runner can show its message.
            Log.e(TAG, e);
            return new Runner<MainActivity>() {
                @Override public void run(MainActivity activity) {
                    Rtu.errorDialog(activity, activity.getString(
                            R.string.user_alias_update_failed, e.getMessage()));
                }
            };
        }
    }
}
