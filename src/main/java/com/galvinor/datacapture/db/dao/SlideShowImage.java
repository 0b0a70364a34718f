package com.galvinor.datacapture.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 * One slideshow image (table slideshowimage; server JSON {id, filename, checksum}). filename is
 * the file's name under .absensi/slideshow, checksum the MD5 of the file the server sends.
 */
public class SlideShowImage implements Serializable {
    public int id;
    public String filename;
    public String checksum;

    public SlideShowImage(int id, String filename, String checksum) {
        this.id = id;
        this.filename = filename;
        this.checksum = checksum;
    }

    public static SlideShowImage fromCursor(Cursor c) {
        return new SlideShowImage(
                c.getInt(c.getColumnIndex("id")),
                c.getString(c.getColumnIndex("filename")),
                c.getString(c.getColumnIndex("checksum"))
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
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        SlideShowImage o = (SlideShowImage) other;
        if (this.id != o.id) {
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

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("id", this.id);
        cv.put("filename", this.filename);
        cv.put("checksum", this.checksum);
        return cv;
    }
}
