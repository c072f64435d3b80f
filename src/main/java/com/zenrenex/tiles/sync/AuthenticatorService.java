package com.zenrenex.tiles.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that the account manager binds to reach this app's Authenticator for the account type
 * com.zenrenex.tiles.
 */
public class AuthenticatorService extends Service {
    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
