/*
 * Drives a combined sign-in and account-creation screen with email, password, confirm and captcha
 * fields. Its visibility state machine persists the current state name in TilesPrefs, and
 * ViewState.setupViews redraws the views from that state after each accepted transition. Email
 * edits restart a two-second CaptchaTimer; when it finishes, captchaMonitor binds an
 * EmailCaptchaManager to the canonical address, and CaptchaButton broadcasts then re-enable the
 * button or report errors. Login runs LoginTask and then RegistrationTask through mToDos;
 * registration sends the captcha answer and then polls handleRegister through a Handler while the
 * state stays SUBMITTED_CREATE. onPause stores the paused counterpart of the state, onResume
 * restores the unpaused one, and Bundler carries GUI fields across view re-creation.
 */
package com.zenrenex.tiles;

import alt.android.os.CountDownTimer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrenex.auth.Signer;
import com.zenrenex.captcha.CaptchaButton;
import com.zenrenex.captcha.CaptchaState;
import com.zenrenex.serialise.EncodeException;
import com.zenrenex.serialise.MissingInParseException;
import com.zenrenex.serialise.ParseException;
import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.threading.WorkService;
import com.zenrenex.tiles.server_interface.email.EmailCaptchaManager;
import com.zenrenex.tiles.server_interface.email.EmailKey;
import com.zenrenex.tiles.sync.SyncStateMachine;
import com.zenrenex.tiles.tables.AuthActStateTable;
import com.zenrenex.ui.CancelledException;
import com.zenrenex.ui.RestartException;
import com.zenrenex.ui.ViewHolder;
import com.zenrenex.ui.ViewState;
import com.zenrenex.util.AbstractStateMachine;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;
import com.zenrenex.util.Prefs;
import com.zenrenex.util.Rtu;
import com.zenrenex.util.Runner;
import com.zenrenex.util.WrongStateException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.impl.DeferredObject;

/**
 * ViewState.setupViews receives this fragment as its view holder, and LoginTask and
 * RegistrationTask are handed this fragment as well.
 */
public class AuthenticatorFragment extends Fragment implements AuthConfigurator, ViewHolder {

	private static final String TAG = AuthenticatorFragment.class.getName();
	/**
	 * validateEmail applies this limit last, after all format checks.
	 */
	private static final int MAX_EMAIL_LEN = 254;
	private static final int MAX_FIELD_LEN = 4096;
	/**
	 * A captcha answer must be exactly this many characters after trimming; the same number is
	 * inserted into the answer hint and the prompt shown on a wrong length.
	 */
	private static final int CAPTCHA_LEN = 8;
	public static final String NEW_ACCOUNT = TAG + ".new_account";
	private static final String VIS_STATE = TAG + ".vis_state";
	private static final String PREVIOUS_EMAIL = TAG + ".prev_email";
	/**
	 * A distinct subtype lets clearCaptchaAnswer catch only email failures when deciding whether
	 * to enable the answer field.
	 */
	private static class InvalidEmailException extends InvalidFieldValException {
		public InvalidEmailException(final String msg) {
			super(msg);
		}
	}

	/**
	 * Each private accept overload lists one permitted transition, and callers pass AuthVisState
	 * constants whose static types pick the overload, so a pair with no overload does not compile.
	 * The state name is kept in TilesPrefs under AUTH_VIS_STATE through setStateStr and
	 * getStateStr.
	 */
	public class AuthenticatorVisibilityStateMachine extends AbstractStateMachine<String, AuthVisState> {
		private final Prefs mPrefs;
		/**
		 * Taken when the new-user checkbox is unchecked.
		 */
		private void accept(final AuthVisState.InitCreate i, final AuthVisState.InitLogin o)
				throws WrongStateException, SerialiseException {
			changeOrThrow(i, o);
		}
		/**
		 * Pausing goes through pauseState, which writes the paused name directly; these
		 * paused-to-unpaused overloads are used by setState on resume.
		 */
		private void accept(final AuthVisState.InitCreate i, final AuthVisState.InitCreatePaused o)
				throws WrongStateException, SerialiseException {
			changeOrThrow(i, o);
		}
		private void accept(final AuthVisState.InitCreatePaused i, final AuthVisState.InitCreate o)
				throws WrongStateException, SerialiseException {
			changeOrThrow(i, o);
		}
		/**
		 * Taken by the register button after validation passes.
		 */
		private void accept(final AuthVisState.InitCreate i, final AuthVisState.SubmittedCreate o)
				throws WrongStateException, SerialiseException {
			changeOrThrow(i, o);
		}
		/**
		 * Taken when sending the captcha answer fails, or through newCaptcha when a fresh captcha
		 * is needed.
		 */
		private void accept(final AuthVisState.SubmittedCreate i, final AuthVisState.InitCreate o)
				throws WrongStateException, SerialiseException {
			changeOrThrow(i, o);
		}
		private void accept(final AuthVisState.SubmittedCreate i, final AuthVisState.SubmittedCreatePaused o)
				throws WrongStateException, SerialiseException {
			changeOrThrow(i, o);
		}
		private void accept(final AuthVisState.SubmittedCreatePaused i, final AuthVisState.SubmittedCreate o)
				throws WrongStateException, SerialiseException {
			changeOrThrow(i, o);
		}
		/**
		 * Taken when the new-user checkbox is checked.
		 */
		private void accept(final AuthVisState.InitLogin i, final AuthVisState.InitCreate o)
				throws WrongStateException, SerialiseException {
			changeOrThrow(i, o);
		}
		private void accept(final AuthVisState.InitLogin i, final AuthVisState.InitLoginPaused o)
				throws WrongStateException, SerialiseException {
			changeOrThrow(i, o);
		}
		private void accept(final AuthVisState.InitLoginPaused i, final AuthVisState.InitLogin o)
				throws WrongStateException, SerialiseException {
			changeOrThrow(i, o);
		}
		/**
		 * Taken by the login button after validation passes.
		 */
		private void accept(final AuthVisState.InitLogin i, final AuthVisState.SubmittedLogin o)
				throws WrongStateException, SerialiseException {
			changeOrThrow(i, o);
		}
		/**
		 * Taken when the login or follow-up registration promise rejects.
		 */
		private void accept(final AuthVisState.SubmittedLogin i, final AuthVisState.InitLogin o)
				throws WrongStateException, SerialiseException {
			changeOrThrow(i, o);
		}
		private void accept(final AuthVisState.SubmittedLogin i, final AuthVisState.SubmittedLoginPaused o)
				throws WrongStateException, SerialiseException {
			changeOrThrow(i, o);
		}
		private void accept(final AuthVisState.SubmittedLoginPaused i, final AuthVisState.SubmittedLogin o)
				throws WrongStateException, SerialiseException {
			changeOrThrow(i, o);
		}
		/**
		 * If super.change leaves a pending wrong-state or serialisation exception, it is thrown
		 * before the views are laid out, so a rejected transition leaves the screen as it was; an
		 * encode failure during layout is only logged.
		 */
		private void changeOrThrowNow(final AuthVisState i, final AuthVisState o)
				throws WrongStateException, SerialiseException {
			super.change(i, o);
			throwPendingWrongStateException();
			throwPendingSerialiseException();
			try {
				ViewState.setupViews(AuthenticatorFragment.this, getState());
			} catch (EncodeException e) {
				Log.e(TAG, e);
			}
		}
		public void changeOrThrow(final AuthVisState i, final AuthVisState o)
				throws WrongStateException, SerialiseException {
			changeOrThrowNow(i, o);
		}
		/**
		 * The initial state and AuthVisState.FACTORY go to the base class; the same factory maps
		 * state names back to states.
		 */
		public AuthenticatorVisibilityStateMachine(final AuthVisState state, final Context ctx, final TilesPrefs prefs) {
			super(state, AuthVisState.FACTORY);
			mPrefs = prefs;
		}
		/**
		 * Builds from a stored name through FACTORY.name2State, which can raise
		 * SerialiseException.
		 */
		public AuthenticatorVisibilityStateMachine(final String state, final Context ctx, final TilesPrefs prefs)
				throws SerialiseException {
			this(AuthVisState.FACTORY.name2State(state), ctx, prefs);
		}
		/**
		 * Writing to prefs makes the state outlive the fragment; pauseState calls this directly,
		 * skipping the accept overloads and their checks.
		 */
		@Override
		protected void setStateStr(final String s) throws EncodeException {
			mPrefs.setString(TilesPrefs.AUTH_VIS_STATE, s);
		}
		@Override
		protected String getStateStr() throws MissingInParseException {
			return mPrefs.getString(TilesPrefs.AUTH_VIS_STATE);
		}
		/**
		 * Used by reinitialise when no saved GUI state exists or a reinit intent arrives.
		 */
		public void reset() throws EncodeException {
			resetState();
		}
	}
	@Override
	public Activity refer() {
		return getActivity();
	}
	public AuthenticatorVisibilityStateMachine stateMachine() {
		return mSm;
	}
	@Override
	public Prefs prefs() {
		return mPrefs;
	}
	@Override
	public void setStatus(final String s) {
		mMsg.setText(s);
	}
	public void setEnabled(final boolean enable) {
	}
	@Override
	public String stateName() throws EncodeException {
		return mSm.getState().s();
	}
	/**
	 * Empties the answer, then enables the field only if the current email passes validateEmail;
	 * for example, text "abc" with no '@' leaves the field disabled. Called on every real email
	 * change and on every captcha refresh broadcast.
	 */
	private void clearCaptchaAnswer() {
		mCaptchaAnswer.setText("");
		try {
			validateEmail();
			mCaptchaAnswer.setEnabled(true);
		} catch (InvalidEmailException e) {
			mCaptchaAnswer.setEnabled(false);
		}
	}

