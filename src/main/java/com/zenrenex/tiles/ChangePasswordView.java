/*
 * Shows a form for setting a new password and sends the change as a background task. After
 * inflation, configView finds the email, old-password, new-password, confirmation and save widgets
 * by their child position in the layout. configure then applies a Config, which decides which
 * fields are shown or editable and whether the change is remote only. The save button passes the
 * field contents to updatePassword, which validates them and posts a ChangePasswordTask on the
 * to-do queue given by setActToDos. A Config is built from a reset link by configFromIntent, or
 * restored from a Bundle through ConfigType.
 */
package com.zenrenex.tiles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenrenex.serialise.Decomposer;
import com.zenrenex.serialise.SerialiseException;
import com.zenrenex.threading.WorkService;
import com.zenrenex.util.Either;
import com.zenrenex.util.Ii;
import com.zenrenex.util.Log;
import com.zenrenex.util.Option;
import com.zenrenex.util.Rtu;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;

public class ChangePasswordView<P extends ResettingReferrer<Activity>> extends ScrollView {
    private static final String TAG = ChangePasswordView.class.getName();
    /**
     * Inclusive bounds checked by validatePasswd: 11 characters are rejected, 12 and 4096 are
     * accepted, and 4097 is rejected.
     */
    private static final int MIN_PASSWD_LEN = 12, MAX_PASSWD_LEN = 4096;
    private static final String ID_QUERY_PARAM = "id";
    private static final String NONCE_QUERY_PARAM = "nonce";
    private static final String USER_ID_QUERY_PARAM = "user_id";
    private static final String LOGIN64_PARAM = "login64";
    private static final String LOGGED_IN_PARAM = "logged_in";

    public enum ViewType { NOT_LOGGED_IN, LOGGED_IN }

    private EditText mPassword, mConfirmPassword, mOldPassword;
    private TextView mEmail, mResetPasswordPrompt;
    private TextView mOldPasswordComment;
    private Button mSave;

    /**
     * Empty until setActToDos is called; until then the save button only logs an error.
     */
    private Option<Ii<Activity, WorkService.ToDos<P, ThreadsService>>> mActToDos =
            new Option<Ii<Activity, WorkService.ToDos<P, ThreadsService>>>();

    /**
     * Set by Config.configureView and passed to each ChangePasswordTask; these defaults match the
     * during-install setup.
     */
    private boolean mRemoteOnly = false;
    private Config mCfg = Config.DURING_INSTALL;

    @SuppressWarnings("UnusedDeclaration")
    public ChangePasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Used wherever a login is stored or compared, so " Bob@Mail " and "bob@mail" give the same
     * value; a null login throws.
     */
    public static String canonicalLogin(CharSequence login) {
        return login.toString().toLowerCase().trim();
    }

    /**
     * The child views exist only once inflation finishes, so the widget fields are looked up here.
     * configure must come after this, because Config.configureView writes to those fields.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();
        configView();
    }

    private void configView() {
        // Lookups go by child index, so reordering the layout's children breaks these casts with a
        // ClassCastException or binds the wrong widget.
        RelativeLayout rl = (RelativeLayout) this.getChildAt(0);

        RelativeLayout inputLayout = (RelativeLayout) rl.getChildAt(0);
        mEmail = (TextView) inputLayout.getChildAt(1);
        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The reset link embeds the typed login, so it is rebuilt on every edit, keeping
                // the logged_in flag of the current config.
                setResetLink(mCfg.loggedInArg());
            }
        });
        mOldPasswordComment = (TextView) inputLayout.getChildAt(2);
        mOldPassword = (EditText) inputLayout.getChildAt(3);
        mPassword = (EditText) inputLayout.getChildAt(4);
        mConfirmPassword = (EditText) inputLayout.getChildAt(5);

        RelativeLayout buttonLayout = (RelativeLayout) rl.getChildAt(1);
        mSave = (Button) buttonLayout.getChildAt(0);
        mSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mActToDos.hasVal())
                    updatePassword(
                            mActToDos.val().fst(), mActToDos.val().snd(),
                            mEmail.getText(), mOldPassword.getText(),
                            mPassword.getText(), mConfirmPassword.getText());
                else
                    Log.e(TAG, "configView. activity unset");
            }
        });
        mResetPasswordPrompt = (TextView) buttonLayout.getChildAt(1);
    }

    /**
     * The login is canonicalised first. An empty login gives the reset page's base path with no
     * login segment, and either result goes through DbPopulator.serverUrl before use.
     */
    private String genResetUrl() throws UnsupportedEncodingException {
        String login = canonicalLogin(mEmail.getText());
        final String url;
        if(login.length() > 0) {
            url = "https://app.example/v0/app.php/password_reset/" +
                    Rtu.encodeHtml4HashId(login);
        } else {
            url = "https://app.example/v0/app.php/password_reset/";
        }
        return DbPopulator.serverUrl(url);
    }

