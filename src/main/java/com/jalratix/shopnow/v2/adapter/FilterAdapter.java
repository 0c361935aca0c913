/*
 * Renders filter chips from JSON objects that each carry a "Name" and a "Selected" flag. Selected
 * chips get a green background with white text and the rest cream with gray text. A tap flips
 * "Selected" inside the shared list in place, redraws every row, then hands the changed object and
 * its position to the listener. Several chips can be selected at once, since a tap never clears
 * the others. Because the flag is written into the same objects the caller supplied, both getItems
 * and the caller's list show the current selection.
 */
package com.jalratix.shopnow.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.JsonStatusCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private List<JSONObject> items = new ArrayList<>();
    private Context context;

    JsonStatusCallback listener;

    public FilterAdapter(final Context context, final RecyclerView recyclerView, List<JSONObject> items, JsonStatusCallback listener) {

        this.context = context;
        // Kept by reference, so the "Selected" flags the click listener writes land in the
        // caller's own JSONObject instances.
        this.items = items;

        this.listener = listener;

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull
                                 RecyclerView.ViewHolder viewHolder, int position) {

        if (viewHolder instanceof FilterViewHolder) {


            FilterViewHolder holder = (FilterViewHolder) viewHolder;

            holder.item = items.get(position);

            holder.position = position;


            try {

                holder.typeView.setText(holder.item.getString("Name"));

                // Background and text color are set in both branches so a recycled holder never
                // keeps the look of a chip it showed before.
                if(holder.item.getBoolean("Selected")) {

                    holder.typeView.setBackgroundResource(R.drawable.rounded_green_bg_stroke_4);
                    holder.typeView.setTextColor(context.getColor(R.color.white));
                } else {

                    holder.typeView.setBackgroundResource(R.drawable.rounded_cream_bg_stroke_4);
                    holder.typeView.setTextColor(context.getColor(R.color.gray_4));
                }




            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull
                                                      ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.v2_filter_item_common_view, parent, false);
        return new FilterViewHolder(view);

    }

    private class FilterViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder {


        JSONObject item;
        int position;
        TextView typeView;


        FilterViewHolder(View itemView) {
            super(itemView);

            typeView = itemView.findViewById(R.id.type_tv);




            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    try {

                        // Example: a chip with Selected true becomes false. If "Selected" is
                        // missing, getBoolean throws and the catch skips both the redraw and the
                        // listener call.
                        items.get(position).put("Selected", !items.get(position).getBoolean("Selected"));

                        // A full redraw rebinds every row, which is how the tapped chip picks up
                        // its new background and text color.
                        notifyDataSetChanged();

                        // Runs after the flip, so the listener receives the object already holding
                        // its new "Selected" value.
                        listener.onJsonResult(items.get(position), position);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }



                }
            });

        }
    }


    /**
     * Returns the live list, not a copy, with every chip's current "Selected" flag.
     */
    public List<JSONObject> getItems() {
        return items;
    }
}
