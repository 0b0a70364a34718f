/*
 * Holds one settings row of 28 columns, nine kept as int and nineteen as String, and moves it
 * between the database and code. fromCursor reads the cursor's current row column by column and
 * passes the values to the constructor in declaration order. getContentValues turns fields back
 * into column-keyed values for an insert or update. equals tells whether two settings objects
 * match, comparing numbers exactly and text ignoring case. Nothing here parses or range-checks a
 * value, so each is kept exactly as stored.
 */
package com.galvinor.datacapture.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 * Java serialization of an instance works because every field is an int or a String; a new field
 * of any other type must itself be Serializable.
 */
public class Pengaturan implements Serializable {

    /**
     * The int settings are read with Cursor.getInt and compared with != in equals; how a NULL or
     * non-numeric column value turns into an int is left to the Cursor implementation.
     */
    public int idperusahaan;
    /**
     * The String settings hold raw column text, so a value that looks like a number or a switch is
     * never converted here; equals compares the String fields it checks ignoring case.
     */
    public String namaperusahaan;
    public int batas_kemiripan_absen_wajah;
    public int batas_kemiripan_konfirmasi_absen_wajah;
    public int batas_kemiripan_pendaftaran_wajah;
    public String pemindai_rfid;
    public String pemindai_nfc;
    public String pemindai_barcode;
    public String absen_harus_dengan_alasan;
    /**
     * utc is stored and compared as text only; nothing in this class parses it.
     */
    public String utc;
    public int toleransi_waktu_server;
    public String gps_harus_aktif;
    /**
     * toleransi_jarak_gps and toleransi_waktu_server are plain ints with no unit attached here;
     * whatever unit the stored number uses passes through unchanged.
     */
    public int toleransi_jarak_gps;
    public String end_of_day;
    public String mesin_polapengaman_pakai;
    public String mesin_polapengaman;
    public String mesin_deteksiekspresi;
    /**
     * mesin_deteksiekspresi_batas is the only int among the mesin fields; the others in that group
     * are text.
     */
    public int mesin_deteksiekspresi_batas;
    public String mesin_tampilportal;
    public String mesin_tampillatarpeta;
    public String ispremium;
    public String gunakan_absen_wajah_otomatis;
    public int batas_kemiripan_absen_wajah_otomatis;
    public int batas_kemiripan_konfirmasi_absen_wajah_otomatis;
    public String kamera_opsi;
    public String kamera_digunakan;
    public String getid_opsi;
    public String gps_perbolehkan_absen_diluar_area;

    /**
     * Takes 28 values by position in field-declaration order. Many neighbouring parameters share a
     * type, so swapping two ints or two Strings still compiles and stores each under the wrong
     * field. fromCursor relies on passing them in exactly this order.
     */
    public Pengaturan(int idperusahaan, String namaperusahaan, int batas_kemiripan_absen_wajah, int batas_kemiripan_konfirmasi_absen_wajah, int batas_kemiripan_pendaftaran_wajah, String pemindai_rfid, String pemindai_nfc, String pemindai_barcode, String absen_harus_dengan_alasan, String utc, int toleransi_waktu_server, String gps_harus_aktif, int toleransi_jarak_gps, String end_of_day, String mesin_polapengaman_pakai, String mesin_polapengaman, String mesin_deteksiekspresi, int mesin_deteksiekspresi_batas, String mesin_tampilportal, String mesin_tampillatarpeta, String ispremium, String gunakan_absen_wajah_otomatis, int batas_kemiripan_absen_wajah_otomatis, int batas_kemiripan_konfirmasi_absen_wajah_otomatis, String kamera_opsi, String kamera_digunakan, String getid_opsi, String gps_perbolehkan_absen_diluar_area) {
        this.idperusahaan = idperusahaan;
        this.namaperusahaan = namaperusahaan;
        this.batas_kemiripan_absen_wajah = batas_kemiripan_absen_wajah;
        this.batas_kemiripan_konfirmasi_absen_wajah = batas_kemiripan_konfirmasi_absen_wajah;
        this.batas_kemiripan_pendaftaran_wajah = batas_kemiripan_pendaftaran_wajah;
        this.pemindai_rfid = pemindai_rfid;
        this.pemindai_nfc = pemindai_nfc;
        this.pemindai_barcode = pemindai_barcode;
        this.absen_harus_dengan_alasan = absen_harus_dengan_alasan;
        this.utc = utc;
        this.toleransi_waktu_server = toleransi_waktu_server;
        this.gps_harus_aktif = gps_harus_aktif;
        this.toleransi_jarak_gps = toleransi_jarak_gps;
        this.end_of_day = end_of_day;
        this.mesin_polapengaman_pakai = mesin_polapengaman_pakai;
        this.mesin_polapengaman = mesin_polapengaman;
        this.mesin_deteksiekspresi = mesin_deteksiekspresi;
        this.mesin_deteksiekspresi_batas = mesin_deteksiekspresi_batas;
        this.mesin_tampilportal = mesin_tampilportal;
        this.mesin_tampillatarpeta = mesin_tampillatarpeta;
        this.ispremium = ispremium;
        this.gunakan_absen_wajah_otomatis = gunakan_absen_wajah_otomatis;
        this.batas_kemiripan_absen_wajah_otomatis = batas_kemiripan_absen_wajah_otomatis;
        this.batas_kemiripan_konfirmasi_absen_wajah_otomatis = batas_kemiripan_konfirmasi_absen_wajah_otomatis;
        this.kamera_opsi = kamera_opsi;
        this.kamera_digunakan = kamera_digunakan;
        this.getid_opsi = getid_opsi;
        this.gps_perbolehkan_absen_diluar_area = gps_perbolehkan_absen_diluar_area;
    }

