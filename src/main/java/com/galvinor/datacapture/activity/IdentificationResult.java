/*
 * Shows the outcome of one identification according to the "status" extra. Status 1 shows the
 * success icon, 2 the failure icon, 3 the snapshot with an approval button, and any other value
 * closes at once. Each known status plays a sound, reveals only the views it needs and starts a
 * countdown that ends by clicking closeButton. As a result, a timeout, a close tap and toolbar
 * back all run the same close path. In status 3, tombolPersetujuan saves the cached record through
 * _Face.saveFromIdentificationCache. actionEnabled is shared by both buttons, and onDestroy
 * cancels the timer and deletes the identification cache.
 */
package com.galvinor.datacapture.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.face._Face;
import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.helper.Crypt;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._AppCompatActivity;
import com.galvinor.datacapture.inheriten._OnClickListener;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;

public class IdentificationResult extends _AppCompatActivity {
    private Context context;
    private Bundle extras;
    /**
     * Null until a known status starts a countdown; it stays null in the default case.
     */
    private CountDownTimer countDownTimer;
    /**
     * Base text for closeButton; each tick appends the seconds left.
     */
    private String buttonLabel;
    private Button closeButton;
    /**
     * Set false by whichever button acts first, so the close and approval actions cannot both run;
     * set true again in onResume and after a failed save.
     */
    private boolean actionEnabled;

    /**
     * The null check covers the default status, where no timer is created.
     */
    private void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void startCountdown(int time) {
        // Ticks every 500 ms and the label rounds up, so 2600 ms left shows "(3)" and 400 ms shows
        // "(1)". On finish it clicks closeButton rather than finishing directly, so the
        // actionEnabled guard and the status-3 cancel sound still apply.
        countDownTimer = new CountDownTimer(time, 500) {
            @Override
            public void onFinish() {
                closeButton.performClick();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                closeButton.setText(buttonLabel + " (" + String.valueOf((int)Math.ceil((double)millisUntilFinished / 1000)) + ")");
            }
        };

        countDownTimer.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.identification_result);

        context = this;
        actionEnabled = true;

        prepareToolbar(getResources().getString(R.string.activity_identificationresult));

        ImageView icon = findViewById(R.id.icon);
        TextView keteranganIcon = findViewById(R.id.keteranganIcon);
        ImageView face = findViewById(R.id.face);
        TextView nama = findViewById(R.id.nama);
        TextView alasan = findViewById(R.id.alasan);
        Button tombolPersetujuan = findViewById(R.id.tombolPersetujuan);
        closeButton = findViewById(R.id.tombolTutup);

