package com.galvinor.datacapture.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galvinor.datacapture.activity.MainActivity;
import com.galvinor.datacapture.activity.SplashScreen;
import com.galvinor.datacapture.R;
import com.galvinor.datacapture.authentication.LoginActivity;
import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.helper.IsolatedService;
import com.galvinor.datacapture.helper.Utils;
import com.squareup.picasso.Picasso;
import com.galvinor.datacapture.sync.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.keystore.KeyStorage;
import server.Server;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run or a test, which Robolectric does not do by itself: the backend stand-in,
 * granting what the app asks as a user would, the activity stack (started activities, results,
 * finishing), started and bound services, and requested syncs handed to the app's sync service; the
 * accounts are HostAccountManager's. Prints what each screen shows when {@link #verbose} is set.
 */
public class Host {
    public static final String TYPE = "com.galvinor.datacapture";
    public static final String AUTHORITY = "com.galvinor.datacapture.provider";
    public static final String ABSENSI = "/data/data/com.galvinor.datacapture/.absensi";
    private static final TimeZone ZONE = TimeZone.getDefault();

    public static boolean verbose;
    public static boolean autoSync;
    public static Server server;
    public static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static ShadowActivity.PermissionsRequest lastGranted;
    private static String lastShown = "";
    private static int toastsShown;
    private static boolean syncing;

    /** A new device: the app's files are empty and its clock is in the company's zone (the server's
     *  settings say utc +07:00; -Ddevice.timezone for another). Then the backend stand-in. */
    public static Server startServer() throws Exception {
        Utils.deleteRecursive(new File(ABSENSI));
        TimeZone.setDefault(TimeZone.getTimeZone(System.getProperty("device.timezone", "GMT+07:00")));
        server = Server.start(0, new File("stubs/server/data"), Files.createTempDirectory("server").toFile());
        System.setProperty("server.url", "http://127.0.0.1:" + server.port());
        return server;
    }

    public static void stop() {
        if (server != null) server.stop();
        server = null;
        System.clearProperty("server.url");
        // The next run or test starts like a new process.
        App.mainActivity = null;
        App.isVisible = false;
        autoSync = false;
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        ReflectionHelpers.setStaticField(SyncService.class, "syncAdapter", null);
        for (int i = stack.size() - 1; i >= 0; i--) if (!stack.get(i).get().isDestroyed()) stack.get(i).pause().stop().destroy();
        stack.clear();
        HostContentResolver.requested.clear();
        Utils.deleteRecursive(new File(ABSENSI));
        TimeZone.setDefault(ZONE);
        lastGranted = null;
        lastShown = "";
        toastsShown = 0;
    }

    /** A ready account of the machine: the login screen that the app's authenticator answers with
     *  (as the device's account settings would open it), signed in with the machine's login. */
    public static void signIn(String username, String password) throws Exception {
        Bundle b = AccountManager.get(RuntimeEnvironment.getApplication()).addAccount(TYPE, "absen", null, null, null, null, null).getResult();
        launch(LoginActivity.class, (Intent) b.getParcelable(AccountManager.KEY_INTENT));
        logIn(username, password);
        until("the account", 30000, () -> top() == null);
    }

    /** On the login screen the app's authenticator opened: a machine's login typed in and sent. */
    public static void logIn(String username, String password) {
        until("the login screen", 30000, () -> top() instanceof LoginActivity);
        ((EditText) top().findViewById(R.id.username)).setText(username);
        ((EditText) top().findViewById(R.id.password)).setText(password);
        click(R.id.buttonAttach);
    }

