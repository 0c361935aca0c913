/*
 * Fills rows for the orders inside one checkout: package image, name, meal count, order number,
 * payment status, price with a struck-through original amount, and a veg or non-veg marker.
 * onBindViewHolder reads each field from the JSONObject at that position and stores the object in
 * the holder. The three edit buttons' listeners read that stored object on tap and hand it to
 * V2OrderDetailsActivity. StatusID decides which edit buttons appear and the status text colour,
 * and the branches set these explicitly so recycled rows do not keep earlier values.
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
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.v2.V2OrderDetailsActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<JSONObject> items = new ArrayList<>();
    private NumberFormat priceFormat = new DecimalFormat ("#0.000");
    private Context context;

    public OrderItemAdapter(RecyclerView view, Context context, List<JSONObject> items) {

        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof OrderItemViewHolder) {
            OrderItemViewHolder vItem = (OrderItemViewHolder) holder;
            // The order is stored before any field is read, so the edit listeners act on this
            // row's order even if a later getter throws.
            vItem.order = items.get(position);

            try {
                // getInt throws JSONException if NumberOfMeals is absent or not numeric, which
                // skips the rest of this row's binding.
                vItem.mealsTv.setText(String.format( "No. Of Meals : %d", vItem.order.getInt("NumberOfMeals")));
                vItem.itemNameTv.setText(vItem.order.getString("Name"));

                vItem.orderNumberTv.setText("# "+vItem.order.getString("OrderNumber"));

                vItem.statusTv.setText(vItem.order.getString("PaymentStatus"));

                vItem.itemPriceTv.setText(vItem.order.getString("TotalAmount"));

                // Amounts are compared as text, so equal values written differently, such as "5.5"
                // and "5.500", still show the original price struck through.
                if(vItem.order.getString("TotalAmount").equals(vItem.order.getString("ActualAmount"))){

                    // Blank text is enough here, because a strike-through flag left on a recycled
                    // row has nothing to draw.
                    vItem.itemMainPriceTv.setText("");
                }else{
                    vItem.itemMainPriceTv.setText(vItem.order.getString("ActualAmount"));
                    // The OR keeps the view's existing paint flags and adds strike-through on top.
                    vItem.itemMainPriceTv.setPaintFlags(vItem.itemMainPriceTv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }

                int statusId = vItem.order.getInt("StatusID");


                DebugLogger.log("StatusID",""+vItem.order.toString());

                DebugLogger.log("StatusID",""+statusId);

                // Edit actions are only offered for orders in status 2 or 5 with days remaining
                if((statusId == 2 || statusId == 5) && vItem.order.getInt("NumberOfRemainingDays") !=0){

                    vItem.editMenuTv.setVisibility(View.VISIBLE);
                    vItem.editScheduleTv.setVisibility(View.VISIBLE);

                    // An empty PreferenceCategories array hides only the preference button, while
                    // the schedule and menu buttons stay visible.
                    if(vItem.order.getJSONArray("PreferenceCategories").length() ==0){

                        vItem.editPrefTv.setVisibility(View.GONE);
                    }else{
                        vItem.editPrefTv.setVisibility(View.VISIBLE);
                    }

                }else{
                    // All three buttons are hidden explicitly so a recycled row that showed them
                    // earlier does not keep them.
                    vItem.editMenuTv.setVisibility(View.GONE);
                    vItem.editPrefTv.setVisibility(View.GONE);
                    vItem.editScheduleTv.setVisibility(View.GONE);

                }

                // The match is trimmed and case-insensitive, so " Veg " gets the veg icon; any
                // other value gets non_veg.
                if(vItem.order.getString("FoodCategoryType").trim().equalsIgnoreCase("veg")){
                    vItem.foodTypeImg.setImageResource(R.drawable.veg);
                }else{
                    vItem.foodTypeImg.setImageResource(R.drawable.non_veg);
                }

                // Ids 1 to 8 each map to a colour. The last two branches both use gray_6, so any
                // id outside 1 to 8, for example 9 or 0, is shown in gray_6.
                if (statusId == 1 || statusId == 5) {
                    vItem.statusTv.setTextColor(context.getResources().getColor(R.color.orange2));


                } else if (statusId == 2 || statusId == 6) {


                    vItem.statusTv.setTextColor(context.getResources().getColor(R.color.v2_green));


                } else if (statusId == 3 || statusId == 4 || statusId == 7) {

                    vItem.statusTv.setTextColor(context.getResources().getColor(R.color.red));


                } else if (statusId == 8) {

                    vItem.statusTv.setTextColor(context.getResources().getColor(R.color.gray_3));

                } else if(statusId == 10 || statusId == 11 || statusId == 12){

                    vItem.statusTv.setTextColor(context.getResources().getColor(R.color.gray_6));

                }else{
                    vItem.statusTv.setTextColor(context.getResources().getColor(R.color.gray_6));

                }



                ImageLoader.getInstance().displayImage(vItem.order.getString("PackageURL"), vItem.itemImg, Manager.getInstance().imageConfig);

            }catch (JSONException e){

                e.printStackTrace();
            }

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.v2_order_item_view,parent, false);

        vh = new OrderItemViewHolder(v);

        return vh;
    }

    private class OrderItemViewHolder extends GroupViewHolder {

        ImageView itemImg, foodTypeImg;

        TextView itemNameTv, itemPriceTv,itemMainPriceTv,orderNumberTv, statusTv, mealsTv , editScheduleTv,editPrefTv, editMenuTv;

        JSONObject order;

        OrderItemViewHolder(View v) {

            super(v);

            statusTv = v.findViewById(R.id.status_tv);
            orderNumberTv = v.findViewById(R.id.order_number_tv);
            mealsTv = v.findViewById(R.id.no_of_meals_tv);
            editPrefTv = v.findViewById(R.id.edit_pref_tv);
            editScheduleTv = v.findViewById(R.id.edit_schedule_tv);
            editMenuTv = v.findViewById(R.id.edit_menu_tv);

            foodTypeImg = v.findViewById(R.id.type_status_img);
            itemImg = v.findViewById(R.id.image_img);
            itemNameTv = v.findViewById(R.id.item_name_tv);
            itemPriceTv = v.findViewById(R.id.item_price_tv);
            itemMainPriceTv = v.findViewById(R.id.item_main_price_tv);

            // Each listener reads the holder's order field at tap time, so it uses the order last
            // bound to the row. The context must be a V2OrderDetailsActivity for these casts to
            // succeed.
            editPrefTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((V2OrderDetailsActivity)context).showPreferenceEditPanel(order);
                }
            });
            editScheduleTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((V2OrderDetailsActivity)context).showDaysEditPanel(order);
                }
            });
            // The menu button passes the bound order to refreshOrder instead of opening an edit
            // panel.
            editMenuTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((V2OrderDetailsActivity)context).refreshOrder(order);
                }
            });
        }
    }
}
