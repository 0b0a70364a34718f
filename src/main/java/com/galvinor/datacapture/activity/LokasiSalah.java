/*
 * Shows a notice screen with a toolbar badge chosen by the "masukkeluar" extra and plays a sound.
 * It then waits up to ten seconds for the continue button. A press forwards the incoming extras,
 * after changing them, to the next screen. Which screen that is depends on the task and on the
 * alasanmasukkeluar rows in the content provider. If the timeout runs out it cancels the flow, as
 * the toolbar back button does. The shared timer is cancelled on every way out, and the clickable
 * flag stops a second press from launching twice.
 */
package com.galvinor.datacapture.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.face._Face;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._AppCompatActivity;
import com.galvinor.datacapture.inheriten._OnClickListener;

public class LokasiSalah extends _AppCompatActivity {

    /**
     * System vars.
     */
    private Bundle extras;
    /**
     * Set to false by the first press of the continue button and back to true in onResume, so one
     * tap leads to one navigation.
     */
    private boolean clickable;
    private Context context;

    /**
     * The one pending timeout. startTimeout replaces it, and each exit path cancels it.
     */
    private CountDownTimer timer;

    /**************************************************************************************************************************************************
     * GENERAL STUFF.
     **************************************************************************************************************************************************/

    private void cancelTimer() {
        // Can be called before any timer exists, since the null check skips the cancel.
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Automatic identification always goes to PengenalanOtomatisResult. Otherwise the provider is
     * asked for alasanmasukkeluar rows whose lowercased tampilsaat contains the lowercased
     * masukkeluar value; for example "M" becomes "m" and matches any tampilsaat holding "m". One
     * or more matches lead to ProfilPegawai; none lead to Identification, with the reason id
     * cleared to 0 and the reason text to empty.
     */
    private void startNextActivity() {
        Intent intent;

        if (extras.getInt("task") == _Face.TASK_IDENTIFICATION_AUTOMATIC) {
            intent = new Intent(LokasiSalah.this, PengenalanOtomatisResult.class);
        } else {
            // check alasan masuk keluar
            Cursor c = context.getContentResolver().query(Uri.parse("content://com.galvinor.datacapture.provider/alasanmasukkeluar"), null, " lower(tampilsaat) LIKE '%" + extras.getString("masukkeluar").toLowerCase() + "%' ", null, null);

            // A null cursor is handled like an empty result and leads to Identification.
            if (c != null && c.getCount() > 0) {
                intent = new Intent(LokasiSalah.this, ProfilPegawai.class);
            } else {
                intent = new Intent(LokasiSalah.this, Identification.class);
                extras.putInt("idalasanmasukkeluar", 0);
                extras.putString("alasanmasukkeluar", "");
            }

            // Closed after the choice, whichever branch ran.
            if (c != null) {
                c.close();
            }
        }

        // On every path the same extras bundle, now marked with konfirmasi "l", goes to the next
        // screen, and this one is finished.
        extras.putString("konfirmasi", "l");
        intent.putExtras(extras);
        Utils._startActivity(LokasiSalah.this, intent);
        Utils._finish(LokasiSalah.this);
    }

    private void startTimeout() {
        try {
            // Cancelling first leaves only one countdown running when this is called again.
            cancelTimer();
            // Ten seconds, ticking each second. The ticks do nothing, and the finish takes the
            // back path.
            timer = new CountDownTimer(10000L, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    // onToolbarBack plays the cancel sound.
                    onToolbarBack();
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * doe hidupkan GUI wes.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lokasi_salah);

        context = this;
        clickable = true;

        prepareToolbar(getResources().getString(R.string.activity_lokasisalah));

        extras = getIntent().getExtras();

        // The match ignores case. Values other than "m" and "k" leave the toolbar without a badge.
        if ("m".equalsIgnoreCase(extras.getString("masukkeluar"))) {
            setToolbarBadge(getResources().getColor(R.color.colorGreen), getResources().getString(R.string.identification_absen_masuk));
        } else if ("k".equalsIgnoreCase(extras.getString("masukkeluar"))) {
            setToolbarBadge(getResources().getColor(R.color.colorRed), getResources().getString(R.string.identification_absen_keluar));
        }

        Utils.play(R.raw.lokasi_absen_salah);

        findViewById(R.id.tombolLanjutkan).setOnClickListener(new _OnClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (clickable) {
                    clickable = false;
                    // The timeout is stopped before navigating, so it cannot also cancel the flow
                    // after the next screen has started.
                    cancelTimer();
                    startNextActivity();
                }
            }
        });

        startTimeout();
    }

    /**
     * Eventcek saat activity hancur.
     */

    @Override
    protected void onDestroy() {
        super.onDestroy();

        cancelTimer();
    }

    /**
     * Doe ndugekke teko event resume.
     */

    @Override
    protected void onResume() {
        super.onResume();

        clickable = true;
    }

    /**
     * Menghandle pencetan tombol back pada toolbar.
     */

    @Override
    protected void onToolbarBack() {
        super.onToolbarBack();

        cancelTimer();
        Utils.playDelay(R.raw.proses_dibatalkan);
        Utils._finish(LokasiSalah.this);
    }
}
