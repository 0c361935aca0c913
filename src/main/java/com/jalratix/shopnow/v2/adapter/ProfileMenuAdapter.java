/*
 * Lists CMS pages, each a JSONObject, by its CMSTitle. Tapping a row starts
 * V2CustomWebpageActivity and passes the whole item, turned into a string, as the extra "data", so
 * the page receives every field of the entry. On every bind the info line is cleared and hidden.
 */
package com.jalratix.shopnow.v2.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.util.RecyclerViewAnimator;
import com.jalratix.shopnow.v2.V2CustomWebpageActivity;

import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<JSONObject> items = new ArrayList<>();
    private Context context;

    public ProfileMenuAdapter(RecyclerView rv, Context context, List<JSONObject> items) {
        this.context = context;
        this.items = items;
        new RecyclerViewAnimator(rv);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    private class ProfileMenuViewHolder extends GroupViewHolder {
        final TextView titleView, infoView;

        /**
         * Reassigned on every bind and read when the row is tapped.
         */
        JSONObject item;


        ProfileMenuViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.name_tv);
            final TextView extraView = v.findViewById(R.id.name_extra_tv);
            infoView = v.findViewById(R.id.name_info_tv);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The item travels as JSON text from toString, not as an object, so the
                    // receiving activity gets a string.
                    context.startActivity(new Intent(context, V2CustomWebpageActivity.class).
                            putExtra("data", item.toString()));

                }
            });


        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ProfileMenuViewHolder) {
            final ProfileMenuViewHolder vh = (ProfileMenuViewHolder) holder;
            vh.item = items.get(position);

            try {

                vh.titleView.setText(vh.item.getString("CMSTitle"));
                // Cleared and made INVISIBLE on every bind. This keeps the line's space and leaves
                // no text from a recycled row.
                vh.infoView.setText("");
                vh.infoView.setVisibility(View.INVISIBLE);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_menu_list_item_view, parent, false);
        return new ProfileMenuViewHolder(v);

    }

}
