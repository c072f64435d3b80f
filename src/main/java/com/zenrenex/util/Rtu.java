package com.zenrenex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Toast;

import com.zenrenex.R;
import com.zenrenex.notifications.NotificationClassDelegate;
import com.zenrenex.serialise.ParseException;
import com.zenrenex.threading.CtxTask;
import com.zenrenex.threading.WorkService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Runtime utilities: null-safe comparisons, text and file helpers, password encryption, and the
 * dialogs, toasts and notifications the app shows.
 */
public final class Rtu {
	private static final String TAG = Rtu.class.getName();

	private Rtu() {
	}

	/**
	 * True in a release build. Set once at start-up by {@link #setReleased(FeatureHelper)}.
	 */
	public static boolean RELEASE = false;

	/**
	 * The release state is the helper's enabled state.
	 */
	public static void setReleased(final FeatureHelper release) {
		RELEASE = release.isEnabled();
	}

	// ---------------------------------------------------------------- comparisons

	public static boolean safeEq(final Object a, final Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Null sorts before any value. The result is always -1, 0 or 1, so callers may test for those
	 * values exactly.
	 */
	public static <T extends Comparable<T>> int safeCmp(final T a, final T b) {
		if (a == null) {
			return b == null ? 0 : -1;
		}
		if (b == null) {
			return 1;
		}
		return Integer.signum(a.compareTo(b));
	}

	/**
	 * As {@link #safeCmp(Comparable, Comparable)}, with the case of letters ignored when ignoreCase
	 * is true.
	 */
	public static int safeStrCmp(final String a, final String b, final boolean ignoreCase) {
		if (a == null || b == null) {
			return safeCmp(a, b);
		}
		return Integer.signum(ignoreCase ? a.compareToIgnoreCase(b) : a.compareTo(b));
	}

	/**
	 * Null gives null rather than "null".
	 */
	public static String safeToString(final Object o) {
		return o == null ? null : o.toString();
	}

	// ---------------------------------------------------------------- text

	/**
	 * A random (version 4) UUID as 32 lowercase hex digits, without dashes.
	 */
	public static String strippedUuidV4() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static boolean isLong(final String s) {
		if (s == null) {
			return false;
		}
		try {
			Long.parseLong(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Joins the parts with glue between each two; an empty list gives "".
	 */
	public static String implode(final String glue, final List<String> parts) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			if (i > 0) {
				sb.append(glue);
			}
			sb.append(parts.get(i));
		}
		return sb.toString();
	}

	/**
	 * A new list holding the mapped elements in the same order; the given list is not changed.
	 */
	public static <T> List<T> map(final List<T> in, final Mapper<T> mapper) {
		final List<T> out = new ArrayList<T>(in.size());
		for (final T t : in) {
			out.add(mapper.map(t));
		}
		return out;
	}

	/**
	 * Standard Base64 of the UTF-8 bytes, on one line. Null gives null.
	 */
	public static String base64EncodeFromString(final String s) {
		if (s == null) {
			return null;
		}
		return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	/**
	 * Inverse of {@link #base64EncodeFromString(String)}; line breaks are accepted. Null gives null.
	 */
	public static String base64DecodeToString(final String s) {
		if (s == null) {
			return null;
		}
		return new String(Base64.decode(s, Base64.DEFAULT), StandardCharsets.UTF_8);
	}

	/**
	 * URL-safe Base64 ('-' and '_' for '+' and '/') of the UTF-8 bytes, without padding or line
	 * breaks, so the result can stand in a URL path or query. Null gives null.
	 */
	public static String encodeHtml4HashId(final String s) throws UnsupportedEncodingException {
		if (s == null) {
			return null;
		}
		return Base64.encodeToString(s.getBytes("UTF-8"),
				Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	/**
	 * Inverse of {@link #encodeHtml4HashId(String)}; padding is optional. Null or bad Base64 throws
	 * IllegalArgumentException.
	 */
	public static byte[] decodeHtml4HashId(final String s) {
		if (s == null) {
			throw new IllegalArgumentException("no text to decode");
		}
		return Base64.decode(s, Base64.URL_SAFE);
	}

	/**
	 * Reads a BLOB value from its Base64 text (line breaks allowed). The result is a byte[], or null
	 * for null text.
	 */
	public static Serializable stringToSerializable(final String s) throws ParseException {
		if (s == null) {
			return null;
		}
		try {
			return Base64.decode(s, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new ParseException(e).setReceived(s);
		}
	}

	/**
	 * Reads the stream to its end as UTF-8 text. The stream is left open. A read error is logged and
	 * gives null.
	 */
	public static String convertStreamToString(final InputStream in) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copyFile(in, out);
		} catch (IOException e) {
			Log.e(TAG, e, "convertStreamToString. read failed");
			return null;
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- files

	/**
	 * Copies the rest of in to out and flushes out. Neither stream is closed.
	 */
	public static void copyFile(final InputStream in, final OutputStream out) throws IOException {
		final byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		out.flush();
	}

	/**
	 * Copies the file's bytes to dest, replacing whatever dest held.
	 */
	public static void copyFile(final File src, final File dest) throws IOException {
		try (InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(dest)) {
			copyFile(in, out);
		}
	}

	/**
	 * The same file with its extension replaced by ext (given without the dot), or with ext added
	 * when the name has none. A leading dot does not start an extension.
	 */
	public static File setExtension(final File f, final String ext) {
		final String name = f.getName();
		final int dot = name.lastIndexOf('.');
		final String base = dot > 0 ? name.substring(0, dot) : name;
		return new File(f.getParentFile(), base + "." + ext);
	}

	/**
	 * True when the file itself (not one of its parent folders) is a symbolic link.
	 */
	public static boolean isSymlink(final File f) throws IOException {
		final File parent = f.getParentFile();
		final File inCanonicalParent =
				parent == null ? f : new File(parent.getCanonicalFile(), f.getName());
		return !inCanonicalParent.getCanonicalFile().equals(inCanonicalParent.getAbsoluteFile());
	}

	// ---------------------------------------------------------------- password encryption

	private static final String KDF = "PBKDF2WithHmacSHA1";
	private static final String AES_MODE = "AES/CBC/PKCS5Padding";
	private static final int SALT_BYTES = 16;
	private static final int IV_BYTES = 16;
	/** Bytes derived after the key that tell a wrong password from a damaged cipher text. */
	private static final int CHECK_BYTES = 8;
	private static final String SEP = "]";
	private static final int FIELDS = 5;
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Encrypts plain under a key derived from the password by PBKDF2 (HMAC-SHA1, the given
	 * iterations, a random salt), with AES in CBC mode (PKCS5 padding, random IV). The text is
	 * <code>keyLenBits]salt]iv]check]cipher</code>, the last four in standard Base64, where check is
	 * derived with the key and lets {@link #aesDecrypt(String, int, String)} recognise a wrong
	 * password. keyLenBits is an AES key size: 128, 192 or 256. Decrypting needs the same
	 * iterations.
	 */
	public static String aesEncrypt2Str(final String password, final int iterations,
			final int keyLenBits, final byte[] plain) throws GeneralSecurityException {
		final byte[] salt = randomBytes(SALT_BYTES);
		final byte[] iv = randomBytes(IV_BYTES);
		final byte[][] keyCheck = deriveKeyCheck(password, salt, iterations, keyLenBits);
		final Cipher cipher = Cipher.getInstance(AES_MODE);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyCheck[0], "AES"),
				new IvParameterSpec(iv));
		final byte[] body = cipher.doFinal(plain);
		return keyLenBits + SEP + b64(salt) + SEP + b64(iv) + SEP + b64(keyCheck[1]) + SEP + b64(body);
	}

	/**
	 * Inverse of {@link #aesEncrypt2Str(String, int, int, byte[])}. A wrong password (or wrong
	 * iterations) throws BadKeyException. Text that is not in that form, or whose cipher part does
	 * not decrypt under the right password, throws BadCipherTextException.
	 */
	public static byte[] aesDecrypt(final String password, final int iterations,
			final String cipherText) throws InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadKeyException, BadCipherTextException {
		if (cipherText == null) {
			throw new BadCipherTextException("no cipher text");
		}
		final String[] fields = cipherText.split(Pattern.quote(SEP), -1);
		if (fields.length != FIELDS) {
			throw new BadCipherTextException("expected " + FIELDS + " fields, found " + fields.length);
		}
		final int keyLenBits;
		final byte[] salt;
		final byte[] iv;
		final byte[] check;
		final byte[] body;
		try {
			keyLenBits = Integer.parseInt(fields[0]);
			salt = Base64.decode(fields[1], Base64.DEFAULT);
			iv = Base64.decode(fields[2], Base64.DEFAULT);
			check = Base64.decode(fields[3], Base64.DEFAULT);
			body = Base64.decode(fields[4], Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// NumberFormatException is one too.
			throw new BadCipherTextException(e);
		}
		if ((keyLenBits != 128 && keyLenBits != 192 && keyLenBits != 256) || salt.length == 0
				|| iv.length != IV_BYTES || check.length != CHECK_BYTES || body.length == 0
				|| body.length % IV_BYTES != 0) {
			throw new BadCipherTextException("malformed cipher text");
		}

		final byte[][] keyCheck = deriveKeyCheck(password, salt, iterations, keyLenBits);
		if (!MessageDigest.isEqual(check, keyCheck[1])) {
			throw new BadKeyException("wrong password");
		}
		final Cipher cipher = Cipher.getInstance(AES_MODE);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyCheck[0], "AES"),
				new IvParameterSpec(iv));
		try {
			return cipher.doFinal(body);
		} catch (BadPaddingException e) {
			// The password is right (the check matched), so the cipher part is damaged.
			throw new BadCipherTextException(e);
		}
	}