        // Every optional view starts hidden; each status below reveals only its own views.
        icon.setVisibility(View.GONE);
        face.setVisibility(View.GONE);
        nama.setVisibility(View.GONE);
        alasan.setVisibility(View.GONE);
        tombolPersetujuan.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);

        extras = getIntent().getExtras();
        if ("m".equalsIgnoreCase(extras.getString("masukkeluar"))) {
            setToolbarBadge(getResources().getColor(R.color.colorGreen), getResources().getString(R.string.identification_absen_masuk));
        } else if ("k".equalsIgnoreCase(extras.getString("masukkeluar"))) {
            setToolbarBadge(getResources().getColor(R.color.colorRed), getResources().getString(R.string.identification_absen_keluar));
        }

        nama.setText(extras.getString("nama"));
        alasan.setText(extras.getString("alasanmasukkeluar"));

        closeButton.setOnClickListener(new _OnClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The first action wins; later clicks, or the timer firing after a manual close,
                // are ignored.
                if (actionEnabled) {
                    actionEnabled = false;

                    cancelTimer();

                    // Closing a status-3 screen without approving counts as cancelling, so the
                    // cancellation sound plays.
                    if (extras.getInt("status") == 3) {
                        Utils.playDelay(R.raw.proses_dibatalkan);
                    }

                    Utils._finish(IdentificationResult.this);
                }
            }
        });

        switch (extras.getInt("status")) {
            case 1:
                setToolbarTitle(getResources().getString(R.string.activity_identificationresult_sukses));
                Utils.play(R.raw.absen_berhasil);

                buttonLabel = getResources().getString(R.string.identificationresult_label_tombol_ok);

                icon.setImageDrawable(getResources().getDrawable(R.drawable.sukses));
                keteranganIcon.setText(getResources().getString(R.string.identificationresult_keterangan_sukses));
                icon.setVisibility(View.VISIBLE);
                nama.setVisibility(View.GONE);
                alasan.setVisibility(View.GONE);

                MainActivity mainActivity = App.mainActivity;
                // On success, command "1" is queued on the main activity's lockDevice, but only
                // when that activity exists.
                if (mainActivity != null) mainActivity.lockDevice.queueCommand("1");
                // Success closes itself after 3 s, failure after 4 s and the confirmation screen
                // after 10 s.
                startCountdown(3000);
                break;
            case 2:
                setToolbarTitle(getResources().getString(R.string.activity_identificationresult_gagal));
                Utils.play(R.raw.absen_gagal);

                buttonLabel = getResources().getString(R.string.identificationresult_label_tombol_tutup);

                icon.setImageDrawable(getResources().getDrawable(R.drawable.gagal));
                keteranganIcon.setText(getResources().getString(R.string.identificationresult_keterangan_gagal));
                icon.setVisibility(View.VISIBLE);

                startCountdown(4000);
                break;
            case 3:
                setToolbarTitle(getResources().getString(R.string.activity_identificationresult_ragu));
                Utils.play(R.raw.konfirmasi_absen);

                keteranganIcon.setText(getResources().getString(R.string.identificationresult_keterangan_ragu));

                buttonLabel = getResources().getString(R.string.identificationresult_label_tombol_batal);

                //everything for create thumbnail
                File f = new File("/data/data/com.galvinor.datacapture/.absensi/~log");
                // The snapshot is shown only if the file exists and decrypts to non-null bytes;
                // otherwise face is still made visible but gets no new bitmap, and bgface is left
                // unchanged.
                if (f.exists()) {
                    byte[] snapshotBytes = Crypt.decryptFile(context, "/data/data/com.galvinor.datacapture/.absensi/~log");
                    if (snapshotBytes != null) {
                        Bitmap bitmapSnapshot = BitmapFactory.decodeStream(new ByteArrayInputStream(snapshotBytes));

                        ((ImageView)findViewById(R.id.bgface)).setImageBitmap(
                                Utils.fastblur(bitmapSnapshot, 1f, (int) getResources().getDimension(R.dimen.common_blur_radius)));

                        // bgface gets a blurred copy at scale 1f with the radius from
                        // common_blur_radius, while face shows the sharp bitmap.
                        face.setImageBitmap(bitmapSnapshot);
                    }
                }
                face.setVisibility(View.VISIBLE);
                nama.setVisibility(View.VISIBLE);
                alasan.setVisibility(View.VISIBLE);
                tombolPersetujuan.setVisibility(View.VISIBLE);
                tombolPersetujuan.setOnClickListener(new _OnClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if (actionEnabled) {
                            actionEnabled = false;

                            // The timer stops first so the countdown cannot close the screen while
                            // the save runs or while an error dialog is open.
                            cancelTimer();
                            // An 'f' is appended to any existing konfirmasi, so "x" becomes "xf"
                            // and a missing value becomes "f".
                            String konfirmasi = extras.getString("konfirmasi");
                            if (konfirmasi != null) konfirmasi += 'f';
                            else konfirmasi = "f";
                            // The cached record is saved with the values from the extras and
                            // status "c"; a true return is treated as success.
                            if (_Face.saveFromIdentificationCache(IdentificationResult.this, extras.getString("waktu"), extras.getInt("idpegawai"), extras.getString("nama"), extras.getString("masukkeluar"), extras.getInt("idalasanmasukkeluar"), extras.getString("alasanmasukkeluar"), "c", konfirmasi, extras.getString("filename"))) {
                                Utils.play(R.raw.proses_selesai);
                                MainActivity mainActivity = App.mainActivity;
                                if (mainActivity != null) mainActivity.lockDevice.queueCommand("1");

                                Utils._finish(IdentificationResult.this);
                            } else {
                                Utils.play(R.raw.proses_gagal_karena_kesalahan_sistem_mohon_periksa_dan_ulangi_kembali);

                                final NiftyDialogBuilder dialog = NiftyDialogBuilder.getInstance(IdentificationResult.this);
                                dialog.withTitle(getResources().getString(R.string.header_dialog_kesalahan));
                                dialog.withMessage(R.string.kesalahan_sistem);
                                dialog.withEffect(Effectstype.Shake);
                                dialog.withButton1Text("OK");
                                dialog.isCancelable(false);
                                dialog.isCancelableOnTouchOutside(false);
                                dialog.setButton1Click(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();

                                // After a failed save the guard reopens so the user can approve
                                // again or close; the countdown is no longer running.
                                actionEnabled = true;
                            }
                        }
                    }
                });

                startCountdown(10000);
                break;
            default:
                // For an unknown status no timer is started, which is why cancelTimer checks for
                // null.
                Snackbar.make(findViewById(R.id.form), "Status absen salah", Snackbar.LENGTH_SHORT).show();
                Utils._finish(this);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling here keeps the timer from clicking closeButton after the activity is gone.
        // The identification cache is deleted on every destroy, whatever the outcome.
        cancelTimer();
        _Face.deleteIdentificationCache();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Allows an action again when the screen returns to the foreground.
        actionEnabled = true;
    }

    @Override
    protected void onToolbarBack() {
        super.onToolbarBack();

        // Back goes through closeButton, so it shares the guard, the timer cancel and the status-3
        // cancel sound.
        closeButton.performClick();
    }
}
