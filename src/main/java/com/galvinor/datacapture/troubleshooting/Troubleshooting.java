/*
 * Shows a troubleshooting menu screen with a toolbar and one button. The button opens
 * DaftarLogError and passes on the extras this screen was started with. The toolbar's back action
 * runs the parent handling first and then closes the screen through Utils._finish.
 */
package com.galvinor.datacapture.troubleshooting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._AppCompatActivity;
import com.galvinor.datacapture.inheriten._OnClickListener;

/**
 * Troubleshooting menu, opened by GrantAccessKey after the access code is accepted. Its extras
 * (idperusahaan, idmesin, grantaccesskey) are handed on to DaftarLogError.
 */
public class Troubleshooting extends _AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doCheckAccountValid = false;
		setContentView(R.layout.troubleshooting);

		prepareToolbar(getResources().getString(R.string.activity_troubleshooting));

		findViewById(R.id.button_logerror).setOnClickListener(new _OnClickListener() {
			@Override
			public void onSingleClick(View v) {
				Intent intent = new Intent(Troubleshooting.this, DaftarLogError.class);
				// Copies every extra of the intent that opened this screen onto the new one, so
				// DaftarLogError receives the same values this screen got.
				intent.putExtras(getIntent().getExtras());
				Utils._startActivity(Troubleshooting.this, intent);
			}
		});
	}

	@Override
	protected void onToolbarBack() {
		super.onToolbarBack();
		Utils._finish(this);
	}
}
