/*
 * Robolectric tests that drive the attendance app screen by screen, from identifying the employee
 * through face capture, upload and geofence checks. setUp loads three face images, starts the
 * host's server, sets up the kiosk device and turns automatic sync on. Each test first edits
 * server tables with serve, so that the first sync in start brings those settings, and then
 * navigates with the helpers, which click on the top screen and wait for the next screen. Results
 * are checked in two places: rows read back through the app's content provider, and what
 * Host.server recorded as uploaded. tearDown disconnects the main screen's readers before the host
 * stops.
 */
package com.galvinor.datacapture.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.host.Devices;
import com.galvinor.datacapture.host.Gestures;
import com.galvinor.datacapture.host.Host;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static com.galvinor.datacapture.host.Host.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Identifying the employee, attendance by face, automatic recognition, wrong location and enrolment. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * andi is the face enrolled in most tests. lain is a face the tests expect to fail against it,
     * and andiEkspresi is one they expect to land between the thresholds, or to pass the
     * expression check.
     */
    private Bitmap andi, lain, andiEkspresi;

    @Before
    public void setUp() throws Exception {
        andi = Devices.image("wajah/andi.png");
        lain = Devices.image("wajah/lain.png");
        andiEkspresi = Devices.image("wajah/andi-ekspresi.png");
        Host.startServer();
        Devices.kiosk();
        // With automatic sync on, syncs run by themselves. Tests that must see rows before their
        // upload turn it off and call Host.runSyncs themselves.
        Host.autoSync = true;
    }

    @After
    public void tearDown() {
        // This runs only when a main screen was created. Its RFID and lock connections are closed
        // before the host stops.
        if (App.mainActivity != null) {
            App.mainActivity.rfidDevice.disconnect();
            App.mainActivity.lockDevice.disconnect();
        }
        Host.stop();
    }

    /** The company changes a table at the server (each row by edit); the next sync brings it. */
    private static void serve(String table, Consumer<JsonObject> edit) throws Exception {
        // Reads the table's JSON array from stubs/server/data, relative to the working directory,
        // and applies edit to every row. The edited array then replaces the server's table. For
        // example, serve("mesin", o -> o.addProperty("cekjamserver", "t")) sets that field in each
        // machine row.
        JsonArray rows = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/server/data/" + table + ".json")), "UTF-8")).getAsJsonArray();
        for (JsonElement e : rows) edit.accept(e.getAsJsonObject());
        Host.server.put(table, rows.toString());
    }

    /** The main screen as the splash opens it (keys stored, the device's account), synced, at Andi's location. */
    private void start() throws Exception {
        // Signs in with the kiosk account and opens the main screen. The 2.5 s pass gives the
        // first sync time to bring the served tables.
        Host.signIn("kiosk-lobi", "lobi-2024");
        Host.launch(MainActivity.class, Host.mainIntent(MainActivity.class));
        Host.pass(2500);
        // A fix with 5 m accuracy at a point from which the tests reach ProfilPegawai without a
        // wrong-location screen.
        Devices.location(-6.2, 106.8166, 5);
    }

    private static View view(int id) {
        // Searches only the top activity, never its dialogs.
        return Host.top().findViewById(id);
    }

    private static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static void keypad(String pin) {
        // Each PIN character becomes the view id named "button" plus that character. For example,
        // "1111" clicks button1 four times.
        for (char c : pin.toCharArray()) click(RuntimeEnvironment.getApplication().getResources().getIdentifier("button" + c, "id", "com.galvinor.datacapture"));
    }

    private static void until(Class<? extends Activity> screen) {
        // Polls for up to 20 s until the top activity is an instance of screen; the class's simple
        // name labels the wait.
        Host.until(screen.getSimpleName(), 20000, () -> screen.isInstance(Host.top()));
    }

    /** On GetId (once it opens), the PIN on the keypad and OK, to the next screen. */
    private static void pin(String pin, Class<? extends Activity> next) {
        // Clicks always go to the top screen, so the keypad must not be used before GetId is on
        // top.
        until(GetId.class);
        keypad(pin);
        click(R.id.button_ok);
        until(next);
    }

    private static void openEnrolment() {
        // With the default settings the enrolment button leads to GetId. With getid_opsi set to
        // "daftar" it leads to the list screen instead.
        click(R.id.toolbarOpsi);
        until(Opsi.class);
        click(R.id.buttonEnrollment);
    }

    /** Opsi, the employee by PIN, the face from camera frames, to the result. */
    private static void capture(String pin, Bitmap face) {
        openEnrolment();
        pin(pin, Enrollment.class);
        // Forty camera frames of the face are fed in while Enrollment looks for a sample.
        Devices.camera(face, 40);
        until(EnrollmentResult.class);
    }

    /** The sample captured and saved; back on the main screen. */
    private static void enrol(String pin, Bitmap face) {
        capture(pin, face);
        // Saving returns to Opsi, and one back press from there leaves the main screen on top.
        click(R.id.tombolSimpan);
        until(Opsi.class);
        Host.top().onBackPressed();
        until(MainActivity.class);
    }

    /** From the main screen's in or out button, by PIN, to the face screen. */
    private static void identifyByPin(int button, String pin) {
        click(button);
        pin(pin, ProfilPegawai.class);
        // The face check starts from the profile's verify button, so this helper needs a settings
        // row that keeps that button visible.
        click(R.id.tombolVerifikasiWajah);
        until(Identification.class);
    }

    private List<ContentValues> rows(String route) {
        List<ContentValues> l = new ArrayList<>();
        // Every row of the provider route is copied into its own ContentValues, and the cursor is
        // closed before returning. An empty route gives an empty list.
        Cursor c = context.getContentResolver().query(Uri.parse("content://com.galvinor.datacapture.provider/" + route), null, null, null, null);
        while (c.moveToNext()) {
            ContentValues v = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(c, v);
            l.add(v);
        }
        c.close();
        return l;
    }

    /** A tap on the list row showing the text, as a finger gives it. */
    private static void tapRow(int list, String label) {
        // Only rows the RecyclerView has laid out as children are searched. The child index goes
        // to Gestures.tap as the position, and the 600 ms pass lets the tap's screen change run.
        // If no row shows the label, an AssertionError is thrown.
        RecyclerView rv = (RecyclerView) view(list);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (!shows(row, label)) continue;
            Gestures.tap(rv, String.valueOf(i));
            Host.pass(600);
            return;
        }
        throw new AssertionError("no row " + label);
    }

    private static boolean shows(View v, String label) {
        // A depth-first search through nested ViewGroups; a TextView matches only when its whole
        // text equals label.
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) if (shows(((android.view.ViewGroup) v).getChildAt(i), label)) return true;
        return false;
    }

    private static Bitmap qr(String text) throws Exception {
        // The 400×400 QR matrix sits inside a white 480×640 frame at offset x 40, y 120. For
        // example, pixel (40, 120) reads m.get(0, 0) and is black when that module is set, while
        // pixel (0, 0) is always white.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        int[] px = new int[480 * 640];
        for (int y = 0; y < 640; y++)
            for (int x = 0; x < 480; x++) px[y * 480 + x] = x >= 40 && x < 440 && y >= 120 && y < 520 && m.get(x - 40, y - 120) ? 0xff000000 : 0xffffffff;
        return Bitmap.createBitmap(px, 480, 640, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void getIdFindsTheEmployeeByPinQrCodeNfcKeyboardAndBluetoothAndClosesWhenIdle() throws Exception {
        // Turns on the RFID, NFC and barcode scanners and gives the machine a Bluetooth reader
        // address, so every input way below reaches GetId.
        serve("pengaturan", o -> {
            o.addProperty("pemindai_rfid", "y");
            o.addProperty("pemindai_nfc", "y");
            o.addProperty("pemindai_barcode", "y");
        });
        serve("mesin", o -> o.addProperty("perangkat_bt_rfidnfc", "00:11:22:33:44:55"));
        start();
        openEnrolment();
        until(GetId.class);
        // PIN 9999 matches no employee, so OK keeps GetId on top with the not-found message.
        keypad("9999");
        click(R.id.button_ok);
        assertTrue(Host.top() instanceof GetId);
        assertTrue(Host.screen().contains(context.getString(R.string.getid_pegawai_tidak_ditemukan)));
        // A long press on clear empties the entry. The name for 1111 then shows on GetId before OK
        // is pressed.
        view(R.id.button_clear).performLongClick();
        keypad("1111");
        assertEquals("Andi Saputra", text(R.id.textView_nama));
        click(R.id.button_ok);
        until(Enrollment.class);
        assertEquals("Andi Saputra", text(R.id.nama));

        // Ways 0 to 3 are a QR code of "2222", an NFC tag, keyboard-wedge input and a Bluetooth
        // reader line. The tag id 04a1b2c3 appears in ways 1 and 3, and both expect Andi Saputra.
        String[] expected = {"Budi Santoso", "Andi Saputra", "Budi Santoso", "Andi Saputra"};
        for (int way = 0; way < 4; way++) {
            Host.top().onBackPressed();
            until(Opsi.class);
            click(R.id.buttonEnrollment);
            until(GetId.class);
            Host.pass(500);
            if (way == 0) Devices.camera(qr("2222"), 3);
            if (way == 1) Devices.nfc("04a1b2c3");
            if (way == 2) {
                // The newline before and after the digits brackets the input as one scan.
                for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("\n0012345678\n".toCharArray())) Host.top().dispatchKeyEvent(e);
            }
            if (way == 3) Devices.bluetooth("04a1b2c3");
            until(Enrollment.class);
            assertEquals("way " + way, expected[way], text(R.id.nama));
        }

        Host.top().onBackPressed();
        until(Opsi.class);
        click(R.id.buttonEnrollment);
        until(GetId.class);
        // With no input, GetId closes by itself and Opsi comes back within 30 s.
        Host.until("the idle screen to close", 30000, () -> Host.top() instanceof Opsi);
    }

    @Test
    public void theListFindsTheEmployeeByNameOrPin() throws Exception {
        serve("pengaturan", o -> o.addProperty("getid_opsi", "daftar"));
        start();
        openEnrolment();
        until(GetDaftarPegawai.class);
        ((GetDaftarPegawai) Host.top()).onQueryTextChange("222");
        Host.pass(600);
        assertEquals(1, ((RecyclerView) view(R.id.list_pegawai)).getAdapter().getItemCount());
        tapRow(R.id.list_pegawai, "Budi Santoso");
        until(Enrollment.class);
        assertEquals("Budi Santoso", text(R.id.nama));
    }

    @Test
    public void enrolmentSavesTheSampleThatTheSyncUploadsOnlyWhereTheMachineAllowsIt() throws Exception {
        start();
        capture("1111", andi);
        // Turning sync off before saving keeps the new sample at _sync "0" until Host.runSyncs
        // uploads it and sets it to "1".
        Host.autoSync = false;
        click(R.id.tombolSimpan);
        List<ContentValues> samples = rows("facesample");
        assertEquals(1, samples.size());
        assertEquals("0", samples.get(0).getAsString("_sync"));
        String name = samples.get(0).getAsString("filename").replace(".face", "");
        // Both the .face file and the .template file share the stored file name under
        // facesample/1.
        assertTrue(new File(Host.ABSENSI + "/facesample/1/" + name + ".face").isFile());
        assertTrue(new File(Host.ABSENSI + "/facesample/1/" + name + ".template").isFile());
        Host.runSyncs();
        assertEquals(1, Host.server.faceSamples.size());
        assertEquals("1", rows("facesample").get(0).getAsString("_sync"));

        Host.autoSync = true;
        // After ijinkanpendaftaran is set to "t" and a sync brings it, the enrolment button no
        // longer leaves Opsi.
        serve("mesin", o -> o.addProperty("ijinkanpendaftaran", "t"));
        Utils.doSync();
        Host.pass(1500);
        click(R.id.buttonEnrollment);
        assertTrue(Host.top() instanceof Opsi);
    }

    @Test
    public void attendanceInByPinAndFaceIsRecordedShownUploadedAndUnlocks() throws Exception {
        // A lock device address makes a verified entry send to the lock. lockReceived containing
        // "1" is checked after the result screen.
        serve("mesin", o -> o.addProperty("perangkat_bt_bukakunci", "00:11:22:33:44:66"));
        start();
        enrol("1111", andi);
        click(R.id.buttonMasuk);
        pin("1111", ProfilPegawai.class);
        Object player = ReflectionHelpers.getField(App.mainActivity.primarySoundPlayer, "player");
        // By the time the profile shows, the main screen's sound player has been given the file at
        // Utils.getVoicePath(1, false).
        assertEquals(DataSource.toDataSource(context, Uri.parse(Utils.getVoicePath(1, false))), shadowOf((android.media.MediaPlayer) player).getDataSource());
        click(R.id.tombolVerifikasiWajah);
        until(Identification.class);
        // Sync goes off only once Identification is open, so the new log row can be checked
        // locally before its upload.
        Host.autoSync = false;
        Devices.camera(andi, 10);
        until(IdentificationResult.class);
        assertEquals(context.getString(R.string.activity_identificationresult_sukses), text(R.id.toolbarTitle));
        List<ContentValues> logs = rows("logabsen"), history = rows("riwayatabsen");
        assertEquals(1, logs.size());
        assertEquals("m", logs.get(0).getAsString("masukkeluar"));
        assertEquals("v", logs.get(0).getAsString("status"));
        String file = logs.get(0).getAsString("filename");
        assertEquals(file, history.get(0).getAsString("filename"));
        byte[] photo = Files.readAllBytes(Paths.get(Host.ABSENSI + "/log/" + file));
        // The stored photo's first byte is not 0xff, yet Utils.getFotoRiwayatAbsen still returns a
        // photo for that file name.
        assertNotEquals((byte) 0xff, photo[0]);
        assertTrue(Utils.getFotoRiwayatAbsen(context, file) != null);
        assertTrue(Devices.lockReceived().contains("1"));
        Host.runSyncs();
        assertEquals(1, Host.server.logAbsen.size());
        assertEquals("1", Host.server.logAbsen.get(0).get("idpegawai").getAsString());
        // After the upload the local logabsen row is gone, while its riwayatabsen row stays and is
        // marked sync "1".
        assertEquals(0, rows("logabsen").size());
        assertEquals("1", rows("riwayatabsen").get(0).getAsString("sync"));
        until(MainActivity.class);
        assertEquals(1, ((android.view.ViewGroup) view(R.id.fotoRiwayatAbsen)).getChildCount());
    }

    @Test
    public void aReasonIsChosenFromThoseOfTheDirectionWhenTheSettingsAskIt() throws Exception {
        // With a reason required, the profile hides the face button. The entry direction then
        // offers one reason and the exit direction two.
        serve("pengaturan", o -> o.addProperty("absen_harus_dengan_alasan", "y"));
        start();
        // Opened with no employee, the profile closes.
        assertTrue(Host.launch(ProfilPegawai.class, new Intent(context, ProfilPegawai.class)).isFinishing());
        Host.pass(300);
        enrol("1111", andi);
        click(R.id.buttonMasuk);
        pin("1111", ProfilPegawai.class);
        assertEquals(View.GONE, view(R.id.tombolVerifikasiWajah).getVisibility());
        click(R.id.tombolLampirkanAlasan);
        until(PilihAlasan.class);
        assertEquals(1, ((RecyclerView) view(R.id.rv)).getAdapter().getItemCount());
        Host.top().onBackPressed();
        until(ProfilPegawai.class);
        Host.top().onBackPressed();
        until(MainActivity.class);

        click(R.id.buttonKeluar);
        pin("1111", ProfilPegawai.class);
        click(R.id.tombolLampirkanAlasan);
        until(PilihAlasan.class);
        assertEquals(2, ((RecyclerView) view(R.id.rv)).getAdapter().getItemCount());
        tapRow(R.id.rv, "Istirahat");
        until(Identification.class);
        Devices.camera(andi, 10);
        // Sync is still automatic here, so the test waits for the server to receive the log
        // instead of calling runSyncs.
        Host.until("the upload", 15000, () -> Host.server.logAbsen.size() == 1);
        assertEquals("k", Host.server.logAbsen.get(0).get("masukkeluar").getAsString());
        assertEquals("2", Host.server.logAbsen.get(0).get("idalasanmasukkeluar").getAsString());
        assertEquals("Istirahat", rows("riwayatabsen").get(0).getAsString("alasanmasukkeluar"));
    }

    @Test
    public void anotherFaceFailsAndOneBetweenTheThresholdsAsksForConfirmation() throws Exception {
        start();
        enrol("1111", andi);
        identifyByPin(R.id.buttonMasuk, "1111");
        // 115 frames of a different face end in the failed result, and no history row is written.
        Devices.camera(lain, 115);
        until(IdentificationResult.class);
        assertEquals(context.getString(R.string.activity_identificationresult_gagal), text(R.id.toolbarTitle));
        until(MainActivity.class);
        assertEquals(0, rows("riwayatabsen").size());

        identifyByPin(R.id.buttonMasuk, "1111");
        Devices.camera(andiEkspresi, 115);
        until(IdentificationResult.class);
        assertEquals(context.getString(R.string.activity_identificationresult_ragu), text(R.id.toolbarTitle));
        click(R.id.tombolPersetujuan);
        Host.until("the upload", 15000, () -> Host.server.logAbsen.size() == 1);
        // An uncertain match that is confirmed is uploaded with status "c" and konfirmasi "f".
        assertEquals("c", Host.server.logAbsen.get(0).get("status").getAsString());
        assertEquals("f", Host.server.logAbsen.get(0).get("konfirmasi").getAsString());
    }

    @Test
    public void aFacePhotoThatCannotBeSavedShowsTheFailure() throws Exception {
        start();
        enrol("1111", andi);
        // The folder of the attendance photos can't be made: a file stands in its place.
        assertTrue(new File(Host.ABSENSI + "/log").createNewFile());
        identifyByPin(R.id.buttonMasuk, "1111");
        Devices.camera(andi, 10);
        until(IdentificationResult.class);
        assertEquals(context.getString(R.string.activity_identificationresult_gagal), text(R.id.toolbarTitle));
        assertEquals(0, rows("logabsen").size());
    }

    @Test
    public void theLivenessStepAsksForAnExpression() throws Exception {
        // With deteksiekspresi set to "y", neutral frames keep Identification open with the
        // expression prompt visible. Only the expression frames lead to success.
        serve("mesin", o -> o.addProperty("deteksiekspresi", "y"));
        start();
        enrol("1111", andi);
        identifyByPin(R.id.buttonMasuk, "1111");
        Devices.camera(andi, 10);
        assertTrue(Host.top() instanceof Identification);
        assertEquals(View.VISIBLE, view(R.id.ekspresi).getVisibility());
        Devices.camera(andiEkspresi, 10);
        until(IdentificationResult.class);
        assertEquals(context.getString(R.string.activity_identificationresult_sukses), text(R.id.toolbarTitle));
    }

    @Test
    public void identificationRefusesWhileAutomaticTimeIsOff() throws Exception {
        // cekjamserver is set to "t". With automatic time on but automatic time zone off,
        // Identification finishes at once with the time-zone toast. With both on, it opens
        // normally.
        serve("mesin", o -> o.addProperty("cekjamserver", "t"));
        start();
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0);
        Intent intent = new Intent(context, Identification.class).putExtra("task", 2).putExtra("masukkeluar", "m").putExtra("idpegawai", 1);
        assertTrue(Host.launch(Identification.class, intent).isFinishing());
        assertEquals(context.getString(R.string.identification_auto_timezone), ShadowToast.getTextOfLatestToast());
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        assertEquals(context.getString(R.string.activity_identification), ((TextView) Host.launch(Identification.class, intent).findViewById(R.id.toolbarTitle)).getText().toString());
    }

    @Test
    public void automaticRecognitionFindsTheFaceAmongAllAndSavesWithOrWithoutAReason() throws Exception {
        // In otomatis mode the in and out buttons go straight to Identification. The camera face
        // is matched against every enrolled sample, with no PIN.
        serve("pengaturan", o -> o.addProperty("getid_opsi", "otomatis"));
        start();
        enrol("1111", andi);
        enrol("2222", lain);
        click(R.id.buttonMasuk);
        until(Identification.class);
        Devices.camera(lain, 10);
        until(PengenalanOtomatisResult.class);
        assertEquals("Budi Santoso", text(R.id.nama));
        // A second result screen opens before the first is gone: each keeps its own picture.
        Activity first = Host.top();
        // The second result screen is opened with the same intent before the first is finished.
        // Its picture must still be usable after the first screen closes.
        Host.launch(PengenalanOtomatisResult.class, first.getIntent());
        first.finish();
        Host.pass(300);
        assertFalse(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) view(R.id.bgface)).getDrawable()).getBitmap().isRecycled());
        click(R.id.tombolYesDone);
        Host.until("the upload", 15000, () -> Host.server.logAbsen.size() == 1);
        assertEquals("2", Host.server.logAbsen.get(0).get("idpegawai").getAsString());

        click(R.id.buttonKeluar);
        until(Identification.class);
        Devices.camera(andi, 10);
        until(PengenalanOtomatisResult.class);
        assertEquals("Andi Saputra", text(R.id.nama));
        click(R.id.tombolLampirkanAlasan);
        until(PilihAlasan.class);
        tapRow(R.id.rv, "Istirahat");
        Host.until("the upload", 15000, () -> Host.server.logAbsen.size() == 2);
        assertEquals("1", Host.server.logAbsen.get(1).get("idpegawai").getAsString());
        assertEquals("2", Host.server.logAbsen.get(1).get("idalasanmasukkeluar").getAsString());
    }

    @Test
    public void aWrongLocationContinuesFlaggedOrRetriesAfterALocationSync() throws Exception {
        start();
        enrol("1111", andi);
        // -6.21 lies outside the location, so the PIN leads to LokasiSalah. Continuing there
        // uploads the attendance flagged with status "c" and konfirmasi "l".
        Devices.location(-6.21, 106.8166, 5);
        click(R.id.buttonMasuk);
        pin("1111", LokasiSalah.class);
        click(R.id.tombolLanjutkan);
        until(ProfilPegawai.class);
        click(R.id.tombolVerifikasiWajah);
        until(Identification.class);
        Devices.camera(andi, 10);
        Host.until("the upload", 15000, () -> Host.server.logAbsen.size() == 1);
        assertEquals("c", Host.server.logAbsen.get(0).get("status").getAsString());
        assertEquals("l", Host.server.logAbsen.get(0).get("konfirmasi").getAsString());

        // Setting gps_perbolehkan_absen_diluar_area to "t" swaps in the screen that refuses
        // attendance outside the area.
        serve("pengaturan", o -> o.addProperty("gps_perbolehkan_absen_diluar_area", "t"));
        Utils.doSync();
        until(MainActivity.class);
        Host.pass(1500);
        click(R.id.buttonMasuk);
        pin("1111", LokasiSalahTidakBolehAbsenDiLuarArea.class);
        long lokasiSyncs = Host.server.requests.stream().filter(r -> r.endsWith("/lokasi/mesin")).count();
        // Retrying requests /lokasi/mesin again, which the request count checks. The screen stays
        // on top until the button shows again. The fix at -6.2003 is then accepted.
        click(R.id.btncobalagi);
        assertTrue(Host.top() instanceof LokasiSalahTidakBolehAbsenDiLuarArea);
        Host.until("the retry button", 10000, () -> view(R.id.btncobalagi).getVisibility() == View.VISIBLE);
        assertTrue(Host.server.requests.stream().filter(r -> r.endsWith("/lokasi/mesin")).count() > lokasiSyncs);
        Devices.location(-6.2003, 106.8166, 5);
        click(R.id.btncobalagi);
        until(ProfilPegawai.class);
        // The closed screen no longer follows the fixes.
        assertEquals(null, App.mainActivity.locationCallback);
    }

    @Test
    public void theGeofenceTakesTheToleranceTheRadiusOrThePolygon() throws Exception {
        start();
        // With the default tolerance, -6.2008 is accepted and -6.2012 is refused. A custom radius
        // of 150 then accepts -6.2012.
        Devices.location(-6.2008, 106.8166, 5);
        assertTrue(Utils.isLokasiSesuai(context, 1));
        Devices.location(-6.2012, 106.8166, 5);
        assertFalse(Utils.isLokasiSesuai(context, 1));
        Uri lokasi = Uri.parse("content://com.galvinor.datacapture.provider/lokasi/1");
        ContentValues v = new ContentValues();
        v.put("jaraktoleransi", "custom");
        v.put("radius", 150);
        context.getContentResolver().update(lokasi, v, null, null);
        assertTrue(Utils.isLokasiSesuai(context, 1));
        v.put("penentuanlokasi", "poligon");
        context.getContentResolver().update(lokasi, v, null, null);
        // In polygon mode the corners span latitudes -6.2015 to -6.2005 and longitudes 106.8160 to
        // 106.8172. So -6.2012, 106.8166 is inside, and -6.2003 is north of the edge and outside.
        double[][] corners = {{-6.2015, 106.8160}, {-6.2015, 106.8172}, {-6.2005, 106.8172}, {-6.2005, 106.8160}};
        for (int i = 0; i < 4; i++) {
            ContentValues p = new ContentValues();
            p.put("id", 10 + i);
            p.put("idlokasi", 1);
            p.put("lat", corners[i][0]);
            p.put("lon", corners[i][1]);
            context.getContentResolver().insert(Uri.parse("content://com.galvinor.datacapture.provider/lokasipoligon"), p);
        }
        assertTrue(Utils.isLokasiSesuai(context, 1));
        Devices.location(-6.2003, 106.8166, 5);
        assertFalse(Utils.isLokasiSesuai(context, 1));
    }
}