	public static final String PARAM_CONFIRM_CREDENTIALS = "confirmCredentials";
	public static final String VALIDATED_PATH = "/validated";
	public static final String REINIT_PATH = "/reinit";
	/**
	 * Lookup cache keyed by view id; containsKey means a null result from findViewById is also
	 * cached and returned on later calls.
	 */
	private final Map<Integer, View> mId2View = new HashMap<Integer, View>();
	@Override
	public View viewFind(final int id) {
		if (mId2View.containsKey(id)) {
			return mId2View.get(id);
		}
		final View v = mRootView.findViewById(id);
		mId2View.put(id, v);
		return v;
	}
	private View mRootView;
	private DeferredManager mDefMgr;
	private TilesPrefs mPrefs;
	private TextView mMsg;
	private AutoCompleteTextView mEmailVal;
	private EditText mPasswdVal;
	private EditText mConfirmVal;
	private EditText mCaptchaAnswer;
	private TextView mCaptchaLabel;

	private Button mLoginBut, mRegBut;
	private CheckBox mNewUser;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Created only when polling starts, after a successful send or on resume in SUBMITTED_CREATE;
	 * onPause removes pending polls from it.
	 */
	private Handler mValidationPoller;
	private CaptchaButton mCaptcha;
	/**
	 * Null until an email or a saved destination is bound; the register button refuses to send
	 * while it is null.
	 */
	private EmailCaptchaManager mMailer;
	/**
	 * Posts background tasks with ctxPost and defers UI work with whileResumed until the fragment
	 * is resumed.
	 */
	private WorkService.ToDos<AuthenticatorFragment, ThreadsService> mToDos;
	private EmailWatcher mEmailWatcher;
	private AccountManager mAccountManager;
	private View mPending;
	private AuthenticatorVisibilityStateMachine mSm;
	/**
	 * True from construction until onResume finishes and again from onPause; EmailWatcher starts
	 * no timer while it is set.
	 */
	private boolean mPaused = true;
	/**
	 * Set in onPause and cleared at the end of onResume; onResume checks it to learn whether a
	 * pause preceded it.
	 */
	private boolean mAuthVisPaused = false;
	private CaptchaTimer mCapTimer;
	/**
	 * Highest captcha sequence seen, or -1 before any; callers combine new values with Math.max so
	 * it never decreases, and error broadcasts carrying a lower sequence are ignored.
	 */
	private int mCaptchaSeq = -1;

	/**
	 * Acts as a debounce: each email change cancels the running timer and starts a new one, so
	 * captchaMonitor runs only after two seconds without edits. For edits at 0 s, 1.5 s and 3.0 s,
	 * it fires once, at 5.0 s.
	 */
	private class CaptchaTimer extends CountDownTimer {
		public CaptchaTimer() {
			// Runs 2000 ms in total with 1000 ms ticks; the ticks do nothing.
			super(2000, 1000);
		}
		@Override
		public void onTick(long millisUntilFinished) {
		}
		@Override
		public void onFinish() {
			Log.i(TAG, "onFinish. fragment: " + AuthenticatorFragment.this.toString()
					+ " timer: " + this.toString());
			captchaMonitor();
		}
	}

	private class EmailWatcher implements TextWatcher {
		/**
		 * Last email text handled, used to ignore callbacks whose text has not actually changed.
		 */
		private String mPreviousText;
		public String previous() {
			return mPreviousText;
		}
		/**
		 * Bundler.fromBundle calls this before restoring the email text, so a restored email equal
		 * to the saved previous text is not treated as an edit.
		 */
		public void setPrevious(String s) {
			mPreviousText = s;
		}
		public void afterTextChanged(final Editable editable) {
		}
		public void beforeTextChanged(final CharSequence s, final int start, final int count,
				final int after) {
		}
		public void onTextChanged(final CharSequence s, final int start,
				final int before, final int count) {
			// A change that yields the same string as before, such as replacing text with
			// identical text, is ignored.
			String stringS = s.toString();
			if (!Rtu.safeEq(stringS, mPreviousText)) {
				clearCaptchaAnswer();
				mPreviousText = s.toString();
				if (mCapTimer != null) {
					Log.i(TAG, "onTextChanged. cancelling timer: " + mCapTimer + " watcher: " + EmailWatcher.this + " fragment: " + AuthenticatorFragment.this);
					mCapTimer.cancel();
				}
				// While paused no timer is started; onResume starts a fresh one anyway.
				if (!mPaused) {
					mCapTimer = new CaptchaTimer();
					Log.i(TAG, "onTextChanged. starting new timer: " + mCapTimer + " watcher: " + EmailWatcher.this + " fragment: " + AuthenticatorFragment.this);
					mCapTimer.start();
				}
			}
		}
	}

