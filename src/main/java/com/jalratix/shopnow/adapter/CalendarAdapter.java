/*
 * Shows a list of JSON day objects as styled day circles and hands a tapped day to the hosting
 * ScheduleMealActivity. Each bind picks a background and text colour from the day's flags, tested
 * in priority order: past, holiday, subscribed, then plain. The adapter keeps the caller's list by
 * reference, and setItems swaps it out and redraws. One RecyclerViewAnimator is shared by view
 * creation and binding. A tap calls the activity and then rebinds every row.
 */
package com.jalratix.shopnow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.ScheduleMealActivity;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.RecyclerViewAnimator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

public class CalendarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts empty but is replaced by the constructor; the field points at the caller's list
     * rather than a copy.
     */
    private List<JSONObject> items = new ArrayList<>();
    private RecyclerViewAnimator itemHelper;
    private Context context;

    public CalendarAdapter(RecyclerView recyclerView, Context context, List<JSONObject> items) {
        this.context = context;
        this.items = items;
        itemHelper = new RecyclerViewAnimator(recyclerView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof CalendarViewHolder) {
            CalendarViewHolder viewHolder = (CalendarViewHolder) holder;
            // The holder keeps the bound object so its click listener can pass exactly this day
            // on.
            viewHolder.item = items.get(position);
            DebugLogger.log("jsonObject", viewHolder.item.toString());
            try {
                // getString also turns a numeric day into text. Every key below is guarded by
                // has(), so a missing flag is read as not set.
                viewHolder.dayText.setText(viewHolder.item.getString("day") + "");
                // Day style: past (used or not), holiday, subscribed, or free
                if (viewHolder.item.has("IsPassedDate") && viewHolder.item.getBoolean("IsPassedDate")) {
                    // Only past days reach here: a used day gets a red fill, an unused one a black
                    // fill, and both get white text.
                    if (viewHolder.item.has("IsUtilizedDate") && viewHolder.item.getBoolean("IsUtilizedDate")) {
                        viewHolder.dayText.setBackgroundResource(R.drawable.red_circle);
                        viewHolder.dayText.setTextColor(context.getResources().getColor(R.color.white));
                    } else {
                        viewHolder.dayText.setBackgroundResource(R.drawable.circle_black);
                        viewHolder.dayText.setTextColor(context.getResources().getColor(R.color.white));
                    }
                } else if ((viewHolder.item.has("helperDate") && viewHolder.item.getBoolean("helperDate")) || (viewHolder.item.has("IsHoliday") && viewHolder.item.getBoolean("IsHoliday"))) {
                    // Reached only for days that are not past, so a past holiday still shows as a
                    // past day.
                    viewHolder.dayText.setBackgroundResource(R.drawable.red_stoke_circle);
                    viewHolder.dayText.setTextColor(context.getResources().getColor(R.color.red0));
                } else if (viewHolder.item.has("IsSubscriptionDate") && viewHolder.item.getBoolean("IsSubscriptionDate")) {
                    // For example, {"day":5,"IsPassedDate":false,"IsSubscriptionDate":true} falls
                    // through to here and gets a green circle with white text.
                    viewHolder.dayText.setBackgroundResource(R.drawable.green_circle);
                    viewHolder.dayText.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    viewHolder.dayText.setBackgroundResource(R.drawable.circle_transparent_bg_green_stroke);
                    viewHolder.dayText.setTextColor(context.getResources().getColor(R.color.green2));
                }
                // The position is handed to the shared animator each time a row is bound.
                itemHelper.animateIfNewPosition(holder.itemView, position);
            } catch (JSONException e) {
                // getBoolean throws on a value it cannot read as a boolean, which leaves this row
                // with whatever style its recycled view had before.
                e.printStackTrace();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.calender_item, parent, false);
        // The animator is given the freshly inflated view before any data is bound to it.
        itemHelper.animateNewItem(view);
        return new CalendarViewHolder(view);
    }

    public void setItems(List<JSONObject> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Uses the expandable-list library's GroupViewHolder as its base; item is null until the first
     * bind.
     */
    private class CalendarViewHolder extends GroupViewHolder {
        TextView dayText;
        JSONObject item;
        CalendarViewHolder(View view) {
            super(view);
            dayText = (TextView) view.findViewById(R.id.day_tv);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap does nothing unless the adapter was built with a ScheduleMealActivity
                    // as its context.
                    if (context instanceof ScheduleMealActivity) {
                        ((ScheduleMealActivity) context).updateDate(item);
                        // Every row is rebound after the activity handles the day, so all circles
                        // are restyled from their current flags.
                        CalendarAdapter.this.notifyDataSetChanged();
                    }
                }
            });
        }
    }
}
