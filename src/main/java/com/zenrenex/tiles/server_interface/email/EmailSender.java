/*
 * Submits a captcha answer, together with the user's id and keys, to the captcha's own Uri. It
 * turns the server's status into one outcome read afterwards: success() after No Content,
 * captchaUri() after See Other, or exception() otherwise. The exception starts as an "incorrect
 * response" error, and not-found, gone and failure replies replace it with specific messages.
 * EmailCaptchaManager.send checks these in that order.
 */
package com.zenrenex.tiles.server_interface.email;

import android.content.Context;
import android.net.Uri;

import com.zenrenex.net.HttpCmd;
import com.zenrenex.net.JSONEncapsulated;
import com.zenrenex.serialise.FlexibleEncapsulator;
import com.zenrenex.serialise.ParseException;
import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.tiles.R;
import com.zenrenex.tiles.server_interface.MainKey;
import com.zenrenex.tiles.server_interface.transport.UnsignedHttpRequest;
import com.zenrenex.ui.RevertException;
import com.zenrenex.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class EmailSender<F extends FlexibleEncapsulator<String, F, ?>> extends UnsignedHttpRequest<F> {
	private static final String TAG = EmailSender.class.getName();

	private Context mCtx;

	private final EmailKey.Type mType;
	private final String mRecipient;
	private final String mUuid;
	private final String mAnswer;
	private final String mPubKey;
	private final String mEncryptedPrivKey;
	private final boolean mNewUser;

	private Uri mCaptchaUri = null;
	private boolean mSuccess = false;
	private Exception mException;

	public EmailSender(Context ctx, HttpCmd<F, ?, ?> cmd, Uri captchaUri, EmailKey.Type type, String recipient, String answer, String uuid, String pubKey, String encryptedPrivKey, boolean newUser) {
		// The request targets the captcha Uri itself, so the answer is tied to that captcha.
		super(cmd, captchaUri.toString());

		mCtx = ctx;

		mType = type;
		mRecipient = recipient;
		mUuid = uuid;
		mAnswer = answer;
		mPubKey = pubKey;
		mEncryptedPrivKey = encryptedPrivKey;
		mNewUser = newUser;

		mException = new RevertException(mCtx.getString(R.string.emailSendRegIncorrectResponse));
	}

	public Exception exception() {
		return mException;
	}

	public boolean success() {
		return mSuccess;
	}

	public Uri captchaUri() {
		return mCaptchaUri;
	}

	@Override
	public F getArgs(HttpCmd<F, ?, ?> cmd, F encap) throws SerialiseException {

		// All registration fields go in one body: type, recipient (already Base64 from the
		// caller), new_user as 1 or 0, the answer, the uuid and both keys.
		return encap.put(EmailKey.TYPE.v(), mType).put(EmailKey.DEST.v(), mRecipient).put(EmailKey.NEW_USER.v(), mNewUser ? 1 : 0).put(EmailKey.CAPTCHA_ANSWER.v(), mAnswer)
				.put(EmailKey.USER_ID.v(), mUuid).put(EmailKey.PUB_KEY.v(), mPubKey).put(EmailKey.ENCRYPTED_PRIV_KEY.v(), mEncryptedPrivKey);
	}

	@Override
	public void onNotFound(String reason) throws SerialiseException {
		mException = new RevertException(mCtx.getString(R.string.emailRegSendNotFound));
	}

	@Override
	public void onGone(String reason) throws SerialiseException {
		// A Gone reply is reported with the captcha-solved message.
		mException = new RevertException(mCtx.getString(R.string.captchaSolved));
	}

	@Override
	public void onNoContent() throws SerialiseException {
		// Only a No Content reply sets success; every other status leaves it false.
		mSuccess = true;
	}

	@Override
	public void onSeeOther(String uri, String reason) throws SerialiseException {
		// A null redirect is logged and ignored, so the outcome falls through to exception().
		if (uri == null) {
			Log.e(TAG, "Redirected to null");
			return;
		}

		mCaptchaUri = Uri.parse(uri);
	}

	@Override
	public void onFailure(int code, String reason) throws SerialiseException {
		try {
			// The body should be JSON whose reason text becomes the exception message; a body that
			// does not parse becomes a ParseException carrying the raw text.
			JSONEncapsulated jobj = new JSONEncapsulated(new JSONObject(reason));
			mException = new RevertException(jobj.getString(MainKey.REASON.s()));
		} catch (JSONException ex) {
			Log.i(TAG, "returned: " + reason);
			throw new ParseException(ex).setReceived(reason);
		}
	}
}
