/*
 * Shows cart orders, each a JSONObject, with name, meal count, a veg or non-veg icon and the price
 * to pay. When the original price differs, it is also shown, struck through. onBindViewHolder
 * reads both prices from text that may end in "KD" and formats them to three decimals. The remove
 * icon's listener, set once per holder, reads the holder's current item and passes its OrderID to
 * the host, which must be a V2CartActivity.
 */
package com.jalratix.shopnow.v2.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.v2.V2CartActivity;

import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<JSONObject> items = new ArrayList<>();
    private Context context;
    /**
     * Keeps at least one integer digit and exactly three decimals. For example, 7.5 becomes
     * "7.500" and 0.25 becomes "0.250".
     */
    private NumberFormat priceFormat = new DecimalFormat("#0.000");

    public CartAdapter(RecyclerView rv, Context context, List<JSONObject> items) {


        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    private class CartViewHolder extends GroupViewHolder {
        final TextView mealsView, nameView, priceView, mainPriceView;
        final ImageView removeView, typeStatusView;

        /**
         * Reassigned on every bind, so the remove icon always acts on the order now shown.
         */
        JSONObject item;


        CartViewHolder(View v) {
            super(v);
            mealsView = v.findViewById(R.id.no_of_meals_tv);
            removeView = v.findViewById(R.id.remove_img);
            typeStatusView = v.findViewById(R.id.type_status_img);

            nameView = v.findViewById(R.id.item_name_tv);
            priceView = v.findViewById(R.id.item_price_tv);
            mainPriceView = v.findViewById(R.id.item_main_price_tv);
            removeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cast is not checked, so any host other than V2CartActivity throws here.
                    // A missing OrderID only prints the trace and removes nothing.
                    try {
                        ((V2CartActivity) context).removeCartOrder(item.getInt("OrderID"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });

        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CartViewHolder) {
            final CartViewHolder vh = (CartViewHolder) holder;
            vh.item = items.get(position);

            try {
                double specialPrice, price;
                String specialPriceStr = vh.item.getString("SpecialPrice");
                String priceStr = vh.item.getString("Price");

                // Price may be a plain number or a number followed by KD. For example, "3.250 KD"
                // splits to "3.250 ", which trims and parses to 3.25.
                if (priceStr.contains("KD"))
                    price = Double.parseDouble(priceStr.split("KD")[0].trim());
                else
                    price = Double.parseDouble(priceStr.trim());


                // An empty SpecialPrice means there is no discount. The paid price then equals the
                // normal price, and the check below hides the struck-through view.
                if (specialPriceStr.isEmpty()) {
                    specialPrice = price;
                } else {
                    if (specialPriceStr.contains("KD"))
                        specialPrice = Double.parseDouble(specialPriceStr.split("KD")[0].trim());
                    else
                        specialPrice = Double.parseDouble(specialPriceStr.trim());
                }


                // The struck-through original price is only shown when a special price applies
                if (price == specialPrice) {
                    // Both values go through the same parsing, so "3.250 KD" and "3.250" compare
                    // equal and hide the original price.
                    vh.mainPriceView.setVisibility(View.INVISIBLE);
                } else {
                    vh.mainPriceView.setVisibility(View.VISIBLE);
                }

                vh.mealsView.setText(String.format("No. Of Meals : %d", vh.item.getInt("NumberOfMeals")));


                vh.nameView.setText(vh.item.getString("Name"));
                vh.priceView.setText(String.format("%s KD", priceFormat.format(specialPrice)));
                vh.mainPriceView.setText(String.format("%s KD", priceFormat.format(price)));
                // The strike flag is ORed into the existing flags, so setting it again on every
                // rebind changes nothing.
                vh.mainPriceView.setPaintFlags(vh.mainPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                // Only "veg", trimmed and in any case, gets the veg icon. Every other value,
                // including an empty one, gets non-veg.
                if (vh.item.getString("FoodCategoryType").trim().equalsIgnoreCase("veg")) {
                    vh.typeStatusView.setImageResource(R.drawable.veg);
                } else {
                    vh.typeStatusView.setImageResource(R.drawable.non_veg);
                }

            } catch (JSONException e) {
                // A missing key leaves the rest of this row unset for this bind, or as a recycled
                // view last showed it.
                e.printStackTrace();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.v2_cart_item_view, parent, false);
        return new CartViewHolder(v);

    }

}