    /**
     * The argument is a query string such as "?logged_in=1" that is appended to the reset URL. The
     * string resource embeds the URL in HTML, and LinkMovementMethod makes the link tappable. An
     * encoding failure only logs and leaves the previous prompt in place.
     */
    private void setResetLink(String loggedInArg) {
        try {
            String url = genResetUrl() + loggedInArg;
            Spanned resetPrompt = Html.fromHtml(
                    getContext().getString(R.string.prompt_reset_password, url));
            mResetPasswordPrompt.setText(resetPrompt);
            mResetPasswordPrompt.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e);
        }
    }

    public void setEmail(String email) {
        mEmail.setText(canonicalLogin(email));
    }

    public void setActToDos(Activity act, WorkService.ToDos<P, ThreadsService> todos) {
        mActToDos = new Option<Ii<Activity, WorkService.ToDos<P, ThreadsService>>>(new Ii<Activity, WorkService.ToDos<P, ThreadsService>>(act, todos));
    }

    public void configure(Config cfg) {
        mCfg = cfg;
        cfg.configureView(getContext(), this);
    }

    /**
     * The save button stays disabled from the start until the task's promise settles or a check
     * throws, so a second tap cannot post a duplicate task. Validation runs before the task is
     * built, so a short, long or mismatched password reaches the user as an error dialog showing
     * the exception message.
     */
    public <P extends ResettingReferrer<Activity>> void updatePassword(
            Context act, WorkService.ToDos<P, ThreadsService> todos, CharSequence email, CharSequence oldPasswd, CharSequence passwd, CharSequence confirmPasswd) {
        try {
            mSave.setEnabled(false);
            String oldPasswd_ = oldPasswd.toString();
            validatePasswd(act, passwd, confirmPasswd);
            String email_ = email.toString().toLowerCase().trim();
            // After a reset, the server is given the id and nonce from the reset link instead of
            // an old password; every other config sends the typed old password.
            Either<String, Ii<Long, String>> cred =
                    mCfg.mType != ConfigType.PostReset ? Either.fstInst(oldPasswd_) :
                            Either.sndInst(new Ii<Long, String>(
                                    mCfg.mId, mCfg.mNonce));
            ChangePasswordTask<P> changePasswd =
                    new ChangePasswordTask<P>(act, email_, cred, passwd.toString(), mRemoteOnly);
            todos.ctxPost(changePasswd);
            // Runs on success and on failure alike, re-enabling the button.
            changePasswd.promise().always(new AlwaysCallback<Void, String>() {
                @Override
                public void onAlways(Promise.State state, Void aVoid, String s) {
                    mSave.setEnabled(true);
                }
            });
        } catch (InvalidPasswdException | GeneralSecurityException | UnsupportedEncodingException e) {
            Log.e(TAG, e);
            mSave.setEnabled(true);
            Rtu.errorDialog(act, e.getMessage());
        }
    }

    /**
     * Checks run in order, so a too-short password is reported even if the confirmation also
     * differs.
     */
    public static void validatePasswd(Context ctx, CharSequence passwd, CharSequence confirmPasswd) throws InvalidPasswdException {
        if(passwd.length() < MIN_PASSWD_LEN)
            throw new InvalidPasswdException(ctx.getString(R.string.passwd_too_short, MIN_PASSWD_LEN));
        else if(passwd.length() > MAX_PASSWD_LEN)
            throw new InvalidPasswdException(ctx.getString(R.string.passwd_too_long));
        else if(!Rtu.safeEq(passwd.toString(), confirmPasswd.toString()))
            throw new NonMatchingPasswdException(ctx.getString(R.string.non_matching_passwds));
    }

    /**
     * Reads the query parameters of a password-reset link and refuses it unless it still matches
     * this install. The decoded login must equal the stored one, the logged_in flag must agree
     * with whether a user is registered here, and a registered user's id must equal the link's
     * user_id. Each refusal is an IllegalArgumentException carrying a localised message; on
     * success the config is also applied to the view.
     */
    public Config configFromIntent(Intent intent, boolean logged_in) throws IllegalArgumentException {
        Uri data = intent.getData();
        // Long.parseLong throws NumberFormatException, itself an IllegalArgumentException, when
        // the id is missing or not numeric.
        Long loggedInUserId = Long.parseLong(data.getQueryParameter(ID_QUERY_PARAM));
        String loggedInNonce = data.getQueryParameter(NONCE_QUERY_PARAM);
        String logged_in_user_id = data.getQueryParameter(USER_ID_QUERY_PARAM);
        String login64 = data.getQueryParameter(LOGIN64_PARAM);
        TilesPrefs prefs = new TilesPrefs(getContext());
        Context ctx = getContext();
        String login;
        try {
            byte[] bytes = Rtu.decodeHtml4HashId(login64);
            login = new String(bytes, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to Base64 url decode login: " + login64);
            throw new IllegalArgumentException(ctx.getString(R.string.loginDecodeFailed));
        }
        // The decoded login is the default, so when no login is stored the comparison below
        // passes.
        String loggedInLogin = prefs.getString(TilesPrefs.UNENCRYPTED_LOGIN.fst(), login);
        if (!Rtu.safeEq(loggedInLogin, login)) {
            throw new IllegalArgumentException(ctx.getString(R.string.loginMismatch));
        }
        Option<String> installedUserId = RegistrationTask.userLoggedIn(ctx, prefs);
        // A link made while logged in needs a registered user here, and one made while logged out
        // needs none. Either mismatch means the install's state changed after the link was issued.
        if (installedUserId.hasVal() != logged_in) {
            if(logged_in) {
                throw new IllegalArgumentException(ctx.getString(R.string.appInstalledStatusChanged));
            } else {
                throw new IllegalArgumentException(ctx.getString(R.string.appLoginStatusChanged));
            }
        }
        if (installedUserId.hasVal() && !Rtu.safeEq(installedUserId.val(), logged_in_user_id)) {
            throw new IllegalArgumentException(ctx.getString(R.string.appUserIdChanged));
        }
        Config cfg = new ChangePasswordView.Config(loggedInLogin, loggedInUserId, loggedInNonce, logged_in);
        configure(cfg);
        return cfg;
    }

    /**
     * Each type carries the label written under TYPE_KEY and the restorer that rebuilds its Config
     * from a Bundle; Config.inst matches the saved label against toString.
     */
    private static enum ConfigType {
        DuringInstall(
                "During Install",
                new Decomposer<Bundle, Config>() {
                    @Override
                    public Config inst(Bundle state) throws SerialiseException {
                        return Config.DURING_INSTALL;
                    }
                }),
        PostReset(
                "Post Reset",
                new Decomposer<Bundle, Config>() {
                    @Override
                    public Config inst(Bundle state) throws SerialiseException {
                        return new Config(state.getString(Config.LOGIN_KEY), state.getLong(Config.ID_KEY), state.getString(Config.NONCE_KEY), state.getBoolean(Config.LOGGED_IN_KEY));
                    }
                }),
        NormalUsage(
                "Normal Usage",
                new Decomposer<Bundle, Config>() {
                    @Override
                    public Config inst(Bundle state) throws SerialiseException {
                        return new Config(state.getString(Config.LOGIN_KEY));
                    }
                });

        private final String mName;
        private final Decomposer<Bundle, Config> mRestorer;

        ConfigType(String name, Decomposer<Bundle, Config> restorer) {
            mName = name;
            mRestorer = restorer;
        }

        public String toString() { return mName; }

        /**
         * A restorer failure falls back to the during-install config instead of propagating.
         */
        public Config restoreConfig(Bundle state) {
            try {
                return mRestorer.inst(state);
            } catch (SerialiseException e) {
                Log.e(TAG, e);
                return Config.DURING_INSTALL;
            }
        }
    }

    /**
     * Immutable description of why the password is being changed; its type drives configureView
     * and the credential that updatePassword sends.
     */
    public static class Config {
        /**
         * Shared default, used before any configure call and as the restore fallback.
         */
        public static final Config DURING_INSTALL = new Config();

        private final ConfigType mType;
        private final String mLogin;
        private final Long mId;
        private final String mNonce;
        private final boolean mLoggedIn;

        private static final String TYPE_KEY = TAG + "ConfigType";
        private static final String LOGIN_KEY = TAG + "ConfigLogin";
        private static final String ID_KEY = TAG + "ConfigId";
        private static final String NONCE_KEY = TAG + "Nonce";
        private static final String LOGGED_IN_KEY = TAG + "LoggedIn";

        private Config() {
            mType = ConfigType.DuringInstall;
            mLogin = null;
            // -1 marks that no user id applies; only the post-reset constructor stores a real one.
            mId = -1L;
            mNonce = null;
            mLoggedIn = false;
        }

        public Config(String login, Long loggedInUserId, String loggedInNonce, boolean loggedIn) {
            mType = ConfigType.PostReset;
            mLogin = canonicalLogin(login);
            mId = loggedInUserId;
            mNonce = loggedInNonce;
            mLoggedIn = loggedIn;
        }

        public Config(String login) {
            mType = ConfigType.NormalUsage;
            mLogin = canonicalLogin(login);
            mId = -1L;
            mNonce = null;
            mLoggedIn = true;
        }

        public String email() { return mLogin; }

        /**
         * Only the post-reset case hides the old password and focuses the new one. During install
         * the email stays editable and the change is remote only. After a reset the change is
         * remote only just when the link was made while logged out.
         */
        private void configureView(Context ctx, ChangePasswordView view) {
            switch (mType) {
                case DuringInstall:
                    view.mOldPassword.setVisibility(VISIBLE);
                    view.mOldPasswordComment.setText("");
                    view.mRemoteOnly = true;
                    view.mEmail.setEnabled(true);
                    view.mEmail.requestFocus();
                    break;
                case NormalUsage:
                    view.mOldPassword.setVisibility(VISIBLE);
                    view.mOldPasswordComment.setText(
                            Html.fromHtml(ctx.getString(R.string.oldPasswordComment)));
                    view.mRemoteOnly = false;
                    view.mEmail.setEnabled(false);
                    view.mEmail.setText(mLogin);
                    view.mOldPassword.requestFocus();
                    break;
                case PostReset:
                    view.mOldPassword.setVisibility(GONE);
                    view.mOldPasswordComment.setText("");
                    view.mRemoteOnly = !mLoggedIn;
                    view.mEmail.setEnabled(false);
                    view.mEmail.setText(mLogin);
                    view.mPassword.requestFocus();
                    break;
            }
            view.setResetLink(loggedInArg());
        }

        /**
         * A null bundle picks the during-install type, whose restorer ignores the bundle; a label
         * that matches no type logs and returns null.
         */
        public static Config inst(Bundle state) {
            String typeName = ConfigType.DuringInstall.toString();
            if(state != null) {
                typeName = state.getString(TYPE_KEY, ConfigType.DuringInstall.toString());
            }
            for (ConfigType type : ConfigType.values()) {
                if(type.toString().equals(typeName)) {
                    return type.restoreConfig(state);
                }
            }
            Log.e(TAG, "Failed to identify Config in bundle");
            return null;
        }

        /**
         * Writes every field whatever the type, under the keys that the ConfigType restorers read
         * back.
         */
        public void saveConfig(Bundle state) {
            state.putString(TYPE_KEY, mType.toString());
            state.putString(LOGIN_KEY, mLogin);
            state.putLong(ID_KEY, mId);
            state.putString(NONCE_KEY, mNonce);
            state.putBoolean(LOGGED_IN_KEY, mLoggedIn);
        }

        /**
         * For example, a logged-in config yields "?logged_in=1" and any other config yields
         * "?logged_in=0".
         */
        public String loggedInArg() {
            return "?" + LOGGED_IN_PARAM + "=" + (mLoggedIn ? "1" : "0");
        }
    }
}
