package com.galvinor.datacapture.gcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class IDListenerService extends InstanceIDListenerService {

    /**
     * Token refresh re-runs registration, with the account's access token, so the server gets the
     * new token.
     */
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.galvinor.datacapture");
        if (accounts.length > 0) intent.putExtra("accesstoken", AccountManager.get(this).peekAuthToken(accounts[0], "absen"));
        startService(intent);
    }
}
