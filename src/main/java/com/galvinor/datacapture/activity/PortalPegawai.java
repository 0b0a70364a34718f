/*
 * Shows one employee's dashboard for a chosen day. A week calendar picks the date, and a
 * background task fetches that date's record for the employee passed in as "idpegawai". The task
 * parses the JSON into a single RecordBundle, which the list adapter displays. Tapping a date,
 * swiping to refresh, or coming back with RESULT_OK from request 100 clears the list and reloads.
 * The loading and reloadPending flags, shared by the UI callbacks and the task, keep one load in
 * flight and hold at most one waiting refresh. While the header photo has not finished loading,
 * each successful load also fills the header with name, PIN, attribute and a photo fetched with
 * the same auth token.
 */
package com.galvinor.datacapture.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.portal.adapter.PortalEmployeeAdapter;
import app.model.ExamRecord;
import app.model.MeasureData;
import app.model.ParcelInfo;
import app.model.RecordBundle;
import app.model.ReportData;
import app.model.SampleRecord;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.authentication.MachineAuthApi;
import com.galvinor.datacapture.db.dao.Pengaturan;
import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten.WeekCalendar;
import com.galvinor.datacapture.inheriten._AppCompatActivity;
import com.galvinor.datacapture.inheriten._OnClickListener;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class PortalPegawai extends _AppCompatActivity {
    /**
     * Date inserted into the request path as year, month and day digits with no separators. It is
     * static, so every instance shares it, and the task reads it when it runs.
     */
    public static String currentDate = "";

    /**
     * Set in onPostExecute when no refresh is waiting and never cleared, so scroll-triggered loads
     * stop after the first result arrives.
     */
    private boolean endReached = false;
    /**
     * True from loadData until onPostExecute; it alone keeps a second task from starting.
     */
    private boolean loading = false;
    /**
     * Records a refresh asked for while a task was running; onPostExecute consumes it and starts
     * that refresh.
     */
    private boolean reloadPending = false;
    /**
     * Picasso built with an OkHttp client that adds the auth header, used for the header photo.
     */
    private Picasso headerPicasso;
    private int pegawaiId;
    /**
     * Becomes true only in the photo request's callbacks, on success or error; until then each
     * successful load rebuilds the header views.
     */
    private boolean photoLoaded;

    private Activity activity;
    private LoadDataTask loadTask;
    private WeekCalendar calendar;
    private ListView listView;
    private PortalEmployeeAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Same list instance the adapter shows. The task appends to it in doInBackground, and the UI
     * clears it on refresh.
     */
    private List<RecordBundle> pegawaiList;

    private ImageView fotoView;
    private TextView namaView;
    private TextView pinView;
    private TextView thirdTextView;


    /**
     * With refresh, the old rows are removed and the adapter notified before the task starts, so
     * the previous date's data disappears at once. The swipe spinner is stopped here because
     * showProgress takes over. The task runs on THREAD_POOL_EXECUTOR, so only the loading flag
     * prevents overlapping runs; a refresh asked for meanwhile runs once the load ends.
     */
    private void loadData(boolean refresh) {
        if (!loading) {
            loading = true;
            if (refresh) {
                pegawaiList.clear();
                swipeRefresh.setRefreshing(false);
                adapter.notifyDataSetChanged();
            }
            loadTask = new LoadDataTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (refresh) {
            reloadPending = true;
        }
    }


    /**
     * Cross-fades between the progress view and the list. On API 13 and later, each view gets its
     * final visibility at once and again when its alpha animation ends. Older versions only switch
     * visibility. Called with true from onPreExecute and with false from onPostExecute.
     */
    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        final View progress = findViewById(R.id.check_progress);
        final View content = findViewById(R.id.list);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            content.setVisibility( show ? View.GONE:View.VISIBLE);
            content.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    content.setVisibility( show ? View.GONE:View.VISIBLE);
                }
            });
            progress.setVisibility( show ? View.VISIBLE:View.GONE);
            progress.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progress.setVisibility( show ? View.VISIBLE:View.GONE);
                }
            });
        }else{
            progress.setVisibility( show ? View.VISIBLE:View.GONE);
            content.setVisibility(show ? View.GONE:View.VISIBLE);
        }
    }


    /**
     * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a load still running
     * when the screen closes does not touch the views.
     */
    @Override
    public void finish() {
        super.finish();
        if(loadTask!=null) {
            loadTask.cancel(true);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 with RESULT_OK reloads the current date from scratch; any other
        // result leaves the list unchanged.
        if(requestCode==100 && resultCode==Activity.RESULT_OK){
            loadData(true);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.portal_pegawai);
        prepareToolbar(getString(R.string.portalpegawai_toolbartext_employeeportal));

        activity = this;
        photoLoaded = false;
        // getExtras() must not be null here; a missing "idpegawai" key reads as 0 and is sent in
        // the request path as such.
        pegawaiId = getIntent().getExtras().getInt("idpegawai");

        // Starts at the value from Utils.tglSekarang until a calendar day is tapped.
        currentDate = Utils.tglSekarang();
        calendar = findViewById(R.id.mc_calendar);
        calendar.setOnItemClickLitener(new WeekCalendar.OnItemClickLitener() {
            public void onItemClick(View view, int position) {
                String date = calendar.getTheDayOfSelected();
                // Keeps characters 0–3, 5–6 and 8–9 of the selected day, so a string shaped like
                // YYYY-MM-DD becomes YYYYMMDD. This relies on that fixed layout; a shorter string
                // throws here.
                currentDate = date.substring(0, 4) + date.substring(5, 7) + date.substring(8, 10);
                loadData(true);
            }
        });

        pegawaiList = new ArrayList<>();
        adapter = new PortalEmployeeAdapter(this, pegawaiList);

        swipeRefresh = findViewById(R.id.swipe);
        swipeRefresh.setColorSchemeResources(R.color.color_orange, R.color.colorRed, R.color.colorBlue, R.color.colorRed1);
        swipeRefresh.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, swipeRefresh.getResources().getDisplayMetrics()));
        // The spinner starts at the umum_80dp offset and, when pulled, ends 24dp lower, so it
        // appears below whatever sits at the top of the layout.
        swipeRefresh.setProgressViewOffset(false, getResources().getDimensionPixelSize(R.dimen.umum_80dp), getResources().getDimensionPixelSize(R.dimen.umum_80dp) + Utils.dp2px(this, 24));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(true);
            }
        });

        listView = findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setDivider(null);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True once the last row is on screen. For example, first visible 5 with 4 visible
                // and 9 total gives 9 >= 9. With an empty list, 0 + 0 >= 0 also holds.
                boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
                // Because of the empty-list case, any onScroll callback before the first result
                // starts a non-refresh load. Once endReached is set, scrolling never loads again.
                if(loadMore && !endReached && !loading){
                    loadData(false);
                }
            }
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
        });

        // Header views are filled in onPostExecute from the first bundle in pegawaiList.
        fotoView = findViewById(R.id.foto);
        namaView = findViewById(R.id.nama);
        pinView = findViewById(R.id.pin);
        thirdTextView = findViewById(R.id.thirdtext);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The header photo's image loader ends with the screen.
        if (headerPicasso != null) headerPicasso.shutdown();
    }


    /**
     * Goes through finish(), which also cancels a running load.
     */
    @Override
    protected void onToolbarBack() {
        super.onToolbarBack();
        finish();
    }



    /**
     * Fetches one day's dashboard for pegawaiId and parses it into a RecordBundle. doInBackground
     * returns a status code that onPostExecute reads: 3 when data was parsed and added, 4 when a
     * required key is missing, and 1 when any exception occurs.
     */
    private class LoadDataTask extends AsyncTask<String, Void, Integer> {
        /**
         * Reset to empty in onPreExecute and filled only from "errormsg". For status 4 it becomes
         * the Snackbar text, so that text is empty when the server sent no message.
         */
        private String errorMessage;
        /**
         * New two-slot array per run, created in onPreExecute and passed to Utils.getAuthToken.
         * Slot 0 is then read as the token for the dashboard call, the photo client and the
         * adapter.
         */
        private String[] tokens;


        @Override
        protected Integer doInBackground(String... params) {

            // currentDate is read when the task runs, not when it was queued, so a date changed
            // meanwhile is the one fetched.
            String linkApi = "https://restful.attendance.example/v321/dashboard-mesin/" + currentDate + "/" + pegawaiId;

            // Needs App.mainActivity to be set; its username selects the token.
            Utils.getAuthToken(PortalPegawai.this, App.mainActivity.username, tokens);

            try {
                // This call, and every getString, getJSONArray or getDouble below, throws when a
                // key is missing or of the wrong type. The catch turns that into status 1, the
                // network error message.
                String allJson = MachineAuthApi.getAuthorized(linkApi, tokens[0]);

                JSONObject mainObj = new JSONObject(allJson);
                // Only these four keys are tested. "ijintidakmasuk" is read below without a test,
                // so its absence ends in the catch with status 1.
                if(mainObj.has("pegawai") && mainObj.has("rekapabsen") && mainObj.has("jadwalshift") && mainObj.has("logabsen")){
                    RecordBundle bundle = new RecordBundle();

                    JSONObject pegawaiObj = mainObj.getJSONObject("pegawai");
                    MeasureData measureData = new MeasureData();
                    measureData.setEmployeeId(pegawaiObj.getString("id"));              // id pegawai
                    measureData.setEmployeeName(pegawaiObj.getString("nama"));            // nama pegawai
                    measureData.setPin(pegawaiObj.getString("pin"));              // pin
                    measureData.setAttribute(pegawaiObj.getString("atribut"));    // atribut
                    measureData.setShiftType(pegawaiObj.getString("jenisjamkerja"));     // jenis jamkerja
                    bundle.setMeasure(measureData);

                    JSONArray absenArr = mainObj.getJSONArray("rekapabsen");
                    int jumlRekapAbsen = absenArr.length();
                    if(jumlRekapAbsen>0){
                        // Only the first summary row is used; an empty array leaves the bundle
                        // without one.
                        JSONObject absenObj = absenArr.getJSONObject(0);
                        ExamRecord absenRekap = new ExamRecord();
                        absenRekap.setId(absenObj.getString("id"));
                        absenRekap.setShiftType(absenObj.getString("jenisjamkerja"));
                        absenRekap.setWorkHours(absenObj.getString("jamkerja"));                           // jamkerja
                        absenRekap.setScheduledToWork(absenObj.getString("jadwalmasukkerja"));               // jadwal masuk kerja
                        absenRekap.setHoliday(absenObj.getString("harilibur"));                            // hari libur
                        absenRekap.setAttended(absenObj.getString("masukkerja"));                          // masuk kerja
                        absenRekap.setAbsenceReasonId(absenObj.getString("idalasantidakmasuk"));                // id alasan tidak masuk
                        absenRekap.setAbsenceReason(absenObj.getString("alasantidakmasuk"));                // alasan tidak masuk
                        // JSON null for the in or out time is stored as Java null instead of being
                        // read as a string.
                        absenRekap.setTimeIn(absenObj.isNull("waktumasuk")?null:absenObj.getString("waktumasuk"));                               // waktu masuk
                        absenRekap.setTimeOut(absenObj.isNull("waktukeluar")?null:absenObj.getString("waktukeluar"));                               // waktu keluar
                        absenRekap.setLate(absenObj.getString("terlambat"));                             // terlambat
                        absenRekap.setLeftEarly(absenObj.getString("pulangawal"));                          // pulang awal
                        absenRekap.setWorkDuration(absenObj.getString("lamakerja"));                         // lama kerja
                        absenRekap.setOvertimeDuration(absenObj.getString("lamalembur"));                           // lama lembur
                        bundle.setExam(absenRekap);
                    }

                    JSONArray ijinArr = mainObj.getJSONArray("ijintidakmasuk");
                    int jumlIjintidakmasuk = ijinArr.length();
                    if(jumlIjintidakmasuk>0){
                        // As with the summary, only the first leave row is kept, and an empty
                        // array leaves it unset.
                        JSONObject ijinObj = ijinArr.getJSONObject(0);
                        SampleRecord sample = new SampleRecord();
                        sample.setId(ijinObj.getString("id"));            // id ijin
                        sample.setReason(ijinObj.getString("alasan"));       // alasan
                        sample.setDate(ijinObj.getString("tanggal"));        // tanggal
                        sample.setNote(ijinObj.getString("keterangan"));    // keterangan
                        bundle.setSample(sample);
                    }

                    JSONArray jadwalshiftArr = mainObj.getJSONArray("jadwalshift");
                    List<ParcelInfo> parcelList = new ArrayList<>();
                    int jumlJadwalShift = jadwalshiftArr.length();
                    // Every shift schedule row is copied in server order, with an id that may be
                    // null.
                    for(int i=0; i<jumlJadwalShift; i++){
                        ParcelInfo parcel = new ParcelInfo();
                        JSONObject jadwalObj = jadwalshiftArr.getJSONObject(i);
                        parcel.setId(jadwalObj.isNull("id")?null:jadwalObj.getString("id"));
                        parcel.setShiftName(jadwalObj.getString("namashift"));
                        parcel.setTimeIn(jadwalObj.getString("jammasuk"));
                        parcel.setTimeOut(jadwalObj.getString("jampulang"));
                        parcel.setScheduled(jadwalObj.getString("terjadwal"));
                        parcelList.add(parcel);
                    }
                    bundle.setParcels(parcelList);

                    JSONArray logabsenArr = mainObj.getJSONArray("logabsen");
                    List<ReportData> reportList = new ArrayList<>();
                    int jumlLogAbsen = logabsenArr.length();
                    // Every attendance log row is copied in order; lat and lon must be numeric for
                    // getDouble.
                    for(int i=0; i<jumlLogAbsen; i++){
                        JSONObject logObj = logabsenArr.getJSONObject(i);
                        ReportData report = new ReportData();
                        report.setId(logObj.getString("id"));
                        report.setTime(logObj.getString("waktu"));
                        report.setEmployeeId(logObj.getString("idpegawai"));
                        report.setMachine(logObj.getString("mesin"));            // mesin
                        report.setInOut(logObj.getString("masukkeluar"));     // masuk keluar
                        report.setReason(logObj.getString("alasanmasukkeluar"));
                        report.setLatitude(logObj.getDouble("lat"));
                        report.setLongitude(logObj.getDouble("lon"));
                        report.setStatus(logObj.getString("status"));            // status
                        report.setConfirmation(logObj.getString("konfirmasi"));     // konfirmasi
                        reportList.add(report);
                    }
                    bundle.setReports(reportList);

                    // The one bundle is appended to the adapter's list from this background
                    // thread, and the adapter is only notified later in onPostExecute.
                    pegawaiList.add(bundle);
                    return 3;

                }else{
                    // Missing required keys fall through to status 4, using "errormsg" as the
                    // message when present.
                    if(mainObj.has("errormsg")){
                        errorMessage = mainObj.getString("errormsg");
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
                return 1;
            }

            return 4;
        }


        @Override
        protected void onPostExecute(final Integer status) {
            // Progress is hidden and loading cleared before the pending check, so the loadData
            // call below is not refused.
            showProgress(false);
            loading = false;
            // Another day was chosen during this load: that day's data replaces it.
            if (reloadPending) {
                reloadPending = false;
                loadData(true);
                return;
            }
            // Set only when no refresh was pending, whatever the status, so a failed load also
            // stops further scroll loads.
            endReached = true;
            String message = "";

            if (status==3){
                // The header block runs on each status-3 result until the photo request reports
                // back.
                if(!photoLoaded){
                    try {
                        // The first settings row from the provider supplies the company id for the
                        // photo path; with no row, the photo is skipped but the header text is
                        // still set.
                        Uri uri = Uri.parse("content://com.galvinor.datacapture.provider/pengaturan");
                        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                        if(cursor!=null && cursor.getCount()>0) {
                            cursor.moveToNext();
                            Pengaturan conf = Pengaturan.fromCursor(cursor);
                            String BearerToken = "Bearer " + tokens[0];

                            // Every request through this client gets the bearer token and a JSON
                            // Content-Type header, keeping its method and body unchanged.
                            OkHttpClient client = Utils.OkHttpBuilderInit().addInterceptor(new Interceptor() {
                                @Override
                                public Response intercept(Chain chain) throws IOException {
                                    Request originalRequest = chain.request();
                                    Request newRequest = originalRequest
                                            .newBuilder()
                                            .addHeader("Authorization", BearerToken)
                                            .addHeader("Content-Type", "application/json")
                                            .method(originalRequest.method(), originalRequest.body())
                                            .build();
                                    return chain.proceed(newRequest);
                                }
                            }).build();
                            Picasso.Builder builder = new Picasso.Builder(activity);
                            builder.downloader(new OkHttp3Downloader(client));
                            // Kept in the field so onDestroy can shut it down.
                            headerPicasso = builder.build();

                            // The thumbnail is resized to a square of this dimension and
                            // center-cropped.
                            int imgDimension = (int) activity.getResources().getDimension(R.dimen.daftarpegawai_ukuran_foto);
                            // The full-size path is built from the company id and the first
                            // bundle's employee id. The list shows "/_thumb" of it, and PhotoView
                            // gets the path itself.
                            final String photoUrl = "https://restful.attendance.example/v321/pegawai/foto/" + conf.idperusahaan + "/" + pegawaiList.get(0).getMeasure().getEmployeeId();
                            RequestCreator pic = headerPicasso.load(photoUrl + "/_thumb");
                            pic.placeholder(R.drawable.nopic);
                            pic.noFade();
                            pic.resize(imgDimension, imgDimension);
                            pic.centerCrop();
                            pic.error(R.drawable.nopic);
                            // Both callbacks set photoLoaded, so a failed photo, shown as nopic,
                            // also stops later loads from rebuilding the header.
                            pic.into(fotoView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    photoLoaded = true;
                                }
                                @Override
                                public void onError() {
                                    photoLoaded = true;
                                }
                            });
                            // Tapping the photo opens PhotoView with the employee name and the
                            // full-size path.
                            fotoView.setOnClickListener(new _OnClickListener() {
                                @Override
                                public void onSingleClick(View v) {
                                    Intent intent = new Intent(v.getContext(), PhotoView.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("nama", pegawaiList.get(0).getMeasure().getEmployeeName());
                                    bundle.putString("url", photoUrl);
                                    intent.putExtras(bundle);
                                    Utils._startActivity(PortalPegawai.this, intent);
                                }
                            });
                        }
                        if(cursor!=null){
                            cursor.close();
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    namaView.setText(pegawaiList.get(0).getMeasure().getEmployeeName());
                    pinView.setText(pegawaiList.get(0).getMeasure().getPin());
                    // An empty attribute hides the third line; otherwise it is shown with that
                    // text.
                    if(pegawaiList.get(0).getMeasure().getAttribute().equalsIgnoreCase("")){
                        thirdTextView.setVisibility(View.GONE);
                    }else {
                        thirdTextView.setVisibility(View.VISIBLE);
                        thirdTextView.setText(pegawaiList.get(0).getMeasure().getAttribute());
                    }
                }
                // The adapter receives the token, and the list is redrawn with the newly appended
                // bundle.
                adapter.setToken(tokens[0]);
                adapter.notifyDataSetChanged();

            }else{

                // Status 4 shows the server's errormsg, or an empty Snackbar text when there was
                // none.
                if (status==4){
                    message = errorMessage;

                }else if (status==2){
                    message = getResources().getString(R.string.register_alert_register_status_bad_json);

                }else{
                    // Status 1, from any exception in doInBackground, ends here with the generic
                    // network message.
                    message = getResources().getString(R.string.network_error);
                }

                Snackbar.make(findViewById(R.id.form), message, Snackbar.LENGTH_LONG).show();
            }
        }


        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. It hides the list and resets the
            // per-run error text and token array.
            showProgress(true);
            errorMessage = "";
            tokens = new String[2];
        }

    }
}
