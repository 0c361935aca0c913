/*
 * Shows subscriptions as "OrderNumber : Name" rows with a check image, allowing a single selection
 * across the list. A tap marks the tapped object Active and all others inactive, writing into the
 * caller's shared list. It then redraws and reports the tapped object to the JsonStatusCallback.
 * The optional "SelectedOnce" flag only changes the name colour.
 */
package com.jalratix.shopnow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.JsonStatusCallback;
import com.jalratix.shopnow.util.RecyclerViewAnimator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<JSONObject> items = new ArrayList<>();
    private Context context;
    private JsonStatusCallback listener;

    public SubscriptionAdapter(RecyclerView recyclerView, Context context, List<JSONObject> items, JsonStatusCallback listener) {
        this.context = context;
        this.items = items;
        new RecyclerViewAnimator(recyclerView);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof SubscriptionViewHolder) {
            SubscriptionViewHolder viewHolder = (SubscriptionViewHolder) holder;
            viewHolder.item = items.get(position);
            viewHolder.position = position;
            try {
                // For example, OrderNumber 1024 and Name "Lunch" are shown as "1024 : Lunch"; if
                // either key is missing, the row is left unbound.
                viewHolder.nameText.setText(viewHolder.item.getString("OrderNumber") + " : " + viewHolder.item.getString("Name"));
                // "Active" is required. If it is missing, the exception skips both the check image
                // and the name colour for this row.
                if (viewHolder.item.getBoolean("Active")) {
                    viewHolder.checkImage.setImageResource(R.drawable.selcect_green);
                } else {
                    viewHolder.checkImage.setImageResource(R.drawable.unselect_white);
                }

                // "SelectedOnce" is optional and guarded by has(), so a missing value gives white
                // text.
                if (viewHolder.item.has("SelectedOnce") && viewHolder.item.getBoolean("SelectedOnce")) {
                    viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.tiffin_8_green));
                } else {
                    viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.white));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscription_list_item_view, parent, false);
        return new SubscriptionViewHolder(view);
    }

    private class SubscriptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameText;
        ImageView checkImage;
        JSONObject item;
        int position;
        SubscriptionViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.name_text_tv);
            checkImage = (ImageView) view.findViewById(R.id.check_status_img);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            try {
                // Only the tapped subscription stays active
                for (int n = 0; n < items.size(); n++) {
                    // With three items and position 1 tapped, the Active values become false,
                    // true, false.
                    if (n == position) {
                        // put changes the JSON objects themselves, which are shared with whoever
                        // holds the list passed in.
                        items.get(n).put("Active", true);
                    } else {
                        items.get(n).put("Active", false);
                    }
                }
                // Rows are redrawn first, so the check images already show the new selection when
                // the listener runs.
                notifyDataSetChanged();
                // The listener gets the tapped object with its "Active" already set to true.
                listener.onJsonResult(item, position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