    /**
     * Builds an object from the cursor's current row, so the caller must first move the cursor
     * onto a valid row. Every column is looked up by name, so the query must select all 28 names
     * spelt as here; an absent name makes getColumnIndex return -1 instead of a usable index.
     */
    public static Pengaturan fromCursor(Cursor cursor) {
        // Nine columns go through getInt and the rest through getString, matching each field's
        // declared type; changing a field's type means changing its getter here as well.
        int idperusahaan = cursor.getInt(cursor.getColumnIndex("idperusahaan"));
        String namaperusahaan = cursor.getString(cursor.getColumnIndex("namaperusahaan"));
        int batas_kemiripan_absen_wajah = cursor.getInt(cursor.getColumnIndex("batas_kemiripan_absen_wajah"));
        int batas_kemiripan_konfirmasi_absen_wajah = cursor.getInt(cursor.getColumnIndex("batas_kemiripan_konfirmasi_absen_wajah"));
        int batas_kemiripan_pendaftaran_wajah = cursor.getInt(cursor.getColumnIndex("batas_kemiripan_pendaftaran_wajah"));
        String pemindai_rfid = cursor.getString(cursor.getColumnIndex("pemindai_rfid"));
        String pemindai_nfc = cursor.getString(cursor.getColumnIndex("pemindai_nfc"));
        String pemindai_barcode = cursor.getString(cursor.getColumnIndex("pemindai_barcode"));
        String absen_harus_dengan_alasan = cursor.getString(cursor.getColumnIndex("absen_harus_dengan_alasan"));
        String utc = cursor.getString(cursor.getColumnIndex("utc"));
        int toleransi_waktu_server = cursor.getInt(cursor.getColumnIndex("toleransi_waktu_server"));
        String gps_harus_aktif = cursor.getString(cursor.getColumnIndex("gps_harus_aktif"));
        int toleransi_jarak_gps = cursor.getInt(cursor.getColumnIndex("toleransi_jarak_gps"));
        String end_of_day = cursor.getString(cursor.getColumnIndex("end_of_day"));
        String mesin_polapengaman_pakai = cursor.getString(cursor.getColumnIndex("mesin_polapengaman_pakai"));
        String mesin_polapengaman = cursor.getString(cursor.getColumnIndex("mesin_polapengaman"));
        String mesin_deteksiekspresi = cursor.getString(cursor.getColumnIndex("mesin_deteksiekspresi"));
        int mesin_deteksiekspresi_batas = cursor.getInt(cursor.getColumnIndex("mesin_deteksiekspresi_batas"));
        String mesin_tampilportal = cursor.getString(cursor.getColumnIndex("mesin_tampilportal"));
        String mesin_tampillatarpeta = cursor.getString(cursor.getColumnIndex("mesin_tampillatarpeta"));
        String ispremium = cursor.getString(cursor.getColumnIndex("ispremium"));
        String gunakan_absen_wajah_otomatis = cursor.getString(cursor.getColumnIndex("gunakan_absen_wajah_otomatis"));
        int batas_kemiripan_absen_wajah_otomatis = cursor.getInt(cursor.getColumnIndex("batas_kemiripan_absen_wajah_otomatis"));
        int batas_kemiripan_konfirmasi_absen_wajah_otomatis = cursor.getInt(cursor.getColumnIndex("batas_kemiripan_konfirmasi_absen_wajah_otomatis"));
        String kamera_opsi = cursor.getString(cursor.getColumnIndex("kamera_opsi"));
        String kamera_digunakan = cursor.getString(cursor.getColumnIndex("kamera_digunakan"));
        String getid_opsi = cursor.getString(cursor.getColumnIndex("getid_opsi"));
        String gps_perbolehkan_absen_diluar_area = cursor.getString(cursor.getColumnIndex("gps_perbolehkan_absen_diluar_area"));

        // The argument list repeats the constructor's order. Keep the two in step when adding or
        // moving a column, since the compiler cannot catch a swap between same-typed neighbours.
        return new Pengaturan(idperusahaan, namaperusahaan, batas_kemiripan_absen_wajah, batas_kemiripan_konfirmasi_absen_wajah, batas_kemiripan_pendaftaran_wajah, pemindai_rfid, pemindai_nfc, pemindai_barcode, absen_harus_dengan_alasan, utc, toleransi_waktu_server, gps_harus_aktif, toleransi_jarak_gps, end_of_day, mesin_polapengaman_pakai, mesin_polapengaman, mesin_deteksiekspresi, mesin_deteksiekspresi_batas, mesin_tampilportal, mesin_tampillatarpeta, ispremium, gunakan_absen_wajah_otomatis, batas_kemiripan_absen_wajah_otomatis, batas_kemiripan_konfirmasi_absen_wajah_otomatis, kamera_opsi, kamera_digunakan, getid_opsi, gps_perbolehkan_absen_diluar_area);
    }

