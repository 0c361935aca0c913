/*
 * Shows a grid of preference options, each with a name, an image and a check mark, and toggles the
 * "Selected" flag of the tapped option's JSON object. In multiple-selection mode a tap flips only
 * that option; otherwise it flips the tapped option and clears the rest. After each tap every row
 * is rebound from the flags, and the callback receives the tapped item and its position.
 */
package com.jalratix.shopnow.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.JsonStatusCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.util.DebugLogger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceOptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Entries are edited in place by taps. Each must hold a boolean "Selected" before binding,
     * which PreferenceCategoryAdapter writes into the lists it passes in.
     */
    private List<JSONObject> items = new ArrayList<>();
    JsonStatusCallback callback;
    /**
     * Set once at construction. It decides whether taps may leave several options selected.
     */
    private boolean multipleSelection = false;

    public PreferenceOptionAdapter(Context context, RecyclerView recyclerView, List<JSONObject> items, boolean multipleSelection, JsonStatusCallback callback) {
        this.items = items;
        this.callback = callback;
        this.multipleSelection = multipleSelection;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof PreferenceOptionViewHolder) {
            final PreferenceOptionViewHolder genericViewHolder = (PreferenceOptionViewHolder) holder;
            genericViewHolder.item = items.get(position);
            genericViewHolder.position = position;

            try {
                genericViewHolder.nameText.setText(genericViewHolder.item.getString("Name"));
                ImageLoader.getInstance().displayImage(genericViewHolder.item.getString("ImageURL"), genericViewHolder.image, Manager.getInstance().imageConfig);

                DebugLogger.log("genericViewHolder.jsonObject", genericViewHolder.item.toString());

                // Selected rows show the check on a black circle; others show a gray circle with
                // the check INVISIBLE, so the layout does not shift on toggling. A missing
                // "Selected" throws, and the row keeps its recycled look.
                if(genericViewHolder.item.getBoolean("Selected")) {
                    genericViewHolder.checkIcon.setVisibility(View.VISIBLE);
                    genericViewHolder.circleBackground.setBackgroundResource(R.drawable.circle_black);
                }
                else {
                    genericViewHolder.checkIcon.setVisibility(View.INVISIBLE);
                    genericViewHolder.circleBackground.setBackgroundResource(R.drawable.circle_gray);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.v2_preference_view, parent, false);
        return new PreferenceOptionViewHolder(view);
    }

    private class PreferenceOptionViewHolder extends GroupViewHolder {
        TextView nameText;
        ImageView image, checkIcon;
        JSONObject item;
        /**
         * Recorded at bind and used by the click listener to find the tapped entry in items.
         */
        int position;
        View circleBackground;

        PreferenceOptionViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.item_name_tv);
            checkIcon = (ImageView) view.findViewById(R.id.check_status_item_image);
            image = (ImageView) view.findViewById(R.id.item_image);
            circleBackground = view.findViewById(R.id.circle_bg_view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if(multipleSelection) {
                            items.get(position).put("Selected", !items.get(position).getBoolean("Selected"));
                        }
                        else {
                            // single selection: toggle the tapped option and clear all others
                            for (int i = 0; i < items.size(); i++) {
                                if(i == position) {
                                    // Reads the old value before writing the new one. With A
                                    // selected and B not, tapping A leaves nothing selected, and
                                    // tapping B leaves only B selected.
                                    items.get(i).put("Selected", !items.get(position).getBoolean("Selected"));
                                }
                                else {
                                    items.get(i).put("Selected", false);
                                }
                            }
                        }

                        // Rebinds every row because a single-selection tap can change several rows
                        // at once.
                        notifyDataSetChanged();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Runs after the try block, so the callback still fires with the tapped item
                    // even when reading a flag failed.
                    callback.onJsonResult(item, position);
                }
            });
        }
    }
}
