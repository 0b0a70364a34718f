/*
 * Drives the login flow on a Robolectric device against the host's server, which setUp starts and
 * tearDown stops around each test. The first test logs a machine in through Host.startApp and
 * checks four things: its account, the "absen" auth token handed to MainActivity, the attach
 * request, and that the stored password works as a refresh token. The second walks the register
 * form from the splash. A missing machine name is refused on the screen, and a wrong password is
 * refused by the server with no account added. The right password then reaches the main screen.
 */
package com.galvinor.datacapture.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.activity.MainActivity;
import com.galvinor.datacapture.activity.SplashScreen;
import com.galvinor.datacapture.helper.Consts;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.host.Host;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.Request;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A new device's first start: the app's authenticator opens its login screen, which adds the machine's account. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The application context from Robolectric; am reads the accounts the app adds under
     * Host.TYPE.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final AccountManager am = AccountManager.get(context);

    @Before
    public void setUp() throws Exception {
        Host.startServer();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Sets a field on whatever screen Host.top() returns, so the id must belong to the current top
     * screen.
     */
    private static void text(int id, String text) {
        ((EditText) Host.top().findViewById(id)).setText(text);
    }

    @Test
    public void aMachinesLoginAddsTheAccountWithItsTokensAndTheSplashOpensTheMainScreen() throws Exception {
        MainActivity main = Host.startApp("kiosk-lobi", "lobi-2024");
        Account[] accounts = am.getAccountsByType(Host.TYPE);
        // Exactly one account of the app's type must exist, named after the machine's username.
        assertEquals(1, accounts.length);
        assertEquals("kiosk-lobi", accounts[0].name);
        String accessToken = am.peekAuthToken(accounts[0], "absen");
        // The token stored under the "absen" type must equal the extra the main screen was started
        // with.
        assertEquals(accessToken, main.getIntent().getStringExtra("accesstoken"));
        assertTrue(Host.server.requests.contains("POST /v321/auth/mesin/attach/64"));
        // The password is the refresh token: the server exchanges it for a new pair.
        String post = new JSONObject().put("refreshtoken", am.getPassword(accounts[0])).toString();
        // Built by hand and sent with the app's own OkHttp client, so a 200 shows that the server
        // accepted the stored password.
        Request refresh = new Request.Builder().url("https://api.company.example/v321/auth/mesin/refresh").post(RequestBody.create(Consts.JSON, post)).build();
        assertEquals(200, Utils.OkHttpInit().newCall(refresh).execute().code());
    }

    @Test
    public void anEmployeesLoginRegistersANewMachineAfterEmptyFieldsAndAWrongPasswordAreRefused() throws Exception {
        Host.serveIsolatedService();
        Host.launch(SplashScreen.class, new Intent(context, SplashScreen.class));
        Host.until("the login screen", 30000, () -> Host.top() instanceof LoginActivity);
        text(R.id.username, "andi");
        text(R.id.password, "andi-2024");
        Host.click(R.id.buttonRegister);
        // With nama_mesin left empty, the form marks that field and sends no
        // register_using_employee request.
        assertNotNull(((EditText) Host.top().findViewById(R.id.nama_mesin)).getError());
        assertFalse(Host.server.requests.stream().anyMatch(r -> r.contains("register_using_employee")));

        text(R.id.password, "salah");
        text(R.id.nama_mesin, "Kiosk Kantin");
        Host.click(R.id.buttonRegister);
        Host.until("the server's message", 10000, () -> Host.screen().contains("username atau password pegawai salah"));
        // A password refused by the server must leave no account behind.
        assertEquals(0, am.getAccountsByType(Host.TYPE).length);

        text(R.id.password, "andi-2024");
        Host.click(R.id.buttonRegister);
        Host.until("the main screen", 30000, () -> Host.top() instanceof MainActivity);
        // The account is named as the server registered the machine, not after the employee's
        // username.
        assertEquals("mesin-3", am.getAccountsByType(Host.TYPE)[0].name);
    }
}
