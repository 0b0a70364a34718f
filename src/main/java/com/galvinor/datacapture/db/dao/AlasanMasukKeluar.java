/*
 * Maps one database row of seven columns to a mutable object and back. fromCursor reads the
 * cursor's current row by column name, getContentValues writes the same seven keys for an insert
 * or update, and equals compares every field. Being Serializable, an instance can be passed
 * through Java serialization, for example in an Android Bundle or Intent extra.
 */
package com.galvinor.datacapture.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class AlasanMasukKeluar implements Serializable {
    public int id;
    public String alasan;
    public String icon;
    public String tampilsaat;
    public String terhitungkerja;
    public int urutan;
    public String inserted;

    public AlasanMasukKeluar(int id, String alasan, String icon, String tampilsaat, String terhitungkerja, int urutan, String inserted) {
        this.id = id;
        this.alasan = alasan;
        this.icon = icon;
        this.tampilsaat = tampilsaat;
        this.terhitungkerja = terhitungkerja;
        this.urutan = urutan;
        this.inserted = inserted;
    }

    /**
     * Reads only the row the cursor currently points at and never moves it, so the caller must
     * position the cursor first, for example with moveToFirst or moveToNext. A column name absent
     * from the query makes getColumnIndex return -1.
     */
    public static AlasanMasukKeluar fromCursor(Cursor c) {
        return new AlasanMasukKeluar(
                c.getInt(c.getColumnIndex("id")),
                c.getString(c.getColumnIndex("alasan")),
                c.getString(c.getColumnIndex("icon")),
                c.getString(c.getColumnIndex("tampilsaat")),
                c.getString(c.getColumnIndex("terhitungkerja")),
                c.getInt(c.getColumnIndex("urutan")),
                c.getString(c.getColumnIndex("inserted"))
        );
    }

    /**
     * The five string fields are compared with equalsIgnoreCase, so "Ya" and "ya" match. A null
     * string field on this object throws NullPointerException, while a null on the other object
     * only yields false.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        AlasanMasukKeluar o = (AlasanMasukKeluar) other;
        if (this.id != o.id) {
            return false;
        }
        if (!this.alasan.equalsIgnoreCase(o.alasan)) {
            return false;
        }
        if (!this.icon.equalsIgnoreCase(o.icon)) {
            return false;
        }
        if (!this.tampilsaat.equalsIgnoreCase(o.tampilsaat)) {
            return false;
        }
        if (!this.terhitungkerja.equalsIgnoreCase(o.terhitungkerja)) {
            return false;
        }
        if (this.urutan != o.urutan) {
            return false;
        }
        if (!this.inserted.equalsIgnoreCase(o.inserted)) {
            return false;
        }
        return true;
    }

    /**
     * Every field is put, including id, and a null string is stored as a null column value.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("id", this.id);
        cv.put("alasan", this.alasan);
        cv.put("icon", this.icon);
        cv.put("tampilsaat", this.tampilsaat);
        cv.put("terhitungkerja", this.terhitungkerja);
        cv.put("urutan", this.urutan);
        cv.put("inserted", this.inserted);
        return cv;
    }
}
