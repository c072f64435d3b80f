/*
 * Holds a libsodium signing binding that init sets, behind a lock shared by every operation.
 * keyPair, PublicKey.verify and PrivateKey.sign each throw IllegalStateException if init has not
 * run. Keys wrap private copies of their bytes; they are composed to unwrapped Base64 and parsed
 * back through the two converters. Signatures are detached 64-byte values, kept apart from the
 * signed body.
 */
package com.zenrenex.auth;

import android.util.Base64;

import com.goterl.lazycode.lazysodium.interfaces.Sign;
import com.zenrenex.serialise.Composable;
import com.zenrenex.serialise.Converter;
import com.zenrenex.serialise.ParseException;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Option;

import java.security.GeneralSecurityException;
import java.util.Arrays;

public class Signer {
    public static final String TAG = Signer.class.getName();

    public static final byte[] SIGNABLE_TEST = {100,97,116,97,61,37,55,66,37,50,50,117,115,101,114,95,105,100,37,50,50,37,51,65,37,50,50,99,55,52,97,97,48,102,52,55,54,51,57,52,48,49,57,56,54,48,57,50,99,51,97,98,98,57,55,55,102,98,56,37,50,50,37,50,67,37,50,50,105,110,115,116,97,108,108,95,105,100,37,50,50,37,51,65,37,50,50,99,57,99,97,97,98,49,100,51,52,98,97,52,49,48,52,97,51,102,100,98,48,52,49,100,50,99,57,56,97,57,54,37,50,50,37,50,67,37,50,50,100,111,119,110,108,111,97,100,95,115,121,110,99,95,109,97,114,107,101,114,37,50,50,37,51,65,50,55,37,50,67,37,50,50,102,105,108,116,101,114,37,50,50,37,51,65,37,50,50,37,53,66,37,55,66,37,53,67,37,50,50,116,97,98,37,53,67,37,50,50,37,51,65,37,53,66,37,53,67,37,50,50,112,105,99,95,99,111,108,115,37,53,67,37,50,50,37,50,67,37,53,67,37,50,50,115,116,114,111,107,101,95,99,111,108,115,37,53,67,37,50,50,37,50,67,37,53,67,37,50,50,108,111,99,107,115,37,53,67,37,50,50,37,50,67,37,53,67,37,50,50,116,104,117,109,98,110,97,105,108,115,37,53,67,37,50,50,37,50,67,37,53,67,37,50,50,116,105,108,101,115,37,53,67,37,50,50,37,50,67,37,53,67,37,50,50,112,117,98,115,37,53,67,37,50,50,37,50,67,37,53,67,37,50,50,115,116,114,111,107,101,115,37,53,67,37,50,50,37,50,67,37,53,67,37,50,50,115,121,110,99,95,111,114,105,103,105,110,37,53,67,37,50,50,37,50,67,37,53,67,37,50,50,115,116,114,111,107,101,95,111,98,115,37,53,67,37,50,50,37,53,68,37,50,67,37,53,67,37,50,50,107,101,121,37,53,67,37,50,50,37,51,65,37,53,66,37,53,67,37,50,50,49,49,53,56,51,98,52,52,56,101,102,52,52,50,98,56,56,101,56,48,48,48,52,101,57,57,49,54,99,54,53,51,37,53,67,37,50,50,37,50,67,37,53,67,37,50,50,55,56,99,99,55,101,101,102,55,97,97,100,52,101,49,99,97,48,49,100,102,54,101,100,52,100,97,57,57,56,53,98,37,53,67,37,50,50,37,50,67,37,53,67,37,50,50,97,50,53,53,97,99,49,52,102,57,101,56,52,52,49,100,56,101,54,100,55,53,55,56,48,99,99,48,54,102,52,48,37,53,67,37,50,50,37,50,67,37,53,67,37,50,50,99,49,49,51,57,98,53,101,98,101,102,48,52,49,49,53,57,49,98,56,57,100,54,48,55,101,56,98,55,51,99,99,37,53,67,37,50,50,37,50,67,37,53,67,37,50,50,102,48,50,100,97,48,55,56,101,55,52,52,52,48,49,98,98,50,99,54,102,99,55,101,52,49,49,52,50,98,50,48,37,53,67,37,50,50,37,53,68,37,55,68,37,50,67,37,55,66,37,53,67,37,50,50,116,97,98,37,53,67,37,50,50,37,51,65,37,53,66,37,53,67,37,50,50,112,105,99,115,37,53,67,37,50,50,37,53,68,37,50,67,37,53,67,37,50,50,107,101,121,37,53,67,37,50,50,37,51,65,37,53,66,37,53,67,37,50,50,50,98,51,56,48,48,53,101,97,98,98,56,52,98,101,102,98,52,102,54,50,102,101,52,55,52,54,101,57,56,54,55,37,53,67,37,50,50,37,50,67,37,53,67,37,50,50,53,48,97,101,102,50,50,50,102,48,55,49,52,52,49,50,98,57,101,53,49,52,52,97,51,52,100,54,48,51,97,54,37,53,67,37,50,50,37,50,67,37,53,67,37,50,50,54,50,57,49,98,100,54,98,99,56,53,99,52,49,101,102,97,102,102,51,98,101,54,101,57,98,51,100,48,51,52,51,37,53,67,37,50,50,37,50,67,37,53,67,37,50,50,57,101,52,54,48,99,102,50,53,100,55,57,52,50,51,48,56,57,51,99,49,97,101,57,101,99,99,102,99,50,53,56,37,53,67,37,50,50,37,50,67,37,53,67,37,50,50,100,49,50,53,102,53,57,97,51,53,52,54,52,51,55,101,98,57,53,98,100,48,100,57,51,52,50,101,99,55,98,101,37,53,67,37,50,50,37,53,68,37,55,68,37,50,67,37,55,66,37,53,67,37,50,50,116,97,98,37,53,67,37,50,50,37,51,65,37,53,66,37,53,67,37,50,50,117,115,101,114,115,37,53,67,37,50,50,37,50,67,37,53,67,37,50,50,105,110,115,116,97,108,108,115,37,53,67,37,50,50,37,53,68,37,50,67,37,53,67,37,50,50,107,101,121,37,53,67,37,50,50,37,51,65,37,53,66,37,53,67,37,50,50,99,55,52,97,97,48,102,52,55,54,51,57,52,48,49,57,56,54,48,57,50,99,51,97,98,98,57,55,55,102,98,56,37,53,67,37,50,50,37,53,68,37,55,68,37,50,67,37,55,66,37,53,67,37,50,50,116,97,98,37,53,67,37,50,50,37,51,65,37,53,66,37,53,68,37,55,68,37,53,68,37,50,50,37,55,68};

