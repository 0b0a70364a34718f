package com.galvinor.datacapture;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.galvinor.datacapture.activity.SplashScreen;
import com.galvinor.datacapture.gcm.MessagePushReceiver;
import com.galvinor.datacapture.host.Devices;
import com.galvinor.datacapture.host.Gestures;
import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.host.Host;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start (README): the backend stand-in, then the app from SplashScreen under Robolectric on a new
 * device (so it begins at the login screen), with the host doing only its part, printing what each screen shows and which screen comes next. What the user
 * then does comes from -Drun.steps="step; step" or a file -Drun.script=path, one step a line:
 * click ID (a view by its id name, on the top screen or its dialog), text ID TEXT, keys TEXT (typed on a
 * keyboard, e.g. an RFID reader), location LAT LON [ACCURACY], camera IMAGE [COUNT] (preview frames made from an
 * image file or test resource, one every 100 ms), nfc HEXID (a tag), bluetooth LINE (the Bluetooth RFID reader),
 * item LIST PATH (a finger's tap on a list's row by position, or on positions or a view id name in it, e.g.
 * "item list_pegawai 0 foto"),
 * touch (the middle of the screen), pull ID (a finger dragged down the view), pattern CELLS (drawn on the lock
 * pattern, cells 1-9 row by row), server TABLE JSON|FIELD=VALUE (the company's admin replaces a table of the
 * server's data or sets a field in its rows), launch (the app's icon tapped), map (the main screen's map),
 * push SENDER (the push service delivers cmd "sync" that machine SENDER asked for),
 * back, wait MILLIS, show, received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        Host.verbose = true;
        Host.autoSync = true;
        Host.startServer();
        Devices.kiosk();
        try {
            Host.serveIsolatedService();
            Host.launch(SplashScreen.class, new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class));
            Host.pass(3000);
            Host.show(true);
            for (String step : steps()) {
                System.out.println("> " + step);
                run(step.split("\\s+", 3));
                // A second after its last screen goes, the app ends its process (MainActivity.exitApp);
                // the run ends here instead.
                for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end && Host.top() != null; ) Host.pass(50);
                if (Host.top() == null) {
                    System.out.println("(no screen is left: the app has closed)");
                    break;
                }
            }
        } finally {
            Host.stop();
        }
    }

    private static List<String> steps() throws Exception {
        List<String> steps = new ArrayList<>();
        String script = System.getProperty("run.script");
        if (script != null) steps.addAll(Files.readAllLines(Paths.get(script)));
        String inline = System.getProperty("run.steps");
        if (inline != null) steps.addAll(Arrays.asList(inline.split(";")));
        steps.removeIf(s -> s.trim().isEmpty() || s.trim().startsWith("#"));
        steps.replaceAll(String::trim);
        return steps;
    }

    private static void run(String[] s) throws Exception {
        Activity a = Host.top();
        switch (s[0]) {
            case "click": view(s[1]).performClick(); break;
            case "text": ((EditText) view(s[1])).setText(s[2]); break;
            case "keys":
                for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(s[1].toCharArray())) {
                    a.dispatchKeyEvent(e);
                }
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                break;
            case "location": {
                String[] v = (s[1] + " " + (s.length > 2 ? s[2] : "")).trim().split("\\s+");
                Devices.location(Double.parseDouble(v[0]), Double.parseDouble(v[1]), v.length > 2 ? Float.parseFloat(v[2]) : 5f);
                break;
            }
            case "camera": Devices.camera(Devices.image(s[1]), s.length > 2 ? Integer.parseInt(s[2]) : 30); break;
            case "nfc": Devices.nfc(s[1]); break;
            case "bluetooth": Devices.bluetooth(s[1]); break;
            case "item": Gestures.tap(view(s[1]), s.length > 2 ? s[2] : ""); break;
            case "touch": Gestures.touch(a); break;
            case "pull": Gestures.pull(view(s[1])); break;
            case "pattern": Gestures.pattern(view("patternView"), s[1]); break;
            case "server": Host.server.put(s[1], s[2]); break;
            case "launch": Host.launch(SplashScreen.class, new Intent(a, SplashScreen.class)); break;
            case "map": {
                // The main screen's map draws nothing here: what it would show, its style and markers.
                GoogleMap map = App.mainActivity.googleMap;
                Object style = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "style"), "json");
                for (String name : new String[]{"mapstyle_malam", "mapstyle_sore", "mapstyle_normal"}) {
                    int raw = a.getResources().getIdentifier(name, "raw", a.getPackageName());
                    if (new String(a.getResources().openRawResource(raw).readAllBytes()).equals(style)) System.out.println("  [map] style " + name);
                }
                for (Marker m : map.getMarkers()) System.out.println("  [map] marker " + (m.getTitle() == null ? "(this machine)" : m.getTitle()));
                break;
            }
            case "push":
                a.startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(a, MessagePushReceiver.class)
                        .putExtra("cmd", "sync").putExtra("sender", s[1]));
                break;
            case "back": a.onBackPressed(); break;
            case "wait": Host.pass(Long.parseLong(s[1])); break;
            case "show": Host.show(true); break;
            case "received":
                System.out.println("  [server] attendance logs: " + Host.server.logAbsen);
                System.out.println("  [server] face samples: " + Host.server.faceSamples.size() + ", error logs: " + Host.server.errorLogs.size());
                break;
            default: throw new IllegalArgumentException("unknown step: " + String.join(" ", s));
        }
    }

    /** A view by its id name: in the newest showing dialog first, else on the top screen. */
    static View view(String idName) {
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", "com.galvinor.datacapture");
        View v = null;
        for (Dialog d : Host.dialogs()) if (d.findViewById(id) != null) v = d.findViewById(id);
        if (v == null) v = Host.top().findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on " + Host.top().getClass().getSimpleName());
        return v;
    }
}
