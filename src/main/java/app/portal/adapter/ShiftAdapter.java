/*
 * Binds a list of ParcelInfo shift slots to rows of atur_shift_item. Each row shows either the
 * day-off label or the shift name with its in and out times, plus a checkbox that mirrors the
 * slot's scheduled flag. A tap flips that flag on the ParcelInfo object itself and redraws the
 * list, so whoever holds the same list sees the choice without a copy back.
 */
package app.portal.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import app.model.ParcelInfo;

import com.galvinor.datacapture.R;
import com.galvinor.datacapture.helper.Utils;

import java.util.List;

/**
 * AturShift's list: one row per shift slot. Tapping a row toggles the slot's chosen flag
 * (getScheduled() "y" or "n"), which SaveShiftTask reads. A slot with no id and empty name and
 * times is the day off.
 */
public class ShiftAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * The caller's list, kept by reference, so toggles change its elements in place.
     */
    private List<ParcelInfo> shifts;

    public ShiftAdapter(Activity activity, List<ParcelInfo> shifts) {
        this.activity = activity;
        this.shifts = shifts;
    }

    @Override
    public int getCount() {
        return shifts.size();
    }

    @Override
    public Object getItem(int position) {
        return shifts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Rows are recycled, and every view state below is set again, so nothing carries over from
        // the slot a row showed before.
        if (row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.atur_shift_item, parent, false);
        }
        final ParcelInfo shift = shifts.get(position);

        TextView namashift = row.findViewById(R.id.namashift);
        TextView waktumasuk = row.findViewById(R.id.waktumasuk);
        TextView tvharilibur = row.findViewById(R.id.tvharilibur);
        CheckBox pilih = row.findViewById(R.id.pilih);

        // All three text fields must be non-null here, since each is compared through a method
        // call on it.
        boolean dayOff = shift.getId() == null && shift.getShiftName().equalsIgnoreCase("")
                && shift.getTimeIn().equalsIgnoreCase("") && shift.getTimeOut().equalsIgnoreCase("");
        tvharilibur.setVisibility(dayOff ? View.VISIBLE : View.GONE);
        namashift.setVisibility(dayOff ? View.GONE : View.VISIBLE);
        waktumasuk.setVisibility(dayOff ? View.GONE : View.VISIBLE);
        if (!dayOff) {
            namashift.setText(shift.getShiftName());
            waktumasuk.setText(Utils.formatTime(shift.getTimeIn()) + " - " + Utils.formatTime(shift.getTimeOut()));
        }
        // Checked only for "y" in any case; "n", "" or anything else shows unchecked.
        pilih.setChecked(shift.getScheduled().equalsIgnoreCase("y"));

        // Set again on every bind, so a recycled row toggles the slot it shows now.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any value other than "y" becomes "y": "n" or "" flips to chosen, and "Y" flips
                // to "n".
                shift.setScheduled(shift.getScheduled().equalsIgnoreCase("y") ? "n" : "y");
                notifyDataSetChanged();
            }
        });
        return row;
    }
}
