/*
 * Signs outgoing HTTP requests and reads key material back out of WWW-Authenticate replies.
 * getCommand builds the request through the superclass, signs the command's signable bytes with
 * the instance's private key, optionally self-checks that signature against the static PUB_KEY,
 * then attaches it under the SodiumDetachedSignature scheme. The static extract methods validate
 * the whole header before pulling out one field and return an empty Option on any failure. Public
 * static fields record the latest signing attempt and are shared by every instance.
 */
package com.zenrenex.tiles.server_interface.transport;

import com.zenrenex.auth.Signer;
import com.zenrenex.net.ExceptionResponse;
import com.zenrenex.net.HttpCmd;
import com.zenrenex.net.SignedAsyncRequest;
import com.zenrenex.net.UnrecognisedHttpCmdException;
import com.zenrenex.serialise.FlexibleEncapsulator;
import com.zenrenex.serialise.ParseException;
import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.util.Log;
import com.zenrenex.util.Option;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class SignedHttpRequest<F extends FlexibleEncapsulator<String, F, ?>>
        extends HttpRequest<F>
        implements SignedAsyncRequest<HttpUriRequest,
                ExceptionResponse<HttpResponse, IOException>> {

    private static final String TAG = SignedAsyncRequest.class.getName();

    public static final String AUTHORIZATION_SCHEME = "SodiumDetachedSignature";

    /**
     * Whole-header check: scheme, one or more spaces, then exactly four parameters separated by a
     * comma with an optional space either side, in any order and without a rule against repeats.
     * E.g. realm="imprints", user_id= 32 lowercase hex digits, pub="ab+/cd==", priv_encrypted=...
     * matches; three parameters or an uppercase hex digit fail.
     */
    private static final Pattern WWW_AUTHENTICATE_PAT = Pattern.compile(
            "^" + AUTHORIZATION_SCHEME +
                    " +(realm=\"imprints\"|user_id=\"[0-9a-f]{32}\"|" +
                    "pub=\"[0-9a-zA-Z+/]+={0,2}\"|priv_encrypted=\"[]=0-9a-zA-Z+/]+\")" +
                    "( ?, ?(realm=\"imprints\"|user_id=\"[0-9a-f]{32}\"|" +
                    "pub=\"[0-9a-zA-Z+/]+={0,2}\"|priv_encrypted=\"[]=0-9a-zA-Z+/]+\")" +
                    "){3}$");
    /**
     * Applied only after the whole-header check passes; group 1 captures the pub value (letters,
     * digits, + and /, up to two trailing =) wherever it sits among the parameters.
     */
    private static final Pattern WWW_AUTHENTICATE_PUB_KEY_PAT = Pattern.compile(
            "^" + AUTHORIZATION_SCHEME +
                    " +.*pub=\"([0-9a-zA-Z+/]+={0,2})\".*$");
    /**
     * Same approach for priv_encrypted, whose value is captured as group 1.
     */
    private static final Pattern WWW_AUTHENTICATE_PRIV_KEY_PAT = Pattern.compile(
            "^" + AUTHORIZATION_SCHEME + " +.*priv_encrypted=\"([]=0-9a-zA-Z+/]+)\".*$");

    /**
     * Key used to self-check each new signature in getCommand; when empty the check is skipped.
     */
    public static Option<Signer.PublicKey> PUB_KEY = new Option<Signer.PublicKey>();
    /**
     * Copy of whatever PUB_KEY held during the latest getCommand, even when empty.
     */
    public static Option<Signer.PublicKey> LAST_PUB_KEY = new Option<Signer.PublicKey>();
    /**
     * Set to the signing key only when PUB_KEY was present; otherwise it keeps its earlier value.
     */
    public static Signer.PrivateKey LAST_PRIV_KEY = null;

    /**
     * Left unchanged when PUB_KEY is empty or verify throws IllegalStateException, so it can
     * reflect an older request.
     */
    public static boolean LAST_SIGNATURE_VERIFIED = false;
    public static byte[] LAST_SIGNABLE = null;
    public static byte[] LAST_SIGNATURE = null;

    private final HttpCmd<F, ?, ?> mOp;

    private final Signer.PrivateKey mKey;

    /**
     * The command is kept so getCommand can ask it for the bytes to sign.
     */
    public SignedHttpRequest(HttpCmd<F, ?, ?> cmd, String url, Signer.PrivateKey key) {
        super(cmd, url);
        mOp = cmd;
        mKey = key;
    }

    @Override
    public HttpUriRequest getCommand() throws SerialiseException, UnrecognisedHttpCmdException {
        // The superclass builds the request first; the signature is then added to that same
        // object, which is what gets returned.
        HttpUriRequest ret = super.getCommand();
        // Any GeneralSecurityException in this block is rethrown wrapped in a SerialiseException,
        // so callers see a single failure type.
        try {
            byte[] signable = mOp.signable();
            LAST_SIGNABLE = signable;
            byte[] signature = mKey.sign(signable);
            LAST_SIGNATURE = signature;
            Log.i(TAG, "sig length: " + signable.length);

            // check that signature does indeed verify
            LAST_PUB_KEY = PUB_KEY;
            // The self-check is diagnostic only: its result is logged and stored, but the request
            // is signed and returned either way.
            if (PUB_KEY.hasVal()) {
                Signer.PublicKey pub = PUB_KEY.val();
                Log.i(TAG, "getCommnand. public key: " + PUB_KEY.toString());
                LAST_PRIV_KEY = mKey;
                try {
                    boolean verified = pub.verify(signable, signature);
                    if (verified) {
                        Log.i(TAG, "signature verified");
                    } else {
                        Log.i(TAG, "signature not verified");
                    }
                    LAST_SIGNATURE_VERIFIED = verified;
                } catch (IllegalStateException e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            } else {
                Log.i(TAG, "PUB_KEY not defined");
            }

            // The scheme name passed here is the one that every WWW-Authenticate pattern requires
            // at the start of a reply.
            sign(ret, AUTHORIZATION_SCHEME, signature);
        } catch (GeneralSecurityException e) {
            throw new SerialiseException(e);
        }
        return ret;
    }

    /**
     * Subclasses decide how to react to an unauthorised reply, given its header text.
     */
    @Override
    public abstract void onUnauthorised(String pHeader) throws SerialiseException;

    /**
     * Yields a value only when exactly one WWW-Authenticate header came back; none or several give
     * an empty Option and an error log, so callers never choose between duplicates.
     */
    protected Option<String> wwwAuthenticateHeader() {
        Header[] headers = getResponseHeaders("WWW-Authenticate");
        if (headers.length != 1) {
            Log.e(TAG, "wwwAuthenticateHeader. number of WWW_Authenticate headers: " + headers.length);
            return new Option<String>();
        } else {
            String value = headers[0].getValue();
            return new Option<String>(value);
        }
    }

    /**
     * Returns a key only when the header is present, passes the whole-header check, contains a pub
     * value and that value parses; each failure logs and falls through to an empty Option.
     */
    public static Option<Signer.PublicKey> extractPubKeyFromHeader(Option<String> pHeader) {
        if (!pHeader.hasVal()) {
            Log.e(TAG, "extractEncryptedPubKeyFromHeader. invalid pHeader");
            return new Option<Signer.PublicKey>();
        }
        String wwwAuthenticate = pHeader.val();
        Matcher m = WWW_AUTHENTICATE_PAT.matcher(wwwAuthenticate);
        if (m.matches()) {
            m = WWW_AUTHENTICATE_PUB_KEY_PAT.matcher(wwwAuthenticate);
            if (m.matches()) {
                String strKey = m.group(1);
                try {
                    Signer.PublicKey pk = Signer.PUBLIC_KEY_FACT.inst(strKey);
                    return new Option<Signer.PublicKey>(pk);
                } catch (ParseException e) {
                    Log.e(TAG, "extractPubKeyFromHeader. invalid public key found in pHeader: " + wwwAuthenticate);
                }
            } else {
                Log.e(TAG, "extractPubKeyFromHeader. failed to identify public key in pHeader");
            }
        } else {
            Log.e(TAG, "extractPubKeyFromHeader. unrecognised WWW-Authenticate pHeader: " + wwwAuthenticate);
        }
        return new Option<Signer.PublicKey>();
    }

    /**
     * Gated the same way as extractPubKeyFromHeader, but the matched priv_encrypted text is
     * returned as found, without parsing.
     */
    public static Option<String> extractEncryptedPrivKeyFromHeader(Option<String> pHeader) {
        if (!pHeader.hasVal()) {
            Log.e(TAG, "extractEncryptedPrivKeyFromHeader. invalid pHeader");
            return new Option<String>();
        }
        String wwwAuthenticate = pHeader.val();
        Matcher m = WWW_AUTHENTICATE_PAT.matcher(wwwAuthenticate);
        if (m.matches()) {
            m = WWW_AUTHENTICATE_PRIV_KEY_PAT.matcher(wwwAuthenticate);
            if (m.matches()) {
                String key = m.group(1);
                return new Option<String>(key);
            } else {
                Log.e(TAG, "extractEncryptedPrivKeyFromHeader. failed to identify private key in pHeader: " + pHeader.val());
            }
        } else {
            Log.e(TAG, "extractEncryptedPrivKeyFromHeader. unrecognised WWW-Authenticate pHeader: " + wwwAuthenticate);
        }
        return new Option<String>();
    }
}
