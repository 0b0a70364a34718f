/*
 * Holds one row with an id, a nama and two int settings, timeout and durasiperslide, and converts
 * it to and from Cursor and ContentValues form. equals compares the numbers exactly and nama
 * ignoring case, and hashCode uses id alone.
 */
package com.galvinor.datacapture.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class SlideShow implements Serializable {

    public int id;
    public String nama;
    public int timeout;
    public int durasiperslide;

    public SlideShow(int id, String nama, int timeout, int durasiperslide) {
        this.id = id;
        this.nama = nama;
        this.timeout = timeout;
        this.durasiperslide = durasiperslide;
    }

    /**
     * Needs the cursor on a valid row whose query selects id, nama, timeout and durasiperslide by
     * these names.
     */
    public static SlideShow fromCursor(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("id"));
        String nama = cursor.getString(cursor.getColumnIndex("nama"));
        int timeout = cursor.getInt(cursor.getColumnIndex("timeout"));
        int durasiperslide = cursor.getInt(cursor.getColumnIndex("durasiperslide"));

        return new SlideShow(id, nama, timeout, durasiperslide);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SlideShow entity = (SlideShow) o;
        if (id != entity.id) {
            return false;
        }
        // Example: names "Lobby" and "LOBBY" with equal numbers make two objects equal.
        if (!nama.equalsIgnoreCase(entity.nama)) {
            return false;
        }
        if (timeout != entity.timeout) {
            return false;
        }
        if (durasiperslide != entity.durasiperslide) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Equal objects have the same id.
        return id;
    }

    /**
     * id is written along with the other columns, so a row made from these values keeps this
     * object's id.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("nama", nama);
        values.put("timeout", timeout);
        values.put("durasiperslide", durasiperslide);
        return values;
    }
}
