/*
 * Shows a list of area JSON objects, each row with its "AreaName", a separator and a selection
 * tick, and hands a tapped area back to the hosting activity. The adapter stores each row's JSON
 * object in its holder at bind time. The holder's click listener later passes that same object to
 * saveLocation when the context is a V2SetCurrentLocationActivity; with any other context a tap
 * does nothing.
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
import com.jalratix.shopnow.v2.V2SetCurrentLocationActivity;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AreaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * The constructor's list replaces this initial empty list, and getItemCount and binding read
     * it directly, so the caller must notify the adapter after changing its size.
     */
    private List<JSONObject> items = new ArrayList<>();

    public AreaListAdapter(RecyclerView recyclerView, Context context, List<JSONObject> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof AreaViewHolder) {
            final AreaViewHolder genericViewHolder = (AreaViewHolder) holder;
            genericViewHolder.item = items.get(position);

            try {
                genericViewHolder.nameText.setText(genericViewHolder.item.getString("AreaName"));

                // The last row hides its separator with GONE. Every other row sets VISIBLE
                // explicitly because a recycled holder keeps the visibility from its previous row.
                if(position == (items.size() - 1)) {
                    genericViewHolder.separatorView.setVisibility(View.GONE);
                }
                else {
                    genericViewHolder.separatorView.setVisibility(View.VISIBLE);
                }

                // "selected" must be present, or the exception is logged and the tick and colour
                // stay as the recycled holder last had them. The tick uses INVISIBLE, so
                // unselected rows keep its space and names stay aligned.
                if(genericViewHolder.item.getBoolean("selected")) {
                    genericViewHolder.selectIcon.setVisibility(View.VISIBLE);
                    genericViewHolder.nameText.setTextColor(context.getColor(R.color.green_vectr));
                }
                else {
                    genericViewHolder.selectIcon.setVisibility(View.INVISIBLE);
                    genericViewHolder.nameText.setTextColor(context.getColor(R.color.gray_3));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.v2_place_list_item_view, parent, false);
        return new AreaViewHolder(view);
    }

    private class AreaViewHolder extends GroupViewHolder {
        TextView nameText;
        /**
         * Set on every bind, so the click listener created once in the constructor always passes
         * the area currently shown in this row.
         */
        JSONObject item;
        View separatorView;
        ImageView selectIcon;

        AreaViewHolder(View view) {
            super(view);
            separatorView = view.findViewById(R.id.separator_view);
            nameText = (TextView) view.findViewById(R.id.name_tv);
            selectIcon = (ImageView) view.findViewById(R.id.select_address_img);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(context instanceof V2SetCurrentLocationActivity) {
                        ((V2SetCurrentLocationActivity) context).saveLocation(item);
                    }
                }
            });
        }
    }
}
