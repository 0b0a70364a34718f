/*
 * Runs the face identification screen. It refuses to open unless a clock check passes. It then
 * reads similarity thresholds and expression-detection settings from the content provider and
 * hands them, with the camera and preview views, to a face.Identification object created on the
 * next main-thread turn. The toolbar badge and name label come from the intent extras
 * "masukkeluar" and "nama". The inputPin view (automatic task only), the camera switch and the
 * flash toggle all act on that shared faceIdentifier. clickEnabled, reset in onResume, keeps the
 * inputPin action from launching GetId twice.
 */
package com.galvinor.datacapture.activity;

import android.content.Context;
import android.content.Intent;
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
import android.widget.Toast;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.db.dao.Mesin;
import com.galvinor.datacapture.db.dao.Pengaturan;
import com.galvinor.datacapture.face._Face;
import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._AppCompatActivity;
import com.galvinor.datacapture.inheriten._OnClickListener;

import pl.droidsonroids.gif.GifImageView;

public class Identification extends _AppCompatActivity {
    private Context context;
    private Bundle extras;
    private RelativeLayout cameraLayout;
    private FrameLayout previewLayout;
    /**
     * Created in the posted Runnable, so it is null during onCreate and until that Runnable has
     * run.
     */
    private com.galvinor.datacapture.face.Identification faceIdentifier;
    private ImageView flashlightButton;
    /**
     * Guards the inputPin action so one tap's navigation cannot start twice; set true in onCreate
     * and again in onResume.
     */
    private boolean clickEnabled;

