/*
 * Shows the recognized employee's face sample on a blurred copy of itself, with the name, then
 * moves on to Identification. The user can go there directly, or first pick an in/out reason in
 * PilihAlasan. A 10-second CountDownTimer runs while the screen waits and closes it through
 * onToolbarBack when time runs out. The buttons and onToolbarBack cancel the timer, and coming
 * back from PilihAlasan without RESULT_OK restarts it. canClick lets one button action through
 * until onResume opens it again.
 */
package com.galvinor.datacapture.activity;

import android.app.Activity;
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

import app.sound.SoundPlayer;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.db.dao.Pengaturan;
import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._AppCompatActivity;
import com.galvinor.datacapture.inheriten._OnClickListener;

public class ProfilPegawai extends _AppCompatActivity {
    /**
     * Static, so it outlives the instance until onDestroy recycles it and sets it back to null.
     */
    public static Bitmap blurredBitmap;

    /**
     * 0 together with an empty alasan means no reason was chosen; both are forwarded to
     * Identification.
     */
    private int alasanId;
    /**
     * Cleared by the first button tap so a double tap cannot open two screens; set again in
     * onResume.
     */
    private boolean canClick;
    private CountDownTimer timer;
    private Bundle extras;
    private String alasan;


    private void cancelTimer() {
        if(timer !=null){
            timer.cancel();
        }
    }

    /**
     * Adds the reason to the extras received from the launching intent and forwards them all. It
     * then finishes this screen, so going back from Identification does not land here.
     */
    private void goToIdentification(){
        Intent intent = new Intent(this, Identification.class);
        extras.putInt("idalasanmasukkeluar", alasanId);
        extras.putString("alasanmasukkeluar", alasan);
        intent.putExtras(extras);
        Utils._startActivity(ProfilPegawai.this, intent);
        Utils._finish(ProfilPegawai.this);
    }

    private void startTimer(){
        cancelTimer();
        // 10000 ms in total; the 1000 ms ticks do nothing.
        timer = new CountDownTimer(10000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {}
            @Override
            public void onFinish() {
                // onToolbarBack plays the cancel sound.
                onToolbarBack();
            }
        }.start();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 is the PilihAlasan screen opened by the reason button.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // Status 1 means a reason was picked. Any other value, including the default 0
                // when the extra is missing, cancels the whole flow.
                int status = data.getIntExtra("status", 0);
                if(status==1){
                    alasanId = data.getIntExtra("id", 0);
                    alasan = data.getStringExtra("alasan");
                    goToIdentification();

                }else{
                    onToolbarBack();
                }

            }else{
                // When the picker is left without a result, the profile sound plays again and the
                // 10-second wait restarts.
                Utils.play(R.raw.menampilkan_profil_pegawai);
                startTimer();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profil_pegawai);
        canClick = true;
        prepareToolbar(getResources().getString(R.string.activity_profilpegawai));

        alasanId = 0;
        alasan = "";
        extras = getIntent().getExtras();

        // A missing "masukkeluar" extra matches neither letter, so no badge is set.
        if("m".equalsIgnoreCase(getIntent().getStringExtra("masukkeluar"))) {
            setToolbarBadge(getResources().getColor(R.color.colorGreen), getResources().getString(R.string.identification_absen_masuk));
        }else if("k".equalsIgnoreCase(getIntent().getStringExtra("masukkeluar"))) {
            setToolbarBadge(getResources().getColor(R.color.colorRed), getResources().getString(R.string.identification_absen_keluar));
        }

        // With no extras, the screen shows a message and finishes, skipping the rest of setup and
        // the timer.
        if (extras!=null) {
            // A face sample is picked at random for this employee id; the blurred copy fills the
            // background.
            Bitmap bmp = Utils.getFaceSampleRandom(ProfilPegawai.this, extras.getInt("idpegawai"));
            blurredBitmap = Utils.fastblur(bmp, 1f, (int) getResources().getDimension(R.dimen.common_blur_radius));
            ((ImageView) findViewById(R.id.bgface)).setImageBitmap(blurredBitmap);
            ((ImageView) findViewById(R.id.face)).setImageBitmap(bmp);
            ((TextView) findViewById(R.id.nama)).setText(extras.getString("nama"));

        } else{
            Snackbar.make(findViewById(R.id.halaman_profil_pegawai), "Bundle tidak ditemukan", Snackbar.LENGTH_SHORT).show();
            Utils._finish(ProfilPegawai.this);
            return;
        }

        View btnVerifikasiWajah = findViewById(R.id.tombolVerifikasiWajah);
        Uri uri = Uri.parse("content://com.galvinor.datacapture.provider/pengaturan");
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if(cursor!=null && cursor.getCount()>0){
            cursor.moveToNext();
            Pengaturan pengaturan = Pengaturan.fromCursor(cursor);
            // When the settings require a reason, the direct face-verification button is hidden,
            // so the reason button is the way on.
            if(pengaturan.absen_harus_dengan_alasan.equalsIgnoreCase("y")){
                btnVerifikasiWajah.setVisibility(View.GONE);
            }
        }
        if(cursor!=null){
            cursor.close();
        }


        // Plays this employee's voice file through the main activity's player and falls back to
        // the generic profile sound when that returns false. Nothing plays when there is no
        // player.
        SoundPlayer sp = null;
        if(App.mainActivity!=null){
            sp = App.mainActivity.primarySoundPlayer;
        }
        if(sp!=null) {
            if (!sp.playVoiceFile(extras.getInt("idpegawai"))) {
                Utils.play(R.raw.menampilkan_profil_pegawai);
            }
        }


        Button btnAlasanMasukKeluar = findViewById(R.id.tombolLampirkanAlasan);
        // The extra "masukkeluar" must be present here, since it is lowercased; the button shows
        // only when Utils.adaAlasanMasukKeluar reports reasons for that direction.
        if(Utils.adaAlasanMasukKeluar(ProfilPegawai.this, extras.getString("masukkeluar").toLowerCase())){
            btnAlasanMasukKeluar.setVisibility(View.VISIBLE);
            btnAlasanMasukKeluar.setOnClickListener(new _OnClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if(canClick){
                        canClick = false;
                        // The timer stops while the picker is open; onActivityResult either goes
                        // on or restarts it.
                        cancelTimer();
                        Intent intent = new Intent(ProfilPegawai.this, PilihAlasan.class);
                        intent.putExtra("masukkeluar", extras.getString("masukkeluar"));
                        Utils._startActivityForResult(ProfilPegawai.this, intent, 1);
                    }
                }
            });
        }else{
            btnAlasanMasukKeluar.setVisibility(View.GONE);
        }

        btnVerifikasiWajah.setOnClickListener(new _OnClickListener() {
            @Override
            public void onSingleClick(View v) {
                if(canClick){
                    canClick = false;
                    cancelTimer();
                    goToIdentification();
                }
            }
        });

        // Started last, after the views, sound and buttons are set up.
        startTimer();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static bitmap is recycled and set to null, so a later instance creates a fresh one.
        if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
            blurredBitmap.recycle();
            blurredBitmap = null;
        }
        cancelTimer();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the buttons after returning from another screen.
        canClick = true;
    }


    @Override
    protected void onToolbarBack() {
        super.onToolbarBack();
        cancelTimer();
        // Cancels the timer and plays the cancel sound, both for the toolbar back and for the
        // timer running out.
        Utils.playDelay(R.raw.proses_dibatalkan);
        Utils._finish(ProfilPegawai.this);
    }
}
