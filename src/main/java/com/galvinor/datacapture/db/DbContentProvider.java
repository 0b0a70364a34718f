/*
 * Exposes the app's SQLite tables to other components through content URIs. Each call is mapped by
 * URI_MATCHER to a PATH_ code, and a switch on that code picks the table and the SQL to run.
 * onCreate has to run before anything else, because it opens the two database handles every other
 * method uses: insert, update and delete go through mWritableDatabase, and query goes through
 * mReadableDatabase. Item routes select by the id column, except those for logabsen and
 * riwayatabsen, which use _id. Update and delete notify observers of the request URI after each
 * matched call, but insert does so only when a row was actually added.
 */
package com.galvinor.datacapture.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.galvinor.datacapture.helper.Utils;

/**
 * Content provider for the authority "com.galvinor.datacapture.provider". Most tables get a collection
 * route (the table name) and an item route (the table name plus one segment holding the id). The
 * remaining routes are fixed read-only queries that only query and getType serve.
 */
public class DbContentProvider extends ContentProvider {
    /**
     * Built once when the class is loaded and shared by all calls. match gives UriMatcher.NO_MATCH
     * for any URI that is not registered, which sends each method to its default branch. The field
     * is initialised above the PATH_ codes, and this works only because those codes are constant
     * expressions the language inlines. If one of them were turned into a computed value,
     * buildUriMatcher would read it as 0 at this point.
     */
    public static final UriMatcher URI_MATCHER = buildUriMatcher();

    /**
     * Route codes that URI_MATCHER returns and every method switches on, so each value must stay
     * unique and must differ from UriMatcher.NO_MATCH (-1). A table's item code is the number
     * right after its collection code, as with PATH_MESIN 1 and PATH_MESINID 2. Because they are
     * public, other classes can compare URI_MATCHER results against the same values.
     */
    public static final int PATH_MESIN = 1;
    public static final int PATH_MESINID = 2;
    /**
     * PATH_PENGATURANSERVER and PATH_PENGATURAN have no item code, so these two tables are reached
     * only through their collection routes.
     */
    public static final int PATH_PENGATURANSERVER = 3;
    public static final int PATH_PENGATURAN = 4;
    public static final int PATH_ALASANMASUKKELUAR = 5;
    public static final int PATH_ALASANMASUKKELUARID = 6;
    public static final int PATH_LOKASI = 7;
    public static final int PATH_LOKASIID = 8;
    public static final int PATH_PEGAWAI = 9;
    public static final int PATH_PEGAWAIID = 10;
    /**
     * Names a read-only listing that query builds from pegawai and facesample, not a table of its
     * own.
     */
    public static final int PATH_DAFTARPEGAWAI = 11;
    public static final int PATH_PEGAWAILOKASI = 12;
    public static final int PATH_PEGAWAILOKASIID = 13;
    /**
     * The segment of this route is a pegawai id, not a pegawailokasi row id; query uses it to list
     * the locations linked to that employee.
     */
    public static final int PATH_PEGAWAILOKASI_LATLON = 14;
    public static final int PATH_FACESAMPLE = 15;
    public static final int PATH_FACESAMPLEID = 16;
    /**
     * Read-only facesample routes: the first takes no segment, and the second takes a pegawai id
     * and yields at most one sample of that employee.
     */
    public static final int PATH_FACESAMPLETANPAPEGAWAI = 17;
    public static final int PATH_FACESAMPLEPEGAWAIRANDOM = 18;
    public static final int PATH_LOGABSEN = 19;
    public static final int PATH_LOGABSENID = 20;
    /**
     * Both logabsen read-only routes require one extra segment, but query never reads it, so any
     * text there gives the same result.
     */
    public static final int PATH_LOGABSEN_NOTSYNC = 21;
    public static final int PATH_LOGABSEN_TOTAL_NOTSYNC = 22;
    public static final int PATH_RIWAYATABSEN = 23;
    public static final int PATH_RIWAYATABSENID = 24;
    /**
     * Read-only route returning the riwayatabsen rows that fall outside the newest ones; see the
     * worked example in query.
     */
    public static final int PATH_RIWAYATABSEN_VERYOLD = 25;
    public static final int PATH_SLIDESHOW = 26;
    public static final int PATH_SLIDESHOWID = 27;
    public static final int PATH_SLIDESHOWWAKTU = 28;
    public static final int PATH_SLIDESHOWWAKTUID = 29;
    public static final int PATH_SLIDESHOWIMAGE = 30;
    public static final int PATH_SLIDESHOWIMAGEID = 31;
    public static final int PATH_ERRORLOG = 32;
    public static final int PATH_ERRORLOGID = 33;
    /**
     * Of the four data operations only insert lists PATH_LICENSE, where it replaces the table's
     * contents; getType answers for both license codes.
     */
    public static final int PATH_LICENSE = 34;
    public static final int PATH_LICENSEID = 35;
    public static final int PATH_LOKASIPOLIGON = 36;
    public static final int PATH_LOKASIPOLIGONID = 37;
    /**
     * The segment of this route is a lokasi id, and query returns the lokasipoligon rows whose
     * idlokasi equals it.
     */
    public static final int PATH_POLIGON_PADA_LOKASI = 38;

