/*
 * Shows one employee's face identification result, taken from the intent extras, and lets the user
 * save it as an attendance entry, attach a reason first, or cancel. Status 1 gives a green save
 * button and status 3 a yellow confirm button. A 10-second countdown on the visible done or close
 * button clicks that button when time runs out. saveResult writes the entry through
 * _Face.saveFromIdentificationCache. The reason screen returns through onActivityResult and feeds
 * reasonId and reason into that save. canClick blocks a second action while one is under way.
 */
package com.galvinor.datacapture.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.db.dao.Pengaturan;
import com.galvinor.datacapture.face._Face;
import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._AppCompatActivity;
import com.galvinor.datacapture.inheriten._OnClickListener;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

public class PengenalanOtomatisResult extends _AppCompatActivity {
    private boolean canClick;
    /**
     * reason and reasonId start as empty and 0, and only a reason chosen on the reason screen
     * changes them.
     */
    private String reason, doneText, closeText;
    /**
     * The countdown labels and clicks the done button when it is visible and the close button when
     * done is GONE.
     */
    private Button doneButton, closeButton;
    private int reasonId;
    private Bundle extras;
    /**
     * This screen's own; onDestroy recycles it and sets it to null.
     */
    public Bitmap blurredFace;
    /**
     * Null until startCountdown; starting a new countdown cancels the old one, so only one timer
     * runs.
     */
    private CountDownTimer countDownTimer;

    private void cancelCountdown() {
        if (countDownTimer != null) countDownTimer.cancel();
    }

