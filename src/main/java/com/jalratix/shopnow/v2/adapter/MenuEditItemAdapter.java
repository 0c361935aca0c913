/*
 * Lists menu items whose selection is edited in place through each object's "IsMenuSelected" flag.
 * The constructor picks one of two modes. In curry mode, items of type ID 1 and type ID 2 cannot
 * be mixed, and each type has its own cap. Otherwise the list works as single choice: the tapped
 * item toggles and every other item is cleared. After a tap is accepted, all rows are redrawn and
 * the listener is told. A tap refused by curry mode shows a Toast and returns before the listener
 * is called.
 */
package com.jalratix.shopnow.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.JsonStatusCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.util.DebugLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuEditItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private List<JSONObject> items = new ArrayList<>();


    private Context context;

    JsonStatusCallback listener;

    private boolean curryMode = false;

    /**
     * Read only in curry mode, where the number of selected items of a type must be below its
     * limit before one more of that type can be picked.
     */
    int curryLimit, nonCurryLimit;

    public MenuEditItemAdapter(Context context, final RecyclerView recyclerView, List<JSONObject> items, boolean curryMode, int curryLimit, int nonCurryLimit, JsonStatusCallback listener) {

        this.context = context;
        this.items = items;

        this.listener = listener;

        this.curryMode = curryMode;

        this.curryLimit = curryLimit;
        this.nonCurryLimit = nonCurryLimit;

        DebugLogger.log("MenuEditItemViewAdapter", "CurryCount : " + curryLimit);
        DebugLogger.log("MenuEditItemViewAdapter", "NonCurryCount : " + nonCurryLimit);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull  RecyclerView.ViewHolder viewHolder, int position) {

        if (viewHolder instanceof MenuEditViewHolder) {


            final MenuEditViewHolder holder = (MenuEditViewHolder) viewHolder;

            holder.item = items.get(position);

            holder.position = position;




            try {

                holder.nameView.setText(holder.item.getString("ItemName"));
                holder.typeView.setText(holder.item.getString("MenuItemTypeName"));

                // An empty icon URL sets the default drawable, which also replaces an image left
                // over from this holder's previous bind.
                if (!holder.item.getString("MenuIconUrl").isEmpty())
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(holder.item.getString("MenuIconUrl"), holder.itemImageView, Manager.getInstance().imageConfig);
                else
                    holder.itemImageView.setImageResource(R.drawable.default_img);

                // Unselected rows use INVISIBLE rather than GONE, so the check mark keeps its
                // space and the row layout does not shift when selection changes.
                if(holder.item.getBoolean("IsMenuSelected")) {

                    holder.checkView.setVisibility(View.VISIBLE);
                    holder.circleBackground.setBackgroundResource(R.drawable.circle_black);

                } else {
                    holder.checkView.setVisibility(View.INVISIBLE);
                    holder.circleBackground.setBackgroundResource(R.drawable.circle_gray);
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
                .inflate(R.layout.v2_menu_view_new, parent, false);
        return new MenuEditViewHolder(view);

    }

    private class MenuEditViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder {


        JSONObject item;
        TextView typeView, nameView;
        ImageView checkView, itemImageView;
        View circleBackground;

        int position;


        MenuEditViewHolder(View itemView) {
            super(itemView);

            typeView = itemView.findViewById(R.id.item_type_tv);
            nameView = itemView.findViewById(R.id.item_name_tv);
            checkView = itemView.findViewById(R.id.check_status_item_image);
            itemImageView = itemView.findViewById(R.id.item_image);
            circleBackground = itemView.findViewById(R.id.circle_bg_view);




            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {





                    try {


                        if(curryMode) {
                            // The counts are rebuilt from the whole list on every tap, so they
                            // always match the flags as they are at that moment.
                            int CurryItemCount = 0, NonCurryItemCount = 0;


                            for(int x = 0; x < items.size(); x++) {

                                if(items.get(x).getBoolean("IsMenuSelected") && items.get(x).getInt("MenuItemTypeID") == 1) {
                                    CurryItemCount++;
                                }

                                if(items.get(x).getBoolean("IsMenuSelected") && items.get(x).getInt("MenuItemTypeID") == 2) {
                                    NonCurryItemCount++;
                                }
                            }

                            // Only picking a new item is blocked, because the test requires the
                            // tapped item to be unselected; deselecting always passes. Example:
                            // one type-1 item is selected and an unselected type-2 item is tapped,
                            // so CurryItemCount is 1 and the tap is refused. Items of any other
                            // type are neither counted nor blocked here.
                            if((CurryItemCount > 0 && !items.get(position).getBoolean("IsMenuSelected") && items.get(position).getInt("MenuItemTypeID") == 2) || (NonCurryItemCount > 0 && !items.get(position).getBoolean("IsMenuSelected") && items.get(position).getInt("MenuItemTypeID") == 1)) {

                                Toast.makeText(context, "You can either select Curry or Non Curry. You can't select both.", Toast.LENGTH_SHORT).show();
                                return;

                            } else {

                                // Example: with curryLimit 2 and two type-1 items already
                                // selected, tapping a third unselected type-1 item is refused. A
                                // limit of 0 refuses every new pick of that type.
                                if(!items.get(position).getBoolean("IsMenuSelected") && items.get(position).getInt("MenuItemTypeID") == 1 && (CurryItemCount >= curryLimit)) {

                                    Toast.makeText(context, "You can select only " + curryLimit + " " + items.get(position).getString("MenuItemTypeName") + "!", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                else if(!items.get(position).getBoolean("IsMenuSelected") && items.get(position).getInt("MenuItemTypeID") == 2 && (NonCurryItemCount >= nonCurryLimit)) {

                                    Toast.makeText(context, "You can select only " + nonCurryLimit + " " + items.get(position).getString("MenuItemTypeName") + "!", Toast.LENGTH_SHORT).show();
                                    return;


                                } else {


                                    // This is reached only when none of the checks refused the
                                    // tap, including a deselect or a type other than 1 or 2.
                                    items.get(position).put("IsMenuSelected", !items.get(position).getBoolean("IsMenuSelected"));

                                }
                            }

                        }
                        else {
                            // For the tapped index, the flag is read before it is written, so it
                            // flips; every other item is cleared. At most one item stays selected,
                            // and tapping the selected item clears them all.
                            for (int x = 0; x < items.size(); x++) {

                                if (x == position) {

                                    items.get(x).put("IsMenuSelected", !items.get(position).getBoolean("IsMenuSelected"));


                                } else {
                                    items.get(x).put("IsMenuSelected", false);
                                }


                            }
                        }

                        // A full redraw is needed because single-choice mode can change rows other
                        // than the tapped one.
                        notifyDataSetChanged();

                    } catch (JSONException e) { e.printStackTrace(); }

                    // Sits outside the try, so the listener is still called when a JSONException
                    // stopped the update; only the Toast branches skip it.
                    listener.onJsonResult(item, position);




                }
            });

        }
    }


    /**
     * Returns the live list, with the selection flags as the taps have left them.
     */
    public List<JSONObject> getItems() {
        return items;
    }

    /**
     * Replaces the list reference and redraws; the limits and the mode set in the constructor stay
     * the same.
     */
    public void setItems(List<JSONObject> items) {

        this.items = items;


        notifyDataSetChanged();
    }

}
