/*
 * Lists voucher codes from JSON objects and, on a tap, passes the row's object to the cart screen
 * hosting the list. The host is found by checking the context type: MyCartActivity gets
 * applyVoucher and V2CartActivity gets restoreVoucher. Any other context ignores the tap. One
 * RecyclerViewAnimator is given each new view and each bound position.
 */
package com.jalratix.shopnow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.MyCartActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.util.RecyclerViewAnimator;
import com.jalratix.shopnow.v2.V2CartActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

public class PromoCodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<JSONObject> items = new ArrayList<>();
    private RecyclerViewAnimator itemHelper;
    private Context context;

    public PromoCodeAdapter(RecyclerView recyclerView, Context context, List<JSONObject> items) {
        this.context = context;
        this.items = items;
        itemHelper = new RecyclerViewAnimator(recyclerView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof PromoCodeViewHolder) {
            PromoCodeViewHolder viewHolder = (PromoCodeViewHolder) holder;
            viewHolder.item = items.get(position);
            viewHolder.position = position;
            try {
                // A missing "VoucherCode" throws. The catch then skips the animator call, and a
                // recycled row keeps its old code.
                viewHolder.codeText.setText(viewHolder.item.getString("VoucherCode"));
                itemHelper.animateIfNewPosition(holder.itemView, position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.promo_code_list_item_view, parent, false);
        // The animator gets the view at creation, before a holder or data is attached.
        itemHelper.animateNewItem(view);
        return new PromoCodeViewHolder(view);
    }

    /**
     * Based on the expandable-list library's GroupViewHolder; item is filled in at bind time, and
     * the listener reads it when tapped.
     */
    private class PromoCodeViewHolder extends GroupViewHolder {
        TextView codeText;
        JSONObject item;
        int position;
        PromoCodeViewHolder(View view) {
            super(view);
            codeText = (TextView) view.findViewById(R.id.promo_code_tv);
            ImageView promoCodeAddImg = (ImageView) view.findViewById(R.id.promo_code_add_img);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // MyCartActivity is checked first, so a context that matched both types would
                    // take the applyVoucher path.
                    if (context instanceof MyCartActivity) {
                        ((MyCartActivity) context).applyVoucher(item);
                    } else if (context instanceof V2CartActivity) {
                        ((V2CartActivity) context).restoreVoucher(item);
                    }
                }
            });
        }
    }
}
