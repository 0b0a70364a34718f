/*
 * Walks the app under Robolectric from the info screen through the access-code keypad to the
 * error-log list. Each test runs against a test server that is started before it and stopped after
 * it, with auto sync on. It checks a too-short code, then a wrong code, then an accepted one, and
 * then checks that uploading sends the one stored log to the server.
 */
package com.galvinor.datacapture.troubleshooting;

import android.content.Context;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.activity.Informasi;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.galvinor.datacapture.host.Host.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TroubleshootingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        Host.autoSync = true;
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * 'C' maps to button_clear, 'K' maps to button_ok, and any other character c maps to button
     * plus c, so "C0K" taps clear, button0 and OK.
     */
    private void press(String keys) {
        Host.pass(600); // OK takes one tap in 500 ms
        for (char c : keys.toCharArray()) {
            String id = c == 'C' ? "button_clear" : c == 'K' ? "button_ok" : "button" + c;
            Host.top().findViewById(context.getResources().getIdentifier(id, "id", context.getPackageName())).performClick();
        }
        Host.pass(100);
    }

    private void shows(int text) {
        Host.until(context.getString(text), 5000, () -> Host.screen().contains(context.getString(text)));
    }

    @Test
    public void theServerChecksTheAccessCodeThenTheErrorLogIsUploaded() throws Exception {
        Host.startApp("kiosk-lobi", "lobi-2024");
        // Stored before the screens open so that the log list has an entry to show and upload.
        Utils.buatErrorLog("7", "1", "upload gagal", context.getContentResolver().acquireContentProviderClient(Host.AUTHORITY));
        click(R.id.toolbarOpsi);
        click(R.id.buttonInfo);
        assertTrue(Host.top() instanceof Informasi && Host.screen().contains("Kiosk Lobi"));
        click(R.id.troubleshooting);
        press("24681K");
        shows(R.string.grantaccesskey_kode_harus_6_digit);
        // The sixth digit completes a six-digit code, so the length message gives way to the
        // wrong-code one.
        press("1K");
        shows(R.string.grantaccesskey_kode_salah);
        assertTrue(Host.top() instanceof GrantAccessKey);
        press("C0K");
        Host.until("troubleshooting", 5000, () -> Host.top() instanceof Troubleshooting);
        click(R.id.button_logerror);
        assertTrue(Host.top() instanceof DaftarLogError && Host.screen().contains("upload gagal"));
        click(R.id.toolbarUpload);
        shows(R.string.proses_selesai);
        assertEquals(1, Host.server.errorLogs.size());
        assertEquals("upload gagal", Host.server.errorLogs.get(0).get("keterangan").getAsString());
    }
}