    @Override
    public boolean equals(Object o) {
        // Compares the fields one after another and returns false at the first one that differs;
        // true comes back only after every check below has passed.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Pengaturan entity = (Pengaturan) o;
        // Numbers must match exactly: for example, a toleransi_jarak_gps of 100 against 101 makes
        // the objects unequal even if every other field matches.
        if (idperusahaan != entity.idperusahaan) {
            return false;
        }
        // Text is compared with equalsIgnoreCase on this object's value, so "abc" and "ABC" match;
        // a null value on the other object just gives false.
        if (!namaperusahaan.equalsIgnoreCase(entity.namaperusahaan)) {
            return false;
        }
        if (batas_kemiripan_absen_wajah != entity.batas_kemiripan_absen_wajah) {
            return false;
        }
        if (batas_kemiripan_konfirmasi_absen_wajah != entity.batas_kemiripan_konfirmasi_absen_wajah) {
            return false;
        }
        if (batas_kemiripan_pendaftaran_wajah != entity.batas_kemiripan_pendaftaran_wajah) {
            return false;
        }
        // The three pemindai fields are compared separately, so a difference in any one of them
        // makes the settings unequal.
        if (!pemindai_rfid.equalsIgnoreCase(entity.pemindai_rfid)) {
            return false;
        }
        if (!pemindai_nfc.equalsIgnoreCase(entity.pemindai_nfc)) {
            return false;
        }
        if (!pemindai_barcode.equalsIgnoreCase(entity.pemindai_barcode)) {
            return false;
        }
        if (!absen_harus_dengan_alasan.equalsIgnoreCase(entity.absen_harus_dengan_alasan)) {
            return false;
        }
        if (!utc.equalsIgnoreCase(entity.utc)) {
            return false;
        }
        if (toleransi_waktu_server != entity.toleransi_waktu_server) {
            return false;
        }
        if (!gps_harus_aktif.equalsIgnoreCase(entity.gps_harus_aktif)) {
            return false;
        }
        if (toleransi_jarak_gps != entity.toleransi_jarak_gps) {
            return false;
        }
        if (!end_of_day.equalsIgnoreCase(entity.end_of_day)) {
            return false;
        }
        if (!mesin_polapengaman_pakai.equalsIgnoreCase(entity.mesin_polapengaman_pakai)) {
            return false;
        }
        if (!mesin_polapengaman.equalsIgnoreCase(entity.mesin_polapengaman)) {
            return false;
        }
        if (!mesin_deteksiekspresi.equalsIgnoreCase(entity.mesin_deteksiekspresi)) {
            return false;
        }
        if (mesin_deteksiekspresi_batas != entity.mesin_deteksiekspresi_batas) {
            return false;
        }
        if (!mesin_tampilportal.equalsIgnoreCase(entity.mesin_tampilportal)) {
            return false;
        }
        if (!mesin_tampillatarpeta.equalsIgnoreCase(entity.mesin_tampillatarpeta)) {
            return false;
        }
        // ispremium is text rather than a boolean, so its match also ignores case.
        if (!ispremium.equalsIgnoreCase(entity.ispremium)) {
            return false;
        }
        if (!gunakan_absen_wajah_otomatis.equalsIgnoreCase(entity.gunakan_absen_wajah_otomatis)) {
            return false;
        }
        if (batas_kemiripan_absen_wajah_otomatis != entity.batas_kemiripan_absen_wajah_otomatis) {
            return false;
        }
        if (batas_kemiripan_konfirmasi_absen_wajah_otomatis != entity.batas_kemiripan_konfirmasi_absen_wajah_otomatis) {
            return false;
        }
        if (!kamera_opsi.equalsIgnoreCase(entity.kamera_opsi)) {
            return false;
        }
        if (!getid_opsi.equalsIgnoreCase(entity.getid_opsi)) {
            return false;
        }
        if (!gps_perbolehkan_absen_diluar_area.equalsIgnoreCase(entity.gps_perbolehkan_absen_diluar_area)) {
            return false;
        }
        return true;
    }

