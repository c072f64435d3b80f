/*
 * Fetches a user's account details from the server by login name and builds a User from them with
 * the typed password, then settles a promise with the result. ctxWork runs on a worker thread. It
 * downloads a string, a public key and the encrypted private key, stores the encrypted key in
 * preferences, then constructs the User. Crypto failures are turned into SerialiseExceptions with
 * user-facing messages so they reach the promise's failure path. The returned runner, run later on
 * the fragment, records the state machine's current state name and hides the progress indicator
 * that the constructor showed.
 */
package com.zenrenex.tiles;

import com.zenrenex.auth.Signer;
import com.zenrenex.net.ClientThread;
import com.zenrenex.net.HttpCmd;
import com.zenrenex.serialise.EncodeException;
import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.threading.CtxTask;
import com.zenrenex.threading.Promiser;
import com.zenrenex.threading.WorkService;
import com.zenrenex.tiles.server_interface.ClientFactory;
import com.zenrenex.tiles.server_interface.UserDataDownloader;
import com.zenrenex.util.BadCipherTextException;
import com.zenrenex.util.BadKeyException;
import com.zenrenex.util.Log;
import com.zenrenex.util.Option;
import com.zenrenex.util.Runner;
import com.zenrenex.util.tuple.Tup3;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import org.apache.http.client.HttpClient;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Right now I use this for download user account
 */
public class LoginTask extends CtxTask<AuthenticatorFragment, ThreadsService> implements Promiser<User, Exception, Void> {

    public static final String TAG = LoginTask.class.getName();
    private final String mLogin;
    private final String mPasswd;
    private final AuthenticatorFragment mFrag;
    private final AuthenticatorActivity mAct;
    private String mStateName;

    private final DeferredObject<User, Exception, Void> mDef = new DeferredObject<>();
    private final Promise<User, Exception, Void> mProm = mDef.promise();
    private User mUser;


    public LoginTask(AuthenticatorFragment frag, String login, String passwd) {
        // The host activity must be an AuthenticatorActivity. The progress shown here is hidden
        // only by the runner that ctxWork returns.
        mAct = (AuthenticatorActivity) frag.getActivity();
        mAct.showProgress();
        mFrag = frag;
        mAct.showProgress();
        this.mLogin = login;
        this.mPasswd = passwd;
    }

    @Override
    public Runner<AuthenticatorFragment> ctxWork(WorkService<ThreadsService> src) {
        try {
            HttpClient client = ClientFactory.inst();
            // Check with server
            UserDataDownloader cmd = new UserDataDownloader(mAct, HttpCmd.GET, mLogin);
            ClientThread.request(client, cmd);
            Option<Tup3<String, Signer.PublicKey, String>> details = cmd.entity();
            // An empty entity is treated as an unknown login and rejects the promise with the
            // exception stored in the command.
            if (!details.hasVal()) {
                Log.e(TAG, "log-in not found");
                mDef.reject(cmd.exception());
            } else {
                Tup3<String, Signer.PublicKey, String> userDetails = details.val();
                TilesPrefs prefs = new TilesPrefs(mFrag.getActivity());
                // The encrypted key is saved before the User is built, so it stays stored even
                // when the password then turns out to be wrong.
                prefs.setString(TilesPrefs.ENCRYPTED_PRIVATE_KEY, userDetails.c);

                try {
                    // User's constructor takes the password. BadKeyException is mapped to the
                    // incorrect-password message and BadCipherTextException to the account-locked
                    // message, both as the SerialiseException text.
                    mUser = new User(userDetails.a, userDetails.b, userDetails.c, mPasswd);
                    mDef.resolve(mUser);
                } catch (UnsupportedEncodingException e) {
                    throw new SerialiseException(e);
                } catch (BadKeyException e) {
                    throw new SerialiseException(mFrag.getString(R.string.incorrect_password));
                } catch (BadCipherTextException e) {
                    throw new SerialiseException(mFrag.getString(R.string.account_locked));
                }
                catch (GeneralSecurityException e) {
                    throw new SerialiseException(e);
                }
            }
        } catch (SerialiseException | IOException | GeneralSecurityException | IllegalStateException e) {
            // note that the SerialiseException will have the incorrect password message so do not
            // check the sub-cause

            Log.e(TAG, e);
            // Caught failures still fall through to the runner below, so progress is hidden on
            // success and on failure alike.
            mDef.reject(e);
        }
        return new Runner<AuthenticatorFragment>() {
            @Override
            public void run(AuthenticatorFragment arg) {
                String stateName;
                try {
                    // If the current state cannot be encoded to a name, INIT_CREATE's name is used
                    // instead.
                    stateName = arg.stateMachine().getState().s();
                } catch (EncodeException e) {
                    Log.e(TAG, e);
                    stateName = AuthVisState.INIT_CREATE.s();
                }
                // stateName returns null until this runner has run on the fragment.
                mStateName = stateName;
                ((AuthenticatorActivity)arg.getActivity()).hideProgress();
            }
        };
    }

    public String stateName() {
        return mStateName;
    }



    @Override
    public void close() throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Promise<User, Exception, Void> promise() {
        return mProm;
    }
}
