/*
 * Sends the machine's JSON requests to a REST server with OkHttp, and each execute() blocks the
 * calling thread until the reply arrives. attachMachine and registerUsingEmployee send no token
 * and parse the reply as JSON. getAuthorized and postAuthorized send a Bearer access token and
 * turn the HTTP status into a string. Tokens are read and stored through Utils.getAuthToken and
 * Utils.setAuthToken under the username of App.mainActivity, so the token paths need that activity
 * set. refreshToken writes the new pair that the authorized calls read back after a 410.
 */
package com.galvinor.datacapture.authentication;

import android.content.Intent;
import android.util.Log;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.activity.MainActivity;
import com.galvinor.datacapture.activity.SplashScreen;
import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.helper.Consts;
import com.galvinor.datacapture.helper.Utils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class MachineAuthApi {

	/**
	 * Sends the body with POST and no Authorization header, then parses the reply as JSON whatever
	 * its status. Any exception, such as no network or a body that is not a JSON object, is
	 * printed and yields null, so callers must check for null.
	 */
	public static JSONObject attachMachine(JSONObject post){

		try{

			String url = "https://restful.timeclock.example/v321/auth/mesin/attach/64";

			OkHttpClient client = Utils.OkHttpInit();

			Request request = new Request.Builder()
					.url(url)
					.post(RequestBody.create(Consts.JSON, post.toString()))
					.build();

			Response response = client.newCall(request).execute();

			String hasil = response.body().string();
			response.body().close();

			return new JSONObject(hasil);

		}catch (Exception ex){
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Same flow as attachMachine but sent as PATCH. For example, a plain-text reply throws
	 * JSONException inside the try, and the method returns null.
	 */
	public static JSONObject registerUsingEmployee(JSONObject post){

		try{

			String url = "https://restful.timeclock.example/v321/etc/mesin/register_using_employee/64";

			OkHttpClient client = Utils.OkHttpInit();

			Request request = new Request.Builder()
					.url(url)
					.patch(RequestBody.create(Consts.JSON, post.toString()))
					.build();

			Response response = client.newCall(request).execute();

			String hasil = response.body().string();
			response.body().close();

			return new JSONObject(hasil);

		}catch (Exception ex){
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns the raw body for 200, 400 and 403 so callers can parse the server's own message. A
	 * 401 yields a built error string, a 410 one retry after a refresh that gave a new token, and
	 * any other status or exception yields "".
	 */
	public static String getAuthorized(String url, String accesstoken){
		// Dereferenced only on the 410 and 401 paths, so a null App.mainActivity fails there, is
		// caught, and gives an empty string.
		MainActivity activity = App.mainActivity;
		try{
			OkHttpClient client = Utils.OkHttpInit();

			Request request = new Request.Builder()
					.url(url)
					.header("Authorization", "Bearer " + accesstoken)
					.get()
					.build();

			Response response = client.newCall(request).execute();

			int status = response.code();

			if (status == 200){
				String hasil = response.body().string();
				response.body().close();

				return hasil;

			}else if(status == 403){
				//forbidden
				String hasil = response.body().string();
				response.body().close();

				return hasil;

			}else if (status == 410){
				//token expired: refresh it and retry with the new access token
				response.body().close();
				refreshToken();
				// refreshToken has already stored any new pair, so this reads it back: tokens[0]
				// is the access token and tokens[1] the refresh token.
				String[] tokens = new String[2];
				Utils.getAuthToken(activity, activity.username, tokens);
				// The retry needs a new access token; a failed refresh leaves the old one, and the
				// call ends as for any other status.
				if (tokens[0] != null && !tokens[0].equals(accesstoken)) return getAuthorized(url, tokens[0]);

			}else if (status == 400) {
				String hasil = response.body().string();
				response.body().close();
				return hasil;
			}else if (status == 401) {
				//logged out
				response.body().close();
				// Built locally without another request, using the status and errormsg keys that
				// refreshToken also reads from server replies, so callers can parse it the same
				// way.
				return "{status:'" + activity.getString(R.string.error) + "',errormsg:'" + activity.getString(R.string.umum_alert_loginulang) + "'}";
			}
			response.close();


		}catch (Exception ex){
			ex.printStackTrace();
		}

		return "";
	}

	/**
	 * Same status handling as getAuthorized, including the 410 refresh and retry, but sends the
	 * post object as a JSON POST body; the retry sends that same object again.
	 */
	public static String postAuthorized(String url, String accesstoken, JSONObject post){

		MainActivity activity = App.mainActivity;

		try{
			OkHttpClient client = Utils.OkHttpInit();

			Request request = new Request.Builder()
					.url(url)
					.header("Authorization", "Bearer " + accesstoken)
					.post(RequestBody.create(Consts.JSON, post.toString()))
					.build();

			Response response = client.newCall(request).execute();

			int status = response.code();

			if (status == 200){
				String hasil = response.body().string();
				response.body().close();

				return hasil;

			}else if(status == 403){
				//forbidden
				String hasil = response.body().string();
				response.body().close();

				return hasil;

			}else if (status == 410){
				//token expired: refresh it and retry with the new access token
				response.body().close();
				refreshToken();
				String[] tokens = new String[2];
				Utils.getAuthToken(activity, activity.username, tokens);
				if (tokens[0] != null && !tokens[0].equals(accesstoken)) return postAuthorized(url, tokens[0], post);

			}else if (status == 400) {
				String hasil = response.body().string();
				response.body().close();
				return hasil;
			}else if (status == 401) {
				//logged out
				response.body().close();
				return "{status:'" + activity.getString(R.string.error) + "',errormsg:'" + activity.getString(R.string.umum_alert_loginulang) + "'}";
			}
			response.close();


		}catch (Exception ex){
			ex.printStackTrace();
		}

		return "";
	}

	/**
	 * Sends tokens[1] as the refresh token in the body and tokens[0] in the Bearer header. Only a
	 * 200 whose JSON status equals OK, in any letter case, stores the returned accesstoken and
	 * refreshtoken. A 200 without a status key changes nothing, and any other status value only
	 * logs errormsg. Exceptions are printed, so callers learn the outcome only by reading the
	 * stored tokens again.
	 */
	public static void refreshToken(){

		try{
			String[] tokens = new String[2];
			MainActivity activity = App.mainActivity;
			Utils.getAuthToken(activity, activity.username, tokens);

			JSONObject post = new JSONObject();
			post.put("refreshtoken", tokens[1]);

			String url = "https://restful.timeclock.example/v321/auth/mesin/refresh";

			OkHttpClient client = Utils.OkHttpInit();

			Request request = new Request.Builder()
					.url(url)
					.header("Authorization", "Bearer " + tokens[0])
					.post(RequestBody.create(Consts.JSON, post.toString()))
					.build();

			Response response = client.newCall(request).execute();

			int status = response.code();

			if(status == 200){
				String hasil = response.body().string();
				response.body().close();

				JSONObject data = new JSONObject(hasil);
				if (data.has("status")){
					if (data.getString("status").equalsIgnoreCase("OK")){
						String accesstoken = data.getString("accesstoken");
						String refreshtoken = data.getString("refreshtoken");

						Utils.setAuthToken(activity, activity.username, accesstoken, refreshtoken);

					}else{
						Log.e("com.galvinor.datacapture", data.getString("errormsg"));

					}
				}

			}else{

				Log.e("com.galvinor.datacapture", String.valueOf(status));

				// Any non-200 refresh, for example a 500, logs "500" and then starts SplashScreen
				// through Utils._startActivity from the thread that made the request.
				Intent intent = new Intent(activity, SplashScreen.class);
				Utils._startActivity(activity, intent);
			}


		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Sends the token to the logout endpoint; with no method set, OkHttp's builder sends a GET.
	 * Unlike the other calls it lets IOException reach the caller and ignores the status, only
	 * closing the body.
	 */
	public static void logout(String accesstoken) throws IOException {


		String url = "https://restful.timeclock.example/v321/auth/mesin/logout";

		OkHttpClient client = Utils.OkHttpInit();

		Request request = new Request.Builder()
				.url(url)
				.header("Authorization", "Bearer " + accesstoken)
				.build();

		Response response = client.newCall(request).execute();
		response.body().close();

	}
}