    /**
     * Registers each route under the single authority. A "*" matches exactly one path segment of
     * any text, so item routes also accept non-numeric segments and each method decides how to
     * read them. A URI with an extra segment, such as mesin/3/x, matches no route.
     */
    private static UriMatcher buildUriMatcher() {
        // Passing NO_MATCH means that URIs no route covers match as -1.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI("com.galvinor.datacapture.provider", "mesin", PATH_MESIN);
        matcher.addURI("com.galvinor.datacapture.provider", "mesin/*", PATH_MESINID);
        matcher.addURI("com.galvinor.datacapture.provider", "pengaturanserver", PATH_PENGATURANSERVER);
        matcher.addURI("com.galvinor.datacapture.provider", "pengaturan", PATH_PENGATURAN);
        matcher.addURI("com.galvinor.datacapture.provider", "alasanmasukkeluar", PATH_ALASANMASUKKELUAR);
        matcher.addURI("com.galvinor.datacapture.provider", "alasanmasukkeluar/*", PATH_ALASANMASUKKELUARID);
        matcher.addURI("com.galvinor.datacapture.provider", "lokasi", PATH_LOKASI);
        matcher.addURI("com.galvinor.datacapture.provider", "lokasi/*", PATH_LOKASIID);
        matcher.addURI("com.galvinor.datacapture.provider", "pegawai", PATH_PEGAWAI);
        matcher.addURI("com.galvinor.datacapture.provider", "pegawai/*", PATH_PEGAWAIID);
        matcher.addURI("com.galvinor.datacapture.provider", "daftarpegawai", PATH_DAFTARPEGAWAI);
        matcher.addURI("com.galvinor.datacapture.provider", "pegawailokasi", PATH_PEGAWAILOKASI);
        matcher.addURI("com.galvinor.datacapture.provider", "pegawailokasi/*", PATH_PEGAWAILOKASIID);
        matcher.addURI("com.galvinor.datacapture.provider", "pegawailokasilatlon/*", PATH_PEGAWAILOKASI_LATLON);
        matcher.addURI("com.galvinor.datacapture.provider", "facesample", PATH_FACESAMPLE);
        matcher.addURI("com.galvinor.datacapture.provider", "facesample/*", PATH_FACESAMPLEID);
        matcher.addURI("com.galvinor.datacapture.provider", "facesampletanpapegawai/", PATH_FACESAMPLETANPAPEGAWAI);
        matcher.addURI("com.galvinor.datacapture.provider", "facesamplepegawairandom/*", PATH_FACESAMPLEPEGAWAIRANDOM);
        matcher.addURI("com.galvinor.datacapture.provider", "logabsen", PATH_LOGABSEN);
        matcher.addURI("com.galvinor.datacapture.provider", "logabsen/*", PATH_LOGABSENID);
        // As registered, logabsennotsync and logabsentotalnotsync match only with a segment after
        // them, so callers must append one even though it goes unused.
        matcher.addURI("com.galvinor.datacapture.provider", "logabsennotsync/*", PATH_LOGABSEN_NOTSYNC);
        matcher.addURI("com.galvinor.datacapture.provider", "logabsentotalnotsync/*", PATH_LOGABSEN_TOTAL_NOTSYNC);
        matcher.addURI("com.galvinor.datacapture.provider", "riwayatabsen", PATH_RIWAYATABSEN);
        matcher.addURI("com.galvinor.datacapture.provider", "riwayatabsen/*", PATH_RIWAYATABSENID);
        matcher.addURI("com.galvinor.datacapture.provider", "riwayatabsenveryold", PATH_RIWAYATABSEN_VERYOLD);
        matcher.addURI("com.galvinor.datacapture.provider", "slideshow", PATH_SLIDESHOW);
        matcher.addURI("com.galvinor.datacapture.provider", "slideshow/*", PATH_SLIDESHOWID);
        matcher.addURI("com.galvinor.datacapture.provider", "slideshowwaktu", PATH_SLIDESHOWWAKTU);
        matcher.addURI("com.galvinor.datacapture.provider", "slideshowwaktu/*", PATH_SLIDESHOWWAKTUID);
        matcher.addURI("com.galvinor.datacapture.provider", "slideshowimage", PATH_SLIDESHOWIMAGE);
        matcher.addURI("com.galvinor.datacapture.provider", "slideshowimage/*", PATH_SLIDESHOWIMAGEID);
        matcher.addURI("com.galvinor.datacapture.provider", "errorlog", PATH_ERRORLOG);
        matcher.addURI("com.galvinor.datacapture.provider", "errorlog/*", PATH_ERRORLOGID);
        matcher.addURI("com.galvinor.datacapture.provider", "license", PATH_LICENSE);
        matcher.addURI("com.galvinor.datacapture.provider", "license/*", PATH_LICENSEID);
        matcher.addURI("com.galvinor.datacapture.provider", "lokasipoligon", PATH_LOKASIPOLIGON);
        matcher.addURI("com.galvinor.datacapture.provider", "lokasipoligon/*", PATH_LOKASIPOLIGONID);
        matcher.addURI("com.galvinor.datacapture.provider", "poligon_pada_lokasi/*", PATH_POLIGON_PADA_LOKASI);
        return matcher;
    }

    /**
     * Helper that opens the database; it is created in onCreate and kept for the provider's
     * lifetime.
     */
    private DbHelper mDbHelper;
    /**
     * Handle used by insert, update and delete; it is set once in onCreate.
     */
    private SQLiteDatabase mWritableDatabase;
    /**
     * Handle used only by query; it is set once in onCreate next to the writable one.
     */
    private SQLiteDatabase mReadableDatabase;

    /**
     * Builds the argument array for an item route's "id = ?" clause. The id goes first because
     * that placeholder comes before any placeholder in the caller's selection. For id "7" and args
     * {"a", "b"} the result is {"7", "a", "b"}, and the caller's array is left untouched.
     */
    private static String[] prependId(String id, String[] selectionArgs) {
        // With no caller arguments the result holds only the id, e.g. {"7"}. An empty array takes
        // the path below and gives the same result.
        if(selectionArgs == null) {
            return new String[] { id };
        }
        // One slot longer than the caller's array; the caller's values are copied in after index 0
        // in their original order.
        String[] args = new String[selectionArgs.length + 1];
        args[0] = id;
        System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        return args;
    }

