/*
 * Shows one week as seven day cells under a header with the month and year and previous/next
 * buttons. weekStart holds midnight of the shown week's Monday, and selected holds the chosen day.
 * The header buttons move weekStart by seven days, and a cell tap sets selected to weekStart plus
 * the cell's position. After each change refresh rewrites the labels and highlight. A selection
 * survives week changes but is highlighted only while its week is shown.
 */
package com.galvinor.datacapture.inheriten;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvinor.datacapture.helper.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A week strip: a header with the month and previous/next week buttons, and one cell per day,
 * Monday to Sunday. Today starts selected; tapping a day selects it and calls the listener with
 * the cell and its position (0 = Monday).
 */
public class WeekCalendar extends LinearLayout {

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }

    private static final int SELECTED_COLOR = 0xFF3C8DBC;

    private OnItemClickLitener listener;
    private final Calendar weekStart = Calendar.getInstance();
    /**
     * Starts at construction time including time of day; refresh compares only year and day of
     * year.
     */
    private final Calendar selected = Calendar.getInstance();
    private TextView title;
    /**
     * Index 0 is Monday through index 6 for Sunday, matching the offsets added to weekStart.
     */
    private final TextView[] cells = new TextView[7];

    public WeekCalendar(Context context) {
        this(context, null);
    }

    public WeekCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView prev = headerButton(context, "<", -7);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        TextView next = headerButton(context, ">", 7);
        header.addView(prev);
        // Zero width with weight 1 makes the title take all the space between the two buttons.
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(next);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout days = new LinearLayout(context);
        for (int i = 0; i < 7; i++) {
            final int position = i;
            TextView cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            int pad = (int) (8 * getResources().getDisplayMetrics().density);
            cell.setPadding(0, pad, 0, pad);
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copying weekStart first means the tap picks the day in the week currently
                    // shown, at midnight.
                    selected.setTimeInMillis(weekStart.getTimeInMillis());
                    selected.add(Calendar.DAY_OF_MONTH, position);
                    refresh();
                    // refresh runs first, so the listener already sees the new highlight and
                    // getTheDayOfSelected returns the tapped day.
                    if (listener != null) listener.onItemClick(v, position);
                }
            });
            cells[i] = cell;
            days.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(days, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Example for the shift below: a Wednesday (4) goes back (4+5)%7 = 2 days, a Sunday (1)
        // goes back 6, and a Monday goes back 0.
        weekStart.set(Calendar.HOUR_OF_DAY, 0);
        weekStart.set(Calendar.MINUTE, 0);
        weekStart.set(Calendar.SECOND, 0);
        weekStart.set(Calendar.MILLISECOND, 0);
        // Calendar.MONDAY is 2, SUNDAY is 1: days back to this week's Monday.
        weekStart.add(Calendar.DAY_OF_MONTH, -((weekStart.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        refresh();
    }

    /**
     * days is the offset applied to weekStart per tap, here -7 or 7.
     */
    private TextView headerButton(Context context, String text, final int days) {
        TextView button = new TextView(context);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        button.setPadding(pad, pad / 2, pad, pad / 2);
        button.setText(text);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding to DAY_OF_MONTH rolls over month and year ends, so a Monday 29th moves
                // into the next month.
                weekStart.add(Calendar.DAY_OF_MONTH, days);
                refresh();
            }
        });
        return button;
    }

    private void refresh() {
        // Calendar months are zero-based, so one is added before the lookup.
        title.setText(Utils.getBulan(getContext(), weekStart.get(Calendar.MONTH) + 1) + " " + weekStart.get(Calendar.YEAR));
        // The clone is walked forward one day per cell, so weekStart stays on Monday.
        Calendar day = (Calendar) weekStart.clone();
        for (int i = 0; i < 7; i++) {
            String name = Utils.getHari(getContext(), day.get(Calendar.DAY_OF_WEEK));
            // Math.min keeps substring in range when a day name is shorter than three characters.
            cells[i].setText(name.substring(0, Math.min(3, name.length())) + "\n" + day.get(Calendar.DAY_OF_MONTH));
            boolean isSelected = day.get(Calendar.YEAR) == selected.get(Calendar.YEAR)
                    && day.get(Calendar.DAY_OF_YEAR) == selected.get(Calendar.DAY_OF_YEAR);
            cells[i].setBackgroundColor(isSelected ? SELECTED_COLOR : Color.TRANSPARENT);
            // Unselected cells reuse the title's colours so they match the header text.
            cells[i].setTextColor(isSelected ? ColorStateList.valueOf(Color.WHITE) : title.getTextColors());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    public void setOnItemClickLitener(OnItemClickLitener listener) {
        this.listener = listener;
    }

    /** The selected day as "yyyy-MM-dd". */
    public String getTheDayOfSelected() {
        // A fixed Locale.US keeps the output independent of the device's locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(selected.getTime());
    }
}
