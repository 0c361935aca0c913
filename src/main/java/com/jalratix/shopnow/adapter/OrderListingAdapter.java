/*
 * Lists orders under date headings, using each JSON object's TYPE field to pick the row kind.
 * getItemViewType feeds that value to onCreateViewHolder, which inflates a separator for 0 and an
 * order row otherwise. onBindViewHolder branches on the holder class to fill either the date text
 * or the order's number, status text, category line, total, and a status colour and icon. Tapping
 * an order row opens PaymentResultActivity for that order's SubscriptionDetailID through the
 * hosting OrderListingActivity.
 */
package com.jalratix.shopnow.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.OrderListingActivity;
import com.jalratix.shopnow.PaymentResultActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.RecyclerViewAnimator;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderListingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Always prints three decimals and at least one integer digit: 5.5 formats as "5.500" and 0.25
     * as "0.250".
     */
    NumberFormat amountFormat = new DecimalFormat("#0.000");
    private Context context;
    private List<JSONObject> mItems = new ArrayList<>();
    private RecyclerViewAnimator itemHelper;


    /**
     * Keeps the caller's list itself, not a copy, and ties the animator to the given RecyclerView.
     */
    public OrderListingAdapter(RecyclerView recyclerView, Context context, List<JSONObject> items) {
        this.context = context;
        this.mItems = items;
        itemHelper = new RecyclerViewAnimator(recyclerView);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        try {
            // A missing or non-numeric TYPE falls through to 0, so that item is drawn as a date
            // separator and bound by reading its "Date" key.
            return mItems.get(position).getInt("TYPE");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The holder class follows the view type chosen in onCreateViewHolder. The else branch
        // treats every non-order holder as a separator.
        if (holder instanceof OrderViewHolder) {
            OrderViewHolder h = (OrderViewHolder) holder;
            h.item = mItems.get(position);
            try {
                h.orderNumberText.setText("# " + h.item.getString("OrderNumber"));
                h.descText.setText(h.item.getString("SubscriptionStatus"));
                // Joins four fields with single spaces and keeps a trailing space. If any key is
                // missing, binding stops here, and the total, colour and icon keep the recycled
                // row's values.
                h.itemCountText.setText(h.item.getString("FoodCategory") + " " + h.item.getString("FoodCategoryType") + " " + h.item.getString("MealType") + " " + h.item.getString("CusineType") + " ");
                h.totalText.setText(amountFormat.format(h.item.getDouble("TotalCost")) + " KD");
                // Status IDs map to colours: 1 and 5 orange, 2 and 6 green, 3, 4 and 7 red, 8 and
                // 10 to 12 two greys. Any other ID, such as 9, matches no branch, so the colour
                // and icon stay as the recycled view last had them.
                if (h.item.getInt("SubscriptionStatusID") == 1 || h.item.getInt("SubscriptionStatusID") == 5) {
                    h.descText.setTextColor(context.getResources().getColor(R.color.orange2));
                    h.statusImage.setImageResource(R.drawable.order_status_icon_orange);
                } else if (h.item.getInt("SubscriptionStatusID") == 2 || h.item.getInt("SubscriptionStatusID") == 6) {
                    h.descText.setTextColor(context.getResources().getColor(R.color.green3));
                    h.statusImage.setImageResource(R.drawable.order_status_icon_green);
                } else if (h.item.getInt("SubscriptionStatusID") == 3 || h.item.getInt("SubscriptionStatusID") == 4 || h.item.getInt("SubscriptionStatusID") == 7) {
                    h.descText.setTextColor(context.getResources().getColor(R.color.red));
                    h.statusImage.setImageResource(R.drawable.order_status_icon_red);
                } else if (h.item.getInt("SubscriptionStatusID") == 8) {
                    h.descText.setTextColor(context.getResources().getColor(R.color.gray_3));
                    h.statusImage.setImageResource(R.drawable.order_status_icon_gray);
                } else if (h.item.getInt("SubscriptionStatusID") == 10 || h.item.getInt("SubscriptionStatusID") == 11 || h.item.getInt("SubscriptionStatusID") == 12) {
                    h.descText.setTextColor(context.getResources().getColor(R.color.gray_6));
                    h.statusImage.setImageResource(R.drawable.order_status_icon_gray);
                }

                // Runs only after every field has bound, because an exception above jumps past it.
                itemHelper.animateIfNewPosition(holder.itemView, position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Separator rows also keep their object, though only "Date" is read from it.
            DateSeparatorViewHolder h = (DateSeparatorViewHolder) holder;
            h.item = mItems.get(position);
            try {
                h.dateText.setText(h.item.getString("Date"));
                itemHelper.animateIfNewPosition(holder.itemView, position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // view type 0 is a date separator row, anything else an order row
        if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_listing_separator, parent, false);
            itemHelper.animateNewItem(itemView);
            return new DateSeparatorViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_meal_order_listing_item_view, parent, false);
            itemHelper.animateNewItem(itemView);
            return new OrderViewHolder(itemView);
        }
    }

    private class OrderViewHolder extends GroupViewHolder {
        TextView orderNumberText;
        TextView descText;
        TextView itemCountText;
        TextView totalText;
        JSONObject item;
        ImageView statusImage;

        OrderViewHolder(View itemView) {
            super(itemView);
            orderNumberText = itemView.findViewById(R.id.order_number_tv);
            descText = itemView.findViewById(R.id.desc_tv);
            itemCountText = itemView.findViewById(R.id.item_counts_tv);
            totalText = itemView.findViewById(R.id.total_tv);
            statusImage = itemView.findViewById(R.id.status_image);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // Reading the status for the log also throws if the key is missing, and
                        // that skips the navigation below.
                        DebugLogger.log("OrderListingAdapter", "SubscriptionStatusID : " + item.getInt("SubscriptionStatusID"));

                        int SubscriptionDetailID = item.getInt("SubscriptionDetailID");
                        // The result returns with request code 18 through an OrderListingActivity
                        // cast, so the adapter must be created with that activity as context.
                        Intent intent = new Intent(context, PaymentResultActivity.class);
                        intent.putExtra("SubscriptionDetailID", SubscriptionDetailID);
                        intent.putExtra("SubscriptionDetailID", SubscriptionDetailID);
                        ((OrderListingActivity) context).startActivityForResult(intent, 18);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private class DateSeparatorViewHolder extends GroupViewHolder {
        TextView dateText;
        JSONObject item;

        DateSeparatorViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.date_tv);
        }
    }
}
