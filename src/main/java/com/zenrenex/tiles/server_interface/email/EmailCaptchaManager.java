/*
 * Drives the email captcha flow for one recipient and email type. factory() gives a captcha
 * factory an EmailCaptchaModel that creates and fetches captchas, and send() submits the user's
 * answer together with freshly generated keys. The recipient and type survive activity recreation
 * through onSaveInstanceState and the Bundle constructor. send() does its network work on an
 * AsyncTask; it settles its promise from the background thread on exceptions, and otherwise in
 * onPostExecute.
 */
package com.zenrenex.tiles.server_interface.email;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import com.zenrenex.auth.Signer;
import com.zenrenex.captcha.CaptchaFactory;
import com.zenrenex.captcha.CaptchaManager;
import com.zenrenex.net.ClientThread;
import com.zenrenex.net.HttpCmd;
import com.zenrenex.net.JSONWrapper;
import com.zenrenex.tiles.DbPopulator;
import com.zenrenex.tiles.PrivatePrefs;
import com.zenrenex.tiles.R;
import com.zenrenex.tiles.TilesPrefs;
import com.zenrenex.tiles.User;
import com.zenrenex.tiles.server_interface.ClientFactory;
import com.zenrenex.util.AsyncFactory;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class EmailCaptchaManager implements CaptchaManager<String> {
	private static final String TAG = EmailCaptchaManager.class.getName();

	private static final String TYPE_KEY = EmailCaptchaManager.TAG + ".type";
	private static final String DEST_KEY = EmailCaptchaManager.TAG + ".dest";

	private static final String EMAIL_URL = "https://imprints.example/v0/app.php/email/";

	private final Context mCtx;
	private final TilesPrefs mPrefs;
	private final String mRecipient;
	private final EmailKey.Type mType;

	public EmailCaptchaManager(Context ctx, TilesPrefs prefs, String recipient, int type) {
		this(ctx, prefs, recipient, EmailKey.Type.fromIdx(type));
	}

	public EmailCaptchaManager(Context ctx, TilesPrefs prefs, Bundle saveState) {
		// A bundle without these keys yields an empty recipient and index 0, which fromIdx maps to
		// REGISTER.
		this(ctx, prefs, saveState.getString(DEST_KEY, ""), saveState.getInt(TYPE_KEY, 0));
	}

	public EmailCaptchaManager(Context ctx, TilesPrefs prefs, String recipient, EmailKey.Type type) {
		mCtx = ctx;
		mPrefs = prefs;
		mRecipient = recipient;
		mType = type;
	}

	public void onSaveInstanceState(Bundle saveState) {
		saveState.putString(DEST_KEY, mRecipient);
		// The type is saved by index so the Bundle constructor can map it back through fromIdx;
		// NOT_INITIALISED has index 255, which fromIdx rejects, so restoring that type throws
		// IllegalArgumentException.
		saveState.putInt(TYPE_KEY, mType.idx());
	}

	public String dest() {
		return mRecipient;
	}

	public int typeIdx() {
		return mType.idx();
	}

	@Override
	public Promise<Uri, Exception, Void> send(final Uri captchaUri, final String captchaAnswer, final String passwd) {
		final DeferredObject<Uri, Exception, Void> def = new DeferredObject<>();
		Promise<Uri, Exception, Void> promise = def;

		new AsyncTask<Void, Void, EmailSender<JSONWrapper>>() {
			@Override
			protected EmailSender<JSONWrapper> doInBackground(Void... params) {
				EmailSender<JSONWrapper> ret = null;
				try {
					HttpClient client = ClientFactory.inst();

					byte[] encoded = mRecipient.getBytes("UTF-8");
					// The recipient is sent as Base64 of its UTF-8 bytes, with NO_WRAP so no line
					// breaks enter the value.
					String dest = Base64.encodeToString(encoded, Base64.NO_WRAP);
					// This uuid is written by EmailCaptchaModel.generate, so a captcha must be
					// generated before send is called.
					String uuid = mPrefs.getString(TilesPrefs.UNREGISTERED_UUID);

					// Each call makes a new key pair and overwrites every stored key, so a resend
					// replaces the keys of an earlier attempt. The public key and the
					// password-encrypted private key go to TilesPrefs; the plain private key goes
					// to PrivatePrefs.
					Ii<Signer.PublicKey, Signer.PrivateKey> keys = User.newKeys();
					String pubKey = keys.fst().compose();
					mPrefs.setString(TilesPrefs.UNREGISTERED_PUB_KEY, pubKey);

					String encryptedPrivKey = User.encryptedPrivKey(passwd, keys.snd());
					mPrefs.setString(TilesPrefs.UNREGISTERED_PRIV_KEY, encryptedPrivKey);

					mPrefs.setString(TilesPrefs.ENCRYPTED_PRIVATE_KEY, encryptedPrivKey);

					PrivatePrefs privPrefs = new PrivatePrefs(mCtx);
					privPrefs.setString(PrivatePrefs.UNREGISTERED_PRIVATE_KEY, keys.snd().compose());

					ret = new EmailSender<>(mCtx, HttpCmd.PUT, captchaUri, mType, dest, captchaAnswer, uuid, pubKey, encryptedPrivKey, true);

					// Redirects are turned off so a See Other reply reaches EmailSender.onSeeOther
					// instead of being followed.
					HttpClientParams.setRedirecting(client.getParams(), false);
					ClientThread.request(client, ret);
				} catch (Exception e) {
					Log.e(TAG, e);
					def.reject(e);
				}

				return ret;
			}

			@Override
			protected void onPostExecute(EmailSender<JSONWrapper> result) {
				// The promise is already rejected if the background step threw, so this branch is
				// skipped.
				if (def.isPending()) {
					if (result == null) {
						def.reject(new IllegalStateException(mCtx.getString(R.string.sendIllegalState)));
					} else if (result.success()) {
						def.resolve(null);
					} else {
						// A failed send with a redirect resolves instead of rejecting, handing the
						// caller the next captcha Uri.
						if (result.captchaUri() != null) {
							def.resolve(result.captchaUri());
						} else {
							def.reject(result.exception());
						}
					}
				}
			}
		}.execute();

		return promise;
	}

	@Override
	public AsyncFactory<Ii<Resources, Integer>, Ii<Uri, BitmapDrawable>, Ii<Integer, ? extends Exception>, Void> factory() {
		// Each call builds a new model for this recipient, bound to the email endpoint URL as
		// passed through DbPopulator.serverUrl.
		return new CaptchaFactory(new EmailCaptchaModel(mCtx, DbPopulator.serverUrl(EMAIL_URL), mRecipient));
	}
}
