/*
 * Wraps a row of three string columns. fromCursor reads the cursor's current row, getContentValues
 * writes the same three keys, and equals compares them.
 */
package com.galvinor.datacapture.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class License implements Serializable {
    public String devcode;
    public String license;
    public String hash;

    public License(String devcode, String license, String hash) {
        this.devcode = devcode;
        this.license = license;
        this.hash = hash;
    }

    public static License fromCursor(Cursor c) {
        return new License(
                c.getString(c.getColumnIndex("devcode")),
                c.getString(c.getColumnIndex("license")),
                c.getString(c.getColumnIndex("hash"))
        );
    }

    /**
     * All three fields compare with equalsIgnoreCase, so values differing only in letter case,
     * such as "abc" and "ABC", are treated as equal. This object's fields must be non-null.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        License o = (License) other;
        if (!this.devcode.equalsIgnoreCase(o.devcode)) {
            return false;
        }
        if (!this.license.equalsIgnoreCase(o.license)) {
            return false;
        }
        if (!this.hash.equalsIgnoreCase(o.hash)) {
            return false;
        }
        return true;
    }

    /**
     * Only these three keys are written, and there is no numeric id column for this row.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("devcode", this.devcode);
        cv.put("license", this.license);
        cv.put("hash", this.hash);
        return cv;
    }
}
