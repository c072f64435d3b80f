/*
 * Hosts the tabbed credentials screen: a ViewPager of credential fragments linked to a TabLayout,
 * with account-authenticator results handed to a delegate that gets the launching intent in
 * onCreate and is told on finish. The launching or new intent picks the tab and is passed on to
 * the matching fragment, but on a fresh start this waits until fragments have attached, counted in
 * onAttachFragment. Dialog and progress calls go to the new-install fragment, found by its pager
 * tag. While resumed, a local broadcast receiver lets other components switch tabs by position.
 */
package com.zenrenex.tiles;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.zenrenex.util.Log;
import com.zenrenex.util.Rtu;

public class AuthenticatorActivity extends AppCompatActivity {


    public static final String AUTHENTICATOR_ACTIVITY_HOST = "com.zenrenex.tiles.authenticatoractivity";

    private static final String RESPONSIBILITY_KEY = "responsibility";

    private static final String TAG = AuthenticatorFragment.class.getName();

	private int mFragCount = 0;

	private AccountAuthenticatorDelegate mAuthDelegate = new AccountAuthenticatorDelegate();

	/**
	 * Action and extra for local broadcasts that switch the tab; TAB_POS carries the pager
	 * position.
	 */
	public static final String CHANGE_TAB = TAG + ".CHANGE_TAB";
	public static final String TAB_POS = TAG + ".TAB_POS";

	private static boolean mDisplayRefreshPending = true;

