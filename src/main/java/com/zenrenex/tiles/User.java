/*
 * Holds one user's id and signing key pair; each constructor sets both once. The pair comes from
 * one of three sources: an encrypted private key unlocked with the login string, keys already
 * stored in TilesPrefs and PrivatePrefs, or, at registration, new key strings that are first
 * written to storage and then read back. Static helpers create key pairs, compose keys into
 * strings, and encrypt or decrypt the composed private key with Rtu under the login string.
 */
package com.zenrenex.tiles;

import android.app.Activity;
import android.content.Context;

import com.zenrenex.auth.Signer;
import com.zenrenex.serialise.ParseException;
import com.zenrenex.tiles.server_interface.transport.SignedHttpRequest;
import com.zenrenex.util.BadCipherTextException;
import com.zenrenex.util.BadKeyException;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;
import com.zenrenex.util.Option;
import com.zenrenex.util.Prefs;
import com.zenrenex.util.Rtu;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class User {
	private static final String TAG = User.class.getName();

	public interface UserRun<A extends Activity> {
		void runAs(A a, User user);
	}

	private final String mUuid;
	/**
	 * The first element is the public key and the second the private key; the getters and
	 * encryptedPrivKey read from it.
	 */
	private final Ii<Signer.PublicKey, Signer.PrivateKey> mPublicPrivate;

	public User(final String uuid,
			final Signer.PublicKey publicKey,
			final String unencryptedLogin,
			final String encryptedPrivKey) throws ParseException, UnsupportedEncodingException, GeneralSecurityException {
		this.mUuid = uuid;
		// The decrypted bytes are read as UTF-8 and only then parsed, so a wrong login surfaces as
		// an exception from decryption or parsing and no User is created.
		String privStr = decryptPrivKey(encryptedPrivKey, unencryptedLogin);
		this.mPublicPrivate = new Ii<>(publicKey,
				Signer.PRIVATE_KEY_FACT.inst(privStr));
	}

	public static class UnregisteredException extends Exception {
		private static final long serialVersionUID = 1L;

		/**
		 * Private, so callers outside the class must supply a message.
		 */
		private UnregisteredException() { }
		public UnregisteredException(final String m) {
			super(m);
		}
	}

	/**
	 * Loads a registered user. The public key comes from the given prefs and the private key from
	 * PrivatePrefs, and both must be present before either is parsed.
	 */
	public User(final Context context,
            final Prefs prefs) throws ParseException, UnregisteredException {
        Log.i(TAG, "User constructor start");
        Prefs privPrefs = new PrivatePrefs(context);
        Log.i(TAG, "2nd constructor. reading private_key");
        final Ii<String, String> p = new Ii<>(
	        prefs.getString(TilesPrefs.PUBLIC_KEY),
            privPrefs.getString(PrivatePrefs.PRIVATE_KEY));

		if (p.fst() == null ||  p.snd() == null) {
			String m;
			// Picks the message by which key is missing: both null gives missing_keys, a null
			// public key alone gives missing_public_key, and a present public key with a null
			// private key gives missing_private_key.
			if (p.fst() == null && p.snd() == null)
				m = context.getString(R.string.missing_keys);
			else if (p.fst() == null)
				m = context.getString(R.string.missing_public_key);
			else
				m = context.getString(R.string.missing_private_key);

			throw new UnregisteredException(m);
		}
		mPublicPrivate = new Ii<>(
				Signer.PUBLIC_KEY_FACT.inst(p.fst()),
				Signer.PRIVATE_KEY_FACT.inst(p.snd()));
		mUuid = prefs.getString(TilesPrefs.UUID);
		Log.i(TAG, "User constructor end");
	}

	/**
     * Previously unregistered. Write.
	 */
	public User(final Context context,
			final Prefs prefs,
			final String uuid,
			final Ii<String, String> keys,
			final String unencryptedLogin) throws ParseException {
		// The login and uuid are written before the keys are parsed, so a ParseException from
		// either key string leaves them stored without keys.
		prefs.setString(TilesPrefs.UNENCRYPTED_LOGIN, unencryptedLogin);

		this.mUuid = uuid;
		prefs.setString(TilesPrefs.UUID, this.mUuid);
		Ii<Signer.PublicKey, Signer.PrivateKey> keyPair = new Ii<>(
				Signer.PUBLIC_KEY_FACT.inst(keys.fst()),
				Signer.PRIVATE_KEY_FACT.inst(keys.snd()));
        // Keys are parsed and composed back, so storage holds the composed form rather than the
        // caller's raw strings.
        String privKey = keyPair.snd().compose();

		Prefs privPrefs = new PrivatePrefs(ThreadsService.getContext());
        String pubKey = keyPair.fst().compose();
        Log.i(TAG, "3rd constructor. writing private_key");
        privPrefs.setString(PrivatePrefs.PRIVATE_KEY.fst(), privKey);
        prefs.setString(TilesPrefs.PUBLIC_KEY.fst(), pubKey);

        Prefs privPrefs_2 = new PrivatePrefs(context);
        Log.i(TAG, "3rd constructor. reading private_key");
        // Reads both strings back from storage and parses them again, so the kept pair is built
        // from what was just stored.
        Ii<String, String> p = new Ii<String, String>(
                prefs.getString(TilesPrefs.PUBLIC_KEY),
                privPrefs_2.getString(PrivatePrefs.PRIVATE_KEY));
		this.mPublicPrivate = new Ii<>(
				Signer.PUBLIC_KEY_FACT.inst(p.fst()),
				Signer.PRIVATE_KEY_FACT.inst(p.snd()));
	}

	public User(final Context context) throws ParseException, UnregisteredException {
		this(context, new TilesPrefs(context));
	}

	public static String newUuid() {
		return Rtu.strippedUuidV4();
	}

	/**
	 * Besides returning the pair, this sets the static SignedHttpRequest.PUB_KEY to the new public
	 * key and logs it.
	 */
	public static Ii<Signer.PublicKey, Signer.PrivateKey> newKeys() throws GeneralSecurityException {
		final Ii<Signer.PublicKey, Signer.PrivateKey> ret = Signer.keyPair();

		SignedHttpRequest.PUB_KEY = new Option<>(ret.fst());

		Log.i(TAG, "new public key: " + ret.fst().toString());

		return ret;
	}

	public static String pubKey(final Ii<Signer.PublicKey, Signer.PrivateKey> ks)
	        throws GeneralSecurityException {
		return ks.fst().compose();
	}

	public Signer.PublicKey pubKey() {
		return mPublicPrivate.fst();
	}

	public static String privKey(Ii<Signer.PublicKey, Signer.PrivateKey> ks)
			throws GeneralSecurityException {
		return ks.snd().compose();
	}

	public Signer.PrivateKey privKey() {
		return mPublicPrivate.snd();
	}

	public static String decryptPrivKey(final String encryptedPrivKey, final String unencryptedLogin)
			throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, BadKeyException,
			BadCipherTextException, IllegalBlockSizeException {
		// Uses the same login and 10000 that encryptedPrivKey passes, and reads the result as
		// UTF-8 text for PRIVATE_KEY_FACT.
		return new String(Rtu.aesDecrypt(encryptedPrivKey, 10000, unencryptedLogin), StandardCharsets.UTF_8);
	}

	public static String encryptedPrivKey(final String unencryptedLogin,
			Signer.PrivateKey pri)
					throws GeneralSecurityException,
					UnsupportedEncodingException {
		// Encrypts the UTF-8 bytes of the composed private key under the login; the getBytes call
		// is what declares UnsupportedEncodingException.
		return Rtu.aesEncrypt2Str(unencryptedLogin, 10000, 256, pri.compose().getBytes("UTF-8"));
	}

	public String encryptedPrivKey(final String unencryptedLogin)
			throws GeneralSecurityException,
			UnsupportedEncodingException {
		return encryptedPrivKey(unencryptedLogin, mPublicPrivate.snd());
	}

	public String uuid() {
		return mUuid;
	}
}
