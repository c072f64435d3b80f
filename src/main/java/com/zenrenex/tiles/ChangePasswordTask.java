/*
 * Changes an account's password by replacing its signing key pair. The work runs on a
 * ThreadsService worker through ctxWork, which then hands a UI Runner back to the referrer. A new
 * key pair is made at construction, and its private key is encrypted under the new password.
 * ctxWork takes one of three paths: an empty old password with local saving only checks the
 * server's keys against the new password and stores them; an old password loads the server keys
 * and sends the new ones with the old private key; reset arguments send an unsigned request. The
 * outcome also settles the promise.
 */
package com.zenrenex.tiles;

import android.app.Activity;
import android.content.Context;
import android.text.Html;

import com.zenrenex.auth.Signer;
import com.zenrenex.net.ClientThread;
import com.zenrenex.net.HttpCmd;
import com.zenrenex.serialise.ParseException;
import com.zenrenex.threading.CtxTask;
import com.zenrenex.threading.WorkService;
import com.zenrenex.tiles.server_interface.ClientFactory;
import com.zenrenex.tiles.server_interface.UserDataDownloader;
import com.zenrenex.tiles.server_interface.transport.UnpairedKeysException;
import com.zenrenex.util.Either;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;
import com.zenrenex.util.Option;
import com.zenrenex.util.Rtu;
import com.zenrenex.util.Runner;
import com.zenrenex.util.tuple.Tup3;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import org.apache.http.client.HttpClient;
import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

class ChangePasswordTask<P extends ResettingReferrer<Activity>> extends CtxTask<P, ThreadsService> {
    private static final String TAG = ChangePasswordTask.class.getName();
    private final Context mCtx;
    private final String mRecipient;
    /**
     * Left holds the old password; right holds the two reset values, passed unchanged to
     * UnsignedChangePasswordSender.
     */
    private final Either<String, Ii<Long, String>> mOldPasswordOrResetArgs;
    private final String mNewPassword;
    /**
     * When true, new keys go to the server but are not saved on the device, and success calls
     * reset on the referrer instead of finishing the activity.
     */
    private final boolean mRemoteOnly;
    private final Signer.PublicKey mNewPubKey;
    private final String mNewEncryptedPrivateKey;
    /**
     * Settled once per ctxWork run: resolved on success, rejected with the formatted error
     * message.
     */
    private Deferred<Void, String, Void> mDef = new DeferredObject<Void, String, Void>();
    /**
     * Filled by load with the server's current pair once it has been decrypted and checked.
     */
    private Signer.PublicKey mOriginalServerPubKey;
    private String mOriginalServerEncPrivKey;
    private Signer.PrivateKey mOriginalServerPrivKey;

    public ChangePasswordTask(Context ctx, String account, Either<String, Ii<Long, String>> oldPasswordOrResetArgs, String newPassword, boolean remoteOnly)
            throws GeneralSecurityException, UnsupportedEncodingException {
        this.mCtx = ctx;
        this.mRecipient = account;
        this.mOldPasswordOrResetArgs = oldPasswordOrResetArgs;
        this.mNewPassword = newPassword;
        this.mRemoteOnly = remoteOnly;
        // Key generation and encryption happen here, so their failures surface as constructor
        // exceptions before any network work.
        Ii<Signer.PublicKey, Signer.PrivateKey> ks = User.newKeys();
        this.mNewPubKey = ks.fst();
        this.mNewEncryptedPrivateKey = User.encryptedPrivKey(mNewPassword, ks.snd());
    }

