/*
 * Turns a list of RecordBundle objects into list rows. Each bind clears a container and fills it
 * with sections: an attendance recap, a leave entry, a shift schedule with a link to the shift
 * editor, and a list of attendance log entries with photos. An OkHttp client adds a bearer
 * Authorization header, reading the current token on every request. The shared Picasso instance
 * downloads through that client, so photo requests carry whatever token setToken last stored.
 * Timestamps are reformatted by formatDate, and second counts are turned into readable text by
 * Utils.sec2pretty.
 */
package app.portal.adapter;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jakewharton.picasso.OkHttp3Downloader;
import app.model.ExamRecord;
import app.model.ParcelInfo;
import app.model.RecordBundle;
import app.model.ReportData;
import app.model.SampleRecord;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.activity.AturShift;
import com.galvinor.datacapture.activity.PhotoView;
import com.galvinor.datacapture.db.dao.Pengaturan;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._OnClickListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Binds one list row per RecordBundle. Each bind rebuilds up to four sections in order: attendance
 * recap, leave entry, shift schedule, then attendance history.
 */
public class PortalEmployeeAdapter extends BaseAdapter {
    /**
     * Host activity. It supplies the inflater, resources and content resolver, and it starts the
     * shift editor and photo viewer.
     */
    private Activity activity;
    /**
     * The caller's list is kept by reference. getCount, getItem and getView read it on every call.
     */
    private List<RecordBundle> employees;
    /**
     * Starts as an empty string, so requests sent before setToken carry just "Bearer " as the
     * Authorization value.
     */
    private String token;
    private OkHttpClient httpClient;
    /**
     * Built in the constructor on top of httpClient, so every image it loads goes through the
     * header interceptor.
     */
    public Picasso picasso;
    /**
     * Square thumbnail edge in pixels, taken from the umum_64dp dimension. Log photos are resized
     * to it.
     */
    private int thumbSize;

    /**
     * Called by the interceptor for each outgoing request rather than once at build time.
     */
    public String getToken() {
        return token;
    }

    /**
     * Takes effect for requests sent after this call, including photo loads already queued but not
     * yet started.
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Builds the client and the Picasso instance once per adapter, so all rows share one
     * connection setup and image pipeline.
     */
    public PortalEmployeeAdapter(Activity activity, List<RecordBundle> records) {
        this.activity = activity;
        employees = records;
        token = "";

        httpClient = Utils.OkHttpBuilderInit()
            .addInterceptor(new Interceptor() {
              @Override
              public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                // Rebuilds the request with the same method and body, adding the bearer token and
                // a JSON content type.
                Request.Builder builder = original.newBuilder()
                        .addHeader("Authorization", "Bearer " + getToken())
                        .addHeader("Content-Type", "application/json")
                        .method(original.method(), original.body());

                return chain.proceed(builder.build());
              }})
            .build();

