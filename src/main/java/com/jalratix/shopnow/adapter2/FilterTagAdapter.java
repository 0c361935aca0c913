/*
 * Shows filter tags as toggle rows and keeps the chosen TagIDs in a list shared with Manager; each
 * tag is a JSONObject with TagName, TagID and an optional IsSelected flag. Binding copies the tag
 * and position into its FilterViewHolder and draws a green or gray icon from the flag. A tap flips
 * the flag on the tag object and adds or removes its TagID in filterIds, then calls
 * notifyDataSetChanged so the rows redraw. Taps only act when the host is a
 * SingleMealMenuActivity. Tags are held by reference, so the list's owner also sees the flag
 * changes.
 */
package com.jalratix.shopnow.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.singlemeal.SingleMealMenuActivity;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.RecyclerViewAnimator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterTagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<String> filterIds = new ArrayList<>();

    private List<JSONObject> tags = new ArrayList<>();

    private Context context;
    private RecyclerViewAnimator helper;

    public FilterTagAdapter(RecyclerView view, Context context, List<JSONObject> tags) {
        this.context = context;
        this.tags = tags;
        helper = new RecyclerViewAnimator(view);

        // filterIds is the same list object as Manager's filterTagIds, not a copy. Every add or
        // remove below also changes that shared list.
        filterIds = Manager.getInstance().filterTagIds;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_list_item_view, parent, false);
        helper.animateNewItem(view);
        return new FilterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof FilterViewHolder) {
            FilterViewHolder viewHolder = (FilterViewHolder) holder;
            // The click listener reads tag and position from these fields, so they must be
            // refreshed on every bind.
            viewHolder.tag = tags.get(position);
            viewHolder.position = position;
            try {


                viewHolder.nameText.setText(viewHolder.tag.getString("TagName"));

                // A tag without IsSelected counts as unselected here instead of making getBoolean
                // throw.
                if (viewHolder.tag.has("IsSelected") && viewHolder.tag.getBoolean("IsSelected")) {
                    viewHolder.statusIcon.setImageResource(R.drawable.selcect_green);
                } else {
                    viewHolder.statusIcon.setImageResource(R.drawable.circle_gray);
                }

                helper.animateIfNewPosition(holder.itemView, position);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


    @Override
    public int getItemCount() {
        return tags.size();
    }

    private class FilterViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder {

        ImageView statusIcon;
        TextView nameText;

        int position;
        JSONObject tag;

        FilterViewHolder(View v) {
            super(v);
            statusIcon = (ImageView) v.findViewById(R.id.status_icon_img);
            nameText = (TextView) v.findViewById(R.id.name_tv);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context instanceof SingleMealMenuActivity) {


                        try {
                            DebugLogger.log("TagID", tag.getString("TagID"));
                            DebugLogger.log("filterDataIds", filterIds + "");

                            // Toggle: a tag currently flagged true becomes false, and a tag whose
                            // flag is false or absent becomes true.
                            boolean mIsSelected = true;

                            if (tags.get(position).has("IsSelected") && tags.get(position).getBoolean("IsSelected")) {
                                mIsSelected = false;

                            }
                            tags.get(position).put("IsSelected", mIsSelected);
                            DebugLogger.log("mIsSelected", mIsSelected + "");

                            // Selecting appends the TagID string, and deselecting removes its
                            // first equal entry; after selecting "3" and then "5", deselecting "3"
                            // leaves ["5"].
                            if (mIsSelected) {
                                filterIds.add(tag.getString("TagID"));
                            } else {
                                filterIds.remove(tag.getString("TagID"));
                            }

                            // Every row is rebound, although only the tapped row's icon changed.
                            notifyDataSetChanged();


                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                    }
                }
            });
        }
    }

}
