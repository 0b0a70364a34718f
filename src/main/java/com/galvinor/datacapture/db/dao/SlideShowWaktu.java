/*
 * Carries one slideshow time window. fromCursor reads a row by column name, getContentValues
 * writes the same three columns back, and equals compares all three.
 */
package com.galvinor.datacapture.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 * One slideshow time window (table slideshowwaktu; server JSON {id, waktumulai, waktuselesai}).
 * waktumulai and waktuselesai are "HH:mm:ss".
 */
public class SlideShowWaktu implements Serializable {
    public int id;
    public String waktumulai;
    public String waktuselesai;

    public SlideShowWaktu(int id, String waktumulai, String waktuselesai) {
        this.id = id;
        this.waktumulai = waktumulai;
        this.waktuselesai = waktuselesai;
    }

    /**
     * The cursor must already sit on a row; a column missing from it gives index -1, and the read
     * then fails.
     */
    public static SlideShowWaktu fromCursor(Cursor c) {
        return new SlideShowWaktu(
                c.getInt(c.getColumnIndex("id")),
                c.getString(c.getColumnIndex("waktumulai")),
                c.getString(c.getColumnIndex("waktuselesai"))
        );
    }

    /**
     * Every field is compared, with text ignoring case; string fields of this object must be
     * non-null.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Comparing classes, not instanceof, means a subclass instance never equals this one.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        SlideShowWaktu o = (SlideShowWaktu) other;
        if (this.id != o.id) {
            return false;
        }
        if (!this.waktumulai.equalsIgnoreCase(o.waktumulai)) {
            return false;
        }
        if (!this.waktuselesai.equalsIgnoreCase(o.waktuselesai)) {
            return false;
        }
        return true;
    }

    /**
     * The keys match those fromCursor reads, so a stored object reads back equal.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("id", this.id);
        cv.put("waktumulai", this.waktumulai);
        cv.put("waktuselesai", this.waktuselesai);
        return cv;
    }
}
