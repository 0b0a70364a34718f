/*
 * Sets up the enrollment screen. It sizes a full-screen camera area holding a 3:4 preview centered
 * horizontally, shows the "nama" extra, and hands the extras, a similarity threshold and the
 * preview views to the face Enrollment object that runs the capture. The threshold starts at 30
 * and is replaced from the first pengaturan provider row when one exists. The switch-camera and
 * flashlight icons are shown or hidden from the settings and pass their clicks to that object,
 * which toolbar back also tells to finish before closing.
 */
package com.galvinor.datacapture.activity;

import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.db.dao.Pengaturan;
import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._AppCompatActivity;
import com.galvinor.datacapture.inheriten._OnClickListener;

public class Enrollment extends _AppCompatActivity {

    private RelativeLayout cameraLayout;
    private ImageView flashlightView;
    /**
     * Default used when the pengaturan provider returns no row; otherwise overwritten in onCreate
     * before the posted runnable reads it.
     */
    private int similarityThreshold = 30;
    /**
     * Created in a posted runnable, so it is still null for the rest of onCreate and until that
     * runnable runs.
     */
    private com.galvinor.datacapture.face.Enrollment faceEnrollment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enrollment);
        prepareToolbar(getResources().getString(R.string.activity_enrollment));
        setToolbarBadge(getResources().getColor(R.color.colorBlue), getResources().getString(R.string.enrollment_task));
        final Bundle extras = getIntent().getExtras();

        final RelativeLayout layoutToolbar  = findViewById(R.id.relativeLayoutToolbar);
        layoutToolbar.setBackgroundColor(getResources().getColor(R.color.colorBlack_opacity));

        cameraLayout = findViewById(R.id.relativeLayoutCamera);
        cameraLayout.getLayoutParams().height = App.SCREEN_HEIGHT;
        cameraLayout.getLayoutParams().width = App.SCREEN_WIDTH;

        final FrameLayout flPreview = findViewById(R.id.preview);
        flPreview.getLayoutParams().height = App.SCREEN_HEIGHT;
        // Width is the height divided by 4/3: a 1920-pixel screen height gives a 1440-pixel-wide
        // preview.
        flPreview.getLayoutParams().width = (int)(App.SCREEN_HEIGHT / 1.3333333333); //3:4

        final LinearLayout ll = findViewById(R.id.linearLayoutPreview);
        ((ViewGroup.MarginLayoutParams) ll.getLayoutParams()).leftMargin = (flPreview.getLayoutParams().width - App.SCREEN_WIDTH) * -1 / 2;

        final TextView tv = findViewById(R.id.nama);
        GradientDrawable gd = (GradientDrawable) tv.getBackground();
        gd.setColor(getResources().getColor(R.color.colorBlack_opacity));
        ((ViewGroup.MarginLayoutParams)tv.getLayoutParams()).bottomMargin = (int)(App.SCREEN_HEIGHT * .05);
        tv.setText(extras.getString("nama"));

        // Only the first row is read; a null cursor or zero rows keeps the default of 30.
        Cursor res = getContentResolver().query(Uri.parse("content://com.galvinor.datacapture.provider/pengaturan"), null, null, null, null);
        if (res != null) {
            if (res.getCount() > 0) {
                res.moveToNext();
                Pengaturan p = Pengaturan.fromCursor(res);
                similarityThreshold = p.batas_kemiripan_pendaftaran_wajah;
            }
            res.close();
        }

        // The runnable runs on the main thread after onCreate returns, so the face Enrollment
        // object is built only once the setup and size changes above are done.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                final FrameLayout flPreview = findViewById(R.id.preview);
                final SurfaceView surfaceView = findViewById(R.id.surfaceView);
                faceEnrollment = new com.galvinor.datacapture.face.Enrollment(extras, similarityThreshold, Enrollment.this, cameraLayout, getBaseContext(), flPreview, surfaceView);
            }
        });

        flashlightView = findViewById(R.id.flashlight);
        flashlightView.setVisibility(View.GONE);
        flashlightView.setOnClickListener(new _OnClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The tag names what the next click applies: "on" calls setFlashCamera(true) and
                // flips the tag to "off", and "off" does the reverse.
                if (((String) flashlightView.getTag()).equalsIgnoreCase("on")) {
                    flashlightView.setTag("off");
                    faceEnrollment.setFlashCamera(true);
                } else {
                    flashlightView.setTag("on");
                    faceEnrollment.setFlashCamera(false);
                }
            }
        });

        final ImageView switchCameraView = findViewById(R.id.tukarkamera);
        Pengaturan pengaturan = Utils.getPengaturan(this);
        // The switch icon appears only when kamera_opsi equals "bebas" ignoring case; the
        // flashlight, hidden above, becomes visible only then and only when kamera_digunakan also
        // equals "belakang".
        if (pengaturan != null) {
            String kamera_opsi = pengaturan.kamera_opsi;
            if ( kamera_opsi != null && kamera_opsi.equalsIgnoreCase("bebas")) {
                switchCameraView.setVisibility(View.VISIBLE);
                String kamera_digunakan = pengaturan.kamera_digunakan;
                if (kamera_digunakan != null && kamera_digunakan.equalsIgnoreCase("belakang")) {
                    flashlightView.setVisibility(View.VISIBLE);
                }
            } else {
                switchCameraView.setVisibility(View.GONE);
            }
        } else {
            switchCameraView.setVisibility(View.GONE);
        }
        switchCameraView.setOnClickListener(new _OnClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Clicks that arrive before the posted runnable has created faceEnrollment do
                // nothing.
                if (faceEnrollment != null) {
                    // Reset so the first flashlight click after a camera change calls
                    // setFlashCamera(true).
                    flashlightView.setTag("on");
                    faceEnrollment.switchCameraRearFront();
                    // Visibility follows the camera the face Enrollment object reports after
                    // switching, not the settings read in onCreate.
                    if (faceEnrollment.kamera_digunakan.equalsIgnoreCase("belakang"))
                        flashlightView.setVisibility(View.VISIBLE);
                    else
                        flashlightView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onToolbarBack() {
        super.onToolbarBack();
        faceEnrollment.setFinish(true);
        Utils.play(R.raw.proses_dibatalkan);
        Utils._finish(this);
    }

}
