/*
 * Gates app start-up: it refuses rooted devices, collects runtime permissions one at a time, gets
 * an auth token for the app's account and checks the machine against the server before opening
 * MainActivity. onStart binds IsolatedService, and its connection callback runs the
 * isMagiskPresent and root checks; if both pass, it starts the permission chain.
 * requestPermissions asks for at most one thing per call. onRequestPermissionsResult and
 * onActivityResult both call it again, then call loginAccount once hasAllPermissions is true.
 * loginAccount gets a token through AccountManager and runs AccountCheckTask, which may fetch
 * keys, renew the license and clear stored face templates. The task then removes the account and
 * retries, closes the screen, or opens MainActivity.
 */
package com.galvinor.datacapture.activity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.authentication.MachineAuthApi;
import com.galvinor.datacapture.db.dao.DaftarPegawai;
import com.galvinor.datacapture.face._Face;
import com.galvinor.datacapture.helper.IIsolatedService;
import com.galvinor.datacapture.helper.IsolatedService;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._AppCompatActivity;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.luxand.FSDK;

import app.keystore.KeyStorage;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class SplashScreen extends _AppCompatActivity {
    /**
     * Set to the activity itself in onCreate, and used as the Context by the service callback,
     * AccountCheckTask, KeyStorage and the license helpers.
     */
    private Context appContext;
    private IIsolatedService isolatedService;
    private boolean serviceBound;

    /**
     * Runs the device checks when the isolated service connects; the permission and login chain
     * starts from here.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            isolatedService = IIsolatedService.Stub.asInterface(binder);
            serviceBound = true;

            boolean isMagiskPresent = false;

            // If the service call fails, isMagiskPresent stays false and Utils.isDeviceRooted
            // decides alone.
            try {
                isMagiskPresent = isolatedService.isMagiskPresent();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A failed check shows a dialog that neither back nor an outside touch can dismiss;
            // its one button closes the screen, so start-up goes no further.
            if(isMagiskPresent || Utils.isDeviceRooted(appContext)) {
                NiftyDialogBuilder dialogWarning = NiftyDialogBuilder.getInstance(SplashScreen.this);
                dialogWarning.withTitle(getResources().getString(R.string.header_dialog_kesalahan));
                dialogWarning.withMessage(R.string.kesalahan_rootdevice);
                dialogWarning.withEffect(Effectstype.Shake);
                dialogWarning.withButton1Text("OK");
                dialogWarning.isCancelable(false);
                dialogWarning.isCancelableOnTouchOutside(false);
                dialogWarning.setButton1Click(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });

                dialogWarning.show();
            } else {
                // requestPermissions asks for at most one missing item. If everything is already
                // held, hasAllPermissions is true and login starts at once; otherwise the chain
                // continues in onRequestPermissionsResult or onActivityResult.
                requestPermissions();

                if(hasAllPermissions()) {
                    loginAccount();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Binds through the application context, which is also the context onDestroy unbinds with;
        // BIND_AUTO_CREATE creates the service if it is not running.
        Intent i = new Intent(getApplicationContext(), IsolatedService.class);
        getApplicationContext().bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The binding made in onStart ends with the screen.
        try {
            // unbindService throws IllegalArgumentException for a connection that isn't
            // registered, and the catch absorbs it.
            getApplicationContext().unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loginAccount() {
        // Uses the same account type and "absen" token type as the retry in
        // AccountCheckTask.onPostExecute.
        getAuthToken("com.galvinor.datacapture", "absen");
    }

    /**
     * Checks the machine against the server on a background thread, then decides in onPostExecute
     * where start-up goes. username and accessToken come from the AccountManager result and are
     * passed on to MainActivity.
     */
    public class AccountCheckTask extends AsyncTask<Void, Void, Boolean> {
        private String username, accessToken, licenseIv, licenseKey;

        public AccountCheckTask(String username, String accessToken) {
            this.username = username;
            this.accessToken = accessToken;
        }

        /**
         * Connect, write and read are each capped at 3 seconds; a timeout throws into
         * doInBackground's catch, which leaves the result true.
         */
        private OkHttpClient buildClient() {
            OkHttpClient.Builder builder = createClientBuilder();

            return builder.connectTimeout(3, TimeUnit.SECONDS)
                    .writeTimeout(3, TimeUnit.SECONDS)
                    .readTimeout(3, TimeUnit.SECONDS)
                    .build();
        }

        public OkHttpClient.Builder createClientBuilder() {
            // Keeps the platform's default certificate and hostname checks
            return Utils.OkHttpBuilderInit();
        }

        @Override
        protected void onPreExecute() {
            // Read on the UI thread before doInBackground, to tell whether the keys must be fetched.
            // onPostExecute reads them again after saveKeys.
            licenseIv = KeyStorage.getIv(appContext);
            licenseKey = KeyStorage.getKey(appContext);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Starts true. Only a 200 reply whose removeaccount field equals "yes", ignoring case,
            // turns it false, so a non-200 code, a timeout or a parse error keeps the account.
            Boolean valid = true;

            try {
                OkHttpClient client = buildClient();
                Request request = new Request.Builder().url("https://api.company.example/v321/mesin/isvalid")
                        .header("Authorization", "Bearer " + accessToken).get().build();

                Response response = client.newCall(request).execute();

                if(response.code() == 200) {
                    String resp = response.body().string();
                    response.body().close();

                    JSONObject data = new JSONObject(resp);

                    if(data.has("removeaccount") && data.getString("removeaccount").equalsIgnoreCase("yes")) {
                        valid = false;
                    }

                    // Keys are fetched only when both the stored iv and key are empty. The reply
                    // must carry an "extra" object with "iv" and "key" strings, and an empty reply
                    // is skipped.
                    if(licenseIv.equalsIgnoreCase("") && licenseKey.equalsIgnoreCase("")) {
                        String result = MachineAuthApi.getAuthorized("https://api.company.example/v321/cmd/extra", accessToken);

                        if(!result.equalsIgnoreCase("")) {
                            data = new JSONObject(result);

                            if (data.has("extra")) {
                                data = data.getJSONObject("extra");

                                KeyStorage.saveKeys(appContext, data.getString("iv"), data.getString("key"));
                            }
                        }
                    }

                    // Renewal runs only for a still-valid account with no stored license; an empty
                    // string from Utils.licenseQuery is taken to mean no license.
                    if (valid && Utils.licenseQuery(appContext).equalsIgnoreCase("")) {
                        Utils.toastInThread(SplashScreen.this, "Renewing license...");

                        String devcode = Utils.licenseGetDevcode(appContext);
                        // The device code from Utils.licenseGetDevcode goes into the URL path; a
                        // reply without a "license" field changes nothing.
                        String result = MachineAuthApi.getAuthorized("https://api.company.example/v321/mesin/renew/"+devcode+"/64", accessToken);

                        if(!result.equalsIgnoreCase("")) {
                            data = new JSONObject(result);

                            if(data.has("license")) {
                                Utils.licenseInsert(appContext, devcode, data.getString("license"));

                                // Activation reads the license back from storage rather than from
                                // the reply, so it uses what licenseInsert saved. This code treats
                                // 0 as success from both ActivateLibrary and Initialize.
                                int res = FSDK.ActivateLibrary(Utils.licenseQuery(appContext));

                                if(res == 0) {
                                    res = FSDK.Initialize();

                                    if(res == 0) {
                                        Utils.toastInThread(SplashScreen.this, "Removing old sample...");
                                        int i = 0;

                                        // After a fresh license, each row of the daftarpegawai
                                        // provider, sorted by nama ignoring case, has its face
                                        // template deleted by id through _Face.deleteTemplate.
                                        Cursor cur = getContentResolver().query(
                                                Uri.parse("content://com.galvinor.datacapture.provider/daftarpegawai"),
                                                null,
                                                null,
                                                null,
                                                "nama COLLATE NOCASE ASC"
                                        );

                                        if(cur != null) {
                                            while (cur.moveToNext()) {
                                                i++;

                                                // A progress toast appears at rows 200, 400, 600 and
                                                // so on, so a long list keeps showing activity.
                                                if ((i % 200) == 0) {
                                                    Utils.toastInThread(SplashScreen.this, "Removing old sample... Please wait, do not close!!");
                                                }

                                                // A failure on one row shows a toast and the loop
                                                // moves on to the next row, so one bad record
                                                // doesn't stop the rest.
                                                try {
                                                    DaftarPegawai daftarPegawai = DaftarPegawai.fromCursor(cur);

                                                    _Face.deleteTemplate(appContext, daftarPegawai.id);
                                                } catch (Exception e) {
                                                    e.printStackTrace();

                                                    Utils.toastInThread(SplashScreen.this, "Something error...");
                                                }
                                            }

                                            cur.close();
                                        }
                                    } else {
                                        Utils.toastInThread(SplashScreen.this, "Initialization failed");
                                    }
                                } else {
                                    Utils.toastInThread(SplashScreen.this, "Activation failed");
                                }
                            }
                        }
                    }
                } else {
                    // A non-200 reply is closed unread to release the connection, and valid stays
                    // true.
                    response.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return valid;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // An invalid machine removes the first account of the app's type. API 22 and later use
            // the overload that takes the activity; older releases use the one without it.
            if (!result) {
                final AccountManager mgr = AccountManager.get(appContext);
                final Account[] accts = mgr.getAccounts();
                final int N = accts.length;

                for (int i = 0; i < N; i++) {
                    Account account = accts[i];
                    if (account.type.equalsIgnoreCase("com.galvinor.datacapture")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            AccountManager.get(appContext).removeAccount(account, SplashScreen.this, null, null);
                        } else {
                            AccountManager.get(appContext).removeAccount(account, null, null);
                        }

                        break;
                    }
                }

                // removeAccount runs with no callback, so the next token request waits a fixed
                // 1000 ms rather than for the removal to complete. The Handler is created here on
                // the UI thread and posts there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getAuthToken("com.galvinor.datacapture", "absen");
                    }
                }, 1000);
            } else {
                // Without stored keys, even after this run's fetch, the screen closes without
                // opening MainActivity.
                licenseIv = KeyStorage.getIv(appContext);
                licenseKey = KeyStorage.getKey(appContext);
                if(licenseIv.equalsIgnoreCase("") && licenseKey.equalsIgnoreCase("")) {
                    finish();
                } else {
                    // Creates .absensi and then its slideshow subfolder, which SlideShow lists for
                    // its images.
                    Utils.createIfNotExists("/data/data/com.galvinor.datacapture/.absensi");
                    Utils.createIfNotExists("/data/data/com.galvinor.datacapture/.absensi/slideshow");

                    Intent i = new Intent(SplashScreen.this, MainActivity.class);
                    // With FLAG_ACTIVITY_CLEAR_TOP, a MainActivity already in the task comes to
                    // the front with any activities above it closed; the username and token extras
                    // hand the session over.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("username", username);
                    i.putExtra("accesstoken", accessToken);
                    startActivity(i);
                    finish();
                }
            }
        }
    }

    /**
     * Walks a fixed order and asks only for the first missing item. On API 23 and later the
     * overlay setting comes first (request code 10), then camera, phone state, coarse and fine
     * location, GET_ACCOUNTS on API 23 and below, and Bluetooth; below API 16 nothing is asked.
     * Example on API 26 with only the camera granted: this call asks for READ_PHONE_STATE with
     * code 2, and its result re-enters here to ask for coarse location next. A permission just
     * denied is still first in line, so it is asked for again.
     */
    private void requestPermissions() {
        boolean requestPermissionPhase = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The overlay permission is granted in a system settings screen rather than a
                // dialog, and its return arrives in onActivityResult with code 10.
                if (!Settings.canDrawOverlays(this)) {
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())),10);
                } else {
                    requestPermissionPhase = true;
                }
            } else {
                requestPermissionPhase = true;
            }

            if(requestPermissionPhase) {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 1);
                } else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_PHONE_STATE}, 2);
                } else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 3);
                } else if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 4);
                } else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 5);
                    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH}, 9);
                    }
                } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH}, 9);
                }
            }
        }
    }

    /**
     * Returns true below API 16 without any checks. From API 23, a missing overlay permission
     * returns false before any runtime permission is checked. The runtime set matches the one
     * requestPermissions walks, so true here means that method has nothing left to ask for.
     */
    public boolean hasAllPermissions() {
        boolean finalChecking = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                return false;
            }

            finalChecking =
                    (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    (Build.VERSION.SDK_INT > Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED);
        }

        return finalChecking;
    }

    /**
     * With a null handler the callback runs on the main thread, where AsyncTask.execute must be
     * called. AccountManager may show its own screens over this activity to pick or add an
     * account, and any failure, including the user cancelling, closes the splash screen.
     */
    private void getAuthToken(String accountType, String authTokenType) {
        AccountManager.get(this)
                .getAuthTokenByFeatures(accountType, authTokenType, null, this, null, null,
                        new AccountManagerCallback<Bundle>() {
                            @Override
                            public void run(AccountManagerFuture<Bundle> future) {
                                Bundle bnd;
                                try {
                                    bnd = future.getResult();
                                    // "authAccount" is the value of
                                    // AccountManager.KEY_ACCOUNT_NAME.
                                    String username = bnd.getString("authAccount");
                                    String accessToken = bnd.getString(AccountManager.KEY_AUTHTOKEN);

                                    AccountCheckTask task = new AccountCheckTask(username, accessToken);
                                    task.execute();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    finish();
                                }
                            }
                        }, null);
    }

    public void queryMemory() {
        ActivityManager activityManager = getActivityManager();
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
    }

    private ActivityManager getActivityManager() {
        return (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // The result code is ignored because both methods below read the overlay setting directly;
        // request code 99 is handled the same way.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 10) {
            requestPermissions();

            if(hasAllPermissions()) {
                loginAccount();
            }
        } else if (requestCode == 99) {
            requestPermissions();

            if(hasAllPermissions()) {
                loginAccount();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity itself serves as appContext for the service callback and for
        // AccountCheckTask.
        appContext = this;
        doCheckAccountValid = false;

        setContentView(R.layout.splash_screen);
        TextView version = findViewById(R.id.version);

        // If the package info can't be read, the version text keeps its layout value.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String appVersion = getResources().getString(R.string.versi) + " " + pInfo.versionName;
            version.setText(appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        queryMemory();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults) {
        // An empty grantResults means the request was interrupted, and the chain stops here.
        if(grantResults.length > 0) {
            requestPermissions();

            if(hasAllPermissions()) {
                loginAccount();
            }
        }
    }
}
