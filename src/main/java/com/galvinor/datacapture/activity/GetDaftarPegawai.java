/*
 * Lists every daftarpegawai provider row sorted by nama case-insensitively, filters it by nama or
 * pin through the toolbar search, and closes itself 20 seconds after opening. Tapping a row picks
 * the next activity from the "task" and "masukkeluar" extras. That is Enrollment, PortalPegawai,
 * or, after checking facesamplepegawairandom rows, isLokasiSesuai and alasanmasukkeluar rows, one
 * of ProfilPegawai, Identification, LokasiSalah or LokasiSalahTidakBolehAbsenDiLuarArea. The
 * static adapter reaches the activity through the static extras, context, snackbar and timer
 * fields set in onCreate. The chosen activity gets the same extras Bundle plus nama and idpegawai,
 * and the list then finishes.
 */
package com.galvinor.datacapture.activity;

import android.support.v4.view.MenuItemCompat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.db.dao.DaftarPegawai;
import com.galvinor.datacapture.db.dao.Pengaturan;
import com.galvinor.datacapture.face._Face;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._AppCompatActivity;
import com.galvinor.datacapture.inheriten._OnClickListener;

import java.util.ArrayList;
import java.util.List;

public class GetDaftarPegawai extends _AppCompatActivity implements SearchView.OnQueryTextListener {

    private static Snackbar snackbar;
    /**
     * Shared with the static adapter and changed in place by its click handler, so every key it
     * adds goes to the next activity.
     */
    private static Bundle extras;
    private static CountDownTimer timer;
    /**
     * Set to the newest instance in onCreate; the adapter uses it to query providers, start
     * activities and finish the list.
     */
    private static Context context;
    GetDaftarPegawai.PegawaiAdapter adapter;
    List<DaftarPegawai> pegawaiList;

    private static void cancelTimer() {
        if (timer != null)
            timer.cancel();
    }

