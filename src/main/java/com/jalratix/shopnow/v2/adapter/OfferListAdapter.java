/*
 * Shows offer records, each a JSONObject, as rows with the voucher code, expiry text, offer name
 * and a banner image, and hands a tapped offer back to the hosting screen. RecyclerView calls
 * onCreateViewHolder to inflate a row and build its holder, then onBindViewHolder to fill it from
 * the list entry at that position. The bound JSONObject is stored in the holder, and the holder's
 * click listener reads it on tap, so a tap reports the offer last bound to that row.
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
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.v2.V2OfferListingActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private List<JSONObject> items = new ArrayList<>();
    private NumberFormat priceFormat = new DecimalFormat ("#0.000");
    private Context context;

    public OfferListAdapter(RecyclerView view, Context context, List<JSONObject> items) {

        this.context = context;
        // The caller's list is kept itself rather than a copy, so getItemCount and
        // onBindViewHolder read whatever the caller later puts in it.
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof OfferViewHolder) {
            OfferViewHolder vItem = (OfferViewHolder) holder;
            vItem.offer = items.get(position);

            // A missing key throws JSONException and ends binding at that field, so the fields
            // after it keep what a recycled row showed before.
            try {
                vItem.nameTv.setText(vItem.offer.getString("VoucherCode"));
                vItem.durationTv.setText(String.format("Expire on %s", vItem.offer.getString("ExpiryDate")));
                vItem.infoTv.setText(vItem.offer.getString("OfferName"));
                ImageLoader.getInstance().displayImage(vItem.offer.getString("ImageURL"), vItem.bannerImg, Manager.getInstance().imageConfig);

            }catch (JSONException e){

                e.printStackTrace();
            }

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        // attachToRoot is false because RecyclerView adds the row to the parent itself; viewType
        // is ignored since every row uses this one layout.
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.v2_offer_list_item_view,parent, false);

        vh = new OfferViewHolder(v);

        return vh;
    }

    private class OfferViewHolder extends GroupViewHolder {

        ImageView bannerImg;

        TextView nameTv,infoTv, durationTv;

        JSONObject offer;

        OfferViewHolder(View v) {

            super(v);

            bannerImg = v.findViewById(R.id.banner_img);
            TextView amountPerTv = v.findViewById(R.id.offer_amount_per_tv);
            nameTv = v.findViewById(R.id.offer_name_tv);
            infoTv = v.findViewById(R.id.offer_info_tv);
            durationTv = v.findViewById(R.id.offer_duration_tv);

            // The context given to the constructor must be a V2OfferListingActivity, or this cast
            // throws ClassCastException on tap.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((V2OfferListingActivity)context).applyOffer(offer);
                }
            });
        }
    }


}
