package com.galvinor.datacapture.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/** What a user's finger does on a screen, as touch events: a tap, a pull down, a pattern over a 3x3 grid. */
public class Gestures {

    /** A view by its id name, or null. */
    static View find(View in, String idName) {
        return in.findViewById(RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", "com.galvinor.datacapture"));
    }

    /** An item of a list or group: child positions in turn ("0 2"), then optionally a view id name inside it. */
    public static View item(View list, String path) {
        View v = list;
        for (String p : path.trim().split("\\s+")) {
            if (p.isEmpty()) continue;
            v = p.matches("\\d+") ? ((ViewGroup) v).getChildAt(Integer.parseInt(p)) : find(v, p);
        }
        return v;
    }

    /** A finger's tap on an item of a list (see item): down and up at its centre, dispatched through the list. */
    public static void tap(View list, String path) {
        View target = item(list, path);
        int[] l = new int[2], t = new int[2];
        list.getLocationInWindow(l);
        target.getLocationInWindow(t);
        drag(list::dispatchTouchEvent, new float[][]{{t[0] - l[0] + target.getWidth() / 2f, t[1] - l[1] + target.getHeight() / 2f}});
        // A list clicks its row once the row has shown pressed for a moment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Touches the middle of the top screen and lifts. */
    public static void touch(Activity a) {
        View d = a.getWindow().getDecorView();
        drag(a::dispatchTouchEvent, new float[][]{{d.getWidth() / 2f, d.getHeight() / 2f}});
    }

    /** Drags down the view from near its top to near its bottom. */
    public static void pull(View v) {
        float[][] path = new float[11][];
        for (int i = 0; i <= 10; i++) path[i] = new float[]{v.getWidth() / 2f, 1 + i * (v.getHeight() - 2) / 10f};
        drag(v::dispatchTouchEvent, path);
        // The spinner's return animation runs as frames are drawn; its end starts the refresh.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            Object attachInfo = ReflectionHelpers.getField(v, "mAttachInfo");
            if (attachInfo != null) ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            v.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Draws a lock pattern through cells 1 to 9 (row by row) of a 3x3 grid view, e.g. "1235789". */
    public static void pattern(View v, String cells) {
        float[][] path = new float[cells.length()][];
        for (int i = 0; i < cells.length(); i++) {
            int c = cells.charAt(i) - '1';
            path[i] = new float[]{(c % 3 + 0.5f) * v.getWidth() / 3f, (c / 3 + 0.5f) * v.getHeight() / 3f};
        }
        drag(v::dispatchTouchEvent, path);
    }

    /** Down at the first point, moves through the others, up at the last. */
    private static void drag(Predicate<MotionEvent> to, float[][] path) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= path.length; i++) {
            float[] p = path[Math.min(i, path.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == path.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(down, down + i * 20, action, p[0], p[1], 0);
            to.test(e);
            e.recycle();
        }
    }
}
