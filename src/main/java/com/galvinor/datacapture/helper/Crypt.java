/*
 * run builds the cipher from KeyStorage, reads the whole source file into memory and transforms it
 * in one doFinal call. write then stores the result at the destination and creates its folders.
 * The public entry points catch every exception and report failure as false or null, so callers
 * never see one thrown.
 */
package com.galvinor.datacapture.helper;

import android.content.Context;

import app.keystore.KeyStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Files shared with the server: AES/CBC/PKCS5Padding, key and iv are the UTF-8 bytes of the strings
 * that KeyStorage holds, and the file holds only the ciphertext. Empty or bad keys fail.
 */
public class Crypt {

    /**
     * Encryption and decryption use the same key and iv, so decryptFile reverses encryptFile.
     */
    private static byte[] run(Context context, int mode, String srcPath) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KeyStorage.getKey(context).getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(KeyStorage.getIv(context).getBytes(StandardCharsets.UTF_8)));
        // The whole file is buffered before the cipher runs, so memory use grows with the file's
        // size.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(srcPath)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0)
                bytes.write(buffer, 0, read);
        }
        // PKCS5 padding rounds up to the next 16-byte block: 20 bytes encrypt to 32, and 32 bytes
        // to 48. In decryption, a wrong key or a file that isn't such ciphertext usually throws
        // here.
        return cipher.doFinal(bytes.toByteArray());
    }

    private static boolean write(byte[] data, String dstPath) {
        // A failed decryption arrives as null and leaves the destination untouched.
        if (data == null)
            return false;
        File dst = new File(dstPath);
        // A bare file name has no parent, so no folder is made.
        if (dst.getParentFile() != null)
            dst.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(dst)) {
            out.write(data);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean encryptFile(Context context, String srcPath, String dstPath) {
        try {
            return write(run(context, Cipher.ENCRYPT_MODE, srcPath), dstPath);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean decryptFile(Context context, String srcPath, String dstPath) {
        // Returns false both when decryption fails and when writing fails.
        return write(decryptFile(context, srcPath), dstPath);
    }

    /**
     * Returns the plaintext, or null when the file can't be read or decrypted.
     */
    public static byte[] decryptFile(Context context, String srcPath) {
        try {
            return run(context, Cipher.DECRYPT_MODE, srcPath);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
