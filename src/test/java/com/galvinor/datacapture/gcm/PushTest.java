/*
 * Checks GCM handling after a full start with Host.autoSync on. The start registers the instance
 * token with the server for machine 1 and subscribes it to topic mesin_1. A token-refresh intent
 * to IDListenerService registers the token again. A sync push to MessagePushReceiver is ignored
 * when its sender is "1", this machine. From another sender it runs a sync, seen in the lastsync
 * and pegawai/frommesin requests.
 */
package com.galvinor.datacapture.gcm;

import android.content.Context;
import android.content.Intent;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.host.Host;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        Host.autoSync = true;
        Host.startApp("kiosk-lobi", "lobi-2024");
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void theStartRegistersTheGcmIdAndATokenRefreshRegistersItAgain() throws Exception {
        Host.until("the registration", 10000, () -> Host.server.gcmIds.containsKey(1));
        // Fetches the instance token for the app's sender id, to compare with what the server
        // received.
        String gcmid = InstanceID.getInstance(context).getToken(context.getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        assertEquals(gcmid, Host.server.gcmIds.get(1));
        assertTrue(GcmPubSub.getInstance(context).getTopics(gcmid).contains("/topics/mesin_1"));

        // The push service tells the app that its token must be sent again.
        Host.server.gcmIds.clear();
        context.startService(new Intent("com.google.android.gms.iid.InstanceID").setClass(context, IDListenerService.class));
        Host.until("the registration again", 10000, () -> Host.server.gcmIds.containsKey(1));
        assertEquals(gcmid, Host.server.gcmIds.get(1));
    }

    /**
     * Delivers a GCM RECEIVE intent straight to the receiver service, with cmd "sync" and the
     * given sender.
     */
    private void push(String sender) {
        context.startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(context, MessagePushReceiver.class)
                .putExtra("cmd", "sync").putExtra("sender", sender));
    }

    @Test
    public void aSyncPushedByAnotherMachineRunsAndOneByThisMachineDoesNot() {
        Host.server.requests.clear();
        push("1");
        // A fixed one-second wait, since nothing signals that a push was ignored.
        Host.pass(1000);
        assertFalse(Host.server.requests.contains("GET /v321/pegawai/frommesin"));

        push("2");
        // The wait ends on the lastsync request, and by then the employee fetch must already be
        // logged.
        Host.until("the pushed sync", 30000, () -> Host.server.requests.contains("GET /v321/cmd/lastsync"));
        assertTrue(Host.server.requests.contains("GET /v321/pegawai/frommesin"));
    }
}
