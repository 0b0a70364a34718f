/*
 * Represents one row of eleven columns holding int, double and string values. fromCursor reads
 * each with the getter matching its Java type, getContentValues writes all eleven back including
 * _id, and equals requires every field to match.
 */
package com.galvinor.datacapture.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class LogAbsen implements Serializable {
    public int _id;
    public String waktu;
    public int idpegawai;
    public String masukkeluar;
    public int idalasanmasukkeluar;
    public double lat;
    public double lon;
    public String status;
    public String konfirmasi;
    public String filename;
    public String checksum;

    /**
     * Stores the arguments as given with no defaults or checks, so null strings stay null.
     */
    public LogAbsen(int _id, String waktu, int idpegawai, String masukkeluar, int idalasanmasukkeluar, double lat, double lon, String status, String konfirmasi, String filename, String checksum) {
        this._id = _id;
        this.waktu = waktu;
        this.idpegawai = idpegawai;
        this.masukkeluar = masukkeluar;
        this.idalasanmasukkeluar = idalasanmasukkeluar;
        this.lat = lat;
        this.lon = lon;
        this.status = status;
        this.konfirmasi = konfirmasi;
        this.filename = filename;
        this.checksum = checksum;
    }

    /**
     * The cursor must already be on a row. lat and lon are read with getDouble, while _id,
     * idpegawai and idalasanmasukkeluar use getInt.
     */
    public static LogAbsen fromCursor(Cursor c) {
        return new LogAbsen(
                c.getInt(c.getColumnIndex("_id")),
                c.getString(c.getColumnIndex("waktu")),
                c.getInt(c.getColumnIndex("idpegawai")),
                c.getString(c.getColumnIndex("masukkeluar")),
                c.getInt(c.getColumnIndex("idalasanmasukkeluar")),
                c.getDouble(c.getColumnIndex("lat")),
                c.getDouble(c.getColumnIndex("lon")),
                c.getString(c.getColumnIndex("status")),
                c.getString(c.getColumnIndex("konfirmasi")),
                c.getString(c.getColumnIndex("filename")),
                c.getString(c.getColumnIndex("checksum"))
        );
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        LogAbsen o = (LogAbsen) other;
        if (this._id != o._id) {
            return false;
        }
        // String fields compare with equalsIgnoreCase and must be non-null on this object. A null
        // on the other object only gives false.
        if (!this.waktu.equalsIgnoreCase(o.waktu)) {
            return false;
        }
        if (this.idpegawai != o.idpegawai) {
            return false;
        }
        if (!this.masukkeluar.equalsIgnoreCase(o.masukkeluar)) {
            return false;
        }
        if (this.idalasanmasukkeluar != o.idalasanmasukkeluar) {
            return false;
        }
        // Coordinates compare with !=, so 0.0 and -0.0 match but NaN never matches. An object with
        // a NaN lat is therefore unequal to a separate copy of itself, though the identity check
        // above still returns true for the same instance.
        if (this.lat != o.lat) {
            return false;
        }
        if (this.lon != o.lon) {
            return false;
        }
        if (!this.status.equalsIgnoreCase(o.status)) {
            return false;
        }
        if (!this.konfirmasi.equalsIgnoreCase(o.konfirmasi)) {
            return false;
        }
        if (!this.filename.equalsIgnoreCase(o.filename)) {
            return false;
        }
        if (!this.checksum.equalsIgnoreCase(o.checksum)) {
            return false;
        }
        return true;
    }

    /**
     * Unlike FaceSample, _id is included here, so using these values in an insert sets that column
     * explicitly.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("_id", this._id);
        cv.put("waktu", this.waktu);
        cv.put("idpegawai", this.idpegawai);
        cv.put("masukkeluar", this.masukkeluar);
        cv.put("idalasanmasukkeluar", this.idalasanmasukkeluar);
        cv.put("lat", this.lat);
        cv.put("lon", this.lon);
        cv.put("status", this.status);
        cv.put("konfirmasi", this.konfirmasi);
        cv.put("filename", this.filename);
        cv.put("checksum", this.checksum);
        return cv;
    }
}
