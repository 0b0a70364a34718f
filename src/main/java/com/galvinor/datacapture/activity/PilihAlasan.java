/*
 * Presents a grid of reasons read from the content provider, filtered by the "masukkeluar" extra,
 * and hands the chosen reason back to the caller through setResult. Touches on the grid go through
 * ItemClickTouchListener, which restarts a ten-second CountDownTimer and turns a tap into
 * onItemClick. Choosing a reason returns its id, its text and status 1, then finishes. If the
 * timer runs out, a sound plays and status 0 is returned. Both outcomes use RESULT_OK, so callers
 * must tell them apart by "status". The timer is cancelled on back and in onDestroy so it cannot
 * fire after the screen closes.
 */
package com.galvinor.datacapture.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.db.dao.AlasanMasukKeluar;
import com.galvinor.datacapture.helper.App;
import com.galvinor.datacapture.helper.Utils;
import com.galvinor.datacapture.inheriten._AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class PilihAlasan extends _AppCompatActivity {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    /**
     * An inner class rather than a static one, so it can call the activity's startTimeout on each
     * touch.
     */
    public class ItemClickTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private ItemClickListener listener;

        public ItemClickTouchListener(Context context, final RecyclerView recyclerView, final ItemClickListener clickListener) {
            listener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true here makes gestureDetector.onTouchEvent report true on the
                    // ACTION_UP of a tap. Down and move events report false, so one tap yields one
                    // click.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // The long-pressed child is found from the press coordinates; this screen's
                    // long-click handler does nothing.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onItemLongClick(child, recyclerView.getChildLayoutPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
            // Any touch restarts the inactivity timeout
            startTimeout();
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            // The detector is fed only while a child is under the touch, so touches on empty space
            // or padding never produce a click.
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(child, recyclerView.getChildLayoutPosition(child));
            }
            // Returning false never intercepts, so the RecyclerView keeps handling scrolling and
            // this listener's onTouchEvent is not called.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    public class AlasanAdapter extends RecyclerView.Adapter<AlasanAdapter.AlasanViewHolder> {
        List<AlasanMasukKeluar> items;

        AlasanAdapter(List<AlasanMasukKeluar> items) {
            this.items = items;
        }

        @Override
        public void onBindViewHolder(AlasanViewHolder holder, int position) {
            holder.label.setText(items.get(position).alasan);
            // The icon column holds a drawable resource name resolved at run time. An unknown name
            // gives 0, and the holder then keeps whatever image it already showed.
            int resId = getResources().getIdentifier(items.get(position).icon, "drawable", getPackageName());
            if (resId != 0) {
                Drawable image = getResources().getDrawable(resId);
                holder.icon.setImageDrawable(image);
            }
        }

        @Override
        public AlasanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.daftar_alasan_item, parent, false);
            return new AlasanViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class AlasanViewHolder extends RecyclerView.ViewHolder {
            TextView label;
            ImageView icon;

            AlasanViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.icon);
                label = itemView.findViewById(R.id.alasan);
            }
        }
    }

    /**
     * Cleared on the first tap so a second tap before the activity closes cannot overwrite the
     * result; reset in onResume.
     */
    private boolean canSelect;
    private CountDownTimer timeoutTimer;

    private void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
    }

    // Cancels the selection with status 0 when nothing is chosen within ten seconds
    private void startTimeout() {
        cancelTimeout();
        // 10000 ms in total with ticks every 1000 ms. onTick is empty, so only onFinish has an
        // effect.
        timeoutTimer = new CountDownTimer(10000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Utils.playDelay(R.raw.proses_dibatalkan);

                Intent returnIntent = new Intent();
                returnIntent.putExtra("status", 0);
                // RESULT_OK is set even on timeout; status 0 is what marks the cancellation.
                setResult(Activity.RESULT_OK, returnIntent);
                // onToolbarBack cancels the timer, which has already finished, and closes the
                // screen.
                onToolbarBack();
            }
        }.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daftar_alasan);

        canSelect = true;
        prepareToolbar(getResources().getString(R.string.activity_daftaralasan));

        Bundle bundle = getIntent().getExtras();

        // "m" shows a green badge and "k" a red one, compared without regard to case; any other
        // value shows no badge.
        if ("m".equalsIgnoreCase(bundle.getString("masukkeluar"))) {
            setToolbarBadge(getResources().getColor(R.color.colorGreen), getResources().getString(R.string.identification_absen_masuk));
        } else if ("k".equalsIgnoreCase(bundle.getString("masukkeluar"))) {
            setToolbarBadge(getResources().getColor(R.color.colorRed), getResources().getString(R.string.identification_absen_keluar));
        }

        ImageView bgFaceImage = findViewById(R.id.bgface);
        // The static blurredBitmap field of ProfilPegawai becomes the background, so whatever it
        // holds at this moment is shown.
        bgFaceImage.setImageBitmap(ProfilPegawai.blurredBitmap);

        final RecyclerView rv = findViewById(R.id.rv);
        final List<AlasanMasukKeluar> alasanList = new ArrayList<>();

        // Matches rows whose tampilsaat contains the extra as a substring, ignoring case; for
        // example, "m" matches both "m" and "mk". The extra must be present, because toLowerCase
        // is called on it.
        String where =
                " lower(tampilsaat) LIKE '%"+bundle.getString("masukkeluar").toLowerCase()+"%' ";

        // Sorted by urutan ascending, which is the order the grid shows.
        Cursor cursor = getContentResolver().query(Uri.parse("content://com.galvinor.datacapture.provider/alasanmasukkeluar"), null,
                where, null, "urutan ASC");
        if (cursor != null) {
            // A single row gets one column with padding of one fifth of the screen width on each
            // side; for example, a width of 1080 gives 216 per side. Any other count gets two
            // columns.
            if (cursor.getCount() == 1) {
                rv.setLayoutManager(new GridLayoutManager(this, 1));
                rv.setPadding(App.SCREEN_WIDTH/5, 0, App.SCREEN_WIDTH/5, 0);
            } else {
                rv.setLayoutManager(new GridLayoutManager(this, 2));
            }

            while(cursor.moveToNext()) {
                AlasanMasukKeluar alasan = AlasanMasukKeluar.fromCursor(cursor);
                alasanList.add(alasan);
            }
            cursor.close();
        }

        AlasanAdapter alasanAdapter = new AlasanAdapter(alasanList);
        rv.setAdapter(alasanAdapter);

        Utils.play(R.raw.memilih_alasan);

        // The touch listener maps grid positions to alasanList, which stays in the same order as
        // the adapter's list.
        rv.addOnItemTouchListener(new ItemClickTouchListener(getApplicationContext(), rv, new ItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                if (canSelect) {
                    // Cleared before finishing so a tap that arrives while the activity is closing
                    // is ignored.
                    canSelect = false;
                    AlasanMasukKeluar alasan = alasanList.get(position);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("id", alasan.id);
                    returnIntent.putExtra("alasan", alasan.alasan);
                    returnIntent.putExtra("status", 1);
                    setResult(Activity.RESULT_OK, returnIntent);

                    Utils._finish(PilihAlasan.this);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        // The first timeout starts only after the list and touch handling are ready; each later
        // touch restarts it.
        startTimeout();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending timer so onFinish cannot set a result or finish an activity that is
        // already destroyed.
        cancelTimeout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables selection when the screen returns to the foreground.
        canSelect = true;
    }

    @Override
    protected void onToolbarBack() {
        // Unlike the other screens' versions, this one does not call super; it only stops the
        // timer and then closes.
        cancelTimeout();
        Utils._finish(this);
    }

}
