package com.galvinor.datacapture.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galvinor.datacapture.db.DbHelper;
import com.galvinor.datacapture.host.Devices;
import com.galvinor.datacapture.host.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {
    private static final Uri PROVIDER = Uri.parse("content://com.galvinor.datacapture.provider/");
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Host.stop();
    }

    /** The splash stores the keys, the sync fills the tables, and the main screen opens behind the licence dialog. */
    private void start() throws Exception {
        Host.autoSync = true;
        Host.startServer();
        Host.startApp("kiosk-lobi", "lobi-2024");
    }

    private boolean at(double lat, double lon, int idpegawai) {
        Devices.location(lat, lon, 5);
        return Utils.isLokasiSesuai(context, idpegawai);
    }

    private void insert(String table, String json) throws Exception {
        JSONObject o = new JSONObject(json);
        ContentValues v = new ContentValues();
        for (Iterator<String> k = o.keys(); k.hasNext(); ) {
            String name = k.next();
            v.put(name, o.get(name).toString());
        }
        context.getContentResolver().insert(Uri.withAppendedPath(PROVIDER, table), v);
    }

    /** Tolerance, radius and polygon each: AttendanceTest.theGeofenceTakesTheToleranceTheRadiusOrThePolygon. */
    @Test
    public void locationCheckPassesInAnyOfTheEmployeesLocationsAndAnywhereWithoutOne() throws Exception {
        start();
        Host.autoSync = false;
        // Employee 2 holds "Kantor Pusat" (radius, after the sync) and a polygon inserted as the sync inserts it.
        insert("lokasi", "{id:2, lat:-6.2101, lon:106.8201, jaraktoleransi:'custom', radius:150, penentuanlokasi:'poligon'}");
        double[][] corners = {{-6.2095, 106.8195}, {-6.2095, 106.8207}, {-6.2107, 106.8207}, {-6.2107, 106.8195}};
        for (int i = 0; i < 4; i++) insert("lokasipoligon", "{id:" + (i + 1) + ", idlokasi:2, lat:" + corners[i][0] + ", lon:" + corners[i][1] + "}");
        insert("pegawailokasi", "{id:92, idpegawai:2, idlokasi:2}");
        assertTrue(at(-6.2005, 106.8166, 2) && at(-6.2101, 106.8201, 2));
        assertFalse(at(-6.2110, 106.8201, 2));
        assertTrue(at(-6.2110, 106.8201, 99));
    }

    @Test
    public void licenceRowsHoldTheDevcodeAndRefuseATamperedLicence() throws Exception {
        start();
        // The renewal was refused: no licence, and the splash asked with the device's code.
        String devcode = Utils.licenseGetDevcode(context);
        assertEquals("", Utils.licenseQuery(context));
        assertTrue(devcode.matches("[0-9A-F]{4}"));
        assertTrue(Host.server.requests.contains("GET /v321/mesin/renew/" + devcode + "/64"));
        Utils.licenseInsert(context, "AB12", "LISENSI-UJI");
        assertEquals("LISENSI-UJI", Utils.licenseQuery(context));
        assertEquals("AB12", Utils.licenseGetDevcode(context));
        new DbHelper(context).getWritableDatabase().execSQL("UPDATE license SET license = ?", new Object[]{"LISENSI-LAIN"});
        assertEquals("", Utils.licenseQuery(context));
        // With a licence stored the next start asks for none, and the licence check still stops it.
        Utils.licenseInsert(context, "AB12", "LISENSI-UJI");
        Host.server.requests.clear();
        Host.launchApp();
        assertFalse(Host.server.requests.stream().anyMatch(r -> r.contains("/mesin/renew/")));
        assertTrue(Host.screen().contains(context.getString(com.galvinor.datacapture.R.string.kesalahan_lisensi)));
    }

    /** Downloads that decrypt or fail their MD5 through the sync: SyncAdapterTest. */
    @Test
    public void cryptAndMd5MatchTheServersFiles() throws Exception {
        start();
        String slide = "stubs/server/data/slideshow/slide1.png";
        Cursor c = context.getContentResolver().query(Uri.withAppendedPath(PROVIDER, "slideshowimage"), null, "id = 1", null, null);
        assertTrue(c.moveToFirst());
        String checksum = c.getString(c.getColumnIndex("checksum"));
        c.close();
        // With the keys the splash stored, the app encrypts to the very file the server serves (its checksum
        // as the sync stored it), and that file decrypts to the original.
        File enc = File.createTempFile("enc", ".bin");
        assertTrue(Crypt.encryptFile(context, slide, enc.getPath()));
        assertEquals(checksum, MD5File.calculateMD5(enc));
        assertTrue(MD5File.checkMD5(checksum.toUpperCase(Locale.US), enc));
        assertFalse(MD5File.checkMD5("", enc));
        assertArrayEquals(Files.readAllBytes(new File(slide).toPath()), Crypt.decryptFile(context, enc.getPath()));
        assertNull(Crypt.decryptFile(context, slide));
        // MD5 hex keeps its leading zeros.
        Files.write(enc.toPath(), "absen693".getBytes(StandardCharsets.UTF_8));
        assertEquals("00fd0a85db29c9b44aa158a8d72a2c19", MD5File.calculateMD5(enc));
        assertFalse(MD5File.checkMD5("fd0a85db29c9b44aa158a8d72a2c19", enc));
        enc.delete();
    }

    @Test
    public void timesUseTheColumnsAndTheServersFormats() throws Exception {
        String now = Utils.getWaktu();
        long parsed = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(now).getTime();
        assertTrue(now.matches("\\d{14}") && Math.abs(parsed - System.currentTimeMillis()) < 5000);
        assertEquals(now.substring(0, 8), Utils.tglSekarang());
        // A log waits for upload once it is over two minutes old: waktu compares as text.
        Uri notsync = Uri.withAppendedPath(PROVIDER, "logabsennotsync/x");
        ContentValues log = new ContentValues();
        log.put("waktu", now);
        context.getContentResolver().insert(Uri.withAppendedPath(PROVIDER, "logabsen"), log);
        assertEquals(0, context.getContentResolver().query(notsync, null, null, null, null).getCount());
        log.put("waktu", Utils.getWaktuBeforeSec(121));
        context.getContentResolver().insert(Uri.withAppendedPath(PROVIDER, "logabsen"), log);
        assertEquals(1, context.getContentResolver().query(notsync, null, null, null, null).getCount());
        // As shown: a riwayatabsen waktu, a leave range and a shift time from the server.
        assertEquals("2 Januari 2024 08:05:09", Utils.formatWaktu(context, "20240102080509"));
        assertEquals("02 Januari 2024 - 05 Januari 2024", Utils.getTwoDate2Format("2024-01-02 - 2024-01-05"));
        assertEquals("08:00", Utils.formatTime("08:00:00"));
        assertEquals("01:02:05", Utils.sec2pretty(context, 3725));
    }
}
