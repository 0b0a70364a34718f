/*
 * Talks to the server's HTTP API: each request method sends an OkHttp call with the account's
 * access token as bearer and maps the status code to a result. The constructor reads the access
 * token and the refresh token (stored as the account password) from AccountManager; doRefreshToken
 * replaces both, and every request reads the accessToken field, so after a
 * NeedTokenRefreshException (thrown on 410) a refresh and retry on the same instance send the new
 * token. List getters decode a {"data": [...]} reply with Gson via the private Serz wrappers; most
 * file getters stream to disk and check an MD5; insert methods upload multipart forms.
 */
package com.galvinor.datacapture.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;

import com.galvinor.datacapture.db.dao.AlasanMasukKeluar;
import com.galvinor.datacapture.db.dao.FaceSample;
import com.galvinor.datacapture.db.dao.LogAbsen;
import com.galvinor.datacapture.db.dao.Lokasi;
import com.galvinor.datacapture.db.dao.LokasiPoligon;
import com.galvinor.datacapture.db.dao.Mesin;
import com.galvinor.datacapture.db.dao.Pegawai;
import com.galvinor.datacapture.db.dao.PegawaiLokasi;
import com.galvinor.datacapture.db.dao.Pengaturan;
import com.galvinor.datacapture.db.dao.PengaturanServer;
import com.galvinor.datacapture.db.dao.SlideShow;
import com.galvinor.datacapture.db.dao.SlideShowImage;
import com.galvinor.datacapture.db.dao.SlideShowWaktu;
import com.galvinor.datacapture.helper.Consts;
import com.galvinor.datacapture.helper.Crypt;
import com.galvinor.datacapture.helper.MD5File;
import com.galvinor.datacapture.helper.Utils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerAccessor {

    /**
     * Bearer token sent with every request; set in the constructor, replaced by doRefreshToken,
     * and left null if the constructor's lookup throws.
     */
    private String accessToken;
    /**
     * Sent to the refresh endpoint; read from the account password and written back there after
     * each successful refresh.
     */
    private String refreshToken;
    /**
     * Account store and account that hold both tokens; doRefreshToken writes to them, so they
     * refer to the same account the constructor read from.
     */
    AccountManager mAccountManager;
    Account mAccount;
    private Context mContext;


    /**
     * Loads both tokens once, blocking until the account authenticator answers; with
     * notifyAuthFailure true a failed lookup posts a notification rather than prompting the user.
     * Any exception is only printed, so the object is still built and later requests go out with
     * whatever tokens were read, possibly none.
     */
    public ServerAccessor(Context context, Account account) {
        mContext = context;
        mAccountManager = AccountManager.get(mContext);
        mAccount = account;
        try {
            // If this throws, getPassword below is skipped, leaving refreshToken unset as well.
            accessToken = mAccountManager.blockingGetAuthToken(account, "absen", true);
            refreshToken = mAccountManager.getPassword(mAccount);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Posts the sender id to the sync broadcast endpoint. Only 410 changes the outcome; every
     * other status, including 4xx and 5xx, returns normally.
     */
    public void broadcastTopic() throws NeedTokenRefreshException, IOException, JSONException {

        JSONObject post = new JSONObject();
        // Utils.getMesin may return null, for which the else branch sends "." so the "sender" key
        // is always present.
        Mesin mesin = Utils.getMesin(mContext);

        if(mesin!=null){
            post.put("sender",String.valueOf(mesin.id));
        }else{
            post.put("sender",".");
        }


        // A new client is built for each call through Utils.OkHttpInit; no client is kept between
        // calls.
        OkHttpClient client = Utils.OkHttpInit();

        RequestBody body = RequestBody.create(Consts.JSON, post.toString());

        Request request = new Request.Builder()
                .url("https://api.attendance-server.example/v321/gcm/sync")
                .header("Authorization", "Bearer " + accessToken)
                .post(body).build();

        // execute() blocks the calling thread; network failures arrive as IOException before any
        // status is checked.
        Response response = client.newCall(request).execute();

        // The body is read through and discarded; only the status code is used.
        response.body().string();
        response.body().close();
        switch (response.code()) {
            case 410:
                throw new NeedTokenRefreshException();
        }
    }


    /**
     * Sends DELETE for one face sample by server id. True only on 200; 410 throws so the caller
     * can refresh the token; any other status, such as 404, returns false without saying why.
     */
    public boolean deleteFaceSample(int idFaceSample) throws NeedTokenRefreshException, IOException {


        OkHttpClient client = Utils.OkHttpInit();

        Request request = new Request.Builder()
                .url("https://api.attendance-server.example/v321/facesample/" + String.valueOf(idFaceSample))
                .header("Authorization", "Bearer " + accessToken)
                .delete().build();

        Response response = client.newCall(request).execute();

        // No body is needed, so it is closed first to release the connection before the status is
        // examined.
        response.body().close();
        switch (response.code()) {
            case 200:
                return true;
            case 410:
                throw new NeedTokenRefreshException();
            default:
                return false;

        }

    }

    /**
     * Trades the refresh token for a new access and refresh token pair. Only a 200 reply changes
     * state: both fields are updated and saved to the account, so later calls on this instance use
     * the new access token. Any other status or exception leaves the saved tokens as they were,
     * and the method returns normally in every case.
     */
    public void doRefreshToken() {

        try {
            JSONObject post = new JSONObject();
            post.put("refreshtoken", refreshToken);

            OkHttpClient client = Utils.OkHttpInit();

            RequestBody body = RequestBody.create(Consts.JSON, post.toString());

            Request request = new Request.Builder()
                    .url("https://api.attendance-server.example/v321/auth/mesin/refresh")
                    .header("Authorization", "Bearer " + accessToken)
                    .post(body).build();

            Response response = client.newCall(request).execute();

            switch (response.code()) {
                case 200:
                    // Only the 200 branch parses the body; the reply is expected to hold
                    // "accesstoken" and "refreshtoken" keys.
                    String jsonData = response.body().string();
                    response.body().close();
                    JSONObject reply = new JSONObject(jsonData);
                    // Both fields are assigned before anything is saved; a JSONException on either
                    // key jumps to the catch and skips the two account writes.
                    accessToken = reply.getString("accesstoken");
                    refreshToken = reply.getString("refreshtoken");

                    // The refresh token goes back into the password slot and the access token
                    // under the "absen" type, the same places the constructor reads them from.
                    mAccountManager.setPassword(mAccount, refreshToken);
                    mAccountManager.setAuthToken(mAccount, "absen", accessToken);
                    break;

                default:
                    // Every non-200 reply, 410 included, is drained and ignored.
                    response.body().string();
                    response.body().close();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches the AlasanMasukKeluar list. On 200 Gson maps the reply into SerzAlasanMasukKeluar
     * and returns its data list; 410 throws for a token refresh; any other status returns null,
     * which callers must tell apart from an empty list sent by the server.
     */
    public List<AlasanMasukKeluar> getAlasanMasukKeluar() throws NeedTokenRefreshException, IOException {
        OkHttpClient client = Utils.OkHttpInit();

        Request request = new Request.Builder()
                .url("https://api.attendance-server.example/v321/alasanmasukkeluar")
                .header("Authorization", "Bearer " + accessToken)
                .build();

        Response response = client.newCall(request).execute();
        // The same status mapping is used by every list getter in this class: 200 parses, 410
        // throws, anything else such as 404 or 500 closes the body and yields null.
        switch (response.code()) {
            case 200:
                String jsonData = response.body().string();
                response.body().close();
                Gson gson = new Gson();
                // Gson skips reply keys the wrapper lacks; if "data" is absent the returned list
                // is null even though the status was 200.
                SerzAlasanMasukKeluar envelope = gson.fromJson(jsonData, SerzAlasanMasukKeluar.class);
                return envelope.data;
            case 410:
                response.body().close();
                throw new NeedTokenRefreshException();
            default:
                response.body().close();
                return null;
        }


    }


    /**
     * Lists FaceSample records through SerzFaceSample; the files themselves are fetched one by one
     * with getFileFaceSample.
     */
    public List<FaceSample> getFaceSample() throws NeedTokenRefreshException, IOException {
        OkHttpClient client = Utils.OkHttpInit();

        Request request = new Request.Builder()
                .url("https://api.attendance-server.example/v321/facesample/")
                .header("Authorization", "Bearer " + accessToken)
                .build();

        Response response = client.newCall(request).execute();
        switch (response.code()) {
            case 200:
                String jsonData = response.body().string();
                response.body().close();
                Gson gson = new Gson();
                SerzFaceSample envelope = gson.fromJson(jsonData, SerzFaceSample.class);
                return envelope.data;
            case 410:
                response.body().close();
                throw new NeedTokenRefreshException();
            default:
                response.body().close();
                return null;
        }


    }

    /**
     * Downloads one face sample file into the folder from Utils.getFaceSamplePath for idPegawai,
     * named fileName, and keeps it only if its MD5 equals md5. True means the verified file is on
     * disk; false means a checksum mismatch (file deleted) or any status other than 200 and 410.
     */
    public boolean getFileFaceSample(int idPegawai, int idFaceSample, String fileName, String md5) throws NeedTokenRefreshException, IOException {


        OkHttpClient client = Utils.OkHttpInit();

        // Same URL as deleteFaceSample; only the HTTP method (GET here, DELETE there) tells the
        // two apart.
        Request request = new Request.Builder()
                .url("https://api.attendance-server.example/v321/facesample/" + String.valueOf(idFaceSample))
                .header("Authorization", "Bearer " + accessToken)
                .build();

        Response response = client.newCall(request).execute();
        switch (response.code()) {
            case 200:
                File file = new File(Utils.getFaceSamplePath(idPegawai, true), fileName);
                // Okio.sink truncates an existing file of that name, so a re-download replaces the
                // old copy.
                BufferedSink sink = Okio.buffer(Okio.sink(file));
                // The file is closed before the checksum is computed over it, so the check sees
                // the complete download; a download cut short leaves no partial file.
                try {
                    sink.writeAll(response.body().source());
                } catch (IOException e) {
                    // The file is removed before the IOException is rethrown, so the caller still
                    // sees the failure.
                    file.delete();
                    throw e;
                } finally {
                    sink.close();
                    response.body().close();
                }
                // checkMD5 reads the closed file and compares it with the caller's md5; on a
                // mismatch the file is deleted, so a corrupt copy is not left behind.
                if (MD5File.checkMD5(md5, file)) {

                    return true;
                } else {
                    file.delete();
                    return false;
                }

            case 410:
                response.body().close();
                throw new NeedTokenRefreshException();
            default:
                response.body().close();
                return false;
        }


    }

    /**
     * Downloads one slide image to a fixed temporary file, checks its MD5 against md5, then runs
     * Crypt.decryptFile to write fileName into the slideshow folder and deletes the temporary
     * file. Returns true after decryption, false on a mismatch or on any status but 200 and 410.
     */
    public boolean getFileSlideShow(int idSlideShowImage, String fileName, String md5) throws NeedTokenRefreshException, IOException {


        OkHttpClient client = Utils.OkHttpInit();

        Request request = new Request.Builder()
                .url("https://api.attendance-server.example/v321/slideshowimage/slide/" + String.valueOf(idSlideShowImage))
                .header("Authorization", "Bearer " + accessToken)
                .build();

        Response response = client.newCall(request).execute();
        switch (response.code()) {
            case 200:
                // The temporary name is fixed, so two calls must not run at once or they would
                // write the same file.
                File file = new File("/data/data/com.galvinor.datacapture/.absensi", "~slideshow");
                BufferedSink sink = Okio.buffer(Okio.sink(file));
                sink.writeAll(response.body().source());
                sink.close();
                response.body().close();
                if (MD5File.checkMD5(md5, file)) {
                    // The checksum was taken over the downloaded bytes, before decryption, so md5
                    // must be that of the server's file.
                    Crypt.decryptFile(mContext, file.getPath(), "/data/data/com.galvinor.datacapture/.absensi/slideshow/" + fileName);
                    file.delete();
                    return true;
                } else {
                    file.delete();
                    return false;
                }

            case 410:
                response.body().close();
                throw new NeedTokenRefreshException();
            default:
                response.body().close();
                return false;
        }


    }

    /**
     * Lists Lokasi records from lokasi/mesin via SerzLokasi; null on any status but 200 or 410.
     */
    public List<Lokasi> getLokasi() throws NeedTokenRefreshException, IOException {
        OkHttpClient client = Utils.OkHttpInit();

        Request request = new Request.Builder()
                .url("https://api.attendance-server.example/v321/lokasi/mesin")
                .header("Authorization", "Bearer " + accessToken)
                .build();

        Response response = client.newCall(request).execute();
        switch (response.code()) {
            case 200:
                String jsonData = response.body().string();
                response.body().close();
                Gson gson = new Gson();
                SerzLokasi envelope = gson.fromJson(jsonData, SerzLokasi.class);
                return envelope.data;
            case 410:
                response.body().close();
                throw new NeedTokenRefreshException();
            default:
                response.body().close();
                return null;
        }


    }

    /**
     * Lists LokasiPoligon records via SerzLokasiPoligon; status handling matches the other list
     * getters.
     */
    public List<LokasiPoligon> getLokasiPoligon() throws NeedTokenRefreshException, IOException {
        OkHttpClient client = Utils.OkHttpInit();

        Request request = new Request.Builder()
                .url("https://api.attendance-server.example/v321/lokasipoligon/mesin")
                .header("Authorization", "Bearer " + accessToken)
                .build();

        Response response = client.newCall(request).execute();
        switch (response.code()) {
            case 200:
                String jsonData = response.body().string();
                response.body().close();
                Gson gson = new Gson();
                SerzLokasiPoligon envelope = gson.fromJson(jsonData, SerzLokasiPoligon.class);
                return envelope.data;
            case 410:
                response.body().close();
                throw new NeedTokenRefreshException();
            default:
                response.body().close();
                return null;
        }


    }

    /**
     * Lists Mesin records via SerzMesin; a non-200, non-410 status gives null.
     */
    public List<Mesin> getMesin() throws NeedTokenRefreshException, IOException {
        OkHttpClient client = Utils.OkHttpInit();

        Request request = new Request.Builder()
                .url("https://api.attendance-server.example/v321/mesin")
                .header("Authorization", "Bearer " + accessToken)
                .build();

        Response response = client.newCall(request).execute();
        switch (response.code()) {
            case 200:
                String jsonData = response.body().string();
                response.body().close();
                Gson gson = new Gson();
                SerzMesin envelope = gson.fromJson(jsonData, SerzMesin.class);
                return envelope.data;
            case 410:
                response.body().close();
                throw new NeedTokenRefreshException();
            default:
                response.body().close();
                return null;
        }


    }


    /**
     * Lists Pegawai records from pegawai/frommesin via SerzPegawai, with the shared list-getter
     * status mapping.
     */
    public List<Pegawai> getPegawai() throws NeedTokenRefreshException, IOException {
        OkHttpClient client = Utils.OkHttpInit();

        Request request = new Request.Builder()
                .url("https://api.attendance-server.example/v321/pegawai/frommesin")
                .header("Authorization", "Bearer " + accessToken)
                .build();

        Response response = client.newCall(request).execute();
        switch (response.code()) {
            case 200:
                String jsonData = response.body().string();
                response.body().close();
                Gson gson = new Gson();
                SerzPegawai envelope = gson.fromJson(jsonData, SerzPegawai.class);
                return envelope.data;
            case 410:
                response.body().close();
                throw new NeedTokenRefreshException();
            default:
                response.body().close();
                return null;
        }


    }

    /**
     * Lists PegawaiLokasi records from pegawailokasi/frommesin via SerzPegawaiLokasi; null on
     * unexpected statuses.
     */
    public List<PegawaiLokasi> getPegawaiLokasi() throws NeedTokenRefreshException, IOException {
        OkHttpClient client = Utils.OkHttpInit();

        Request request = new Request.Builder()
                .url("https://api.attendance-server.example/v321/pegawailokasi/frommesin")
                .header("Authorization", "Bearer " + accessToken)
                .build();

        Response response = client.newCall(request).execute();
        switch (response.code()) {
            case 200:
                String jsonData = response.body().string();
                response.body().close();
                Gson gson = new Gson();
                SerzPegawaiLokasi envelope = gson.fromJson(jsonData, SerzPegawaiLokasi.class);
                return envelope.data;
            case 410:
                response.body().close();
                throw new NeedTokenRefreshException();
            default:
                response.body().close();
                return null;
        }


    }

    /**
     * Lists Pengaturan records via SerzPengaturan; the reply is read fully into memory before Gson
     * parses it.
     */
    public List<Pengaturan> getPengaturan() throws NeedTokenRefreshException, IOException {
        OkHttpClient client = Utils.OkHttpInit();

        Request request = new Request.Builder()
                .url("https://api.attendance-server.example/v321/pengaturan")
                .header("Authorization", "Bearer " + accessToken)
                .build();

        Response response = client.newCall(request).execute();
        switch (response.code()) {
            case 200:
                String jsonData = response.body().string();
                response.body().close();
                Gson gson = new Gson();
                SerzPengaturan envelope = gson.fromJson(jsonData, SerzPengaturan.class);
                return envelope.data;
            case 410:
                response.body().close();
                throw new NeedTokenRefreshException();
            default:
                response.body().close();
                return null;
        }


    }

    /**
     * Lists PengaturanServer records via SerzPengaturanServer; 410 throws, other non-200 statuses
     * give null.
     */
    public List<PengaturanServer> getPengaturanServer() throws NeedTokenRefreshException, IOException {
        OkHttpClient client = Utils.OkHttpInit();

        Request request = new Request.Builder()
                .url("https://api.attendance-server.example/v321/pengaturanserver")
                .header("Authorization", "Bearer " + accessToken)
                .build();

        Response response = client.newCall(request).execute();
        switch (response.code()) {
            case 200:
                String jsonData = response.body().string();
                response.body().close();
                Gson gson = new Gson();
                SerzPengaturanServer envelope = gson.fromJson(jsonData, SerzPengaturanServer.class);
                return envelope.data;
            case 410:
                response.body().close();
                throw new NeedTokenRefreshException();
            default:
                response.body().close();
                return null;
        }


    }

    /**
     * Lists SlideShow records via SerzSlideShow; image records and their files come from
     * getSlideShowImage and getFileSlideShow.
     */
    public List<SlideShow> getSlideShow() throws NeedTokenRefreshException, IOException {
        OkHttpClient client = Utils.OkHttpInit();

        Request request = new Request.Builder()
                .url("https://api.attendance-server.example/v321/slideshow/")
                .header("Authorization", "Bearer " + accessToken)
                .build();

        Response response = client.newCall(request).execute();
        switch (response.code()) {
            case 200:
                String jsonData = response.body().string();
                response.body().close();
                Gson gson = new Gson();
                SerzSlideShow envelope = gson.fromJson(jsonData, SerzSlideShow.class);
                return envelope.data;
            case 410:
                response.body().close();
                throw new NeedTokenRefreshException();
            default:
                response.body().close();
                return null;
        }


    }

    /**
     * Lists SlideShowImage records via SerzSlideShowImage, with the shared list-getter status
     * mapping.
     */
    public List<SlideShowImage> getSlideShowImage() throws NeedTokenRefreshException, IOException {
        OkHttpClient client = Utils.OkHttpInit();

        Request request = new Request.Builder()
                .url("https://api.attendance-server.example/v321/slideshowimage/")
                .header("Authorization", "Bearer " + accessToken)
                .build();

        Response response = client.newCall(request).execute();
        switch (response.code()) {
            case 200:
                String jsonData = response.body().string();
                response.body().close();
                Gson gson = new Gson();
                SerzSlideShowImage envelope = gson.fromJson(jsonData, SerzSlideShowImage.class);
                return envelope.data;
            case 410:
                response.body().close();
                throw new NeedTokenRefreshException();
            default:
                response.body().close();
                return null;
        }


    }

    /**
     * Lists SlideShowWaktu records via SerzSlideShowWaktu; null on any status but 200 or 410.
     */
    public List<SlideShowWaktu> getSlideShowWaktu() throws NeedTokenRefreshException, IOException {
        OkHttpClient client = Utils.OkHttpInit();

        Request request = new Request.Builder()
                .url("https://api.attendance-server.example/v321/slideshowwaktu/")
                .header("Authorization", "Bearer " + accessToken)
                .build();

        Response response = client.newCall(request).execute();
        switch (response.code()) {
            case 200:
                String jsonData = response.body().string();
                response.body().close();
                Gson gson = new Gson();
                SerzSlideShowWaktu envelope = gson.fromJson(jsonData, SerzSlideShowWaktu.class);
                return envelope.data;
            case 410:
                response.body().close();
                throw new NeedTokenRefreshException();
            default:
                response.body().close();
                return null;
        }


    }

    /**
     * Downloads the voice file of one pegawai to the path chosen entirely by Utils.getVoicePath,
     * so the caller passes no file name, and keeps it only if its MD5 equals md5. False on a
     * mismatch or any status but 200 and 410.
     */
    public boolean getVoice(int idPegawai, String md5) throws NeedTokenRefreshException, IOException {


        OkHttpClient client = Utils.OkHttpInit();

        Request request = new Request.Builder()
                .url("https://api.attendance-server.example/v321/pegawai/voice/" + String.valueOf(idPegawai))
                .header("Authorization", "Bearer " + accessToken)
                .build();

        Response response = client.newCall(request).execute();
        switch (response.code()) {
            case 200:
                File file = new File(Utils.getVoicePath(idPegawai, true));
                BufferedSink sink = Okio.buffer(Okio.sink(file));
                sink.writeAll(response.body().source());
                sink.close();
                response.body().close();
                if (MD5File.checkMD5(md5, file)) {

                    return true;
                } else {
                    // The sink had already overwritten any earlier file at that path, so a
                    // mismatch leaves no voice file there at all.
                    file.delete();
                    return false;
                }

            case 410:
                response.body().close();
                throw new NeedTokenRefreshException();
            default:
                response.body().close();
                return false;
        }


    }

    /**
     * Sends body as JSON with PUT and writes the reply to "~zip" inside filePath. No checksum is
     * checked here, so true only means the file was written. A later call with the same filePath
     * writes to the same file name.
     */
    public boolean getZipFileFaceSample(String filePath, String body) throws NeedTokenRefreshException, IOException {


        OkHttpClient client = Utils.OkHttpInit();

        // PUT, not GET, on the facesample path; body goes out unchanged as the JSON payload.
        Request request = new Request.Builder()
                .url("https://api.attendance-server.example/v321/facesample")
                .header("Authorization", "Bearer " + accessToken)
                .put(RequestBody.create(Consts.JSON, body))
                .build();


        Response response = client.newCall(request).execute();
        switch (response.code()) {
            case 200:
                // filePath must be an existing directory: Okio.sink opens the file with
                // FileOutputStream, which fails with FileNotFoundException, an IOException, when
                // the parent is missing.
                File file = new File(filePath, "~zip");
                BufferedSink sink = Okio.buffer(Okio.sink(file));
                sink.writeAll(response.body().source());
                sink.close();
                response.body().close();
                return true;
            case 410:
                response.body().close();
                throw new NeedTokenRefreshException();
            default:
                response.body().close();
                return false;
        }


    }

    /**
     * Uploads one face sample image for idPegawai as a multipart form with its checksum. A 200
     * with status "OK" copies the server's "idfacesample" into cv as "id" plus "inserted", then
     * returns true; a 200 with another status passes errormsg, or "Unknown" when absent, to
     * Utils.buatErrorLog and returns false; 410 throws for a token refresh; any other status
     * passes the raw body to Utils.buatErrorLog and throws an Exception with no message.
     */
    public boolean insertFaceSample(int idPegawai, String fileName, String md5, File file, ContentValues cv, ContentProviderClient client) throws Exception {


        OkHttpClient httpClient = Utils.OkHttpInit();


        // RequestBody.create with a File reads the file while the request is written, so the file
        // must exist and stay unchanged until execute returns.
        RequestBody postBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("facesample", fileName,
                        RequestBody.create(MediaType.parse("image/jpg"), file))
                .addFormDataPart("checksum", md5)
                .build();

        Request request = new Request.Builder()
                .url("https://api.attendance-server.example/v321/facesample/" + String.valueOf(idPegawai))
                .header("Authorization", "Bearer " + accessToken)
                .post(postBody)
                .build();

        Response response = httpClient.newCall(request).execute();

        switch (response.code()) {
            case 200:
                String jsonData = response.body().string();
                response.body().close();
                JSONObject reply = new JSONObject(jsonData);
                // A reply without "status" makes getString throw JSONException, which leaves this
                // method as its declared Exception.
                if (reply.getString("status").equalsIgnoreCase("OK")) {
                    // cv is filled in for the caller here; nothing is put into it on any other
                    // path.
                    cv.put("id", reply.getInt("idfacesample"));
                    cv.put("inserted", reply.getString("inserted"));
                    return true;
                } else {
                    String errormsg;
                    try {
                        errormsg = reply.getString("errormsg");
                    } catch (Exception e) {
                        e.printStackTrace();
                        errormsg = "Unknown";
                    }
                    Utils.buatErrorLog(fileName, String.valueOf(idPegawai), errormsg, client);
                    return false;
                }


            case 410:
                response.body().close();
                throw new NeedTokenRefreshException();
            default:
                // The body text is read before closing so it can go to Utils.buatErrorLog; the
                // thrown Exception carries no message of its own.
                String errorBody = response.body().string();
                Utils.buatErrorLog("", "", errorBody, client);
                response.body().close();
                throw new Exception();

        }


    }

    /**
     * Uploads one LogAbsen row with its photo to logabsen/frommesin. Returns true only for 200
     * with status "OK" and keeps nothing from the reply; otherwise it behaves like
     * insertFaceSample, except that a rejected upload logs the row's local _id and idpegawai.
     */
    public boolean insertLogAbsen(LogAbsen logAbsenLocal, File file, ContentProviderClient client) throws Exception {
        OkHttpClient httpClient = Utils.OkHttpInit();


        // addFormDataPart needs non-null values, so waktu, masukkeluar, status, konfirmasi,
        // filename and checksum must be set; the other fields go through String.valueOf first.
        RequestBody postBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("waktu", logAbsenLocal.waktu)
                .addFormDataPart("idpegawai", String.valueOf(logAbsenLocal.idpegawai))
                .addFormDataPart("masukkeluar", logAbsenLocal.masukkeluar)
                .addFormDataPart("idalasanmasukkeluar", String.valueOf(logAbsenLocal.idalasanmasukkeluar))
                .addFormDataPart("lat", String.valueOf(logAbsenLocal.lat))
                .addFormDataPart("lon", String.valueOf(logAbsenLocal.lon))
                .addFormDataPart("status", logAbsenLocal.status)
                .addFormDataPart("konfirmasi", logAbsenLocal.konfirmasi)
                .addFormDataPart("facelogabsen", logAbsenLocal.filename,
                        RequestBody.create(MediaType.parse("image/jpg"), file))
                .addFormDataPart("checksum", logAbsenLocal.checksum)
                .build();

        Request request = new Request.Builder()
                .url("https://api.attendance-server.example/v321/logabsen/frommesin")
                .header("Authorization", "Bearer " + accessToken)
                .post(postBody)
                .build();

        Response response = httpClient.newCall(request).execute();

        switch (response.code()) {
            case 200:
                String jsonData = response.body().string();
                response.body().close();
                JSONObject reply = new JSONObject(jsonData);
                if (reply.getString("status").equalsIgnoreCase("OK")) {

                    return true;
                } else {
                    String errormsg;
                    try {
                        errormsg = reply.getString("errormsg");
                    } catch (Exception e) {
                        e.printStackTrace();
                        errormsg = "Unknown";
                    }
                    Utils.buatErrorLog(String.valueOf(logAbsenLocal._id), String.valueOf(logAbsenLocal.idpegawai), errormsg, client);
                    return false;
                }


            case 410:
                response.body().close();
                throw new NeedTokenRefreshException();
            default:
                String errorBody = response.body().string();
                Utils.buatErrorLog("", "", errorBody, client);
                response.body().close();
                throw new Exception();

        }


    }

    /**
     * GETs the lastsync command endpoint; only 410 changes the outcome, and every other status,
     * including errors, returns normally.
     */
    public void updateLastSync() throws NeedTokenRefreshException, IOException {

        OkHttpClient client = Utils.OkHttpInit();

        Request request = new Request.Builder()
                .url("https://api.attendance-server.example/v321/cmd/lastsync")
                .header("Authorization", "Bearer " + accessToken)
                .build();

        Response response = client.newCall(request).execute();
        switch (response.code()) {
            case 200:
                response.body().close();
                break;

            case 410:
                response.body().close();
                throw new NeedTokenRefreshException();
        }

        // For statuses other than 200 and 410 this is the only close, which releases the
        // connection.
        response.body().close();

    }

    /**
     * Gson targets for replies shaped {"data": [...]}: the wrappers hold only the data list.
     */
    private class SerzAlasanMasukKeluar implements Serializable {
        List<AlasanMasukKeluar> data;
    }

    private class SerzFaceSample implements Serializable {
        List<FaceSample> data;
    }

    private class SerzLokasi implements Serializable {
        List<Lokasi> data;
    }

    private class SerzLogAbsen implements Serializable {
        List<LogAbsen> data;
    }

    private class SerzLokasiPoligon implements Serializable {
        List<LokasiPoligon> data;
    }

    private class SerzMesin implements Serializable {
        List<Mesin> data;
    }

    private class SerzPegawai implements Serializable {
        List<Pegawai> data;
    }

    private class SerzPegawaiLokasi implements Serializable {
        List<PegawaiLokasi> data;
    }

    private class SerzPengaturan implements Serializable {
        List<Pengaturan> data;
    }

    private class SerzPengaturanServer implements Serializable {
        List<PengaturanServer> data;
    }

    private class SerzSlideShow implements Serializable {
        List<SlideShow> data;
    }

    private class SerzSlideShowImage implements Serializable {
        List<SlideShowImage> data;
    }

    /**
     * Wraps the list returned by getSlideShowWaktu.
     */
    private class SerzSlideShowWaktu implements Serializable {
        List<SlideShowWaktu> data;
    }


}
