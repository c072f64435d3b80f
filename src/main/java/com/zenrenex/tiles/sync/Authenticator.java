/*
 * Account authenticator for Android's AccountManager. addAccount returns an intent that opens the
 * sign-in activity on a viewer page, so the account is created interactively rather than directly.
 * getAuthToken accepts only the one supported token type, and only when the account has a stored
 * password and the locally registered user yields a non-empty uuid, which becomes the token.
 * confirmCredentials and updateCredentials return null and getAuthTokenLabel returns null,
 * hasFeatures answers false for every feature, and editProperties throws.
 */
package com.zenrenex.tiles.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenrenex.serialise.ParseException;
import com.zenrenex.tiles.AuthenticatorActivity;
import com.zenrenex.tiles.AuthenticatorFragment;
import com.zenrenex.tiles.R;
import com.zenrenex.tiles.User;
import com.zenrenex.tiles.ViewFragment;
import com.zenrenex.util.Log;

class Authenticator extends AbstractAccountAuthenticator {
	// Authentication Service context
	private final Context mContext;

	private static final String TAG = "Authenticator";

	public Authenticator(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,
			String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		Log.v(TAG, "addAccount()");
		// The bundle carries this intent under KEY_INTENT, so AccountManager launches the activity
		// instead of receiving an account; the response travels with it so the activity can report
		// the outcome.
		final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
				response);
		intent.putExtra(AuthenticatorFragment.NEW_ACCOUNT, true);
		// The page URL is the viewer_url_root format string filled with a fixed query and
		// fragment.
		intent.putExtra(ViewFragment.URL_PARAM, mContext.getString(R.string.viewer_url_root, "?hide=dp_header&top=gdpr_content#gdpr"));
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options) {
		Log.v(TAG, "confirmCredentials()");
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
			String accountType) {
		Log.v(TAG, "editProperties()");
		// Editing account properties is not supported; every call throws.
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle loginOptions)
			throws NetworkErrorException {
		Log.v(TAG, "getAuthToken()");
		// If the caller requested an authToken type we don't support, then
		// return an error
		if (!authTokenType.equals(Constants.AUTHTOKEN_TYPE)) {
			final Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ERROR_MESSAGE,
					"invalid authTokenType");
			return result;
		}

		// Default error message, kept when the user is unregistered; it is replaced by
		// user_init_error when parsing the user fails, or by no_password when the account has no
		// password.
		String error_msg = mContext.getString(R.string.unrecognised_token);
		final AccountManager am = AccountManager.get(mContext);
		// The account needs a stored password; the auth token is the
		// registered user's uuid.
		final String password = am.getPassword(account);
		final Bundle result = new Bundle();
		if (password != null) {
			User user;
			// Stays null if constructing the User throws, so the emptiness check below falls
			// through to the error path.
			String authtoken = null;
			try {
				user = new User(mContext);
				authtoken = user.uuid();
			} catch (ParseException e) {
				Log.e(TAG, e);
				error_msg = mContext.getString(R.string.user_init_error);
			} catch (User.UnregisteredException e) {
				Log.e(TAG, e);
			}

			// A null or empty uuid is treated as failure. On success the bundle holds the account
			// name, the fixed account type and the token, and no error key.
			if (!TextUtils.isEmpty(authtoken)) {
				result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
				result.putString(AccountManager.KEY_ACCOUNT_TYPE,
						Constants.ACCOUNT_TYPE);
				result.putString(AccountManager.KEY_AUTHTOKEN, authtoken);
				return result;
			}
		}else{
			error_msg = mContext.getString(R.string.no_password);
		}
		// Reached when there is no password, when User construction failed, or when the uuid was
		// empty; the bundle then holds only the error message.
		result.putString(AccountManager.KEY_ERROR_MESSAGE, error_msg);
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getAuthTokenLabel(String authTokenType) {
		Log.v(TAG, "getAuthTokenLabel()");
		// null means we don't support multiple authToken types
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
			Account account, String[] features) {
		Log.v(TAG, "hasFeatures()");
		// No specific features are supported, so we always
		// return false (no) for any queries.
		final Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle loginOptions) {
		Log.v(TAG, "updateCredentials()");
		return null;
	}
}
