/*
 * Handles the list positions that hold a WeeklySummary: it claims them by type, inflates the
 * summary row, and fills its single text view.
 */
package com.melvato.movecoachlib.ui.calendar;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.WeeklySummary;
import com.melvato.movecoachlib.util.AdapterDelegate;

import java.util.List;

/**
 * The row after each Sunday with the week's totals.
 */
public class WeeklySummaryAdapterDelegate implements AdapterDelegate<List<CalendarItem>> {

    @Override
    public boolean isForViewType(List<CalendarItem> items, int position) {
        // The delegate is chosen by runtime type, so each position goes to whichever delegate's
        // type matches.
        return items.get(position) instanceof WeeklySummary;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The holder is an empty anonymous one that keeps no fields, so binding looks the text
        // view up each time.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_calendar_row_weekly_summary, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(List<CalendarItem> items, int position, RecyclerView.ViewHolder holder) {
        ((TextView) holder.itemView.findViewById(R.id.summary_text))
                .setText(((WeeklySummary) items.get(position)).weeklyStatsDescription);
    }
}
