/*
 * Shows menu items with name, calories and icon, plus a check mark when "IsMenuSelected" is true.
 * A tap toggles that flag in place with no limit or exclusivity, redraws all rows, then reports
 * the holder's bound item and position to the listener. MenuDateAdapter uses it as each date's
 * nested list and reads getItems from inside that callback. Because toggling changes the shared
 * JSONObject instances, the new state shows both through getItems and inside the objects the
 * caller passed in. The constructor keeps only the list and the listener.
 */
package com.jalratix.shopnow.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.JsonStatusCallback;
import com.jalratix.shopnow.core.Manager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private List<JSONObject> items = new ArrayList<>();


    JsonStatusCallback listener;

    public MenuItemAdapter( Context context, final RecyclerView recyclerView, List<JSONObject> items, boolean differentLook, JsonStatusCallback listener) {

        this.items = items;

        this.listener = listener;

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull  RecyclerView.ViewHolder viewHolder, int position) {

        if (viewHolder instanceof MenuItemViewHolder) {


            final MenuItemViewHolder holder = (MenuItemViewHolder) viewHolder;

            holder.item = items.get(position);

            holder.position = position;

            try {



                holder.nameView.setText(holder.item.getString("ItemName"));
                // Android's JSONObject.getString also turns a numeric value into text, so a
                // Calories value of 120 shows as "120 KCal".
                holder.caloriesView.setText(holder.item.getString("Calories") + " KCal");

                // Falling back to the default drawable on an empty URL also clears any image left
                // from this holder's previous bind.
                if (!holder.item.getString("MenuIconUrl").isEmpty())
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(holder.item.getString("MenuIconUrl"), holder.imageView, Manager.getInstance().imageConfig);
                else
                    holder.imageView.setImageResource(R.drawable.default_img);

                // GONE here removes the check mark's space entirely, unlike the INVISIBLE used by
                // MenuEditItemAdapter.
                if(holder.item.getBoolean("IsMenuSelected")) {

                    holder.checkView.setVisibility(View.VISIBLE);

                } else {
                    holder.checkView.setVisibility(View.GONE);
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
                .inflate(R.layout.v2_menu_view_2_new, parent, false);
        return new MenuItemViewHolder(view);

    }

    private class MenuItemViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder {


        TextView caloriesView, nameView;
        ImageView checkView, imageView;
        JSONObject item;
        int position;

        MenuItemViewHolder(View itemView) {
            super(itemView);

            caloriesView = itemView.findViewById(R.id.item_calories_tv);
            nameView = itemView.findViewById(R.id.item_name_tv);
            checkView = itemView.findViewById(R.id.check_status_item_image);
            imageView = itemView.findViewById(R.id.item_image);

            View circleBackground = itemView.findViewById(R.id.circle_bg_view);




            itemView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {


                    try {


                        // A missing or non-boolean flag makes getBoolean throw; the catch swallows
                        // it, and the redraw and listener call below still run.
                        items.get(position).put("IsMenuSelected", !items.get(position).getBoolean("IsMenuSelected"));


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Redraws every row so the tapped item's check mark follows its new flag.
                    notifyDataSetChanged();


                    // Called after the toggle, so a listener that reads getItems, as
                    // MenuDateAdapter does, sees the updated selection.
                    listener.onJsonResult(item, position);




                }
            });

        }
    }


    /**
     * Returns the live list instance, the same one passed to the constructor.
     */
    public List<JSONObject> getItems() {
        return items;
    }

}
