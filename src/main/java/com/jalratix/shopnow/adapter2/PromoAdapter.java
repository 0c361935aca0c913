/*
 * Lists promo vouchers as tappable rows on the payment screen; each voucher is a JSONObject with
 * VoucherCode and Description. onBindViewHolder copies the voucher into its PromoViewHolder and
 * fills the two text views. A tap on a row hands that voucher to the host
 * SingleMealPaymentActivity through showVoucherCode. The voucher list is held by reference, so
 * getItemCount follows its current size.
 */
package com.jalratix.shopnow.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.singlemeal.SingleMealPaymentActivity;
import com.jalratix.shopnow.util.RecyclerViewAnimator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<JSONObject> vouchers = new ArrayList<>();

    private Context context;
    private RecyclerViewAnimator helper;

    public PromoAdapter(RecyclerView view, Context context, List<JSONObject> vouchers) {
        this.context = context;
        this.vouchers = vouchers;
        helper = new RecyclerViewAnimator(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sm_promo_list_item_view, parent, false);
        helper.animateNewItem(view);
        return new PromoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof PromoViewHolder) {
            PromoViewHolder viewHolder = (PromoViewHolder) holder;
            // Stored on the holder because the click listener, set up once in the constructor,
            // reads the voucher bound most recently.
            viewHolder.voucher = vouchers.get(position);
            viewHolder.position = position;
            try {

                // getString throws when VoucherCode or Description is missing, which skips the
                // remaining text and the animation call for that row.
                viewHolder.codeText.setText(viewHolder.voucher.getString("VoucherCode") );

                viewHolder.descriptionText.setText(viewHolder.voucher.getString("Description"));

                helper.animateIfNewPosition(holder.itemView, position);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return vouchers.size();
    }

    private class PromoViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder {

        TextView codeText;
        TextView descriptionText;

        int position;
        JSONObject voucher;

        PromoViewHolder(View v) {
            super(v);
            codeText = (TextView) v.findViewById(R.id.coupon_code_tv);
            descriptionText = (TextView) v.findViewById(R.id.promo_desc_tv);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a SingleMealPaymentActivity host reacts to the tap; in any other
                    // context it is ignored.
                    if (context instanceof SingleMealPaymentActivity) {
                        ((SingleMealPaymentActivity) context).showVoucherCode(voucher);
                    }
                }
            });
        }
    }
}
