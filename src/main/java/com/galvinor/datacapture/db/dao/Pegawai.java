/*
 * Maps one database row with the columns id, nama, pin, pemindai, inserted and checksum_voice to a
 * Serializable object and back. fromCursor reads the cursor's current row by column name.
 * getContentValues writes the fields under those same names for an insert or update. equals
 * compares two instances field by field, matching the id exactly and the text fields ignoring
 * case.
 */
package com.galvinor.datacapture.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class Pegawai implements Serializable {

    public int id;
    public String nama;
    public String pin;
    public String pemindai;
    public String inserted;
    public String checksum_voice;

    public Pegawai(int id, String nama, String pin, String pemindai, String inserted, String checksum_voice) {
        this.id = id;
        this.nama = nama;
        this.pin = pin;
        this.pemindai = pemindai;
        this.inserted = inserted;
        this.checksum_voice = checksum_voice;
    }

    /**
     * Reads only the row the cursor is positioned on, so the caller must move the cursor onto a
     * valid row first. Each column is found by name, so the query must select all six names; an
     * absent name makes getColumnIndex return -1.
     */
    public static Pegawai fromCursor(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("id"));
        String nama = cursor.getString(cursor.getColumnIndex("nama"));
        String pin = cursor.getString(cursor.getColumnIndex("pin"));
        String pemindai = cursor.getString(cursor.getColumnIndex("pemindai"));
        String inserted = cursor.getString(cursor.getColumnIndex("inserted"));
        String checksum_voice = cursor.getString(cursor.getColumnIndex("checksum_voice"));

        return new Pegawai(id, nama, pin, pemindai, inserted, checksum_voice);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Pegawai entity = (Pegawai) o;
        if (id != entity.id) {
            return false;
        }
        // Text fields match ignoring case: pins "ab12" and "AB12" with everything else the same
        // make two objects equal.
        if (!nama.equalsIgnoreCase(entity.nama)) {
            return false;
        }
        if (!pin.equalsIgnoreCase(entity.pin)) {
            return false;
        }
        // pemindai is optional: both must be null or both set and equal
        if ((pemindai == null && entity.pemindai != null) || (pemindai != null && entity.pemindai == null)) {
            return false;
        }
        if (pemindai != null && entity.pemindai != null) {
            if (!pemindai.equalsIgnoreCase(entity.pemindai)) {
                return false;
            }
        }
        if (!inserted.equalsIgnoreCase(entity.inserted)) {
            return false;
        }
        if (!checksum_voice.equalsIgnoreCase(entity.checksum_voice)) {
            return false;
        }
        return true;
    }

    /**
     * Keys are the same column names fromCursor reads, so writing these values and reading the row
     * back yields the same field values. A null String is put as a null value under its key, not
     * left out.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("nama", nama);
        values.put("pin", pin);
        values.put("pemindai", pemindai);
        values.put("inserted", inserted);
        values.put("checksum_voice", checksum_voice);
        return values;
    }

    public String getNama() {
        return nama;
    }
}
