/*
 * Converts one row with id, nama, pin and filename columns between a Cursor, this object and
 * ContentValues, and decides equality field by field. getNama and getPin return the public fields
 * unchanged.
 */
package com.galvinor.datacapture.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class DaftarPegawai implements Serializable {
    public int id;
    public String nama;
    public String pin;
    public String filename;

    public DaftarPegawai(int id, String nama, String pin, String filename) {
        this.id = id;
        this.nama = nama;
        this.pin = pin;
        this.filename = filename;
    }

    /**
     * Reads the current row only, so the caller positions the cursor first. The column names match
     * the keys written by getContentValues.
     */
    public static DaftarPegawai fromCursor(Cursor c) {
        return new DaftarPegawai(
                c.getInt(c.getColumnIndex("id")),
                c.getString(c.getColumnIndex("nama")),
                c.getString(c.getColumnIndex("pin")),
                c.getString(c.getColumnIndex("filename"))
        );
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        DaftarPegawai o = (DaftarPegawai) other;
        if (this.id != o.id) {
            return false;
        }
        if (!this.nama.equalsIgnoreCase(o.nama)) {
            return false;
        }
        if (!this.pin.equalsIgnoreCase(o.pin)) {
            return false;
        }
        // filename is only checked for being null on one side and not the other. So "a.jpg" and
        // "b.jpg" count as equal, while null and "a.jpg" do not. nama and pin compare without case
        // and must be non-null on this object.
        if (this.filename == null && o.filename != null) {
            return false;
        }
        if (this.filename != null && o.filename == null) {
            return false;
        }
        return true;
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("id", this.id);
        cv.put("nama", this.nama);
        cv.put("pin", this.pin);
        cv.put("filename", this.filename);
        return cv;
    }

    public String getNama() {
        return nama;
    }

    public String getPin() {
        return pin;
    }
}
