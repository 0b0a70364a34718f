/*
 * Pairs an employee id and name with that employee's face templates, which are attached after
 * construction.
 */
package com.galvinor.datacapture.face;

import com.luxand.FSDK;

class StoredFaceTemplate {
    public FSDK.FSDK_FaceTemplate faceTemplate[];
    public int idpegawai;
    public String nama;
    public StoredFaceTemplate(int aIdpegawai, String aNama) {
        idpegawai = aIdpegawai;
        nama = aNama;
    }
}
