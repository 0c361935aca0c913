/*
 * Binds a list of address JSON objects to rows showing area name, address name and block number,
 * and sends row actions to the hosting AddressListingActivity. Each view holder keeps the JSON
 * object it last bound. Its select, edit and delete buttons and a tap on the row hand that object
 * to returnAddress, editAddress or confirmDelete. The separator is hidden on the last row only.
 */
package com.jalratix.shopnow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.AddressListingActivity;
import com.jalratix.shopnow.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * The constructor replaces this with the caller's list reference, so getItemCount and binding
     * read whatever that list holds at the time.
     */
    private List<JSONObject> addresses = new ArrayList<>();

    public AddressListAdapter(RecyclerView recyclerView, Context context, List<JSONObject> addresses) {
        this.context = context;
        this.addresses = addresses;
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder always returns an AddressViewHolder, so this check passes for every
        // row.
        if (holder instanceof AddressViewHolder) {
            AddressViewHolder viewHolder = (AddressViewHolder) holder;
            // Stored before the text is set. The click listeners are created once per holder and
            // read this field, so they act on the address of the row now bound.
            viewHolder.address = addresses.get(position);
            try {
                viewHolder.addressLine1View.setText(viewHolder.address.getString("AreaName"));
                viewHolder.addressLine2View.setText(viewHolder.address.getString("AddressName"));
                // A BlockNo holding the text null, in any case, shows as empty. A missing key
                // throws; the exception is printed, and the later fields and the separator keep a
                // recycled holder's earlier values.
                viewHolder.addressLine3View.setText(viewHolder.address.getString("BlockNo").equalsIgnoreCase("null")? "" : viewHolder.address.getString("BlockNo"));

                // Example: with 3 addresses, position 2 hides the separator and positions 0 and 1
                // show it. Both branches set visibility because holders are recycled between
                // positions.
                if (position == addresses.size() - 1){
                    viewHolder.separatorView.setVisibility(View.GONE);
                }else viewHolder.separatorView.setVisibility(View.VISIBLE);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.address_list_item_view, parent, false);
        return new AddressViewHolder(view);
    }

    /**
     * The library's GroupViewHolder is a RecyclerView.ViewHolder, which is why this plain adapter
     * can return it.
     */
    private class AddressViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder {
        TextView addressLine1View;
        TextView addressLine2View;
        TextView addressLine3View;

        ImageView selectButton;
        ImageView editButton;
        ImageView deleteButton;

        JSONObject address;

        View separatorView;

        AddressViewHolder(View view) {
            super(view);
            separatorView = view.findViewById(R.id.separator_view);
            addressLine1View = (TextView) view.findViewById(R.id.address_line_1_tv);
            addressLine2View = (TextView) view.findViewById(R.id.address_line_2_tv);
            addressLine3View = (TextView) view.findViewById(R.id.address_line_3_tv);

            selectButton = (ImageView) view.findViewById(R.id.select_address_img);
            editButton = (ImageView) view.findViewById(R.id.edit_address_img);
            deleteButton = (ImageView) view.findViewById(R.id.delete_address_img);

            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps do nothing when the context is not an AddressListingActivity.
                    if (context instanceof AddressListingActivity) {
                        ((AddressListingActivity) context).returnAddress(address);
                    }
                }
            });

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context instanceof AddressListingActivity) {
                        ((AddressListingActivity) context).editAddress(address);
                    }
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context instanceof AddressListingActivity) {
                        ((AddressListingActivity) context).confirmDelete(address);
                    }
                }
            });

            // A tap anywhere on the row does the same as the select button.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context instanceof AddressListingActivity) {
                        ((AddressListingActivity) context).returnAddress(address);
                    }
                }
            });
        }
    }
}
