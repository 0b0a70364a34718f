/*
 * Turns a push message whose "cmd" is "sync" into an immediate sync request for the app's account;
 * any other or missing command is ignored. The sender field is compared, as text and ignoring
 * case, with this machine's id, and a match suppresses the sync.
 */
package com.galvinor.datacapture.gcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.os.Bundle;

import com.galvinor.datacapture.db.dao.Mesin;
import com.galvinor.datacapture.helper.Utils;
import com.google.android.gms.gcm.GcmListenerService;

public class MessagePushReceiver extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String cmd = data.getString("cmd");
        String sender = data.getString("sender");
        String message = "";
        // A missing cmd becomes the empty string, which matches nothing, so equalsIgnoreCase below
        // is never called on null.
        if (cmd!=null) message = cmd;

        if (message.equalsIgnoreCase("sync")) {
            AccountManager mAccountManager = AccountManager.get(this);
            Account accounts[] = mAccountManager.getAccountsByType("com.galvinor.datacapture");
            if (accounts.length > 0) {
                Mesin mesin = Utils.getMesin(this);
                // skip syncs triggered by this machine itself
                if (sender == null || mesin == null || !sender.equalsIgnoreCase(String.valueOf(mesin.id))) {
                    Bundle settingsBundle = new Bundle();
                    // Manual makes the request ignore the auto-sync setting and backoff, and
                    // expedited puts it ahead of other pending syncs.
                    settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    settingsBundle.putBoolean("SYNC_ONLY_LOKASI", false);
                    settingsBundle.putBoolean("SYNC_ONLY_LOGABSEN", false);
                    settingsBundle.putBoolean("SYNC_BROADCAST",false);
                    // Only the first account of the type is synced.
                    ContentResolver.requestSync(accounts[0], "com.galvinor.datacapture.provider", settingsBundle);
                }
            }
        }
    }
}
