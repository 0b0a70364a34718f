/*
 * Creates and migrates the app's local SQLite database through Android's SQLiteOpenHelper. A new
 * database runs onCreate, which builds every table from the CREATE TABLE constants. An existing
 * database whose stored version is below DATABASE_VERSION runs onUpgrade, whose steps replay each
 * later schema change in order. Every open of a writable connection switches on foreign key
 * enforcement. The constants are therefore the target schema that the upgrade steps must reproduce
 * for older databases.
 */
package com.galvinor.datacapture.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * Name of the database file; changing it would open a new, empty database rather than migrate
     * the old one.
     */
    private static final String DATABASE_NAME = "bssp.datacapture";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file: a lower stored version
     * runs onUpgrade, an equal one runs neither, and a higher one goes to onDowngrade, which by
     * default throws. Each schema change needs this raised and a matching step added to onUpgrade,
     * or upgraded installs keep the old schema while new ones get the new one.
     */
    private static final int DATABASE_VERSION = 115;

    private static final String TABLE_LICENSE = "CREATE TABLE license (" +
            "       devcode         VARCHAR(4)," +
            "   license         TEXT," +
            "   hash            VARCHAR(32)" +
            ");";

    private static final String TABLE_MESIN = "CREATE TABLE mesin (" +
            "       id                      INTEGER PRIMARY KEY," +
            "   nama                    VARCHAR(30)," +
            "   cekjamserver            VARCHAR(1)," +
            "   utcdefault              VARCHAR(1)," +
            "   utc                     VARCHAR(6)," +
            "   ijinkanpendaftaran      VARCHAR(1)," +
            "   perangkat_bt_rfidnfc    VARCHAR(17)," +
            "   perangkat_bt_bukakunci  VARCHAR(17)," +
            "   fixgps_gunakan          VARCHAR(1)," +
            "   fixgps_latitude         DOUBLE," +
            "   fixgps_longitude        DOUBLE," +
            "   deteksiekspresi         VARCHAR(10)" +
            ");";

    private static final String TABLE_PENGATURANSERVER = "CREATE TABLE pengaturanserver (" +
            "       url_checktimediff         TEXT," +
            "   url_checktimediff_alt     TEXT" +
            ");";

    private static final String TABLE_PENGATURAN = "CREATE TABLE pengaturan (" +
            "       idperusahaan                                    INTEGER NOT NULL," +
            "   namaperusahaan                                  VARCHAR(100) NOT NULL," +
            "   batas_kemiripan_absen_wajah                     INTEGER," +
            "   batas_kemiripan_konfirmasi_absen_wajah          INTEGER," +
            "   batas_kemiripan_pendaftaran_wajah               INTEGER," +
            "   pemindai_rfid                                   VARCHAR(1)," +
            "   pemindai_nfc                                    VARCHAR(1)," +
            "   pemindai_barcode                                VARCHAR(1)," +
            "   absen_harus_dengan_alasan                       VARCHAR(1)," +
            "   utc                                             VARCHAR(6)," +
            "   toleransi_waktu_server                          INTEGER," +
            "   gps_harus_aktif                                 VARCHAR(1)," +
            "   toleransi_jarak_gps                             INTEGER," +
            "   end_of_day                                      VARCHAR(8)," +
            "   mesin_polapengaman_pakai                        VARCHAR(1)," +
            "   mesin_polapengaman                              VARCHAR(9)," +
            "   mesin_deteksiekspresi                           VARCHAR(1)," +
            "   mesin_deteksiekspresi_batas                     INTEGER," +
            "   mesin_tampilportal                              VARCHAR(1)," +
            "   mesin_tampillatarpeta                           VARCHAR(1)," +
            "   ispremium                                       VARCHAR(1)," +
            "   gunakan_absen_wajah_otomatis                    VARCHAR(1)," +
            "   batas_kemiripan_absen_wajah_otomatis            INTEGER," +
            "   batas_kemiripan_konfirmasi_absen_wajah_otomatis INTEGER," +
            "   kamera_opsi                                     VARCHAR(10)," +
            "   kamera_digunakan                                VARCHAR(10)," +
            "   getid_opsi                                      VARCHAR(20)," +
            "   gps_perbolehkan_absen_diluar_area               VARCHAR(1)" +
            ");";

    private static final String TABLE_ALASANMASUKKELUAR = "CREATE TABLE alasanmasukkeluar (" +
            "       id              INTEGER PRIMARY KEY," +
            "   alasan          VARCHAR(100)," +
            "   icon            VARCHAR(30)," +
            "   tampilsaat      VARCHAR(2)," +
            "   terhitungkerja  VARCHAR(1)," +
            "   urutan          INTEGER," +
            "   inserted        VARCHAR(19)" +
            ");";

    private static final String TABLE_LOKASI = "CREATE TABLE lokasi (" +
            "       id                  INTEGER PRIMARY KEY," +
            "   nama                VARCHAR(30)," +
            "   lat                 DOUBLE," +
            "   lon                 DOUBLE," +
            "   inserted            VARCHAR(19)," +
            "   jaraktoleransi      VARCHAR(20)," +
            "   radius              INTEGER," +
            "   penentuanlokasi     VARCHAR(10)" +
            ");";

    private static final String TABLE_PEGAWAI = "CREATE TABLE pegawai (" +
            "       id              INTEGER PRIMARY KEY," +
            "   nama            VARCHAR(100)," +
            "   pin             VARCHAR(20)," +
            "   pemindai        VARCHAR(64)," +
            "   inserted        VARCHAR(19)," +
            "   checksum_voice  VARCHAR(32)" +
            ");";

    /**
     * Link rows between pegawai and lokasi. The cascades delete them when either parent row is
     * deleted, but only while foreign keys are on, which onOpen arranges.
     */
    private static final String TABLE_PEGAWAILOKASI = "CREATE TABLE pegawailokasi (" +
            "       id              INTEGER PRIMARY KEY," +
            "   idpegawai       INTEGER," +
            "   idlokasi        INTEGER," +
            "   FOREIGN KEY(idpegawai) REFERENCES pegawai(id) ON DELETE CASCADE," +
            "   FOREIGN KEY(idlokasi) REFERENCES lokasi(id) ON DELETE CASCADE" +
            ");";

    /**
     * _id is the local autoincrementing key, separate from the id column. There is no foreign key
     * to pegawai, so deleting a pegawai row leaves these rows in place.
     */
    private static final String TABLE_FACESAMPLE = "CREATE TABLE facesample (" +
            "       _id             INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
            "   _sync           VARCHAR(1)," +
            "   _deleted        VARCHAR(1)," +
            "   id              INTEGER," +
            "   idpegawai       INTEGER," +
            "   filename        VARCHAR(50)," +
            "   checksum        VARCHAR(32)," +
            "   inserted        VARCHAR(19)" +
            ");";

    /**
     * Column order matters: the version 115 upgrade step rebuilds this table from this constant
     * and copies rows with SELECT *, which matches columns by position. Any column added here must
     * therefore also be handled in that step.
     */
    private static final String TABLE_LOGABSEN = "CREATE TABLE logabsen (" +
            "       _id                 INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
            "   waktu               VARCHAR(14)," +
            "   idpegawai           INTEGER," +
            "   masukkeluar         VARCHAR(1)," +
            "   idalasanmasukkeluar INTEGER," +
            "   lat                 DOUBLE," +
            "   lon                 DOUBLE," +
            "   status              VARCHAR(1)," +
            "   konfirmasi          VARCHAR(20)," +
            "   filename            VARCHAR(50)," +
            "   checksum            VARCHAR(32)" +
            ");";

    /**
     * _idlogabsen and filename are NOT NULL, so inserts must supply both; there is no foreign key
     * back to logabsen.
     */
    private static final String TABLE_RIWAYATABSEN = "CREATE TABLE riwayatabsen (" +
            "       _id                 INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
            "   _idlogabsen         INTEGER NOT NULL," +
            "   waktu               VARCHAR(14)," +
            "   masukkeluar         VARCHAR(1)," +
            "   nama                VARCHAR(100)," +
            "   alasanmasukkeluar   VARCHAR(100)," +
            "   status              VARCHAR(1)," +
            "   konfirmasi          VARCHAR(20)," +
            "   filename            VARCHAR(50) NOT NULL," +
            "   sync                VARCHAR(1) NOT NULL" +
            ");";

    private static final String TABLE_ERRORLOG = "CREATE TABLE errorlog (" +
            "       id                  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
            "   waktu               VARCHAR(14)," +
            "   refid               VARCHAR(30)," +
            "   idpegawai           INTEGER," +
            "   keterangan          TEXT" +
            ");";

    private static final String TABLE_SLIDESHOW = "CREATE TABLE slideshow (" +
            "       id               INTEGER PRIMARY KEY," +
            "   nama             VARCHAR(100)," +
            "   timeout          INTEGER," +
            "   durasiperslide   INTEGER" +
            ");";

    private static final String TABLE_SLIDESHOWWAKTU = "CREATE TABLE slideshowwaktu (" +
            "       id               INTEGER PRIMARY KEY," +
            "   waktumulai       VARCHAR(8)," +
            "   waktuselesai     VARCHAR(8)" +
            ");";

    private static final String TABLE_SLIDESHOWIMAGE = "CREATE TABLE slideshowimage (" +
            "       id               INTEGER PRIMARY KEY," +
            "   filename         VARCHAR(255)," +
            "   checksum         VARCHAR(32)" +
            ");";

    /**
     * Run both by onCreate and by the version 111 upgrade step. A change here reaches new
     * databases and those upgraded from below 111, but databases already at 111 or later need
     * their own step.
     */
    private static final String TABLE_LOKASIPOLIGON = "CREATE TABLE lokasipoligon (" +
            "       id                  INTEGER PRIMARY KEY," +
            "   idlokasi            INTEGER," +
            "   lat                 DOUBLE," +
            "   lon                 DOUBLE" +
            ");";
    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates pegawai and lokasi before pegawailokasi, which references them. SQLiteOpenHelper
     * runs this inside a transaction, so a failing statement leaves no partial schema.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_LICENSE);
        db.execSQL(TABLE_MESIN);
        db.execSQL(TABLE_PENGATURANSERVER);
        db.execSQL(TABLE_PENGATURAN);
        db.execSQL(TABLE_ALASANMASUKKELUAR);
        db.execSQL(TABLE_LOKASI);
        db.execSQL(TABLE_PEGAWAI);
        db.execSQL(TABLE_PEGAWAILOKASI);

        db.execSQL(TABLE_FACESAMPLE);
        db.execSQL(TABLE_LOGABSEN);
        db.execSQL(TABLE_RIWAYATABSEN);

        db.execSQL(TABLE_SLIDESHOW);
        db.execSQL(TABLE_SLIDESHOWWAKTU);
        db.execSQL(TABLE_SLIDESHOWIMAGE);

        db.execSQL(TABLE_ERRORLOG);

        db.execSQL(TABLE_LOKASIPOLIGON);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Each step is guarded by oldVersion < N rather than an exact match, so one call applies every
     * step the database has missed, in ascending order. Example: a database at 108 skips the steps
     * for 101 to 108 and runs those for 109 through 115. newVersion is not read. The steps run in
     * SQLiteOpenHelper's transaction, so a failure rolls all of them back and the stored version
     * stays at oldVersion.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion < 101){
            db.execSQL("ALTER TABLE pengaturan ADD COLUMN mesin_tampilportal VARCHAR(1)");
            // ADD COLUMN leaves existing rows with NULL, so each step pairs its new columns with
            // an UPDATE that fills rows already present; rows inserted later get no default from
            // the schema.
            db.execSQL("UPDATE pengaturan SET mesin_tampilportal='t'");
        }

        // This step creates pengaturanserver, so the ALTER in step 105, which needs the table to
        // exist, must stay after it.
        if (oldVersion < 102){
            // the alternate url column is added by the step for version 105
            db.execSQL("CREATE TABLE pengaturanserver (       url_checktimediff         TEXT)");
        }

        if (oldVersion < 104){
            db.execSQL("ALTER TABLE pengaturan ADD COLUMN mesin_tampillatarpeta VARCHAR(1)");
            db.execSQL("ALTER TABLE pengaturan ADD COLUMN ispremium VARCHAR(1)");
            db.execSQL("UPDATE pengaturan SET mesin_tampillatarpeta='t', ispremium='t'");
        }

        // Reached by databases that got the one-column table from step 102. New databases already
        // have both columns from TABLE_PENGATURANSERVER and never run this.
        if (oldVersion < 105){
            db.execSQL("ALTER TABLE pengaturanserver ADD COLUMN url_checktimediff_alt TEXT");
            db.execSQL("UPDATE pengaturanserver SET url_checktimediff_alt=''");
        }

        if (oldVersion < 106){
            db.execSQL("ALTER TABLE pengaturan ADD COLUMN gunakan_absen_wajah_otomatis VARCHAR(1)");
            db.execSQL("ALTER TABLE pengaturan ADD COLUMN batas_kemiripan_absen_wajah_otomatis INTEGER");
            db.execSQL("ALTER TABLE pengaturan ADD COLUMN batas_kemiripan_konfirmasi_absen_wajah_otomatis INTEGER");
            // The threshold values of 100 fill only rows already present; a row inserted later
            // gets NULL unless the inserting code sets it.
            db.execSQL("UPDATE pengaturan SET gunakan_absen_wajah_otomatis='t', batas_kemiripan_absen_wajah_otomatis=100, batas_kemiripan_konfirmasi_absen_wajah_otomatis=100");
        }

        if (oldVersion < 107){
            db.execSQL("ALTER TABLE pegawai ADD COLUMN checksum_voice VARCHAR(32)");
            db.execSQL("UPDATE pegawai SET checksum_voice=''");
        }

        if (oldVersion < 108){
            db.execSQL("ALTER TABLE mesin ADD COLUMN perangkat_bt_rfidnfc VARCHAR(17)");
            db.execSQL("ALTER TABLE mesin ADD COLUMN perangkat_bt_bukakunci VARCHAR(17)");
            db.execSQL("UPDATE mesin SET perangkat_bt_rfidnfc='', perangkat_bt_bukakunci=''");
        }

        if (oldVersion < 109){
            db.execSQL("ALTER TABLE lokasi ADD COLUMN jaraktoleransi VARCHAR(20)");
            db.execSQL("ALTER TABLE lokasi ADD COLUMN radius INTEGER");
            db.execSQL("UPDATE lokasi SET jaraktoleransi='default', radius=0");
            db.execSQL("ALTER TABLE pengaturan ADD COLUMN kamera_opsi VARCHAR(10)");
            db.execSQL("ALTER TABLE pengaturan ADD COLUMN kamera_digunakan VARCHAR(10)");
            db.execSQL("UPDATE pengaturan SET kamera_opsi='depan', kamera_digunakan='depan'");
        }

        if (oldVersion < 110){
            db.execSQL("ALTER TABLE pengaturan ADD COLUMN getid_opsi VARCHAR(20)");
            db.execSQL("UPDATE pengaturan SET getid_opsi='pin'");
        }

        if (oldVersion < 111){
            db.execSQL("ALTER TABLE mesin ADD COLUMN fixgps_gunakan VARCHAR(1)");
            db.execSQL("ALTER TABLE mesin ADD COLUMN fixgps_latitude DOUBLE");
            db.execSQL("ALTER TABLE mesin ADD COLUMN fixgps_longitude DOUBLE");
            db.execSQL("UPDATE mesin SET fixgps_gunakan='t', fixgps_latitude=0, fixgps_longitude=0");
            db.execSQL("ALTER TABLE lokasi ADD COLUMN penentuanlokasi VARCHAR(10)");
            db.execSQL("UPDATE lokasi SET penentuanlokasi='radius'");
            db.execSQL(TABLE_LOKASIPOLIGON);
        }

        if (oldVersion < 112){
            db.execSQL("ALTER TABLE pengaturan ADD COLUMN gps_perbolehkan_absen_diluar_area VARCHAR(1)");
            db.execSQL("UPDATE pengaturan SET gps_perbolehkan_absen_diluar_area='y'");
        }

        if (oldVersion < 113){
            db.execSQL("ALTER TABLE mesin ADD COLUMN deteksiekspresi VARCHAR(10)");
            db.execSQL("UPDATE mesin SET deteksiekspresi='default'");
        }

        if (oldVersion < 114){
            // Blanks the license column of every existing row while keeping devcode and hash.
            db.execSQL("UPDATE license SET license=''");
        }

        if (oldVersion < 115){
            // logabsen.checksum was DOUBLE, which stored an all-digit MD5 as a number. The table is
            // rebuilt with the current TABLE_LOGABSEN, keeping its rows and its AUTOINCREMENT count.
            db.execSQL("ALTER TABLE logabsen RENAME TO logabsen_lama");
            // Built from the current TABLE_LOGABSEN, so the column types of the rebuilt table
            // replace those of the renamed one.
            db.execSQL(TABLE_LOGABSEN);
            // SQLite moves the table's sqlite_sequence row to the new name on RENAME. Copying it
            // back keeps new _id values above every id ever issued, even for rows since deleted.
            // If logabsen never had a row inserted, there is no sequence row and nothing is
            // copied.
            db.execSQL("INSERT INTO sqlite_sequence (name, seq) SELECT 'logabsen', seq FROM sqlite_sequence WHERE name = 'logabsen_lama'");
            // SELECT * matches columns by position, so this works only while the old and new
            // tables have the same columns in the same order. Checksum values are converted to
            // text by the new column's affinity as they are inserted.
            db.execSQL("INSERT INTO logabsen SELECT * FROM logabsen_lama");
            // Dropping the old table also removes its sqlite_sequence row.
            db.execSQL("DROP TABLE logabsen_lama");
        }
    }
}
