package com.galvinor.datacapture.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.activity.LokasiSalahTidakBolehAbsenDiLuarArea;
import com.galvinor.datacapture.activity.MainActivity;
import com.galvinor.datacapture.activity.Opsi;
import com.galvinor.datacapture.authentication.MachineAuthApi;
import com.galvinor.datacapture.face._Face;
import com.galvinor.datacapture.helper.Crypt;
import com.galvinor.datacapture.helper.MD5File;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.host.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {
    /**
     * The directory where encrypted attendance photos wait for upload.
     */
    static final String LOG = Host.ABSENSI + "/log/";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before the app starts, so the app's files are cleared and the clock zone is set
        // first.
        Host.startServer();
        // Requested syncs run inside Host's steps, including the first sync that startApp waits
        // for.
        Host.autoSync = true;
    }

    @After
    public void tearDown() {
        // Resets the server, the activity stack, the pending syncs and the static state, so the
        // next test starts like a new process.
        Host.stop();
    }

    /**
     * Returns one column of every row of a provider table, as strings in cursor order, or an empty
     * list for an empty table. Tests compare it with ordered lists.
     */
    public static List<String> column(String table, String col) {
        List<String> l = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.galvinor.datacapture.provider/" + table), null, null, null, null)) {
            while (c.moveToNext()) l.add(c.getString(c.getColumnIndexOrThrow(col)));
        }
        return l;
    }

    static String md5(byte[] b) throws Exception {
        // A signum of 1 reads the digest as positive, and %032x zero-pads the result. A digest
        // whose first byte is 0x0a still gives 32 hex characters.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
    }

    /** Another machine of the company enrols a face sample, which the server then holds. */
    static int enrolAtGudang(int idpegawai, String filename, byte[] data) throws Exception {
        // The app's own MachineAuthApi attaches as the kiosk-gudang machine to get a bearer token.
        String token = MachineAuthApi.attachMachine(new JSONObject().put("username", "kiosk-gudang").put("password", "gudang-2024")).getString("accesstoken");
        // A multipart upload of the sample with its MD5. The server's JSON reply carries the new
        // idfacesample returned below.
        Request r = new Request.Builder().url(System.getProperty("server.url") + "/v321/facesample/" + idpegawai)
                .header("Authorization", "Bearer " + token)
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("facesample", filename, RequestBody.create(MediaType.parse("image/jpg"), data))
                        .addFormDataPart("checksum", md5(data)).build()).build();
        try (Response res = new OkHttpClient().newCall(r).execute()) {
            return new JSONObject(res.body().string()).getInt("idfacesample");
        }
    }

    /** An attendance stored as the identification stores it: the encrypted photo in log/, then the rows. */
    private void attend(int idpegawai, String masukkeluar, String filename) throws Exception {
        // Dated now, using Utils.getWaktu.
        attend(Utils.getWaktu(), idpegawai, masukkeluar, filename);
    }

    private void attend(String waktu, int idpegawai, String masukkeluar, String filename) throws Exception {
        File photo = File.createTempFile("foto", ".jpg");
        // The plain photo holds "foto " plus the filename, so each attendance's photo content
        // differs.
        Files.write(photo.toPath(), ("foto " + filename).getBytes());
        // The encrypted copy must land in log/ under the same filename that the rows name.
        assertTrue(Crypt.encryptFile(context, photo.getPath(), LOG + filename));
        // Status "v" is stored here and is checked in the upload later.
        assertTrue(_Face.saveFromIdentification(context, waktu, idpegawai, "Andi Saputra", masukkeluar, 0, "", "v", "", filename));
    }

    @Test
    public void theFirstSyncAtStartBringsTheServersDataIntoTheApp() throws Exception {
        byte[] sample = "sampel wajah Budi".getBytes();
        int idSample = enrolAtGudang(2, "2_100.face", sample);
        // The server advertises a newer version, which the notice checked at the end depends on.
        Host.server.release("9.9.9");
        MainActivity main = Host.startApp("kiosk-lobi", "lobi-2024");

        assertEquals(Arrays.asList("Kiosk Lobi"), column("mesin", "nama"));
        assertEquals(Arrays.asList("https://api.attendance.example/v321/etc/checktimediff"), column("pengaturanserver", "url_checktimediff"));
        assertEquals(Arrays.asList("PT Sinar Contoh"), column("pengaturan", "namaperusahaan"));
        assertEquals(Arrays.asList("Dinas luar", "Istirahat"), column("alasanmasukkeluar", "alasan"));
        assertEquals(Arrays.asList("Kantor Pusat"), column("lokasi", "nama"));
        assertEquals(Arrays.asList("Andi Saputra", "Budi Santoso"), column("pegawai", "nama"));
        assertEquals(Arrays.asList("1", "2"), column("pegawailokasi", "id"));
        assertEquals(Arrays.asList(String.valueOf(idSample)), column("facesample", "id"));
        // The downloaded sample must match the enrolled bytes exactly.
        assertArrayEquals(sample, Files.readAllBytes(new File(Utils.getFaceSamplePath(2, false), "2_100.face").toPath()));
        assertEquals(Arrays.asList("Pengumuman"), column("slideshow", "nama"));
        assertEquals(Arrays.asList("12:00:00"), column("slideshowwaktu", "waktumulai"));
        assertEquals(Arrays.asList("slide1.png", "slide2.png"), column("slideshowimage", "filename"));
        // Slideshow images are downloaded byte for byte from the server's stub data.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/slideshow/slide2.png").toPath()),
                Files.readAllBytes(new File(Host.ABSENSI + "/slideshow/slide2.png").toPath()));
        // The local voice file hashes to the checksum stored for the first employee.
        assertEquals(column("pegawai", "checksum_voice").get(0), MD5File.calculateMD5(new File(Utils.getVoicePath(1, false))));
        assertTrue(Host.server.lastSync.containsKey(1));

        // After the sync: the toolbar title, the server time check with the settings just brought,
        // the company logo, and the notice of a newer version.
        String screen = Host.screen();
        assertTrue(screen, screen.contains("PT Sinar Contoh"));
        assertTrue(Host.server.requests.contains("POST /v321/etc/checktimediff"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayoutMasukKeluar).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.logopadamesin).getVisibility());
        assertTrue(screen, screen.contains(context.getString(R.string.umum_pembaruanversi)));
    }

    @Test
    public void rowsGoneFromTheServerAreRemovedAndChangedRowsReplacedByTheirKeys() throws Exception {
        int idSample = enrolAtGudang(2, "2_200.face", "sampel Budi".getBytes());
        MainActivity main = Host.startApp("kiosk-lobi", "lobi-2024");
        File sampleFile = new File(Utils.getFaceSamplePath(2, false), "2_200.face");
        assertTrue(sampleFile.exists());

        // Budi leaves this machine's location; a reason is renamed and the other one dropped.
        Host.server.put("pegawailokasi", "[{\"id\": 1, \"idpegawai\": 1, \"idlokasi\": 1}]");
        Host.server.put("alasanmasukkeluar", "[{\"id\": 1, \"idperusahaan\": 1, \"alasan\": \"Dinas luar kota\", \"icon\": \"dinasluar\","
                + " \"tampilsaat\": \"mk\", \"terhitungkerja\": \"y\", \"urutan\": 1, \"inserted\": \"2024-03-01 08:00:00\"}]");
        // Opens the options screen from the toolbar, then starts a manual sync from its button.
        main.findViewById(R.id.toolbarOpsi).performClick();
        Host.until("the options", 5000, () -> Host.top() instanceof Opsi);
        Host.top().findViewById(R.id.buttonSync).performClick();
        // The sync is done once only one employee row remains, since only employee 1 is still
        // mapped to this location.
        Host.until("the sync", 30000, () -> column("pegawai", "id").size() == 1);
        Host.pass(500);

        assertEquals(Arrays.asList("1"), column("pegawai", "id"));
        assertEquals(Arrays.asList("1"), column("pegawailokasi", "id"));
        assertEquals(Arrays.asList("Dinas luar kota"), column("alasanmasukkeluar", "alasan"));
        // The removed employee's sample row and its file on disk both go.
        assertFalse(column("facesample", "id").contains(String.valueOf(idSample)));
        assertFalse(sampleFile.exists());
    }

    @Test
    public void downloadsThatFailTheirMd5AreNotKept() throws Exception {
        byte[] good = "sampel baik".getBytes();
        int idGood = enrolAtGudang(2, "2_301.face", good);
        int idBad = enrolAtGudang(2, "2_302.face", "sampel rusak".getBytes());
        // The server's copy of one sample is damaged after its checksum was taken.
        Files.write(new File(Host.server.workDir, "facesample/" + idBad + "-2_302.face").toPath(), "rusak".getBytes());
        File voice = new File(Utils.getVoicePath(1, true));
        // A stale local voice file whose content differs from the server's.
        Files.write(voice.toPath(), "suara lama".getBytes());

        Host.startApp("kiosk-lobi", "lobi-2024");

        // Only the sample whose download matched its MD5 is kept as a row.
        assertEquals(Arrays.asList(String.valueOf(idGood)), column("facesample", "id"));
        assertArrayEquals(good, Files.readAllBytes(new File(Utils.getFaceSamplePath(2, false), "2_301.face").toPath()));
        assertFalse(new File(Utils.getFaceSamplePath(2, false), "2_302.face").exists());
        // After the sync the voice file hashes to the stored checksum, so the stale copy was
        // replaced.
        assertEquals(column("pegawai", "checksum_voice").get(0), MD5File.calculateMD5(voice));
    }

    @Test
    public void anAttendanceIsUploadedByALogOnlySync() throws Exception {
        Host.startApp("kiosk-lobi", "lobi-2024");
        // Cleared so that the request checks below see only what follows.
        Host.server.requests.clear();
        attend(1, "m", "1_500.face");
        attend(1, "k", "1_501.face");
        // The second photo is lost before its upload: its rows go too.
        new File(LOG + "1_501.face").delete();
        // Both attendances leave logabsen: one uploaded, one dropped with its photo.
        Host.until("the upload", 30000, () -> column("logabsen", "_id").isEmpty());

        // Exactly one upload reached the server, from the attendance whose photo still existed.
        assertEquals(1, Host.server.logAbsen.size());
        JSONObject sent = new JSONObject(Host.server.logAbsen.get(0).toString());
        assertEquals("1", sent.getString("idpegawai"));
        assertEquals("m", sent.getString("masukkeluar"));
        assertEquals("v", sent.getString("status"));
        // The file the server saved hashes to the checksum the app sent with it.
        assertEquals(md5(Files.readAllBytes(new File(sent.getString("file")).toPath())), sent.getString("checksum"));
        // The uploaded photo is deleted locally.
        assertFalse(new File(LOG + "1_500.face").exists());
        // A single history row remains, marked as synced.
        assertEquals(Arrays.asList("1"), column("riwayatabsen", "sync"));
        // A log-only sync never fetches the employee list.
        assertFalse(Host.server.requests.contains("GET /v321/pegawai/frommesin"));
    }

    @Test
    public void theMainScreenCountsInWordsTheAttendanceNotSentOnlyOnceOneWaitsOverTwoMinutes() throws Exception {
        Host.startApp("kiosk-lobi", "lobi-2024");
        // Stops running syncs, so the attendances stay unsent.
        Host.autoSync = false;
        String label = context.getString(R.string.main_belum_sinkron);
        attend(1, "m", "1_700.face");
        // A fresh unsent attendance is not yet old enough for the warning.
        Utils.cekWarningBelumUpload();
        Host.pass(200);
        assertFalse(Host.screen().contains(label));
        // Dated 180 seconds back, past the two-minute mark.
        attend(Utils.getWaktuBeforeSec(180), 1, "k", "1_701.face");
        Utils.cekWarningBelumUpload();
        Host.pass(200);
        // screen() joins texts with a newline and two spaces, so this means a text "2", counting
        // both unsent rows, directly followed by the label.
        assertTrue(Host.screen().contains("2\n  " + label));
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheTimerUploadsTheLogLater() throws Exception {
        Host.startApp("kiosk-lobi", "lobi-2024");
        AccountManager am = AccountManager.get(context);
        Account account = am.getAccountsByType(Host.TYPE)[0];
        // Kept to show later that the refresh stored a different token.
        String token = am.peekAuthToken(account, "absen");
        Host.server.expireTokens();
        Host.server.requests.clear();

        attend(1, "m", "1_600.face");
        // The expired token makes the app call the refresh endpoint.
        Host.until("the refresh", 30000, () -> Host.server.requests.contains("POST /v321/auth/mesin/refresh"));
        Host.pass(500);
        assertNotEquals(token, am.peekAuthToken(account, "absen"));
        // The refresh is recorded in the app's error log.
        assertTrue(column("errorlog", "keterangan").contains("doRefreshToken()"));
        // The attendance is not uploaded during the refresh itself.
        assertTrue(Host.server.logAbsen.isEmpty());
        // The sync goes on with the new token.
        assertTrue(Host.server.requests.indexOf("GET /v321/cmd/lastsync") > Host.server.requests.indexOf("POST /v321/auth/mesin/refresh"));

        // The 60 s timer finds the log still waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // After the main looper is advanced 61 seconds, the timer's sync uploads the waiting
        // attendance.
        Host.until("the upload", 30000, () -> Host.server.logAbsen.size() == 1);
        assertTrue(column("logabsen", "_id").isEmpty());
    }

    @Test
    public void theLocationScreenSyncsOnlyTheLocations() throws Exception {
        MainActivity main = Host.startApp("kiosk-gudang", "gudang-2024");
        // The gudang machine starts with four polygon points from the stub data.
        assertEquals(Arrays.asList("1", "2", "3", "4"), column("lokasipoligon", "id"));
        // The server's polygon becomes three new points for location 2.
        Host.server.put("lokasipoligon", "[{\"id\": 5, \"idlokasi\": 2, \"lat\": -6.2, \"lon\": 106.8}, {\"id\": 6, \"idlokasi\": 2, \"lat\": -6.3, \"lon\": 106.8},"
                + " {\"id\": 7, \"idlokasi\": 2, \"lat\": -6.3, \"lon\": 106.9}]");
        Host.server.requests.clear();

        Intent intent = new Intent(main, LokasiSalahTidakBolehAbsenDiLuarArea.class).putExtra("masukkeluar", "m").putExtra("idpegawai", 3);
        // The screen is launched directly, as the app would open it for employee 3 clocking in.
        Host.launch(LokasiSalahTidakBolehAbsenDiLuarArea.class, intent);
        Host.until("the location sync", 30000, () -> column("lokasipoligon", "id").contains("7"));
        Host.pass(500);

        // Old points are removed and only the server's current ones are kept.
        assertEquals(Arrays.asList("5", "6", "7"), column("lokasipoligon", "id"));
        // Only the location endpoint is hit; no employee list and no lastsync.
        assertTrue(Host.server.requests.contains("GET /v321/pegawailokasi/frommesin"));
        assertFalse(Host.server.requests.contains("GET /v321/pegawai/frommesin"));
        assertFalse(Host.server.requests.contains("GET /v321/cmd/lastsync"));
    }

    @Test
    public void anEnrolledSampleIsUploadedAndTheOtherMachinesAreTold() throws Exception {
        Host.startApp("kiosk-lobi", "lobi-2024");
        File dir = new File(Host.ABSENSI);
        // Enrolment cache files placed before saveFromEnrollmentCache reads them.
        Files.write(new File(dir, "~sample").toPath(), "sampel baru Andi".getBytes());
        Files.write(new File(dir, "~template").toPath(), new byte[]{1, 2, 3});

        assertTrue(_Face.saveFromEnrollmentCache(context, 1, "1_700"));
        // The upload is complete once the server has broadcast it to the other machines.
        Host.until("the upload", 30000, () -> Host.server.broadcasts.size() == 1);
        Host.pass(500);

        // The newest sample the server received is the one just enrolled.
        JSONObject up = new JSONObject(Host.server.faceSamples.get(Host.server.faceSamples.size() - 1).toString());
        assertEquals("1_700.face", up.getString("filename"));
        assertEquals(md5("sampel baru Andi".getBytes()), up.getString("checksum"));
        // The local row takes the id the server assigned, and is marked synced.
        assertEquals(Arrays.asList(up.getString("id")), column("facesample", "id"));
        assertEquals(Arrays.asList("1"), column("facesample", "_sync"));
        // The broadcast names machine 1 as its sender.
        assertEquals("1", new JSONObject(Host.server.broadcasts.get(0).toString()).getString("sender"));
    }
}
