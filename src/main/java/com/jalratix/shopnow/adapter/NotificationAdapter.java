/*
 * Shows a list of notification JSON objects in a RecyclerView and turns a row tap into navigation.
 * onBindViewHolder fills each recycled holder from the object at its position and stores that
 * object on the holder. The holder's click listener later reads the stored object to open
 * single-meal order details, show a toast, or ask the hosting activity to open the meal schedule.
 * The constructor keeps the caller's list itself, so later changes to it show once the adapter is
 * notified.
 */
package com.jalratix.shopnow.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.NotificationListingActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.singlemeal.SingleMealOrderDetailsActivity;
import com.jalratix.shopnow.util.RecyclerViewAnimator;

import java.util.ArrayList;
import java.util.List;

import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<JSONObject> mItems = new ArrayList<>();
    private RecyclerViewAnimator itemHelper;


    public NotificationAdapter(RecyclerView recyclerView, Context context, List<JSONObject> items) {
        this.context = context;
        // Stores the caller's list reference, replacing the empty list from the field initializer.
        this.mItems = items;
        itemHelper = new RecyclerViewAnimator(recyclerView);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof NotificationViewHolder) {
            NotificationViewHolder h = (NotificationViewHolder) holder;
            // The holder keeps the bound object, so its click listener acts on the row now shown,
            // not the one the holder was created for.
            h.item = mItems.get(position);
            // A missing or mistyped key throws JSONException and stops binding at that field, so
            // the later views keep what the recycled holder showed before.
            try {
                h.messageText.setText(h.item.getString("NotificationMessage"));
                // "Date" holds the date and the time separated by a space
                String date = h.item.getString("Date");
                // Splits on single spaces: a value "A B C" puts "A" in the day text and "B" in the
                // info text. With no space, index 1 is out of range, and that exception is not
                // caught here.
                h.dateDayText.setText(date.split(" ")[0]);
                h.dateInfoText.setText(date.split(" ")[1]);

                // Status IDs 2 and 6 show the arrow, the same IDs for which a tap opens the
                // schedule. INVISIBLE keeps the arrow's layout space.
                if (h.item.getInt("SubscriptionStatusID") == 2 || h.item.getInt("SubscriptionStatusID") == 6) {
                    h.navImage.setVisibility(View.VISIBLE);
                } else {
                    h.navImage.setVisibility(View.INVISIBLE);
                }

                itemHelper.animateIfNewPosition(holder.itemView, position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_list_item_view, parent, false);
        itemHelper.animateNewItem(itemView);
        return new NotificationViewHolder(itemView);
    }

    private class NotificationViewHolder extends GroupViewHolder {
        TextView messageText;
        TextView dateDayText;
        TextView dateInfoText;
        JSONObject item;
        ImageView navImage;

        NotificationViewHolder(View itemView) {
            super(itemView);
            navImage = itemView.findViewById(R.id.nav_next_img);
            View verticalBar = itemView.findViewById(R.id.vertical_bar);
            TextView titleText = itemView.findViewById(R.id.notify_title_tv);
            dateDayText = itemView.findViewById(R.id.cir_date_info_tv_1);
            dateInfoText = itemView.findViewById(R.id.cir_date_info_tv);
            messageText = itemView.findViewById(R.id.notify_message_tv);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The checks run in order and the first match wins, so a single meal opens
                        // its details with request code 18 even if it is also rejected. The cast
                        // needs the context to be NotificationListingActivity. Each getBoolean
                        // throws when its key is absent, which skips the remaining checks.
                        if (item.getBoolean("IsSingleMeal")) {
                            Intent i = new Intent(context, SingleMealOrderDetailsActivity.class);
                            i.putExtra("SingleMealID", item.getInt("SubscriptionDetailID"));
                            ((NotificationListingActivity) context).startActivityForResult(i, 18);
                        } else if (item.getBoolean("IsSubscriptionRejected")) {
                            Toast.makeText(context, item.getString("NotificationMessage"), Toast.LENGTH_LONG).show();
                        } else if (item.getInt("SubscriptionStatusID") == 2 || item.getInt("SubscriptionStatusID") == 6) {
                            // org.json returns the text "null" for a JSON null, so this test keeps
                            // getInt from failing on a null or empty SubscriptionDetailID.
                            // KitchenID must still be numeric.
                            if (!item.getString("SubscriptionDetailID").equalsIgnoreCase("null") && !item.getString("SubscriptionDetailID").isEmpty()) {
                                ((NotificationListingActivity) context).openScheduleMeal(item.getInt("SubscriptionDetailID"), item.getInt("KitchenID"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

}
