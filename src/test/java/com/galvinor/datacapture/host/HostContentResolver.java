package com.galvinor.datacapture.host;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/** Keeps each requested sync with its extras, for the host to hand to the app's sync service. */
@Implements(ContentResolver.class)
public class HostContentResolver extends ShadowContentResolver {
    public static final List<Bundle> requested = new ArrayList<>();

    @Implementation
    protected static void requestSync(Account account, String authority, Bundle extras) {
        ShadowContentResolver.requestSync(account, authority, extras);
        synchronized (requested) {
            requested.add(new Bundle(extras));
        }
    }
}