    /**
     * Any GeneralSecurityException from decryption, such as one from a wrong password, becomes an
     * IncorrectPasswdException carrying msg. A ParseException from reading the plain key passes
     * through.
     */
    public static Signer.PrivateKey decryptPrivate(String newPassword, String newEncryptedPrivateKey, String msg) throws IncorrectPasswdException, ParseException {
        try {
            String privPlain = User.decryptPrivKey(newPassword, newEncryptedPrivateKey);
            return Signer.PRIVATE_KEY_FACT.inst(privPlain);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, e);
            throw new IncorrectPasswdException(msg);
        }
    }

    public Promise<Void, String, Void> promise() {
        return mDef.promise();
    }

    /**
     * Public and encrypted private keys go to TilesPrefs and the decrypted private key to
     * PrivatePrefs; RESET_RETRIES is also set to true.
     */
    public static void save(Context ctx, Signer.PublicKey pub, Signer.PrivateKey priv, String encPriv) {
        TilesPrefs sp = new TilesPrefs(ctx);
        final PrivatePrefs priPrefs = new PrivatePrefs(ctx);
        sp.setString(TilesPrefs.PUBLIC_KEY, pub.compose());
        sp.setString(TilesPrefs.ENCRYPTED_PRIVATE_KEY, encPriv);
        sp.setBoolean(TilesPrefs.RESET_RETRIES.fst(), Boolean.TRUE);
        String privCompo = priv.compose();
        priPrefs.setString(PrivatePrefs.PRIVATE_KEY, privCompo);
    }

    /**
     * Proves the two keys belong together by signing a fixed test value and verifying it with the
     * public key.
     */
    private static void verifyKeys(Context ctx, Signer.PrivateKey decPriv, Signer.PublicKey pub) throws GeneralSecurityException {
        byte[] sig = decPriv.sign(Signer.SIGNABLE_TEST);
        if (!pub.verify(Signer.SIGNABLE_TEST, sig)) {
            throw new UnpairedKeysException(ctx.getString(R.string.unpaired_server_keys));
        }
    }

    /**
     * Reads the server's public key and encrypted private key (fields b and c of the entity) and
     * decrypts with passwd. The pair is checked before it is stored in the mOriginalServer fields.
     * A missing entity rethrows the downloader's exception.
     */
    private void load(Context ctx, HttpClient cli, String passwd, String recip, String msg) throws Exception {
        Log.i(TAG, "load. reading private_key from server");
        UserDataDownloader http = new UserDataDownloader<>(ctx, HttpCmd.GET, recip);
        ClientThread.request(cli, http);
        Option opt = http.entity();
        if (!opt.hasVal()) {
            Log.e(TAG, "log-in not found");
            throw http.exception();
        } else {
            Tup3 tup = (Tup3) opt.val();
            Signer.PublicKey pub = (Signer.PublicKey) tup.b;
            String encPriv = (String) tup.c;
            Signer.PrivateKey decPriv = decryptPrivate(passwd, encPriv, msg);
            verifyKeys(ctx, decPriv, pub);
            this.mOriginalServerPubKey = pub;
            this.mOriginalServerEncPrivKey = encPriv;
            this.mOriginalServerPrivKey = decPriv;
        }
    }

    private void updateKeys(HttpClient cli, DbPopulator.WrappingAsyncRequest http) throws Exception {
        // The new pair is checked locally first, so a pair that cannot be opened with the new
        // password is never sent.
        Signer.PrivateKey decPriv = decryptPrivate(mNewPassword, mNewEncryptedPrivateKey, mCtx.getString(R.string.unverifiable_new_password));
        verifyKeys(mCtx, decPriv, mNewPubKey);

        ClientThread.request(cli, http);
        if (!http.success()) {
            Log.i(TAG, "ChangePasswordTask.ctxWork. request failed, but this might just be due to another device already updating the keys for a new password. " + http.exception().getMessage());
            throw http.exception();
        } else if (!mRemoteOnly) {
            save(mCtx, mNewPubKey, decPriv, mNewEncryptedPrivateKey);
        }
    }

    @Override
    public Runner<P> ctxWork(final WorkService<ThreadsService> ctx) {
        Option<String> resetFailMsg = new Option<String>();
        try {
            HttpClient cli = ClientFactory.inst();
            if (this.mOldPasswordOrResetArgs.hasFst()) {
                String oldPassword = mOldPasswordOrResetArgs.fst();
                // Nothing is sent to the server in this branch; the keys it loads are saved as
                // they are.
                if ("".equals(oldPassword) && !mRemoteOnly) {
                    // check server's password is what the user thinks
                    // it is
                    load(ctx, cli, mNewPassword, mRecipient, ctx.getString(R.string.incorrect_new_password));
                    save(mCtx, this.mOriginalServerPubKey, this.mOriginalServerPrivKey, this.mOriginalServerEncPrivKey);
                } else {
                    load(ctx, cli, oldPassword, mRecipient, ctx.getString(R.string.incorrect_old_password));
                    // The request is built with the old private key that load decrypted, so load
                    // must succeed first.
                    DbPopulator.WrappingAsyncRequest http = new DbPopulator.ChangePasswordSender<>(ctx, HttpCmd.PUT, mRecipient, mNewPubKey, mNewEncryptedPrivateKey, this.mOriginalServerPrivKey);
                    updateKeys(cli, http);
                }
            } else {
                Ii<Long, String> reset = mOldPasswordOrResetArgs.snd();
                DbPopulator.WrappingAsyncRequest http = new DbPopulator.UnsignedChangePasswordSender<>(ctx, HttpCmd.PUT, mRecipient, mNewPubKey, mNewEncryptedPrivateKey, reset.fst(), reset.snd());
                updateKeys(cli, http);
            }
        } catch (Exception e) {
            Log.e(TAG, e);
            resetFailMsg = new Option<String>(ctx.getString(R.string.change_password_error, e.getMessage()));
        }
        // The promise is settled here on the worker, before the returned Runner runs.
        if (resetFailMsg.hasVal()) {
            mDef.reject(resetFailMsg.val());
        } else {
            mDef.resolve(null);
        }
        final Option<String> result = resetFailMsg;
        return new Runner<P>() {
            @Override
            public void run(P act) {
                if (result.hasVal()) {
                    // The message is parsed as HTML before it is displayed.
                    Rtu.errorDialog(act.refer(), Html.fromHtml(result.val()));
                } else {
                    Log.i(TAG, "ChangePasswordTask. password has been updated");
                    Rtu.toast(act.refer(), ctx.getString(R.string.password_changed));
                    if (mRemoteOnly) {
                        act.reset();
                    } else {
                        act.refer().finish();
                    }
                }
            }
        };
    }
}
