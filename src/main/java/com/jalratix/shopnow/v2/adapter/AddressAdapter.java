/*
 * Shows saved addresses, each a JSONObject, as rows with three text lines and select, edit and
 * delete icons. onCreateViewHolder inflates a row and builds the holder, and the holder sets up
 * its click listeners once. onBindViewHolder then stores the current item in the holder and fills
 * the text. Each click reads the holder's item at the moment of the tap and passes it to the host
 * when the host is a V2AddressListingActivity; with any other host the tap does nothing.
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
import com.jalratix.shopnow.v2.V2AddressListingActivity;

import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Replaced in the constructor by the caller's list. The adapter holds that same list, so the
     * caller's later changes appear once a notify call redraws the rows.
     */
    private List<JSONObject> items = new ArrayList<>();
    /**
     * Serves only as the route back to the hosting activity for the three address actions.
     */
    private Context context;

    public AddressAdapter(RecyclerView rv, Context context, List<JSONObject> items) {


        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * One address row. The item field is reassigned every time the holder is reused, so the
     * listeners set once in the constructor always act on the address now on screen.
     */
    private class AddressViewHolder extends GroupViewHolder {
        final TextView addressLine1View, addressLine2View, addressLine3View;
        final ImageView selectView, editView, deleteView;
        final View separatorView;

        /**
         * Set in onBindViewHolder and null until the first bind. The listeners read it when
         * clicked, not when they are created.
         */
        JSONObject item;


        AddressViewHolder(View v) {
            super(v);
            separatorView = v.findViewById(R.id.separator_view);
            addressLine1View = v.findViewById(R.id.address_line_1_tv);
            addressLine2View = v.findViewById(R.id.address_line_2_tv);
            addressLine3View = v.findViewById(R.id.address_line_3_tv);

            selectView = v.findViewById(R.id.select_address_img);
            editView = v.findViewById(R.id.edit_address_img);
            deleteView = v.findViewById(R.id.delete_address_img);

            // Both the select icon and a tap on the rest of the row return the bound address to
            // the host.
            selectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (context instanceof V2AddressListingActivity) {
                        ((V2AddressListingActivity) context).returnSelectedAddress(item);
                    }
                }
            });

            editView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (context instanceof V2AddressListingActivity) {
                        ((V2AddressListingActivity) context).editAddress(item);
                    }
                }
            });


            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (context instanceof V2AddressListingActivity) {
                        ((V2AddressListingActivity) context).confirmDeleteAddress(item);
                    }
                }
            });

            // A tap anywhere on the row that the icons do not take behaves like the select icon.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (context instanceof V2AddressListingActivity) {
                        ((V2AddressListingActivity) context).returnSelectedAddress(item);
                    }
                }
            });


        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AddressViewHolder) {
            final AddressViewHolder vh = (AddressViewHolder) holder;
            // Must be assigned before any click can happen on this row, because every listener
            // reads it.
            vh.item = items.get(position);

            try {
                vh.addressLine1View.setText(vh.item.getString("AreaName"));
                vh.addressLine2View.setText(vh.item.getString("AddressName"));

                // BlockNo text equal to "null" in any case is shown as blank, which covers a JSON
                // null read through getString. For example, "null" shows "" and "12" shows "12".
                vh.addressLine3View.setText(vh.item.getString("BlockNo").equalsIgnoreCase("null") ? "" :
                        vh.item.getString("BlockNo"));

                // No separator after the last address
                if (position == items.size() - 1) {
                    vh.separatorView.setVisibility(View.GONE);
                } else {
                    // Reset on every bind, because a recycled holder may last have shown the final
                    // row with its separator gone.
                    vh.separatorView.setVisibility(View.VISIBLE);
                }


            } catch (JSONException e) {
                // A missing key ends the bind at that point. Views set before it keep their new
                // text, and the later ones keep whatever a recycled row held.
                e.printStackTrace();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.address_list_item_view, parent, false);
        return new AddressViewHolder(v);

    }

}
