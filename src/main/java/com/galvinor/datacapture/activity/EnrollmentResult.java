/*
 * Shows the outcome of an enrollment, chosen by the "status" extra. Status 1 shows the name, the
 * decrypted sample photo and a button that saves, and starts a 10-second countdown. Any other
 * status shows the icon without photo or save button and counts down 4 seconds. When a countdown
 * ends it clicks the close button, which cancels the timer and finishes the activity, and toolbar
 * back goes through the same button. Saving calls _Face.saveFromEnrollmentCache, and onDestroy
 * deletes that enrollment cache whatever happened.
 */
package com.galvinor.datacapture.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.face._Face;
import com.galvinor.datacapture.helper.Crypt;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._AppCompatActivity;
import com.galvinor.datacapture.inheriten._OnClickListener;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

public class EnrollmentResult extends _AppCompatActivity {

    private Context context;
    private Bundle extras;
    /**
     * Blocks a second save while one is running; cleared on click and set back only when saving
     * fails.
     */
    private boolean saveEnabled;
    private Button closeButton;
    private String closeLabel;
    private CountDownTimer countDownTimer;

    /**
     * Does nothing when no timer has been started yet.
     */
    private void cancelTimer() {
        if (countDownTimer != null)
            countDownTimer.cancel();
    }
    private void startTimer(int miliseconds) {
        // Ticks every 500 ms. Ticks arrive as main-thread messages, so the first one runs only
        // after onCreate has assigned closeButton and closeLabel, even though the timer starts
        // before them. A 10000 ms timer starts the label at "(10)".
        countDownTimer = new CountDownTimer(miliseconds, 500) {
            public void onTick(long millisUntilFinished) {
                // Rounded up to whole seconds: 9600 ms left shows 10.
                int nSisaWaktu = (int) Math.ceil(millisUntilFinished / 1000.0);
                closeButton.setText(closeLabel+" ("+String.valueOf(nSisaWaktu)+")");
            }
            public void onFinish() {
                // Running out of time acts exactly like pressing close, including the
                // proses_dibatalkan sound for status 1.
                closeButton.performClick();
            }
        }.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enrollment_result);

        context = this;
        extras = getIntent().getExtras();
        saveEnabled = true;
        ImageView icon = findViewById(R.id.icon);
        TextView description = findViewById(R.id.keteranganIcon);
        LinearLayout linearLayoutFoto = findViewById(R.id.linearLayoutFoto);
        Button tombolSimpan = findViewById(R.id.tombolSimpan);

        if ( extras.getInt("status") == 1 ) {
            prepareToolbar(getResources().getString(R.string.activity_enrollmentresult_konfirmasi));
            icon.setVisibility(View.GONE);
            description.setText(getResources().getString(R.string.enrollmentresult_keterangan_icon_konfirmasi));

            String nama = extras.getString("nama");
            TextView textviewNama = findViewById(R.id.nama);
            textviewNama.setText(nama);

            Utils.play(R.raw.konfirmasi_menyimpan_sampel_wajah);

            // The sample file is decrypted into memory. If decryptFile returns null, no photo is
            // shown. A blurred copy fills the background behind the sharp image.
            if (new File("/data/data/com.galvinor.datacapture/.absensi/~sample").exists()) {
                ImageView imageview = findViewById(R.id.imageView);
                ImageView bgface = findViewById(R.id.bgface);
                byte[] decrypted = Crypt.decryptFile(context, "/data/data/com.galvinor.datacapture/.absensi/~sample");
                if (decrypted != null) {
                    InputStream is = new ByteArrayInputStream(decrypted);
                    Bitmap bmp = BitmapFactory.decodeStream(is);
                    bgface.setImageBitmap(Utils.fastblur(bmp,1.0f, (int) Utils.convertDpToPixel(3, this)));
                    imageview.setImageBitmap(bmp);
                }
            }

            findViewById(R.id.tombolSimpan).setOnClickListener(new _OnClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if ( saveEnabled ) {
                        saveEnabled = false;
                        // The countdown is stopped first so it cannot close the screen during the
                        // save. It is never restarted, so after a failure the screen waits until
                        // the user saves again or closes.
                        cancelTimer();
                        if ( _Face.saveFromEnrollmentCache(context,extras.getInt("idpegawai"), extras.getString("fileNameWithoutExt")) ) {
                            Utils.play(R.raw.proses_selesai);
                            Utils._finish(EnrollmentResult.this);
                        } else {
                            Utils.play(R.raw.proses_gagal_karena_kesalahan_sistem_mohon_periksa_dan_ulangi_kembali);
                            // Re-enabled so the user can retry after dismissing the error dialog.
                            saveEnabled = true;
                            final NiftyDialogBuilder dialog = NiftyDialogBuilder.getInstance(context);
                            dialog.withTitle(getResources().getString(R.string.header_dialog_kesalahan));
                            dialog.withMessage(R.string.kesalahan_sistem);
                            dialog.withEffect(Effectstype.Shake);
                            dialog.withButton1Text("OK");
                            // The dialog can only be dismissed with its OK button.
                            dialog.isCancelable(false);
                            dialog.isCancelableOnTouchOutside(false);
                            dialog.setButton1Click(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    }
                }
            });

            startTimer(10000);
        }
        else {
            prepareToolbar(getResources().getString(R.string.activity_enrollmentresult_gagal));
            icon.setVisibility(View.VISIBLE);
            description.setText(getResources().getString(R.string.enrollmentresult_keterangan_icon_gagal));
            linearLayoutFoto.setVisibility(View.GONE);
            tombolSimpan.setVisibility(View.GONE);
            startTimer(4000);
        }

        setToolbarBadge(getResources().getColor(R.color.colorBlue), getResources().getString(R.string.enrollment_task));

        closeButton = findViewById(R.id.tombolTutup);
        closeButton.setOnClickListener(new _OnClickListener() {
            @Override
            public void onSingleClick(View v) {
                cancelTimer();

                // The proses_dibatalkan sound plays only when there was a sample waiting to be
                // saved; closing any other status is silent.
                if ( extras.getInt("status") == 1 ) {
                    Utils.playDelay(R.raw.proses_dibatalkan);
                }

                Utils._finish(EnrollmentResult.this);
            }
        });
        closeLabel = getResources().getString(R.string.enrollmentresult_tombol_tutup);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelTimer();
        // The cache is deleted on every destroy, whether the sample was saved or not, so saving
        // has to finish before the activity is destroyed.
        _Face.deleteEnrollmentCache();
    }

    @Override
    protected void onToolbarBack() {
        super.onToolbarBack();
        // Back is handled as a close click, so the timer is cancelled and the status-1 sound plays
        // there.
        closeButton.performClick();
    }
}
