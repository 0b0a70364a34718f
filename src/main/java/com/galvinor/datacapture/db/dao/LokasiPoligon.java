/*
 * Models one row that ties an idlokasi to a single lat/lon pair, converting between a cursor row,
 * this object and ContentValues. All four fields are numeric.
 */
package com.galvinor.datacapture.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class LokasiPoligon implements Serializable {
    public int id;
    public int idlokasi;
    public double lat;
    public double lon;

    public LokasiPoligon(int id, int idlokasi, double lat, double lon) {
        this.id = id;
        this.idlokasi = idlokasi;
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * Reads the current row only, so the cursor must be positioned first.
     */
    public static LokasiPoligon fromCursor(Cursor c) {
        return new LokasiPoligon(
                c.getInt(c.getColumnIndex("id")),
                c.getInt(c.getColumnIndex("idlokasi")),
                c.getDouble(c.getColumnIndex("lat")),
                c.getDouble(c.getColumnIndex("lon"))
        );
    }

    /**
     * Only numbers are compared, so no field can be null. The coordinates compare with !=, so -0.0
     * matches 0.0 but NaN never matches.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        LokasiPoligon o = (LokasiPoligon) other;
        if (this.id != o.id) {
            return false;
        }
        if (this.idlokasi != o.idlokasi) {
            return false;
        }
        if (this.lat != o.lat) {
            return false;
        }
        if (this.lon != o.lon) {
            return false;
        }
        return true;
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("id", this.id);
        cv.put("idlokasi", this.idlokasi);
        cv.put("lat", this.lat);
        cv.put("lon", this.lon);
        return cv;
    }
}
