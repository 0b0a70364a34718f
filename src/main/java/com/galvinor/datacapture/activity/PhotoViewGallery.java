/*
 * Shows an employee's face photo in a zoomable main view above a horizontal strip of that
 * employee's face-sample thumbnails; tapping a thumbnail loads that sample into the main view.
 * onCreate reads a serialized DaftarPegawai from the extras and loads its file from the employee's
 * face-sample folder. It then queries the content provider for that employee's sample rows and
 * inflates one thumbnail per row. The strip stays hidden unless at least one row is returned.
 * Every file path is built as the face-sample directory for the employee id, then "/", then the
 * filename.
 */
package com.galvinor.datacapture.activity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import uk.co.senab.photoview.PhotoViewAttacher;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.db.dao.DaftarPegawai;
import com.galvinor.datacapture.db.dao.FaceSample;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._AppCompatActivity;
import com.galvinor.datacapture.inheriten._OnClickListener;

public class PhotoViewGallery extends _AppCompatActivity {

    private DaftarPegawai pegawai;
    private Context context;
    private ImageView mainImage;
    private PhotoViewAttacher attacher;
    private HorizontalScrollView historyScroll;

    /**
     * Inflates one thumbnail, binds its bitmap and a click handler, and inserts it into the strip.
     * Any exception is printed and that sample is skipped, so one bad file does not stop the loop
     * in loadFaceSamples.
     */
    private void addFaceSampleThumb(final FaceSample sample) {
        try {
            LinearLayout fotoRiwayatAbsen = findViewById(R.id.fotoRiwayatAbsen);
            View fotoView = LayoutInflater.from(this).inflate(R.layout.foto_facesample_thumb, fotoRiwayatAbsen, false);

            ImageView fotoImage = fotoView.findViewById(R.id.foto);
            String filepath = Utils.getFaceSamplePath(sample.idpegawai, false) + "/" + sample.filename;
            Bitmap bitmap = Utils.getFaceSample(context, filepath);
            fotoImage.setImageBitmap(bitmap);
            fotoView.setOnClickListener(new _OnClickListener() {
                @Override
                public void onSingleClick(View v) {
                    try {
                        // Each tap reloads the full bitmap from disk rather than reusing the
                        // thumbnail's bitmap.
                        String filepath = Utils.getFaceSamplePath(sample.idpegawai, false) + "/" + sample.filename;
                        Bitmap bitmap = Utils.getFaceSample(context, filepath);
                        mainImage.setImageBitmap(bitmap);
                        // Refreshes the zoom state for the newly shown drawable.
                        attacher.update();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Index 0 puts each new thumbnail first, so the strip reverses cursor order; for
            // example, rows A, B, C appear left to right as C, B, A.
            fotoRiwayatAbsen.addView(fotoView, 0);
            fotoRiwayatAbsen.invalidate();

            // Scrolls back to the left edge, where the thumbnail just inserted sits.
            historyScroll.smoothScrollTo(0, 0);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void loadFaceSamples() {
        // Selects rows whose idpegawai equals the employee's id. No sort order is given, so the
        // rows come in the provider's default order.
        Cursor cursor = getContentResolver().query(Uri.parse("content://com.galvinor.datacapture.provider/facesample"), null,
                "idpegawai = "+pegawai.id, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                historyScroll.setVisibility(View.VISIBLE);
                while(cursor.moveToNext()) {
                    addFaceSampleThumb(FaceSample.fromCursor(cursor));
                }
            }

            // Closed whether or not any rows were found.
            cursor.close();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view_gallery);
        // Kept in a field so the click handlers inside addFaceSampleThumb can load bitmaps with
        // it.
        context = this;
        // The "pegawai" extra must be present and hold a DaftarPegawai, because the cast and the
        // .nama access have no checks.
        pegawai = (DaftarPegawai) getIntent().getExtras().getSerializable("pegawai");
        prepareToolbar(pegawai.nama);

        mainImage = findViewById(R.id.foto);
        attacher = new PhotoViewAttacher(mainImage);
        String filepath = Utils.getFaceSamplePath(pegawai.id, false) + "/" + pegawai.filename;
        Bitmap bitmap = Utils.getFaceSample(context, filepath);
        mainImage.setImageBitmap(bitmap);
        attacher.update();

        historyScroll = findViewById(R.id.riwayatAbsen);
        // Stays hidden until loadFaceSamples finds at least one row.
        historyScroll.setVisibility(View.GONE);

        loadFaceSamples();
    }

    @Override
    protected void onToolbarBack() {
        super.onToolbarBack();
        Utils._finish(this);
    }

}
