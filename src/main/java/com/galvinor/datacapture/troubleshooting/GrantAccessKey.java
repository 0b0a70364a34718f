/*
 * Takes a six-digit code on an on-screen keypad and checks it with the remote troubleshooting
 * service before opening the Troubleshooting screen. All key presses go through handlePinInput,
 * which edits the digits held in pinText. On OK with six digits it starts ValidateAccessKeyTask.
 * The task returns 1 for a network error, 2 for a bad response, 3 for accepted and 4 for rejected;
 * onPostExecute turns each code into a sound, a snackbar or the move to the next screen. A
 * 10-second inactivity timer closes the screen; it is restarted by every key press and after each
 * failed check.
 */
package com.galvinor.datacapture.troubleshooting;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.db.dao.Mesin;
import com.galvinor.datacapture.db.dao.Pengaturan;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._AppCompatActivity;
import com.galvinor.datacapture.inheriten._OnClickListener;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GrantAccessKey extends _AppCompatActivity {
	/**
	 * The OK click clears this. It is set again on each OK path that starts no task, at the end of
	 * onPostExecute, and in onResume.
	 */
	private boolean canSubmit;
	/**
	 * Zero means no setting or machine record was found; OK then shows a system error instead of
	 * calling the server.
	 */
	private int companyId, machineId;
	private CountDownTimer countDownTimer;
	private ImageView backButton;
	private Snackbar systemErrorSnackbar, wrongCodeSnackbar, brokenJsonSnackbar,
		networkErrorSnackbar, codeLengthSnackbar;
	private TextView pinHint, pinText;

	private void cancelTimer() {
		if (countDownTimer != null)
			countDownTimer.cancel();
	}

	/**
	 * key picks the action ("ok", "add", "clear" or "clear-all", compared ignoring case); only
	 * "add" uses number. The text in pinText is the only copy of the PIN.
	 */
	private void handlePinInput(String key, String number) {
		startTimeout();

		String currentPin = pinText.getText().toString();

		if (key.equalsIgnoreCase("ok")) {
			// Only exactly six digits are sent. The other OK branches set canSubmit back
			// themselves, because no task will run to do it.
			if (currentPin.length() == 6) {
				if (companyId != 0 && machineId != 0) {
					new ValidateAccessKeyTask(currentPin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					canSubmit = true;
					systemErrorSnackbar.show();
				}
			} else {
				canSubmit = true;
				Utils.play(R.raw.masukkanenamdigitkode);
				codeLengthSnackbar.show();
			}
		}
		else if (key.equalsIgnoreCase("add")) {
			// Digits past six are ignored; for example, pressing 7 at "123456" changes nothing.
			if (currentPin.length() < 6)
				pinText.setText(currentPin + number);
		}
		else if (key.equalsIgnoreCase("clear")) {
			// Drops the last digit, so "1234" becomes "123"; an empty PIN stays empty.
			if (currentPin.length() > 0)
				pinText.setText(currentPin.subSequence(0, currentPin.length() - 1));
		}
		else if (key.equalsIgnoreCase("clear-all")) {
			pinText.setText("");
		}

		if (pinText.getText().toString().equalsIgnoreCase("")) {
			pinHint.setVisibility(View.VISIBLE);
		} else {
			pinHint.setVisibility(View.INVISIBLE);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public static void showProgress(Activity activity, final boolean show) {
		final View view = activity.findViewById(R.id.relativeLayoutMain);
		final View progressView = activity.findViewById(R.id.progress);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = activity.getResources()
				.getInteger(android.R.integer.config_shortAnimTime);

			view.setVisibility(show ? View.GONE : View.VISIBLE);
			view.animate()
				.setDuration(shortAnimTime)
				.alpha(show ? 0 : 1)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						view.setVisibility(show ? View.GONE : View.VISIBLE); }});

			progressView.setVisibility(show ? View.VISIBLE : View.GONE);
			progressView.animate()
				.setDuration(shortAnimTime)
				.alpha(show ? 1 : 0)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						progressView.setVisibility(show ? View.VISIBLE : View.GONE); }});
		} else {
			progressView.setVisibility(show ? View.VISIBLE : View.GONE);
			view.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	// closes the screen after 10 seconds without input
	private void startTimeout() {
		cancelTimer();
		// Runs for 10000 ms with 1000 ms ticks, and only onFinish acts. The previous timer is
		// cancelled first, so this method never leaves two running.
		countDownTimer = new CountDownTimer(10000, 1000) {
			public void onTick(long millisUntilFinished) { }

			@Override
			public void onFinish() {
				Utils.playDelay(R.raw.proses_dibatalkan);
				// onToolbarBack cancels the timer and finishes the activity.
				onToolbarBack();
			}
		}.start();
	}

	private class ValidateAccessKeyTask extends AsyncTask<String, Void, Integer> {

		/**
		 * Computed from the typed PIN by Utils.md5Salt when the task is created. The same value
		 * goes into the request path and into the extras for the next screen.
		 */
		private String hashedKey;

		public ValidateAccessKeyTask(String key) {
			hashedKey = Utils.md5Salt(key);
		}

		@Override
		protected void onPreExecute() {
			backButton.setVisibility(View.INVISIBLE);
			// Stopping the timer here keeps a slow reply from closing the screen while the request
			// is running.
			cancelTimer();
			showProgress(GrantAccessKey.this, true);
		}

		@Override
		protected void onPostExecute(Integer result) {
			cancelTimer();

			if (result == 3) {
				Utils.play(R.raw.kodeaksesditerima);

				Bundle b = new Bundle();
				b.putInt("idperusahaan", companyId);
				b.putInt("idmesin", machineId);
				b.putString("grantaccesskey", hashedKey);

				Intent intentTroubleshooting = new Intent(GrantAccessKey.this, Troubleshooting.class);
				intentTroubleshooting.putExtras(b);
				Utils._startActivity(GrantAccessKey.this, intentTroubleshooting);

				showProgress(GrantAccessKey.this, false);
				Utils._finish(GrantAccessKey.this);
			} else {
				showProgress(GrantAccessKey.this, false);
				// The typed PIN is kept, and the timer restarts so an idle screen still closes.
				switch (result) {
					case 1: networkErrorSnackbar.show(); break;
					case 2: brokenJsonSnackbar.show(); break;
					case 4: Utils.play(R.raw.kodeaksessalah); wrongCodeSnackbar.show(); break;
				}
				startTimeout();
			}

			backButton.setVisibility(View.VISIBLE);
			// Set again after every outcome, including success.
			canSubmit = true;
		}

		@Override
		protected Integer doInBackground(String... strings) {
			try {

				// The ts parameter holds the current time in milliseconds, so no two request URLs
				// are the same.
				Response response = Utils.OkHttpInit().newCall(
					new Request.Builder()
						.url(
							"https://restful.service.example/v321/troubleshooting/grantaccesskey/"
								+ String.valueOf(companyId)
								+ "/" + hashedKey
								+ "?ts="
								+ String.valueOf(System.currentTimeMillis())
						)
						.build()
				).execute();

				// Any status other than 200 gets code 2, the same code as a body that cannot be
				// parsed.
				if (response.code() != 200) {
					response.body().close();
					return 2; // broken json
				}

				String json = response.body().string();
				response.body().close();

				JSONObject jsonObject = new JSONObject(json);
				// Only a status field equal to OK, ignoring case, counts as success; a missing
				// field or a value such as "FAIL" gives 4.
				if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("OK"))
					return 3; // success
				else
					return 4; // wrong keys

			} catch (JSONException e) {
				// This catch comes before the general one, so a malformed body gives 2 rather than
				// the network code.
				e.printStackTrace();
				return 2; // broken json
			} catch (Exception e) {
				// Any other failure, such as an IOException from execute, gives 1.
				e.printStackTrace();
				return 1; // network error
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any pending timer so that its onFinish cannot run after the activity is destroyed.
		cancelTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		canSubmit = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grantaccesskey);

		canSubmit = true;

		// prepare actionbar
		prepareToolbar(getResources().getString(R.string.activity_grantaccesskey));

		// Both ids stay 0 when Utils returns no record.
		companyId = 0;
		Pengaturan pengaturan = Utils.getPengaturan(this);
		if (pengaturan != null)
			companyId = pengaturan.idperusahaan;

		machineId = 0;
		Mesin mesin = Utils.getMesin(this);
		if (mesin != null)
			machineId = mesin.id;

		backButton = findViewById(R.id.toolbarBack);
		RelativeLayout rootLayout = findViewById(R.id.relativeLayoutRoot);
		systemErrorSnackbar = Snackbar.make(rootLayout, getResources().getString(R.string.kesalahan_sistem), Snackbar.LENGTH_SHORT);
		wrongCodeSnackbar = Snackbar.make(rootLayout, getResources().getString(R.string.grantaccesskey_kode_salah), Snackbar.LENGTH_SHORT);
		brokenJsonSnackbar = Snackbar.make(rootLayout, getResources().getString(R.string.json_rusak), Snackbar.LENGTH_SHORT);
		networkErrorSnackbar = Snackbar.make(rootLayout, getResources().getString(R.string.network_error), Snackbar.LENGTH_SHORT);
		codeLengthSnackbar = Snackbar.make(rootLayout, getResources().getString(R.string.grantaccesskey_kode_harus_6_digit), Snackbar.LENGTH_SHORT);

		pinHint = findViewById(R.id.textview_pin_hint);
		pinText = findViewById(R.id.textview_pin);

		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handlePinInput("add", "1");
			}
		});
		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handlePinInput("add", "2");
			}
		});
		findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handlePinInput("add", "3");
			}
		});
		findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handlePinInput("add", "4");
			}
		});
		findViewById(R.id.button5).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handlePinInput("add", "5");
			}
		});
		findViewById(R.id.button6).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handlePinInput("add", "6");
			}
		});
		findViewById(R.id.button7).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handlePinInput("add", "7");
			}
		});
		findViewById(R.id.button8).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handlePinInput("add", "8");
			}
		});
		findViewById(R.id.button9).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handlePinInput("add", "9");
			}
		});
		findViewById(R.id.button0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handlePinInput("add", "0");
			}
		});

		findViewById(R.id.button_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handlePinInput("clear", "");
			}
		});
		// Returning true consumes the long press, so the single-digit clear does not also run.
		findViewById(R.id.button_clear).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				handlePinInput("clear-all", "");
				return true;
			}
		});

		// The canSubmit check stops a second check from starting while one is pending.
		findViewById(R.id.button_ok).setOnClickListener(new _OnClickListener() {
		@Override
			public void onSingleClick(View v) {
				if (canSubmit) {
					canSubmit = false;
					handlePinInput("ok", "");
				}
			}
		});

		// The inactivity timer starts when the screen opens, before any key is pressed.
		startTimeout();
	}

	@Override
	protected void onToolbarBack() {
		super.onToolbarBack();
		// The expiring timer also leaves through this method.
		cancelTimer();
		Utils._finish(this);
	}
}
