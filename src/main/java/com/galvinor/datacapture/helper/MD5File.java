/*
 * Hashes a file's bytes with MD5 in 8 KB chunks and compares a given hex digest with the result,
 * ignoring case.
 */
package com.galvinor.datacapture.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5File {

    /**
     * Lowercase hex, zero-padded to 32 characters; "" when the file can't be read.
     */
    public static String calculateMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0)
                digest.update(buffer, 0, read);
            // The padding keeps leading zeros: a digest starting with byte 0x0a gives "0a…", not
            // "a…".
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean checkMD5(String md5, File file) {
        // A null or empty digest, or a missing file, counts as a mismatch without reading
        // anything.
        if (md5 == null || md5.isEmpty() || file == null || !file.exists())
            return false;
        return md5.equalsIgnoreCase(calculateMD5(file));
    }
}
