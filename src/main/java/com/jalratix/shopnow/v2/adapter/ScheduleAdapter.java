/*
 * Draws a strip of calendar days, each a JSONObject with Day and Month, as two ring images whose
 * colours mark the day's state. onBindViewHolder stores the item and its position in the holder.
 * It then picks the state in a fixed order: passed and used is deep red, passed only is red, a
 * subscription day is green, and anything else is gray. Tapping a day that is not marked passed
 * sends the item and its bound position to the JsonStatusCallback given to the constructor, and
 * taps on passed days are ignored.
 */
package com.jalratix.shopnow.v2.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.JsonStatusCallback;
import com.jalratix.shopnow.util.RecyclerViewAnimator;

import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<JSONObject> items = new ArrayList<>();
    private Context context;
    /**
     * Receives the tapped day and the position it had when last bound.
     */
    private JsonStatusCallback listener;

    public ScheduleAdapter(Context context, RecyclerView rv, List<JSONObject> items, JsonStatusCallback listener) {
        // Display options are built here but the result is not kept
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder optionsBuilder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
        optionsBuilder.considerExifParams(true);
        optionsBuilder.bitmapConfig(Bitmap.Config.ARGB_8888);
        optionsBuilder.build();

        this.context = context;
        this.items = items;
        this.listener = listener;
        new RecyclerViewAnimator(rv);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    private class ScheduleViewHolder extends GroupViewHolder {
        final ImageView outerRingView, innerRingView;
        final TextView dayView, monthView;
        JSONObject item;
        /**
         * Stored at bind time and sent with the tap. It changes only when the holder is bound
         * again.
         */
        int position;

        ScheduleViewHolder(View v) {
            super(v);
            outerRingView = v.findViewById(R.id.outer_ring_img);
            innerRingView = v.findViewById(R.id.inner_ring_img);
            dayView = v.findViewById(R.id.day_tv);
            monthView = v.findViewById(R.id.month_year_tv);


            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // A missing IsPassedDate counts as not passed, which matches the check in
                        // onBindViewHolder.
                        if (!item.has("IsPassedDate") || !item.getBoolean("IsPassedDate")) {
                            listener.onJsonResult(item, position);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });


        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ScheduleViewHolder) {
            final ScheduleViewHolder vh = (ScheduleViewHolder) holder;
            vh.item = items.get(position);
            vh.position = position;

            try {

                vh.dayView.setText(vh.item.getString("Day"));
                vh.monthView.setText(String.format("%s",
                        vh.item.getString("Month").toUpperCase()));


                // The passed flags are checked before IsSubscriptionDate, so a passed subscription
                // day shows red, not green. For example, a day with IsPassedDate true and no
                // IsUtilizedDate gets the plain red rings.
                if (vh.item.has("IsPassedDate") && vh.item.getBoolean("IsPassedDate")) {
                    if (vh.item.has("IsUtilizedDate") && vh.item.getBoolean("IsUtilizedDate")) {
                        vh.outerRingView.setImageResource(R.drawable.ic_lens_red_deep_light_24dp);
                        vh.innerRingView.setImageResource(R.drawable.ic_lens_red_deep_24dp);
                        vh.dayView.setTextColor(context.getColor(R.color.white));
                        vh.monthView.setTextColor(context.getColor(R.color.gray_0));
                    } else {
                        vh.outerRingView.setImageResource(R.drawable.ic_lens_red_light_24dp);
                        vh.innerRingView.setImageResource(R.drawable.ic_lens_red_24dp);
                        vh.dayView.setTextColor(context.getColor(R.color.white));
                        vh.monthView.setTextColor(context.getColor(R.color.gray_0));
                    }

                } else if(vh.item.getBoolean("IsSubscriptionDate")){
                    vh.outerRingView.setImageResource(R.drawable.ic_lens_green_light_24dp);
                    vh.innerRingView.setImageResource(R.drawable.ic_lens_green_24dp);
                    vh.dayView.setTextColor(context.getColor(R.color.white));
                    vh.monthView.setTextColor(context.getColor(R.color.gray_0));
                }
                else{
                    // Days that are neither passed nor subscribed get gray rings and darker text
                    // instead of white.
                    vh.outerRingView.setImageResource(R.drawable.ic_lens_gray_light_24dp);
                    vh.innerRingView.setImageResource(R.drawable.ic_lens_gray_24dp);
                    vh.dayView.setTextColor(context.getColor(R.color.gray_6));
                    vh.monthView.setTextColor(context.getColor(R.color.gray_4));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.v2_schedule_list_item_view, parent, false);
        return new ScheduleViewHolder(v);

    }

}
