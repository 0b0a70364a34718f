/*
 * Shows the stored machine's name and a line that joins the machine id, the app's version name and
 * a fixed build stamp with '#'. When the intent carries "show_troubleshooting" equal to "yes", a
 * troubleshooting entry appears. Tapping it plays a prompt and opens GrantAccessKey.
 */
package com.galvinor.datacapture.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.db.dao.Mesin;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._AppCompatActivity;
import com.galvinor.datacapture.inheriten._OnClickListener;
import com.galvinor.datacapture.troubleshooting.GrantAccessKey;

public class Informasi extends _AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doCheckAccountValid = false;
        setContentView(R.layout.informasi);

        /*
         * Cukup butuh memanggil fungsi ini saja untuk mendapatkan informasi mesin
         */
        Mesin mesin = Utils.getMesin(this);
        // Without a stored machine, the name view keeps its layout text.
        if (mesin != null) {
            ((TextView)findViewById(R.id.mesin)).setText(mesin.nama);
        }

        /*
         * Menampilkan ID MESIN, VERSI, DAN BUILD TIMESTAMP
         */
        String versionName = "";
        // If the package lookup fails, the version part is empty, so a machine with id 12 shows
        // "12##" followed by the stamp.
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without a stored machine the id part stays empty.
        ((TextView)findViewById(R.id.buildtimestamp)).setText((mesin != null ? String.valueOf(mesin.id) : "") +
            "#" + versionName +
            "#20230331095225");

        prepareToolbar(getResources().getString(R.string.activity_about));

        Bundle extras = getIntent().getExtras();
        // The troubleshooting view is shown only for an explicit "yes" in any case; otherwise it
        // keeps its layout visibility.
        if (extras != null &&
                extras.getString("show_troubleshooting").equalsIgnoreCase("yes")) {
            findViewById(R.id.troubleshooting).setVisibility(View.VISIBLE);
            findViewById(R.id.troubleshooting).setOnClickListener(new _OnClickListener() {
                @Override
                public void onSingleClick(View v) {
                    Utils.play(R.raw.masukkankodeakses);

                    Intent intent = new Intent(Informasi.this, GrantAccessKey.class);
                    Utils._startActivity(Informasi.this, intent);
                }
            });
        }
    }

    @Override
    protected void onToolbarBack() {
        super.onToolbarBack();

        Utils._finish(this);
    }
}
