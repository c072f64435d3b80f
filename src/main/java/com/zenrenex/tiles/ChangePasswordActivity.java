/*
 * Hosts the password-change form as a standalone screen and picks its configuration in onCreate.
 * The config comes from a reset link in the launching intent, from the saved unencrypted login,
 * from the install-time default, or from saved instance state after recreation. Later reset links
 * arriving through onNewIntent reconfigure the same form. The chosen config is kept in mCfg so
 * onSaveInstanceState can write it back, and the ThreadsService work tracker is paused and resumed
 * with the activity.
 */
package com.zenrenex.tiles;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.zenrenex.threading.WorkService;
import com.zenrenex.util.Log;
import com.zenrenex.util.Rtu;

public class ChangePasswordActivity extends AppCompatActivity implements ResettingReferrer<Activity> {
    private static final String TAG = ChangePasswordActivity.class.getName();
    private ChangePasswordView<ChangePasswordActivity> mPassView;
    public static final String CHANGE_PASSWORD_ACTIVITY_HOST = "com.zenrenex.tiles.changepasswordactivity";
    public static final String RESET_PASSWORD_PATH = "/reset";
    private WorkService.ToDos<ChangePasswordActivity, ThreadsService> mToDos;
    private ChangePasswordView.Config mCfg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Features.init();
        Log.i(TAG, "onCreate(" + savedInstanceState + ")");
        super.onCreate(savedInstanceState);
        // Fetched before the form is wired up, since setActToDos hands it to the view.
        this.mToDos = ThreadsService.getThreadsServiceToDos(this, savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.change_password_view);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
        this.setFinishOnTouchOutside(false);
        this.mPassView = (ChangePasswordView) findViewById(R.id.passwdScrollView);
        this.mPassView.setActToDos(this, mToDos);
        TilesPrefs prefs = new TilesPrefs(this);
        if (savedInstanceState == null) {
            Intent i = getIntent();
            // A reset link takes priority over a stored login. A bad link shows an error whose
            // callback finishes the activity, and mCfg stays unset in that case.
            if (resetPasswordIntent(i)) {
                try {
                    setupFromIntent(i);
                } catch (IllegalArgumentException e) {
                    Rtu.errorDialog(this, e.getMessage(), new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            } else if (prefs.contains(TilesPrefs.UNENCRYPTED_LOGIN.fst())) {
                String un = prefs.getString(TilesPrefs.UNENCRYPTED_LOGIN);
                mCfg = new ChangePasswordView.Config(un);
                mPassView.configure(mCfg);
            } else {
                Log.e(TAG, "onCreate. no login found. This is a bug because once the user has fully installed and registered/logged in there should be a saved login");
                mCfg = ChangePasswordView.Config.DURING_INSTALL;
                mPassView.configure(mCfg);
            }
        } else {
            mCfg = ChangePasswordView.Config.inst(savedInstanceState);
            mPassView.configure(mCfg);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mToDos.getTracker().onResume();
    }

    @Override
    protected void onPause() {
        // The tracker is paused before super and resumed after it, the reverse order of the two
        // calls.
        mToDos.getTracker().onPause();
        super.onPause();
    }

    /**
     * Both parts must match exactly; the scheme and query are ignored, and a path such as /reset/
     * fails.
     */
    private static boolean resetPasswordMatches(String host, String path) {
        return CHANGE_PASSWORD_ACTIVITY_HOST.equals(host) && RESET_PASSWORD_PATH.equals(path);
    }

    public static boolean resetPasswordIntent(Intent i) {
        Uri uri = i.getData();
        return (uri != null) && resetPasswordMatches(uri.getHost(), uri.getPath());
    }

    private void setupFromIntent(Intent i) {
        mCfg = this.mPassView.configFromIntent(i, true);
        mPassView.configure(mCfg);
    }

    @Override
    protected void onNewIntent(Intent i) {
        Log.i(TAG, "onNewIntent");
        super.onNewIntent(i);
        // Non-reset intents are ignored. setIntent runs only after the form accepts the link, so
        // getIntent keeps the last valid reset link.
        if (resetPasswordIntent(i)) {
            try {
                setupFromIntent(i);
                setIntent(i);
            } catch (IllegalArgumentException e) {
                Rtu.errorDialog(this, e.getMessage(), new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }
    }

    @Override
    public void reset() {
        // no-op
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mCfg is null when the launch intent's reset link was rejected, so nothing is saved then.
        if (mCfg != null) {
            mCfg.saveConfig(outState);
        }
    }

    @Override
    public Activity refer() {
        return this;
    }
}