    /** The isolated service the splash binds, as the system would bind it. */
    public static void serveIsolatedService() {
        IBinder binder = Robolectric.buildService(IsolatedService.class).create().get().onBind(new Intent());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), IsolatedService.class), binder);
    }

    /** The app from its icon on a new device, signed in on its login screen, to the main screen, past its first sync when syncs run. */
    public static MainActivity startApp(String username, String password) throws Exception {
        serveIsolatedService();
        launch(SplashScreen.class, new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class));
        logIn(username, password);
        until("the main screen", 30000, () -> top() instanceof MainActivity);
        if (autoSync) until("the first sync", 30000, () -> server.requests.contains("GET /v321/cmd/lastsync"));
        pass(1000);
        return (MainActivity) top();
    }

    /** The app's icon tapped: the splash, until it opens a new main screen. */
    public static void launchApp() {
        Activity before = top();
        launch(SplashScreen.class, new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class));
        until("the main screen", 30000, () -> top() instanceof MainActivity && top() != before);
    }

    /** The intent with which the splash opens the main screen (main), after it stored the machine's keys. */
    public static Intent mainIntent(Class<? extends MainActivity> main) {
        Context c = RuntimeEnvironment.getApplication();
        KeyStorage.saveKeys(c, "kiosk-iv-000001a", "Kunci-Rahasia-16");
        Account account = AccountManager.get(c).getAccountsByType(TYPE)[0];
        return new Intent(c, main).putExtra("username", account.name).putExtra("accesstoken", AccountManager.get(c).peekAuthToken(account, "absen"));
    }

    /** Taps the view of the top screen and lets the tap's time pass. */
    public static void click(int id) {
        top().findViewById(id).performClick();
        pass(600);
    }

    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        Activity previous = top();
        if (previous != null) stack.get(stack.size() - 1).pause();
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        stack.add(c);
        if (verbose) System.out.println("-> " + cls.getSimpleName());
        c.create().start().postCreate(null).resume().postResume().visible().windowFocusChanged(true);
        if (previous != null && !previous.isDestroyed()) {
            for (ActivityController<? extends Activity> p : stack) if (p.get() == previous) p.stop();
        }
        return c.get();
    }

    /** Lets the given time pass, in steps, doing the host's part after each. */
    public static void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step(50);
        } while (System.currentTimeMillis() < end);
    }

    /** Passes time until the condition holds, failing after the timeout. */
    public static void until(String what, long timeoutMillis, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            step(50);
        }
    }

    private static void step(long millis) {
        try {
            Thread.sleep(millis / 2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        grantRequestedPermissions();
        followStartedActivities();
        startServices();
        closeFinished();
        if (autoSync) runSyncs();
        if (verbose) show(false);
    }

    private static void grantRequestedPermissions() {
        Activity a = top();
        if (a == null) return;
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        if (r == null || r == lastGranted) return;
        lastGranted = r;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
        if (verbose) System.out.println("   (granted " + String.join(", ", r.requestedPermissions) + ")");
        int[] granted = new int[r.requestedPermissions.length];
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, granted);
    }

    private static void followStartedActivities() {
        Activity a = top();
        if (a == null) return;
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        if (started == null) return;
        Intent intent = started.intent;
        if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
            ShadowSettings.setCanDrawOverlays(true);
            if (verbose) System.out.println("   (overlay permission granted)");
            shadowOf(a).callOnActivityResult(started.requestCode, Activity.RESULT_OK, null);
            return;
        }
        if (intent.getComponent() == null) return;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (int i = stack.size() - 1; i >= 0; i--) {
                    if (stack.get(i).get().getClass() == cls) {
                        while (stack.size() > i) stack.remove(stack.size() - 1).pause().stop().destroy();
                        break;
                    }
                }
            }
            if (top() != null && top().getClass() == cls && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                stack.get(stack.size() - 1).newIntent(intent);
                return;
            }
            Activity child = launch(cls, intent);
            pending.put(child, new Object[]{a, intent, started.requestCode});
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static final java.util.Map<Activity, Object[]> pending = new java.util.HashMap<>();

    private static void closeFinished() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            Activity a = c.get();
            if (!a.isFinishing() && !a.isDestroyed()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (!a.isDestroyed()) (wasTop ? c.pause().stop() : c).destroy();
            Object[] parent = pending.remove(a);
            if (wasTop && !stack.isEmpty()) {
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                if (verbose) System.out.println("<- " + below.get().getClass().getSimpleName());
                if (parent != null && parent[0] == below.get() && (int) parent[2] >= 0) {
                    shadowOf(below.get()).callOnActivityResult((int) parent[2], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                }
                below.restart().resume().postResume().windowFocusChanged(true);
            }
        }
    }

    private static void startServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Hands each requested sync, with its extras, to the app's sync service, as the framework would. */
    public static void runSyncs() {
        if (syncing) return;
        syncing = true;
        try {
            while (true) {
                Bundle extras;
                synchronized (HostContentResolver.requested) {
                    if (HostContentResolver.requested.isEmpty()) return;
                    extras = HostContentResolver.requested.remove(0);
                }
                sync(extras);
            }
        } finally {
            syncing = false;
        }
    }

    private static void sync(Bundle extras) {
        Account[] accounts = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(TYPE);
        if (accounts.length == 0) return;
        IBinder binder = Robolectric.buildService(SyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter"));
        final CountDownLatch done = new CountDownLatch(1);
        try {
            // The call comes from the system's sync manager, which the host stands in for.
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
                public void sendHeartbeat() {}
                public void onFinished(SyncResult result) { done.countDown(); }
            }, AUTHORITY, accounts[0], extras);
            ShadowBinder.reset();
            long end = System.currentTimeMillis() + 60000;
            while (!done.await(20, TimeUnit.MILLISECONDS)) {
                if (System.currentTimeMillis() > end) throw new AssertionError("sync did not finish");
                shadowOf(Looper.getMainLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Requests a sync with these extras as the app does, then runs what was requested. */
    public static void requestAndRunSync(Bundle extras) {
        ContentResolver.requestSync(AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(TYPE)[0], AUTHORITY, extras);
        runSyncs();
    }

    /** The visible texts of the top screen, its open dialogs and the newest toast. */
    public static String screen() {
        StringBuilder b = new StringBuilder();
        Activity a = top();
        if (a != null) {
            b.append("[").append(a.getClass().getSimpleName()).append("]");
            texts(a.getWindow().getDecorView(), b);
        }
        for (Dialog d : dialogs()) {
            b.append("\n  [dialog]");
            texts(d.getWindow().getDecorView(), b);
        }
        return b.toString();
    }

    /** The dialogs showing on the top screen, newest last. */
    public static List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            if (d.isShowing() && d.getWindow() != null && c == top()) shown.add(d);
        }
        return shown;
    }

    public static String toasts() {
        if (ShadowToast.shownToastCount() == toastsShown) return "";
        toastsShown = ShadowToast.shownToastCount();
        return "  [toast] " + ShadowToast.getTextOfLatestToast() + "\n";
    }

    private static void texts(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // An empty field shows its hint.
            if (t.length() == 0 && v instanceof EditText && ((TextView) v).getHint() != null) t = "(" + ((TextView) v).getHint() + ")";
            if (t != null && t.toString().trim().length() > 0) b.append("\n  ").append(t.toString().trim().replace('\n', ' '));
            if (((TextView) v).getError() != null) b.append("  ! ").append(((TextView) v).getError());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), b);
        }
    }

    /** Prints the screen when it changed in more than its clock, or always when asked. */
    public static void show(boolean always) {
        String s = screen();
        String key = s.replaceAll("\\d", "#");
        String t = toasts();
        if (!t.isEmpty()) System.out.print(t);
        if (always || !key.equals(lastShown)) {
            System.out.println(s);
            lastShown = key;
        }
    }
}
