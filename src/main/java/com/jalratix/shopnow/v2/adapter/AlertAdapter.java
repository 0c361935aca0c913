/*
 * Lists notifications, each a JSONObject, as rows with a message, two parts of a date and an arrow
 * shown only for subscription statuses 2 and 6. onBindViewHolder stores the item in the holder and
 * fills the row. The click listener, set once in the holder's constructor, reads that item at tap
 * time. Depending on the item it opens single-meal order details, shows the rejection message in a
 * toast, or asks the host to open the meal schedule. Each created row and each bound position is
 * also handed to a RecyclerViewAnimator built on the same RecyclerView.
 */
package com.jalratix.shopnow.v2.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.singlemeal.SingleMealOrderDetailsActivity;
import com.jalratix.shopnow.util.RecyclerViewAnimator;
import com.jalratix.shopnow.v2.LandingDashboardActivity;

import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<JSONObject> items = new ArrayList<>();

    private Context context;
    /**
     * Built from the RecyclerView passed to the constructor. It is called from both
     * onCreateViewHolder and onBindViewHolder.
     */
    private RecyclerViewAnimator helper;

    public AlertAdapter(RecyclerView rv, Context context, List<JSONObject> items) {


        this.context = context;
        this.items = items;
        helper = new RecyclerViewAnimator(rv);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private class AlertViewHolder extends GroupViewHolder {
        final TextView timeView, dateView, messageView;
        final ImageView arrowView;

        /**
         * Reassigned on every bind, so a recycled row's click acts on the notification it now
         * shows.
         */
        JSONObject item;

        AlertViewHolder(View v) {
            super(v);
            arrowView = v.findViewById(R.id.nav_next_img);

            final View separatorView = v.findViewById(R.id.vertical_bar);
            final TextView titleView = v.findViewById(R.id.notify_title_tv);

            timeView = v.findViewById(R.id.cir_date_info_tv_1);
            dateView = v.findViewById(R.id.cir_date_info_tv);
            messageView = v.findViewById(R.id.notify_message_tv);


            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    try {
                        // Order matters: single meals are checked first, then rejection, then
                        // status. The host must be LandingDashboardActivity, and the casts are
                        // not checked. 18 is the request code given back with the result in
                        // onActivityResult.
                        if (item.getBoolean("IsSingleMeal")) {
                            Intent intent = new Intent(context, SingleMealOrderDetailsActivity.class);
                            intent.putExtra("SingleMealID", item.getInt("SubscriptionDetailID"));
                            ((LandingDashboardActivity) context).startActivityForResult(intent, 18);
                        } else {

                            // A rejected subscription only shows its message, whatever its status.
                            // The arrow is drawn from the status alone, so a rejected item with
                            // status 2 or 6 still shows the arrow.
                            if (item.getBoolean("IsSubscriptionRejected")) {
                                Toast.makeText(context, item.getString("NotificationMessage"), Toast.LENGTH_LONG)
                                        .show();
                            } else if (item.getInt("SubscriptionStatusID") == 2 || item.getInt("SubscriptionStatusID") == 6) {
                                // SubscriptionDetailID is read as text first, so a JSON null or an
                                // empty value skips the call. getInt on such a value would throw
                                // and end in the catch.
                                if (!item.getString("SubscriptionDetailID").equalsIgnoreCase("null") &&
                                        !item.getString("SubscriptionDetailID").isEmpty())

                                    ((LandingDashboardActivity) context).openScheduleMeal(item.getInt("SubscriptionDetailID"),
                                            item.getInt("KitchenID"));

                            }


                        }


                    } catch (JSONException e) {
                        // A missing key or a non-numeric value stops the tap without any action.
                        e.printStackTrace();
                    }


                }
            });

        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AlertViewHolder) {
            final AlertViewHolder vh = (AlertViewHolder) holder;
            vh.item = items.get(position);

            try {
                vh.messageView.setText(vh.item.getString("NotificationMessage"));

                // Date must contain a space. The part before the first space goes to timeView and
                // the next part goes to dateView. For example, "a b" puts "a" in timeView and "b"
                // in dateView.
                String date = vh.item.getString("Date");


                vh.timeView.setText(date.split(" ")[0]);
                vh.dateView.setText(date.split(" ")[1]);


                // Only statuses 2 and 6 can be opened, so only they show the arrow
                if (vh.item.getInt("SubscriptionStatusID") == 2 || vh.item.getInt("SubscriptionStatusID") == 6) {
                    vh.arrowView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the arrow's space, so the row layout stays the same whether
                    // or not the arrow shows.
                    vh.arrowView.setVisibility(View.INVISIBLE);

                }


                // Runs only after the row is filled. A JSONException above skips this call for
                // that bind.
                helper.animateIfNewPosition(holder.itemView, position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_list_item_view, parent, false);
        // Each newly inflated row goes to the helper once, before any data is bound to it.
        helper.animateNewItem(v);
        return new AlertViewHolder(v);

    }


}
