/*
 * Lists saved addresses as three text lines each, with a separator between rows, and routes taps
 * to the hosting AddressCorporateListingActivity. A tap on the row or on its select icon geocodes
 * the bound address, the delete icon asks for delete confirmation, and the edit icon, which the
 * holder makes invisible, is wired to editAddress. Each callback runs only when the context is
 * that activity. The holder's address field is replaced on every bind, so the listeners act on the
 * entry currently shown in the row.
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
import com.jalratix.shopnow.singlemeal.AddressCorporateListingActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list, held by reference to the list the caller passed in.
     */
    private List<JSONObject> addresses = new ArrayList<>();
    private Context context;

    public AddressAdapter(RecyclerView rv, Context context, List<JSONObject> addresses) {

        this.context = context;
        this.addresses = addresses;
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AddressViewHolder) {

            AddressViewHolder viewHolder = (AddressViewHolder) holder;
            viewHolder.address = addresses.get(position);
            try {
                viewHolder.line1Text.setText(viewHolder.address.getString("AreaName"));
                viewHolder.line2Text.setText(viewHolder.address.getString("AddressName"));
                // A BlockNo equal to "null" in any letter case, e.g. "NULL", gives an empty third
                // line; any other value, e.g. "4", is shown as it is.
                String line3 = "";
                if (!viewHolder.address.getString("BlockNo").equalsIgnoreCase("null")) line3 = viewHolder.address.getString("BlockNo");
                viewHolder.line3Text.setText(line3);

                // Only the last row hides its separator, e.g. with 3 addresses only position 2;
                // setting VISIBLE in the other case stops a recycled holder from keeping a hidden
                // separator.
                if (position == addresses.size()-1) viewHolder.separatorView.setVisibility(View.GONE);
                else viewHolder.separatorView.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                // A missing key ends the bind after logging, so later lines and the separator keep
                // the holder's previous values.
                e.printStackTrace();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.address_list_item_view, parent, false);
        return new AddressViewHolder(itemView);
    }

    /**
     * Every icon and the row itself call the activity with the address set at the most recent
     * bind.
     */
    private class AddressViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder {

        View separatorView;
        TextView line1Text, line2Text, line3Text;
        ImageView selectImage, editImage, deleteImage;

        JSONObject address;

        AddressViewHolder(View v) {
            super(v);

            separatorView = v.findViewById(R.id.separator_view);
            line1Text = v.findViewById(R.id.address_line_1_tv);
            line2Text = v.findViewById(R.id.address_line_2_tv);
            line3Text = v.findViewById(R.id.address_line_3_tv);
            selectImage = v.findViewById(R.id.select_address_img);
            editImage = v.findViewById(R.id.edit_address_img);
            deleteImage = v.findViewById(R.id.delete_address_img);

            // Visibility is fixed once per holder rather than per bind: select is shown, and edit
            // is INVISIBLE, so it still takes up its space in the layout.
            selectImage.setVisibility(View.VISIBLE);
            editImage.setVisibility(View.INVISIBLE);

            selectImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (context instanceof AddressCorporateListingActivity) {
                        ((AddressCorporateListingActivity) context).geocodeAddress(address);
                    }
                }
            });

            editImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (context instanceof AddressCorporateListingActivity) {
                        ((AddressCorporateListingActivity) context).editAddress(address);
                    }
                }
            });

            deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (context instanceof AddressCorporateListingActivity) {
                        ((AddressCorporateListingActivity) context).confirmDeleteAddress(address);
                    }
                }
            });

            // Tapping anywhere on the row has the same effect as the select icon.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (context instanceof AddressCorporateListingActivity) {
                        ((AddressCorporateListingActivity) context).geocodeAddress(address);
                    }
                }
            });
        }
    }
}
