/*
 * Calls MachineAuthApi directly against the host's server and judges tokens with isValid. The
 * first test registers a machine through an employee, then attaches as that machine with the
 * username and password the registration returned. It shows that logout revokes only the token of
 * that login, while the registration's token stays valid. The second test expires the server's
 * tokens and checks getAuthorized's refresh and retry, and that a refused refresh stops after a
 * single refresh request.
 */
package com.galvinor.datacapture.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MachineAuthApiTest {

    @Before
    public void setUp() throws Exception {
        Host.startServer();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Sends one GET with the bearer token and returns only the status: 200 for a valid token, 401
     * for a revoked one, as asserted below.
     */
    private static int isValid(String token) throws Exception {
        Request r = new Request.Builder().url("https://api.company.example/v321/mesin/isvalid").header("Authorization", "Bearer " + token).build();
        return Utils.OkHttpInit().newCall(r).execute().code();
    }

    @Test
    public void anEmployeeRegistersThisMachineWhoseLoginThenAttachesAndLogsOut() throws Exception {
        // A wrong employee password comes back as a status "error" object rather than an
        // exception.
        JSONObject wrong = MachineAuthApi.registerUsingEmployee(new JSONObject().put("username", "andi").put("password", "salah").put("nama", "Kiosk Kantin"));
        assertEquals("error", wrong.getString("status"));
        JSONObject r = MachineAuthApi.registerUsingEmployee(new JSONObject().put("username", "andi").put("password", "andi-2024").put("nama", "Kiosk Kantin"));
        assertEquals("OK", r.getString("status"));
        assertEquals(3, r.getInt("idmesin"));
        assertEquals(200, isValid(r.getString("accesstoken")));
        // The registration's username and password are the machine's own credentials for
        // attaching.
        JSONObject login = MachineAuthApi.attachMachine(new JSONObject().put("username", r.getString("username")).put("password", r.getString("password")));
        assertEquals(3, login.getInt("idmesin"));
        MachineAuthApi.logout(login.getString("accesstoken"));
        assertEquals(401, isValid(login.getString("accesstoken")));
        assertEquals(200, isValid(r.getString("accesstoken")));
    }

    @Test
    public void anExpiredTokenIsRetriedOnlyWithTheNewOneThatARefreshGives() throws Exception {
        Host.startApp("kiosk-lobi", "lobi-2024");
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = am.getAccountsByType(Host.TYPE)[0];
        String url = "https://api.company.example/v321/mesin/isvalid";
        Host.server.expireTokens();
        // With a working refresh token the expired call is still answered; the reply asserted here
        // contains "removeaccount".
        assertTrue(MachineAuthApi.getAuthorized(url, am.peekAuthToken(account, "absen")).contains("removeaccount"));

        // The refresh token is refused: the call ends with the one refresh.
        am.setPassword(account, "dicabut");
        Host.server.expireTokens();
        // Clearing the log lets the count below see only the requests of this one call.
        Host.server.requests.clear();
        // A refused refresh yields an empty string rather than an exception.
        assertEquals("", MachineAuthApi.getAuthorized(url, am.peekAuthToken(account, "absen")));
        assertEquals(1, Host.server.requests.stream().filter(q -> q.equals("POST /v321/auth/mesin/refresh")).count());
    }
}
