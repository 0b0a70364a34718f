/*
 * Collects a username and password, plus a machine name when registering, and checks that none is
 * blank before posting them through LoginTask. The task's JSON is built on the UI thread, then
 * MachineAuthApi runs in the background. A reply with status OK becomes an account in
 * AccountManager. A missing reply, an error message or unreadable JSON is shown in a snackbar, and
 * the screen stays open. Whenever the screen closes, finish answers the AccountManager response
 * taken from the intent, with the stored result on success or a cancel otherwise.
 */
package com.galvinor.datacapture.authentication;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.EditText;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.inheriten._AppCompatActivity;
import com.galvinor.datacapture.inheriten._OnClickListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login screen that the Authenticator opens to add the machine's account. A machine's login
 * attaches this machine; an employee's login registers it as a new machine under the given name.
 * The account keeps the refresh token as its password and the access token as its "absen" token.
 */
public class LoginActivity extends _AppCompatActivity {

	/**
	 * Null when the screen wasn't started through AccountManager, and set to null once it has been
	 * answered.
	 */
	private AccountAuthenticatorResponse response;
	/**
	 * Set only after an account is added; finish reads it to choose between success and cancel.
	 */
	private Bundle result;
	private EditText username, password, namaMesin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doCheckAccountValid = false;
		setContentView(R.layout.login);

		response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		username = findViewById(R.id.username);
		password = findViewById(R.id.password);
		namaMesin = findViewById(R.id.nama_mesin);

		findViewById(R.id.buttonAttach).setOnClickListener(new _OnClickListener() {
			@Override
			public void onSingleClick(View v) {
				if (filled(username, password)) {
					new LoginTask(false).execute();
				}
			}
		});

		findViewById(R.id.buttonRegister).setOnClickListener(new _OnClickListener() {
			@Override
			public void onSingleClick(View v) {
				if (filled(username, password, namaMesin)) {
					new LoginTask(true).execute();
				}
			}
		});
	}

	// Marks each empty field, so nothing is sent while one is empty.
	private boolean filled(EditText... fields) {
		// Every field is checked rather than stopping at the first blank one, so all empty fields
		// are marked at once; text of only spaces counts as empty.
		boolean filled = true;
		for (EditText field : fields) {
			if (field.getText().toString().trim().isEmpty()) {
				field.setError(getString(R.string.login_wajib_diisi));
				filled = false;
			}
		}
		return filled;
	}

	private class LoginTask extends AsyncTask<Void, Void, JSONObject> {

		private final boolean register;
		/**
		 * Filled in onPreExecute, on the UI thread, because the EditTexts must not be read from
		 * doInBackground.
		 */
		private final JSONObject post = new JSONObject();

		public LoginTask(boolean register) {
			this.register = register;
		}

		@Override
		protected void onPreExecute() {
			try {
				post.put("username", username.getText().toString().trim());
				// The password is sent as typed, without trimming, unlike the username and the
				// name.
				post.put("password", password.getText().toString());
				if (register) {
					post.put("nama", namaMesin.getText().toString().trim());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			return register ? MachineAuthApi.registerUsingEmployee(post) : MachineAuthApi.attachMachine(post);
		}

		@Override
		protected void onPostExecute(JSONObject reply) {
			String message;
			try {
				// A null reply is reported as a network error.
				if (reply == null) {
					message = getString(R.string.network_error);
				} else if (reply.optString("status").equalsIgnoreCase("OK")) {
					// Any case of "OK" counts as success, and the return skips the snackbar.
					addAccount(reply);
					return;
				} else {
					// A failed reply without errormsg throws here and ends in the bad-JSON
					// message.
					message = reply.getString("errormsg");
				}
			} catch (JSONException e) {
				message = getString(R.string.register_alert_register_status_bad_json);
			}

			Snackbar.make(findViewById(R.id.login), getString(R.string.error) + " : \n" + message, Snackbar.LENGTH_LONG).show();
		}
	}

	private void addAccount(JSONObject reply) throws JSONException {
		// The account takes the username the server returns, not the one typed.
		Account account = new Account(reply.getString("username"), "com.galvinor.datacapture");
		String refreshToken = reply.getString("refreshtoken");
		String accessToken = reply.getString("accesstoken");

		AccountManager am = AccountManager.get(this);
		// The refresh token is stored as the account's password, with no user data.
		am.addAccountExplicitly(account, refreshToken, null);
		am.setAuthToken(account, "absen", accessToken);

		result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		// Closing here lets finish pass the result to AccountManager.
		finish();
	}

	@Override
	public void finish() {
		// AccountManager gets the added account, or learns that the login was left.
		if (response != null) {
			if (result != null) {
				response.onResult(result);
			} else {
				response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
			}
			// Cleared so a second finish can't answer the same response twice.
			response = null;
		}
		super.finish();
	}

	@Override
	protected void onToolbarBack() {
		super.onToolbarBack();
		// Leaving by the toolbar goes through finish, which reports a cancel when no account was
		// added.
		finish();
	}
}
