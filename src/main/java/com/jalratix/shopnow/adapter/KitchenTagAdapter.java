/*
 * Lists kitchen tags as round badges showing a two-letter abbreviation and the full name. Each tap
 * leaves exactly one tag marked "Active". Binding reads "Name" and "Active" from each JSONObject
 * to choose the badge text and colours. A tap rewrites "Active" across the whole list and
 * refreshes every row. It then reports the tapped object and its position to the
 * JsonStatusCallback supplied by the caller.
 */
package com.jalratix.shopnow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.JsonStatusCallback;
import com.jalratix.shopnow.util.RecyclerViewAnimator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KitchenTagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list itself, not a copy, so the Active flags set on click are visible to the
     * caller.
     */
    private List<JSONObject> items = new ArrayList<>();
    private RecyclerViewAnimator clickHelper;
    private Context context;
    private JsonStatusCallback listener;

    public KitchenTagAdapter(RecyclerView recyclerView, Context context, List<JSONObject> items, JsonStatusCallback listener) {
        this.context = context;
        this.items = items;
        this.clickHelper = new RecyclerViewAnimator(recyclerView);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof KitchenTagViewHolder) {
            KitchenTagViewHolder shopViewHolder = (KitchenTagViewHolder) holder;
            shopViewHolder.jsonObject = items.get(position);
            shopViewHolder.position = position;
            try {
                // The badge shows the first two characters upper-cased; for example, "thai"
                // becomes "TH". Name needs at least two characters for substring(0, 2).
                shopViewHolder.shortNameText.setText(shopViewHolder.jsonObject.getString("Name").substring(0,2).toUpperCase());
                shopViewHolder.nameText.setText(shopViewHolder.jsonObject.getString("Name"));
                // Active badges are black with white text, and inactive ones gray with gray_5
                // text.
                if(shopViewHolder.jsonObject.getBoolean("Active")){
                    shopViewHolder.circleLayout.setBackgroundResource(R.drawable.circle_black);
                    shopViewHolder.shortNameText.setTextColor(context.getResources().getColor(R.color.white));
                }else{
                    shopViewHolder.circleLayout.setBackgroundResource(R.drawable.circle_gray);
                    shopViewHolder.shortNameText.setTextColor(context.getResources().getColor(R.color.gray_5));
                }
                clickHelper.animateIfNewPosition(holder.itemView, position);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.kitchen_item_round_bg_tv, parent, false);
        clickHelper.animateNewItem(view);
        return new KitchenTagViewHolder(view);
    }

    private class KitchenTagViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView shortNameText;
        public TextView nameText;
        JSONObject jsonObject;
        /**
         * Set on every bind and read by onClick to know which item was tapped, since holders are
         * reused for other rows.
         */
        int position;
        RelativeLayout circleLayout;

        KitchenTagViewHolder(View view) {
            super(view);
            shortNameText = (TextView) view.findViewById(R.id.text_tv);
            nameText = (TextView) view.findViewById(R.id.text_name_tv);
            circleLayout = (RelativeLayout) view.findViewById(R.id.circle_layout);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                // Single-choice rule: the tapped index becomes true and every other index false.
                // For example, tapping position 1 of three tags yields false, true, false.
                for(int i=0; i<items.size(); i++){
                    if(i == position){
                        items.get(i).put("Active", true);
                    }else{
                        items.get(i).put("Active", false);
                    }
                }
                notifyDataSetChanged();
                // Runs after the refresh, so the listener sees the list already updated.
                // jsonObject is the same object just marked active.
                listener.onJsonResult(jsonObject, position);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


}
