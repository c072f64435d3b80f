/*
 * Builds the unsigned request that registers a recipient email under a user id and records the
 * server's answer. A See Other reply sets the captcha Uri, while service-unavailable and failure
 * replies replace the exception. The exception starts as an "incorrect response" error, so a
 * caller that gets no Uri always has one to report.
 */
package com.zenrenex.tiles.server_interface.email;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.zenrenex.net.HttpCmd;
import com.zenrenex.net.JSONEncapsulated;
import com.zenrenex.serialise.FlexibleEncapsulator;
import com.zenrenex.serialise.ParseException;
import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.tiles.R;
import com.zenrenex.tiles.server_interface.MainKey;
import com.zenrenex.tiles.server_interface.transport.UnsignedHttpRequest;
import com.zenrenex.ui.RetryInException;
import com.zenrenex.ui.RevertException;
import com.zenrenex.util.Log;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

class EmailCreator<F extends FlexibleEncapsulator<String, F, ?>> extends UnsignedHttpRequest<F> {
	private static final String TAG = EmailCreator.class.getName();

	private final Context mCtx;

	private final String mDest;
	private final String mUuid;

	private boolean mNewUser;

	private Uri mCaptchaUri = null;
	private Exception mException;
	private float mDensity;

	public EmailCreator(Context ctx, HttpCmd<F, ?, ?> cmd, String uri, String uuid, String dest, boolean newUser) {
		super(cmd, uri);

		mCtx = ctx;
		// The screen density is read once here and sent with the request.
		mDensity = mCtx.getResources().getDisplayMetrics().density;

		mUuid = uuid;
		mDest = dest;
		mNewUser = newUser;

		mException = new RevertException(mCtx.getString(R.string.emailCreateIncorrectResponse));
	}

	public Uri captchaUri() {
		return mCaptchaUri;
	}

	public Exception exception() {
		return mException;
	}

	@Override
	public F getArgs(HttpCmd<F, ?, ?> cmd, F encap) throws SerialiseException {
		// The recipient goes as Base64 of its UTF-8 bytes, and new_user goes as 1 or 0.
		String dest = Base64.encodeToString(mDest.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
		return encap.put(EmailKey.DEST.v(), dest).put(EmailKey.USER_ID.v(), mUuid).put(EmailKey.DENSITY.v(), mDensity).put(EmailKey.NEW_USER.v(), mNewUser ? 1 : 0);
	}

	@Override
	public void onSeeOther(String uri, String reason) throws SerialiseException {
		// A null location is logged and ignored, leaving captchaUri null so the caller falls back
		// to exception().
		if (uri == null) {
			Log.e(TAG, "Redirected to null");
			return;
		}

		mCaptchaUri = Uri.parse(uri);
	}

	@Override
	public void onServiceNotAvailable(int retry, String reason) throws SerialiseException {
		// The retry value goes both into the exception and into the user-facing message.
		mException = new RetryInException(retry, mCtx.getString(R.string.retry_later, retry));
	}

	@Override
	public void onFailure(int code, String reason) throws SerialiseException {
		try {

			Log.i(TAG, "onFailure. reason: " + reason);
			// The body is expected to be JSON: {"reason":"bad address"} gives RevertException("bad
			// address"), JSON without a reason gives a generic message with the status code, and a
			// non-JSON body throws ParseException carrying the raw text.
			JSONEncapsulated jobj = new JSONEncapsulated(new JSONObject(reason));
			if (jobj.has(MainKey.REASON.s())) {
				mException = new RevertException(jobj.getString(MainKey.REASON.s()));
			} else {
				mException = new RevertException("Failure reported by server when specifying login but no reason specified. Http response code: " + code);
			}
		} catch (JSONException ex) {
			Log.i(TAG, "returned: " + reason);
			throw new ParseException(ex).setReceived(reason);
		}
	}
}
