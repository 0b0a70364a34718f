/*
 * Robolectric tests that drive the screens reached from the main screen's Opsi menu and its other
 * buttons, with syncing on against the server Host starts. The helpers enrol and attend seed what
 * enrolment and identification would leave: encrypted copies of one 64×64 PNG under the attendance
 * folder, then the matching _Face save call, then a wait for the sync. Tests tap through Gestures,
 * feed location fixes through Devices and read private fields with ReflectionHelpers. They then
 * check results through Host's top activity, screen text, request log and stored shift choices.
 */
package com.galvinor.datacapture.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.face._Face;
import com.galvinor.datacapture.gps.GpsUseLocation;
import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.helper.Crypt;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.host.Devices;
import com.galvinor.datacapture.host.Gestures;
import com.galvinor.datacapture.host.Host;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static com.galvinor.datacapture.host.Host.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opsi and the screens behind it, the portal and shifts, the history strip, the slideshow, maps, closing the app. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    /**
     * Attendance folder with a trailing slash, so file names can be appended directly.
     */
    static final String ABS = Host.ABSENSI + "/";
    /**
     * Every photoWidth assertion expects 64 because this PNG is what enrol and attend encrypt.
     */
    static final String PHOTO = "stubs/server/data/logo.png"; // 64 x 64
    private final Context context = RuntimeEnvironment.getApplication();

    /** The main screen, whose end of the process (exitApp calls System.exit) is counted instead of done. */
    public static class Closing extends MainActivity {
        /**
         * Static, so it counts across both launches of the closing test, which resets it to 0
         * before the first one.
         */
        static int exits;

        @Override
        public void exitApp() {
            // No super call, so exitApp only counts and the test keeps running after a close.
            exits++;
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        // Set before any app start, so the syncs that the saves request run, and enrol, attend and
        // the sync counts rely on them.
        Host.autoSync = true;
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private void start() throws Exception {
        Host.startApp("kiosk-lobi", "lobi-2024");
    }

    private static int requests(String what) {
        // Counts entries that contain the fragment anywhere, so "dashboard-mesin/" also counts
        // every day and employee path under it.
        return (int) Host.server.requests.stream().filter(r -> r.contains(what)).count();
    }

    private static int photoWidth(Activity a) {
        // Casts to BitmapDrawable, so any other drawable in the foto view makes this throw.
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.foto)).getDrawable()).getBitmap().getWidth();
    }

    /** A face sample as enrolment leaves it, then uploaded by the sync it requests. */
    private void enrol(int idpegawai) {
        // The same PNG is encrypted as both the ~sample and the ~template file, and
        // saveFromEnrollmentCache is then called on them.
        Crypt.encryptFile(context, PHOTO, ABS + "~sample");
        Crypt.encryptFile(context, PHOTO, ABS + "~template");
        // The name is the id, an underscore and System.nanoTime(), so calls within one test get
        // distinct names; for example, id 2 gives "2_" followed by the nanosecond count.
        assertTrue(_Face.saveFromEnrollmentCache(context, idpegawai, idpegawai + "_" + System.nanoTime()));
        // 1500 ms for the requested sync to upload the sample.
        Host.pass(1500);
    }

    /** An attendance as identification leaves it, then uploaded by the sync it requests. */
    private void attend(int idpegawai, String nama) {
        // Named like enrol's key but with a .face suffix, and written under log/ so f points at
        // it.
        String f = idpegawai + "_" + System.nanoTime() + ".face";
        Crypt.encryptFile(context, PHOTO, ABS + "log/" + f);
        // "Dinas luar" is the reason text the history strip test later finds on screen.
        assertTrue(_Face.saveFromIdentification(context, Utils.getWaktu(), idpegawai, nama, "m", 1, "Dinas luar", "v", "", f));
        Host.pass(1500);
    }

    /** The portal of the employee with this PIN, from the main screen's button through GetId. */
    private PortalPegawai portal(String pin) {
        click(R.id.buttonPortalPegawai);
        // Each PIN character is mapped to the view id named button<char>, so "2222" presses
        // button2 four times.
        for (char c : pin.toCharArray()) click(context.getResources().getIdentifier("button" + c, "id", context.getPackageName()));
        click(R.id.button_ok);
        // Waits for both the portal on top and its dashboard request, so the portal returned has
        // begun loading.
        Host.until("the dashboard", 10000, () -> Host.top() instanceof PortalPegawai && requests("dashboard-mesin") > 0);
        Host.pass(1500);
        return (PortalPegawai) Host.top();
    }

    @Test
    public void opsiOpensEachJobAndItsSyncButtonSyncsAndCloses() throws Exception {
        // Before the first sync has brought the machine, the information screen shows what it has.
        Host.launch(Informasi.class, new Intent(context, Informasi.class));
        // Checked before startApp, so the build stamp is read while no machine is synced.
        assertTrue(((android.widget.TextView) Host.top().findViewById(R.id.buildtimestamp)).getText().toString().startsWith("#"));
        Host.top().onBackPressed();
        Host.pass(300);
        start();
        click(R.id.toolbarOpsi);
        int[] buttons = {R.id.buttonEnrollment, R.id.buttonListEmployee, R.id.buttonLokasi, R.id.buttonInfo};
        // Parallel to buttons: index i's button must open index i's class.
        Class<?>[] opens = {GetId.class, DaftarPegawai.class, MapsActivity.class, Informasi.class};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertEquals(opens[i], Host.top().getClass());
            Host.top().onBackPressed();
            // 600 ms for the back navigation to settle before Opsi is checked on top again.
            Host.pass(600);
            assertTrue(Host.top() instanceof Opsi);
        }
        // Counted before the click, so the assertion shows that this button caused a new sync
        // whatever ran earlier.
        int syncs = requests("GET /v321/pegawai/frommesin");
        click(R.id.buttonSync);
        // Sync also closes Opsi, leaving the main screen on top.
        assertTrue(Host.top() instanceof MainActivity);
        assertTrue(requests("GET /v321/pegawai/frommesin") > syncs);
    }

    @Test
    public void employeeListSearchesByNameOrPinAndShowsTheSamples() throws Exception {
        start();
        enrol(1);
        click(R.id.toolbarOpsi);
        click(R.id.buttonListEmployee);
        // The SearchView's inner EditText, found by its appcompat library id.
        EditText search = Host.top().findViewById(android.support.v7.appcompat.R.id.search_src_text);
        // A digit string keeps Budi Santoso and drops Andi Saputra, and a lowercase name keeps
        // Andi alone, so the filter covers PIN and name regardless of case.
        search.setText("222");
        Host.pass(600);
        assertTrue(Host.screen().contains("Budi Santoso") && !Host.screen().contains("Andi Saputra"));
        search.setText("andi");
        Host.pass(600);
        assertTrue(Host.screen().contains("Andi Saputra") && !Host.screen().contains("Budi Santoso"));
        // Tapping row 0's photo opens the gallery, while tapping the row itself later opens the
        // sample list.
        Gestures.tap(Host.top().findViewById(R.id.list_pegawai), "0 foto");
        Host.pass(600);
        assertTrue(Host.top() instanceof PhotoViewGallery);
        // 64 is the width of the PNG that enrol encrypted, read back through the gallery.
        assertEquals(64, photoWidth(Host.top()));
        Host.top().onBackPressed();
        Host.pass(600);
        Gestures.tap(Host.top().findViewById(R.id.list_pegawai), "0");
        Host.pass(600);
        assertTrue(Host.top() instanceof DaftarFaceSample);
        Gestures.tap(Host.top().findViewById(R.id.gridView), "0 image");
        Host.pass(600);
        assertTrue(Host.top() instanceof PhotoView);
        assertEquals(64, photoWidth(Host.top()));
    }

    @Test
    public void portalShowsTheDayChangesDayRefreshesAndOpensThePhotoWithTheToken() throws Exception {
        start();
        enrol(2);
        attend(2, "Budi Santoso");
        // PIN 2222 leads to employee 2, who was just enrolled and given an attendance.
        PortalPegawai p = portal("2222");
        String today = Utils.tglSekarang();
        assertTrue(Host.screen().contains("Budi Santoso") && Host.screen().contains("Presensi masuk") && Host.screen().contains("Kiosk Lobi"));
        // The portal fetches an attendance thumbnail from the server.
        assertTrue(requests("GET /v321/logabsen/1/1/_thumb") > 0);
        // The day after today in the week strip (Monday first), or Monday after a Sunday.
        int next = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 6) % 7;
        Gestures.tap(p.findViewById(R.id.mc_calendar), "1 " + next);
        Host.pass(1500);
        String day = PortalPegawai.currentDate;
        assertFalse(day.equals(today));
        // Exactly one load so far for the tapped day and employee 2.
        assertEquals(1, requests("dashboard-mesin/" + day + "/2"));
        // Today's attendance is not shown on the other day.
        assertFalse(Host.screen().contains("Presensi masuk"));
        Gestures.pull(p.findViewById(R.id.swipe));
        Host.pass(1500);
        // Pull to refresh reloads the same day, so its count becomes two.
        assertEquals(2, requests("dashboard-mesin/" + day + "/2"));
        // Another day tapped while the first one still loads: that day's data follows. The first
        // load may already read the second day, so only the number of loads is certain.
        int loads = requests("dashboard-mesin/");
        // The two clicks come back to back with no pause, and (next + 1) % 7 wraps index 6 to 0.
        Gestures.item(p.findViewById(R.id.mc_calendar), "1 " + (next + 1) % 7).performClick();
        Gestures.item(p.findViewById(R.id.mc_calendar), "1 " + next).performClick();
        Host.pass(1500);
        // The portal settles on the last day clicked.
        assertEquals(day, PortalPegawai.currentDate);
        // Each click made one dashboard load, so there are exactly two more.
        assertEquals(loads + 2, requests("dashboard-mesin/"));
        // Two earlier loads of this day plus at least the last click's.
        assertTrue(requests("dashboard-mesin/" + day + "/2") >= 3);
        // Taken before the photo opens, because the end-of-test wait compares against this
        // baseline and not against zero.
        long loaders = picassoThreads();
        click(R.id.foto);
        // Picasso's own drawable: the photo came from the server, which serves it only with the token.
        Host.until("the photo", 10000, () -> Host.top() instanceof PhotoView
                && String.valueOf(((ImageView) Host.top().findViewById(R.id.foto)).getDrawable()).contains("PicassoDrawable"));
        // The photo request names the company and employee ids.
        assertTrue(Host.server.requests.contains("GET /v321/pegawai/foto/1/2"));
        // The photo's image loader ends with its screen.
        Host.top().onBackPressed();
        // Waits up to 5000 ms for the dispatcher count to fall back to the baseline.
        Host.until("the photo's loader to end", 5000, () -> picassoThreads() == loaders);
    }

    private static long picassoThreads() {
        // Scans every live thread in the JVM whose name starts with Picasso-Dispatcher.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().startsWith("Picasso-Dispatcher")).count();
    }

    @Test
    public void aShiftChoiceIsPostedForThePortalsDayAndThePortalReloads() throws Exception {
        start();
        portal("2222");
        // Before any choice, no Pagi shift shows in the portal.
        assertFalse(Host.screen().contains("Pagi"));
        click(R.id.aturshift);
        AturShift a = (AturShift) Host.top();
        // The portal passes the employee id as a String extra, "2" for PIN 2222.
        assertEquals("2", a.getIntent().getStringExtra("idpegawai"));
        // Rows 0, 1 and 1 are tapped in that order, and the server afterwards holds choice "5".
        for (String row : new String[]{"0", "1", "1"}) Gestures.tap(a.findViewById(R.id.list), row);
        click(R.id.simpan);
        Host.pass(1500);
        // Shift choices are keyed employee/date, using the day the portal shows.
        assertEquals("5", Host.server.shiftChoices.get("2/" + PortalPegawai.currentDate));
        assertTrue(Host.top() instanceof PortalPegawai);
        // The portal reloads and shows only the chosen shift.
        assertTrue(Host.screen().contains("Pagi") && !Host.screen().contains("Malam"));
    }

    @Test
    public void theHistoryStripOpensItsRowAndThePhoto() throws Exception {
        start();
        attend(1, "Andi Saputra");
        // Row 0 of the main screen's history strip is the attendance just saved.
        Gestures.tap(Host.top().findViewById(R.id.fotoRiwayatAbsen), "0");
        Host.pass(600);
        assertTrue(Host.top() instanceof RiwayatAbsen);
        // The row shows the name, the label for the "m" type and the reason given in attend.
        assertTrue(Host.screen().contains("Andi Saputra") && Host.screen().contains("Masuk") && Host.screen().contains("Dinas luar"));
        click(R.id.foto);
        assertTrue(Host.top() instanceof PhotoView);
        assertEquals(64, photoWidth(Host.top()));
    }

    @Test
    public void theSlideshowRunsInItsWindowAfterTheIdleTimeAndEndsOnTouchOrAtTheEnd() throws Exception {
        // Before any slides came, the slideshow opens with none.
        Host.launch(SlideShow.class, new Intent(context, SlideShow.class).putExtra("durasiperslide", 10).putExtra("waktuselesai", "23:59:59"));
        Host.top().onBackPressed();
        Host.pass(300);
        start();
        SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss");
        // The window ends 20 s from now in HH:mm:ss; for example, at 10:15:40 the end is 10:16:00.
        String end = hms.format(new Date(System.currentTimeMillis() + 20000));
        // A timeout of 2 and a window from 00:00:00 to end make the slideshow due right after the
        // sync.
        Host.server.put("slideshow", "timeout=2");
        Host.server.put("slideshowwaktu", "waktumulai=00:00:00");
        Host.server.put("slideshowwaktu", "waktuselesai=" + end);
        // The slides' folder is away for a while: the idle timer waits for it.
        java.io.File slides = new java.io.File(ABS + "slideshow"), away = new java.io.File(ABS + "slideshow~");
        // renameTo returns false when the folder is missing, which the assertion catches.
        assertTrue(slides.renameTo(away));
        click(R.id.toolbarOpsi);
        click(R.id.buttonSync);
        // After 3000 ms without the folder, the main screen must still be on top.
        Host.pass(3000);
        assertTrue(Host.top() instanceof MainActivity);
        // Once the folder is back, the idle timer goes on to open the slideshow.
        assertTrue(away.renameTo(slides));
        Host.until("the slideshow", 10000, () -> Host.top() instanceof SlideShow);
        // A current slider means slides were loaded from the restored folder.
        assertTrue(((com.daimajia.slider.library.SliderLayout) Host.top().findViewById(R.id.slider)).getCurrentSlider() != null);
        Gestures.touch(Host.top());
        // A touch ends the slideshow within 100 ms.
        Host.pass(100);
        assertTrue(Host.top() instanceof MainActivity);
        // The idle timer opens it again, then it ends by itself when the window closes.
        Host.until("the slideshow again", 10000, () -> Host.top() instanceof SlideShow);
        Host.until("the window's end", 30000, () -> Host.top() instanceof MainActivity);
        // The end came no earlier than the window's end; HH:mm:ss strings compare in time order as
        // text.
        assertTrue(hms.format(new Date()).compareTo(end) >= 0);
        // Past the window, 3000 ms more of idle must not reopen it.
        Host.pass(3000);
        assertTrue(Host.top() instanceof MainActivity);
    }

    @Test
    public void mapsShowTheFixAndTheLocationsInTheStyleOfTheHour() throws Exception {
        // Without the main screen there is no location to show.
        Host.launch(MapsActivity.class, new Intent(context, MapsActivity.class));
        // Opened before any app start, so the map has no location and shows its unavailable view.
        assertEquals(android.view.View.VISIBLE, Host.top().findViewById(R.id.lokasiTidakTersedia).getVisibility());
        Host.top().onBackPressed();
        Host.pass(300);
        // The map background is turned on in the server settings before the app's first sync.
        Host.server.put("pengaturan", "mesin_tampillatarpeta=y");
        start();
        // The screen must print these exact numbers: -6.2, 106.8166 and 12 m.
        Devices.location(-6.2, 106.8166, 12);
        Host.pass(400);
        click(R.id.toolbarOpsi);
        click(R.id.buttonLokasi);
        assertTrue(Host.screen().contains("Lat: -6.2") && Host.screen().contains("Lon: 106.8166") && Host.screen().contains("Akurasi: 12 meter"));
        // The pulse follows the newest fix alone.
        MapsActivity maps = (MapsActivity) Host.top();
        Devices.location(-6.2001, 106.8166, 20);
        Devices.location(-6.2002, 106.8166, 30);
        // Three fixes in all, yet pulseAnimator holds one update listener.
        assertEquals(1, ((java.util.List<?>) ReflectionHelpers.getField(maps.pulseAnimator, "mUpdateListeners")).size());
        Host.top().onBackPressed();
        Host.pass(600);
        Host.top().onBackPressed();
        // Backs out of the map and then out of Opsi before the relaunch.
        Host.pass(600);
        // Started again (from the launcher), the main screen's map holds the synced locations.
        Host.launchApp();
        Host.pass(600);
        // App.mainActivity is the relaunched main screen.
        assertTrue(App.mainActivity.isMapVisible());
        boolean kantor = false;
        // Scans every marker for the synced location's title.
        for (Marker m : App.mainActivity.googleMap.getMarkers()) kantor |= "Kantor Pusat".equals(m.getTitle());
        assertTrue(kantor);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Night runs from 18 to 4, afternoon from 15 to 17 and normal otherwise; for example, hour
        // 16 picks mapstyle_sore and hour 4 picks mapstyle_malam.
        int style = hour >= 18 || hour < 5 ? R.raw.mapstyle_malam : hour >= 15 ? R.raw.mapstyle_sore : R.raw.mapstyle_normal;
        // style and json are private fields read by reflection from the map and its style options.
        Object options = ReflectionHelpers.getField(App.mainActivity.googleMap, "style");
        assertEquals(new String(context.getResources().openRawResource(style).readAllBytes()), ReflectionHelpers.getField(options, "json"));
        // The fix's pulse follows the newest fix alone.
        Devices.location(-6.2001, 106.8166, 20);
        Devices.location(-6.2002, 106.8166, 30);
        // After two more fixes, the main screen's animator also holds one listener.
        assertEquals(1, ((java.util.List<?>) ReflectionHelpers.getField(App.mainActivity.animator, "mUpdateListeners")).size());
        // The map expanded, then its background turned off at the server: the main view is back in full.
        click(R.id.full_background);
        Host.pass(1000);
        Host.server.put("pengaturan", "mesin_tampillatarpeta=t");
        // Runs a sync directly rather than through Opsi.
        Utils.doSync();
        Host.pass(1500);
        android.view.View main = App.mainActivity.findViewById(R.id.tampilanmain);
        // Full alpha, no vertical offset and visible: every part of the expanded state is undone.
        assertTrue(main.getAlpha() == 1 && main.getTranslationY() == 0 && main.getVisibility() == android.view.View.VISIBLE);
    }

    /** Closing as the main screen, started as the splash starts it, once it has synced. */
    private static void launch(Intent main) {
        // Counted first, so the wait ends only on a lastsync request from this launch, within
        // 30000 ms.
        int syncs = requests("GET /v321/cmd/lastsync");
        Host.launch(Closing.class, main);
        Host.until("the sync", 30000, () -> requests("GET /v321/cmd/lastsync") > syncs);
        Host.pass(500);
    }

    @Test
    public void closingTakesTheMachinesPatternOrNoneWhenNoneIsSet() throws Exception {
        // Signs in without startApp, because the main screen here is Closing, launched with the
        // intent Host builds for it.
        Host.signIn("kiosk-lobi", "lobi-2024");
        Intent main = Host.mainIntent(Closing.class);
        // Reset because the counter is static.
        Closing.exits = 0;
        launch(main);
        click(R.id.toolbarOpsi);
        click(R.id.buttonTutup);
        // The lock screen gets the machine's pattern as its "pattern" extra.
        assertEquals("1235789", Host.top().getIntent().getStringExtra("pattern"));
        // A shorter, wrong pattern keeps the lock screen up with its wrong-pattern label.
        Gestures.pattern(Host.top().findViewById(R.id.patternView), "1235");
        Host.pass(600);
        assertTrue(Host.top() instanceof LockPattern && Host.screen().contains(context.getString(R.string.lockpattern_label_pattern_salah)));
        Gestures.pattern(Host.top().findViewById(R.id.patternView), "1235789");
        Host.pass(2000);
        // With the right pattern, no activity is left and exitApp ran once.
        assertNull(Host.top());
        assertEquals(1, Closing.exits);
        // The closed main screen no longer listens to the GPS and network providers.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // None of the shadow's registered location listeners is a GpsUseLocation after closing.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().stream().noneMatch(l -> l instanceof GpsUseLocation));

        // Pattern use is turned off at the server; the relaunch's sync brings the change, so close
        // exits with no lock screen and exits reaches 2.
        Host.server.put("pengaturan", "mesin_polapengaman_pakai=t");
        launch(main);
        click(R.id.toolbarOpsi);
        click(R.id.buttonTutup);
        Host.pass(1500);
        assertNull(Host.top());
        assertEquals(2, Closing.exits);
    }
}