        Picasso.Builder builder = new Picasso.Builder(this.activity);
        // Routes Picasso downloads through httpClient so that image URLs get the same
        // Authorization header as other calls.
        builder.downloader(new OkHttp3Downloader(httpClient));
        picasso = builder.build();
        thumbSize = (int) this.activity.getResources().getDimension(R.dimen.umum_64dp);

    }

    /**
     * Expects a timestamp laid out as YYYY-MM-DD hh:mm:ss. Characters 8–9 give the day, 5–6 the
     * month (named through Utils.getBulan), 0–3 the year, and everything from index 11 on is
     * appended as the time. A string shorter than 11 characters throws
     * StringIndexOutOfBoundsException, and a non-numeric month throws NumberFormatException.
     */
    private String formatDate(String d) {
        return d.substring(8, 10)+" "+Utils.getBulan(activity, Integer.valueOf(d.substring(5, 7)))+" "+d.substring(0, 4) +" "+d.substring(11);
    }

    @Override
    public int getCount() {
        return employees.size();
    }

    @Override
    public Object getItem(int position) {
        return employees.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids are not stable if the list changes.
        return position;
    }

    /**
     * Binds one row and sets nothing on the adapter itself. The section views are rebuilt on every
     * call rather than cached.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View item;

        // Recycled rows keep the outer layout, but their inner container is emptied below.
        if (convertView == null) {
            item = inflater.inflate(R.layout.portal_pegawai_item, parent, false);
        }
        else {
            item = convertView;
        }

        final RecordBundle record = employees.get(position);

        LinearLayout itemlinear = item.findViewById(R.id.portalitem);
        // Without clearing, a recycled row would keep the sections of the record it showed before
        // and stack new ones under them.
        itemlinear.removeAllViews();

        // Shown only for a non-empty recap id. getExam() and getId() must not be null.
        if (!record.getExam().getId().equalsIgnoreCase("")) {
            // Passing the container as parent with attach false makes the layout's own layout
            // params apply; the view is added to the container afterwards.
            View inflateview = inflater.inflate(R.layout.portal_pegawai_item_rekapitulasi,
                    itemlinear, false);

            TextView keterangantidakmasuk = inflateview.findViewById(R.id.keterangan_tidakmasuk);

            LinearLayout masukkerja = inflateview.findViewById(R.id.masukkerja);

            ExamRecord exam =  record.getExam();

            // Day-off label for type "full" with a non-empty holiday or scheduledToWork "t", or for
            // type "shift" with scheduledToWork "t".
            if ((exam.getShiftType().equalsIgnoreCase("full") && (exam.getHoliday().equalsIgnoreCase("") == false ||
                    exam.getScheduledToWork().equalsIgnoreCase("t"))) ||
                    (exam.getShiftType().equalsIgnoreCase("shift") && exam.getScheduledToWork().equalsIgnoreCase("t"))) {
                keterangantidakmasuk.setText(activity.getString(R.string.portalpegawai_label_harilibur));
                keterangantidakmasuk.setVisibility(View.VISIBLE);
                masukkerja.setVisibility(View.GONE);
            }
            else if (exam.getAttended().equalsIgnoreCase("t") && exam.getAbsenceReason().equalsIgnoreCase("") &&
                    (!exam.getShiftType().equalsIgnoreCase("full") ||
                            (exam.getHoliday().equalsIgnoreCase("") && !exam.getScheduledToWork().equalsIgnoreCase("t"))) &&
                    (!exam.getShiftType().equalsIgnoreCase("shift") || !exam.getScheduledToWork().equalsIgnoreCase("t"))) {
                // Absent label when attended is "t" and absenceReason is empty.
                keterangantidakmasuk.setText(activity.getString(R.string.portalpegawai_label_tidakmasuk));
                keterangantidakmasuk.setVisibility(View.VISIBLE);
                masukkerja.setVisibility(View.GONE);
            }
            else {
                // Each bind inflates fresh views, so rows hidden below start visible and need no
                // reset. Each row is hidden when its value is empty, "0" or null, as checked one
                // by one.
                keterangantidakmasuk.setVisibility((View.GONE));
                masukkerja.setVisibility(View.VISIBLE);

                LinearLayout rowjenisjamkerja = inflateview.findViewById(R.id.baris_jenisjamkerja);
                LinearLayout rowjamkerja = inflateview.findViewById(R.id.baris_jamkerja);
                LinearLayout rowwaktumasuk = inflateview.findViewById(R.id.baris_waktumasuk);
                LinearLayout rowwaktukeluar = inflateview.findViewById(R.id.baris_waktukeluar);
                LinearLayout rowterlambat = inflateview.findViewById(R.id.baris_terlambat);
                LinearLayout rowpulangawal = inflateview.findViewById(R.id.baris_pulangawal);
                LinearLayout rowlamakerja = inflateview.findViewById(R.id.baris_lamakerja);
                LinearLayout rowlembur = inflateview.findViewById(R.id.baris_lembur);

                TextView jenisjamkerja = inflateview.findViewById(R.id.jenisjamkerja);
                TextView jamkerja = inflateview.findViewById(R.id.jamkerja);
                TextView alasan = inflateview.findViewById(R.id.alasan);
                TextView waktumasuk = inflateview.findViewById(R.id.waktumasuk);
                TextView waktukeluar = inflateview.findViewById(R.id.waktukeluar);
                TextView terlambat = inflateview.findViewById(R.id.terlambat);
                TextView pulangawal = inflateview.findViewById(R.id.pulangawal);
                TextView lamakerja = inflateview.findViewById(R.id.lamakerja);
                TextView lembur = inflateview.findViewById(R.id.lamalembur);

                // An empty type hides the row. "shift" gets the shift label, and any other
                // non-empty type gets the full-time label.
                if (exam.getShiftType().equalsIgnoreCase("")) {
                    rowjenisjamkerja.setVisibility(View.GONE);
                }
                else {
                    String text = activity.getString(R.string.portalpegawai_label_jamkerjafull);
                    if (exam.getShiftType().equalsIgnoreCase("shift"))
                        text = activity.getString(R.string.portalpegawai_label_jamkerjashift);
                    jenisjamkerja.setText(text);
                }
                if (exam.getWorkHours().equalsIgnoreCase("") || exam.getWorkHours().equalsIgnoreCase("0")) {
                    rowjamkerja.setVisibility(View.GONE);
                }
                else {
                    jamkerja.setText(exam.getWorkHours());
                }
                // Only the reason text view is hidden here, not a whole row as in the checks
                // around it.
                if (exam.getAbsenceReason().equalsIgnoreCase("") || exam.getAbsenceReason().equalsIgnoreCase("0")) {
                    alasan.setVisibility(View.GONE);
                }
                else {
                    alasan.setText(exam.getAbsenceReason());
                }
                // Null times hide their rows. Non-null ones must fit the layout formatDate
                // expects.
                if (exam.getTimeIn() == null) {
                    rowwaktumasuk.setVisibility(View.GONE);
                }
                else {
                    waktumasuk.setText(formatDate(exam.getTimeIn()));
                }
                if (exam.getTimeOut() == null) {
                    rowwaktukeluar.setVisibility(View.GONE);
                }
                else {
                    waktukeluar.setText(formatDate(exam.getTimeOut()));
                }
                // These four values are second counts. A value that is not a whole number throws
                // NumberFormatException from Long.parseLong.
                if (exam.getLate().equalsIgnoreCase("") || exam.getLate().equalsIgnoreCase("0"))
                    rowterlambat.setVisibility(View.GONE);
                else
                    terlambat.setText(Utils.sec2pretty(activity, Long.parseLong(exam.getLate())));
                if (exam.getLeftEarly().equalsIgnoreCase("") || exam.getLeftEarly().equalsIgnoreCase("0"))
                    rowpulangawal.setVisibility(View.GONE);
                else
                    pulangawal.setText(Utils.sec2pretty(activity, Long.parseLong(exam.getLeftEarly())));
                if (exam.getWorkDuration().equalsIgnoreCase("") || exam.getWorkDuration().equalsIgnoreCase("0"))
                    rowlamakerja.setVisibility(View.GONE);
                else
                    lamakerja.setText(Utils.sec2pretty(activity, Long.parseLong(exam.getWorkDuration())));
                if (exam.getOvertimeDuration().equalsIgnoreCase("") || exam.getOvertimeDuration().equalsIgnoreCase("0"))
                    rowlembur.setVisibility(View.GONE);
                else
                    lembur.setText(Utils.sec2pretty(activity, Long.parseLong(exam.getOvertimeDuration())));
            }
            // The recap is added first, so it appears above the other sections.
            itemlinear.addView(inflateview);
        }

        // The leave section appears only for a sample with a non-empty id.
        SampleRecord sample = record.getSample();
        // A record may have no sample at all. A sample that is present must have a non-null id.
        if (sample != null) {
            if (!sample.getId().equalsIgnoreCase("")) {
                View ijintidakmasuk = inflater.inflate(R.layout.portal_pegawai_item_ijintidakmasuk, itemlinear, false);

                TextView alasan = ijintidakmasuk.findViewById(R.id.alasan);
                alasan.setText(sample.getReason());

                TextView tanggal = ijintidakmasuk.findViewById(R.id.tanggal);
                // The raw sample date is handed whole to Utils.getTwoDate2Format for display.
                tanggal.setText(Utils.getTwoDate2Format(sample.getDate()));

                TextView keterangan = ijintidakmasuk.findViewById(R.id.keterangan);
                keterangan.setText(sample.getNote());

                itemlinear.addView(ijintidakmasuk);
            }
        }
        // The schedule appears only when no leave entry was shown, and only for the "shift" work
        // type. getMeasure() and its shift type must therefore not be null.
        if (sample == null || sample.getId().equalsIgnoreCase("")) {
            if (record.getMeasure().getShiftType().equalsIgnoreCase("shift")) {
                View jadwalshift = inflater.inflate(R.layout.portal_pegawai_item_jadwalshift, itemlinear,
                        false);

                // The section is attached before it is filled. Entries added to its inner
                // container later still show, because the views are shared.
                itemlinear.addView(jadwalshift);

                LinearLayout shifthariinilinear = jadwalshift.findViewById(R.id.llshifthariini);

                TextView aturshift = jadwalshift.findViewById(R.id.aturshift);
                // The shift editor receives this record's parcels and employee id, captured from
                // the final record for this position.
                aturshift.setOnClickListener(new _OnClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        Intent intent = new Intent(v.getContext(), AturShift.class);
                        // Works only when getParcels() returns an ArrayList whose elements are
                        // Parcelable; any other list type fails the cast at click time.
                        intent.putParcelableArrayListExtra("datashift", (ArrayList<? extends Parcelable>) record.getParcels());
                        intent.putExtra("idpegawai", record.getMeasure().getEmployeeId());

                        // Request code 100 identifies this launch when the result comes back to
                        // the host activity.
                        Utils._startActivityForResult(activity, intent, 100);

                    }
                });

                // Parcels not flagged "y" are skipped without leaving a gap or a divider.
                int sizeshift = record.getParcels().size();
                for (int i = 0; i < sizeshift; i++) {
                    // Only parcels whose scheduled flag is "y" are listed.
                    if (record.getParcels().get(i).getScheduled().equalsIgnoreCase("y")) {
                        // Thin divider between consecutive shift entries
                        if (shifthariinilinear.getChildCount() > 1) {
                            // The count includes whatever the inflated container already holds
                            // plus earlier entries and dividers. With an empty container, the
                            // first two entries get no divider between them and every later entry
                            // is preceded by one. The divider is 1dp high with 4dp top and bottom
                            // margins at half opacity.
                            int margindp = (int) activity.getResources().getDimension(R.dimen.umum_4dp);

                            View view = new View(activity);
                            shifthariinilinear.addView(view);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) activity.getResources().getDimension(R.dimen.umum_1dp));
                            layoutParams.setMargins(0, margindp, 0, margindp);
                            view.setLayoutParams(layoutParams);
                            view.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorWhite1_opacity));
                            view.setAlpha((float) 0.5);
                            view.setPadding(margindp, margindp, margindp, margindp);
                        }
                        ParcelInfo shift = record.getParcels().get(i);

                        // With no parent, the inflated root's layout attributes are dropped, and
                        // the container gives the entry default layout params.
                        View view = inflater.inflate(R.layout.portal_pegawai_item_jadwalshift_item, null);
                        TextView namashift = view.findViewById(R.id.namashift);
                        TextView pulangmasuk = view.findViewById(R.id.waktumasuk);
                        TextView tvharilibur = view.findViewById(R.id.tvharilibur);
                        TableRow trnamashift = view.findViewById(R.id.trnamashift);
                        TableRow trmasukkeluar = view.findViewById(R.id.trmasukkeluar);
                        // A parcel with no id and empty shift name and times is shown as a
                        // day off.
                        if (record.getParcels().get(i).getId() == null && record.getParcels().get(i).getShiftName().equalsIgnoreCase("") && record.getParcels().get(i).getTimeIn().equalsIgnoreCase("") && record.getParcels().get(i).getTimeOut().equalsIgnoreCase("")) {
                            tvharilibur.setVisibility(View.VISIBLE);
                            trnamashift.setVisibility(View.GONE);
                            trmasukkeluar.setVisibility(View.GONE);
                        }
                        else {
                            // Both rows are set visible explicitly even though the entry was just
                            // inflated.
                            trnamashift.setVisibility(View.VISIBLE);
                            trmasukkeluar.setVisibility(View.VISIBLE);

                            namashift.setText(shift.getShiftName());
                            // Start and end times go through Utils.formatTime and are joined as
                            // "start - end".
                            pulangmasuk.setText(Utils.formatTime(shift.getTimeIn())+" - "+ Utils.formatTime(shift.getTimeOut()));
                        }

                        shifthariinilinear.addView(view);
                    }
                }
            }
        }

        // The history section is shown only when at least one report exists. getReports() must not
        // be null.
        if (record.getReports().size() > 0) {
            View riwayatkehadiranpegawai = inflater.inflate(R.layout.portal_pegawai_item_riwayatkehadiran,
                    itemlinear, false);

            itemlinear.addView(riwayatkehadiranpegawai);

            TableLayout tbjadwal = riwayatkehadiranpegawai.findViewById(R.id.tbjadwal);

            int sizekehadiran = record.getReports().size();
            for (int i = 0; i < sizekehadiran; i++) {
                // Each report gets its own entry view, added as a row of the tbjadwal table.
                View view = inflater.inflate(R.layout.portal_pegawai_item_riwayatkehadiran_item, null);

                ReportData report = record.getReports().get(i);

                final ImageView pegawaifoto = view.findViewById(R.id.pegawai_foto);

                // Any exception while reading settings or starting the load is caught and printed.
                // The entry is still filled in and added, just without a photo or click handler.
                try {
                    // Company id from the local settings provider is part of the photo URL
                    Cursor cursor = activity.getContentResolver().query(Uri.parse("content://com.galvinor.datacapture.provider/pengaturan"), null, null, null, null);

                    // Only the first settings row is read. With no rows, the photo keeps its
                    // layout default and has no click handler.
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToNext();

                        Pengaturan pengaturan = Pengaturan.fromCursor(cursor);

                        // The URL is built from the report's id and the company id. The
                        // thumbnail is loaded from url + "/_thumb", and the full url goes to
                        // PhotoView.
                        final String url = "https://restful.attendance.example/v321/logabsen/"+report.getId()+"/"+pengaturan.idperusahaan;

                        // Placeholder and error images are both nopic. The thumbnail is resized to
                        // thumbSize on each side, center-cropped, and loaded without a fade.
                        RequestCreator requestCreator =
                        picasso.load(url+"/_thumb");
                        requestCreator.placeholder(R.drawable.nopic);
                        requestCreator.noFade();
                        requestCreator.resize(thumbSize, thumbSize);
                        requestCreator.centerCrop();
                        requestCreator.error(R.drawable.nopic);
                        requestCreator.into(pegawaifoto);
                        // Opens the full-size image at the base URL, without "/_thumb", with the
                        // employee name passed as "nama".
                        pegawaifoto.setOnClickListener(new _OnClickListener() {
                            @Override
                            public void onSingleClick(View v) {
                                Intent intent = new Intent(v.getContext(), PhotoView.class);
                                Bundle b = new Bundle();
                                b.putString("nama", record.getMeasure().getEmployeeName());
                                b.putString("url", url);
                                intent.putExtras(b);
                                Utils._startActivity(activity, intent);
                            }
                        });
                    }

                    // Closed whether or not a row was found.
                    if (cursor != null) {
                        cursor.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                TextView masukkeluar = view.findViewById(R.id.masukkeluar);
                TextView nama_jam_kerja_shift = view.findViewById(R.id.nama_jam_kerja_shift);
                TextView mesinabsen = view.findViewById(R.id.mesinabsen);

                // "m" maps to the check-in label and "k" to the check-out label; any other value
                // leaves the text empty.
                masukkeluar.setText(report.getInOut().equalsIgnoreCase("m")?activity.getString(R.string.portalpegawai_label_presensimasuk):(report.getInOut().equalsIgnoreCase("k")?activity.getString(R.string.portalpegawai_label_presensikeluar):""));
                // The report time must fit the timestamp layout formatDate expects.
                nama_jam_kerja_shift.setText(formatDate(report.getTime()));
                // An empty machine hides the machine field.
                if (report.getMachine().equalsIgnoreCase(""))
                    mesinabsen.setVisibility(View.GONE);
                else {
                    mesinabsen.setVisibility(View.VISIBLE);
                    mesinabsen.setText(report.getMachine());
                }

                // Three statuses get distinct colors: "v" dark background with white text, "c"
                // yellow with black text, "na" red with white text. Any other status keeps the
                // colors from the entry layout.
                CardView cardView = view.findViewById(R.id.form);
                if (report.getStatus().equalsIgnoreCase("v")) {
                    cardView.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.colorBlack2_opacity));
                    masukkeluar.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite1));
                    nama_jam_kerja_shift.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite1));
                    mesinabsen.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite1));
                }
                else if (report.getStatus().equalsIgnoreCase("c")) {
                    cardView.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.colorYellow0));
                    masukkeluar.setTextColor(ContextCompat.getColor(activity, R.color.colorBlack1));
                    nama_jam_kerja_shift.setTextColor(ContextCompat.getColor(activity, R.color.colorBlack1));
                    mesinabsen.setTextColor(ContextCompat.getColor(activity, R.color.colorBlack1));
                }
                else if (report.getStatus().equalsIgnoreCase("na")) {
                    cardView.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.colorRed1));
                    masukkeluar.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite1));
                    nama_jam_kerja_shift.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite1));
                    mesinabsen.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite1));
                }
                // The 4dp corner radius is converted to pixels by Utils.dp2px before it is
                // applied.
                cardView.setRadius(Utils.dp2px(activity, 4));
                tbjadwal.addView(view);
            }
        }
        // The same view that was passed in is returned when it was reused, or the freshly inflated
        // one otherwise.
        return item;
    }
}
