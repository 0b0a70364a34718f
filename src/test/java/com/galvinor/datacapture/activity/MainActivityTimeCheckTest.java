/*
 * Robolectric tests that start the main screen and check how its own checks decide between the
 * in/out buttons (linearLayoutMasukKeluar) and the error panel (linearLayoutKesalahan). Each test
 * first seeds rows through the app's content provider, taking them from the server's JSON data
 * files. It then starts the app as one kiosk account and waits on Host for server requests or view
 * changes. setUp starts the server before every test, and tearDown stops Host after it.
 */
package com.galvinor.datacapture.activity;

import android.content.ContentValues;
import android.content.Context;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.db.dao.Mesin;
import com.galvinor.datacapture.db.dao.Pengaturan;
import com.galvinor.datacapture.db.dao.PengaturanServer;
import com.galvinor.datacapture.host.Host;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's own server checks, with no sync running (the host hands none on here). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTimeCheckTest {
    /**
     * Robolectric's application context, used for the content resolver writes, string lookups and
     * the location service.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Started before the app so its first requests reach the server whose request log the
        // tests read.
        Host.startServer();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** The first row of a table of the server's data, as the sync would have stored it. */
    private <T> T serverRow(String table, Class<T> type) throws Exception {
        // Reads stubs/server/data/<table>.json relative to the working directory; the file must
        // hold a JSON array, and an empty array makes get(0) throw.
        try (FileReader r = new FileReader("stubs/server/data/" + table + ".json")) {
            // Parsed twice, first to a JsonArray to pick element 0 and then that element into the
            // DAO type, so only the first row ever counts.
            return new Gson().fromJson(new Gson().fromJson(r, com.google.gson.JsonArray.class).get(0), type);
        }
    }

    private void store(String table, ContentValues cv) {
        // Writes straight through the app's content provider, bypassing the server entirely.
        context.getContentResolver().insert(Uri.parse("content://com.galvinor.datacapture.provider/" + table), cv);
    }

    private static int visibility(MainActivity main, int id) {
        // Throws a NullPointerException if the id is not in the activity's current layout.
        return main.findViewById(id).getVisibility();
    }

    @Test
    public void theFirstRunFetchesTheSettingsThenTheServerClockDecidesTheButtons() throws Exception {
        // A sync that stopped before the settings left the machine and the server settings.
        store("mesin", serverRow("mesin", Mesin.class).getContentValues());
        // No pengaturan row is stored, which the GET /v321/pengaturan assertion below depends on.
        store("pengaturanserver", serverRow("pengaturanserver", PengaturanServer.class).getContentValues());
        MainActivity main = Host.startApp("kiosk-lobi", "lobi-2024");
        // Waits up to 10000 ms; contains on the request log matches whole entries, so method,
        // version prefix and path must match exactly.
        Host.until("the server time check", 10000, () -> Host.server.requests.contains("POST /v321/etc/checktimediff"));
        // Gives the reply 500 ms to reach the views before they are read.
        Host.pass(500);
        assertTrue(Host.server.requests.contains("GET /v321/pengaturan"));
        assertEquals(View.VISIBLE, visibility(main, R.id.linearLayoutMasukKeluar));

        // The device's clock is now 7 hours off the company's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // The reload runs the checks again, this time under the new default zone.
        main.findViewById(R.id.buttonMuatUlang).performClick();
        Host.until("the clock error", 10000, () -> visibility(main, R.id.linearLayoutKesalahan) == View.VISIBLE);
        String error = ((TextView) main.findViewById(R.id.textViewKesalahan)).getText().toString();
        // Only the label, the sign, the hours and minutes and the first digit of the seconds are
        // fixed, so a few seconds of device-to-server drift still pass; the error text itself
        // becomes the failure message.
        assertTrue(error, error.contains("(" + context.getString(R.string.main_selisih_waktu) + " -07:00:0"));
        // The error hides the in/out buttons.
        assertEquals(View.GONE, visibility(main, R.id.linearLayoutMasukKeluar));
    }

    @Test
    public void gpsOffShowsItsErrorUntilALaterCheckFindsItOn() throws Exception {
        // Here the settings row is stored directly with GPS required, so the check runs from
        // stored data.
        Pengaturan settings = serverRow("pengaturan", Pengaturan.class);
        settings.gps_harus_aktif = "y";
        store("pengaturan", settings.getContentValues());
        Mesin mesin = serverRow("mesin", Mesin.class);
        // cekjamserver is "t"; the GPS error is then asserted right after startApp with no wait on
        // the server.
        mesin.cekjamserver = "t";
        store("mesin", mesin.getContentValues());
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Both providers are off on the Robolectric shadow; later only GPS is turned back on.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        MainActivity main = Host.startApp("kiosk-lobi", "lobi-2024");
        // Read with no wait, so the GPS error text must already be set when startApp returns.
        assertEquals(context.getString(R.string.main_kesalahan_gps), ((TextView) main.findViewById(R.id.textViewKesalahan)).getText().toString());
        assertEquals(View.GONE, visibility(main, R.id.linearLayoutMasukKeluar));

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The network provider stays off, so GPS alone must be enough for the check to pass.
        main.findViewById(R.id.buttonMuatUlang).performClick();
        Host.pass(500);
        assertEquals(View.VISIBLE, visibility(main, R.id.linearLayoutMasukKeluar));
        // The passing check hides the error panel as well as showing the buttons.
        assertEquals(View.GONE, visibility(main, R.id.linearLayoutKesalahan));
    }
}
