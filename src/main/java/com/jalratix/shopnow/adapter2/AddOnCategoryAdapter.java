/*
 * Shows one row per add-on category, each with a title and its own horizontal list of that
 * category's add-on items. Binding a row copies the category's AddOnItems into the holder's list,
 * gives each item a TotalCartItemCount of 0 when it has none and stamps it with the category's
 * AddOnCategoryID, then builds a fresh AddOnItemAdapter over that list. The item objects are the
 * ones stored in the category's JSON array, so changes the item adapter makes to them are also
 * visible through the category object. setItems swaps the whole list and redraws every row.
 */
package com.jalratix.shopnow.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.util.RecyclerViewAnimator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddOnCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list of category objects; the constructor and setItems store the caller's list by
     * reference instead of copying it.
     */
    private List<JSONObject> items = new ArrayList<>();
    private Context context;

    public AddOnCategoryAdapter(RecyclerView rv, Context context, List<JSONObject> items) {

        this.context = context;
        this.items = items;
        // The animator is built only for what its constructor does with rv; this adapter keeps no
        // reference to it.
        new RecyclerViewAnimator(rv);
    }

    public void setItems(List<JSONObject> items) {
        this.items = items;
        // Full refresh: every visible row is rebound, which also rebuilds each row's nested item
        // adapter.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AddOnCategoryViewHolder) {

            AddOnCategoryViewHolder viewHolder = (AddOnCategoryViewHolder) holder;
            viewHolder.category = items.get(position);
            viewHolder.position = position;
            try {
                viewHolder.titleText.setText(viewHolder.category.getString("AddOnCategoryName"));

                // A new horizontal layout manager and item adapter are attached on every bind, so
                // a recycled holder never keeps showing the previous category's items.
                viewHolder.layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                viewHolder.recyclerView.setLayoutManager(viewHolder.layoutManager);

                JSONArray itemsArray = viewHolder.category.getJSONArray("AddOnItems");

                // The holder's list lives as long as the holder and is reused across binds;
                // without this clear, a recycled row would append this category's items after the
                // old ones.
                viewHolder.addOnItems.clear();

                for (int i = 0; i < itemsArray.length(); i++) {

                    JSONObject item = itemsArray.getJSONObject(i);

                    // An item without a count gets 0, so later getInt reads in the item adapter
                    // find the key; an existing count, e.g. 2, is kept.
                    if (!item.has("TotalCartItemCount")) {
                        item.put("TotalCartItemCount", 0);
                    }

                    // Overwrites any existing value, so each item object carries the ID of the
                    // category it was bound under.
                    item.put("AddOnCategoryID", viewHolder.category.getInt("AddOnCategoryID"));

                    viewHolder.addOnItems.add(item);
                }

                viewHolder.itemAdapter = new AddOnItemAdapter(viewHolder.recyclerView, context, viewHolder.addOnItems);
                viewHolder.recyclerView.setAdapter(viewHolder.itemAdapter);

            } catch (JSONException e) {
                // A missing or mistyped key ends the bind after logging; views set before the
                // failure keep their new values, and the rest keep whatever the holder showed
                // last.
                e.printStackTrace();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.food_preference_vertical_man_list_item_view, parent, false);
        return new AddOnCategoryViewHolder(itemView);
    }

    /**
     * position records the index of the last bind, and category the object shown at that index.
     */
    private class AddOnCategoryViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder {

        TextView titleText;
        RecyclerView recyclerView;
        LinearLayoutManager layoutManager;
        AddOnItemAdapter itemAdapter;
        List<JSONObject> addOnItems = new ArrayList<>();

        JSONObject category;
        int position;

        AddOnCategoryViewHolder(View v) {
            super(v);

            titleText = v.findViewById(R.id.title_tv);
            recyclerView = v.findViewById(R.id.recycler_view);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    }
}
