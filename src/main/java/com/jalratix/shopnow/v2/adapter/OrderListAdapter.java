/*
 * Lists checkouts as rows showing the date, checkout number, amount paid and a status colour, and
 * opens V2OrderDetailsActivity for a tapped checkout. onBindViewHolder fills a row from the
 * JSONObject at that position and keeps the object in the holder. The row's click listener reads
 * that stored object to build the details intent. CheckOutStatusID picks a background and icon
 * pair, and each branch sets both so a recycled row does not keep another status's look.
 */
package com.jalratix.shopnow.v2.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.v2.V2OrderDetailsActivity;

import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * The caller's list itself is kept, so later changes to it are what getItemCount and
     * onBindViewHolder see.
     */
    private List<JSONObject> items = new ArrayList<>();
    private NumberFormat priceFormat = new DecimalFormat ("#0.000");
    private Context context;

    public OrderListAdapter(RecyclerView view, Context context, List<JSONObject> items) {

        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof OrderListViewHolder) {
            OrderListViewHolder vItem = (OrderListViewHolder) holder;
            vItem.checkOut = items.get(position);

            try {
                vItem.dateTv.setText(vItem.checkOut.getString("Date"));

                // For example, a CheckOutNumber of "1042" is shown as "#1042".
                vItem.orderNumberTv.setText(String.format("#%s", vItem.checkOut.getString("CheckOutNumber")));

                // The pattern #0.000 keeps at least one integer digit and exactly three decimals:
                // 12.5 becomes "12.500 KD" and 0.25 becomes "0.250 KD".
                vItem.amountPaidTv.setText(String.format("%s KD", priceFormat.format(vItem.checkOut.getDouble("TotalAmount"))));

                // The id is read before the branches; if it is missing, the JSONException leaves
                // the background and icon as the recycled row had them.
                int statusId = vItem.checkOut.getInt("CheckOutStatusID");


                if (statusId == 1 || statusId == 5) {
                    vItem.tempBg.setBackgroundResource(R.drawable.rounded_yellow_bg_8);
                    vItem.statusImg.setImageResource(R.drawable.ic_outline_restaurant_24_yellow);

                } else if (statusId == 2 || statusId == 6) {

                    vItem.tempBg.setBackgroundResource(R.drawable.rounded_green_bg_8);
                    vItem.statusImg.setImageResource(R.drawable.ic_outline_restaurant_24_green);

                } else if (statusId == 3 || statusId == 4 || statusId == 7) {

                    vItem.tempBg.setBackgroundResource(R.drawable.rounded_red_bg_8);
                    vItem.statusImg.setImageResource(R.drawable.ic_outline_restaurant_24_red);

                } else if (statusId == 8) {

                    vItem.tempBg.setBackgroundResource(R.drawable.rounded_gray_bg_8);
                    vItem.statusImg.setImageResource(R.drawable.ic_outline_restaurant_24_gray);

                } else if(statusId == 10 || statusId == 11 || statusId == 12){

                    // Ids 10-12 get a black background but the same gray icon as id 8. Ids not
                    // listed, such as 9, get the layout's plain line and placeholder image back.
                    vItem.tempBg.setBackgroundResource(R.drawable.rounded_black_bg_8);
                    vItem.statusImg.setImageResource(R.drawable.ic_outline_restaurant_24_gray);

                } else {

                    // A colour resource works as a background here because setBackgroundResource
                    // accepts any drawable resource, including a colour.
                    vItem.tempBg.setBackgroundResource(R.color.gray_2);
                    vItem.statusImg.setImageResource(R.drawable.ph_image);

                }

            }catch (JSONException e){

                e.printStackTrace();
            }

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.v2_order_list_item_view,parent, false);

        vh = new OrderListViewHolder(v);

        return vh;
    }

    private class OrderListViewHolder extends GroupViewHolder {

        ImageView statusImg;

        View tempBg;

        JSONObject checkOut;

        TextView dateTv,orderNumberTv, amountPaidTv;

        OrderListViewHolder(View v) {

            super(v);

            statusImg = v.findViewById(R.id.order_img);
            tempBg = v.findViewById(R.id.temp_bg_v);
            dateTv = v.findViewById(R.id.date_label_tv);
            orderNumberTv = v.findViewById(R.id.order_number_tv);
            amountPaidTv = v.findViewById(R.id.amount_paid_tv);

            // Tapping opens the details screen. The extra named UserCheckOutID carries the
            // CheckOutID value, and it is sent together with the status id.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // If either id is missing, the JSONException is caught and no screen
                        // opens.
                        context.startActivity(new Intent(context, V2OrderDetailsActivity.class).putExtra("UserCheckOutID", checkOut.getInt("CheckOutID")).putExtra("CheckOutStatusID", checkOut.getInt("CheckOutStatusID")));
                    }catch (JSONException e){

                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
