/*
 * Keeps one twelve-column row, mostly strings plus two double coordinates, and moves it between a
 * cursor row, this object and ContentValues. equals compares all twelve fields. No field is parsed
 * or validated here; the strings are kept exactly as read or assigned.
 */
package com.galvinor.datacapture.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class Mesin implements Serializable {
    public int id;
    public String nama;
    public String cekjamserver;
    public String utcdefault;
    public String utc;
    public String ijinkanpendaftaran;
    public String perangkat_bt_rfidnfc;
    public String perangkat_bt_bukakunci;
    public String fixgps_gunakan;
    public double fixgps_latitude;
    public double fixgps_longitude;
    public String deteksiekspresi;

    /**
     * Assigns all twelve arguments unchanged. Unlike FaceSample there are no defaults, so a null
     * argument stays null and makes equals throw when this object is the receiver.
     */
    public Mesin(int id, String nama, String cekjamserver, String utcdefault, String utc, String ijinkanpendaftaran, String perangkat_bt_rfidnfc, String perangkat_bt_bukakunci, String fixgps_gunakan, double fixgps_latitude, double fixgps_longitude, String deteksiekspresi) {
        this.id = id;
        this.nama = nama;
        this.cekjamserver = cekjamserver;
        this.utcdefault = utcdefault;
        this.utc = utc;
        this.ijinkanpendaftaran = ijinkanpendaftaran;
        this.perangkat_bt_rfidnfc = perangkat_bt_rfidnfc;
        this.perangkat_bt_bukakunci = perangkat_bt_bukakunci;
        this.fixgps_gunakan = fixgps_gunakan;
        this.fixgps_latitude = fixgps_latitude;
        this.fixgps_longitude = fixgps_longitude;
        this.deteksiekspresi = deteksiekspresi;
    }

    /**
     * The cursor must already be on a row. Its column names must match the keys used in
     * getContentValues, including the underscored ones such as perangkat_bt_rfidnfc and
     * fixgps_latitude. A name missing from the query gives index -1.
     */
    public static Mesin fromCursor(Cursor c) {
        return new Mesin(
                c.getInt(c.getColumnIndex("id")),
                c.getString(c.getColumnIndex("nama")),
                c.getString(c.getColumnIndex("cekjamserver")),
                c.getString(c.getColumnIndex("utcdefault")),
                c.getString(c.getColumnIndex("utc")),
                c.getString(c.getColumnIndex("ijinkanpendaftaran")),
                c.getString(c.getColumnIndex("perangkat_bt_rfidnfc")),
                c.getString(c.getColumnIndex("perangkat_bt_bukakunci")),
                c.getString(c.getColumnIndex("fixgps_gunakan")),
                c.getDouble(c.getColumnIndex("fixgps_latitude")),
                c.getDouble(c.getColumnIndex("fixgps_longitude")),
                c.getString(c.getColumnIndex("deteksiekspresi"))
        );
    }

    /**
     * Returns false at the first differing field, in declaration order. The nine string fields
     * compare with equalsIgnoreCase, so "Y" equals "y", and id must match exactly.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        Mesin o = (Mesin) other;
        if (this.id != o.id) {
            return false;
        }
        if (!this.nama.equalsIgnoreCase(o.nama)) {
            return false;
        }
        if (!this.cekjamserver.equalsIgnoreCase(o.cekjamserver)) {
            return false;
        }
        if (!this.utcdefault.equalsIgnoreCase(o.utcdefault)) {
            return false;
        }
        if (!this.utc.equalsIgnoreCase(o.utc)) {
            return false;
        }
        if (!this.ijinkanpendaftaran.equalsIgnoreCase(o.ijinkanpendaftaran)) {
            return false;
        }
        if (!this.perangkat_bt_rfidnfc.equalsIgnoreCase(o.perangkat_bt_rfidnfc)) {
            return false;
        }
        if (!this.perangkat_bt_bukakunci.equalsIgnoreCase(o.perangkat_bt_bukakunci)) {
            return false;
        }
        if (!this.fixgps_gunakan.equalsIgnoreCase(o.fixgps_gunakan)) {
            return false;
        }
        // The fixed coordinates compare as doubles with !=, so 0.0 equals -0.0, but a NaN latitude
        // makes two separate objects unequal.
        if (this.fixgps_latitude != o.fixgps_latitude) {
            return false;
        }
        if (this.fixgps_longitude != o.fixgps_longitude) {
            return false;
        }
        if (!this.deteksiekspresi.equalsIgnoreCase(o.deteksiekspresi)) {
            return false;
        }
        return true;
    }

    /**
     * Puts all twelve fields including id, so an update built from these values rewrites every
     * column, and null strings become null column values.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("id", this.id);
        cv.put("nama", this.nama);
        cv.put("cekjamserver", this.cekjamserver);
        cv.put("utcdefault", this.utcdefault);
        cv.put("utc", this.utc);
        cv.put("ijinkanpendaftaran", this.ijinkanpendaftaran);
        cv.put("perangkat_bt_rfidnfc", this.perangkat_bt_rfidnfc);
        cv.put("perangkat_bt_bukakunci", this.perangkat_bt_bukakunci);
        cv.put("fixgps_gunakan", this.fixgps_gunakan);
        cv.put("fixgps_latitude", this.fixgps_latitude);
        cv.put("fixgps_longitude", this.fixgps_longitude);
        cv.put("deteksiekspresi", this.deteksiekspresi);
        return cv;
    }
}
