/*
 * Each bind builds a new Authenticator and returns its binder, through which AccountManager
 * reaches it.
 */
package com.galvinor.datacapture.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the Authenticator's binder to AccountManager.
 */
public class AuthenticatorService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new Authenticator(this).getIBinder();
	}
}
