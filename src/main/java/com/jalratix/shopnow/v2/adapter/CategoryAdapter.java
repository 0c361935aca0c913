/*
 * Shows each JSON category's "Name" in a row and reports taps to a JsonStatusCallback with the
 * tapped object and its position. Bind writes the item and position into the holder, and the click
 * listener, created once per holder, reads them from there. The context and RecyclerView passed to
 * the constructor are not kept.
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

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private List<JSONObject> items = new ArrayList<>();

    JsonStatusCallback listener;


    public CategoryAdapter(final RecyclerView recyclerView, Context context, List<JSONObject> items, JsonStatusCallback listener) {

        // Stored by reference; the adapter never edits the list, it only reads entries by
        // position.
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

        if (viewHolder instanceof CategoryViewHolder) {


            CategoryViewHolder holder = (CategoryViewHolder) viewHolder;

            holder.item = items.get(position);
            // Recorded on each bind so the click listener can report it; it is the position from
            // this holder's last bind, not a fresh lookup at click time.
            holder.position = position;


            try {

                // A missing "Name" makes getString throw; the catch leaves whatever text the
                // recycled holder showed before.
                holder.nameView.setText(holder.item.getString("Name"));




            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull
                                                      ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.category_list_item_view, parent, false);
        return new CategoryViewHolder(view);

    }

    private class CategoryViewHolder extends RecyclerView.ViewHolder {


        JSONObject item;
        int position;
        TextView nameView;


        CategoryViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.category_name_tv);
            TextView itemNoView = itemView.findViewById(R.id.item_no_tv);


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Sends the holder's bound category object and position to the listener,
                    // without changing anything in the list.
                    listener.onJsonResult(item, position);

                }
            });


        }
    }
}
