/*
 * Registers this install with the server on a worker thread and reports the result through a
 * promise. ctxWork reads the install id, gets the uuid and public key from the subclass, and sends
 * a PUT CreateInstall command. That command's onObject passes the returned encrypted private key
 * through the subclass hook and builds a User from it. On success, the auth token is composed from
 * the public key of a User read back from prefs. Every path returns a Runner that runs on the
 * fragment, and only that Runner settles mDef, so callers wait on promise() for the outcome. The
 * static userLoggedIn checks whether the stored uuid names an account of this app's type.
 */
package com.zenrenex.tiles;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.zenrenex.auth.Signer;
import com.zenrenex.net.ClientThread;
import com.zenrenex.net.HttpCmd;
import com.zenrenex.net.JSONWrapper;
import com.zenrenex.serialise.EncodeException;
import com.zenrenex.serialise.FullEncapsulated;
import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.threading.CtxTask;
import com.zenrenex.threading.Promiser;
import com.zenrenex.threading.WorkService;
import com.zenrenex.tiles.server_interface.ClientFactory;
import com.zenrenex.tiles.server_interface.MainKey;
import com.zenrenex.ui.RevertException;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;
import com.zenrenex.util.Option;
import com.zenrenex.util.Rtu;
import com.zenrenex.util.Runner;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.http.client.HttpClient;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONObject;

public abstract class RegistrationTask extends CtxTask<AuthenticatorFragment, ThreadsService> implements Promiser<Void, Exception, Void> {
    private static final String TAG = RegistrationTask.class.getName();
    /**
     * Resolved or rejected only inside the Runners that ctxWork returns, never directly on the
     * worker thread.
     */
    private final DeferredObject<Void, Exception, Void> mDef = new DeferredObject<>();
    private final Signer.PrivateKey mPrivKey;
    private final String mLogin;
    private final AuthConfigurator mFrag;
    /**
     * Passed unchanged to the CreateInstall command.
     */
    private final boolean mUserInitiated;
    /**
     * Fallback state name used when ui.stateName() throws an EncodeException.
     */
    private final AuthVisState mDefaultState;

    public RegistrationTask(
            AuthenticatorFragment f,
            String login, AuthVisState defaultState,
            Signer.PrivateKey privKey,
            boolean userInitiated) {
        mFrag = f;
        mLogin = login;
        mUserInitiated = userInitiated;
        mDefaultState = defaultState;
        mPrivKey = privKey;
    }

    /**
     * Returns the pair (uuid, public key); a GeneralSecurityException thrown here is caught at the
     * end of ctxWork and rejects the promise.
     */
    protected abstract Ii<String, String> getUuidPub() throws GeneralSecurityException;