	/**
	 * One PBKDF2 run gives the AES key followed by the check bytes.
	 */
	private static byte[][] deriveKeyCheck(final String password, final byte[] salt,
			final int iterations, final int keyLenBits)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		final PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations,
				keyLenBits + CHECK_BYTES * 8);
		try {
			final byte[] all = SecretKeyFactory.getInstance(KDF).generateSecret(spec).getEncoded();
			final int keyBytes = keyLenBits / 8;
			return new byte[][] {
					Arrays.copyOfRange(all, 0, keyBytes),
					Arrays.copyOfRange(all, keyBytes, keyBytes + CHECK_BYTES) };
		} finally {
			spec.clearPassword();
		}
	}

	private static byte[] randomBytes(final int n) {
		final byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	private static String b64(final byte[] b) {
		return Base64.encodeToString(b, Base64.NO_WRAP);
	}

	// ---------------------------------------------------------------- screen and drawables

	public static float dp2Pixels(final Context ctx, final int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				ctx.getResources().getDisplayMetrics());
	}

	/**
	 * (width, height) of the activity's display in pixels, in the current orientation.
	 */
	public static Ii<Integer, Integer> screenDims(final Activity act) {
		final DisplayMetrics dm = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return new Ii<Integer, Integer>(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * The drawable resource at its intrinsic size (1 pixel for a side it does not have).
	 */
	public static Bitmap getBitmapFromDrawable(final Context ctx, final int drawableRes) {
		final Drawable d = ctx.getDrawable(drawableRes);
		if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
			return ((BitmapDrawable) d).getBitmap();
		}
		final int w = Math.max(1, d.getIntrinsicWidth());
		final int h = Math.max(1, d.getIntrinsicHeight());
		final Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, w, h);
		d.draw(new Canvas(bm));
		return bm;
	}

	// ---------------------------------------------------------------- dialogs and toasts

	public static AlertDialog.Builder dialogBuilder(final Activity act, final String title) {
		return new AlertDialog.Builder(act).setTitle(title);
	}

	public static AlertDialog.Builder dialogBuilder(final Activity act, final int titleRes) {
		return new AlertDialog.Builder(act).setTitle(titleRes);
	}

	/**
	 * Shows an error dialog with the message and an OK button.
	 */
	public static void errorDialog(final Context ctx, final CharSequence msg) {
		errorBuilder(ctx, msg).show();
	}

	public static void errorDialog(final Context ctx, final int msgRes) {
		errorDialog(ctx, ctx.getText(msgRes));
	}

	/**
	 * As {@link #errorDialog(Context, CharSequence)}, but onOk runs when OK is pressed. The dialog
	 * cannot be cancelled, so OK is the only way out and onOk always runs.
	 */
	public static void errorDialog(final Context ctx, final CharSequence msg, final Runnable onOk) {
		errorBuilder(ctx, msg)
				.setCancelable(false)
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (onOk != null) {
							onOk.run();
						}
					}
				})
				.show();
	}

	private static AlertDialog.Builder errorBuilder(final Context ctx, final CharSequence msg) {
		return new AlertDialog.Builder(ctx)
				.setTitle(R.string.error_title)
				.setMessage(msg)
				.setNeutralButton(R.string.ok, null);
	}

	/**
	 * An indeterminate progress dialog with the message, not yet shown. It can be cancelled; onCancel,
	 * when not null, runs then.
	 */
	public static ProgressDialog indeterminedDialog(final Activity act, final CharSequence msg,
			final Runnable onCancel) {
		final ProgressDialog pd = new ProgressDialog(act);
		pd.setIndeterminate(true);
		pd.setMessage(msg);
		pd.setCancelable(true);
		if (onCancel != null) {
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onCancel.run();
				}
			});
		}
		return pd;
	}

	public static void toast(final Context ctx, final String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
	}

	// ---------------------------------------------------------------- background work

	/**
	 * A result for CtxTask.ctxWork that shows the error string on the activity it is run with. With
	 * no activity (or a finishing one) the error is only logged.
	 */
	public static <A extends Activity> Runner<A> workError(final String tag, final int msgRes) {
		return new Runner<A>() {
			@Override
			public void run(A act) {
				if (act == null || act.isFinishing()) {
					Log.e(tag, "workError. no activity to show error string %d", msgRes);
				} else {
					Log.e(tag, "workError. %s", act.getString(msgRes));
					errorDialog(act, msgRes);
				}
			}
		};
	}

	/**
	 * Posts the copy task at once when dest does not exist; otherwise only after the user agrees to
	 * replace dest.
	 */
	public static <A extends Activity, W extends WorkService<W>> void copyConfirm(final A act,
			final WorkService.ToDos<A, W> todos, final CtxTask<A, W> task, final File dest) {
		if (!dest.exists()) {
			todos.ctxPost(task);
			return;
		}
		dialogBuilder(act, dest.getName())
				.setMessage(act.getString(R.string.overwrite_file, dest.getPath()))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						todos.ctxPost(task);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	// ---------------------------------------------------------------- notifications

	private static final String NOTIFY_ID = "com.zenrenex.Rtu.notify_id";
	private static final String NOTIFY_MSG = "com.zenrenex.Rtu.notify_msg";
	private static final String NOTIFY_DIALOG_TITLE = "com.zenrenex.Rtu.notify_dialog_title";
	private static final String NOTIFY_CHANNEL = "com.zenrenex.Rtu.notify_channel";

	/**
	 * Posts notification id. A tap opens the delegate's activity with the extras, and the same
	 * extras are broadcast to the delegate's receiver, so a running activity shows the message at
	 * once. Besides the extras, both intents hold the id, the message and the title under the
	 * com.zenrenex.Rtu.notify_* keys.
	 */
	public static void notify(final Context ctx, final int id, final int titleRes,
			final String ticker, final String msg, final int iconRes,
			final NotificationClassDelegate<?, ?> notifyees, final Bundle extras) {
		final NotificationManager mgr =
				(NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.notify(id, notificationBuilder(ctx, id, titleRes, ticker, msg, iconRes, notifyees,
				extras, -1).build());
		ctx.sendBroadcast(new Intent(ctx, notifyees.receiverClass())
				.putExtras(notifyExtras(ctx, id, titleRes, msg, extras)));
	}

	/**
	 * The notification that {@link #notify} posts, for the caller to build and post. number is shown
	 * on the notification when above 0.
	 */
	public static NotificationCompat.Builder notificationBuilder(final Context ctx, final int id,
			final int titleRes, final String ticker, final CharSequence msg, final int iconRes,
			final NotificationClassDelegate<?, ?> notifyees, final Bundle extras, final int number) {
		final Intent tap = new Intent(ctx, notifyees.activityClass())
				.putExtras(notifyExtras(ctx, id, titleRes, msg, extras));
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		// The id as request code keeps one pending intent, and so one set of extras, per id.
		final PendingIntent onTap = PendingIntent.getActivity(ctx, id, tap, flags);

		final NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, notifyChannel(ctx))
				.setSmallIcon(iconRes)
				.setContentTitle(ctx.getText(titleRes))
				.setContentText(msg)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setTicker(ticker)
				.setContentIntent(onTap)
				.setAutoCancel(true);
		if (number > 0) {
			b.setNumber(number);
		}
		return b;
	}

	private static Bundle notifyExtras(final Context ctx, final int id, final int titleRes,
			final CharSequence msg, final Bundle extras) {
		final Bundle b = extras == null ? new Bundle() : new Bundle(extras);
		b.putInt(NOTIFY_ID, id);
		b.putCharSequence(NOTIFY_MSG, msg);
		b.putCharSequence(NOTIFY_DIALOG_TITLE, ctx.getText(titleRes));
		return b;
	}

	/**
	 * The app's one notification channel, created when missing (Android 8 and later).
	 */
	private static String notifyChannel(final Context ctx) {
		if (Build.VERSION.SDK_INT >= 26) {
			final NotificationManager mgr =
					(NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			if (mgr.getNotificationChannel(NOTIFY_CHANNEL) == null) {
				mgr.createNotificationChannel(new NotificationChannel(NOTIFY_CHANNEL,
						ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			}
		}
		return NOTIFY_CHANNEL;
	}
}