	private ViewPager mViewPager;
	private TabLayout mTabLayout;
	private CredentialsAdapter mViewPagerAdapter;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        Features.init();
		Log.i(TAG, "onCreate(" + savedInstanceState + ")");
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The delegate gets the launching intent before any layout work; finish() later calls back
		// into it.
		mAuthDelegate.onCreate(intent);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.authenticator_activity);
		setFinishOnTouchOutside(false);

		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);

		mViewPager = (ViewPager) findViewById(R.id.credentialsPager);

		mViewPagerAdapter = new CredentialsAdapter(getSupportFragmentManager(), this);
		mViewPager.setAdapter(mViewPagerAdapter);

		mTabLayout = (TabLayout) findViewById(R.id.credentialsTabs);
		mTabLayout.setupWithViewPager(mViewPager);

        // A build without the RELEASE feature shows an error dialog but still carries on with
        // setup.
        boolean released = Features.RELEASE.isEnabled();
        if (!released) {
            Log.e(TAG, "released: " + released + ". debuggable: " + BuildConfig.DEBUG);
            Rtu.errorDialog(this, getString(R.string.wrongDebuggable));
        } else {
            Log.i(TAG, "released: " + released + ". debuggable: " + BuildConfig.DEBUG);
        }

		// A registration intent while a user is already logged in (userLoggedIn has a value)
		// closes the activity at once. Otherwise tab setup is deferred only on a fresh start with
		// no saved state; a restored activity keeps its restored tab.
		if (AuthenticatorFragment.registrationIntent(intent) && RegistrationTask.userLoggedIn(this).hasVal()) {
			finish();
		} else if (savedInstanceState == null) {
			fragmentToBeConfigured = true;
		}
    }

	/**
	 * Set on a fresh start and cleared once setupFromIntent has run from onAttachFragment.
	 */
	private boolean fragmentToBeConfigured = false;

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Setup runs on the second attached fragment, when the tagged fragments it looks up can
		// exist; clearing the flag stops later attaches from running it again.
		mFragCount++;
		if (mFragCount == 2 && fragmentToBeConfigured) {
			setupFromIntent(getIntent());
			fragmentToBeConfigured = false;
		}
	}

	/**
	 * Registration maps to the new-install tab and reset-password to the change-password tab; any
	 * other intent, including one matching no predicate, maps to the data-protection tab.
	 */
	private static int intent2TabIdx(Intent intent) {
		if (AuthenticatorFragment.registrationIntent(intent)) {
			return CredentialsAdapter.NEW_INSTALL_POS;
		} else if (ChangePasswordFragment.resetPasswordIntent(intent)) {
			return CredentialsAdapter.CHANGE_PASSWORD_POS;
        }
        return CredentialsAdapter.DATA_PROTECTION_POS;
	}

	/**
	 * Returns the pager to the new-install tab.
	 */
	public void reset() {
    	mViewPager.setCurrentItem(CredentialsAdapter.NEW_INSTALL_POS);
	}


	@Override
	public void finish() {
		// The delegate is told before the activity itself finishes.
		mAuthDelegate.finish();
		super.finish();
	}

	public final void setAccountAuthenticatorResult(final Bundle result) {
		mAuthDelegate.setAccountAuthenticatorResult(result);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle bargs) {
		// Dialogs are built by the new-install fragment; when it is not attached, a generic auth
		// error dialog is shown and returned instead.
		AuthenticatorFragment authFrag = (AuthenticatorFragment) getSupportFragmentManager().findFragmentByTag(CredentialsAdapter.tabId2FragTag(R.id.credentialsPager, CredentialsAdapter.NEW_INSTALL_POS));
		if (authFrag == null) {
			Log.e(TAG, "fragment not found: " + 1);
			return Rtu.dialogBuilder(this, getString(R.string.auth_error))
					.setMessage(getString(R.string.missing_fragment, 1)).show();
		}
		return authFrag.onCreateDialog(id, bargs);
	}

	/**
	 * Progress display lives in the new-install fragment; if it is not attached the call is only
	 * logged, as in hideProgress.
	 */
	public void showProgress() {
		AuthenticatorFragment authFrag = (AuthenticatorFragment) getSupportFragmentManager().findFragmentByTag(CredentialsAdapter.tabId2FragTag(R.id.credentialsPager, CredentialsAdapter.NEW_INSTALL_POS));
		if (authFrag == null) {
			Log.e(TAG, "fragment not found: " + 1);
		} else {
			authFrag.showProgress();
		}
	}

	public void hideProgress() {
		AuthenticatorFragment authFrag = (AuthenticatorFragment) getSupportFragmentManager().findFragmentByTag(CredentialsAdapter.tabId2FragTag(R.id.credentialsPager, CredentialsAdapter.NEW_INSTALL_POS));
		if (authFrag == null) {
			Log.e(TAG, "fragment not found: " + 1);
		} else {
			authFrag.hideProgress();
		}
	}

	/**
	 * Selects the tab first, then hands the intent to the fragment on that tab, found through its
	 * pager tag.
	 */
	private void setupFromIntent(Intent intent) {
		int idx = intent2TabIdx(intent);
		mViewPager.setCurrentItem(idx);
		FragmentManager fragMan = getSupportFragmentManager();
		if (AuthenticatorFragment.registrationIntent(intent)) {
			// Already logged in: a registration intent simply closes the activity.
			if (RegistrationTask.userLoggedIn(this).hasVal()) {
				finish();
				return;
			} else {
				AuthenticatorFragment authFrag = (AuthenticatorFragment) fragMan.findFragmentByTag(CredentialsAdapter.tabId2FragTag(R.id.credentialsPager, CredentialsAdapter.NEW_INSTALL_POS));
				if (authFrag == null) {
					Log.e(TAG, "fragment not found: " + 1);
				} else {
					// If the fragment rejects the intent with IllegalArgumentException, the intent
					// is still stored and an error dialog is shown whose callback finishes the
					// activity.
					try {
						authFrag.onNewIntent(intent);
                        setIntent(intent);
					} catch (IllegalArgumentException e) {
                        setIntent(intent);
						Rtu.errorDialog(this, e.getMessage(), new Runnable() {
							@Override
							public void run() {
								finish();
							}
						});
					}
				}
			}
		} else if (ChangePasswordFragment.resetPasswordIntent(intent)) {
			ChangePasswordFragment passwordFrag = (ChangePasswordFragment) fragMan.findFragmentByTag(CredentialsAdapter.tabId2FragTag(R.id.credentialsPager, CredentialsAdapter.CHANGE_PASSWORD_POS));
			if (passwordFrag == null) {
				Log.e(TAG, "fragment not found: " + 1);
			} else {
				// Here the intent becomes the activity's intent only when the fragment accepts it.
				try {
					passwordFrag.onNewIntent(intent);
                    setIntent(intent);
				} catch (IllegalArgumentException e) {
					Rtu.errorDialog(this, e.getMessage(), new Runnable() {
						@Override
						public void run() {
							finish();
						}
					});
				}
			}
		} else if (DataProtectionFragment.dataProtectionIntent(intent)) {
			// A data-protection intent is not passed to the fragment; it is only stored once the
			// fragment is found. An intent matching none of the three predicates selects the
			// data-protection tab and changes nothing else.
			ViewFragment viewFrag = (ViewFragment) fragMan.findFragmentByTag(CredentialsAdapter.tabId2FragTag(R.id.credentialsPager, CredentialsAdapter.DATA_PROTECTION_POS));
			if (viewFrag == null) {
				Log.e(TAG, "fragment not found: " + 0);
			} else {
				try {
                    setIntent(intent);
				} catch (IllegalArgumentException e) {
					Rtu.errorDialog(this, e.getMessage());
					finish();
				}
			}
		}
	}

    @Override
    protected void onPause() {

        // Pairs with the registration in onResume, so tab-change broadcasts are handled only while
        // the activity is resumed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onChangeTab);
        super.onPause();
    }

    private BroadcastReceiver onChangeTab = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent i) {
			// A broadcast without TAB_POS moves the pager to position 0.
			int position = i.getIntExtra(TAB_POS, 0);
			mViewPager.setCurrentItem(position);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(CHANGE_TAB);
		LocalBroadcastManager.getInstance(this).registerReceiver(onChangeTab, filter);
	}

	@Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent");
        super.onNewIntent(intent);
		// A new intent goes straight to setupFromIntent, without the attach-count wait used on a
		// fresh start.
		setupFromIntent(intent);
	}
}
