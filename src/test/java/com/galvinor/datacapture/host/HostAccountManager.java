package com.galvinor.datacapture.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.TimeUnit;

/** The device's part that Robolectric lacks: getAuthTokenByFeatures answers with the first account of
 *  the type and its stored token; with no account (no authenticator on this host) it fails. */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType,
            String[] features, Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions,
            final AccountManagerCallback<Bundle> callback, Handler handler) {
        Account[] accounts = getAccountsByType(accountType);
        if (accounts.length > 0) {
            return getAuthToken(accounts[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
        }
        final AccountManagerFuture<Bundle> failed = new AccountManagerFuture<Bundle>() {
            public boolean cancel(boolean b) { return false; }
            public boolean isCancelled() { return false; }
            public boolean isDone() { return true; }
            public Bundle getResult() throws AuthenticatorException { throw new AuthenticatorException("no account"); }
            public Bundle getResult(long t, TimeUnit u) throws AuthenticatorException { return getResult(); }
        };
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.run(failed));
        }
        return failed;
    }
}
