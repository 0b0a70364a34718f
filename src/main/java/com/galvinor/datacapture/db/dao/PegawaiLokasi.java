/*
 * Maps one database row that pairs an idpegawai with an idlokasi under its own id to an object and
 * back. fromCursor reads the three int columns from the cursor's current row, getContentValues
 * writes them under the same names, and equals requires all three numbers to match exactly.
 */
package com.galvinor.datacapture.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class PegawaiLokasi implements Serializable {

    public int id;
    public int idpegawai;
    public int idlokasi;

    public PegawaiLokasi(int id, int idpegawai, int idlokasi) {
        this.id = id;
        this.idpegawai = idpegawai;
        this.idlokasi = idlokasi;
    }

    /**
     * The cursor must already sit on a row, and its query must select id, idpegawai and idlokasi,
     * because each is looked up by name.
     */
    public static PegawaiLokasi fromCursor(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("id"));
        int idpegawai = cursor.getInt(cursor.getColumnIndex("idpegawai"));
        int idlokasi = cursor.getInt(cursor.getColumnIndex("idlokasi"));

        return new PegawaiLokasi(id, idpegawai, idlokasi);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PegawaiLokasi entity = (PegawaiLokasi) o;
        if (id != entity.id) {
            return false;
        }
        if (idpegawai != entity.idpegawai) {
            return false;
        }
        if (idlokasi != entity.idlokasi) {
            return false;
        }
        return true;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("idpegawai", idpegawai);
        values.put("idlokasi", idlokasi);
        return values;
    }
}
