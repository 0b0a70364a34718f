/*
 * Carries one row that has both a local _id and a separate id, plus _sync and _deleted flag
 * strings. The constructor and getContentValues both fill defaults for those flags, fromCursor
 * reads the full row, and equals looks only at the content fields.
 */
package com.galvinor.datacapture.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class FaceSample implements Serializable {
    public int _id;
    public String _sync;
    public String _deleted;
    public int id;
    public int idpegawai;
    public String filename;
    public String checksum;
    public String inserted;

    public FaceSample(int _id, String _sync, String _deleted, int id, int idpegawai, String filename, String checksum, String inserted) {
        this._id = _id;
        // A null _sync becomes "1" and a null _deleted becomes "0", so an object built with nulls
        // still carries a value for both flags.
        this._sync = _sync == null ? "1" : _sync;
        this._deleted = _deleted == null ? "0" : _deleted;
        this.id = id;
        this.idpegawai = idpegawai;
        this.filename = filename;
        this.checksum = checksum;
        this.inserted = inserted;
    }

    public static FaceSample fromCursor(Cursor c) {
        return new FaceSample(
                c.getInt(c.getColumnIndex("_id")),
                c.getString(c.getColumnIndex("_sync")),
                c.getString(c.getColumnIndex("_deleted")),
                c.getInt(c.getColumnIndex("id")),
                c.getInt(c.getColumnIndex("idpegawai")),
                c.getString(c.getColumnIndex("filename")),
                c.getString(c.getColumnIndex("checksum")),
                c.getString(c.getColumnIndex("inserted"))
        );
    }

    /**
     * _id, _sync and _deleted are left out. Two objects with the same content but different local
     * _id values therefore count as equal. filename, checksum and inserted compare without case
     * and must be non-null on this object.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        FaceSample o = (FaceSample) other;
        if (this.id != o.id) {
            return false;
        }
        if (this.idpegawai != o.idpegawai) {
            return false;
        }
        if (!this.filename.equalsIgnoreCase(o.filename)) {
            return false;
        }
        if (!this.checksum.equalsIgnoreCase(o.checksum)) {
            return false;
        }
        if (!this.inserted.equalsIgnoreCase(o.inserted)) {
            return false;
        }
        return true;
    }

    /**
     * The flags are defaulted again because the public fields can be set to null after
     * construction. _id is never put, so these values never set that column.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("_sync", this._sync == null ? "1" : this._sync);
        cv.put("_deleted", this._deleted == null ? "0" : this._deleted);
        cv.put("id", this.id);
        cv.put("idpegawai", this.idpegawai);
        cv.put("filename", this.filename);
        cv.put("checksum", this.checksum);
        cv.put("inserted", this.inserted);
        return cv;
    }
}
