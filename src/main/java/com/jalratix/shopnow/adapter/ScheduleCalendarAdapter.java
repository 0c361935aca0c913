/*
 * Renders calendar days, each a JSON object, and classes every day as passed, holiday, selected or
 * available from its boolean flags. onBindViewHolder sets the date label, the status text and
 * colour, and a selection icon. The icon's look depends on the day's state and on whether any of
 * the day's Items are marked Selected. Taps go to the hosting PhilipinesScheduleMealActivity: a
 * row tap calls toggleDate, and an icon tap opens the food preference dialog for selectable
 * subscription days. Both taps then rebind the whole list. updateItems swaps in a new list and
 * redraws.
 */
package com.jalratix.shopnow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.PhilipinesScheduleMealActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.RecyclerViewAnimator;

import java.util.ArrayList;
import java.util.List;

import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleCalendarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<JSONObject> mItems = new ArrayList<>();
    private RecyclerViewAnimator itemHelper;


    public ScheduleCalendarAdapter(RecyclerView recyclerView, Context context, List<JSONObject> items) {
        this.context = context;
        this.mItems = items;
        itemHelper = new RecyclerViewAnimator(recyclerView);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CalendarDayViewHolder) {
            CalendarDayViewHolder h = (CalendarDayViewHolder) holder;

            h.item = mItems.get(position);
            h.position = position;
            DebugLogger.log("jsonObject", h.item.toString());
            try {
                // These reads change nothing on screen, but each throws JSONException when its
                // value is not a boolean. helperDate is read without a has check, so it must be
                // present. Either failure ends binding for this row before any view is set.
                if (h.item.has("IsSubscriptionDate")) {
                    h.item.getBoolean("IsSubscriptionDate");
                }
                h.item.getBoolean("helperDate");

                if (h.item.has("IsHoliday")) {
                    h.item.getBoolean("IsHoliday");
                }

                if (h.item.has("IsPassedDate")) {
                    h.item.getBoolean("IsPassedDate");
                }

                // Shows the first three letters of Month in upper case, a line break, then day: a
                // Month of "abcde" with day "7" shows "ABC" over "7". Month needs at least three
                // characters or substring throws an exception that is not caught here.
                h.dateText.setText(h.item.getString("Month").substring(0, 3).toUpperCase() + '\n' + h.item.getString("day"));

                // Priority runs passed date, then helper day or holiday, then subscription day,
                // then available, so a passed holiday shows as passed. Only the subscription
                // branch makes the selection icon visible.
                if (h.item.has("IsPassedDate") && h.item.getBoolean("IsPassedDate")) {
                    if (h.item.has("IsUtilizedDate") && h.item.getBoolean("IsUtilizedDate")) {
                        h.statusText.setText("Already used!");
                        h.statusImage.setBackgroundResource(R.color.red2);
                        h.status1Text.setText("");
                        h.status1Text.setTextColor(context.getResources().getColor(R.color.gray_3));
                    } else {
                        h.statusText.setText("Passed date!");
                        h.statusImage.setBackgroundResource(R.color.red2);
                        h.status1Text.setText("");
                        h.status1Text.setTextColor(context.getResources().getColor(R.color.gray_3));
                    }
                    h.selectStatusImage.setVisibility(View.INVISIBLE);
                } else if ((h.item.has("helperDate") && h.item.getBoolean("helperDate")) || (h.item.has("IsHoliday") && h.item.getBoolean("IsHoliday"))) {
                    h.statusImage.setBackgroundResource(R.color.red2);
                    h.statusText.setText("Holiday!");
                    h.selectStatusImage.setVisibility(View.INVISIBLE);
                    h.status1Text.setText("Not Service!");
                    h.status1Text.setTextColor(context.getResources().getColor(R.color.gray_3));
                } else {
                    // Reached only for days that are neither passed nor holidays. A day without
                    // "IsSubscriptionDate" shows as available.
                    if (h.item.has("IsSubscriptionDate") && h.item.getBoolean("IsSubscriptionDate")) {
                        h.statusImage.setBackgroundResource(R.color.tiffin_8_green);
                        h.statusText.setText("Selected!");
                        h.selectStatusImage.setVisibility(View.VISIBLE);
                        h.status1Text.setText("No item Selected!");
                        h.status1Text.setTextColor(context.getResources().getColor(R.color.gray_3));
                    } else {
                        h.statusImage.setBackgroundResource(R.color.gray_2);
                        h.statusText.setText("Available");
                        h.status1Text.setText("Not Selected!");
                        h.status1Text.setTextColor(context.getResources().getColor(R.color.gray_3));
                        h.selectStatusImage.setVisibility(View.INVISIBLE);
                    }
                }

                // A missing Items key and a JSON null (which getString returns as the text "null")
                // both leave an empty array, so no names are collected.
                JSONArray items = new JSONArray();

                if (h.item.has("Items") && !h.item.getString("Items").equalsIgnoreCase("null")) {
                    items = h.item.getJSONArray("Items");
                } else {
                    items = new JSONArray();
                }

                // names of the selected items, one per line
                StringBuilder selectedItems = new StringBuilder();
                // Each entry needs a Selected boolean and, when selected, a Name. Example: entries
                // A selected, B not, C selected produce "A" and "C" on two lines.
                for (int i = 0; i < items.length(); i++) {
                    if (items.getJSONObject(i).getBoolean("Selected")) {
                        if (!selectedItems.toString().isEmpty()) {
                            selectedItems.append("\n");
                        }
                        selectedItems.append(items.getJSONObject(i).getString("Name"));
                    }
                }


                // Any selected name replaces the status line and shows the item icon on a green
                // circle, whatever the icon's visibility.
                if (!selectedItems.toString().isEmpty()) {
                    h.status1Text.setText(selectedItems.toString());
                    if (h.selectStatusImage.getVisibility() == View.VISIBLE) {
                        h.selectStatusImage.setImageResource(R.drawable.item_dmy_icon);
                        h.selectStatusImage.setBackgroundResource(R.drawable.green_circle);
                        h.status1Text.setTextColor(context.getResources().getColor(R.color.tiffin_8_green));
                    } else {
                        h.selectStatusImage.setImageResource(R.drawable.item_dmy_icon);
                        h.selectStatusImage.setBackgroundResource(R.drawable.green_circle);
                        h.status1Text.setTextColor(context.getResources().getColor(R.color.tiffin_8_green));
                    }
                } else {
                    // With no names, the status line chosen above stays. A visible icon shows an
                    // empty bowl on a red circle, and a hidden one shows the item icon on a red
                    // circle.
                    h.status1Text.setText(h.status1Text.getText().toString());
                    if (h.selectStatusImage.getVisibility() == View.VISIBLE) {
                        h.selectStatusImage.setImageResource(R.drawable.empty_bowl);
                        h.selectStatusImage.setBackgroundResource(R.drawable.red_circle);
                        h.status1Text.setTextColor(context.getResources().getColor(R.color.gray_3));
                    } else {
                        h.selectStatusImage.setImageResource(R.drawable.item_dmy_icon);
                        h.selectStatusImage.setBackgroundResource(R.drawable.red_circle);
                        h.status1Text.setTextColor(context.getResources().getColor(R.color.gray_3));
                    }
                }

                itemHelper.animateIfNewPosition(holder.itemView, position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.phillipines_calender_item, parent, false);
        itemHelper.animateNewItem(itemView);
        return new CalendarDayViewHolder(itemView);
    }

    /**
     * Replaces the list reference rather than copying it, then rebinds every row. Later edits the
     * caller makes to listItems are seen by the adapter.
     */
    public void updateItems(List<JSONObject> listItems) {
        this.mItems = listItems;
        notifyDataSetChanged();
    }

    private class CalendarDayViewHolder extends GroupViewHolder {
        TextView dateText;
        TextView statusText;
        TextView status1Text;
        JSONObject item;
        /**
         * Bind-time position, passed with the item to showFoodPreferenceDialog.
         */
        int position;
        ImageView statusImage;
        ImageView selectStatusImage;

        CalendarDayViewHolder(View itemView) {
            super(itemView);
            selectStatusImage = itemView.findViewById(R.id.item_select_status_img);
            dateText = itemView.findViewById(R.id.date_tv);
            statusText = itemView.findViewById(R.id.status_tv);
            status1Text = itemView.findViewById(R.id.status_1_tv);
            TextView changeOptionText = itemView.findViewById(R.id.change_option_tv);
            statusImage = itemView.findViewById(R.id.status_imv);

            // The dialog opens only for a subscription day that is not a helper day, holiday or
            // passed date, and only under PhilipinesScheduleMealActivity. A missing helperDate
            // throws, and the tap does nothing.
            selectStatusImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        boolean isSubscriptionDate = false;
                        if (item.has("IsSubscriptionDate") && item.getBoolean("IsSubscriptionDate")) {
                            isSubscriptionDate = true;
                        }
                        boolean isHelperDay = false;
                        isHelperDay = item.getBoolean("helperDate");

                        boolean isHoliday = false;
                        if (item.has("IsHoliday") && item.getBoolean("IsHoliday")) {
                            isHoliday = true;
                        }

                        boolean isPassedDate = false;
                        if (item.has("IsPassedDate") && item.getBoolean("IsPassedDate")) {
                            isPassedDate = true;
                        }

                        if (!isHelperDay && !isHoliday && !isPassedDate) {
                            if (context instanceof PhilipinesScheduleMealActivity && isSubscriptionDate == true) {
                                ((PhilipinesScheduleMealActivity) context).showFoodPreferenceDialog(item, position);
                                notifyDataSetChanged();
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Row taps are not filtered by day state here: every tap in the schedule activity goes
            // to toggleDate. The list is rebound afterwards, so changes to the item objects are
            // drawn.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context instanceof PhilipinesScheduleMealActivity) {
                        ((PhilipinesScheduleMealActivity) context).toggleDate(item);
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

}