    /**
     * Removes rows and returns the count SQLiteDatabase.delete reports. Collection routes pass
     * selection and selectionArgs through unchanged, so a null selection removes every row of the
     * table. Item routes narrow to one key as described at PATH_MESINID. Routes not listed, such
     * as the read-only query routes, throw IllegalArgumentException before any change notification
     * is sent.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = URI_MATCHER.match(uri);
        int retVal;
        switch(match) {
            case PATH_MESIN: {
                retVal = mWritableDatabase.delete("mesin", selection, selectionArgs);
                break;
            }
            // The id segment is bound as text without parsing. The caller's selection follows it
            // after AND, in parentheses so that an OR in it stays within this id, and its
            // placeholders follow the id in the array from prependId.
            case PATH_MESINID: {
                String id = uri.getLastPathSegment();
                String where = "id = ?";
                if(!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
                // For mesin/12 with selection "nama = ?" and args {"x"}, the where clause is "id =
                // ? AND (nama = ?)" with args {"12", "x"}. With no selection it is just "id = ?"
                // with {"12"}.
                retVal = mWritableDatabase.delete("mesin", where, prependId(id, selectionArgs));
                break;
            }
            // pengaturanserver and pengaturan have only collection routes, so their rows are
            // removed by selection alone.
            case PATH_PENGATURANSERVER: {
                retVal = mWritableDatabase.delete("pengaturanserver", selection, selectionArgs);
                break;
            }
            case PATH_PENGATURAN: {
                retVal = mWritableDatabase.delete("pengaturan", selection, selectionArgs);
                break;
            }
            case PATH_ALASANMASUKKELUAR: {
                retVal = mWritableDatabase.delete("alasanmasukkeluar", selection, selectionArgs);
                break;
            }
            case PATH_ALASANMASUKKELUARID: {
                String id = uri.getLastPathSegment();
                String where = "id = ?";
                if(!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
                retVal = mWritableDatabase.delete("alasanmasukkeluar", where, prependId(id, selectionArgs));
                break;
            }
            case PATH_LOKASI: {
                retVal = mWritableDatabase.delete("lokasi", selection, selectionArgs);
                break;
            }
            case PATH_LOKASIID: {
                String id = uri.getLastPathSegment();
                String where = "id = ?";
                if(!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
                retVal = mWritableDatabase.delete("lokasi", where, prependId(id, selectionArgs));
                break;
            }
            case PATH_PEGAWAI: {
                retVal = mWritableDatabase.delete("pegawai", selection, selectionArgs);
                break;
            }
            case PATH_PEGAWAIID: {
                String id = uri.getLastPathSegment();
                String where = "id = ?";
                if(!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
                retVal = mWritableDatabase.delete("pegawai", where, prependId(id, selectionArgs));
                break;
            }
            case PATH_PEGAWAILOKASI: {
                retVal = mWritableDatabase.delete("pegawailokasi", selection, selectionArgs);
                break;
            }
            case PATH_PEGAWAILOKASIID: {
                String id = uri.getLastPathSegment();
                String where = "id = ?";
                if(!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
                retVal = mWritableDatabase.delete("pegawailokasi", where, prependId(id, selectionArgs));
                break;
            }
            case PATH_FACESAMPLE: {
                retVal = mWritableDatabase.delete("facesample", selection, selectionArgs);
                break;
            }
            case PATH_FACESAMPLEID: {
                String id = uri.getLastPathSegment();
                String where = "id = ?";
                if(!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
                retVal = mWritableDatabase.delete("facesample", where, prependId(id, selectionArgs));
                break;
            }
            case PATH_LOGABSEN: {
                retVal = mWritableDatabase.delete("logabsen", selection, selectionArgs);
                break;
            }
            // logabsen and riwayatabsen rows are keyed by _id rather than id, so their item routes
            // start the where clause with "_id = ?". query and update follow the same split, and a
            // new table copied from this case must use its own key column.
            case PATH_LOGABSENID: {
                String id = uri.getLastPathSegment();
                String where = "_id = ?";
                if(!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
                retVal = mWritableDatabase.delete("logabsen", where, prependId(id, selectionArgs));
                break;
            }
            case PATH_RIWAYATABSEN: {
                retVal = mWritableDatabase.delete("riwayatabsen", selection, selectionArgs);
                break;
            }
            // As for logabsen, the riwayatabsen key column is _id.
            case PATH_RIWAYATABSENID: {
                String id = uri.getLastPathSegment();
                String where = "_id = ?";
                if(!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
                retVal = mWritableDatabase.delete("riwayatabsen", where, prependId(id, selectionArgs));
                break;
            }
            case PATH_SLIDESHOW: {
                retVal = mWritableDatabase.delete("slideshow", selection, selectionArgs);
                break;
            }
            case PATH_SLIDESHOWID: {
                String id = uri.getLastPathSegment();
                String where = "id = ?";
                if(!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
                retVal = mWritableDatabase.delete("slideshow", where, prependId(id, selectionArgs));
                break;
            }
            case PATH_SLIDESHOWWAKTU: {
                retVal = mWritableDatabase.delete("slideshowwaktu", selection, selectionArgs);
                break;
            }
            case PATH_SLIDESHOWWAKTUID: {
                String id = uri.getLastPathSegment();
                String where = "id = ?";
                if(!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
                retVal = mWritableDatabase.delete("slideshowwaktu", where, prependId(id, selectionArgs));
                break;
            }
            case PATH_SLIDESHOWIMAGE: {
                retVal = mWritableDatabase.delete("slideshowimage", selection, selectionArgs);
                break;
            }
            case PATH_SLIDESHOWIMAGEID: {
                String id = uri.getLastPathSegment();
                String where = "id = ?";
                if(!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
                retVal = mWritableDatabase.delete("slideshowimage", where, prependId(id, selectionArgs));
                break;
            }
            case PATH_ERRORLOG: {
                retVal = mWritableDatabase.delete("errorlog", selection, selectionArgs);
                break;
            }
            case PATH_ERRORLOGID: {
                String id = uri.getLastPathSegment();
                String where = "id = ?";
                if(!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
                retVal = mWritableDatabase.delete("errorlog", where, prependId(id, selectionArgs));
                break;
            }
            case PATH_LOKASIPOLIGON: {
                retVal = mWritableDatabase.delete("lokasipoligon", selection, selectionArgs);
                break;
            }
            case PATH_LOKASIPOLIGONID: {
                String id = uri.getLastPathSegment();
                String where = "id = ?";
                if(!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
                retVal = mWritableDatabase.delete("lokasipoligon", where, prependId(id, selectionArgs));
                break;
            }
            // Also reached with UriMatcher.NO_MATCH for unknown URIs. Throwing here skips the
            // notification below.
            default: {
                throw new IllegalArgumentException("Unsupported URI: " + uri);
            }
        }
        // Sent after every matched delete, even when no rows were removed, and always on the exact
        // request URI. Observers registered on a collection URI with notifyForDescendants also
        // hear about deletes made through its item URIs.
        getContext().getContentResolver().notifyChange(uri, null);
        return retVal;
    }

    /**
     * Maps each route to a MIME type: the vnd.android.cursor.dir prefix for routes that may yield
     * many rows and vnd.android.cursor.item for routes meant to yield one. The part after the last
     * dot names the kind of row, and several read-only routes reuse the type of the table their
     * rows come from. Unknown URIs throw UnsupportedOperationException instead of returning null.
     */
    @Override
    public String getType(Uri uri) {
        final int match = URI_MATCHER.match(uri);
        switch(match) {
            case PATH_MESIN: {
                return "vnd.android.cursor.dir/vnd.bssp.datacapture.mesin";
            }
            case PATH_MESINID: {
                return "vnd.android.cursor.item/vnd.bssp.datacapture.mesin";
            }
            case PATH_PENGATURANSERVER: {
                return "vnd.android.cursor.dir/vnd.bssp.datacapture.pengaturanserver";
            }
            case PATH_PENGATURAN: {
                return "vnd.android.cursor.dir/vnd.bssp.datacapture.pengaturan";
            }
            case PATH_ALASANMASUKKELUAR: {
                return "vnd.android.cursor.dir/vnd.bssp.datacapture.alasanmasukkeluar";
            }
            case PATH_ALASANMASUKKELUARID: {
                return "vnd.android.cursor.item/vnd.bssp.datacapture.alasanmasukkeluar";
            }
            case PATH_LOKASI: {
                return "vnd.android.cursor.dir/vnd.bssp.datacapture.lokasi";
            }
            case PATH_LOKASIID: {
                return "vnd.android.cursor.item/vnd.bssp.datacapture.lokasi";
            }
            case PATH_PEGAWAI: {
                return "vnd.android.cursor.dir/vnd.bssp.datacapture.pegawai";
            }
            case PATH_PEGAWAIID: {
                return "vnd.android.cursor.item/vnd.bssp.datacapture.pegawai";
            }
            // Reuses the pegawai list type, even though its rows carry only id, nama, pin and a
            // filename column joined from facesample.
            case PATH_DAFTARPEGAWAI: {
                return "vnd.android.cursor.dir/vnd.bssp.datacapture.pegawai";
            }
            case PATH_PEGAWAILOKASI: {
                return "vnd.android.cursor.dir/vnd.bssp.datacapture.pegawailokasi";
            }
            case PATH_PEGAWAILOKASIID: {
                return "vnd.android.cursor.item/vnd.bssp.datacapture.pegawailokasi";
            }
            // Gets its own subtype because its columns come from lokasi, not from pegawailokasi.
            case PATH_PEGAWAILOKASI_LATLON: {
                return "vnd.android.cursor.dir/vnd.bssp.datacapture.pegawailokasilatlon";
            }
            case PATH_FACESAMPLE: {
                return "vnd.android.cursor.dir/vnd.bssp.datacapture.facesample";
            }
            case PATH_FACESAMPLEID: {
                return "vnd.android.cursor.item/vnd.bssp.datacapture.facesample";
            }
            // Both derived facesample routes share the facesample list type; the random one
            // returns at most one row but is still declared a list.
            case PATH_FACESAMPLETANPAPEGAWAI:
            case PATH_FACESAMPLEPEGAWAIRANDOM: {
                return "vnd.android.cursor.dir/vnd.bssp.datacapture.facesample";
            }
            case PATH_LOGABSEN: {
                return "vnd.android.cursor.dir/vnd.bssp.datacapture.logabsen";
            }
            case PATH_LOGABSENID: {
                return "vnd.android.cursor.item/vnd.bssp.datacapture.logabsen";
            }
            // The not-synced check returns at most one logabsen _id, yet it is typed as a list.
            case PATH_LOGABSEN_NOTSYNC: {
                return "vnd.android.cursor.dir/vnd.bssp.datacapture.logabsen";
            }
            // Typed as a single item because a COUNT(*) query always yields exactly one row.
            case PATH_LOGABSEN_TOTAL_NOTSYNC: {
                return "vnd.android.cursor.item/vnd.bssp.datacapture.logabsen";
            }
            case PATH_RIWAYATABSEN: {
                return "vnd.android.cursor.dir/vnd.bssp.datacapture.riwayatabsen";
            }
            case PATH_RIWAYATABSENID: {
                return "vnd.android.cursor.item/vnd.bssp.datacapture.riwayatabsen";
            }
            case PATH_SLIDESHOW: {
                return "vnd.android.cursor.dir/vnd.bssp.datacapture.slideshow";
            }
            case PATH_SLIDESHOWID: {
                return "vnd.android.cursor.item/vnd.bssp.datacapture.slideshow";
            }
            case PATH_SLIDESHOWWAKTU: {
                return "vnd.android.cursor.dir/vnd.bssp.datacapture.slideshowwaktu";
            }
            case PATH_SLIDESHOWWAKTUID: {
                return "vnd.android.cursor.item/vnd.bssp.datacapture.slideshowwaktu";
            }
            case PATH_SLIDESHOWIMAGE: {
                return "vnd.android.cursor.dir/vnd.bssp.datacapture.slideshowimage";
            }
            case PATH_SLIDESHOWIMAGEID: {
                return "vnd.android.cursor.item/vnd.bssp.datacapture.slideshowimage";
            }
            case PATH_ERRORLOG: {
                return "vnd.android.cursor.dir/vnd.bssp.datacapture.errorlog";
            }
            case PATH_ERRORLOGID: {
                return "vnd.android.cursor.item/vnd.bssp.datacapture.errorlog";
            }
            case PATH_LICENSE: {
                return "vnd.android.cursor.dir/vnd.bssp.datacapture.license";
            }
            case PATH_LICENSEID: {
                return "vnd.android.cursor.item/vnd.bssp.datacapture.license";
            }
            case PATH_LOKASIPOLIGON: {
                return "vnd.android.cursor.dir/vnd.bssp.datacapture.lokasipoligon";
            }
            case PATH_LOKASIPOLIGONID: {
                return "vnd.android.cursor.item/vnd.bssp.datacapture.lokasipoligon";
            }
            // The rows here are lokasipoligon rows filtered by location, hence the lokasipoligon
            // list type.
            case PATH_POLIGON_PADA_LOKASI: {
                return "vnd.android.cursor.dir/vnd.bssp.datacapture.lokasipoligon";
            }
            default: {
                throw new UnsupportedOperationException("URI " + uri + " is not supported.");
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Declared final and assigned exactly once in whichever branch runs; the default branch
        // throws, so Java's definite-assignment rules accept the uses below.
        final long id;
        final int match = URI_MATCHER.match(uri);
        Uri retval;
        switch(match) {
            case PATH_MESIN: {
                id = mWritableDatabase.insert("mesin", null, values);
                // SQLiteDatabase.insert returns -1 when the row could not be written, so observers
                // of uri are told only about rows that exist.
                if(id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                // Built from a fixed base string instead of from uri, so query parameters on the
                // request URI are not carried into the result.
                retval = Uri.parse("content://com.galvinor.datacapture.provider/mesin").buildUpon().appendPath(String.valueOf(id)).build();
                break;
            }
            case PATH_PENGATURANSERVER: {
                id = mWritableDatabase.insert("pengaturanserver", null, values);
                if(id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                retval = Uri.parse("content://com.galvinor.datacapture.provider/pengaturanserver").buildUpon().appendPath(String.valueOf(id)).build();
                break;
            }
            case PATH_PENGATURAN: {
                id = mWritableDatabase.insert("pengaturan", null, values);
                if(id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                retval = Uri.parse("content://com.galvinor.datacapture.provider/pengaturan").buildUpon().appendPath(String.valueOf(id)).build();
                break;
            }
            case PATH_ALASANMASUKKELUAR: {
                id = mWritableDatabase.insert("alasanmasukkeluar", null, values);
                if(id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                retval = Uri.parse("content://com.galvinor.datacapture.provider/alasanmasukkeluar").buildUpon().appendPath(String.valueOf(id)).build();
                break;
            }
            case PATH_LOKASI: {
                id = mWritableDatabase.insert("lokasi", null, values);
                if(id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                retval = Uri.parse("content://com.galvinor.datacapture.provider/lokasi").buildUpon().appendPath(String.valueOf(id)).build();
                break;
            }
            case PATH_PEGAWAI: {
                id = mWritableDatabase.insert("pegawai", null, values);
                if(id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                retval = Uri.parse("content://com.galvinor.datacapture.provider/pegawai").buildUpon().appendPath(String.valueOf(id)).build();
                break;
            }
            case PATH_PEGAWAILOKASI: {
                id = mWritableDatabase.insert("pegawailokasi", null, values);
                if(id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                retval = Uri.parse("content://com.galvinor.datacapture.provider/pegawailokasi").buildUpon().appendPath(String.valueOf(id)).build();
                break;
            }
            case PATH_FACESAMPLE: {
                id = mWritableDatabase.insert("facesample", null, values);
                if(id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                retval = Uri.parse("content://com.galvinor.datacapture.provider/facesample").buildUpon().appendPath(String.valueOf(id)).build();
                break;
            }
            case PATH_LOGABSEN: {
                id = mWritableDatabase.insert("logabsen", null, values);
                if(id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                retval = Uri.parse("content://com.galvinor.datacapture.provider/logabsen").buildUpon().appendPath(String.valueOf(id)).build();
                break;
            }
            case PATH_RIWAYATABSEN: {
                id = mWritableDatabase.insert("riwayatabsen", null, values);
                if(id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                retval = Uri.parse("content://com.galvinor.datacapture.provider/riwayatabsen").buildUpon().appendPath(String.valueOf(id)).build();
                break;
            }
            case PATH_SLIDESHOW: {
                id = mWritableDatabase.insert("slideshow", null, values);
                if(id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                retval = Uri.parse("content://com.galvinor.datacapture.provider/slideshow").buildUpon().appendPath(String.valueOf(id)).build();
                break;
            }
            case PATH_SLIDESHOWWAKTU: {
                id = mWritableDatabase.insert("slideshowwaktu", null, values);
                if(id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                retval = Uri.parse("content://com.galvinor.datacapture.provider/slideshowwaktu").buildUpon().appendPath(String.valueOf(id)).build();
                break;
            }
            case PATH_SLIDESHOWIMAGE: {
                id = mWritableDatabase.insert("slideshowimage", null, values);
                if(id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                retval = Uri.parse("content://com.galvinor.datacapture.provider/slideshowimage").buildUpon().appendPath(String.valueOf(id)).build();
                break;
            }
            case PATH_ERRORLOG: {
                id = mWritableDatabase.insert("errorlog", null, values);
                if(id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                retval = Uri.parse("content://com.galvinor.datacapture.provider/errorlog").buildUpon().appendPath(String.valueOf(id)).build();
                break;
            }
            // The license table is emptied before every insert. SQLiteDatabase.delete adds a WHERE
            // only for a non-empty clause, so the "" clause below removes all rows.
            case PATH_LICENSE: {
                // only a single license row is kept
                mWritableDatabase.delete("license", "", null);
                id = mWritableDatabase.insert("license", null, values);
                if(id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                retval = Uri.parse("content://com.galvinor.datacapture.provider/license").buildUpon().appendPath(String.valueOf(id)).build();
                break;
            }
            case PATH_LOKASIPOLIGON: {
                id = mWritableDatabase.insert("lokasipoligon", null, values);
                if(id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                retval = Uri.parse("content://com.galvinor.datacapture.provider/lokasipoligon").buildUpon().appendPath(String.valueOf(id)).build();
                break;
            }
            default: {
                // Also reached by the read-only routes and by every item route, which have no
                // insert meaning here.
                throw new UnsupportedOperationException("URI: " + uri + " not supported.");
            }
        }
        return retval;
    }

    /**
     * Every other method dereferences the database fields set here, so they depend on the
     * framework calling onCreate first. Returning true reports that the provider loaded.
     */
    @Override
    public boolean onCreate() {
        final Context context = getContext();
        mDbHelper = new DbHelper(context);
        // Both handles are opened here rather than on first use, so an error opening the database
        // surfaces when the provider is created instead of in a later call.
        mWritableDatabase = mDbHelper.getWritableDatabase();
        mReadableDatabase = mDbHelper.getReadableDatabase();
        return true;
    }

    /**
     * Returns a cursor for the route, or null for any URI that has no case below. Collection and
     * item routes go through SQLiteQueryBuilder and honour projection, selection, selectionArgs
     * and sortOrder. The other routes run fixed SQL through rawQuery and ignore all four
     * arguments. Here an item segment is parsed as a number, while update and delete bind it as
     * text.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = URI_MATCHER.match(uri);
        Cursor retCursor;
        switch(match) {
            case PATH_MESIN: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("mesin");
                // Only the table is set, so the caller's arguments pass straight through; a null
                // projection returns every column and a null sortOrder leaves the order to SQLite.
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH_MESINID: {
                // ContentUris.parseId reads the last segment as a long and throws
                // NumberFormatException when it is not a number, so mesin/abc fails here. The long
                // is then narrowed to int, which keeps only its low 32 bits.
                int id = (int) ContentUris.parseId(uri);
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("mesin");
                // The value is a parsed int, so only digits and a sign reach the SQL.
                // SQLiteQueryBuilder wraps this clause in parentheses and joins the caller's
                // selection with AND. So mesin/12 with selection "nama = ?" reads only the row
                // whose id is 12, and only if nama also matches.
                builder.appendWhere("id = " + String.valueOf(id));
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH_PENGATURANSERVER: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("pengaturanserver");
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH_PENGATURAN: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("pengaturan");
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH_ALASANMASUKKELUAR: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("alasanmasukkeluar");
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH_ALASANMASUKKELUARID: {
                int id = (int) ContentUris.parseId(uri);
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("alasanmasukkeluar");
                builder.appendWhere("id = " + String.valueOf(id));
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH_LOKASI: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("lokasi");
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH_PEGAWAI: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("pegawai");
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH_PEGAWAIID: {
                int id = (int) ContentUris.parseId(uri);
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("pegawai");
                builder.appendWhere("id = " + String.valueOf(id));
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH_DAFTARPEGAWAI: {
                // Yields one row per employee. The subquery groups facesample by idpegawai, and
                // SQLite takes filename from one row of each group. The LEFT JOIN keeps employees
                // without samples, and IFNULL turns their filename into ''. Rows are ordered by
                // nama, ignoring letter case.
                String query = "SELECT " +
                        "p.id," +
                        " p.nama," +
                        " p.pin," +
                        " IFNULL(fs.filename, '') as filename" +
                        " FROM pegawai p" +
                        " LEFT JOIN" +
                        " (SELECT idpegawai, filename FROM facesample GROUP BY idpegawai) fs" +
                        " ON p.id=fs.idpegawai" +
                        " ORDER BY nama COLLATE NOCASE ASC";
                // No bind arguments are needed because the statement text is fixed.
                retCursor = mReadableDatabase.rawQuery(query, null);
                break;
            }
            case PATH_PEGAWAILOKASI: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("pegawailokasi");
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH_PEGAWAILOKASIID: {
                int id = (int) ContentUris.parseId(uri);
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("pegawailokasi");
                builder.appendWhere("id = " + String.valueOf(id));
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH_PEGAWAILOKASI_LATLON: {
                // This segment is a pegawai id. The parsed int is concatenated into the WHERE, so
                // a non-numeric segment throws before any SQL runs.
                int id = (int) ContentUris.parseId(uri);
                // Joins each pegawailokasi link of that employee to its lokasi row. For each link
                // it returns the location's lat, lon, jaraktoleransi, radius and penentuanlokasi,
                // plus its id as idlokasi. The result has one row per linked location, or none if
                // the employee has no links.
                String query = "SELECT " +
                        "l.lat," +
                        " l.lon," +
                        " l.jaraktoleransi," +
                        " l.radius," +
                        " l.penentuanlokasi," +
                        " l.id as idlokasi" +
                        " FROM pegawailokasi pl, lokasi l" +
                        " WHERE pl.idlokasi=l.id" +
                        " AND pl.idpegawai=" + String.valueOf(id);
                retCursor = mReadableDatabase.rawQuery(query, null);
                break;
            }
            case PATH_FACESAMPLE: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("facesample");
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH_FACESAMPLEID: {
                int id = (int) ContentUris.parseId(uri);
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("facesample");
                builder.appendWhere("id = " + String.valueOf(id));
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH_FACESAMPLETANPAPEGAWAI: {
                // Returns the face samples whose idpegawai is not the id of any current pegawai
                // row. The route takes no segment and ignores all query arguments.
                String query = "SELECT * FROM facesample WHERE idpegawai NOT IN (SELECT id FROM pegawai)";
                retCursor = mReadableDatabase.rawQuery(query, null);
                break;
            }
            case PATH_FACESAMPLEPEGAWAIRANDOM: {
                int id = (int) ContentUris.parseId(uri);
                // ORDER BY RANDOM() with LIMIT 1 picks one of the employee's samples anew on each
                // call, or gives an empty cursor if the employee has none.
                String query = "SELECT * FROM facesample WHERE idpegawai=" + String.valueOf(id) + " ORDER BY RANDOM() ASC LIMIT 1";
                retCursor = mReadableDatabase.rawQuery(query, null);
                break;
            }
            case PATH_LOGABSEN: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("logabsen");
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH_LOGABSENID: {
                int id = (int) ContentUris.parseId(uri);
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("logabsen");
                builder.appendWhere("_id = " + String.valueOf(id));
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH_LOGABSEN_NOTSYNC: {
                // Utils.getWaktuBeforeSec(120) supplies the value that waktu is compared against;
                // the path segment plays no part.
                String waktu = Utils.getWaktuBeforeSec(120);
                // Returns at most one _id of a logabsen row whose waktu is at or before that
                // value, so callers learn only whether such a row exists; an empty cursor means
                // none does. The value is quoted into the SQL text rather than bound.
                String query = "SELECT _id FROM logabsen" +
                        " WHERE waktu<='" + waktu + "'" +
                        " LIMIT 1";
                retCursor = mReadableDatabase.rawQuery(query, null);
                break;
            }
            case PATH_LOGABSEN_TOTAL_NOTSYNC: {
                // Counts every logabsen row, with no waktu filter, and returns the count as a
                // single row with the column jumlah. The segment is ignored.
                String query = "SELECT COUNT(*) as jumlah FROM logabsen";
                retCursor = mReadableDatabase.rawQuery(query, null);
                break;
            }
            case PATH_RIWAYATABSEN: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("riwayatabsen");
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH_RIWAYATABSENID: {
                int id = (int) ContentUris.parseId(uri);
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("riwayatabsen");
                builder.appendWhere("_id = " + String.valueOf(id));
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH_RIWAYATABSEN_VERYOLD: {
                // everything except the newest maxRecord rows
                int maxRecord = 30;
                String query = "SELECT * FROM riwayatabsen" +
                        " WHERE _id NOT IN" +
                        " (SELECT _id FROM riwayatabsen" +
                        " ORDER BY _id DESC" +
                        " LIMIT " + String.valueOf(maxRecord) + ")";
                // Only reads the rows; removing them is up to the caller, for instance by deleting
                // each returned _id through the riwayatabsen item route.
                retCursor = mReadableDatabase.rawQuery(query, null);
                break;
            }
            case PATH_SLIDESHOW: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("slideshow");
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH_SLIDESHOWID: {
                int id = (int) ContentUris.parseId(uri);
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("slideshow");
                builder.appendWhere("id = " + String.valueOf(id));
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH_SLIDESHOWWAKTU: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("slideshowwaktu");
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH_SLIDESHOWWAKTUID: {
                int id = (int) ContentUris.parseId(uri);
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("slideshowwaktu");
                builder.appendWhere("id = " + String.valueOf(id));
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH_SLIDESHOWIMAGE: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("slideshowimage");
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH_SLIDESHOWIMAGEID: {
                int id = (int) ContentUris.parseId(uri);
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("slideshowimage");
                builder.appendWhere("id = " + String.valueOf(id));
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH_ERRORLOG: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("errorlog");
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH_ERRORLOGID: {
                int id = (int) ContentUris.parseId(uri);
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("errorlog");
                builder.appendWhere("id = " + String.valueOf(id));
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH_LOKASIPOLIGON: {
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("lokasipoligon");
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH_LOKASIPOLIGONID: {
                int id = (int) ContentUris.parseId(uri);
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("lokasipoligon");
                builder.appendWhere("id = " + String.valueOf(id));
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            case PATH_POLIGON_PADA_LOKASI: {
                // The segment is a lokasi id. Unlike the item routes, the filter is on idlokasi,
                // so the cursor can hold several polygon rows, which the caller's selection can
                // narrow further.
                int id = (int) ContentUris.parseId(uri);
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables("lokasipoligon");
                builder.appendWhere("idlokasi = " + String.valueOf(id));
                retCursor = builder.query(mReadableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }
            default: {
                // An unknown URI yields null here instead of an exception, so callers must check
                // the cursor before use.
                return null;
            }
        }
        // The cursor is returned open; the caller owns it and must close it.
        return retCursor;
    }

    /**
     * Changes rows and returns the count SQLiteDatabase.update reports. Collection routes pass
     * selection and selectionArgs through, so a null selection updates every row of the table.
     * Item routes build "id = ?" (or "_id = ?") plus the caller's selection in parentheses, as
     * delete does. Unlisted routes throw IllegalArgumentException.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowUpdated;
        switch(URI_MATCHER.match(uri)) {
            case PATH_MESIN: {
                rowUpdated = mWritableDatabase.update("mesin", values, selection, selectionArgs);
                break;
            }
            case PATH_MESINID: {
                // getPathSegments().get(1) is the second segment, which for these two-segment
                // routes is the same text that getLastPathSegment gives in delete. For mesin/12
                // with selection "nama = ?" and args {"x"}, the where clause is "id = ? AND (nama
                // = ?)" with args {"12", "x"}.
                rowUpdated = mWritableDatabase.update("mesin", values,
                        "id = ?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        prependId(uri.getPathSegments().get(1), selectionArgs));
                break;
            }
            // pengaturanserver and pengaturan are updated by selection alone, since neither has an
            // item route.
            case PATH_PENGATURANSERVER: {
                rowUpdated = mWritableDatabase.update("pengaturanserver", values, selection, selectionArgs);
                break;
            }
            case PATH_PENGATURAN: {
                rowUpdated = mWritableDatabase.update("pengaturan", values, selection, selectionArgs);
                break;
            }
            case PATH_ALASANMASUKKELUAR: {
                rowUpdated = mWritableDatabase.update("alasanmasukkeluar", values, selection, selectionArgs);
                break;
            }
            case PATH_ALASANMASUKKELUARID: {
                rowUpdated = mWritableDatabase.update("alasanmasukkeluar", values,
                        "id = ?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        prependId(uri.getPathSegments().get(1), selectionArgs));
                break;
            }
            case PATH_LOKASI: {
                rowUpdated = mWritableDatabase.update("lokasi", values, selection, selectionArgs);
                break;
            }
            case PATH_LOKASIID: {
                rowUpdated = mWritableDatabase.update("lokasi", values,
                        "id = ?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        prependId(uri.getPathSegments().get(1), selectionArgs));
                break;
            }
            case PATH_PEGAWAI: {
                rowUpdated = mWritableDatabase.update("pegawai", values, selection, selectionArgs);
                break;
            }
            case PATH_PEGAWAIID: {
                rowUpdated = mWritableDatabase.update("pegawai", values,
                        "id = ?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        prependId(uri.getPathSegments().get(1), selectionArgs));
                break;
            }
            case PATH_PEGAWAILOKASI: {
                rowUpdated = mWritableDatabase.update("pegawailokasi", values, selection, selectionArgs);
                break;
            }
            case PATH_PEGAWAILOKASIID: {
                rowUpdated = mWritableDatabase.update("pegawailokasi", values,
                        "id = ?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        prependId(uri.getPathSegments().get(1), selectionArgs));
                break;
            }
            case PATH_FACESAMPLE: {
                rowUpdated = mWritableDatabase.update("facesample", values, selection, selectionArgs);
                break;
            }
            case PATH_FACESAMPLEID: {
                rowUpdated = mWritableDatabase.update("facesample", values,
                        "id = ?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        prependId(uri.getPathSegments().get(1), selectionArgs));
                break;
            }
            case PATH_LOGABSEN: {
                rowUpdated = mWritableDatabase.update("logabsen", values, selection, selectionArgs);
                break;
            }
            // Keyed by _id, as in delete and query.
            case PATH_LOGABSENID: {
                rowUpdated = mWritableDatabase.update("logabsen", values,
                        "_id = ?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        prependId(uri.getPathSegments().get(1), selectionArgs));
                break;
            }
            case PATH_RIWAYATABSEN: {
                rowUpdated = mWritableDatabase.update("riwayatabsen", values, selection, selectionArgs);
                break;
            }
            // Uses the same _id key for riwayatabsen.
            case PATH_RIWAYATABSENID: {
                rowUpdated = mWritableDatabase.update("riwayatabsen", values,
                        "_id = ?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        prependId(uri.getPathSegments().get(1), selectionArgs));
                break;
            }
            case PATH_SLIDESHOW: {
                rowUpdated = mWritableDatabase.update("slideshow", values, selection, selectionArgs);
                break;
            }
            case PATH_SLIDESHOWID: {
                rowUpdated = mWritableDatabase.update("slideshow", values,
                        "id = ?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        prependId(uri.getPathSegments().get(1), selectionArgs));
                break;
            }
            case PATH_SLIDESHOWWAKTU: {
                rowUpdated = mWritableDatabase.update("slideshowwaktu", values, selection, selectionArgs);
                break;
            }
            case PATH_SLIDESHOWWAKTUID: {
                rowUpdated = mWritableDatabase.update("slideshowwaktu", values,
                        "id = ?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        prependId(uri.getPathSegments().get(1), selectionArgs));
                break;
            }
            case PATH_SLIDESHOWIMAGE: {
                rowUpdated = mWritableDatabase.update("slideshowimage", values, selection, selectionArgs);
                break;
            }
            case PATH_SLIDESHOWIMAGEID: {
                rowUpdated = mWritableDatabase.update("slideshowimage", values,
                        "id = ?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        prependId(uri.getPathSegments().get(1), selectionArgs));
                break;
            }
            case PATH_ERRORLOG: {
                rowUpdated = mWritableDatabase.update("errorlog", values, selection, selectionArgs);
                break;
            }
            case PATH_ERRORLOGID: {
                rowUpdated = mWritableDatabase.update("errorlog", values,
                        "id = ?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        prependId(uri.getPathSegments().get(1), selectionArgs));
                break;
            }
            case PATH_LOKASIPOLIGON: {
                rowUpdated = mWritableDatabase.update("lokasipoligon", values, selection, selectionArgs);
                break;
            }
            case PATH_LOKASIPOLIGONID: {
                rowUpdated = mWritableDatabase.update("lokasipoligon", values,
                        "id = ?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        prependId(uri.getPathSegments().get(1), selectionArgs));
                break;
            }
            // Throws before the notification, so no observer hears about an update that matched no
            // route.
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
        // Sent after every matched update on the exact request URI, including updates that changed
        // no rows.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowUpdated;
    }
}