    /**
     * A null konfirmasi extra counts as empty, and status 3 appends f. The entry type is v when
     * the result is empty and c otherwise, so status 3 always gives c. For example, no konfirmasi
     * extra with status 3 gives "f" and type c, while status 1 with no extra gives "" and type v.
     */
    private void saveResult() {
        cancelCountdown();

        String konfirmasi = extras.getString("konfirmasi")==null ? "" : extras.getString("konfirmasi");

        if (extras.getInt("status") == 3)
            konfirmasi += "f";

        if (_Face.saveFromIdentificationCache(this,
                extras.getString("waktu"),
                extras.getInt("idpegawai"),
                extras.getString("nama"),
                extras.getString("masukkeluar"),
                this.reasonId,
                this.reason,
                (konfirmasi.equalsIgnoreCase("") ? "v" : "c"),
                konfirmasi,
                extras.getString("filename")
        ) == true) {
            // On success the screen closes. On failure a non-cancelable error dialog appears and
            // canClick is set back to true; the countdown stays cancelled, so a retry needs a tap.
            Utils.play(R.raw.proses_selesai);
            Utils._finish(PengenalanOtomatisResult.this);
        } else {
            Utils.play(R.raw.proses_gagal_karena_kesalahan_sistem_mohon_periksa_dan_ulangi_kembali);

            final NiftyDialogBuilder dialog = NiftyDialogBuilder.getInstance(PengenalanOtomatisResult.this);
            dialog.withTitle(getResources().getString(R.string.header_dialog_kesalahan));
            dialog.withMessage(R.string.kesalahan_sistem);
            dialog.withEffect(Effectstype.Shake);
            dialog.withButton1Text("OK");
            dialog.isCancelable(false);
            dialog.isCancelableOnTouchOutside(false);
            dialog.setButton1Click(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            canClick = true;
        }
    }

    private void startCountdown() {
        cancelCountdown();

        // Ten seconds in one-second ticks. The count shown uses long division before Math.ceil, so
        // 9950 ms left shows 9.
        countDownTimer = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
                if (doneButton.getVisibility() == View.GONE) {
                    closeButton.setText(closeText + " (" + String.valueOf((int) Math.ceil(millisUntilFinished / 1000)) + ")");
                } else {
                    doneButton.setText(doneText + " (" + String.valueOf((int) Math.ceil(millisUntilFinished / 1000)) + ")");
                }
            }

            // performClick runs the visible button's own listener, so a timeout goes through the
            // same canClick check and the same save or cancel logic as a tap.
            public void onFinish() {
                if (doneButton.getVisibility() == View.GONE) {
                    closeButton.performClick();
                } else {
                    doneButton.performClick();
                }
            }
        }.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pengenalanotomatis_result);
        canClick = true;

        prepareToolbar(getResources().getString(R.string.activity_pengenalanotomatisresult));

        this.reasonId = 0;
        this.reason = "";

        // Extras
        this.extras = getIntent().getExtras();

        // Setting toolbar
        if ("m".equalsIgnoreCase(extras.getString("masukkeluar"))) {
            setToolbarBadge(
                    getResources().getColor(R.color.colorGreen),
                    getResources().getString(R.string.identification_absen_masuk));
        } else if ("k".equalsIgnoreCase(extras.getString("masukkeluar"))) {
            setToolbarBadge(
                    getResources().getColor(R.color.colorRed),
                    getResources().getString(R.string.identification_absen_keluar));
        }

        // Gambar foto dan blur
        if (extras != null) {
            // The sampled picture is shown sharp in the foreground, and a blurred copy of it fills
            // the background.
            Bitmap picture = Utils.getFaceSampleRandom(this, extras.getInt("idpegawai"));
            // The blurred copy goes into the field so that onDestroy can recycle it.
            blurredFace = Utils.fastblur(picture, 1, (int) (getResources().getDimension(R.dimen.common_blur_radius)));

            ((ImageView) findViewById(R.id.bgface)).setImageBitmap(blurredFace);
            ((ImageView) findViewById(R.id.face)).setImageBitmap(picture);

            ((TextView)findViewById(R.id.nama)).setText(extras.getString("nama"));
        } else {
            // Without extras, the screen reports the missing bundle and closes.
            Snackbar.make(findViewById(R.id.halaman_profil_pegawai), "Bundle tidak ditemukan", Snackbar.LENGTH_SHORT).show();
            Utils._finish(PengenalanOtomatisResult.this);
        }

        // Absen harus dengan alasan?
        Cursor c = getContentResolver().query(Uri.parse("content://com.galvinor.datacapture.provider/pengaturan"), null, null, null, null);
        if (c != null && c.getCount() > 0) {
            c.moveToNext();
            Pengaturan pengaturan = Pengaturan.fromCursor(c);

            // When the setting is y, the done button is hidden. The countdown then ends on close,
            // and saving is only possible through the reason button, if it is shown.
            if (pengaturan.absen_harus_dengan_alasan.equalsIgnoreCase("y")) {
                findViewById(R.id.tombolYesDone).setVisibility(View.GONE);
            }
        }
        if (c != null) c.close();

        // Lampirkan alasan?
        final Button attachReason = findViewById(R.id.tombolLampirkanAlasan);

        // The reason button appears only when Utils.adaAlasanMasukKeluar returns true for the
        // lowercased masukkeluar value.
        if (Utils.adaAlasanMasukKeluar(this, extras.getString("masukkeluar").toLowerCase())) {
            attachReason.setVisibility(View.VISIBLE);
            attachReason.setOnClickListener(new _OnClickListener() {
                @Override
                public void onSingleClick(View view) {
                    if (canClick == true) {
                        canClick = false;

                        // Stopped so the timeout cannot fire while the reason screen is open;
                        // onActivityResult restarts it if the user comes back without choosing.
                        cancelCountdown();

                        Intent intent = new Intent(PengenalanOtomatisResult.this, PilihAlasan.class);
                        intent.putExtra("masukkeluar", extras.getString("masukkeluar"));
                        Utils._startActivityForResult(PengenalanOtomatisResult.this, intent, 1);
                    }
                }
            });
        } else {
            attachReason.setVisibility(View.GONE);
        }

        // Tombol tutup
        closeButton = findViewById(R.id.tombolTutup);
        this.closeText = getResources().getString(R.string.pengenalanotomatisresult_tutup);

        // Tombol simpan/done
        doneButton = findViewById(R.id.tombolYesDone);
        // Only statuses 1 and 3 give the done button a label, a color and a click handler.
        if (extras.getInt("status") == 1) {
            if (App.mainActivity != null && App.mainActivity.primarySoundPlayer != null) {
                // The employee's own voice file is tried first, and a generic prompt plays if it
                // returns false. With no sound player, nothing plays.
                if (App.mainActivity.primarySoundPlayer.playVoiceFile(extras.getInt("idpegawai")) == false) {
                    Utils.play(R.raw.menampilkan_profil_pegawai);
                }
            }

            // Status 1 hides the red background and the alert; status 3 shows them.
            findViewById(R.id.backgroundMerah).setVisibility(View.GONE);
            findViewById(R.id.alert).setVisibility(View.GONE);

            doneText = getResources().getString(R.string.pengenalanotomatisresult_simpan);
            doneButton.setText(doneText);
            doneButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_roundrect_green_medium));
            doneButton.setOnClickListener(new _OnClickListener() {
                @Override
                public void onSingleClick(View view) {
                    if (canClick == true) {
                        canClick = false;

                        cancelCountdown();
                        saveResult();

                        // Command 1 is queued on the lock device after saveResult returns, whether
                        // or not the save succeeded.
                        if (App.mainActivity != null) App.mainActivity.lockDevice.queueCommand("1");
                    }
                }
            });
        } else if (extras.getInt("status") == 3) {
            if (App.mainActivity != null && App.mainActivity.primarySoundPlayer != null) {
                if (App.mainActivity.primarySoundPlayer.playVoiceFile(extras.getInt("idpegawai")) == false) {
                    Utils.play(R.raw.konfirmasi_absen);
                }
            }

            findViewById(R.id.backgroundMerah).setVisibility(View.VISIBLE);
            findViewById(R.id.alert).setVisibility(View.VISIBLE);

            doneText = getResources().getString(R.string.pengenalanotomatisresult_konfirmasi);
            doneButton.setText(doneText);
            doneButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_roundrect_yellow_medium));
            doneButton.setOnClickListener(new _OnClickListener() {
                @Override
                public void onSingleClick(View view) {
                    if (canClick == true) {
                        canClick = false;

                        cancelCountdown();
                        saveResult();

                        if (App.mainActivity != null) App.mainActivity.lockDevice.queueCommand("1");
                    }
                }
            });
        }

        // Handler batal
        closeButton.setOnClickListener(new _OnClickListener() {
            @Override
            public void onSingleClick(View view) {
                // onToolbarBack plays the cancel sound.
                onToolbarBack();
            }
        });

        // Start countdown
        startCountdown();
    }

    @Override
    protected void onResume() {
        super.onResume();

        canClick = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK with status 1 saves using the chosen id and text. RESULT_OK with any other
        // status cancels the whole screen. Any other result code means the user backed out, so the
        // profile prompt plays and the countdown starts again from ten seconds.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                int status = data.getIntExtra("status", 0);

                if (status == 1) {
                    this.reasonId = data.getIntExtra("id", 0);
                    this.reason = data.getStringExtra("alasan");

                    saveResult();

                    if (App.mainActivity != null) App.mainActivity.lockDevice.queueCommand("1");
                } else {
                    onToolbarBack();
                }
            } else {
                Utils.play(R.raw.menampilkan_profil_pegawai);

                // Start countdown
                startCountdown();
            }
        }
    }

    @Override
    protected void onToolbarBack() {
        super.onToolbarBack();

        // Stopped before closing, so the timer cannot click a button while the screen is
        // finishing. The cancel sound plays through Utils.playDelay.
        cancelCountdown();

        Utils.playDelay(R.raw.proses_dibatalkan);
        Utils._finish(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only this screen's bitmap is recycled; a newer screen keeps its own.
        if (this.blurredFace != null && !this.blurredFace.isRecycled()) {
            this.blurredFace.recycle();
            this.blurredFace = null;
        }

        // Cancel countdown
        cancelCountdown();
    }
}
