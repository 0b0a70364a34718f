/*
 * Holds one row of eight columns. fromCursor builds it from the cursor's current row,
 * getContentValues writes the eight keys back, and equals checks every field. jaraktoleransi is
 * kept as a string while radius is an int, and both pass through unchanged.
 */
package com.galvinor.datacapture.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class Lokasi implements Serializable {
    public int id;
    public String nama;
    public double lat;
    public double lon;
    public String inserted;
    public String jaraktoleransi;
    public int radius;
    public String penentuanlokasi;

    public Lokasi(int id, String nama, double lat, double lon, String inserted, String jaraktoleransi, int radius, String penentuanlokasi) {
        this.id = id;
        this.nama = nama;
        this.lat = lat;
        this.lon = lon;
        this.inserted = inserted;
        this.jaraktoleransi = jaraktoleransi;
        this.radius = radius;
        this.penentuanlokasi = penentuanlokasi;
    }

    /**
     * Reads without moving the cursor, so the caller must have moved it to a row. The typed
     * getters match the field types: getDouble for lat and lon, getInt for id and radius.
     */
    public static Lokasi fromCursor(Cursor c) {
        return new Lokasi(
                c.getInt(c.getColumnIndex("id")),
                c.getString(c.getColumnIndex("nama")),
                c.getDouble(c.getColumnIndex("lat")),
                c.getDouble(c.getColumnIndex("lon")),
                c.getString(c.getColumnIndex("inserted")),
                c.getString(c.getColumnIndex("jaraktoleransi")),
                c.getInt(c.getColumnIndex("radius")),
                c.getString(c.getColumnIndex("penentuanlokasi"))
        );
    }

    /**
     * Checks fields in declaration order and returns false at the first mismatch. Strings compare
     * without case and must be non-null on this object. Doubles compare with !=, so 0.0 equals
     * -0.0 and NaN equals nothing.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        Lokasi o = (Lokasi) other;
        if (this.id != o.id) {
            return false;
        }
        if (!this.nama.equalsIgnoreCase(o.nama)) {
            return false;
        }
        if (this.lat != o.lat) {
            return false;
        }
        if (this.lon != o.lon) {
            return false;
        }
        if (!this.inserted.equalsIgnoreCase(o.inserted)) {
            return false;
        }
        if (!this.jaraktoleransi.equalsIgnoreCase(o.jaraktoleransi)) {
            return false;
        }
        if (this.radius != o.radius) {
            return false;
        }
        if (!this.penentuanlokasi.equalsIgnoreCase(o.penentuanlokasi)) {
            return false;
        }
        return true;
    }

    /**
     * lat and lon are put as Double values and id and radius as Integer values.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("id", this.id);
        cv.put("nama", this.nama);
        cv.put("lat", this.lat);
        cv.put("lon", this.lon);
        cv.put("inserted", this.inserted);
        cv.put("jaraktoleransi", this.jaraktoleransi);
        cv.put("radius", this.radius);
        cv.put("penentuanlokasi", this.penentuanlokasi);
        return cv;
    }
}