	/**
	 * Registered in onResume for REFRESHED_INTENT. The button is re-enabled and then given the
	 * delay from the intent, or 0 if the extra is missing; the answer is cleared because it
	 * belonged to the previous image.
	 */
	private BroadcastReceiver onCaptchaChange = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mCaptcha.setEnabled(true);
			mCaptcha.startEnableTimer(intent.getLongExtra(CaptchaButton.CAPTCHA_DELAY_MS, 0));
			clearCaptchaAnswer();
		}
	};

	private BroadcastReceiver onCaptchaChangeError = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing SEQUENCE extra reads as -1, which passes only while mCaptchaSeq is still
			// -1. With mCaptchaSeq at 3, a broadcast with sequence 2 is logged and ignored, while
			// 3 or 4 shows the dialog; nothing is shown in login mode.
			if (mNewUser.isChecked()
					&& intent.getIntExtra(CaptchaButton.SEQUENCE, -1) >= mCaptchaSeq) {
				Rtu.errorDialog(
						AuthenticatorFragment.this.getActivity(),
						intent.getStringExtra(CaptchaButton.ERROR_MSG));
			} else {
				Log.i(TAG, "onCaptchaChangeError. "
						+ "error detected for an earlier captcha and can be ignored");
			}
		}
	};

	/**
	 * With null or incomplete input, drops the mailer, restores the original label, resets the
	 * button and returns -1, which leaves callers' Math.max results unchanged. Otherwise it binds
	 * a new EmailCaptchaManager to the address and type and returns the sequence that activate
	 * reports.
	 */
	private int refreshCaptcha(final Ii<String, EmailKey.Type> msg, final boolean forceRefresh) {
		if (msg == null || msg.fst() == null || msg.snd() == null) {
			mMailer = null;
			// getString below needs an attached fragment; this logs the instance first so a
			// failure can be traced.
			if (getContext() == null) {
				Log.e(TAG, "about to crash due to missing context: "
						+ toString());
			}
			mCaptchaLabel.setText(getString(R.string.origCaptchaLabel));
			mCaptcha.reset();
			return -1;
		}
		mMailer = new EmailCaptchaManager(this.getActivity(), mPrefs, msg.fst(), msg.snd());
		mCaptchaLabel.setText(getString(R.string.captchaLabel));
		return mCaptcha.activate(mMailer.factory(), forceRefresh);
	}

	private int refreshCaptcha(final String email, final Integer regTypeIdx) {
		// Never forces a refresh of an existing captcha.
		return refreshCaptcha(email, regTypeIdx, false);
	}
	/**
	 * The index is converted through EmailKey.Type.fromIdx; a null email or index takes the
	 * clearing path.
	 */
	private int refreshCaptcha(final String email, final Integer regTypeIdx, final boolean proactive) {
		return refreshCaptcha((email == null || regTypeIdx == null)? null
				: new Ii<>(email, EmailKey.Type.fromIdx(regTypeIdx)),
				proactive);
	}

	/**
	 * Deferred until resumed; moves SUBMITTED_CREATE back to INIT_CREATE and forces the button to
	 * fetch a new captcha through the current mailer's factory.
	 */
	private void newCaptcha(final String msg) {
		mToDos.whileResumed(new Runner<AuthenticatorFragment>() {
			@Override
			public void run(AuthenticatorFragment obj) {
				try {
					mSm.accept(AuthVisState.SUBMITTED_CREATE, AuthVisState.INIT_CREATE);
					mCaptcha.activate(mMailer.factory(), true);
				} catch (WrongStateException | SerialiseException e) {
					Log.e(TAG, e);
					Rtu.errorDialog(getActivity(), msg);
				}
			}
		});
	}
	
	/**
	 * Carries the GUI state through a Bundle. Keys are prefixed with TAG, and SAVED marks a bundle
	 * that toBundle wrote.
	 */
	private static class Bundler {
		public static final String REG_TYPE = TAG + ".reg_type";
		public static final String PREV_EMAIL = TAG + ".prev_email";
		public static final String EMAIL = TAG + ".email";
		public static final String CAPTCHA_IMG = TAG + ".captcha_img";
		public static final String CAPTCHA_URI = TAG + ".captcha_uri";
		public static final String CAPTCHA_ENABLED = TAG + ".captcha_enabled";
		public static final String CAPTCHA_REENABLE_IN = TAG + ".captcha_reenable_in";
		public static final String CAPTCHA_SEQ = TAG + ".captcha_seq";
		public static final String CAPTCHA_DEST = TAG  + ".captcha_dest";
		public static final String CAPTCHA_TYPE = TAG  + ".captcha_type";
		public static final String ANSWER = TAG + ".answer";
		public static final String STATE = TAG + ".state";
		public static final String FLAGS = TAG + ".flags";
		public static final String SAVED = TAG + ".saved";
		private final Context mCtx;
		private final AuthenticatorFragment mFrag;
		private boolean mNewUser;
		private String mPrevEmail;
		private String mEmail;
		private CaptchaState mCaptcha;
		private String mCapDest;
		private int mCapType;
		private String mAnswer;
		/**
		 * Restore-only constructor; fromBundle fills the fields.
		 */
		private Bundler(Context ctx, AuthenticatorFragment frag) {
			mCtx = ctx;
			mFrag = frag;
		}
		/**
		 * Snapshot used by onSaveInstanceState; with no destination the type is stored as the
		 * NOT_INITIALISED index and the address as null.
		 */
		public Bundler(Context ctx, AuthenticatorFragment frag,
				final boolean newUser, final String prevEmail, final String email,
				final String passwd, final String confirm,
				final CaptchaState captcha, Ii<String, Integer> dest, final String answer,
				final String state)
				throws WrongStateException, SerialiseException {
			mCtx = ctx;
			mFrag = frag;
			mNewUser = newUser;
			mPrevEmail = prevEmail;
			mEmail = email;
			mCaptcha = captcha;
			if (dest != null) {
				mCapDest = dest.fst();
				mCapType = dest.snd();
			} else {
				mCapDest = null;
				mCapType = EmailKey.Type.NOT_INITIALISED.idx();
			}
			mAnswer = answer;
		}
		public void toBundle(Bundle b) throws EncodeException {
			// Encoded as 0 for a new user and 1 for login; fromBundle treats only 0 as a new user.
			if (mNewUser) {
				b.putInt(REG_TYPE, 0);
			} else {
				b.putInt(REG_TYPE, 1);
			}
			b.putString(PREV_EMAIL, mPrevEmail);
			b.putString(EMAIL, mEmail);
			
			// The captcha image is stored as bytes, and a null Uri is stored as a null string so
			// the restore side can tell the two apart.
			final byte[] imgBytes = CaptchaState.toBytes(mCaptcha.image());
			Log.i(TAG, "imageBytes len: " + (imgBytes == null ? "null" : imgBytes.length));
			b.putByteArray(CAPTCHA_IMG, imgBytes);
			Uri uri = mCaptcha.uri();
			b.putString(CAPTCHA_URI, (uri == null) ? null : uri.toString());
			// Remaining time before the captcha button is re-enabled, so the wait continues after
			// recreation instead of restarting.
			b.putLong(CAPTCHA_REENABLE_IN, mCaptcha.reenableInMs());
			b.putInt(CAPTCHA_SEQ, mCaptcha.seq());
			b.putBoolean(CAPTCHA_ENABLED, mCaptcha.enabled());
			b.putString(CAPTCHA_DEST, mCapDest);
			b.putInt(CAPTCHA_TYPE, mCapType);
			b.putString(ANSWER, mAnswer);
			// Written last, so if an earlier step throws EncodeException the bundle is not treated
			// as saved GUI state.
			b.putBoolean(SAVED, true);
		}
		@SuppressWarnings("deprecation")
		public static boolean savedGUIState(Bundle b) {
			return b != null && b.containsKey(SAVED);
		}
		/**
		 * Does nothing unless SAVED is present. Fields are pushed into the fragment in a fixed
		 * order: the watcher's previous text before the email text, the dropdown dismissed because
		 * setText on the auto-complete field can open it, the captcha state before the mailer is
		 * rebound, and the answer last so any clear triggered through the watcher cannot wipe it.
		 */
		public void fromBundle(Bundle b) throws SerialiseException, WrongStateException {
			if (savedGUIState(b)) {
				Log.i(TAG, "fromBundle. restoring state");
				final int regType = b.getInt(REG_TYPE);
				final AuthActStateTable table = AuthActStateTable.T;
				mNewUser = (regType == 0);
				mPrevEmail = b.getString(PREV_EMAIL);
				mEmail = b.getString(EMAIL);
				final String uriTxt = b.getString(CAPTCHA_URI);
				final Uri uri = (uriTxt == null) ? null : Uri.parse(uriTxt);
				// Rebuilds the captcha state from the stored image bytes, Uri, enabled flag,
				// re-enable delay and sequence.
				mCaptcha = new CaptchaState(CaptchaState.fromBytes(mCtx.getResources(), b.getByteArray(CAPTCHA_IMG)),
						uri, b.getBoolean(CAPTCHA_ENABLED), b.getLong(CAPTCHA_REENABLE_IN),
						b.getInt(CAPTCHA_SEQ));
				mCapDest = b.getString(CAPTCHA_DEST);
				mCapType = b.getInt(CAPTCHA_TYPE);
				mAnswer = b.getString(ANSWER);
				mFrag.mEmailWatcher.setPrevious(mPrevEmail);
				mFrag.mEmailVal.setText(mEmail);
				mFrag.mEmailVal.dismissDropDown();
				mFrag.mCaptcha.setState(mCaptcha);
				// A null saved destination takes refreshCaptcha's clearing path and returns -1, so
				// the sequence is kept.
				final int seq = mFrag.refreshCaptcha(mCapDest, mCapType);
				if (seq > mFrag.mCaptchaSeq) {
					Log.i(TAG, "newer sequence");
					mFrag.mCaptchaSeq = seq;
				}
				mFrag.mCaptchaAnswer.setText(mAnswer);
			}
		}		
	}

	/**
	 * Redraws the views for the current state; encoding failures are logged instead of propagated.
	 */
	private void state2GUI() {
		try {
			ViewState.setupViews(this, mSm.getState());
		} catch (EncodeException e) {
			Log.e(TAG, e);
		}		
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		Log.i(TAG, "onSaveInstanceState. start");
		// These fields are all set by onCreateView; if any is still null the view was never fully
		// built, so nothing is saved.
		if (mNewUser == null || mEmailWatcher == null || mEmailVal == null
				|| mPasswdVal == null || mConfirmVal == null || mCaptcha == null
				|| mCaptchaAnswer == null
				|| mSm == null) {
			Log.i(TAG, "fragment instance had not been fully initialised when it was destroyed");
		} else {
			try {
				final Bundler b;
				// The two constructions differ only in whether a destination from the current
				// mailer is recorded.
				if (mMailer != null) {
					b = new Bundler(this.getActivity(), this, mNewUser.isChecked(),
							mEmailWatcher.previous(), mEmailVal.getText().toString(),
							mPasswdVal.getText().toString(),
							mConfirmVal.getText().toString(), mCaptcha.state(),
							new Ii<String, Integer>(mMailer.dest(), mMailer.typeIdx()),
							mCaptchaAnswer.getText().toString(),
							mSm.getStateStr());
				} else {
					b = new Bundler(this.getActivity(), this, mNewUser.isChecked(),
							mEmailWatcher.previous(), mEmailVal.getText().toString(),
							mPasswdVal.getText().toString(),
							mConfirmVal.getText().toString(), mCaptcha.state(),
							null, mCaptchaAnswer.getText().toString(),
							mSm.getStateStr());
				}
				b.toBundle(state);
				// The captcha button saves its own timer alongside the Bundler keys; restoreTimer
				// reads it back in onCreateView.
				mCaptcha.saveTimer(state);
			} catch (WrongStateException | SerialiseException e) {
				Log.e(TAG, e);
			}
			super.onSaveInstanceState(state);
		}
	}

	private void captchaMonitor() {
		String email = ChangePasswordView.canonicalLogin(mEmailVal.getText());
		if (email.length() == 0) {
			mCaptchaSeq = Math.max(refreshCaptcha(null, false), mCaptchaSeq);
		} else if (mMailer == null || !Rtu.safeEq(mMailer.dest(), email)) {
			mCaptchaSeq = Math.max(refreshCaptcha(
					new Ii<String, EmailKey.Type>(email, EmailKey.Type.REGISTER),
					mMailer != null && !Rtu.safeEq(mMailer.dest(), email)), mCaptchaSeq);
		}
	}

	/**
	 * Inflates the layout, wires the views and listeners, builds the state machine, then either
	 * resets or resumes the persisted state depending on whether the bundle holds saved GUI state.
	 * Captcha timer and field restoration run last.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView. start");

		mRootView = inflater.inflate(
				R.layout.registration_fragment, container, false);
		final AuthenticatorActivity act = (AuthenticatorActivity) this.getActivity();
		mMailer = null;
		mCaptcha = (CaptchaButton) viewFind(R.id.captchaVerify);
		mCaptchaLabel = (TextView) viewFind(R.id.captchaLabel);
		mCaptchaAnswer = (EditText) viewFind(R.id.captchaAnswer);
		mCaptchaAnswer.setHint(getString(R.string.captchaResponse, CAPTCHA_LEN));

		final ArrayAdapter<String> emailads = new ArrayAdapter<>(act, android.R.layout.simple_dropdown_item_1line, emails());
		mEmailVal = (AutoCompleteTextView) viewFind(R.id.emailAddressVal);
		mEmailVal.setAdapter(emailads);
		mEmailWatcher = new EmailWatcher();
		Log.i(TAG, "onCreateView. new watcher: " + mEmailWatcher + " fragment: " + AuthenticatorFragment.this);
		// Built before reinitialise or resumeState, both of which read and write its persisted
		// state.
		mSm = new AuthenticatorVisibilityStateMachine(AuthVisState.INIT_CREATE, getActivity(), mPrefs);

		// A fresh start resets the persisted state; with saved GUI state the paused state left in
		// prefs is resumed instead.
		if (!Bundler.savedGUIState(savedInstanceState)) {
			reinitialise();
		} else {
			resumeState();
			state2GUI();
		}
		
		mEmailVal.addTextChangedListener(mEmailWatcher);

		// Leaving the email field checks the captcha binding at once instead of waiting for the
		// timer.
		mEmailVal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					captchaMonitor();
				}
			}
		});

		mPasswdVal = (EditText) viewFind(R.id.passwordVal);
		mConfirmVal = (EditText) viewFind(R.id.confirmPasswordVal);
		mMsg = (TextView) viewFind(R.id.loginRegMsg);
		mMsg.setMovementMethod(LinkMovementMethod.getInstance());

		mNewUser = (CheckBox) viewFind(R.id.newUser);
		registrationType2Msg(mNewUser.isChecked());
		// Checking the box binds a captcha to the current mailer's address and type, or clears it,
		// before moving to INIT_CREATE; unchecking moves to INIT_LOGIN. From a submitted state the
		// transition throws and is only logged, and the status message follows the checkbox either
		// way.
		mNewUser.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				try {
					Log.i(TAG, "New state on new user onCheckedChanged: checked: " + isChecked);
					if (isChecked) {
						if (mMailer == null) {
							mCaptchaSeq = Math.max(refreshCaptcha(null, false), mCaptchaSeq);
						} else {
							mCaptchaSeq = Math.max(refreshCaptcha(mMailer.dest(), mMailer.typeIdx()), mCaptchaSeq);
						}
						mSm.accept(AuthVisState.INIT_LOGIN, AuthVisState.INIT_CREATE);
					} else {
						mSm.accept(AuthVisState.INIT_CREATE, AuthVisState.INIT_LOGIN);
					}
				} catch (SerialiseException | WrongStateException e) {
					Log.e(TAG, e);
				}
				registrationType2Msg(isChecked);
			}
		});

		mPending = viewFind(R.id.loggingIn);

		mLoginBut = (Button) viewFind(R.id.login);
		mRegBut = (Button) viewFind(R.id.register);

		
		// Validation errors show a dialog with no transition. After validation the state moves to
		// SUBMITTED_LOGIN, and a rejected handleLogin returns it to INIT_LOGIN and shows the
		// message once the fragment is resumed again.
		mLoginBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				try {
					Log.i(TAG, "clicked login");
					validate();
					Log.i(TAG, "validated");
					mSm.accept(AuthVisState.INIT_LOGIN, AuthVisState.SUBMITTED_LOGIN);
					// The done callback does nothing here; only rejection is handled.
					handleLogin().then(new DoneCallback<Void>() {
						@Override
						public void onDone(Void result) {
						}
					}, new FailCallback<Exception>() {
						@Override
						public void onFail(final Exception exception) {
							Log.e(TAG, "LogIn task failure. rejection posting");
							if (mAuthVisPaused) {
								Log.i(TAG, "paused when posting");
							}
							mToDos.whileResumed(new Runner<AuthenticatorFragment>() {
								@Override
								public void run(AuthenticatorFragment obj) {
									try {
										Log.e(TAG, "LogIn task failure. rejection running");
										mSm.accept(AuthVisState.SUBMITTED_LOGIN, AuthVisState.INIT_LOGIN);
									} catch (WrongStateException | SerialiseException e) {
										Log.e(TAG, e);
									}
									Rtu.errorDialog(getActivity(), exception.getMessage());									
								}
							});
						}
					});
				} catch (SerialiseException | WrongStateException e1) {
					Log.e(TAG, e1);
				} catch (InvalidFieldValException e) {
					Log.e(TAG, e);
					Rtu.errorDialog(getActivity(), e.getMessage());
				}
			}
		});
		// Requires valid fields and a bound mailer, moves to SUBMITTED_CREATE, then sends the
		// captcha Uri, the trimmed answer and the password.
		mRegBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					validate();
					if (mMailer == null) {
						Log.e(TAG, "mailer should have been initialised by now");
						Rtu.errorDialog(getActivity(), R.string.captchaPrompt);
						return;
					}
					try {
						mSm.accept(AuthVisState.INIT_CREATE, AuthVisState.SUBMITTED_CREATE);
						mDefMgr.when(mMailer.send(
							mCaptcha.captchaUri(),
							mCaptchaAnswer.getText().toString().trim(),
							mPasswdVal.getText().toString())).then(new DoneCallback<Uri>() {
								@Override
								public void onDone(final Uri uri) {
									// A null Uri starts polling at once; new Handler() binds to
									// the looper of the thread running this callback. Any other
									// Uri goes to newCaptcha, which returns to INIT_CREATE with a
									// fresh captcha.
									if (uri == null) {
										mValidationPoller = new Handler();
										Log.i(TAG, "mRegBut. clicked and mail sent. invoke nextValidationPoll");
										nextValidationPoll(0);
									} else {
										newCaptcha(getString(R.string.try_another_captcha));
									}
								}
							}, new FailCallback<Exception>() {
								@Override
								public void onFail(final Exception e) {
									// Waits until the fragment is resumed, then shows the error
									// and returns to INIT_CREATE so the user can resubmit.
									mToDos.whileResumed(new Runner<AuthenticatorFragment>() {
										@Override
										public void run(AuthenticatorFragment obj) {
											Rtu.errorDialog(getActivity(), e.getMessage());
											try {
												mSm.accept(AuthVisState.SUBMITTED_CREATE, AuthVisState.INIT_CREATE);
											} catch (WrongStateException | SerialiseException te) {
												Log.e(TAG, te);
											}
										}
									});
								}
							});
					} catch (SerialiseException | WrongStateException e1) {
						Log.e(TAG, e1); 
					}					
				} catch (InvalidFieldValException e) {
					Log.e(TAG, e);
					Rtu.errorDialog(getActivity(), e.getMessage());
				}
			}
		});
		// The button restores its timer first; Bundler.fromBundle then does nothing unless the
		// bundle holds saved GUI state.
		mCaptcha.restoreTimer(savedInstanceState);
		try {
			new Bundler(this.getActivity(), this).fromBundle(savedInstanceState);
		} catch (SerialiseException | WrongStateException e) {
			Log.e(TAG, e); 
		}
		return mRootView;
	}
	
	@Override
	public void onCreate(final Bundle savedInstances) {
		final AuthenticatorActivity act = (AuthenticatorActivity) this.getActivity();
		Log.i(TAG, "onCreate(" + savedInstances + ")");

		super.onCreate(savedInstances);
		mToDos = ThreadsService.getThreadsServiceToDos(act, this, savedInstances);
		mDefMgr = new AndroidDeferredManager();
		mPrefs = new TilesPrefs(act);
		mAccountManager = AccountManager.get(act);
		Log.i(TAG, "loading data from Intent");
		act.getIntent();
	}

	/**
	 * Clears the persisted state back to its reset value and redraws. The message is updated only
	 * once the checkbox exists.
	 */
	private void reinitialise() {
		try {
			mSm.reset();
		} catch (EncodeException e) {
			Log.e(TAG, e); 
		}
		state2GUI();
		if (mNewUser != null) {
			registrationType2Msg(mNewUser.isChecked());
		}
	}

	/**
	 * Offers device account names that match Patterns.EMAIL_ADDRESS for auto-completion; the
	 * HashSet removes duplicates, so their order is unspecified.
	 */
	private String[] emails() {
		final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		final Set<String> uniqueEmails = new HashSet<String>();
		for (final Account account : AccountManager.get(getActivity()).getAccounts()) {
			if (emailPattern.matcher(account.name).matches()) {
				uniqueEmails.add(account.name);
			}
		}
		return uniqueEmails.toArray(new String[uniqueEmails.size()]);
	}

	private boolean newUser(final AuthVisState s) {
		return (s == AuthVisState.INIT_CREATE || s == AuthVisState.SUBMITTED_CREATE);
	}

	/**
	 * The new-user notice is parsed as HTML; the LinkMovementMethod set on mMsg in onCreateView
	 * makes its links clickable.
	 */
	private void registrationType2Msg(final boolean newUser) {
		if (newUser) {
			final Spanned notice = Html.fromHtml(getString(R.string.waiting_to_register));
			mMsg.setText(notice);
		} else {
			mMsg.setText(getString(R.string.logging_in));
		}
	}

	private void validateEmail() throws InvalidEmailException {
		final String email = mEmailVal.getText().toString();
		final int atIdx = email.indexOf('@');
		if (atIdx == -1) {
			throw new InvalidEmailException(getString(R.string.invalid_email));
		}
		final String post_at = email.substring(atIdx + 1);
		final int dotIdx = post_at.lastIndexOf('.');
		if (dotIdx == -1) {
			throw new InvalidEmailException(getString(R.string.invalid_email));
		}
		final String tld = post_at.substring(dotIdx + 1);
		if (tld.startsWith("-") || tld.endsWith("-")) {
			throw new InvalidEmailException(getString(R.string.invalid_email));
		}
		// the top-level domain may only hold letters, digits and hyphens, and may not be all digits
		boolean allNum = true;
		boolean allValid = true;
		for (int i = 0; i < tld.length(); ++i) {
			final char c = tld.charAt(i);
			if (!(c >= '0' && c <= '9')) {
				allNum = false;
			}
			if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-')) {
				allValid = false;
				break;
			}
		}
		if (allNum || !allValid) {
			throw new InvalidEmailException(getString(R.string.invalid_email));
		}
		if (email.length() > MAX_EMAIL_LEN) {
			throw new InvalidEmailException(getString(R.string.email_too_long));
		}
	}

	/**
	 * The confirm field is hidden in login mode, and then neither field is checked here; in create
	 * mode both go to ChangePasswordView.validatePasswd.
	 */
	private void validatePasswd() throws InvalidPasswdException {
		final String passwd = mPasswdVal.getText().toString();
		String confirmPasswd = "";
		if (!mConfirmVal.isShown()) {
			return;
		}
		confirmPasswd = mConfirmVal.getText().toString();
		ChangePasswordView.validatePasswd(getActivity(), passwd, confirmPasswd);
	}

	private static class InvalidCaptchaRespException extends InvalidFieldValException {
		private static final long serialVersionUID = 1L;
		public InvalidCaptchaRespException(String msg) {
			super(msg);
		}
	}

	/**
	 * Skipped when the answer field is hidden. Only surrounding spaces are trimmed: " ABCDEFGH "
	 * passes, but "ABCD EFGH" has 9 characters and fails.
	 */
	private void validateCaptcha() throws InvalidCaptchaRespException {
		if (!mCaptchaAnswer.isShown()) {
			return;
		}
		if (mCaptchaAnswer.getText().toString().trim().length() != CAPTCHA_LEN) {
			throw new InvalidCaptchaRespException(getString(R.string.captchaPrompt, CAPTCHA_LEN));
		}
	}

	/**
	 * Runs email, then password, then captcha checks; the first failure is thrown, so the dialog
	 * reports one problem at a time.
	 */
	private void validate() throws InvalidFieldValException {
		validateEmail();
		validatePasswd();
		validateCaptcha();
	}

	/**
	 * Shows progress, posts a LoginTask for the canonical login and pipes its User into a
	 * RegistrationTask built from that user's keys, returning the second task's promise. The
	 * returned promise rejects if either task rejects, and the always callback hides progress in
	 * both outcomes.
	 */
	public Promise<Void, Exception, Void> handleLogin() {
		final AuthenticatorActivity act = (AuthenticatorActivity) getActivity();

		act.showProgress();
		final String login_text = ChangePasswordView.canonicalLogin(mEmailVal.getText());
		final LoginTask task = new LoginTask(this, login_text, mPasswdVal.getText().toString());

		mToDos.ctxPost(task);
		task.stateName();

		return mDefMgr.when(task.promise()).then(new DonePipe<User, Void, Exception, Void>() {
			@Override
			public Promise<Void, Exception, Void> pipeDone(final User user) {
				Log.i(TAG, "login task complete");
				user.pubKey().compose();
				final Signer.PrivateKey privKey = user.privKey();
				final RegistrationTask regTask = new RegistrationTask(
						AuthenticatorFragment.this, login_text,
						AuthVisState.INIT_CREATE, privKey, true) {
					// Returns the logged-in user's private key without comparing it to
					// decrypted_priv, unlike the check in handleRegister.
					@Override
					protected String validateAndRetrieveDecryptedPriv(
							final DbPopulator.CreateInstall<?> install,
							final String decrypted_priv) {
						return user.privKey().compose();
					}
					@Override
					protected Ii<String, String> getUuidPub() {
						final String uuid = user.uuid();
						final String pubKey = user.pubKey().compose();
						return new Ii<String, String>(uuid, pubKey);
					}
				};
				AuthenticatorFragment.this.mToDos.ctxPost(regTask);
				return regTask.promise();
			}
		}).always(new AlwaysCallback<Void, Exception>() {
			@Override
			public void onAlways(final Promise.State state, final Void result, final Exception rejection) {
				final AuthenticatorActivity act = (AuthenticatorActivity) getActivity();
				act.hideProgress();
			}
		});
	}

	/**
	 * Acts only in SUBMITTED_CREATE. On failure, a CancelledException re-polls after 5000 ms
	 * without a dialog; other errors show a dialog, after which a RestartException requests a new
	 * captcha and anything else re-polls after 5000 ms. A successful poll schedules no further
	 * poll.
	 */
	private Runnable mValidationPoll = new Runnable() {
		@Override
		public void run() {
			Log.i(TAG, "mValidationPoll. starting poll");
			try {
				if (mSm.getState() == AuthVisState.SUBMITTED_CREATE) {
					handleRegister(false).fail(new FailCallback<Exception>() {
						@Override
						public void onFail(Exception e) {
							Log.e(TAG, e);
							if (e instanceof CancelledException) {
								Log.i(TAG, "mValidationPoll. CancelledException. invoke nextValidationPoll");
								nextValidationPoll(5000);
							} else {
								final Activity act = getActivity();
								Rtu.errorDialog(act, e.getMessage());
								if (e instanceof RestartException) {
									newCaptcha(act.getString(R.string.captcha_failure));
								} else {
									Log.i(TAG, "mValidationPoll. RestartException. invoke nextValidationPoll");
									nextValidationPoll(5000);
								}
							}
						}
					});
				}
			} catch (EncodeException e) {
				Log.e(TAG, e);
			}
		}
	};

	/**
	 * Parses the unregistered private key kept in PrivatePrefs; a parse failure returns an already
	 * rejected promise instead of throwing. The task registers under the mailer's address, and its
	 * UUID and public key come from TilesPrefs.
	 */
	public Promise<Void, Exception, Void> handleRegister(boolean proactive) {
		final PrivatePrefs privatePrefs = new PrivatePrefs(getActivity());
		Log.i(TAG, "handleRegister. reading unregistered private_key");
		final String unregisteredPriv =
				privatePrefs.getString(PrivatePrefs.UNREGISTERED_PRIVATE_KEY);
		try {
			final Signer.PrivateKey privKey = Signer.PRIVATE_KEY_FACT.inst(unregisteredPriv);
			final RegistrationTask task = new RegistrationTask(
					this, mMailer.dest(),
					AuthVisState.INIT_CREATE, privKey, proactive) {
				@Override
				protected String validateAndRetrieveDecryptedPriv(
						final DbPopulator.CreateInstall<?> install,
						final String decrypted_priv) {
					final AuthenticatorActivity act = (AuthenticatorActivity) AuthenticatorFragment.this.getActivity();
					Log.i(TAG,
							"validateAndRetrieveDecryptedPriv. reading unregistered private_key");
					final String unregisteredPriv =
							new PrivatePrefs(act).getString(PrivatePrefs.UNREGISTERED_PRIVATE_KEY);
					// The decrypted value must equal the private key stored in TilesPrefs. On a
					// mismatch a RestartException is set on the install and null is returned;
					// mValidationPoll turns that exception into a new captcha.
					if (decrypted_priv.equals(AuthenticatorFragment.this.mPrefs.getString(TilesPrefs.UNREGISTERED_PRIV_KEY))) {
						return unregisteredPriv;
					}
					install.setException(new RestartException(AuthenticatorFragment.this.getActivity().getString(R.string.redo_captcha)));
					return null;
				}
				@Override
				protected Ii<String, String> getUuidPub() {
					final String uuid = AuthenticatorFragment.this.mPrefs.getString(TilesPrefs.UNREGISTERED_UUID);
					final String pub = AuthenticatorFragment.this.mPrefs.getString(TilesPrefs.UNREGISTERED_PUB_KEY);
					return new Ii<String, String>(uuid, pub);
				}
			};
			mToDos.ctxPost(task);
			return task.promise();
		} catch (ParseException e) {
			return new DeferredObject<Void, Exception, Void>().reject(e);
		}
	}

	/**
	 * Sets the password on the account of type com.zenrenex.tiles, reports confirmCredentials as
	 * the boolean result and finishes the activity.
	 */
	private void finishPasswordChange(
			final String email, final String pass, final boolean confirmCredentials) {
		Log.i(TAG, "finishConfirmCredentials()");
		final AuthenticatorActivity act = (AuthenticatorActivity) getActivity();
		final Account account = new Account(email, "com.zenrenex.tiles");
		mAccountManager.setPassword(account, pass);
		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, confirmCredentials);
		act.setAccountAuthenticatorResult(intent.getExtras());
		act.setResult(Activity.RESULT_OK, intent);
		act.finish();
	}

	/**
	 * Flags a retry reset, adds the account, starts a foreground sync and returns the account name
	 * and type to the activity before finishing. When addAccountExplicitly returns false because
	 * the account exists, the flow still continues.
	 */
	private void finishLogin(
			final String email, final String pass, final boolean confirmCredentials) {
		Log.i(TAG, "finishLogin()");
		mPrefs.setBoolean(TilesPrefs.RESET_RETRIES.fst(), true);
		final AuthenticatorActivity act = (AuthenticatorActivity) getActivity();
		final Account account = new Account(email, "com.zenrenex.tiles");
		if (!mAccountManager.addAccountExplicitly(account, pass, null)) {
			Log.e(TAG, "account already exists for " + email + " - com.zenrenex.tiles. "
					+ "This is due to a bug but not one that should cause problems.");
		}
		SyncStateMachine.foregroundSync(act);

		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.zenrenex.tiles");
		act.setAccountAuthenticatorResult(intent.getExtras());
		act.setResult(Activity.RESULT_OK, intent);
		act.finish();
	}

	public void onAuthenticationResult(
			final String email, final String pass, final String uuid, final boolean newUser) {
		// Success needs a non-null email and a non-empty password; otherwise only the failure
		// message is shown and the activity stays open.
		final boolean success = ((pass != null) && (email != null) && (pass.length() > 0));
		Log.i(TAG, "onAuthenticationResult(" + success + ")");
		if (success) {
			finishLogin(email, pass, newUser);
		} else {
			Log.e(TAG, "onAuthenticationResult: failed to authenticate");
			mMsg.setText(getString(R.string.failed_to_login));
		}
	}

	/**
	 * Only this host with the /validated or /reinit path counts as a registration link.
	 */
	private static boolean registrationMatches(final String host, final String path) {
		return "com.zenrenex.tiles.authenticatoractivity".equals(host)
				&& (VALIDATED_PATH.equals(path) || REINIT_PATH.equals(path));
	}

	/**
	 * An intent without data is never a registration intent.
	 */
	public static boolean registrationIntent(final Intent intent) {
		final Uri data = intent.getData();
		if (data != null) {
			return registrationMatches(data.getHost(), data.getPath());
		}
		return false;
	}

	/**
	 * Maps each paused state to its unpaused partner through the checked accept overloads; any
	 * other state is logged and left unchanged.
	 */
	private void setState(final AuthenticatorFragment fragment)
			throws WrongStateException, SerialiseException {
		Log.i(TAG, "setting up unpaused state");
		final AuthVisState state = mSm.getState();
		if (state == AuthVisState.INIT_CREATE_PAUSED) {
			fragment.mSm.accept(AuthVisState.INIT_CREATE_PAUSED, AuthVisState.INIT_CREATE);
		} else if (state == AuthVisState.INIT_LOGIN_PAUSED) {
			fragment.mSm.accept(AuthVisState.INIT_LOGIN_PAUSED, AuthVisState.INIT_LOGIN);
		} else if (state == AuthVisState.SUBMITTED_CREATE_PAUSED) {
			fragment.mSm.accept(AuthVisState.SUBMITTED_CREATE_PAUSED, AuthVisState.SUBMITTED_CREATE);
		} else if (state == AuthVisState.SUBMITTED_LOGIN_PAUSED) {
			fragment.mSm.accept(AuthVisState.SUBMITTED_LOGIN_PAUSED, AuthVisState.SUBMITTED_LOGIN);
		} else {
			Log.i(TAG, "Unexpected state: " + fragment.mSm.getState());
		}
	}

	// name of the paused counterpart of the current state
	private String nextState(final AuthenticatorFragment fragment)
			throws WrongStateException, SerialiseException {
		final AuthVisState state = fragment.mSm.getState();
		if (state == AuthVisState.INIT_CREATE) {
			return AuthVisState.INIT_CREATE_PAUSED.s();
		} else if (state == AuthVisState.INIT_LOGIN) {
			return AuthVisState.INIT_LOGIN_PAUSED.s();
		} else if (state == AuthVisState.SUBMITTED_CREATE) {
			return AuthVisState.SUBMITTED_CREATE_PAUSED.s();
		} else if (state == AuthVisState.SUBMITTED_LOGIN) {
			return AuthVisState.SUBMITTED_LOGIN_PAUSED.s();
		} else {
			Log.i(TAG, "Unexpected state: " + fragment.mSm.getState());
			return null;
		}
	}

	/**
	 * The flags are set first, so email edits during teardown start no timer. Polling, both
	 * timers, the broadcast receivers and the task tracker are stopped before the paused state is
	 * persisted.
	 */
	@Override
	public void onPause() {
		mPaused = true;
		mAuthVisPaused = true;
		Log.i(TAG, "onPause. start: " + toString() + " will cancel: " + mCapTimer.toString());
		try {
			if (mSm.getState() == AuthVisState.SUBMITTED_CREATE && mValidationPoller != null) {
				mValidationPoller.removeCallbacks(mValidationPoll);
			}
		} catch (EncodeException e) {
			Log.e(TAG, e);
		}
		mCapTimer.cancel();
		mCaptcha.pauseTimer();
		Log.i(TAG, "we can pause now");
		final FragmentActivity act = this.getActivity();
		LocalBroadcastManager.getInstance(act).unregisterReceiver(onCaptchaChangeError);
		LocalBroadcastManager.getInstance(act).unregisterReceiver(onCaptchaChange);
		mToDos.getTracker().onPause();
		pauseState();
		super.onPause();
		Log.i(TAG, "onPause. end. cancelled: " + mCapTimer.toString());
	}

	/**
	 * Writes the paused name straight to prefs through setStateStr, so no transition check runs,
	 * then redraws.
	 */
	private void pauseState() {
		try {
			mSm.setStateStr(nextState(AuthenticatorFragment.this));
			state2GUI();
		} catch (SerialiseException | WrongStateException e) {
			Log.e(TAG, e);
		}
	}

	/* throws IllegalArgumentException */
	public void onNewIntent(final Intent intent) throws IllegalArgumentException {
		final Uri data = intent.getData();
		if (data == null) {
			Log.e(TAG, "Unexpected null data element in onNewInit intent");
			throw new IllegalArgumentException();
		}
		if (data.getPath().equals(REINIT_PATH)) {
			reinitialise();
			mCaptchaSeq = Math.max(mCaptcha.refresh(), mCaptchaSeq);
		} else if (!data.getPath().equals(VALIDATED_PATH)) {
			Log.e(TAG, "unrecognised data Uri: " + data);
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Returns from the paused state to its unpaused partner and redraws; errors are logged.
	 */
	private void resumeState() {
		try {
			Log.i(TAG, "setting state");
			setState(AuthenticatorFragment.this);
			state2GUI();
		} catch (WrongStateException | SerialiseException e) {
			Log.e(TAG, e);
		}
	}

	/**
	 * If no onPause preceded this call, as on the first resume, pauseState runs first so
	 * resumeState finds a paused state; for example INIT_CREATE becomes INIT_CREATE_PAUSED and
	 * then INIT_CREATE again. A fresh CaptchaTimer schedules a captcha check two seconds later,
	 * and polling restarts at once in SUBMITTED_CREATE.
	 */
	@Override
	public void onResume() {
		Log.i(TAG, "onResume. start");
		super.onResume();
		if (!mAuthVisPaused) {
			pauseState();
		}
		resumeState();

		mToDos.getTracker().onResume();
		Log.i(TAG, "reinstating intents");
		IntentFilter f = new IntentFilter(CaptchaButton.REFRESHED_INTENT);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onCaptchaChange, f);
		f = new IntentFilter(CaptchaButton.REFRESH_ERROR_INTENT);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onCaptchaChangeError, f);
		mCaptcha.resumeTimer();
		mCapTimer = new CaptchaTimer();
		Log.i(TAG, "onResume. starting new timer: " + mCapTimer);
		mCapTimer.start();
		try {
			if (mSm.getState() == AuthVisState.SUBMITTED_CREATE) {
				mValidationPoller = new Handler();
				nextValidationPoll(0);
			}
		} catch (EncodeException e) {
			Log.e(TAG, e);
		}
		Log.i(TAG, "onResume. end: " + toString() + " new timer: " + mCapTimer.toString());
		// Cleared last, so watcher callbacks during setup start no extra timer.
		mAuthVisPaused = false;
		mPaused = false;
	}

	/**
	 * Posts the next poll only while the state is SUBMITTED_CREATE, so leaving that state ends the
	 * chain; callers create mValidationPoller before the first call.
	 */
	private void nextValidationPoll(int milliSecs) {
		Log.i(TAG, "nextValidationPoll");
		try {
			if (mSm.getState() == AuthVisState.SUBMITTED_CREATE) {
				mValidationPoller.postDelayed(mValidationPoll, milliSecs);
			}
		} catch (EncodeException e) {
			Log.e(TAG, e);
		}
	}


	/**
	 * Builds the indeterminate authentication dialog whose cancel action hides it; the instance is
	 * kept so hideProgress can dismiss it. The id and args are not read.
	 */
	public Dialog onCreateDialog(int id, final Bundle args) {
		mProgressDialog = Rtu.indeterminedDialog(
				getActivity(), getText(R.string.authenticating),
				new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "user cancelling authentication");
						hideProgress();
					}
				});
		return mProgressDialog;
	}
	public void showProgress() {
		getActivity().showDialog(0);
	}
	public void hideProgress() {
		// Does nothing if no dialog has been created yet.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i(TAG, "attached: " + this.toString());
	}

	@Override
	public void onDetach() {
		Log.i(TAG, "detached: " + this.toString());
		super.onDetach();
	}

	/**
	 * Detaches the watcher so text changes during teardown no longer clear the answer or restart
	 * the timer; the next onCreateView attaches a new watcher.
	 */
	@Override
	public void onDestroyView() {
		mEmailVal.removeTextChangedListener(mEmailWatcher);
		Log.i(TAG, "onDestroyView. removing watcher: " + mEmailWatcher + " from fragment: " + this);
		super.onDestroyView();
	}

}
