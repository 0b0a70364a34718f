/*
 * Shows one stored attendance history entry, looked up by the "_id" extra in the riwayatabsen
 * content provider. It displays the entry's photo with a blurred copy as background, the name, an
 * in or out label, the formatted time and the reason. When no row matches, the views keep their
 * layout defaults and the photo has no click action.
 */
package com.galvinor.datacapture.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._AppCompatActivity;
import com.galvinor.datacapture.inheriten._OnClickListener;

public class RiwayatAbsen extends _AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doCheckAccountValid = false;
        setContentView(R.layout.riwayatabsen);
        prepareToolbar(getResources().getString(R.string.activity_riwayatpresensi));

        // getExtras() must not be null; a missing "_id" reads as 0.
        long _id = getIntent().getExtras().getLong("_id");
        ImageView bgface = findViewById(R.id.bgface);
        ImageView foto = findViewById(R.id.foto);
        TextView nama = findViewById(R.id.nama);
        TextView masukKeluar = findViewById(R.id.masukkeluar);
        TextView waktu = findViewById(R.id.waktu);
        TextView alasanmasukkeluar = findViewById(R.id.alasanmasukkeluar);
        Uri uri = Uri.parse("content://com.galvinor.datacapture.provider/riwayatabsen");
        // The selection is built from the numeric id itself, with no selection arguments.
        Cursor cursor = getContentResolver().query(uri, null,  BaseColumns._ID +" = "+String.valueOf(_id), null, null);

        if(cursor!=null){
            if(cursor.getCount()>0) {
                // Only the first matching row is shown.
                cursor.moveToFirst();
                com.galvinor.datacapture.db.dao.RiwayatAbsen riwayatAbsen = com.galvinor.datacapture.db.dao.RiwayatAbsen.fromCursor(cursor);
                Bitmap bmp = Utils.getFotoRiwayatAbsen(RiwayatAbsen.this, riwayatAbsen.filename);
                bgface.setImageBitmap(Utils.fastblur(bmp, 1f, (int) getResources().getDimension(R.dimen.common_blur_radius)));
                foto.setImageBitmap(bmp);
                nama.setText(riwayatAbsen.nama);
                // "m" in any case shows the in label; every other value shows the out label.
                masukKeluar.setText(riwayatAbsen.masukkeluar.equalsIgnoreCase("m") ? getResources().getString(R.string.main_tombol_masuk) : getResources().getString(R.string.main_tombol_keluar));
                waktu.setText(Utils.formatWaktu(RiwayatAbsen.this, riwayatAbsen.waktu));
                alasanmasukkeluar.setText(riwayatAbsen.alasanmasukkeluar);
                // The photo opens in PhotoView; "tag" marks it as a history photo.
                foto.setOnClickListener(new _OnClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        Intent intent = new Intent(RiwayatAbsen.this, PhotoView.class);
                        intent.putExtra("tag", riwayatAbsen._id);
                        intent.putExtra("nama", riwayatAbsen.nama);
                        intent.putExtra("filename", riwayatAbsen.filename);
                        Utils._startActivity(RiwayatAbsen.this, intent);
                    }
                });
            }
            // The cursor is closed whether or not a row matched.
            cursor.close();
        }
    }


    @Override
    protected void onToolbarBack() {
        super.onToolbarBack();
        Utils._finish(this);
    }
}
