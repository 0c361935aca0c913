/*
 * Shows one row per date, giving its day, month and weekday, with a horizontal nested
 * MenuItemAdapter listing that date's "MenuScheduledItems". A tap on the row, or on one of its
 * nested items, stores that row's nested list as lastNestedItems and forwards the date object and
 * its position to the listener. The caller can then read getLastNestedItems to get the tapped
 * date's items and their selection state. Each bind builds a new nested list and a new nested
 * adapter. setItems swaps the whole date list and redraws.
 */
package com.jalratix.shopnow.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.JsonStatusCallback;
import com.jalratix.shopnow.util.DebugLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuDateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private List<JSONObject> items = new ArrayList<>();

    /**
     * Holds the nested list of whichever date row was tapped last, on the row or on one of its
     * items. It stays empty until the first such tap.
     */
    private List<JSONObject> lastNestedItems = new ArrayList<>();

    private JsonStatusCallback listener;

    private Context context;

    /**
     * Written by the nested callback with the index, within its date's nested list, of the last
     * tapped menu item.
     */
    private int selectedPosition;


    public MenuDateAdapter(Context context, final RecyclerView recyclerView, List<JSONObject> items, JsonStatusCallback listener) {

        this.context = context;
        this.items = items;

        this.listener = listener;

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull  RecyclerView.ViewHolder viewHolder, int position) {

        if (viewHolder instanceof MenuDateViewHolder) {


            final MenuDateViewHolder holder = (MenuDateViewHolder) viewHolder;

            holder.item = items.get(position);
            holder.position = position;




            try {


                holder.dateDayView.setText(holder.item.getString("DateDay"));
                holder.dateMonthView.setText(holder.item.getString("DateMonth"));
                holder.weekDayView.setText(holder.item.getString("DateWeekDay"));


                // A recycled holder starts with a fresh list so items are not appended twice
                holder.nestedItems = new ArrayList<>();

                // getJSONObject returns the objects stored in the date's array, so toggling
                // IsMenuSelected in the nested adapter also changes the date object the listener
                // later receives.
                for (int i = 0; i < holder.item.getJSONArray("MenuScheduledItems").length(); i++) {

                    holder.nestedItems.add(holder.item.getJSONArray("MenuScheduledItems").getJSONObject(i));
                }

                holder.caloriesView.setText(String.format("Total - %d Cal", 0));



                // The nested callback refers to the holder, which is why it is declared final; it
                // reads the holder's current item and position when a tap happens, not when the
                // adapter is built.
                holder.nestedAdapter = new MenuItemAdapter(context, holder.nestedRecyclerView, holder.nestedItems, true, new JsonStatusCallback() {
                    @Override
                    public void onJsonResult(JSONObject item, int index) {



                        selectedPosition = index;





                        // The nested adapter's list is the same instance as holder.nestedItems,
                        // and MenuItemAdapter flips the flag before calling back, so this list
                        // already holds the new selection.
                        lastNestedItems = holder.nestedAdapter.getItems();


                        DebugLogger.log("MenuDateItemViewAdapter", "mLastNestedItemList count : " + lastNestedItems.size());


                        // Forwards the date object and the date row's position rather than the
                        // tapped nested item, so the caller gets the same arguments as for a tap
                        // on the row itself.
                        listener.onJsonResult(holder.item, holder.position);




                    }
                });


                holder.nestedRecyclerView.setAdapter(holder.nestedAdapter);



            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull
                                                      ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.v2_menu_date_list_item_view, parent, false);
        return new MenuDateViewHolder(view);

    }

    private class MenuDateViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder {


        JSONObject item;
        TextView dateDayView, dateMonthView, weekDayView, caloriesView;
        RecyclerView nestedRecyclerView;

        MenuItemAdapter nestedAdapter;
        List<JSONObject> nestedItems = new ArrayList<>();

        int position;


        MenuDateViewHolder(View itemView) {
            super(itemView);

            caloriesView = itemView.findViewById(R.id.item_calories_tv);
            dateDayView = itemView.findViewById(R.id.date_1_tv);
            dateMonthView = itemView.findViewById(R.id.date_11_tv);
            weekDayView = itemView.findViewById(R.id.date_2_tv);

            nestedRecyclerView = itemView.findViewById(R.id.menu_item_rcv);
            // The layout manager is attached once per holder; each bind only swaps in a new
            // adapter.
            nestedRecyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));



            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {


                    // Points at the same list the nested adapter shows, so later toggles in that
                    // adapter stay visible through getLastNestedItems.
                    lastNestedItems = nestedItems;
                    listener.onJsonResult(item, position);


                }
            });

        }
    }

    /**
     * Returns the live list from the last tap, or the initial empty list if no tap has happened
     * yet.
     */
    public List<JSONObject> getLastNestedItems() {
        return lastNestedItems;
    }

    /**
     * lastNestedItems is not reset here, so it keeps the list from the last tap until the next
     * tap.
     */
    public void setItems(List<JSONObject> items) {

        this.items = items;


        notifyDataSetChanged();
    }
}
