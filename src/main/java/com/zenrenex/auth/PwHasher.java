/*
 * Hashes passwords through a libsodium password-hashing binding held in a single shared instance.
 * init stores the binding, and passwordHash turns a password's UTF-8 bytes into libsodium's
 * encoded hash string, with calls serialised on a static lock.
 */
package com.zenrenex.auth;

import com.goterl.lazycode.lazysodium.interfaces.PwHash;
import com.zenrenex.util.Option;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

public class PwHasher {
    public static final String TAG = PwHasher.class.getName();

    /**
     * Lock shared by init and passwordHash, so replacing the instance and hashing never overlap.
     */
    private static final Object LOCKER = new Object();
    public static Option<PwHasher> PW_HASHER = new Option<>();

    public static void init(final PwHash.Native hasher) {
        synchronized (LOCKER) {
            PW_HASHER = new Option<>(new PwHasher(hasher));
        }
    }

    private final PwHash.Native hasher;

    private PwHasher(PwHash.Native hasher) {
        this.hasher = hasher;
    }

    public byte[] passwordHash(String password) throws GeneralSecurityException, UnsupportedEncodingException {
        synchronized (LOCKER) {
            // The 128-byte buffer is returned whole and is not trimmed to the length of the
            // encoded string.
            final byte[] hash = new byte[128];
            final byte[] curPwBytes = password.getBytes("UTF-8");

            // Opslimit 2 and the interactive memory limit set the cost of new hashes; libsodium
            // writes these parameters into the encoded string itself.
            final boolean succeed = hasher.cryptoPwHashStr(hash, curPwBytes, curPwBytes.length, 2L, PwHash.MEMLIMIT_INTERACTIVE);

            if (!succeed) {
                throw new GeneralSecurityException("failed to sign");
            }

            return hash;
        }
    }
}
