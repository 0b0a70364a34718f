/*
 * Holds one row of five columns. fromCursor builds it from a cursor's current row and
 * getContentValues turns it back into column values. equals compares all five fields, and
 * getKeterangan returns the keterangan field.
 */
package com.galvinor.datacapture.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class ErrorLog implements Serializable {
    public int id;
    public String waktu;
    public String refid;
    public int idpegawai;
    public String keterangan;

    public ErrorLog(int id, String waktu, String refid, int idpegawai, String keterangan) {
        this.id = id;
        this.waktu = waktu;
        this.refid = refid;
        this.idpegawai = idpegawai;
        this.keterangan = keterangan;
    }

    /**
     * Uses the cursor's current position without moving it, so the cursor must be on a valid row.
     * The two int fields are read with getInt and the rest with getString.
     */
    public static ErrorLog fromCursor(Cursor c) {
        return new ErrorLog(
                c.getInt(c.getColumnIndex("id")),
                c.getString(c.getColumnIndex("waktu")),
                c.getString(c.getColumnIndex("refid")),
                c.getInt(c.getColumnIndex("idpegawai")),
                c.getString(c.getColumnIndex("keterangan"))
        );
    }

    /**
     * waktu, refid and keterangan compare without regard to case and must be non-null on this
     * object, or the comparison throws NullPointerException. id and idpegawai must match exactly.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        ErrorLog o = (ErrorLog) other;
        if (this.id != o.id) {
            return false;
        }
        if (!this.waktu.equalsIgnoreCase(o.waktu)) {
            return false;
        }
        if (!this.refid.equalsIgnoreCase(o.refid)) {
            return false;
        }
        if (this.idpegawai != o.idpegawai) {
            return false;
        }
        if (!this.keterangan.equalsIgnoreCase(o.keterangan)) {
            return false;
        }
        return true;
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("id", this.id);
        cv.put("waktu", this.waktu);
        cv.put("refid", this.refid);
        cv.put("idpegawai", this.idpegawai);
        cv.put("keterangan", this.keterangan);
        return cv;
    }

    public String getKeterangan() {
        return keterangan;
    }
}
