/*
 * Holds one row with two int ids and eight text columns, and converts it between Cursor, object
 * and ContentValues. fromCursor reads the current row by column name, and getContentValues writes
 * the same names back. equals needs both ids equal and each text field matching ignoring case,
 * while hashCode draws on the ids alone, so the two stay consistent.
 */
package com.galvinor.datacapture.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.galvinor.datacapture.helper.Utils;

import java.io.Serializable;

public class RiwayatAbsen implements Serializable {

    /**
     * _id and _idlogabsen are the only fields hashCode uses, so changing either while the object
     * sits in a HashSet or HashMap leaves it under its old hash, where lookups no longer find it.
     */
    public int _id;
    public int _idlogabsen;
    public String waktu;
    public String masukkeluar;
    public String nama;
    public String alasanmasukkeluar;
    public String status;
    public String konfirmasi;
    public String filename;
    public String sync;

    public RiwayatAbsen(int _id, int _idlogabsen, String waktu, String masukkeluar, String nama, String alasanmasukkeluar, String status, String konfirmasi, String filename, String sync) {
        this._id = _id;
        this._idlogabsen = _idlogabsen;
        this.waktu = waktu;
        this.masukkeluar = masukkeluar;
        this.nama = nama;
        this.alasanmasukkeluar = alasanmasukkeluar;
        this.status = status;
        this.konfirmasi = konfirmasi;
        this.filename = filename;
        this.sync = sync;
    }

    /**
     * The cursor must be on a valid row, and its query must select all ten columns by these names,
     * including the leading underscores; a misspelled or absent name makes getColumnIndex return
     * -1.
     */
    public static RiwayatAbsen fromCursor(Cursor cursor) {
        int _id = cursor.getInt(cursor.getColumnIndex("_id"));
        int _idlogabsen = cursor.getInt(cursor.getColumnIndex("_idlogabsen"));
        String waktu = cursor.getString(cursor.getColumnIndex("waktu"));
        String masukkeluar = cursor.getString(cursor.getColumnIndex("masukkeluar"));
        String nama = cursor.getString(cursor.getColumnIndex("nama"));
        String alasanmasukkeluar = cursor.getString(cursor.getColumnIndex("alasanmasukkeluar"));
        String status = cursor.getString(cursor.getColumnIndex("status"));
        String konfirmasi = cursor.getString(cursor.getColumnIndex("konfirmasi"));
        String filename = cursor.getString(cursor.getColumnIndex("filename"));
        String sync = cursor.getString(cursor.getColumnIndex("sync"));

        return new RiwayatAbsen(_id, _idlogabsen, waktu, masukkeluar, nama, alasanmasukkeluar, status, konfirmasi, filename, sync);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RiwayatAbsen entity = (RiwayatAbsen) o;
        if (_id != entity._id) {
            return false;
        }
        if (_idlogabsen != entity._idlogabsen) {
            return false;
        }
        // waktu is compared as text ignoring case, so one instant written in two formats counts as
        // different. A null String field equals only null.
        if (!Utils.sama(waktu, entity.waktu)) {
            return false;
        }
        if (!Utils.sama(masukkeluar, entity.masukkeluar)) {
            return false;
        }
        if (!Utils.sama(nama, entity.nama)) {
            return false;
        }
        if (!Utils.sama(alasanmasukkeluar, entity.alasanmasukkeluar)) {
            return false;
        }
        if (!Utils.sama(status, entity.status)) {
            return false;
        }
        if (!Utils.sama(konfirmasi, entity.konfirmasi)) {
            return false;
        }
        if (!Utils.sama(filename, entity.filename)) {
            return false;
        }
        if (!Utils.sama(sync, entity.sync)) {
            return false;
        }
        return true;
    }

    /**
     * Example: _id 5 and _idlogabsen 7 give 31 * 5 + 7 = 162. For very large ids the int
     * arithmetic wraps around, which still yields a valid hash.
     */
    @Override
    public int hashCode() {
        // Equal objects have the same ids.
        return 31 * _id + _idlogabsen;
    }

    /**
     * Keys match the names fromCursor reads, so a row written from these values reads back into an
     * object equal to this one; null text fields go in as null values.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("_id", _id);
        values.put("_idlogabsen", _idlogabsen);
        values.put("waktu", waktu);
        values.put("masukkeluar", masukkeluar);
        values.put("nama", nama);
        values.put("alasanmasukkeluar", alasanmasukkeluar);
        values.put("status", status);
        values.put("konfirmasi", konfirmasi);
        values.put("filename", filename);
        values.put("sync", sync);
        return values;
    }
}
