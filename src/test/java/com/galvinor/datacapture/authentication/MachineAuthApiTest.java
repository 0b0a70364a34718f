package com.galvinor.datacapture.authentication;

import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.host.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.Request;

import static org.junit.Assert.assertEquals;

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

    private static int isValid(String token) throws Exception {
        Request r = new Request.Builder().url("https://api.company.example/v321/mesin/isvalid").header("Authorization", "Bearer " + token).build();
        return Utils.OkHttpInit().newCall(r).execute().code();
    }

    @Test
    public void anEmployeeRegistersThisMachineWhoseLoginThenAttachesAndLogsOut() throws Exception {
        JSONObject wrong = MachineAuthApi.registerUsingEmployee(new JSONObject().put("username", "andi").put("password", "salah").put("nama", "Kiosk Kantin"));
        assertEquals("error", wrong.getString("status"));
        JSONObject r = MachineAuthApi.registerUsingEmployee(new JSONObject().put("username", "andi").put("password", "andi-2024").put("nama", "Kiosk Kantin"));
        assertEquals("OK", r.getString("status"));
        assertEquals(3, r.getInt("idmesin"));
        assertEquals(200, isValid(r.getString("accesstoken")));
        JSONObject login = MachineAuthApi.attachMachine(new JSONObject().put("username", r.getString("username")).put("password", r.getString("password")));
        assertEquals(3, login.getInt("idmesin"));
        MachineAuthApi.logout(login.getString("accesstoken"));
        assertEquals(401, isValid(login.getString("accesstoken")));
        assertEquals(200, isValid(r.getString("accesstoken")));
    }
}
