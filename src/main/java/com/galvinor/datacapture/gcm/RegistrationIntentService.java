/*
 * Runs on an IntentService worker thread. It takes an access token from the "accesstoken" extra,
 * fetches this instance's messaging token and sends it to the backend with a PUT. It then
 * subscribes the instance to a topic named from the company id the backend returns. The outcome is
 * stored as the boolean preference "sentTokenToServer".
 */
package com.galvinor.datacapture.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.helper.Consts;
import com.galvinor.datacapture.helper.Utils;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super(RegistrationIntentService.class.getSimpleName());
    }

    /**
     * Any exception from getting the token, the HTTP call, JSON parsing, a non-OK status or
     * subscribing lands in the catch, so the flag is true only when every step succeeded.
     */
    private void sendTokenToServer(String accessToken) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks on network I/O, which is allowed here because onHandleIntent runs
            // off the main thread.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            registerGcmIdWithServer(token, accessToken);
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
        } catch (Exception e) {
            e.printStackTrace();
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
    }

    /**
     * Sends {"gcmid": token} and expects JSON with "status" and "idperusahaan". A status other
     * than OK, in any letter case, becomes an exception so the caller records failure.
     */
    private void registerGcmIdWithServer(String gcmID, String accessToken) throws Exception {
        JSONObject jitem = new JSONObject();
        jitem.put("gcmid",gcmID);

        String url = "https://restful.backend.example/v321/auth/mesin";
        OkHttpClient client = Utils.OkHttpInit();
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization","Bearer " + accessToken)
                .put(RequestBody.create(Consts.JSON ,jitem.toString()))
                .build();

        Response response = client.newCall(request).execute();
        String jsoninput = response.body().string();
        response.body().close();

        JSONObject jobject = new JSONObject(jsoninput);
        if(!jobject.getString("status").equalsIgnoreCase("OK")) throw new Exception();
        // For example, id 42 subscribes to /topics/mesin_42.
        subscribeToMesinTopic(jobject.getInt("idperusahaan"));
    }

    public void subscribeToMesinTopic(int idperusahaan) throws IOException {
        GcmPubSub pubsub = GcmPubSub.getInstance(getApplicationContext());
        // The token is fetched again here rather than passed in. A null token skips subscribing
        // without raising an error.
        String instanceId = InstanceID.getInstance(getApplicationContext()).getToken(getApplicationContext().getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

        if(instanceId != null)
            pubsub.subscribe(instanceId, "/topics/mesin_" + String.valueOf(idperusahaan), null);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String accessToken = intent.getStringExtra("accesstoken");
        sendTokenToServer(accessToken);
    }
}
