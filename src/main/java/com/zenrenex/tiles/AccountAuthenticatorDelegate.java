package com.zenrenex.tiles;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

/**
 * Implements behaviour independent of activity specialisation: picks up the
 * authenticator response from the launching intent and reports the result
 * set by {@link #setAccountAuthenticatorResult} when {@link #finish} is called.
 */
public class AccountAuthenticatorDelegate {
	
	/**
	 * Assigned in onCreate. Reassigned to null by {@link #finish}.
	 */
	private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;
	private Bundle mResultBundle = null;

	/**
     * Set the result that is to be sent as the result of the authentication request. If
     * this is not set, then the result will be set to canceled.
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        mResultBundle = result;
    }

    /**
     * Call from the activity's onCreate. Without the response extra the field stays null and
     * finish reports nothing.
     */
    public void onCreate(Intent intent){
        mAccountAuthenticatorResponse = intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (mAccountAuthenticatorResponse != null) {
            // Tells the AccountManager caller that the request is still being handled.
            mAccountAuthenticatorResponse.onRequestContinued();
        }
    }

    /**
     * Sends the result bundle to the authenticator response if one was set,
     * otherwise reports the request as canceled.
     */
    public void finish() {
        if (mAccountAuthenticatorResponse != null) {
            // send the result bundle back if set, otherwise send an error.
            if (mResultBundle != null) {
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else {
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Cleared so the response is answered at most once, even if finish is called again.
            mAccountAuthenticatorResponse = null;
        }
    }
}
