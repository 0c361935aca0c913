/*
 * Lists cash box transactions from a list of JSON objects, each row showing remarks, date and a
 * signed amount in KD. TransactionTypeID 1 is shown with a plus sign in green and a received icon;
 * every other type gets a minus sign in red and a made icon. A RecyclerViewAnimator tied to the
 * list animates each newly created view, and onBindViewHolder asks it to animate rows bound at a
 * new position.
 */
package com.jalratix.shopnow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.util.RecyclerViewAnimator;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CashBoxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<JSONObject> items = new ArrayList<>();
    /**
     * Always three decimal places with at least one integer digit, for example 5 as 5.000 and 0.25
     * as 0.250; the decimal separator follows the default locale.
     */
    NumberFormat amountFormat = new DecimalFormat("#0.000");


    private RecyclerViewAnimator helper;

    public CashBoxAdapter(RecyclerView recyclerView, Context context, List<JSONObject> items) {
        this.context = context;
        this.items = items;
        // One animator per adapter, tied to the given RecyclerView and shared by
        // onCreateViewHolder and onBindViewHolder.
        helper = new RecyclerViewAnimator(recyclerView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CashBoxViewHolder) {
            CashBoxViewHolder viewHolder = (CashBoxViewHolder) holder;
            viewHolder.item = items.get(position);
            try {

                viewHolder.remarkView.setText(viewHolder.item.getString("Remarks"));
                String date = viewHolder.item.getString("Date");
                viewHolder.dateView.setText(date);
                // Example: type 1 with Amount 2.5 shows "+ 2.500 KD" in green, and type 2 with the
                // same amount shows "- 2.500 KD" in red. A missing key throws, and the row keeps
                // what a recycled holder showed before.
                if (viewHolder.item.getInt("TransactionTypeID") == 1) {
                    viewHolder.amountView.setText("+ " + amountFormat.format(viewHolder.item.getDouble("Amount")) +" KD");
                    viewHolder.amountView.setTextColor(context.getResources().getColor(R.color.tiffin_8_green));
                    viewHolder.iconView.setImageResource(R.drawable.ic_call_received_black_24dp);
                } else {
                    viewHolder.amountView.setText("- " + amountFormat.format(viewHolder.item.getDouble("Amount")) +" KD");
                    viewHolder.amountView.setTextColor(context.getResources().getColor(R.color.red));
                    viewHolder.iconView.setImageResource(R.drawable.ic_call_made_black_24dp);
                }
                // Reached only after every field is set, so a row whose JSON read throws is not
                // animated.
                helper.animateIfNewPosition(holder.itemView, position);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cash_box_list_item_view, parent, false);
        // The new view is given to the animator before a holder wraps it.
        helper.animateNewItem(view);
        return new CashBoxViewHolder(view);
    }

    private class CashBoxViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder {

        ImageView iconView;
        TextView dateView;
        TextView amountView;
        TextView remarkView;

        JSONObject item;

        CashBoxViewHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.icon_imv);
            dateView = (TextView) view.findViewById(R.id.date_info_tv);
            amountView = (TextView) view.findViewById(R.id.amount_info_tv);
            remarkView = (TextView) view.findViewById(R.id.remark_info_tv);
        }
    }
}
