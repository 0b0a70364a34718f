/*
 * Replaces the system's account manager for these runs. addAccount builds and binds the app's
 * authenticator service and calls it with an Answer as the response; the call is made with the
 * system uid as caller, and that uid is granted ACCOUNT_MANAGER. getAuthTokenByFeatures either
 * reuses a stored account or chains addAccount into getAuthToken and passes the token bundle on to
 * its own Answer. Each Answer settles once, and its callback is posted to a looper, so results
 * reach callers only when that looper is idled.
 */
package com.galvinor.datacapture.host;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import com.galvinor.datacapture.authentication.AuthenticatorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowBinder;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** The device's part that Robolectric lacks, done as the system does it: addAccount asks the app's
 *  authenticator (bound through its service) and starts the screen it answers with from the given
 *  activity; getAuthTokenByFeatures answers with the first account of the type and its stored token,
 *  and with none it adds one that way first. */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
            Bundle addAccountOptions, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        // The activity is kept so that an answer holding an intent starts that screen from it.
        // With a null activity, as in Host.signIn, the intent bundle itself becomes the result.
        Answer answer = new Answer(activity, callback, handler);
        // A new service instance for each call, bound with the authenticator action the framework
        // uses.
        IBinder binder = Robolectric.buildService(AuthenticatorService.class).create().get()
                .onBind(new Intent("android.accounts.AccountAuthenticator"));
        try {
            // The call comes from the system's account manager, which the host stands in for.
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            // The calling pid with the system uid is granted ACCOUNT_MANAGER, so a permission
            // check on the caller during the call finds it held.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Binder.getCallingPid(), Process.SYSTEM_UID, Manifest.permission.ACCOUNT_MANAGER);
            // Null options become an empty Bundle, so the authenticator never receives null.
            IAccountAuthenticator.Stub.asInterface(binder).addAccount(answer, accountType, authTokenType, requiredFeatures,
                    addAccountOptions == null ? new Bundle() : addAccountOptions);
        } catch (Exception e) {
            // Any exception, from the binder or from the authenticator, settles the answer as an
            // AuthenticatorException. This does nothing if the answer was already settled.
            answer.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, e.toString());
        } finally {
            // Clears the faked calling uid so that later binder calls are not seen as coming from
            // the system.
            ShadowBinder.reset();
        }
        // May still be pending when returned, for example while the login screen is open;
        // getResult throws until the answer settles.
        return answer;
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType,
            String[] features, Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions,
            final AccountManagerCallback<Bundle> callback, Handler handler) {
        Account[] accounts = getAccountsByType(accountType);
        if (accounts.length > 0) {
            // Only the first account of the type is used; any others are ignored.
            return getAuthToken(accounts[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
        }
        // No activity here, so the token bundle settles this outer answer directly. The nested
        // addAccount below gets the activity and starts any login screen from it.
        Answer answer = new Answer(null, callback, handler);
        // This callback runs from the looper once the account is added, which may be after a login
        // screen has answered the response.
        addAccount(accountType, authTokenType, features, addAccountOptions, activity, added -> {
            try {
                Bundle b = added.getResult();
                // The new account is rebuilt from the name and type in the add result.
                Account account = new Account(b.getString(AccountManager.KEY_ACCOUNT_NAME), b.getString(AccountManager.KEY_ACCOUNT_TYPE));
                getAuthToken(account, authTokenType, getAuthTokenOptions, activity, token -> {
                    try {
                        answer.onResult(token.getResult());
                    } catch (Exception e) {
                        answer.onError(AccountManager.ERROR_CODE_INVALID_RESPONSE, e.toString());
                    }
                }, handler);
            } catch (OperationCanceledException e) {
                // A cancelled add stays a cancel: onError turns ERROR_CODE_CANCELED back into
                // OperationCanceledException.
                answer.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            } catch (Exception e) {
                answer.onError(AccountManager.ERROR_CODE_INVALID_RESPONSE, e.toString());
            }
        }, handler);
        return answer;
    }

    /** A reply to come: the authenticator's (or the login screen's) answer, handed to the callback on the handler. */
    private static class Answer extends IAccountAuthenticatorResponse.Stub implements AccountManagerFuture<Bundle> {
        private final Activity activity;
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;
        /**
         * result, error and done are read and written under the instance lock.
         */
        private Bundle result;
        private Exception error;
        private boolean done;

        Answer(Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
            this.activity = activity;
            this.callback = callback;
            this.handler = handler;
        }

        public void onResult(Bundle b) {
            // Reading a null bundle gives a null intent, so that case falls through and settles
            // with a null result.
            Intent intent = b == null ? null : b.getParcelable(AccountManager.KEY_INTENT);
            if (intent != null && activity != null) {
                // The answer stays pending. The started screen is expected to answer later through
                // this same response object.
                activity.startActivity(intent);
                return;
            }
            finish(b, null);
        }

        public void onRequestContinued() {}

        public void onError(int code, String message) {
            // Only ERROR_CODE_CANCELED becomes OperationCanceledException; every other code
            // becomes an AuthenticatorException carrying the message.
            finish(null, code == AccountManager.ERROR_CODE_CANCELED ? new OperationCanceledException(message) : new AuthenticatorException(message));
        }

        private synchronized void finish(Bundle b, Exception e) {
            // The first result or error wins, and later ones are dropped.
            if (done) return;
            result = b;
            error = e;
            done = true;
            // The callback is posted rather than called inline, to the given handler's looper or
            // else the main looper. It runs when that looper is idled, as Host.step does.
            if (callback != null) new Handler(handler == null ? Looper.getMainLooper() : handler.getLooper()).post(() -> callback.run(this));
        }

        /**
         * Cancelling is not supported; isCancelled is therefore always false.
         */
        public boolean cancel(boolean b) { return false; }
        public boolean isCancelled() { return false; }
        public synchronized boolean isDone() { return done; }

        public synchronized Bundle getResult() throws OperationCanceledException, AuthenticatorException {
            // Never waits: a pending answer throws IllegalStateException.
            if (!done) throw new IllegalStateException("getResult before the answer: the host does not block");
            if (error instanceof OperationCanceledException) throw (OperationCanceledException) error;
            if (error != null) throw (AuthenticatorException) error;
            return result;
        }

        /**
         * The timeout is ignored, and this behaves like the untimed getResult.
         */
        public Bundle getResult(long t, TimeUnit u) throws OperationCanceledException, AuthenticatorException { return getResult(); }
    }
}