    @Override
    public Runner<AuthenticatorFragment> ctxWork(WorkService<ThreadsService> ws) {
        Log.i(TAG, "RegistrationTask.ctxWork. start");
        final TilesPrefs prefs = new TilesPrefs(ws);
        final String installId = prefs.getString(TilesPrefs.INSTALL_ID);
        // With no install id nothing is sent: the promise is rejected with null and the fragment
        // shows a status message.
        if (installId == null){
            Log.e(TAG, "RegistrationTask. failed to gen install id");
            return new Runner<AuthenticatorFragment>() {
                @Override
                public void run(AuthenticatorFragment ui) {
                    mDef.reject(null);
                    mFrag.setStatus(mFrag.refer().getString(R.string.failed_to_generate_install_id));
                }
            };
        }

        Log.i(TAG, "RegistrationTask.ctxWork. we have install id");
        try {
            final Ii<String, String> uuidPub = getUuidPub();
            final String uuid = uuidPub.fst();
            final String pub = uuidPub.snd();
            final HttpClient client = ClientFactory.inst();
            final DbPopulator.CreateInstall<JSONWrapper> createCmd = new DbPopulator.CreateInstall<JSONWrapper>(
                    HttpCmd.PUT, mFrag.refer(), uuid, installId, mUserInitiated, mPrivKey) {
                @Override
                public void onObject(FullEncapsulated<String, Integer, JSONObject> objFrom)
                        throws SerialiseException {
                    Log.i(TAG, "RegistrationTask.ctxWork. onObject");
                    // The server returns the private key encrypted; the subclass hook turns it
                    // into the plain key or yields null.
                    final String encrPriv = objFrom.getString(MainKey.PRIV_KEY.s());
                    String decrPriv = validateAndRetrieveDecryptedPriv(this, encrPriv);
                    // When the hook yields null, no User is built from this response.
                    if (decrPriv != null) {
                        new User(
                                mFrag.refer(), mFrag.prefs(),
                                uuid,
                                new Ii<String, String>(pub, decrPriv),
                                mLogin);
                    }
                }

                @Override
                public void onSuccess(String response) throws SerialiseException {
                    Log.i(TAG, "RegistrationTask.ctxWork. onSuccess");
                    // setStatus(true) runs only if super.onSuccess returns without throwing.
                    super.onSuccess(response);
                    Log.i(TAG, "RegistrationTask.ctxWork. onSuccess after super.onSuccess");
                    setStatus(true);
                }
            };
            // Stays null on every failure: a failed command, or an exception from the request or
            // from building the token. The UI Runner treats null as the signal to reject.
            String authToken = null;
            try {
                ClientThread.request(client, createCmd);
                if (createCmd.success()) {
                    Log.i(TAG, "RegistrationTask.ctxWork. request succeeded");
                    // The token is the composed public key of a User built from the worker's
                    // prefs, which is read after the command reports success.
                    authToken = new User(ws, prefs).pubKey().compose();
                }
                else {
                    Log.e(TAG, "RegistrationTask.ctxWork. request failed");
                }
            }
            catch (Exception e) {
                Log.e(TAG, e);
            }


            // A final copy so the anonymous Runner below can capture it.
            final String finalToken = authToken;
            return new Runner<AuthenticatorFragment>() {
                @Override
                public void run(AuthenticatorFragment ui) {
                    final AuthenticatorActivity act = (AuthenticatorActivity) ui.getActivity();
                    Log.i(TAG, "Finalising registration");
                    // Starts with the default so that a failing stateName() still leaves a usable
                    // name.
                    String stateName = mDefaultState.s();
                    try {
                        stateName = ui.stateName();
                    }
                    catch (EncodeException e) {
                        Log.e(TAG, e);
                    }
                    Log.i(TAG, "hiding progress");
                    // Progress is hidden before the branch, so it goes away on success and on
                    // failure alike.
                    act.hideProgress();
                    if (finalToken == null){
                        Log.i(TAG, "rejecting failed register");
                        // Rejects with whatever exception the command recorded.
                        mDef.reject(createCmd.exception());
                    } else {
                        Log.i(TAG, "resolving registration");
                        // The promise is resolved before the fragment receives the authentication
                        // result.
                        mDef.resolve(null);
                        ui.onAuthenticationResult(uuid, finalToken, stateName, true);
                    }
                }
            };
        }
        catch (GeneralSecurityException | IOException e) {
            Log.e(TAG, e);
            return new Runner<AuthenticatorFragment>() {
                @Override
                public void run(AuthenticatorFragment ui) {
                    mDef.reject(new RevertException(e.getLocalizedMessage()));
                }
            };
        }
    }

    protected abstract String validateAndRetrieveDecryptedPriv(DbPopulator.CreateInstall<?> createCmd, String encrPriv);

    @Override
    public void close() throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Promise<Void, Exception, Void> promise() {
        return mDef;
    }

    /**
     * Returns the stored uuid only when an account of type com.zenrenex.tiles has exactly that
     * name, compared with Rtu.safeEq; otherwise it returns an empty Option.
     */
    public static Option<String> userLoggedIn(Context ctx, TilesPrefs prefs) {
        final String existingUid = prefs.getString(TilesPrefs.UUID);
        final AccountManager accountManager = AccountManager.get(ctx.getApplicationContext());
        final Account[] accounts = accountManager.getAccountsByType("com.zenrenex.tiles");
        Option<String> r = new Option<>();
        for (Account account : accounts) {
            if (Rtu.safeEq(account.name, existingUid)) {
                r = new Option<>(existingUid);
                break;
            }
        }
        return r;
    }

    /**
     * Convenience form that builds TilesPrefs from the given context.
     */
    public static Option<String> userLoggedIn(Context ctx) {
        return userLoggedIn(ctx.getApplicationContext(), new TilesPrefs(ctx));
    }
}