    /**
     * Builds column-keyed values for writing this row back. Keys use the same names fromCursor
     * reads, ints are stored as Integer and Strings as String, and a null String field is put as a
     * null value under its key rather than left out.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // idperusahaan is included with the other values, so an update or insert made from this
        // set writes that column too.
        values.put("idperusahaan", idperusahaan);
        values.put("namaperusahaan", namaperusahaan);
        values.put("batas_kemiripan_absen_wajah", batas_kemiripan_absen_wajah);
        values.put("batas_kemiripan_konfirmasi_absen_wajah", batas_kemiripan_konfirmasi_absen_wajah);
        values.put("batas_kemiripan_pendaftaran_wajah", batas_kemiripan_pendaftaran_wajah);
        values.put("pemindai_rfid", pemindai_rfid);
        values.put("pemindai_nfc", pemindai_nfc);
        values.put("pemindai_barcode", pemindai_barcode);
        values.put("absen_harus_dengan_alasan", absen_harus_dengan_alasan);
        values.put("utc", utc);
        values.put("toleransi_waktu_server", toleransi_waktu_server);
        values.put("gps_harus_aktif", gps_harus_aktif);
        values.put("toleransi_jarak_gps", toleransi_jarak_gps);
        values.put("end_of_day", end_of_day);
        values.put("mesin_polapengaman_pakai", mesin_polapengaman_pakai);
        values.put("mesin_polapengaman", mesin_polapengaman);
        values.put("mesin_deteksiekspresi", mesin_deteksiekspresi);
        values.put("mesin_deteksiekspresi_batas", mesin_deteksiekspresi_batas);
        values.put("mesin_tampilportal", mesin_tampilportal);
        values.put("mesin_tampillatarpeta", mesin_tampillatarpeta);
        values.put("ispremium", ispremium);
        values.put("gunakan_absen_wajah_otomatis", gunakan_absen_wajah_otomatis);
        values.put("batas_kemiripan_absen_wajah_otomatis", batas_kemiripan_absen_wajah_otomatis);
        values.put("batas_kemiripan_konfirmasi_absen_wajah_otomatis", batas_kemiripan_konfirmasi_absen_wajah_otomatis);
        values.put("kamera_opsi", kamera_opsi);
        values.put("getid_opsi", getid_opsi);
        values.put("gps_perbolehkan_absen_diluar_area", gps_perbolehkan_absen_diluar_area);
        return values;
    }
}
