/*
 * Builds the requests the app sends to its sync server and keeps the outcome of each one. Each
 * nested class extends a signed or unsigned HTTP request. Its getArgs supplies the body
 * parameters. Its response callbacks (onNoContent, onFailure, onUnauthorised, and so on) record
 * the result in fields, which callers read afterwards through exception(), success(), done() or
 * payload(). Uploads take rows from ToServerTable in batches limited by size and time, and
 * received download strings are written into ToClientTable. Every URL built in this file from
 * ROOT_URL goes through serverUrl, so a system property can redirect it.
 */
package com.zenrenex.tiles;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.zenrenex.auth.Signer;
import com.zenrenex.net.AsyncRequest;
import com.zenrenex.net.EncapsulatedValidator;
import com.zenrenex.net.ExceptionResponse;
import com.zenrenex.net.HttpCmd;
import com.zenrenex.net.JSONEncapsulated;
import com.zenrenex.net.JSONWrapper;
import com.zenrenex.net.NameValueWrapper;
import com.zenrenex.net.SignedAsyncRequest;
import com.zenrenex.serialise.Deserialiser;
import com.zenrenex.serialise.Encapsulated;
import com.zenrenex.serialise.EncodeException;
import com.zenrenex.serialise.FlexibleEncapsulator;
import com.zenrenex.serialise.ParseException;
import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.serialise.Validator;
import com.zenrenex.tiles.server_interface.MainKey;
import com.zenrenex.tiles.server_interface.SpoolKey;
import com.zenrenex.tiles.server_interface.transport.HTTPException;
import com.zenrenex.tiles.server_interface.transport.IncorrectSignatureException;
import com.zenrenex.tiles.server_interface.transport.InvalidHeaderException;
import com.zenrenex.tiles.server_interface.transport.NoContentException;
import com.zenrenex.tiles.server_interface.transport.ServerResponseException;
import com.zenrenex.tiles.server_interface.transport.SignedHttpRequest;
import com.zenrenex.tiles.server_interface.transport.SuperfluousSignatureException;
import com.zenrenex.tiles.server_interface.transport.UnsignedHttpRequest;
import com.zenrenex.tiles.sync.ToServerParser;
import com.zenrenex.tiles.tables.Provider;
import com.zenrenex.tiles.tables.ToClientTable;
import com.zenrenex.tiles.tables.ToServerTable;
import com.zenrenex.ui.CancelledException;
import com.zenrenex.ui.RevertException;
import com.zenrenex.util.AutoCloseableIterator;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;
import com.zenrenex.util.Option;
import com.zenrenex.util.Rtu;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbPopulator {
	private final static String TAG = DbPopulator.class.getName();
	public static final String SITE_URL = "https://tiles-sync.example/";
	public static final String SERVER_MAJOR = "v0";
	public static final String APP_NAME = "imprints";
	/**
	 * Base of every URL built in this file; each use wraps it in serverUrl first, so the override
	 * property applies everywhere.
	 */
	public static final String ROOT_URL = SITE_URL + SERVER_MAJOR + "/app.php/";
	/**
	 * System property holding the root of a server to use instead of the hosts written in the
	 * code, e.g. http://127.0.0.1:8080.
	 */
	public static final String SERVER_PROPERTY = "tiles.server";

	/**
	 * Points a server URL written in the code at the root in SERVER_PROPERTY, keeping its path:
	 * with http://127.0.0.1:8080, https://sync.example/v0/app.php/x becomes
	 * http://127.0.0.1:8080/v0/app.php/x. Unset, the URL is returned as written. The property is
	 * read on every call, so it can change while the app runs.
	 */
	public static String serverUrl(String url) {
		String root = System.getProperty(SERVER_PROPERTY);
		if (root == null || root.isEmpty()) {
			return url;
		}
		int path = url.indexOf('/', url.indexOf("://") + 3);
		// Trailing slashes are stripped from the root so the joined URL has exactly one slash; a
		// URL with no path after the host maps to the root plus "/".
		return root.replaceAll("/+$", "") + (path < 0 ? "/" : url.substring(path));
	}

	/**
	 * Shared instance reachable without constructing one.
	 */
	public static DbPopulator CLIENT = new DbPopulator();

	public void quit() {}

	/**
	 * Signed download request whose received string bodies are stored locally; subclasses decide
	 * what a not-found response means.
	 */
	public static abstract class Get<F extends FlexibleEncapsulator<String, F, ?>>
			extends SignedHttpRequest<F> {

		public Get(HttpCmd<F, ?, ?> httpCmd, String path, Signer.PrivateKey key) {
			super(httpCmd, path, key);
		}

		public void onString(String str) throws SerialiseException {
			// The row goes straight into the ToClientTable table through the provider's writable
			// database, so the data is persisted before any later processing.
			SQLiteDatabase db = Provider.getHelper().getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(ToClientTable.T.OBJ.s(), str);
			try {
				// insertOrThrow reports failure as an SQLException instead of returning -1; it is
				// rewrapped so callers only handle SerialiseException.
				db.insertOrThrow(ToClientTable.T.getName(), null, values);
			} catch (SQLException e) {
				throw new SerialiseException(e);
			}
		}

		@Override
		public abstract void onNotFound(String body) throws SerialiseException;
	}

	/**
	 * Final step of an upload cycle: the download request from StartDown plus the commit URI,
	 * image filter and an optional conflict-resolution marker.
	 */
	public static abstract class EndUpload<F extends FlexibleEncapsulator<String, F, ?>>
			extends StartDown<F> {
		private final String mCommitUri;
		private final String mImageFilter;
		/**
		 * Unboxed in getArgs, so it must not be null; the sentinel -1 suppresses the field.
		 */
		private final Long mConflictResolutionSyncMarker;

		public EndUpload(
				HttpCmd<F, ?, ?> httpCmd, User user, String installId, Long nextSyncMarker,
				Long conflictResolutionSyncMarker, String filter, String commitUri,
				String imageFilter, Signer.PrivateKey key) {
			super(httpCmd, user, installId, nextSyncMarker, filter, key);
			mConflictResolutionSyncMarker = conflictResolutionSyncMarker;
			mCommitUri = commitUri;
			mImageFilter = imageFilter;
		}

		@Override
		protected Validator<String> validate(Encapsulated<String, Integer> obj) {
			// The first call builds StartDown's NUM_ROWS validator, which also caches it in mVal,
			// and then adds UPDATED; later calls return whatever mVal holds.
			if (mVal == null) {
				return super.validate(obj).val(MainKey.UPDATED.v());
			} else {
				return mVal;
			}
		}

		@Override
		public abstract void onSeeOther(String l, String body) throws SerialiseException;

		@Override
		public F getArgs(HttpCmd<F, ?, ?> hcmd, F argWrapper) throws SerialiseException {
			FlexibleEncapsulator<String, F, ?> base =
					super.getArgs(hcmd, argWrapper).put(MainKey.COMMIT_UP.v(), mCommitUri)
							.put(MainKey.IMAGE_FILTER.v(), mImageFilter);
			// -1: no conflict resolution marker to send
			if (mConflictResolutionSyncMarker.longValue() != -1L) {
				base.put(
						MainKey.CONFLICT_RESOLUTION_SYNC_MARKER.v(),
						mConflictResolutionSyncMarker);
			}
			// Unchecked cast back to F; put chains on the same encapsulator type, so the result is
			// the wrapper passed in.
			return (F) base;
		}
	}

	/**
	 * Signed request to the install's "/out" endpoint, which asks for rows newer than a download
	 * sync marker under a filter.
	 */
	public static abstract class StartDown<F extends FlexibleEncapsulator<String, F, ?>>
			extends SignedHttpRequest<F> {
		private User mUser;
		private String mInstallId;
		private final String mFilter;
		protected Long mNextSyncMarker;
		/**
		 * Built lazily on the first validate call and reused afterwards; EndUpload reads it
		 * directly.
		 */
		protected Validator<String> mVal = null;

		public StartDown(HttpCmd<F, ?, ?> httpCmd, User user, String installId,
				Long nextSyncMarker, String filter, Signer.PrivateKey key) {
			// For install id "abc" the path becomes the root URL followed by "abc/out".
			super(httpCmd, serverUrl(ROOT_URL) + installId + "/out", key);
			mUser = user;
			mInstallId = installId;
			Log.w(TAG, "StartDown. sync:" + nextSyncMarker + " filter: " + filter);
			mFilter = filter;
			mNextSyncMarker = nextSyncMarker;
		}

		protected Validator<String> validate(Encapsulated<String, Integer> obj) {
			if (mVal == null) {
				mVal = new EncapsulatedValidator<>(obj).val(MainKey.NUM_ROWS.v());
			}
			return mVal;
		}

		@Override
		public abstract void onSeeOther(String l, String body) throws SerialiseException;

		@Override
		public F getArgs(HttpCmd<F, ?, ?> hcmd, F argWrapper) throws SerialiseException {
			FlexibleEncapsulator<String, F, ?> base;
			// User id, install id, download sync marker and filter are always sent together; mUser
			// must be non-null because its uuid is read here.
			base = argWrapper.put(MainKey.USER_ID.v(), mUser.uuid()).put(
					MainKey.INSTALL_ID.v(), mInstallId).put(
					MainKey.DOWNLOAD_SYNC_MARKER.v(), mNextSyncMarker).put(
					MainKey.FILTER.v(), mFilter);
			return (F) base;
		}
	}

	/**
	 * Registers an install under a user at users/<user>/<install>; the outcome is kept in
	 * mException and mSuccess for the caller.
	 */
	public static class CreateInstall<F extends FlexibleEncapsulator<String, F, ?>> extends
			SignedHttpRequest<F> {
		/**
		 * Preset to a generic connection-failure error, so a request that ends without any handler
		 * running still reports something; handlers replace it.
		 */
		protected Exception mException;
		private boolean mSuccess = false;
		/**
		 * Built from ROOT_URL at class load; the constructor passes it through serverUrl, so the
		 * override still applies.
		 */
		private static final String CREATE_USER_URL = ROOT_URL + "users/";
		private final Context mCtx;
		private final boolean mUserInitiated;

		public CreateInstall(HttpCmd<F, ?, ?> cmd, Context ctx, String userUuid,
				String installUuid, boolean userInitiated, Signer.PrivateKey key) {
			super(
					cmd,
					serverUrl(CREATE_USER_URL) + userUuid + "/" + installUuid,
					key);
			mUserInitiated = userInitiated;
			mCtx = ctx;
			mException =
					new RevertException(mCtx
							.getString(R.string.newInstallConnectionFailure));
		}

		public Exception exception() {
			return mException;
		}

		@Override
		public void onFailure(int status, String body) throws SerialiseException {
			mException = new RevertException(body);
			Log.e(TAG, body);
		}

		@Override
		public void onBadRequest(String body) throws SerialiseException {
			// A bad request started by the user gives a message to show and revert, while a
			// background attempt becomes a CancelledException carrying the server body.
			if (mUserInitiated) {
				mException = new RevertException(mCtx.getString(R.string.notYetValidation));
			} else {
				mException = new CancelledException(body);
			}
		}

		@Override
		public void onUnauthorised(String body) {
			mException = new RevertException(mCtx.getString(R.string.sync_incorrect_password));
		}

		@Override
		public F getArgs(HttpCmd<F, ?, ?> httpCmd, F argWrapper) throws SerialiseException {
			// No body parameters; everything the server needs is in the path.
			return argWrapper;
		}

		/**
		 * The handlers here never set success, so the code that runs the request reports it
		 * through this setter.
		 */
		public void setStatus(boolean success) {
			mSuccess = success;
		}

		public boolean success() {
			return mSuccess;
		}

		public void setException(Exception e) {
			mException = e;
		}
	}

	/**
	 * Signed delete whose body carries only the user id; the target comes from the caller-supplied
	 * path.
	 */
	public static abstract class Delete<F extends FlexibleEncapsulator<String, F, ?>> extends
			SignedHttpRequest<F> implements
			SignedAsyncRequest<HttpUriRequest, ExceptionResponse<HttpResponse, IOException>> {
		private User mUser;

		public Delete(HttpCmd<F, ?, ?> httpCmd, String s, User user, String body,
				Signer.PrivateKey key) {
			super(httpCmd, s, key);
			mUser = user;
		}

		@Override
		public F getArgs(HttpCmd<F, ?, ?> hcmd, F argWrapper) throws SerialiseException {
			return argWrapper.put(MainKey.USER_ID.v(), mUser.uuid());
		}
	}

	/**
	 * Uploads queued rows from ToServerTable in one batch per request; the caller repeats with
	 * getLastIdSent() until done() is true.
	 */
	public static abstract class PutUp<F extends FlexibleEncapsulator<String, F, ?>> extends
			SignedHttpRequest<F> implements
			SignedAsyncRequest<HttpUriRequest, ExceptionResponse<HttpResponse, IOException>> {
		/**
		 * Upper limit on time spent collecting rows for one batch, measured on the
		 * elapsed-realtime clock.
		 */
		private static final long MAX_GATHERING_TIME_MS = 5000;

		private boolean mDone = false;
		private Long mLastIdSent;
		private User mUser;

		/**
		 * Running byte estimate kept in the field, so its total carries over between calls on the
		 * same object.
		 */
		private int mSize = 0;
		/**
		 * Slack reserved for encoding overhead when computing the space left for the uploads
		 * array.
		 */
		private int ENCODING_BUFFER_LEN = 16;
		private Long mMaxPutSize;
		private final Deserialiser<JSONObject> mJsonDeserialiser;

		public PutUp(HttpCmd<F, ?, ?> httpCmd, String url, User user,
				Deserialiser<JSONObject> jsonDeserialiser, Long lastIdSent, Long maxPutSize,
				Signer.PrivateKey key) {
			// The last row id sent is appended to the URL; with url ending "in/" and id 42 the
			// request goes to ".../in/42".
			super(httpCmd, url + lastIdSent, key);
			mUser = user;
			mMaxPutSize = maxPutSize;
			mLastIdSent = lastIdSent;
			mJsonDeserialiser = jsonDeserialiser;
		}

		public Long getLastIdSent() {
			return mLastIdSent;
		}

		public boolean done() {
			return mDone;
		}

		private JSONArray getNextTransactions(long freeSpace) throws EncodeException {
			final long start = SystemClock.elapsedRealtime();
			JSONArray nameValuePairs = new JSONArray();
			// try-with-resources closes the spooling iterator even when a row fails or the loop
			// breaks early.
			try (AutoCloseableIterator<Ii<Long, JSONObject>> iter =
					new ToServerParser<>(ToServerTable.T, mJsonDeserialiser)
							.spool(mLastIdSent).closingIterator()) {
				// Assumed complete until a limit forces an early stop; an exhausted iterator
				// leaves it true.
				mDone = true;
				int timesThrough = 0;
				while (iter.hasNext()) {
					Ii<Long, JSONObject> p = iter.next();
					JSONObject next = p.snd();
					JSONObject namePart = new JSONObject();
					// put the object as a string into namePart
					String obj = next.toString();
					Log.i(TAG, "PutUp.getNextTransaction. object: " + obj);
					namePart.put(SpoolKey.OBJ_KEY.v(), obj);
					namePart.put(SpoolKey.ROW_KEY.v(), p.fst());
					int len = namePart.toString().length();
					// Adds the row's JSON length, 2, and the current array length; rows of length
					// 30 add 32, then 33, giving 65 after two rows.
					mSize += len + 2 + nameValuePairs.length();
					// The row that crosses either limit is not added, and mLastIdSent stays at the
					// last row added, so the next request starts with that row.
					if (SystemClock.elapsedRealtime() - start > MAX_GATHERING_TIME_MS || mSize > freeSpace) {
						mDone = false;
						break;
					}
					nameValuePairs.put(timesThrough++, namePart);
					// Advanced only after the row is in the batch, so the id always matches the
					// last row actually sent.
					mLastIdSent = p.fst();
				}
			} catch (Exception e) {
				Log.e(TAG, e);
				throw new EncodeException(e);
			}
			// An empty batch is an error whatever the cause, including a first row too large for
			// the space or no queued rows at all.
			if (nameValuePairs.length() == 0) {
				throw new EncodeException("Max put size is too small to send anything");
			}
			return nameValuePairs;
		}

		@Override
		public abstract void onRequestEntityTooLarge(String body) throws SerialiseException;

		@Override
		public F getArgs(
				HttpCmd<F, ?, ?> cmd,
				F wrapper) throws SerialiseException {
			// Free space is the maximum put size minus the other arguments, the uploads key and
			// the buffer; with max 1000, argLen 50 and a 7-character key, 927 is left. mMaxPutSize
			// must be non-null.
			return wrapper.put(MainKey.USER_ID.v(), mUser.uuid()).put(
							MainKey.UPLOADS.v(),
							getNextTransactions(mMaxPutSize
									- (cmd.argLen() + MainKey.UPLOADS.v().length() + ENCODING_BUFFER_LEN)));
		}
	}

	/**
	 * Lets callers read the outcome of an asynchronous request after it finishes: an error, or
	 * success.
	 */
	public interface WrappingAsyncRequest
			extends AsyncRequest<HttpUriRequest, ExceptionResponse<HttpResponse, IOException>> {
		Exception exception();

		boolean success();
	}

	/**
	 * Signed change of a user's key pair: sends the new public key and the encrypted private key
	 * to change_password/<encoded user>.
	 */
	static class ChangePasswordSender<F extends FlexibleEncapsulator<String, F, ?>>
			extends SignedHttpRequest<F> implements WrappingAsyncRequest {
		private final static String TAG = ChangePasswordSender.class.getName();
		private final static String PUB_KEY = "pub";
		private final static String ENCRYPTED_PRIV_KEY = "enc_priv";
		private Context mCtx;
		private final String mEncryptedPrivKey;
		private final Signer.PublicKey mPubKey;
		private Exception mException;
		private boolean mSuccess = false;

		public ChangePasswordSender(Context ctx, HttpCmd<F, ?, ?> cmd,
									String userUuid, Signer.PublicKey pubKey,
									String encryptedPrivKey, Signer.PrivateKey key)
				throws UnsupportedEncodingException {
			super(cmd, serverUrl(ROOT_URL) + "change_password/" + Rtu.encodeHtml4HashId
					(userUuid), key);
			mCtx = ctx;
			mPubKey = pubKey;
			mEncryptedPrivKey = encryptedPrivKey;
			// Default error kept until a handler replaces it; only a 204 response sets mSuccess.
			mException = new RevertException(mCtx.getString(R.string.passwordSetError));
		}

		@Override
		public Exception exception() {
			return mException;
		}

		@Override
		public boolean success() {
			return mSuccess;
		}

		@Override
		public F getArgs(HttpCmd<F, ?, ?> cmd, F wrapper) throws SerialiseException {
			// The public key is sent in its composed string form under "pub", and the
			// already-encrypted private key under "enc_priv".
			return wrapper
							.put(PUB_KEY, mPubKey.compose())
							.put(ENCRYPTED_PRIV_KEY, mEncryptedPrivKey);
		}

		@Override
		public void onNotFound(String body) throws SerialiseException {
			mException = new RevertException(mCtx.getString(R.string.loginOrCaptchaNotFound));
		}

		@Override
		public void onFailure(int code, String body) throws SerialiseException {
			try {
				// An error body is expected to be JSON with a reason field, which becomes the
				// message shown to the user.
				JSONEncapsulated tmp = new JSONEncapsulated(new JSONObject(body));
				mException = new RevertException(tmp.getString(MainKey.REASON.s()));
				return;
			} catch (JSONException e) {
				Log.i(TAG, "returned: " + body);
				// A non-JSON body is re-thrown as a ParseException carrying the raw body, so the
				// caller sees what came back.
				throw new ParseException(e).setReceived(body);
			}
		}

		@Override
		public void onNoContent() throws SerialiseException {
			mSuccess = true;
		}

		@Override
		public void onUnauthorised(String body) {
			// A 401 on a signed request means the signature was not accepted; the WWW-Authenticate
			// header is kept in the exception.
			mException =
					new IncorrectSignatureException(wwwAuthenticateHeader());
		}
	}

	/**
	 * Unsigned version of the password change: identified by a sequence number in the path and a
	 * nonce in the body instead of a signature.
	 */
	static class UnsignedChangePasswordSender<F extends FlexibleEncapsulator<String, F, ?>>
			extends UnsignedHttpRequest<F> implements WrappingAsyncRequest {
		private final static String TAG = ChangePasswordSender.class.getName();
		private final static String NONCE_KEY = "nonce";
		private Context mCtx;
		private final String mEncryptedPrivKey;
		private final Signer.PublicKey mPubKey;
		private final String mNonce;
		private Exception mException;
		private boolean mSuccess = false;

		public UnsignedChangePasswordSender(Context ctx, HttpCmd<F, ?, ?> cmd,
				String userUuid, Signer.PublicKey pubKey, String encryptedPrivKey, long sequence,
				String nonce) throws UnsupportedEncodingException {
			super(cmd, serverUrl(ROOT_URL) + "change_password/" + Rtu.encodeHtml4HashId(userUuid)
					+ "/" + sequence);
			mCtx = ctx;
			mPubKey = pubKey;
			mEncryptedPrivKey = encryptedPrivKey;
			mException = new RevertException(mCtx.getString(R.string.passwordSetError));
			mNonce = nonce;
		}

		@Override
		public Exception exception() {
			return mException;
		}

		@Override
		public boolean success() {
			return mSuccess;
		}

		@Override
		public F getArgs(HttpCmd<F, ?, ?> cmd, F wrapper) throws SerialiseException {
			// Same key fields as the signed sender, plus the nonce that authorises the unsigned
			// change.
			return wrapper
							.put("pub", mPubKey.compose())
							.put("enc_priv", mEncryptedPrivKey)
							.put(NONCE_KEY, mNonce);
		}

		@Override
		public void onNotFound(String body) {
			mException = new RevertException(mCtx.getString(R.string.loginOrCaptchaNotFound));
		}

		@Override
		public void onFailure(int code, String body) throws SerialiseException {
			try {
				JSONEncapsulated tmp = new JSONEncapsulated(new JSONObject(body));
				mException = new RevertException(tmp.getString(MainKey.REASON.s()));
				return;
			} catch (JSONException e) {
				Log.i(TAG, "returned: " + body);
				throw new ParseException(e).setReceived(body);
			}
		}

		@Override
		public void onNoContent() {
			mSuccess = true;
		}

		@Override
		public void onUnauthorised(String body) {
			// Here a 401 is reported as SuperfluousSignatureException with a localised message
			// rather than as a rejected signature.
			mException = new SuperfluousSignatureException(mCtx.getString(R.string
					.superfluous_signature));
		}
	}

	/**
	 * Signed update of a user's alias at user_attributes/<user id>; success comes only from a 204.
	 */
	public static class ChangeAlias<F extends FlexibleEncapsulator<String, F, ?>>
			extends SignedHttpRequest<F> implements
			SignedAsyncRequest<HttpUriRequest, ExceptionResponse<HttpResponse, IOException>> {
		private final Context mCtx;
		private Exception mException;
		private boolean mSuccess = false;
		private final String mUserId;
		private final String mAlias;

		public ChangeAlias(HttpCmd<F, ?, ?> cmd, Context ctx,
						   String userId, String alias, Signer.PrivateKey key) {
			super(cmd, serverUrl(ROOT_URL) + "user_attributes/" +
					userId, key);
			mCtx = ctx;
			mUserId = userId;
			mAlias = alias;
			mException = new RevertException(mCtx.getString(R.string.aliasSetError));
		}

		@Override
		public F getArgs(HttpCmd<F, ?, ?> cmd, F wrapper) throws SerialiseException {
			return wrapper.put(MainKey.ALIAS.v(), mAlias);
		}

		public Exception exception() {
			return mException;
		}

		public boolean success() {
			return mSuccess;
		}

		@Override
		public void onNoContent() {
			mSuccess = true;
		}

		@Override
		public void onNotFound(String body) throws SerialiseException {
			mException = new RevertException(mCtx.getString(R.string.userDoesNotExist));
		}

		@Override
		public void onBadRequest(String body) {
			// A 400 is read as the alias missing from the request.
			mException = new RevertException(mCtx.getString(R.string.aliasNotProvided));
		}

		@Override
		public void onFailure(int code, String body) throws SerialiseException {
			// Same JSON reason handling as the password senders; an unparseable body becomes a
			// ParseException.
			try {
				JSONEncapsulated tmp = new JSONEncapsulated(new JSONObject(body));
				mException = new RevertException(tmp.getString(MainKey.REASON.s()));
				return;
			} catch (JSONException e) {
				Log.i(TAG, "ChangeAlias.onFailure. returned: " + body);
				throw new ParseException(e).setReceived(body);
			}
		}

		@Override
		public void onUnauthorised(String body) throws SerialiseException {
			mException = new IncorrectSignatureException(wwwAuthenticateHeader());
		}
	}

	/**
	 * Unsigned POST of an error report to the "error" endpoint, tagged with the client type and
	 * the install id.
	 */
	public static class RemoteLog extends UnsignedHttpRequest<JSONWrapper> {
		private String mMessage;
		/**
		 * Messages are cut to this many characters; a 3000-character message keeps its first 1024,
		 * and null stays null.
		 */
		private final static int MAX_LEN = 1024;
		/**
		 * Static and shared by every instance: starts with only the database version and is
		 * replaced by setVersion.
		 */
		private static String CLIENT_TYPE = "Android db" + Provider.getHelper().getVer();
		private final String mInstallId;

		public static void setVersion(Context context) {
			try {
				CLIENT_TYPE = "Android v" +
						context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
								.versionCode + " db" + Provider.getHelper().getVer();
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, e);
			}
		}

		public RemoteLog(
				String installId, String message) {
			super(HttpCmd.POST, serverUrl(ROOT_URL) + "error");
			mInstallId = installId;
			if (message != null) {
				this.mMessage = message.substring(0, Math.min(MAX_LEN, message.length()));
			} else {
				this.mMessage = null;
			}
		}

		@Override
		public JSONWrapper getArgs(HttpCmd<JSONWrapper, ?, ?> cmd, JSONWrapper wrapper)
				throws SerialiseException {
			return wrapper.put(MainKey.CONTEXT.v(), CLIENT_TYPE).put(
							MainKey.MESSAGE.v(), mMessage).put(MainKey.INSTALL_ID.v(), mInstallId);
		}
	}

	/**
	 * HEAD probe asking how many user and install announcements exist; the counts arrive in a 416
	 * response's Content-Range header.
	 */
	public static class AnnouncementChecker extends AbstractAnnouncementHandler<Ii<Long, Long>> {
		public AnnouncementChecker(long mostRecentUserAnnouncementNextGenCode,
								 int clientType, int clientVersionCode, String installId,
								 long mostRecentInstallAnnouncementNextGenCode,
								 Signer.PrivateKey signingKey) {
			super(
					HttpCmd.HEAD,
					announcementUrl(installId),
					mostRecentUserAnnouncementNextGenCode, clientType, clientVersionCode,
					installId, mostRecentInstallAnnouncementNextGenCode, signingKey);
		}

		public static String announcementUrl(String installId) {
			return serverUrl(ROOT_URL) + installId + "/" + "announcements";
		}

		@Override
		public void onSuccess(String body) {
			// only a 416 carrying the gencode range is expected here
			mException = new ServerResponseException("Not expecting this response when " +
					"checking for announcements: " + body);
		}

		@Override
		public void onRangeNotSatisfiable(String received) throws SerialiseException {
			Header[] rangeStrs = getResponseHeaders("Content-Range");
			// Exactly one Content-Range header is required; none or several are recorded as an
			// InvalidHeaderException without a value.
			if (rangeStrs.length != 1) {
				Log.e(TAG, "onRangeNotSatisfiable. number of range headers: "
						+ rangeStrs.length);
				mException = new InvalidHeaderException(
						"onRangeNotSatisfiable. number of range headers: "
								+ rangeStrs.length, new Option<String>());
				return;
			}
			Matcher m = RANGE_PAT.matcher(rangeStrs[0].getValue());
			if (m.matches()) {
				long userGenCode = Long.valueOf(m.group(NUM_USER_GENCODES_GROUP));
				long installGenCode =
						Long.valueOf(m.group(NUM_INSTALL_GENCODES_GROUP));
				mPayload = new Option<Ii<Long, Long>>(new Ii<Long, Long>(userGenCode,
						installGenCode));
			} else {
				Log.e(TAG, "onRangeNotSatisfiable. invalid range header: "
						+ rangeStrs[0].getValue());
				mException = new InvalidHeaderException(
						"onRangeNotSatisfiable. unparseable range header.",
						new Option<String>(rangeStrs[0].getValue()));
			}
		}

		@Override
		public NameValueWrapper getArgs(
				HttpCmd<NameValueWrapper, ?, ?> cmd, NameValueWrapper wrapper) {
			// Asks for an empty range so the server replies 416 with the totals; set before the
			// shared client-type arguments are added.
			setHeader("Range", "gencodes=0,0-0,0");
			return super.getArgs(cmd, wrapper);
		}

	}

	public static abstract class AbstractAnnouncementHandler<P> extends
			SignedHttpRequest<NameValueWrapper> {
		/**
		 * Stays as this generic IOException if no response handler replaces it.
		 */
		public Exception mException = new IOException(
				"Unknown network error when checking for announcements");
		protected Option<P> mPayload = new Option<P>();
		/**
		 * Anchored to the start, and matches() also requires the whole header value to match, so
		 * trailing text is rejected.
		 */
		protected static final Pattern RANGE_PAT = Pattern
				.compile("^gencodes \\*/([0-9]+),([0-9]+)");
		protected static final int NUM_USER_GENCODES_GROUP = 1;
		protected static final int NUM_INSTALL_GENCODES_GROUP = 2;
		protected final long mUserNextGenCode;
		protected final long mInstallNextGenCode;
		private final int mClientType;
		private final int mClientVersionCode;

		public AbstractAnnouncementHandler(
				HttpCmd<NameValueWrapper, ?, ?> httpCmd,
				String path, long mostRecentUserAnnouncementNextGenCode,
				int clientType, int clientVersionCode, String installId,
				long mostRecentInstallAnnouncementNextGenCode, Signer.PrivateKey signingKey) {
			super(httpCmd, path, signingKey);
			mUserNextGenCode = mostRecentUserAnnouncementNextGenCode;
			mClientType = clientType;
			mClientVersionCode = clientVersionCode;
			mInstallNextGenCode = mostRecentInstallAnnouncementNextGenCode;
		}

		public Exception exception() {
			return mException;
		}

		public Option<P> payload() {
			return mPayload;
		}

		@Override
		public void onNoContent() throws SerialiseException {
			Log.e(TAG, "onNoContent. should never get NoContent here");
			mException = new NoContentException();
		}

		@Override
		public void onFailure(int code, String body) throws SerialiseException {
			mException = new HTTPException("HTTP status: " + code + " " + body);
		}

		@Override
		public void onUnauthorised(String body) {
			mException = new IncorrectSignatureException(wwwAuthenticateHeader());
		}

		@Override
		public NameValueWrapper getArgs(
				HttpCmd<NameValueWrapper, ?, ?> cmd, NameValueWrapper wrapper) {
			// Client type and version code go with every announcement request; subclasses set
			// their Range header first and then call this.
			return wrapper.put(MainKey.CLIENT_TYPE.v(), mClientType).put(
					MainKey.CLIENT_VERSION_CODE.v(), mClientVersionCode);
		}
	}

	/**
	 * GET that fetches announcements as a web page; the Range header selects which gencodes to
	 * fetch.
	 */
	public static class AnnouncementDownloader extends AbstractAnnouncementHandler<WebPage> {
		private final boolean mPolledAnnouncementsPreviously;

		public AnnouncementDownloader(boolean polledAnnouncementsPreviously,
									  long mostRecentUserAnnouncementNextGenCode,
									  int clientType, int clientVersionCode, String installId,
									  long mostRecentInstallAnnouncementNextGenCode,
									  Signer.PrivateKey signingKey) {
			super(HttpCmd.GET, announcementUrl(installId),
					mostRecentUserAnnouncementNextGenCode, clientType, clientVersionCode,
					installId, mostRecentInstallAnnouncementNextGenCode, signingKey);
			mPolledAnnouncementsPreviously = polledAnnouncementsPreviously;
		}

		public static String announcementUrl(String installId) {
			return serverUrl(ROOT_URL) + installId + "/" + "announcements";
		}

		/**
		 * For a download a 416 is always an error; a well-formed header only changes the message
		 * recorded.
		 */
		@Override
		public void onRangeNotSatisfiable(String received) throws SerialiseException {
			Header[] rangeStrs = getResponseHeaders("Content-Range");
			if (rangeStrs.length != 1) {
				Log.e(TAG, "onRangeNotSatisfiable. number of range headers: "
						+ rangeStrs.length);
				mException = new InvalidHeaderException(
						"onRangeNotSatisfiable. number of range headers: "
								+ rangeStrs.length, new Option<String>());
				return;
			}
			if (RANGE_PAT.matcher(rangeStrs[0].getValue()).matches()) {
				mException = new InvalidHeaderException(
						"onRangeNotSatisfiable. didn't expect this error. ",
						new Option<String>(rangeStrs[0].getValue()));
			} else {
				Log.e(TAG, "onRangeNotSatisfiable. invalid range header: "
						+ rangeStrs[0].getValue());
				mException = new InvalidHeaderException(
						"onRangeNotSatisfiable. unparseable range header.",
						new Option<String>(rangeStrs[0].getValue()));
			}
		}

		@Override
		public NameValueWrapper getArgs(
				HttpCmd<NameValueWrapper, ?, ?> cmd, NameValueWrapper wrapper) {
			if (mPolledAnnouncementsPreviously) {
				// After an earlier poll the range ends at the stored gencodes; with 12 and 3 the
				// header is "gencodes=1,1-12,3".
				setHeader("Range", "gencodes=1," + "1" + "-"
						+ mUserNextGenCode + "," + mInstallNextGenCode);
			} else {
				// Without an earlier poll the range is "gencodes=1,1-0,0".
				setHeader("Range", "gencodes=1," + "1-0,0");
			}
			return super.getArgs(cmd, wrapper);
		}

		@Override
		public void onSuccess(String body) throws SerialiseException {
			// A null body leaves the payload empty and the exception unchanged.
			if (body == null) {
				return;
			}
			Header[] contentTypeHeader = getResponseHeaders("Content-type");
			// Without a Content-type header no payload is set.
			if (contentTypeHeader.length > 0) {
				String str = contentTypeHeader[0].getValue();
				String[] elems = str.split(";");
				// split drops trailing empty strings, so a value made only of semicolons gives no
				// elements and falls back to HTML in UTF-8.
				if (elems.length == 0) {
					mPayload = new Option<WebPage>(new WebPage(body, new MimeType("text", "html"),
							StandardCharsets.UTF_8));
					return;
				}
				for (int i = 0; i < elems.length; ++i) {
					elems[i] = elems[i].trim();
				}
				// More than one parameter, as in "text/html; charset=utf-8; x=y", is logged and
				// leaves no payload.
				if (elems.length < 1 || elems.length > 2) {
					Log.e(TAG, "invalid content type: " + str);
					return;
				}
				String charset;
				if (elems.length == 2) {
					// The "charset=" prefix is checked case-insensitively, but the name is cut
					// from the original, so "text/html; Charset=ISO-8859-1" yields "ISO-8859-1".
					if (!elems[1].toLowerCase().startsWith("charset=")) {
						Log.e(TAG, "invalid charset: " + str);
						return;
					}
					charset = elems[1].substring("charset=".length());
				} else {
					// A bare media type such as "text/html" is decoded as UTF-8.
					charset = "utf-8";
				}
				// Charset.forName throws an unchecked exception for an illegal or unsupported
				// name, which then propagates out of this handler.
				mPayload = new Option<WebPage>(new WebPage(body, new MimeType(elems[0]),
						Charset.forName(charset)));
			}
		}
	}
}
