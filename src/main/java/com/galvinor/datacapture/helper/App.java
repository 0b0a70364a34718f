/*
 * Holds the running MainActivity and the real screen size, both set by init, for code that has no
 * Context of its own. temporaryBlockStatusBar adds a transparent overlay across the status-bar
 * strip through the application's WindowManager, and removes it two seconds later on the main
 * thread.
 */
package com.galvinor.datacapture.helper;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.galvinor.datacapture.activity.MainActivity;

public class App {
    // Read from background threads (sync, CheckHalt, warning loop).
    public static volatile MainActivity mainActivity;
    public static volatile boolean isVisible;
    /**
     * Both stay 0 until init runs; they count the full display, system bars included.
     */
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;

    public static void init(MainActivity activity) {
        mainActivity = activity;
        // Real size, since the app runs immersive and full screen.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        SCREEN_WIDTH = metrics.widthPixels;
        SCREEN_HEIGHT = metrics.heightPixels;
    }

    /**
     * Kiosk measure: covers the status-bar strip with an overlay for two seconds so the
     * notification shade can't be pulled down. Needs the overlay permission; otherwise does nothing.
     */
    public static void temporaryBlockStatusBar() {
        // Read once into a local, so a change from another thread can't turn it null between the
        // check and its use.
        MainActivity activity = mainActivity;
        if (activity == null)
            return;
        try {
            Context context = activity.getApplicationContext();
            // From Android M the overlay permission is granted at runtime, so it is checked here;
            // earlier versions grant it at install.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context))
                return;
            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            // The system's own status-bar height when that resource exists, else 25 dp; at density
            // 2.0 that is 50 pixels.
            int height = id > 0 ? context.getResources().getDimensionPixelSize(id)
                    : (int) (25 * context.getResources().getDisplayMetrics().density);
            // Overlays must use TYPE_APPLICATION_OVERLAY from Android O, and older versions take
            // the system-error type. Not focusable, so input still goes to the app; laid out in
            // screen coordinates, so it can sit over the status bar.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, height,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSPARENT);
            params.gravity = Gravity.TOP;
            final View blocker = new View(context);
            windowManager.addView(blocker, params);
            // Removal is posted on the main looper after 2000 ms; a view that is already gone
            // throws there, and that is ignored.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        windowManager.removeView(blocker);
                    } catch (Exception e) {
                    }
                }
            }, 2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
