/*
 * Shows a row of selectable types, each a JSONObject with Name and Selected, drawing the selected
 * one on a green background and the others on cream. A tap sets Selected on every item so that
 * only the tapped position is true. It then refreshes the whole list and reports the tapped item
 * and its position to the JsonStatusCallback. The choice therefore lives in the items themselves,
 * and the adapter keeps no separate selected index.
 */
package com.jalratix.shopnow.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.JsonStatusCallback;

import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<JSONObject> items = new ArrayList<>();
    private Context context;
    /**
     * Gets the tapped item after the Selected flags have been rewritten.
     */
    JsonStatusCallback listener;

    public TypeAdapter(Context context, RecyclerView rv, List<JSONObject> items, JsonStatusCallback listener) {


        this.context = context;
        this.items = items;
        this.listener = listener;

    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    private class TypeViewHolder extends GroupViewHolder {
        final TextView typeView;

        JSONObject item;
        /**
         * The adapter position from the last bind. The click loop uses it to decide which item
         * becomes selected.
         */
        int position;

        TypeViewHolder(View v) {
            super(v);
            typeView = v.findViewById(R.id.type_tv);


            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Only the clicked type stays selected
                        for (int i = 0; i < items.size(); i++) {
                            // With three items and a tap at position 1, the flags become false,
                            // true, false.
                            if (i == position)
                                items.get(i).put("Selected", true);
                            else
                                items.get(i).put("Selected", false);

                        }
                        // Redraws every row, since the previously selected row also changes
                        // colour.
                        notifyDataSetChanged();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Runs after the flags are updated and the refresh is requested, so the item
                    // passed on already has Selected true.
                    listener.onJsonResult(items.get(position), position);

                }
            });


        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TypeViewHolder) {
            final TypeViewHolder vh = (TypeViewHolder) holder;
            vh.item = items.get(position);
            vh.position = position;

            try {
                vh.typeView.setText(vh.item.getString("Name"));
                // Every item needs Selected before its first bind. The click handler writes it for
                // all items only after a tap.
                if (vh.item.getBoolean("Selected")) {
                    vh.typeView.setBackgroundResource(R.drawable.rounded_green_bg_stroke_4);
                    vh.typeView.setTextColor(context.getColor(R.color.white));
                } else {
                    vh.typeView.setBackgroundResource(R.drawable.rounded_cream_bg_stroke_4);
                    vh.typeView.setTextColor(context.getColor(R.color.gray_4));
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.v2_types_item_common_view, parent, false);
        return new TypeViewHolder(v);

    }

}