    private void startTimeout() {
        cancelTimer();
        // The interval equals the total, so onTick does no work and only onFinish matters. It is
        // started only from onCreate, so typing in the search does not extend it.
        timer = new CountDownTimer(20000, 20000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Utils.playDelay(R.raw.proses_dibatalkan);
                onToolbarBack();
            }
        }.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.getdaftarpegawai);
        // Built once and shown when a tapped row has no facesamplepegawairandom rows.
        snackbar = Snackbar.make(findViewById(R.id.relativeLayoutRoot), getResources().getString(R.string.getid_sample_tidak_ditemukan), Snackbar.LENGTH_SHORT);

        prepareToolbar(getResources().getString(R.string.activity_daftarpegawai));
        setIconVisibility(View.VISIBLE);

        Utils.play(R.raw.menampilkan_daftar_pegawai);

        extras = getIntent().getExtras();
        context = this;

        RecyclerView recyclerView = findViewById(R.id.list_pegawai);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        pegawaiList = new ArrayList<>();

        DaftarPegawai daftarPegawai;
        int rows=0;
        // rows keeps the unfiltered count for the total shown below. With a null cursor the list
        // stays empty and the total is 0.
        Cursor res = getContentResolver().query(Uri.parse("content://com.galvinor.datacapture.provider/daftarpegawai"), null, null, null, "nama COLLATE NOCASE ASC");
        if ( res != null ) {
            rows = res.getCount();
            while (res.moveToNext()) {
                daftarPegawai = DaftarPegawai.fromCursor(res);
                pegawaiList.add(daftarPegawai);
            }
            res.close();
        }

        startTimeout();
        adapter = new GetDaftarPegawai.PegawaiAdapter(pegawaiList);
        recyclerView.setAdapter(adapter);
        Snackbar.make(recyclerView, getString(R.string.total_pegawai)+ " " + String.valueOf(rows) + " " + getString(R.string.orang), Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Prepared again on each invalidation, so the items of the last time go first.
        menu.clear();
        menuInflater.inflate(R.menu.menu_pencarian_add, menu);
        // Both text changes and submits filter the list through this activity.
        SearchView sv = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_pencarian));
        if (sv != null) {
            EditText searchPlate = sv.findViewById(R.id.search_src_text);
            searchPlate.setHintTextColor(getResources().getColor(R.color.colorWhite1));

            sv.setQueryHint(getResources().getString(R.string.masukkan_nama_pin));
            sv.setOnQueryTextListener(this);
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        adapter.getFilter().filter(s);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        adapter.getFilter().filter(s);
        return true;
    }

    @Override
    protected void onToolbarBack() {
        // Both the toolbar back button and the timeout end here.
        super.onToolbarBack();
        cancelTimer();
        Utils.playDelay(R.raw.proses_dibatalkan);
        Utils._finish(this);
    }

    /**
     * Static, so it reaches the activity only through its static fields. items keeps the full
     * list, while filteredItems is what gets shown and counted.
     */
    static public class PegawaiAdapter extends RecyclerView.Adapter<GetDaftarPegawai.PegawaiAdapter.PegawaiViewHolder> implements Filterable {

        List<DaftarPegawai> items;
        List<DaftarPegawai> filteredItems;
        private Context context;

        PegawaiAdapter(List<DaftarPegawai> items) {
            this.items = items;
            // Both start as the same list, so every row shows before any search.
            this.filteredItems = items;
        }

        @Override
        public void onBindViewHolder(final GetDaftarPegawai.PegawaiAdapter.PegawaiViewHolder holder, int position) {

            final int pos = holder.getAdapterPosition();

            Bitmap bitmap = null;
            // A photo is loaded only when filename is non-empty, from the folder
            // Utils.getFaceSamplePath returns for the id.
            if (! filteredItems.get(pos).filename.equalsIgnoreCase("") ) {
                String fileName = Utils.getFaceSamplePath(filteredItems.get(pos).id, false) + "/" + filteredItems.get(pos).filename;
                bitmap = Utils.getFaceSample( context, fileName );
                if (bitmap != null)
                    holder.photo.setImageBitmap(bitmap);
            }

            // Setting the default picture whenever no bitmap loaded keeps a recycled holder from
            // showing an earlier row's photo. The getDrawable overload taking a theme exists only
            // from Lollipop.
            if (bitmap == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.photo.setImageDrawable(context.getResources().getDrawable(R.drawable.nopic, context.getTheme()));
                } else {
                    holder.photo.setImageDrawable(context.getResources().getDrawable(R.drawable.nopic));
                }
            }

            holder.pin.setText(filteredItems.get(pos).pin);
            holder.name.setText(filteredItems.get(pos).nama);

            holder.root.setOnClickListener(new _OnClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Read again at click time, because filtering may have moved the row since it
                    // was bound.
                    int pos = holder.getAdapterPosition();
                    try {
                        Intent intent = null;
                        // Any other task value leaves intent null, so nothing starts.
                        if (extras.getInt("task") == _Face.TASK_ENROLLMENT) {
                            intent = new Intent(GetDaftarPegawai.context, Enrollment.class);
                        } else if (extras.getInt("task") == _Face.TASK_IDENTIFICATION) {
                            if ("portalpegawai".equalsIgnoreCase(extras.getString("masukkeluar"))) {
                                intent = new Intent(GetDaftarPegawai.context, PortalPegawai.class);
                                intent.putExtra("idpegawai", filteredItems.get(pos).id);
                            } else {
                                // At least one facesamplepegawairandom row for the id is required;
                                // without one a sound plays, the snackbar shows and intent stays
                                // null.
                                Cursor res = GetDaftarPegawai.context.getContentResolver().query(Uri.parse("content://com.galvinor.datacapture.provider/facesamplepegawairandom/" + String.valueOf(filteredItems.get(pos).id)), null, null, null, null);
                                if (res != null && res.getCount() > 0) {
                                    boolean lokasi_sesuai = Utils.isLokasiSesuai(GetDaftarPegawai.context, filteredItems.get(pos).id);
                                    if (lokasi_sesuai) {
                                        extras.putString("konfirmasi", "");
                                        // Matches alasanmasukkeluar rows whose tampilsaat contains
                                        // masukkeluar, ignoring case; for "Masuk" the pattern is
                                        // "%masuk%". Any match opens ProfilPegawai; otherwise
                                        // Identification opens with idalasanmasukkeluar 0 and an
                                        // empty alasanmasukkeluar.
                                        Cursor alasanCursor = GetDaftarPegawai.context.getContentResolver().query(Uri.parse("content://com.galvinor.datacapture.provider/alasanmasukkeluar"), null, " lower(tampilsaat) LIKE ? ", new String[]{"%" + extras.getString("masukkeluar").toLowerCase() + "%"}, null);
                                        if (alasanCursor != null && alasanCursor.getCount() > 0) {
                                            intent = new Intent(GetDaftarPegawai.context, ProfilPegawai.class);
                                            alasanCursor.close();
                                        } else {
                                            intent = new Intent(GetDaftarPegawai.context, Identification.class);
                                            extras.putInt("idalasanmasukkeluar", 0);
                                            extras.putString("alasanmasukkeluar", "");
                                            if (alasanCursor != null) alasanCursor.close();
                                        }
                                    } else {
                                        // LokasiSalah is the default. It is replaced only when the
                                        // first pengaturan row has
                                        // gps_perbolehkan_absen_diluar_area equal to "t"; an
                                        // exception while reading keeps the default.
                                        intent = new Intent(GetDaftarPegawai.context, LokasiSalah.class);
                                        try {
                                            Cursor cursor = GetDaftarPegawai.context.getContentResolver().query(Uri.parse("content://com.galvinor.datacapture.provider/pengaturan"), null, null, null, null);
                                            if (cursor != null) {
                                                if (cursor.getCount() > 0) {
                                                    cursor.moveToNext();
                                                    Pengaturan pengaturan = Pengaturan.fromCursor(cursor);
                                                    if (pengaturan.gps_perbolehkan_absen_diluar_area.equalsIgnoreCase("t"))
                                                        intent = new Intent(GetDaftarPegawai.context, LokasiSalahTidakBolehAbsenDiLuarArea.class);
                                                }
                                            }
                                            if (cursor != null)
                                                cursor.close();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Set for both isLokasiSesuai outcomes, but not when the
                                    // sample rows are missing.
                                    extras.putString("waktu", Utils.getWaktu());
                                } else {
                                    Utils.play(R.raw.maaf_sampel_wajah_tidak_ditemukan);
                                    snackbar.show();
                                }

                                if (res != null)
                                    res.close();
                            }
                        }

                        // The timer is cancelled only when leaving for another activity, so a tap
                        // that starts nothing keeps the timeout running.
                        if (intent != null) {
                            cancelTimer();
                            extras.putString("nama", filteredItems.get(pos).nama);
                            extras.putInt("idpegawai", filteredItems.get(pos).id);
                            intent.putExtras(extras);
                            Utils._startActivity(GetDaftarPegawai.context, intent);
                            Utils._finish((Activity) GetDaftarPegawai.context);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public GetDaftarPegawai.PegawaiAdapter.PegawaiViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.daftar_pegawai_item, viewGroup, false);
            // Kept for onBindViewHolder, which only binds holders created here, so it is set
            // before use.
            context = viewGroup.getContext();
            return new GetDaftarPegawai.PegawaiAdapter.PegawaiViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return filteredItems.size();
        }

        @Override
        public Filter getFilter() {
            // One filter, so that a newer query cancels an older one still waiting.
            return filter;
        }

        private final Filter filter = new GetDaftarPegawai.PegawaiAdapter.PegawaiFilter();

        static public class PegawaiViewHolder extends RecyclerView.ViewHolder {

            ImageView photo;
            TextView pin;
            TextView name;
            View root;

            PegawaiViewHolder(View v) {
                super(v);
                photo = v.findViewById(R.id.foto);
                pin = v.findViewById(R.id.pin);
                name = v.findViewById(R.id.nama);
                root = v;
            }
        }

        private class PegawaiFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                List<DaftarPegawai> filteredList = new ArrayList<DaftarPegawai>();
                FilterResults results = new FilterResults();
                // Runs on a worker thread against the full items list, so a shorter query widens
                // the results again. An empty query keeps every row because contains("") is true;
                // query "12" keeps a row whose pin is "0123".
                String filterString = constraint.toString().toLowerCase();

                for (DaftarPegawai item : items) {
                    if (item.getNama().toLowerCase().contains(filterString) || item.getPin().toLowerCase().contains(filterString)) {
                        filteredList.add(item);
                    }
                }

                results.count = filteredList.size();
                results.values = filteredList;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swaps the shown list on the main thread and redraws; items is left as it was.
                filteredItems = (List<DaftarPegawai>) results.values;
                notifyDataSetChanged();
            }

        }
    }
}