    /**
     * Guards reads and replacement of SIGNER, so each operation sees one binding for its whole
     * call, and all native calls run one at a time.
     */
    private final static Object LOCKER = new Object();
    /**
     * Stays empty until init is called.
     */
    private static Option<Sign.Native> SIGNER = new Option<>();

    /**
     * A later call replaces the binding for existing keys as well, because keys read SIGNER each
     * time they are used.
     */
    public static void init(final Sign.Native signer) {
        synchronized (LOCKER) {
            SIGNER = new Option<>(signer);
        }
    }

    /**
     * Buffer sizes follow libsodium's Ed25519 crypto_sign lengths: 32 bytes for the public key and
     * 64 for the secret key. The secret key's last 32 bytes repeat the public key.
     */
    public static Ii<PublicKey, PrivateKey> keyPair() throws GeneralSecurityException {
        synchronized (LOCKER) {
            if (SIGNER.hasVal()) {
                final byte[] publicKey = new byte[32];
                final byte[] privateKey = new byte[64];
                if (SIGNER.val().cryptoSignKeypair(publicKey, privateKey)) {
                    // Each Key copies its buffer, so these local arrays are not shared with the
                    // returned keys.
                    return new Ii<PublicKey, PrivateKey>(new PublicKey(publicKey), new PrivateKey(privateKey));
                } else {
                    throw new GeneralSecurityException("Failed to generate key");
                }
            } else {
                throw new IllegalStateException("Signer has not been initialised");
            }
        }
    }