    /**
     * These defaults stay in effect when the pengaturan provider returns no row; otherwise the
     * row's automatic or manual values replace the thresholds.
     */
    private int similarityThreshold = 90;
    private int confirmThreshold = 0;
    private boolean expressionDetection = false;
    private int expressionThreshold = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.identification);

        context = getBaseContext();

        Mesin mesin = Utils.getMesin(this);
        // The screen is allowed when the stored machine has cekjamserver "y". Otherwise, including
        // when there is no machine, both automatic time and automatic time zone must be on. For
        // example, with a null machine, auto time on and auto zone off, the condition is true, so
        // the toast shows and the activity finishes before any view setup.
        if ((mesin != null ? !mesin.cekjamserver.equalsIgnoreCase("y") : true) && (!Utils.isTimeAutomatic(context) || !Utils.isTimeZoneAutomatic(context))) {
            Toast.makeText(context, getResources().getString(R.string.identification_auto_timezone), Toast.LENGTH_LONG).show();
            finish();
            // Returning keeps the rest of onCreate from reading extras and setting up views after
            // finish().
            return;
        }

        prepareToolbar(getResources().getString(R.string.activity_identification));

        clickEnabled = true;

        // Extras are assumed present; every later branch reads "task", "masukkeluar" or "nama"
        // from them.
        extras = getIntent().getExtras();
        // inputPin starts hidden and is shown only for TASK_IDENTIFICATION_AUTOMATIC.
        findViewById(R.id.inputPin).setVisibility(View.GONE);
        if (extras.getInt("task") == _Face.TASK_IDENTIFICATION_AUTOMATIC) {
            findViewById(R.id.inputPin).setVisibility(View.VISIBLE);
            findViewById(R.id.inputPin).setOnClickListener(new _OnClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (clickEnabled) {
                        clickEnabled = false;

                        // The camera is closed first; any exception is printed and the switch to
                        // GetId still happens.
                        try {
                            faceIdentifier.forceCloseCamera();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        Utils._finish(Identification.this);

                        // GetId is launched from App.mainActivity with the same "masukkeluar"
                        // value but task TASK_IDENTIFICATION, so the follow-up flow is the
                        // non-automatic one.
                        Intent intent = new Intent(App.mainActivity, GetId.class);
                        Bundle extras = new Bundle();
                        extras.putString("masukkeluar", Identification.this.extras.getString("masukkeluar"));
                        extras.putInt("task", _Face.TASK_IDENTIFICATION);
                        intent.putExtras(extras);
                        Utils._startActivity(App.mainActivity, intent);
                    }
                }
            });
        }

        // Only "m" or "k" (any case) sets a badge; any other value leaves the toolbar without one.
        if ("m".equalsIgnoreCase(extras.getString("masukkeluar"))) {
            setToolbarBadge(getResources().getColor(R.color.colorGreen), getResources().getString(R.string.identification_absen_masuk));
        } else if ("k".equalsIgnoreCase(extras.getString("masukkeluar"))) {
            setToolbarBadge(getResources().getColor(R.color.colorRed), getResources().getString(R.string.identification_absen_keluar));
        }

        RelativeLayout layoutToolbar = findViewById(R.id.relativeLayoutToolbar);
        layoutToolbar.setBackgroundColor(getResources().getColor(R.color.colorBlack_opacity));

        cameraLayout = findViewById(R.id.relativeLayoutCamera);
        // The camera container takes the full screen size stored in App.
        cameraLayout.getLayoutParams().height = App.SCREEN_HEIGHT;
        cameraLayout.getLayoutParams().width = App.SCREEN_WIDTH;

        previewLayout = findViewById(R.id.preview);
        previewLayout.getLayoutParams().height = App.SCREEN_HEIGHT;
        // The preview keeps a 3:4 width-to-height shape sized from the screen height; with
        // SCREEN_HEIGHT 1280 the width is 960.
        previewLayout.getLayoutParams().width = (int)(App.SCREEN_HEIGHT / 1.3333333333);

        LinearLayout linearLayoutPreview = findViewById(R.id.linearLayoutPreview);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)linearLayoutPreview.getLayoutParams();
        // A negative left margin of half the overflow centres the wider preview. For example, 960
        // wide on a 720 screen gives -((960-720)/2) = -120. A preview narrower than the screen
        // would get a positive margin.
        marginLayoutParams.leftMargin = -1 * ((previewLayout.getLayoutParams().width - App.SCREEN_WIDTH) / 2);

        TextView nama = findViewById(R.id.nama);
        ((GradientDrawable)nama.getBackground()).setColor(getResources().getColor(R.color.colorBlack_opacity));
		marginLayoutParams = (ViewGroup.MarginLayoutParams)nama.getLayoutParams();
		// The name label sits 5% of the screen height above the bottom, e.g. 64 px on a 1280
		// screen.
		marginLayoutParams.bottomMargin = (int)(App.SCREEN_HEIGHT * 0.05);

        nama.setText(extras.getString("nama"));

        // Only the first row of the pengaturan provider is used; with no cursor or no rows the
        // field defaults stay.
        Cursor cursorPengaturan = getContentResolver().query(Uri.parse("content://com.galvinor.datacapture.provider/pengaturan"), null, null, null, null);
        if (cursorPengaturan != null && cursorPengaturan.getCount() > 0) {
            cursorPengaturan.moveToNext();
            final Pengaturan pengaturan = Pengaturan.fromCursor(cursorPengaturan);
            // Automatic identification uses its own pair of similarity and confirmation
            // thresholds; every other task uses the manual pair.
            if (extras.getInt("task") == _Face.TASK_IDENTIFICATION_AUTOMATIC) {
                similarityThreshold = pengaturan.batas_kemiripan_absen_wajah_otomatis;
                confirmThreshold = pengaturan.batas_kemiripan_konfirmasi_absen_wajah_otomatis;
            } else {
                similarityThreshold = pengaturan.batas_kemiripan_absen_wajah;
                confirmThreshold = pengaturan.batas_kemiripan_konfirmasi_absen_wajah;
            }
            expressionDetection = pengaturan.mesin_deteksiekspresi.equalsIgnoreCase("y");
            expressionThreshold = pengaturan.mesin_deteksiekspresi_batas;
        }
        if (cursorPengaturan != null) {
            cursorPengaturan.close();
        }

        // The mesin row can override expression detection only with "y" or "t"; any other value
        // keeps what pengaturan set.
        Cursor cursorMesin = getContentResolver().query(Uri.parse("content://com.galvinor.datacapture.provider/mesin"), null, null, null, null);
        if (cursorMesin != null && cursorMesin.getCount() > 0) {
            cursorMesin.moveToNext();
            final Mesin mesinProvider = Mesin.fromCursor(cursorMesin);
            if (mesinProvider.deteksiekspresi.equalsIgnoreCase("y")) {
                expressionDetection = true;
            } else if (mesinProvider.deteksiekspresi.equalsIgnoreCase("t")) {
                expressionDetection = false;
            }
        }
        if (cursorMesin != null) {
            cursorMesin.close();
        }

        // Posting defers creating the identifier until after onCreate returns on the main thread;
        // it receives the thresholds and expression settings computed above.
        new Handler().post(new Runnable() {
            public void run() {
                SurfaceView preview = findViewById(R.id.surfaceView);
                faceIdentifier = new com.galvinor.datacapture.face.Identification(extras, similarityThreshold, confirmThreshold, Identification.this, cameraLayout, getBaseContext(), previewLayout, preview, (TextView)findViewById(R.id.nama), (TextView)findViewById(R.id.textViewKemiripan), expressionDetection, expressionThreshold, (GifImageView)findViewById(R.id.ekspresi));
            }
        });

        flashlightButton = findViewById(R.id.flashlight);
        flashlightButton.setVisibility(View.GONE);
        flashlightButton.setOnClickListener(new _OnClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The view tag holds what the next tap does: "on" turns the flash on and flips the
                // tag to "off"; anything else turns the flash off and flips the tag back to "on".
                if (((String)flashlightButton.getTag()).equalsIgnoreCase("on")) {
                    flashlightButton.setTag("off");
                    faceIdentifier.setFlashCamera(true);
                } else {
                    flashlightButton.setTag("on");
                    faceIdentifier.setFlashCamera(false);
                }
            }
        });

        ImageView tukarkamera = findViewById(R.id.tukarkamera);
        Pengaturan pengaturan = Utils.getPengaturan(this);
        // Camera switching is offered only when kamera_opsi is "bebas"; the flash button then
        // starts visible only if kamera_digunakan is "belakang".
        if (pengaturan != null && pengaturan.kamera_opsi != null &&
                pengaturan.kamera_opsi.equalsIgnoreCase("bebas")) {
            tukarkamera.setVisibility(View.VISIBLE);
            if (pengaturan.kamera_digunakan != null && pengaturan.kamera_digunakan.equalsIgnoreCase("belakang")) {
                flashlightButton.setVisibility(View.VISIBLE);
            }
        } else {
            tukarkamera.setVisibility(View.GONE);
        }

        tukarkamera.setOnClickListener(new _OnClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Does nothing until the posted Runnable has created faceIdentifier. After
                // switching, the tag resets to "on" so the next flash tap turns the flash on, and
                // the flash button is shown only for the "belakang" camera.
                if (faceIdentifier != null) {
                    flashlightButton.setTag("on");
                    faceIdentifier.switchCameraRearFront();
                    if (faceIdentifier.kamera_digunakan.equalsIgnoreCase("belakang")) {
                        flashlightButton.setVisibility(View.VISIBLE);
                    } else {
                        flashlightButton.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-enables the inputPin action when the screen is shown again.
        clickEnabled = true;
    }

    @Override
    protected void onToolbarBack() {
        super.onToolbarBack();

        // The identifier is told to finish before the cancel sound plays and the activity closes.
        faceIdentifier.setFinish(true);
        Utils.play(R.raw.proses_dibatalkan);
        Utils._finish(this);
    }
}
