/*
 * Lets AccountManager reach this app's accounts. Adding an account, or asking for a token when
 * none is stored, answers with an intent for LoginActivity that carries the caller's response
 * object, so the login screen can report back. A stored token is answered directly with the
 * account's name and type. The remaining callbacks throw, return null or report no features.
 */
package com.galvinor.datacapture.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The authenticator of the account type com.galvinor.datacapture. A new account is added through
 * LoginActivity; the auth token of type "absen" is the access token stored in the account.
 */
public class Authenticator extends AbstractAccountAuthenticator {

	private final Context context;

	public Authenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
		// The requested token type, features and options are not looked at, so every add goes
		// through the login screen.
		return login(response);
	}

	/**
	 * Answers the stored token; without one, the login screen.
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		// Reads only the cached token, with no server call; a token type other than "absen" finds
		// nothing unless one was stored under it.
		String token = AccountManager.get(context).peekAuthToken(account, authTokenType);
		if (token == null) {
			// With no token, a new login follows, and it stores a fresh one.
			return login(response);
		}

		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		result.putString(AccountManager.KEY_AUTHTOKEN, token);
		return result;
	}

	private Bundle login(AccountAuthenticatorResponse response) {
		Intent intent = new Intent(context, LoginActivity.class);
		// LoginActivity answers this response when it finishes, with the new account or with a
		// cancel.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

		Bundle result = new Bundle();
		// AccountManager starts this intent for the caller instead of handing back a token.
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// The token type itself serves as its label.
		return authTokenType;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		Bundle result = new Bundle();
		// No feature is reported for any account.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
