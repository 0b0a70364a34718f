/*
 * Smoke test that opens every activity the manifest declares, except the splash and main screens,
 * over a started main screen and checks that each inflates a layout. Every launch gets one intent
 * built by extras with all the extras the screens read. Failures are collected rather than thrown,
 * so one run reports each broken screen with its exception and root cause.
 */
package com.galvinor.datacapture.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.galvinor.datacapture.db.dao.DaftarPegawai;
import com.galvinor.datacapture.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import app.model.ParcelInfo;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Host.stop();
    }

    /** Each activity of the manifest, opened over the main screen with the extras its code reads, shows its layout. */
    @Test
    public void everyScreenOpens() throws Exception {
        Host.autoSync = true;
        Host.startServer();
        Host.startApp("kiosk-lobi", "lobi-2024");
        StringBuilder failed = new StringBuilder();
        // The list comes from the package manager with GET_ACTIVITIES, so a newly declared
        // activity is covered without editing the test.
        for (ActivityInfo info : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
            // The main screen is already running underneath, and the splash is skipped with it.
            if (cls == SplashScreen.class || cls == MainActivity.class) continue;
            try {
                Intent intent = extras(new Intent(context, cls));
                // AturShift reads idpegawai as a String, so the int 1 from extras is overwritten
                // under the same key.
                if (cls == AturShift.class) intent.putExtra("idpegawai", "1");
                Activity a = Host.launch(cls, intent);
                // An empty content view is recorded as "no layout", and the loop goes on.
                if (((ViewGroup) a.findViewById(android.R.id.content)).getChildCount() == 0) failed.append(info.name).append(": no layout\n");
                Host.pass(300);
                a.onBackPressed();
                Host.pass(300);
            } catch (Throwable e) {
                // Follows getCause down to the deepest cause, so each line names both the thrown
                // error and its root.
                Throwable c = e;
                while (c.getCause() != null) c = c.getCause();
                failed.append(info.name).append(": ").append(e).append(" <- ").append(c).append('\n');
            }
        }
        // An empty string means every screen opened; otherwise the message lists one failure per
        // line.
        assertEquals("", failed.toString());
    }

    private static Intent extras(Intent i) {
        // datashift gets a one-element list holding a default ParcelInfo.
        ArrayList<ParcelInfo> shifts = new ArrayList<>(Collections.singletonList(new ParcelInfo()));
        // One set of extras for every screen, so a screen simply ignores keys it does not read;
        // filename and fileNameWithoutExt name the same file.
        return i.putExtra("task", 2).putExtra("masukkeluar", "m").putExtra("idpegawai", 1).putExtra("nama", "Andi Saputra")
                .putExtra("waktu", "20240102080000").putExtra("konfirmasi", "").putExtra("idalasanmasukkeluar", 0)
                .putExtra("alasanmasukkeluar", "").putExtra("status", 1).putExtra("filename", "tidakada.jpg")
                .putExtra("fileNameWithoutExt", "tidakada").putExtra("durasiperslide", 10).putExtra("waktuselesai", "23:59:59")
                .putExtra("pattern", "1235789").putExtra("show_troubleshooting", "yes").putExtra("idperusahaan", 1)
                .putExtra("idmesin", 1).putExtra("grantaccesskey", "x").putExtra("_id", 1L).putExtra("datashift", shifts)
                .putExtra("pegawai", new DaftarPegawai(1, "Andi Saputra", "1111", ""));
    }
}