    /**
     * Inverse of Key.compose. Android's Base64.decode throws IllegalArgumentException on malformed
     * input, which is rethrown as ParseException. A key is built from whatever number of bytes the
     * text decodes to.
     */
    public static Converter<String, PublicKey> PUBLIC_KEY_FACT = new Converter<String, PublicKey>() {
        @Override public PublicKey inst(final String val) throws ParseException {
            try {
                final byte[] bytes = Base64.decode(val, Base64.NO_WRAP);
                return new PublicKey(bytes);
            } catch (IllegalArgumentException e) {
                throw new ParseException(e);
            }
        }
    };

    /**
     * Same decoding as PUBLIC_KEY_FACT, producing a PrivateKey; no length is enforced here either.
     */
    public static Converter<String, PrivateKey> PRIVATE_KEY_FACT = new Converter<String, PrivateKey>() {
        @Override public PrivateKey inst(final String val) throws ParseException {
            try {
                final byte[] bytes = Base64.decode(val, Base64.NO_WRAP);
                return new PrivateKey(bytes);
            } catch (IllegalArgumentException e) {
                throw new ParseException(e);
            }
        }
    };

    /**
     * The byte array is copied on construction and again in bytes(), so neither the caller's array
     * nor a returned array ever aliases mBytes.
     */
    public static class Key implements Composable<String> {
        protected final byte[] mBytes;

        public Key(final byte[] arr) {
            mBytes = new byte[arr.length];
            System.arraycopy(arr, 0, mBytes, 0, arr.length);
        }

        /**
         * Gives a decimal listing such as [1, 2, 3], not the Base64 form that compose produces.
         */
        @Override public String toString() {
            return Arrays.toString(mBytes);
        }

        /**
         * Gives unwrapped Base64 with no line breaks; for example, bytes {1, 2, 3} compose to
         * "AQID", and PUBLIC_KEY_FACT or PRIVATE_KEY_FACT decode that back.
         */
        @Override public String compose() {
            return Base64.encodeToString(bytes(), Base64.NO_WRAP);
        }

        public byte[] bytes() {
            final byte[] res = new byte[mBytes.length];
            System.arraycopy(mBytes, 0, res, 0, mBytes.length);
            return res;
        }
    }

    public static class PublicKey extends Key {
        public PublicKey(final byte[] arr) {
            super(arr);
        }

        /**
         * Returns the binding's result: true only when the 64-byte detached signature matches body
         * under this key, and false otherwise.
         */
        public boolean verify(final byte[] body, final byte[] signature) {
            synchronized (LOCKER) {
                if (SIGNER.hasVal()) {
                    // Argument order is signature, message, message length, then public key;
                    // mBytes is passed directly, without a copy.
                    return SIGNER.val().cryptoSignVerifyDetached(signature, body, body.length, mBytes);
                } else {
                    throw new IllegalStateException("Signer has not been initialised when verifying signature");
                }
            }
        }
    }

    public static class PrivateKey extends Key {
        public PrivateKey(final byte[] arr) {
            super(arr);
        }

        /**
         * Produces a detached signature over all of body. Pass the body and signature to the
         * matching PublicKey.verify.
         */
        public byte[] sign(final byte[] body) throws GeneralSecurityException {
            synchronized (LOCKER) {
                if (SIGNER.hasVal()) {
                    // 64 bytes is libsodium's Ed25519 signature length, and the binding fills this
                    // buffer.
                    final byte[] signature = new byte[64];

                    // The stored bytes must be a 64-byte secret key of the kind keyPair produces;
                    // a false result from the binding becomes GeneralSecurityException.
                    if (SIGNER.val().cryptoSignDetached(signature, body, body.length, mBytes)) {
                        return signature;
                    } else {
                        throw new GeneralSecurityException("Failed to sign");
                    }
                } else {
                    throw new IllegalStateException("Signer has not been initialised when signin");
                }
            }
        }
    }
}
