/*
 * Holds the pair of URL strings url_checktimediff and url_checktimediff_alt from one database row
 * and converts them to and from Cursor and ContentValues form. equals and hashCode are defined
 * together, so instances whose URLs match land in the same hash bucket.
 */
package com.galvinor.datacapture.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.galvinor.datacapture.helper.Utils;

import java.io.Serializable;

public class PengaturanServer implements Serializable {

    public String url_checktimediff;
    public String url_checktimediff_alt;

    public PengaturanServer(String url_checktimediff, String url_checktimediff_alt) {
        this.url_checktimediff = url_checktimediff;
        this.url_checktimediff_alt = url_checktimediff_alt;
    }

    /**
     * The cursor must already be on a row, and its query must select both columns by these names.
     */
    public static PengaturanServer fromCursor(Cursor cursor) {
        String url_checktimediff = cursor.getString(cursor.getColumnIndex("url_checktimediff"));
        String url_checktimediff_alt = cursor.getString(cursor.getColumnIndex("url_checktimediff_alt"));

        return new PengaturanServer(url_checktimediff, url_checktimediff_alt);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PengaturanServer entity = (PengaturanServer) o;
        // Case is ignored, so URLs differing only in path case count as equal. A null field equals
        // only null.
        if (!Utils.sama(url_checktimediff, entity.url_checktimediff)) {
            return false;
        }
        if (!Utils.sama(url_checktimediff_alt, entity.url_checktimediff_alt)) {
            return false;
        }
        return true;
    }

    /**
     * Example: URLs of length 20 and 25 give 31 * 20 + 25 = 645; a null URL counts as length 0, so
     * two nulls hash to 0.
     */
    @Override
    public int hashCode() {
        // Strings equal ignoring case have the same length, so equal objects hash alike.
        return 31 * (url_checktimediff == null ? 0 : url_checktimediff.length())
                + (url_checktimediff_alt == null ? 0 : url_checktimediff_alt.length());
    }

    /**
     * Keys match the names fromCursor reads; a null URL is stored as a null value under its key,
     * not left out.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("url_checktimediff", url_checktimediff);
        values.put("url_checktimediff_alt", url_checktimediff_alt);
        return values;
    }
}
