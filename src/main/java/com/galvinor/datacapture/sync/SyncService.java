/*
 * Creates one SyncAdapter on the service's first creation, keeps it in a static field shared by
 * every instance in the process, and returns its binder to each client that binds.
 */
package com.galvinor.datacapture.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound by the sync framework (res/xml/syncadapter.xml); hands it the one SyncAdapter.
 */
public class SyncService extends Service {

    private static final Object lock = new Object();
    private static SyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock stops two overlapping onCreate calls from each building an adapter, and onBind
        // depends on onCreate having set it.
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
