/*
 * Backs a RecyclerView of order rows, date separator rows and a trailing loading row, all held as
 * JSONObjects in one list that the adapter shares with its creator. getItemViewType picks each
 * row's kind from the item's "TYPE" field or from the loadingMore flag. onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills order and date rows from their JSON
 * fields. showLoadingMore appends an empty placeholder and removeLoadingMore takes it off again,
 * so the placeholder has to be removed before the next page of items is added. Tapping an order
 * row opens the details screen for that order.
 */
package com.jalratix.shopnow.adapter2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.singlemeal.SingleMealOrderDetailsActivity;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.RecyclerViewAnimator;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

public class OrderListingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private RecyclerViewAnimator helper;
    private Context context;
    /**
     * Replaced by the caller's list in the constructor, so the adapter and its creator share one
     * list. Notifications go out only for edits made through this adapter's own methods.
     */
    private List<JSONObject> items = new ArrayList<>();
    /**
     * True while the last item is the empty placeholder from showLoadingMore; getItemViewType
     * reads it to type that position as 3.
     */
    private boolean loadingMore = false;
    /**
     * Prints exactly three decimals and at least one integer digit, e.g. 12.5 becomes "12.500" and
     * 0.25 becomes "0.250".
     */
    NumberFormat priceFormat = new DecimalFormat("#0.000");

    public OrderListingAdapter(RecyclerView mRecyclerView, Context mContext, List<JSONObject> items) {
        this.context = mContext;
        this.items = items;
        this.helper = new RecyclerViewAnimator(mRecyclerView);
    }

    public void clearItems() {
        // Clearing the shared list empties the caller's list too, and the flag drops because the
        // placeholder went with it.
        this.items.clear();
        this.loadingMore = false;
        notifyDataSetChanged();
    }

    public void removeLoadingMore() {
        if (!this.loadingMore) {
            return;
        }
        this.loadingMore = false;
        // The last index is where showLoadingMore put the placeholder, which holds only if nothing
        // was appended after it.
        int size = this.items.size() - 1;
        if (getItem(size) != null) {
            this.items.remove(size);
            notifyDataSetChanged();
        }
    }

    public JSONObject getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        try {
            // Only the last position can be the loading row, and only while the flag is set; if
            // real items were appended after the placeholder, the newest real item would be typed
            // 3 instead.
            if (position == this.items.size() - 1 && this.loadingMore) {
                return 3;
            }
            // TYPE 0 gives a date separator; any other value, including the 4 returned below when
            // TYPE is missing or not an int, gives an order row in onCreateViewHolder.
            return this.items.get(position).getInt("TYPE");
        } catch (JSONException e) {
            e.printStackTrace();
            return 4;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Loading rows are not bound here; their layout is shown as inflated.
        if (viewHolder instanceof OrderViewHolder) {
            OrderViewHolder orderViewHolder = (OrderViewHolder) viewHolder;
            orderViewHolder.item = this.items.get(position);

            try {
                orderViewHolder.orderNumberText.setText("# " + orderViewHolder.item.getString("OrderNumber"));
                orderViewHolder.descText.setText(orderViewHolder.item.getString("Status") + ", " +
                        orderViewHolder.item.getString("RequiredDate") + ", " +
                        orderViewHolder.item.getString("DeliveryType"));

                int itemCount = orderViewHolder.item.getInt("TotalItemCount");
                // Singular only for exactly one, e.g. 1 gives "Item(1)" and 3 gives "Items(3)".
                orderViewHolder.itemCountText.setText((itemCount == 1 ? "Item" : "Items") + "(" + itemCount + ")");

                orderViewHolder.totalText.setText(priceFormat.format(orderViewHolder.item.getDouble("TotalAmount")) + " KD");
                // Status 1 is orange, 2 and 6 green, 3 and 4 red, 5 gray; any other StatusID
                // leaves the text color and icon as they were.
                if (orderViewHolder.item.getInt("StatusID") == 1) {
                    orderViewHolder.descText.setTextColor(context.getResources().getColor(R.color.orange2));
                    orderViewHolder.statusImage.setImageResource(R.drawable.order_status_icon_orange);
                } else if (orderViewHolder.item.getInt("StatusID") == 2 || orderViewHolder.item.getInt("StatusID") == 6) {
                    orderViewHolder.descText.setTextColor(context.getResources().getColor(R.color.green3));
                    orderViewHolder.statusImage.setImageResource(R.drawable.order_status_icon_green);
                } else if (orderViewHolder.item.getInt("StatusID") == 3 || orderViewHolder.item.getInt("StatusID") == 4) {
                    orderViewHolder.descText.setTextColor(context.getResources().getColor(R.color.red));
                    orderViewHolder.statusImage.setImageResource(R.drawable.order_status_icon_red);
                } else if (orderViewHolder.item.getInt("StatusID") == 5) {
                    orderViewHolder.descText.setTextColor(context.getResources().getColor(R.color.gray_6));
                    orderViewHolder.statusImage.setImageResource(R.drawable.order_status_icon_gray);
                }

                // Reached only when every field above was read; a JSONException skips the rest of
                // the fields and this animation call.
                this.helper.animateIfNewPosition(viewHolder.itemView, position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (viewHolder instanceof DateViewHolder) {
            DateViewHolder dateViewHolder = (DateViewHolder) viewHolder;
            dateViewHolder.item = this.items.get(position);

            try {
                // Separator rows need only "Date"; if it is missing the text keeps its previous
                // value and the animation call is skipped.
                dateViewHolder.dateText.setText(dateViewHolder.item.getString("Date"));
                this.helper.animateIfNewPosition(viewHolder.itemView, position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        RecyclerView.ViewHolder viewHolder;
        // Types 0 and 3 get their own layouts; every other type, including 4, falls through to the
        // order layout.
        if (type == 0) {
            //To show header item or separator
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.order_listing_separator, viewGroup, false);
            this.helper.animateNewItem(v);
            viewHolder = new DateViewHolder(v);
        } else if (type == 3) {
            //To show loading spinner/more item
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.loading_more_listing_item, viewGroup, false);
            this.helper.animateNewItem(v);
            viewHolder = new LoadingMoreViewHolder(v);
        } else {
            //To show data / order item
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.single_meal_order_listing_item_view, viewGroup, false);
            this.helper.animateNewItem(v);
            viewHolder = new OrderViewHolder(v);
        }
        return viewHolder;
    }

    public void addItem(JSONObject object) {
        this.items.add(object);
        // Notifies only the one new position at the end, so rows already on screen are not
        // rebound.
        notifyItemInserted(this.items.size() - 1);
    }

    public void showLoadingMore() {
        // The flag has to be set for the empty JSONObject to be typed 3; without it getInt("TYPE")
        // fails on the empty object and the row comes out as type 4, an order row.
        this.loadingMore = true;
        addItem(new JSONObject());
    }

    /**
     * item holds the JSON of the order this holder was last bound to, and the click listener reads
     * it at tap time.
     */
    private class OrderViewHolder extends GroupViewHolder {
        TextView orderNumberText;
        TextView descText;
        TextView itemCountText;
        TextView totalText;
        ImageView statusImage;
        JSONObject item;

        OrderViewHolder(View itemView) {
            super(itemView);
            orderNumberText = itemView.findViewById(R.id.order_number_tv);
            descText = itemView.findViewById(R.id.desc_tv);
            itemCountText = itemView.findViewById(R.id.item_counts_tv);
            totalText = itemView.findViewById(R.id.total_tv);
            statusImage = itemView.findViewById(R.id.status_image);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        DebugLogger.log("OrderListingAdapter", "StatusID : " + item.getInt("StatusID"));
                        // context has to be an Activity for the launch below to succeed; the
                        // details screen's result comes back to that Activity under request code
                        // 18. A missing StatusID or SingleMealID throws before the launch, so
                        // nothing opens.
                        Intent inten = new Intent(context, SingleMealOrderDetailsActivity.class);
                        inten.putExtra("StatusID", item.getInt("StatusID"));
                        inten.putExtra("SingleMealID", item.getInt("SingleMealID"));
                        inten.putExtra("IntentFrom", 1207);
                        ((Activity) context).startActivityForResult(inten, 18);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private class DateViewHolder extends GroupViewHolder {
        TextView dateText;
        JSONObject item;

        DateViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.date_tv);
        }
    }

    private class LoadingMoreViewHolder extends GroupViewHolder {
        ProgressBar progressBar;

        LoadingMoreViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.loading_pb);
        }
    }

}
