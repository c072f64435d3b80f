/*
 * Unsigned HTTP request that fetches one user's record by user id. The constructor builds the URL
 * and presets an incorrect-response error. A response object goes to onObject, which stores the
 * user id, public key and private key string as the entity. A not-found reply goes to onNotFound,
 * which swaps the error for an unknown-user one. Callers read entity() and exception() afterwards;
 * onObject leaves mException as preset, so a non-empty entity() is what distinguishes a parsed
 * reply.
 */
package com.zenrenex.tiles.server_interface;

import android.content.Context;

import com.zenrenex.auth.Signer;
import com.zenrenex.net.HttpCmd;
import com.zenrenex.serialise.FlexibleEncapsulator;
import com.zenrenex.serialise.FullEncapsulated;
import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.tiles.DbPopulator;
import com.zenrenex.tiles.R;
import com.zenrenex.tiles.server_interface.transport.UnsignedHttpRequest;
import com.zenrenex.ui.RevertException;
import com.zenrenex.util.Option;
import com.zenrenex.util.Rtu;
import com.zenrenex.util.tuple.Tup3;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class UserDataDownloader<F extends FlexibleEncapsulator<String, F, ?>>
        extends UnsignedHttpRequest<F> {
    private static final String LOGIN_URL = "https://api.tiles.example/v0/app.php/users_by_login/";

    private static final String TAG = UserDataDownloader.class.getName();
    private Option<Tup3<String, Signer.PublicKey, String>> mUserIdKeys = new Option<>();
    private final Context mCtx;
    protected Exception mException;

    public UserDataDownloader(Context ctx, HttpCmd<F, ?, ?> cmd, String userId)
            throws UnsupportedEncodingException {
        super(cmd, genUrlStr(userId));
        mCtx = ctx;
        // Preset so that any outcome other than a parsed object or not-found still reports an
        // error.
        mException = new RevertException(mCtx.getString(R.string.loginIncorrectResponse));
    }

    public static String genUrlStr(String userId) throws UnsupportedEncodingException {
        // The encoded user id is appended directly after the base path, which ends in a slash.
        return DbPopulator.serverUrl(LOGIN_URL) + Rtu.encodeHtml4HashId(userId);
    }

    public Exception exception() {
        return mException;
    }

    public Option<Tup3<String, Signer.PublicKey, String>> entity() {
        return mUserIdKeys;
    }

    @Override
    public void onObject(FullEncapsulated<String, Integer, JSONObject> instElements) throws SerialiseException {
        // All three fields are read and the key is parsed before mUserIdKeys is replaced, so an
        // exception part-way leaves the previous (initially empty) value.
        String tmpUserId = instElements.getString(MainKey.USER_ID.s());
        String pubKeyStr = instElements.getString(MainKey.CLIENT_KEY.s());
        Signer.PublicKey pubKey = Signer.PUBLIC_KEY_FACT
                .inst(pubKeyStr);
        String privKeyStr = instElements.getString(MainKey.PRIV_KEY.s());
        mUserIdKeys = new Option<>(new Tup3<>(tmpUserId, pubKey, privKeyStr));
    }

    @Override
    public void onNotFound(String userId) {
        // Entity stays empty in this case; only the error message changes.
        mException = new RevertException(mCtx.getString(R.string.unknown_user));
    }

    @Override
    public F getArgs(HttpCmd<F, ?, ?> cmd, F uploads) {
        return uploads;
    }
}
