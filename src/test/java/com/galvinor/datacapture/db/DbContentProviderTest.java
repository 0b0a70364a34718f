/*
 * Exercises the app's content provider through a ContentResolver on Robolectric's application. The
 * first test covers the item routes ("table/id") of logabsen and riwayatabsen. Query, update and
 * delete act by the appended row id, and a caller's selection stays within that row. The second
 * test rebuilds logabsen as a version-114 database with a DOUBLE checksum column. Inserts through
 * the provider must then keep an all-digit MD5 as text and continue the row ids after the deleted
 * highest one.
 */
package com.galvinor.datacapture.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static com.galvinor.datacapture.sync.SyncAdapterTest.column;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DbContentProviderTest {
    /**
     * The authority prefix: a table name gives the collection route, and "/" plus an id gives the
     * item route.
     */
    private static final String PROVIDER = "content://com.galvinor.datacapture.provider/";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Test
    public void theItemRoutesOfLogabsenAndRiwayatabsenGoByTheirRowId() {
        for (String table : new String[]{"logabsen", "riwayatabsen"}) {
            ContentValues cv = new ContentValues();
            // riwayatabsen rows also get _idlogabsen and sync, put once and kept for both inserts.
            if (table.equals("riwayatabsen")) {
                cv.put("_idlogabsen", 1);
                cv.put("sync", "0");
            }
            cv.put("filename", "a.face");
            long a = ContentUris.parseId(resolver.insert(Uri.parse(PROVIDER + table), cv));
            // Reusing cv means only filename differs between rows a and b.
            cv.put("filename", "b.face");
            long b = ContentUris.parseId(resolver.insert(Uri.parse(PROVIDER + table), cv));

            try (Cursor c = resolver.query(Uri.parse(PROVIDER + table + "/" + b), null, null, null, null)) {
                c.moveToFirst();
                assertEquals(1, c.getCount());
                assertEquals("b.face", c.getString(c.getColumnIndexOrThrow("filename")));
            }
            cv.put("filename", "c.face");
            assertEquals(1, resolver.update(Uri.parse(PROVIDER + table + "/" + b), cv, null, null));
            // The caller's selection, with an OR in it, stays within the item's row.
            assertEquals(0, resolver.delete(Uri.parse(PROVIDER + table + "/" + b), "filename = ? OR filename = ?", new String[]{"x.face", "a.face"}));
            // Deleting a through its own route leaves only b, whose filename is now "c.face".
            assertEquals(1, resolver.delete(Uri.parse(PROVIDER + table + "/" + a), null, null));
            assertEquals(Arrays.asList("c.face"), column(table, "filename"));
        }
    }

    @Test
    public void anAllDigitMd5StaysTextAlsoInADatabaseOfTheOldVersion() {
        SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
        db.execSQL("DROP TABLE logabsen");
        // Declared DOUBLE, checksum has REAL affinity, so SQLite would turn digit-only text into a
        // number.
        db.execSQL("CREATE TABLE logabsen (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, waktu VARCHAR(14), idpegawai INTEGER,"
                + " masukkeluar VARCHAR(1), idalasanmasukkeluar INTEGER, lat DOUBLE, lon DOUBLE, status VARCHAR(1),"
                + " konfirmasi VARCHAR(20), filename VARCHAR(50), checksum DOUBLE)");
        // Row 8 is inserted and deleted so the AUTOINCREMENT sequence stands at 8, and the next
        // insert must get 9.
        db.execSQL("INSERT INTO logabsen (_id, checksum) VALUES (7, '0cc175b9c0f1b6a831c399e269772661'), (8, '')");
        db.execSQL("DELETE FROM logabsen WHERE _id = 8");
        // Stamped 114 and closed, so the provider's helper opens this database afresh at that
        // version.
        db.setVersion(114);
        db.close();

        ContentValues cv = new ContentValues();
        cv.put("checksum", "12345678901234567890123456789012");
        // A 32-digit value stored as REAL would lose digits; the expected list reads it back
        // exactly as text.
        assertEquals(9, ContentUris.parseId(resolver.insert(Uri.parse(PROVIDER + "logabsen"), cv)));
        assertEquals(Arrays.asList("0cc175b9c0f1b6a831c399e269772661", "12345678901234567890123456789012"), column("logabsen", "checksum"));
    }
}
