/*
 * Embeds the password-change form inside AuthenticatorActivity and casts its host to that type in
 * several places. The config starts as the install-time default or comes from saved state. A reset
 * link passed to onNewIntent is applied at once when the view exists; otherwise it is parked in
 * mPendingIntent and applied in onCreateView. reset and refer both delegate to the host activity,
 * and the work tracker follows the fragment's pause and resume.
 */
package com.zenrenex.tiles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenex.threading.WorkService;
import com.zenrenex.util.Log;
import com.zenrenex.util.Option;
import com.zenrenex.util.Rtu;

public class ChangePasswordFragment extends Fragment implements ResettingReferrer<Activity> {
    public static final String TAG = ChangePasswordFragment.class.getName();
    private ChangePasswordView<ChangePasswordFragment> mPassView;
    private View mRootView;
    private WorkService.ToDos<ChangePasswordFragment, ThreadsService> mToDos;
    private ChangePasswordView.Config mCfg;
    /**
     * Holds a reset link that arrived before onCreateView built the form; empty otherwise.
     */
    private Option<Intent> mPendingIntent = new Option<Intent>();
    public static final String RESET_PASSWORD_PATH = "/reset";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AuthenticatorActivity act = (AuthenticatorActivity) getActivity();
        Log.i(TAG, "onCreate(" + savedInstanceState + ")");
        super.onCreate(savedInstanceState);
        this.mToDos = ThreadsService.getThreadsServiceToDos(act, this, savedInstanceState);
        if (savedInstanceState == null) {
            mCfg = ChangePasswordView.Config.DURING_INSTALL;
        } else {
            mCfg = ChangePasswordView.Config.inst(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView. start");
        mRootView = inflater.inflate(R.layout.change_password_view, container, false);
        AuthenticatorActivity act = (AuthenticatorActivity) getActivity();
        this.mPassView = (ChangePasswordView) mRootView.findViewById(R.id.passwdScrollView);
        this.mPassView.setActToDos(act, mToDos);
        // The form gets the current config before any pending link is applied.
        mPassView.configure(mCfg);
        // A pending link replaces the config and is cleared once accepted. If it is rejected, it
        // stays pending and the error callback finishes the host activity.
        if (this.mPendingIntent.hasVal()) {
            try {
                mCfg = mPassView.configFromIntent(mPendingIntent.val(), false);
                mPendingIntent = new Option<Intent>();
            } catch (IllegalArgumentException e) {
                Rtu.errorDialog(getActivity(), e.getMessage(), new Runnable() {
                    @Override
                    public void run() {
                        getActivity().finish();
                    }
                });
            }
        } else {
            mPassView.configure(mCfg);
        }
        return mRootView;
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause. start");
        Activity act = getActivity();
        Log.i(TAG, "we can pause now");
        mToDos.getTracker().onPause();
        super.onPause();
        Log.i(TAG, "onPause. end");
    }

    @Override
    public void onResume() {
        Log.i(TAG, "resuming. start");
        super.onResume();
        mToDos.getTracker().onResume();
        Log.i(TAG, "resuming. end");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState. start");
        super.onSaveInstanceState(outState);
        mCfg.saveConfig(outState);
    }

    @Override
    public void reset() {
        // The host must be an AuthenticatorActivity; ChangePasswordTask calls this after a
        // remote-only change.
        AuthenticatorActivity act = (AuthenticatorActivity) getActivity();
        act.reset();
    }

    @Override
    public Activity refer() {
        return getActivity();
    }

    private static boolean resetPasswordMatches(String host, String path) {
        // Unlike ChangePasswordActivity, reset links here must use the authenticatoractivity host;
        // the path is still /reset.
        return "com.zenrenex.tiles.authenticatoractivity".equals(host) && RESET_PASSWORD_PATH.equals(path);
    }

    public static boolean resetPasswordIntent(Intent i) {
        Uri uri = i.getData();
        return (uri != null) && resetPasswordMatches(uri.getHost(), uri.getPath());
    }

    /**
     * When the form already exists, an invalid link throws IllegalArgumentException to the caller.
     * When it does not, the error only surfaces later in onCreateView.
     */
    private void setupFromIntentAsync(Intent i) throws IllegalArgumentException {
        if (resetPasswordIntent(i)) {
            if (mPassView != null) {
                mCfg = this.mPassView.configFromIntent(i, false);
            } else {
                mPendingIntent = new Option<Intent>(i);
            }
        }
    }

    public void onNewIntent(Intent i) throws IllegalArgumentException {
        setupFromIntentAsync(i);
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
    }

}
