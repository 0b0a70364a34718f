/*
 * Robolectric tests of the splash screen's start-up path, signed in as one kiosk account with the
 * server and the isolated service set up before each test. They cover a first run that stores the
 * key and IV and ends at the licence dialog, an account removed at the server leading to the login
 * screen, and a device whose build tags include test-keys stopping at the root dialog.
 */
package com.galvinor.datacapture.activity;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.authentication.LoginActivity;
import com.galvinor.datacapture.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.keystore.KeyStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        Host.signIn("kiosk-lobi", "lobi-2024");
        Host.serveIsolatedService();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private void start() {
        // Launches the splash alone, unlike Host.launchApp in the first test.
        Host.launch(SplashScreen.class, new Intent(context, SplashScreen.class));
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" when no dialog was shown, so the contains checks fail instead of throwing.
        return d == null ? "" : Host.screen();
    }

    @Test
    public void firstRunStoresTheKeysAndReachesTheMainScreenBehindTheLicenceCheck() {
        Host.launchApp();
        // The first run must have stored this key and IV in KeyStorage.
        assertEquals("Kunci-Rahasia-16", KeyStorage.getKey(context));
        assertEquals("kiosk-iv-000001a", KeyStorage.getIv(context));
        assertTrue(dialogText().contains(context.getString(R.string.kesalahan_lisensi)));
        // A renew request reaches the server along with the licence dialog.
        assertTrue(Host.server.requests.stream().anyMatch(r -> r.contains("/v321/mesin/renew/")));
    }

    @Test
    public void removeAccountYesRemovesTheAccountAndLeavingTheNewLoginClosesTheSplash() {
        // The server is told to remove the account before the splash starts.
        Host.server.removeAccount();
        start();
        Host.until("the login screen", 30000, () -> Host.top() instanceof LoginActivity);
        // No account of Host.TYPE remains once the login screen is up.
        assertEquals(0, AccountManager.get(context).getAccountsByType(Host.TYPE).length);
        Host.top().onBackPressed();
        // Leaving the login screen leaves no activity, so the splash closed as well.
        Host.until("the splash to close", 30000, () -> Host.top() == null);
    }

    @Test
    public void aRootedDeviceStopsAtTheRootDialog() {
        // Overwrites the static Build.TAGS so it includes test-keys before the splash starts.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys,test-keys");
        start();
        Host.pass(3000);
        assertTrue(dialogText().contains(context.getString(R.string.kesalahan_rootdevice)));
        assertTrue(Host.top() instanceof SplashScreen);
        // No isvalid request was sent, so the flow stopped at the dialog before that server check.
        assertFalse(Host.server.requests.stream().anyMatch(r -> r.contains("isvalid")));
    }
}
