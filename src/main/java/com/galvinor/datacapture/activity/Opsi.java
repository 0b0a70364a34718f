/*
 * A menu screen offering enrollment, an employee list, the location map, sync, information and
 * close actions. One canClick flag lets a single action start per visit: each handler clears it,
 * and onResume sets it again when the user returns. Enrollment is gated by
 * Utils.cekIjinkanPendaftaran. Closing the app may first require a lock pattern read from the
 * settings content provider. When that pattern screen returns RESULT_OK, onActivityResult finishes
 * both App.mainActivity and this screen.
 */
package com.galvinor.datacapture.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.db.dao.Pengaturan;
import com.galvinor.datacapture.face._Face;
import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._AppCompatActivity;
import com.galvinor.datacapture.inheriten._OnClickListener;

public class Opsi extends _AppCompatActivity {
    /**
     * False once an action has started. onCreate and onResume set it to true, so further taps are
     * ignored until the user comes back to this screen.
     */
    private boolean canClick;
    private Snackbar snackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.opsi);
        canClick = true;

        prepareToolbar(getResources().getString(R.string.activity_advancedmenu));

        final ImageButton enrollmentButton = findViewById(R.id.buttonEnrollment);
        final TextView enrollmentLabel = findViewById(R.id.labelEnrollment);
        // Built once and shown again on each refused enrollment tap.
        snackbar = Snackbar.make(findViewById(R.id.halaman_opsi), getResources().getString(R.string.alert_aksesdilarang), Snackbar.LENGTH_SHORT);

        // Enrollment
        if (Utils.cekIjinkanPendaftaran(Opsi.this)) {
            // The alpha reflects permission when the screen opens; the click handler checks again
            // and updates the alpha to match.
            enrollmentButton.setAlpha(1F);
            enrollmentLabel.setAlpha(1F);
        } else {
            enrollmentButton.setAlpha(0.2F);
            enrollmentLabel.setAlpha(0.2F);
        }

        enrollmentButton.setOnClickListener(new _OnClickListener() {
            @Override
            public void onSingleClick(View view) {
                // A refused tap leaves canClick true, so the user can try again. Only an allowed
                // tap locks the menu.
                if (canClick == true) {
                    if (Utils.cekIjinkanPendaftaran(Opsi.this) == true) {
                        enrollmentButton.setAlpha(1F);
                        enrollmentLabel.setAlpha(1F);
                        canClick = false;

                        Bundle bundle = new Bundle();
                        // The same task code goes to whichever of the two screens is picked below.
                        bundle.putInt("task", _Face.TASK_ENROLLMENT);

                        Intent intent;
                        Pengaturan pengaturan = App.mainActivity.settings;
                        // getid_opsi equal to daftar, ignoring case, picks GetDaftarPegawai. Any
                        // other value, or no settings, picks GetId.
                        if (pengaturan != null && pengaturan.getid_opsi.equalsIgnoreCase("daftar")) {
                            intent = new Intent(Opsi.this, GetDaftarPegawai.class);
                        } else {
                            intent = new Intent(Opsi.this, GetId.class);
                        }

                        intent.putExtras(bundle);
                        Utils._startActivity(Opsi.this, intent);
                    } else {
                        Utils.play(R.raw.aksestidakdijinkan);
                        enrollmentButton.setAlpha(0.2F);
                        enrollmentLabel.setAlpha(0.2F);
                        snackbar.show();
                    }
                }
            }
        });

        // Daftar pegawai
        findViewById(R.id.buttonListEmployee).setOnClickListener(new _OnClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (canClick == true) {
                    canClick = false;

                    Utils.play(R.raw.menampilkan_daftar_pegawai);

                    Intent intent = new Intent(Opsi.this, DaftarPegawai.class);
                    Utils._startActivity(Opsi.this, intent);
                }
            }
        });

        // Lokasi
        findViewById(R.id.buttonLokasi).setOnClickListener(new _OnClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (canClick == true) {
                    canClick = false;

                    Utils.play(R.raw.lokasi_saat_ini);

                    Intent intent = new Intent(Opsi.this, MapsActivity.class);
                    Utils._startActivity(Opsi.this, intent);
                }
            }
        });

        // Sync
        findViewById(R.id.buttonSync).setOnClickListener(new _OnClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (canClick == true) {
                    canClick = false;

                    Utils.play(R.raw.sinkronisasi_data);

                    // The menu closes as soon as Utils.doSync returns.
                    Utils.doSync();
                    Utils._finish(Opsi.this);
                }
            }
        });

        // Informasi
        findViewById(R.id.buttonInfo).setOnClickListener(new _OnClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (canClick == true) {
                    canClick = false;

                    Utils.play(R.raw.menampilkan_informasi);

                    Bundle bundle = new Bundle();
                    bundle.putString("show_troubleshooting", "yes");

                    Intent intent = new Intent(Opsi.this, Informasi.class);
                    intent.putExtras(bundle);
                    Utils._startActivity(Opsi.this, intent);
                }
            }
        });

        // Tutup
        findViewById(R.id.buttonTutup).setOnClickListener(new _OnClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (canClick == true) {
                    canClick = false;

                    // These defaults mean that with no settings row no pattern is asked for, and
                    // the app closes directly.
                    boolean mesin_polapengaman_pakai = false;
                    String mesin_polapengaman = "";

                    // Pakai LockPattern?
                    Cursor c = getContentResolver().query(Uri.parse("content://com.galvinor.datacapture.provider/pengaturan"), null, null, null, null);
                    // Only the first row is read; moveToNext moves the cursor from before the
                    // first row onto it.
                    if (c != null && c.getCount() > 0) {
                        c.moveToNext();
                        Pengaturan pengaturan = Pengaturan.fromCursor(c);
                        mesin_polapengaman_pakai = pengaturan.mesin_polapengaman_pakai.equalsIgnoreCase("y");
                        mesin_polapengaman = pengaturan.mesin_polapengaman;
                    }
                    if (c != null) c.close();

                    // A pattern is required only when the flag is y and a non-empty pattern is
                    // stored. Otherwise App.mainActivity and this menu close at once.
                    if (mesin_polapengaman_pakai == true && !mesin_polapengaman.equalsIgnoreCase("")) {
                        Utils.play(R.raw.lockpattern);

                        Intent intent = new Intent(Opsi.this, LockPattern.class);

                        Bundle bundle = new Bundle();
                        bundle.putString("pattern", mesin_polapengaman);
                        intent.putExtras(bundle);

                        // Request code 1 is matched in onActivityResult below.
                        Utils._startActivityForResult(Opsi.this, intent, 1);
                    } else {
                        App.mainActivity.finish();
                        Utils._finish(Opsi.this);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on return from any screen started here and re-enables the buttons that the last tap
        // locked.
        canClick = true;
    }

    @Override
    protected void onToolbarBack() {
        super.onToolbarBack();

        Utils._finish(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

        // Any other outcome, such as backing out of the pattern screen, keeps the menu open;
        // onResume has already re-enabled the buttons.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                App.mainActivity.finish();
                Utils._finish(this);
            }
        }
    }
}
