/*
 * Lists cash-box transactions, each a JSONObject, with remarks, the date text exactly as received,
 * and a signed amount in KD. The sign, colour and icon of the amount depend on TransactionTypeID.
 * The holder only looks up its views and has no click handling, so all the work happens in
 * onBindViewHolder. Created rows and bound positions are also handed to a RecyclerViewAnimator
 * built on the same RecyclerView.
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
import com.jalratix.shopnow.util.RecyclerViewAnimator;

import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CashBoxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<JSONObject> items = new ArrayList<>();

    /**
     * Three fixed decimals with at least one integer digit, as in the cart prices.
     */
    NumberFormat amountFormat = new DecimalFormat("#0.000");
    private Context context;
    private RecyclerViewAnimator helper;

    public CashBoxAdapter(RecyclerView rv, Context context, List<JSONObject> items) {


        this.context = context;
        this.items = items;
        // Builds the animator on the same RecyclerView that shows these rows.
        helper = new RecyclerViewAnimator(rv);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    private class CashBoxViewHolder extends GroupViewHolder {
        final TextView remarkView, amountView, dateView;
        final ImageView iconView;

        /**
         * Set on every bind but read only during that bind.
         */
        JSONObject item;

        CashBoxViewHolder(View v) {
            super(v);
            iconView = v.findViewById(R.id.icon_imv);
            dateView = v.findViewById(R.id.date_info_tv);
            amountView = v.findViewById(R.id.amount_info_tv);
            remarkView = v.findViewById(R.id.remark_info_tv);


        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CashBoxViewHolder) {
            final CashBoxViewHolder vh = (CashBoxViewHolder) holder;
            vh.item = items.get(position);

            try {
                vh.remarkView.setText(vh.item.getString("Remarks"));

                String date = vh.item.getString("Date");

                vh.dateView.setText(date);
                // Transaction type 1 is a credit, anything else a debit
                if (vh.item.getInt("TransactionTypeID") == 1) {
                    // Amount 2.5 with type 1 shows "+ 2.500 KD" in green with the received icon.
                    // The same amount with any other type shows "- 2.500 KD" in red with the sent
                    // icon.
                    vh.amountView.setText("+ " + amountFormat.format(vh.item.getDouble("Amount")) + " KD");
                    vh.amountView.setTextColor(context.getResources().getColor(R.color.tiffin_8_green));
                    vh.iconView.setImageResource(R.drawable.ic_call_received_black_24dp);


                } else {
                    vh.amountView.setText("- " + amountFormat.format(vh.item.getDouble("Amount")) + " KD");
                    vh.amountView.setTextColor(context.getResources().getColor(R.color.red));
                    vh.iconView.setImageResource(R.drawable.ic_call_made_black_24dp);

                }

                // Skipped when a JSONException stops the bind first.
                helper.animateIfNewPosition(holder.itemView, position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cash_box_list_item_view, parent, false);
        // Called once per inflated row, before it has any data.
        helper.animateNewItem(v);
        return new CashBoxViewHolder(v);


    }
}
