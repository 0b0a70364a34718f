package com.galvinor.datacapture.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.inheriten._Camera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The devices' part of a run or a test: the camera's surface and its preview frames made from an
 * image, a GPS fix, an NFC tag held to the reader, lines from the Bluetooth RFID reader and what the Bluetooth
 * lock received.
 */
public class Devices {
    /** An image from a file, or from the test resources when the path is not a file. */
    public static Bitmap image(String path) throws Exception {
        java.io.File f = new java.io.File(path);
        try (InputStream in = f.isFile() ? new java.io.FileInputStream(f) : Devices.class.getResourceAsStream("/" + path)) {
            if (in == null) throw new IllegalArgumentException("no image " + path);
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Gives up to count preview frames of the image to the camera the top screen opened, one every 100 ms,
     * while that screen stays on top.
     */
    public static void camera(Bitmap image, int count) {
        Activity screen = Host.top();
        for (int i = 0; i < count && Host.top() == screen; i++) {
            _Camera view = find(Host.top() == null ? null : Host.top().getWindow().getDecorView());
            Camera camera = view == null ? null : ReflectionHelpers.getField(view, "mCamera");
            if (view != null && camera == null && view.getParent() != null) {
                // The system makes the surface: the view opens and sets up its camera.
                SurfaceHolder holder = view.getHolder();
                view.surfaceCreated(holder);
                view.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                camera = ReflectionHelpers.getField(view, "mCamera");
            }
            if (camera != null) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                shadowOf(camera).invokePreviewCallback(frame(image, size.width, size.height, "belakang".equalsIgnoreCase(view.kamera_digunakan)));
            }
            Host.pass(100);
        }
    }

    private static _Camera find(View v) {
        if (v instanceof _Camera) return (_Camera) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                _Camera c = find(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        }
        return null;
    }

    /**
     * The NV21 frame a portrait device's sensor gives of the upright image, scaled to the preview size:
     * the turn and mirror that the app's mirror and quarter turn undo (front: the transpose).
     */
    static byte[] frame(Bitmap image, int w, int h, boolean rear) {
        int iw = image.getWidth(), ih = image.getHeight();
        int[] px = new int[iw * ih];
        image.getPixels(px, 0, iw, 0, 0, iw, ih);
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Frame (x, y) shows the upright h x w picture at (ux, uy).
                int ux = rear ? h - 1 - y : y, uy = rear ? w - 1 - x : x;
                int p = px[Math.min(ih - 1, uy * ih / w) * iw + Math.min(iw - 1, ux * iw / h)];
                int r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
                nv21[y * w + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    int o = w * h + y / 2 * w + x;
                    nv21[o] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[o + 1] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /** The kiosk's touch screen (in touch mode), NFC reader, Bluetooth and speaker, before its screens open. */
    public static void kiosk() {
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** A GPS fix at this place, accurate to so many metres. */
    public static void location(double lat, double lon, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        Host.pass(200);
    }

    /** A tag with this id (hex) held to the reader: the system sends it to the screen's foreground dispatch. */
    public static void nfc(String hex) throws Exception {
        Activity a = Host.top();
        byte[] id = new byte[hex.length() / 2];
        for (int i = 0; i < id.length; i++) id[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        Intent tag = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(a);
        if (adapter == null || shadowOf(adapter).getIntent() == null) throw new IllegalStateException("no foreground dispatch on " + a.getClass().getSimpleName());
        // The system pauses the screen, delivers the tag and resumes it.
        ActivityController<? extends Activity> c = Host.stack.get(Host.stack.size() - 1);
        c.pause();
        shadowOf(adapter).getIntent().send(a, 0, tag);
        Host.pass(100);
        if (Host.top() == a && !a.isFinishing()) c.resume();
    }

    /** A line the Bluetooth RFID reader sends. */
    public static void bluetooth(String line) throws Exception {
        OutputStream feeder = shadowOf((android.bluetooth.BluetoothSocket) ReflectionHelpers.getField(App.mainActivity.rfidDevice, "socket")).getInputStreamFeeder();
        feeder.write((line + "\n").getBytes("US-ASCII"));
        feeder.flush();
    }

    /** What the Bluetooth lock received so far, pings included. */
    public static String lockReceived() throws Exception {
        InputStream sink = shadowOf((android.bluetooth.BluetoothSocket) ReflectionHelpers.getField(App.mainActivity.lockDevice, "socket")).getOutputStreamSink();
        byte[] b = new byte[sink.available()];
        sink.read(b);
        return new String(b, "US-ASCII");
    }
}
