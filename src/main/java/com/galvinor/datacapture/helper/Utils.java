/*
 * Gathers static helpers for the attendance app. They cover a shared OkHttp client that can send
 * every request to another server, activity and view helpers, AccountManager token storage, sync
 * requests, content-provider reads, licence checks, device and location checks, file and zip
 * handling, image decoding and blurring, the history strip on the main screen, and date and text
 * formatting. Helpers that touch the main screen go through App.mainActivity and do nothing when
 * it is null. Background callers reach views through runOnUiThread, while provider reads run on
 * the calling thread.
 */
package com.galvinor.datacapture.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.bluetooth.BluetoothConnection;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.activity.MainActivity;
import com.galvinor.datacapture.db.DbHelper;
import com.galvinor.datacapture.db.dao.FaceSample;
import com.galvinor.datacapture.db.dao.License;
import com.galvinor.datacapture.db.dao.Mesin;
import com.galvinor.datacapture.db.dao.Pengaturan;
import com.galvinor.datacapture.db.dao.PengaturanServer;
import com.galvinor.datacapture.db.dao.RiwayatAbsen;
import com.galvinor.datacapture.inheriten._OnClickListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Utils {
    /**
     * Base of every content-provider route below, as in PROVIDER + "mesin".
     */
    private static final String PROVIDER = "content://com.galvinor.datacapture.provider/";
    /**
     * Root of the app's private files: face samples, voice files and history photos live under it.
     */
    private static final String ABSENSI = "/data/data/com.galvinor.datacapture/.absensi";
    private static final String ACCOUNT_TYPE = "com.galvinor.datacapture";
    // Shared with the server, which checks hashed access codes the same way.
    private static final String SALT = "com.galvinor.datacapture";
    // Signed with this app's key, this package turns the device checks off on a developer's device.
    private static final String DEVELOPER_PACKAGE = "com.galvinor.datacapture.developer";
    // Month and day names of the app's language.
    private static final DateFormatSymbols NAMA = new DateFormatSymbols(new Locale("in", "ID"));

    public static class FaceRectangle {
        public int x1, y1, x2, y2;
    }

    /**
     * The setting server.url (e.g. http://127.0.0.1:8321) sends every request to that scheme, host
     * and port, keeping the path. Unset, requests go where they are written.
     */
    private static final Interceptor SERVER = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // Read on each request, so a property set at runtime applies from the next call; when
            // unset, the "" default makes HttpUrl.parse return null and the request is left alone.
            HttpUrl server = HttpUrl.parse(System.getProperty("server.url", ""));
            if (server != null) {
                // Only scheme, host and port are replaced; path, query and headers stay, so a
                // request for /api/x on any host goes to /api/x on the configured server.
                request = request.newBuilder().url(request.url().newBuilder()
                        .scheme(server.scheme()).host(server.host()).port(server.port()).build()).build();
            }
            return chain.proceed(request);
        }
    };

    /**
     * One client for the whole app, so every caller shares its connection pool.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder().addInterceptor(SERVER).build();

    public static OkHttpClient OkHttpInit() {
        return CLIENT;
    }

    public static OkHttpClient.Builder OkHttpBuilderInit() {
        // A builder from the shared client keeps the redirecting interceptor and the pool, and
        // lets a caller change settings such as timeouts.
        return CLIENT.newBuilder();
    }

    // ---- activities, dialogs, views

    public static void _finish(Activity a) {
        a.finish();
        // The same fade that the start helpers use, applied after closing.
        a.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void _startActivity(Context c, Intent i) {
        if (c == null) return;
        // Android requires a new task when a non-Activity context starts an activity; a null
        // context is ignored.
        if (!(c instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(i);
        if (c instanceof Activity) ((Activity) c).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void _startActivityForResult(Activity a, Intent i, int requestCode) {
        a.startActivityForResult(i, requestCode);
        a.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void toastInThread(final Activity a, final String msg) {
        // A Toast needs a looper thread, so it is posted to the activity's UI thread.
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(a, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void animateToolbar(RelativeLayout v, int drawableRes) {
        v.setBackgroundResource(drawableRes);
        // Only an AnimationDrawable background is started; any other drawable is just set.
        if (v.getBackground() instanceof AnimationDrawable) ((AnimationDrawable) v.getBackground()).start();
    }

    public static Animation animationBlinking(int durationMs) {
        Animation a = new AlphaAnimation(1f, 0f);
        a.setDuration(durationMs);
        a.setInterpolator(new LinearInterpolator());
        a.setRepeatCount(Animation.INFINITE);
        // Fades from full to none and back without end, so one whole blink takes 2 × durationMs.
        a.setRepeatMode(Animation.REVERSE);
        return a;
    }

    public static Drawable ubahWarnaGambar(Context c, int drawableRes, int colorRes) {
        // mutate gives this drawable its own state, so the tint doesn't reach other users of the
        // same resource; SRC_IN keeps the shape and replaces its colour.
        Drawable d = ContextCompat.getDrawable(c, drawableRes).mutate();
        d.setColorFilter(ContextCompat.getColor(c, colorRes), PorterDuff.Mode.SRC_IN);
        return d;
    }

    public static float convertDpToPixel(float dp, Context c) {
        // densityDpi over 160: 10 dp at 480 dpi gives 30.0 pixels.
        return dp * (c.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    public static int dp2px(Context c, int dp) {
        // Rounded to whole pixels using density: 10 dp at density 2.75 gives 28.
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    /**
     * ActivityInfo.SCREEN_ORIENTATION_* of the current rotation: 1 portrait, 9 reverse portrait,
     * 0 landscape, 8 reverse landscape.
     */
    public static int getScreenOrientation(Activity a) {
        // With no activity, portrait is assumed.
        if (a == null) return 1;
        int rotation = a.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getMetrics(dm);
        boolean tegak = dm.heightPixels > dm.widthPixels;
        // A device whose natural orientation is portrait is taller at rotation 0 and 180.
        boolean alamiTegak = (rotation % 2 == 0) == tegak;
        // The rotation indexes the table. A phone at rotation 1 is wide and the rotation is odd,
        // so alamiTegak holds and the first table gives 0, landscape. A tablet that is wide at
        // rotation 0 fails the test, and the second table also gives 0. A square screen counts as
        // not tall.
        return alamiTegak ? new int[]{1, 0, 9, 8}[rotation] : new int[]{0, 1, 8, 9}[rotation];
    }

    public static int getTopStatusBarHeight(Activity a) {
        Rect r = new Rect();
        a.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        // The top of the visible frame: how far below the screen's top the content starts.
        return r.top;
    }

    /**
     * The preview size closest to w x h in aspect ratio, then in size, whichever way each is
     * turned.
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        // The target and each candidate both use long side over short side, so which way w, h or a
        // size is turned doesn't matter.
        double target = (double) Math.max(w, h) / Math.min(w, h);
        Camera.Size best = null;
        double bestDiff = Double.MAX_VALUE;
        // Pass 0 admits only sizes within 0.1 of the target ratio, and pass 1 runs only when none
        // did, taking any size. For 1280×720 (ratio 1.78), 1280×720 wins in pass 0 with difference
        // 0, while 640×480 (ratio 1.33) is never weighed.
        for (int pass = 0; pass < 2 && best == null; pass++) {
            for (Camera.Size s : sizes) {
                double ratio = (double) Math.max(s.width, s.height) / Math.min(s.width, s.height);
                if (pass == 0 && Math.abs(ratio - target) > 0.1) continue;
                // Closeness in size is measured on the short sides.
                double diff = Math.abs(Math.min(s.width, s.height) - Math.min(w, h));
                if (diff < bestDiff) {
                    best = s;
                    bestDiff = diff;
                }
            }
        }
        // Null only when sizes is empty.
        return best;
    }

    // ---- sounds

    public static void play(int rawRes) {
        MainActivity m = App.mainActivity;
        // Silent when the main screen or its player is missing.
        if (m != null && m.primarySoundPlayer != null) m.primarySoundPlayer.playSound(rawRes);
    }

    public static void playDelay(final int rawRes) {
        // Plays 500 ms later on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                play(rawRes);
            }
        }, 500);
    }

    // ---- tokens and sync

    /** out[0] gets the access token, out[1] the refresh token (kept as the account's password). */
    public static void getAuthToken(Context c, String accountName, String[] out) {
        // A null name leaves out as it was; out needs at least two slots.
        if (accountName == null) return;
        try {
            AccountManager am = AccountManager.get(c);
            Account account = new Account(accountName, ACCOUNT_TYPE);
            // Only the cached token is read, with no server call; null when none is stored.
            out[0] = am.peekAuthToken(account, "absen");
            out[1] = am.getPassword(account);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same layout LoginActivity writes: access token under "absen", refresh token as the
     * password.
     */
    public static void setAuthToken(Context c, String accountName, String accessToken, String refreshToken) {
        AccountManager am = AccountManager.get(c);
        Account account = new Account(accountName, ACCOUNT_TYPE);
        am.setAuthToken(account, "absen", accessToken);
        am.setPassword(account, refreshToken);
    }

    private static void requestSync(boolean onlyLokasi, boolean onlyLogAbsen) {
        MainActivity m = App.mainActivity;
        // Nothing is requested until the main screen has an account.
        if (m == null || m.account == null) return;
        Bundle bundle = new Bundle();
        // MANUAL and EXPEDITED ask for the sync to run right away instead of on the system's
        // schedule.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        // These two flags narrow the sync: doSync sends both as false, and each narrowed variant
        // sets exactly one.
        bundle.putBoolean("SYNC_ONLY_LOKASI", onlyLokasi);
        bundle.putBoolean("SYNC_ONLY_LOGABSEN", onlyLogAbsen);
        bundle.putBoolean("SYNC_BROADCAST", false);
        ContentResolver.requestSync(m.account, "com.galvinor.datacapture.provider", bundle);
    }

    public static void doSync() {
        requestSync(false, false);
    }

    public static void doSyncOnlyLogAbsen() {
        requestSync(false, true);
    }

    public static void doSyncOnlyLokasi() {
        requestSync(true, false);
    }

    // ---- database

    private static Cursor query(Context c, String path, String sortOrder) {
        // No selection is passed, so the route in the path alone decides which rows come back.
        return c.getContentResolver().query(Uri.parse(PROVIDER + path), null, null, null, sortOrder);
    }

    /** The first row of the route, or null (closed) when there is none. */
    private static Cursor first(Context c, String path) {
        Cursor cur = query(c, path, null);
        // A returned cursor sits on its first row, and the caller must close it.
        if (cur != null && !cur.moveToFirst()) {
            cur.close();
            cur = null;
        }
        return cur;
    }

    public static Mesin getMesin(Context c) {
        Cursor cur = first(c, "mesin");
        if (cur == null) return null;
        Mesin m = Mesin.fromCursor(cur);
        cur.close();
        return m;
    }

    public static Pengaturan getPengaturan(Context c) {
        Cursor cur = first(c, "pengaturan");
        if (cur == null) return null;
        Pengaturan p = Pengaturan.fromCursor(cur);
        cur.close();
        return p;
    }

    public static PengaturanServer getPengaturanServer(Context c) {
        Cursor cur = first(c, "pengaturanserver");
        if (cur == null) return null;
        PengaturanServer p = PengaturanServer.fromCursor(cur);
        cur.close();
        return p;
    }

    public static boolean cekIjinkanPendaftaran(Context c) {
        Mesin m = getMesin(c);
        // Registration is allowed only when a machine row exists and its ijinkanpendaftaran is "y"
        // in any case.
        return m != null && "y".equalsIgnoreCase(m.ijinkanpendaftaran);
    }

    public static boolean adaAlasanMasukKeluar(Context c, String masukkeluar) {
        Cursor cur = c.getContentResolver().query(Uri.parse(PROVIDER + "alasanmasukkeluar"), null,
                "lower(tampilsaat) LIKE ?", new String[]{"%" + masukkeluar + "%"}, null);
        if (cur == null) return false;
        // One matching row is enough.
        boolean ada = cur.getCount() > 0;
        cur.close();
        return ada;
    }

    public static String getKameraDigunakan(Context c) {
        Pengaturan p = getPengaturan(c);
        // No settings row, or no value in it, falls back to "depan".
        return p == null || p.kamera_digunakan == null ? "depan" : p.kamera_digunakan;
    }

    public static void switchCameraRearFront(Context c) {
        ContentValues cv = new ContentValues();
        // "belakang" becomes "depan"; any other value, the default included, becomes "belakang".
        cv.put("kamera_digunakan", getKameraDigunakan(c).equalsIgnoreCase("belakang") ? "depan" : "belakang");
        // With no selection, every row the pengaturan route covers is updated.
        c.getContentResolver().update(Uri.parse(PROVIDER + "pengaturan"), cv, null, null);
    }

    /**
     * Writes through the caller's ContentProviderClient and swallows failures, so logging an error
     * never throws.
     */
    public static void buatErrorLog(String refid, String idpegawai, String keterangan, ContentProviderClient provider) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("waktu", getWaktu());
            cv.put("refid", refid);
            cv.put("idpegawai", idpegawai);
            cv.put("keterangan", keterangan);
            provider.insert(Uri.parse(PROVIDER + "errorlog"), cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the warning on the main screen while an attendance log older than two minutes waits
     * for upload, with the number of waiting logs.
     */
    public static void cekWarningBelumUpload() {
        final MainActivity m = App.mainActivity;
        if (m == null) return;
        try {
            // The first query only decides whether the warning shows; the second gives the count
            // it displays.
            Cursor cur = query(m, "logabsennotsync/0", null);
            final boolean ada = cur != null && cur.getCount() > 0;
            if (cur != null) cur.close();
            cur = first(m, "logabsentotalnotsync/0");
            // The jumlah column of the first row, or 0 when the route returns nothing.
            final int jumlah = cur == null ? 0 : cur.getInt(cur.getColumnIndex("jumlah"));
            if (cur != null) cur.close();
            // The provider reads above ran on the calling thread; only the view changes go to the
            // UI thread.
            m.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (m.warningText != null) m.warningText.setText(String.valueOf(jumlah));
                    if (m.warningLayout != null) m.warningLayout.setVisibility(ada ? View.VISIBLE : View.GONE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- licence (the provider serves no query for license, so it is read through DbHelper)

    private static License readLicense(Context c) {
        // Opens the database directly and closes it before returning; with no row the result is
        // null.
        SQLiteDatabase db = new DbHelper(c).getReadableDatabase();
        Cursor cur = db.query("license", null, null, null, null, null, null);
        License l = cur.moveToFirst() ? License.fromCursor(cur) : null;
        cur.close();
        db.close();
        return l;
    }

    /** The stored licence, or "" when there is none or its hash does not match. */
    public static String licenseQuery(Context c) {
        try {
            License l = readLicense(c);
            // The row counts only when md5Salt(devcode + license) equals the stored hash, as
            // licenseInsert writes it.
            if (l != null && l.license != null && !l.license.isEmpty()
                    && md5Salt(l.devcode + l.license).equalsIgnoreCase(l.hash)) return l.license;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void licenseInsert(Context c, String devcode, String license) {
        // The hash is made the same way licenseQuery checks it, so an inserted licence reads back.
        c.getContentResolver().insert(Uri.parse(PROVIDER + "license"),
                new License(devcode, license, md5Salt(devcode + license)).getContentValues());
    }

    /** The stored device code, else four characters derived from the device's ANDROID_ID. */
    public static String licenseGetDevcode(Context c) {
        try {
            License l = readLicense(c);
            if (l != null && l.devcode != null && !l.devcode.isEmpty()) return l.devcode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // ANDROID_ID may be null; String.valueOf turns that into "null", so hashing still has
        // input.
        String androidId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The first four hex digits of the salted hash, upper-cased, so the code holds only 0-9
        // and A-F.
        return md5Salt(String.valueOf(androidId)).substring(0, 4).toUpperCase(Locale.US);
    }

    // ---- device checks

    public static boolean checkPlayServices(Activity a) {
        // Any result other than SUCCESS, such as an update being required, counts as unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(a) == ConnectionResult.SUCCESS;
    }

    public static boolean IsAppDeveloperInstalled(Context c) {
        try {
            PackageManager pm = c.getPackageManager();
            // Throws when the package is absent, which lands in the catch and gives false.
            pm.getPackageInfo(DEVELOPER_PACKAGE, 0);
            // Being installed is not enough: the package must share this app's signature.
            return pm.checkSignatures(c.getPackageName(), DEVELOPER_PACKAGE) == PackageManager.SIGNATURE_MATCH;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isDeviceRooted(Context c) {
        // Any one of three signals is enough: a test-keys build, a file at one of the known su
        // paths, or an installed su manager.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return true;
        String[] paths = {"/system/app/Superuser.apk", "/system/bin/su", "/system/xbin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        for (String pkg : new String[]{"eu.chainfire.supersu", "com.noshufou.android.su", "com.topjohnwu.magisk"}) {
            try {
                // getPackageInfo throws NameNotFoundException for an absent package, so reaching
                // the return means the package is installed.
                c.getPackageManager().getPackageInfo(pkg, 0);
                return true;
            } catch (Exception e) {
                // not installed
            }
        }
        return false;
    }

    /** True when a user-installed app other than this one asks for ACCESS_MOCK_LOCATION. */
    public static boolean checkIfFakeGpsInstalled(Context c) {
        PackageManager pm = c.getPackageManager();
        for (PackageInfo info : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            // Skips this app, apps that request no permissions, and system apps.
            if (info.packageName.equals(c.getPackageName()) || info.requestedPermissions == null
                    || (info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) continue;
            for (String permission : info.requestedPermissions) {
                if ("android.permission.ACCESS_MOCK_LOCATION".equals(permission)) return true;
            }
        }
        return false;
    }

    public static boolean isMockSettingsON(Context c) {
        String value = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
        // A missing setting or "0" means off; any other value counts as on.
        return value != null && !value.equals("0");
    }

    public static boolean isTimeAutomatic(Context c) {
        // A missing setting reads as 0, which counts as manual time.
        return Settings.Global.getInt(c.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    public static boolean isTimeZoneAutomatic(Context c) {
        return Settings.Global.getInt(c.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0) == 1;
    }

    /** When the settings require GPS, a location provider must be on, unless the machine has a fixed position. */
    public static boolean isGpsOK(Context c) {
        Pengaturan p = getPengaturan(c);
        // When GPS is not required, or there is no settings row, the check passes at once.
        if (p == null || !"y".equalsIgnoreCase(p.gps_harus_aktif)) return true;
        Mesin m = getMesin(c);
        // A machine with a fixed position passes without any provider.
        if (m != null && "y".equalsIgnoreCase(m.fixgps_gunakan)) return true;
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        // A network location provider counts as well as GPS.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Whether the current position lies in one of the employee's locations: inside its polygon, or
     * for penentuanlokasi "radius" within its radius (jaraktoleransi "radius") or the company's
     * toleransi_jarak_gps (jaraktoleransi "default"). An employee without locations may attend
     * anywhere.
     */
    public static boolean isLokasiSesuai(Context c, int idpegawai) {
        Cursor cur = query(c, "pegawailokasilatlon/" + idpegawai, null);
        if (cur == null) return false;
        // No location rows means the employee may attend anywhere; a null cursor fails the check.
        boolean sesuai = cur.getCount() == 0;
        MainActivity m = App.mainActivity;
        // Without the main screen's GPS tracker, no location is tested and the result stays false.
        if (!sesuai && m != null && m.gpsTracker != null) {
            double lat = m.gpsTracker.getLatitude();
            double lon = m.gpsTracker.getLongitude();
            Pengaturan p = getPengaturan(c);
            while (!sesuai && cur.moveToNext()) {
                String penentuan = cur.getString(cur.getColumnIndex("penentuanlokasi"));
                // An empty or missing penentuanlokasi counts as radius.
                if (penentuan == null || penentuan.isEmpty() || penentuan.equalsIgnoreCase("radius")) {
                    // With jaraktoleransi "default" and toleransi_jarak_gps 100, a point 80 m away
                    // passes and one 120 m away fails; with no settings row the radius is 0.
                    int radius = "default".equalsIgnoreCase(cur.getString(cur.getColumnIndex("jaraktoleransi")))
                            ? (p == null ? 0 : p.toleransi_jarak_gps) : cur.getInt(cur.getColumnIndex("radius"));
                    float[] jarak = new float[1];
                    // distanceBetween writes the distance in metres into jarak[0].
                    Location.distanceBetween(lat, lon, cur.getDouble(cur.getColumnIndex("lat")),
                            cur.getDouble(cur.getColumnIndex("lon")), jarak);
                    sesuai = jarak[0] <= radius;
                } else {
                    sesuai = dalamPoligon(c, cur.getInt(cur.getColumnIndex("idlokasi")), lat, lon);
                }
            }
        }
        cur.close();
        return sesuai;
    }

    private static boolean dalamPoligon(Context c, int idlokasi, double lat, double lon) {
        // The vertices, in id order, form the polygon's outline.
        Cursor cur = query(c, "poligon_pada_lokasi/" + idlokasi, "id ASC");
        if (cur == null) return false;
        List<double[]> titik = new ArrayList<double[]>();
        while (cur.moveToNext()) {
            titik.add(new double[]{cur.getDouble(cur.getColumnIndex("lat")), cur.getDouble(cur.getColumnIndex("lon"))});
        }
        cur.close();
        // Ray casting: a point is inside when a ray from it crosses the edges an odd number of times.
        boolean dalam = false;
        // j trails i by one and starts at the last vertex, so each edge, last-to-first included,
        // is tested once; fewer than three vertices never give true.
        for (int i = 0, j = titik.size() - 1; i < titik.size(); j = i++) {
            double[] a = titik.get(i), b = titik.get(j);
            // The division runs only when a and b lie on opposite sides of lat, so b[0] - a[0] is
            // never zero there.
            if ((a[0] > lat) != (b[0] > lat) && lon < (b[1] - a[1]) * (lat - a[0]) / (b[0] - a[0]) + a[1]) dalam = !dalam;
        }
        return dalam;
    }

    public static void initPerangkatBluetooth() {
        MainActivity m = App.mainActivity;
        if (m == null) return;
        Mesin mesin = getMesin(m);
        // A missing machine row, or an empty address, disconnects the device.
        hubungkan(m.rfidDevice, mesin == null ? null : mesin.perangkat_bt_rfidnfc);
        hubungkan(m.lockDevice, mesin == null ? null : mesin.perangkat_bt_bukakunci);
    }

    private static void hubungkan(BluetoothConnection device, String address) {
        if (device == null) return;
        try {
            if (address == null || address.isEmpty()) device.disconnect();
            else device.connect(address);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- files

    public static String getFaceSamplePath(int idpegawai, boolean create) {
        String path = ABSENSI + "/facesample/" + idpegawai;
        // With create, the employee's own directory is made.
        if (create) createIfNotExists(path);
        return path;
    }

    public static String getVoicePath(int idpegawai, boolean create) {
        // Only the voice directory is made; the returned path names the employee's file inside it.
        if (create) createIfNotExists(ABSENSI + "/voice");
        return ABSENSI + "/voice/" + idpegawai;
    }

    public static boolean createIfNotExists(String dirPath) {
        File f = new File(dirPath);
        // True when the path already exists, even as a plain file, or when mkdirs succeeds.
        return f.exists() || f.mkdirs();
    }

    public static boolean deleteFile(String path) {
        File f = new File(path);
        // False when the file was missing, as well as when deletion fails.
        return f.exists() && f.delete();
    }

    public static void deleteRecursive(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            // Children go first because a directory that isn't empty can't be deleted; for a plain
            // file listFiles gives null.
            for (File child : children) deleteRecursive(child);
        }
        f.delete();
    }

    private static void salin(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
    }

    public static boolean copyFile(String src, String dst) {
        // The destination's folders are made first, and an existing file is overwritten.
        new File(dst).getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            salin(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean moveFile(String src, String dst) {
        File from = new File(src), to = new File(dst);
        to.getParentFile().mkdirs();
        // Any old target is removed first so it can't block the rename.
        to.delete();
        // Renaming is tried first; when it fails, for example across file systems, the file is
        // copied and then the source is deleted.
        return from.renameTo(to) || (copyFile(src, dst) && from.delete());
    }

    /** Extracts dir+zipName into dir; entries that would land outside dir are skipped. */
    public static boolean unpackZip(String dir, String zipName) {
        // dir and zipName are joined as text, so dir must end with a separator, as in "/x/" +
        // "a.zip".
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(dir + zipName)))) {
            // The trailing separator keeps a sibling such as dir + "2" from passing the prefix
            // test.
            String root = new File(dir).getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File f = new File(dir, entry.getName());
                // An entry such as "../a" resolves outside dir and is skipped.
                if (!f.getCanonicalPath().startsWith(root)) continue;
                if (entry.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                // Parent folders are made for files whose directory entry comes later or not at
                // all.
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    // salin reads only the current entry; the next getNextEntry moves on.
                    salin(zis, out);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    // ---- images

    private static Bitmap decodeEncrypted(Context c, String path) {
        byte[] data = Crypt.decryptFile(c, path);
        // Null when the file can't be decrypted; BitmapFactory also gives null for bytes that are
        // not an image.
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static Bitmap getFaceSample(Context c, String fullPath) {
        return decodeEncrypted(c, fullPath);
    }

    public static Bitmap getFotoRiwayatAbsen(Context c, String filename) {
        return decodeEncrypted(c, ABSENSI + "/riwayat/" + filename);
    }

    public static Bitmap getFaceSampleRandom(Context c, int idpegawai) {
        Cursor cur = first(c, "facesamplepegawairandom/" + idpegawai);
        // An employee without samples gives null.
        if (cur == null) return null;
        FaceSample sample = FaceSample.fromCursor(cur);
        cur.close();
        return getFaceSample(c, getFaceSamplePath(idpegawai, false) + "/" + sample.filename);
    }

    /** A blurred copy: the bitmap scaled by scale, then a box blur run twice each way. */
    public static Bitmap fastblur(Bitmap src, float scale, int radius) {
        if (src == null) return null;
        // At scale 0.25, 200×100 becomes 50×25, and at least 1×1 is kept. The copy is mutable,
        // which setPixels needs.
        Bitmap bmp = Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * scale)),
                Math.max(1, Math.round(src.getHeight() * scale)), false).copy(Bitmap.Config.ARGB_8888, true);
        // A radius below 1 returns the scaled copy without blurring.
        if (radius < 1) return bmp;
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] pix = new int[w * h];
        bmp.getPixels(pix, 0, w, 0, 0, w, h);
        // Passes alternate direction: 0 and 2 blur rows, 1 and 3 blur columns.
        for (int pass = 0; pass < 4; pass++) {
            boolean horizontal = pass % 2 == 0;
            // step is the index distance between neighbours along a line: 1 in a row, w in a
            // column.
            int lines = horizontal ? h : w, len = horizontal ? w : h, step = horizontal ? 1 : w;
            int[] out = new int[len];
            for (int line = 0; line < lines; line++) {
                int start = horizontal ? line * w : line;
                // Running sums of a, r, g, b and the count over the window [i - radius, i + radius].
                int[] sum = new int[5];
                // The window for i = 0 starts with pixels 0 to radius, cut off at the line's end.
                for (int k = 0; k <= Math.min(len - 1, radius); k++) geser(sum, pix[start + k * step], 1);
                for (int i = 0; i < len; i++) {
                    // Dividing by the count makes the edges average only pixels inside the line:
                    // with radius 2, i = 0 averages 3 pixels, the middle 5.
                    out[i] = Color.argb(sum[0] / sum[4], sum[1] / sum[4], sum[2] / sum[4], sum[3] / sum[4]);
                    // The window slides: the pixel at i + radius + 1 enters, and the one at i -
                    // radius leaves.
                    if (i + radius + 1 < len) geser(sum, pix[start + (i + radius + 1) * step], 1);
                    if (i - radius >= 0) geser(sum, pix[start + (i - radius) * step], -1);
                }
                // Written back only after the whole line is done, since writing during the loop
                // would change pixels the window still needs.
                for (int i = 0; i < len; i++) pix[start + i * step] = out[i];
            }
        }
        bmp.setPixels(pix, 0, w, 0, 0, w, h);
        return bmp;
    }

    private static void geser(int[] sum, int p, int sign) {
        // An unsigned shift, so an alpha of 255 doesn't come out negative.
        sum[0] += sign * (p >>> 24);
        sum[1] += sign * ((p >> 16) & 0xff);
        sum[2] += sign * ((p >> 8) & 0xff);
        sum[3] += sign * (p & 0xff);
        sum[4] += sign;
    }

    /** NV21 camera frame to packed 24-bit RGB, 3 bytes a pixel. */
    public static void decodeYUV420SP(byte[] rgb, byte[] yuv420sp, int width, int height) {
        // yuv420sp holds the full Y plane followed by width*height/2 interleaved chroma bytes; rgb
        // needs width*height*3 bytes.
        int frameSize = width * height;
        for (int j = 0, yp = 0; j < height; j++) {
            // One chroma row serves two luma rows: rows 0 and 1 read from frameSize, rows 2 and 3
            // from frameSize + width.
            int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
            for (int i = 0; i < width; i++, yp++) {
                int y = Math.max(0, (0xff & yuv420sp[yp]) - 16);
                // Each V,U pair serves two neighbouring pixels; NV21 stores V first.
                if ((i & 1) == 0) {
                    v = (0xff & yuv420sp[uvp++]) - 128;
                    u = (0xff & yuv420sp[uvp++]) - 128;
                }
                // The sums are fixed point and are shifted down by 10 bits when stored.
                int y1192 = 1192 * y;
                // 262143 is 2^18 − 1, so after the shift each channel lies in 0..255.
                int r = Math.min(262143, Math.max(0, y1192 + 1634 * v));
                int g = Math.min(262143, Math.max(0, y1192 - 833 * v - 400 * u));
                int b = Math.min(262143, Math.max(0, y1192 + 2066 * u));
                // Pixel yp's bytes sit at 3·yp, in R, G, B order.
                rgb[yp * 3] = (byte) (r >> 10);
                rgb[yp * 3 + 1] = (byte) (g >> 10);
                rgb[yp * 3 + 2] = (byte) (b >> 10);
            }
        }
    }

    // ---- attendance history strip on the main screen

    private static void tambahRiwayat(final MainActivity m, final long idRiwayat, long idLogAbsen, String filename,
                                      String masukkeluar, String sync) {
        LinearLayout strip = m.findViewById(R.id.fotoRiwayatAbsen);
        if (strip == null) return;
        View v = LayoutInflater.from(m).inflate(R.layout.foto_facesample_thumb, strip, false);
        ((ImageView) v.findViewById(R.id.foto)).setImageBitmap(getFotoRiwayatAbsen(m, filename));
        // In is framed green, out red; a record not yet uploaded is faded.
        v.setBackgroundColor("m".equalsIgnoreCase(masukkeluar) ? Color.rgb(0, 150, 0) : Color.rgb(200, 0, 0));
        v.setAlpha("1".equals(sync) ? 1f : 0.5f);
        // Tagged with the log id as a Long, so updateRiwayatAbsen can find this view.
        v.setTag(idLogAbsen);
        v.setOnClickListener(new _OnClickListener() {
            @Override
            public void onSingleClick(View view) {
                Intent i = new Intent(m, com.galvinor.datacapture.activity.RiwayatAbsen.class);
                // The detail screen gets the history row's _id, not the log id.
                i.putExtra("_id", idRiwayat);
                _startActivity(m, i);
            }
        });
        // The newest thumbnail goes first.
        strip.addView(v, 0);
        // The provider keeps the newest 30 records.
        while (strip.getChildCount() > 30) strip.removeViewAt(strip.getChildCount() - 1);
    }

    public static void addRiwayatAbsen_All(MainActivity m) {
        LinearLayout strip = m.findViewById(R.id.fotoRiwayatAbsen);
        // Cleared first so a reload doesn't duplicate thumbnails; this runs on the caller's thread
        // and touches views, so it belongs on the UI thread.
        if (strip != null) strip.removeAllViews();
        // Ascending ids, each inserted at index 0, leave the highest _id first.
        Cursor cur = query(m, "riwayatabsen", "_id ASC");
        if (cur == null) return;
        while (cur.moveToNext()) {
            RiwayatAbsen r = RiwayatAbsen.fromCursor(cur);
            tambahRiwayat(m, r._id, r._idlogabsen, r.filename, r.masukkeluar, r.sync);
        }
        cur.close();
    }

    public static void addRiwayatAbsen(final MainActivity m, final long idRiwayat, final long idLogAbsen,
                                       final String filename, final String masukkeluar, final String sync) {
        if (m == null) return;
        // Posted to the UI thread, so code on other threads can call this.
        m.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tambahRiwayat(m, idRiwayat, idLogAbsen, filename, masukkeluar, sync);
            }
        });
    }

    public static void updateRiwayatAbsen(final MainActivity m, final int idLogAbsen, final String sync) {
        if (m == null) return;
        m.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View strip = m.findViewById(R.id.fotoRiwayatAbsen);
                // The int is widened to long because the tag is a boxed Long, and an Integer would
                // never equal it.
                View v = strip == null ? null : strip.findViewWithTag((long) idLogAbsen);
                if (v != null) v.setAlpha("1".equals(sync) ? 1f : 0.5f);
            }
        });
    }

    // ---- times and texts

    /** The texts are equal ignoring case; a null text equals only null. */
    public static boolean sama(String a, String b) {
        // sama("A", "a") and sama(null, null) are true; sama(null, "") is false.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    private static String waktu(String format, long millis) {
        // A new formatter on each call, since SimpleDateFormat isn't thread-safe; Locale.US keeps
        // the digits ASCII, and the device's time zone applies.
        return new SimpleDateFormat(format, Locale.US).format(new Date(millis));
    }

    /** Now as yyyyMMddHHmmss, the form of the waktu columns. */
    public static String getWaktu() {
        return waktu("yyyyMMddHHmmss", System.currentTimeMillis());
    }

    public static String getWaktuBeforeDay(int days) {
        // The long literal makes the product long: 30 days is 2 592 000 000 ms, beyond the int
        // range.
        return waktu("yyyyMMddHHmmss", System.currentTimeMillis() - days * 86400000L);
    }

    public static String getWaktuBeforeSec(int sec) {
        return waktu("yyyyMMddHHmmss", System.currentTimeMillis() - sec * 1000L);
    }

    public static String tglSekarang() {
        return waktu("yyyyMMdd", System.currentTimeMillis());
    }

    public static boolean malamHari() {
        int jam = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // 18:00 through 04:59 counts as night.
        return jam >= 18 || jam < 5;
    }

    public static boolean soreHari() {
        int jam = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // 15:00 through 17:59.
        return jam >= 15 && jam < 18;
    }

    public static String getHari(Context c, int calendarDayOfWeek) {
        // Indexed by the Calendar constants, 1 for Sunday to 7 for Saturday, with slot 0 empty;
        // the Context is not used.
        return NAMA.getWeekdays()[calendarDayOfWeek];
    }

    public static String getBulan(Context c, int month) {
        // month runs from 1 to 12 and is shifted to the 0-based array.
        return NAMA.getMonths()[month - 1];
    }

    /** yyyyMMddHHmmss as "d <month> yyyy HH:mm:ss". */
    public static String formatWaktu(Context c, String waktu) {
        if (waktu == null || waktu.length() < 14) return waktu;
        // Characters 0-4 are the year, 4-6 the month, 6-8 the day (parsed to drop a leading zero)
        // and 8-14 the time; null or shorter text comes back unchanged.
        return Integer.parseInt(waktu.substring(6, 8)) + " " + getBulan(c, Integer.parseInt(waktu.substring(4, 6))) + " "
                + waktu.substring(0, 4) + " " + waktu.substring(8, 10) + ":" + waktu.substring(10, 12) + ":" + waktu.substring(12, 14);
    }

    /** HH:mm:ss as HH:mm. */
    public static String formatTime(String t) {
        if (t == null) return "";
        // Text shorter than five characters comes back as it is.
        return t.length() >= 5 ? t.substring(0, 5) : t;
    }

    /** Each yyyy-MM-dd date in the text (one date or a range) as "dd <month> yyyy". */
    public static String getTwoDate2Format(String tanggal) {
        if (tanggal == null) return "";
        Matcher m = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})").matcher(tanggal);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Day and year keep their digits, and the month number becomes its name. Text outside
            // the dates, such as a separator between two, is kept by appendTail; text with no date
            // comes back unchanged.
            m.appendReplacement(sb, m.group(3) + " " + getBulan(null, Integer.parseInt(m.group(2))) + " " + m.group(1));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static String sec2pretty(Context c, long seconds) {
        // 3725 seconds gives "01:02:05"; hours past 99 take more digits.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    public static String getTroubleshootingVersion(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // "" when the package info can't be read.
            return "";
        }
    }

    public static String getHex(byte[] b) {
        if (b == null) return "";
        StringBuilder sb = new StringBuilder();
        // A Byte is formatted as two unsigned digits: (byte) -1 gives "ff".
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    public static String md5Salt(String s) {
        try {
            // The salt goes before the text, so the same order must be used wherever these hashes
            // are compared.
            byte[] digest = MessageDigest.getInstance("MD5").digest((SALT + s).getBytes("UTF-8"));
            // Zero-padded to 32 hex digits; "" when hashing fails.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }

    /** PatternView cells "row-col" (from 0) joined by "&" as the digits row*3+col+1, e.g. "0-0&1-1" is "15". */
    public static String cell2Sequence(String patternString) {
        if (patternString == null || patternString.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String cell : patternString.split("&")) {
            String[] rc = cell.split("-");
            // "2-2" gives 9; a cell without "-" or with non-digits throws.
            sb.append(Integer.parseInt(rc[0].trim()) * 3 + Integer.parseInt(rc[1].trim()) + 1);
        }
        return sb.toString();
    }
}
