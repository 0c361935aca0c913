/*
 * Renders cart lines with name, image, quantity, a veg marker and a line total that includes
 * chosen add-ons. The total is the item's DiscountedPrice times its TotalNumber plus, for each
 * add-on item whose own TotalNumber is above zero, that add-on's DiscountedPrice times the main
 * item's TotalNumber. The plus and minus icons change TotalNumber on the shared JSONObject by one
 * and report the new count to SingleMealCartActivity through updateCartItem without redrawing
 * here. The tap-to-customize label opens the add-on listing for the item. The context has to be
 * that activity, since the holder casts it while it is being built.
 */
package com.jalratix.shopnow.adapter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.singlemeal.SingleMealCartActivity;
import com.jalratix.shopnow.util.RecyclerViewAnimator;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    NumberFormat priceFormat = new DecimalFormat("#0.000");
    private List<JSONObject> items = new ArrayList<>();
    private Context context;
    /**
     * One helper shared by onCreateViewHolder and onBindViewHolder for row animations on this
     * RecyclerView.
     */
    private RecyclerViewAnimator clickHelper;
    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;

    public CartAdapter(RecyclerView rv, Context context, List<JSONObject> items) {
        this.imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
        this.context = context;
        this.items = items;
        clickHelper = new RecyclerViewAnimator(rv);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CartViewHolder) {

            CartViewHolder viewHolder = (CartViewHolder) holder;
            viewHolder.item = items.get(position);
            try {

                viewHolder.nameText.setText(viewHolder.item.getString("ProductItemName"));

                // Base cost, e.g. DiscountedPrice 1.250 with TotalNumber 2 gives 2.5.
                double price = viewHolder.item.getDouble("DiscountedPrice") * viewHolder.item.getInt("TotalNumber");

                //adding item price for add-ons

                double addOnsPrice = 0;

                // The AddOnCategories array is looked up again on each pass; if it or a nested
                // AddOnItems array is missing, the bind stops here with the name already set and
                // the price, image and count left from the holder's previous use.
                for (int j = 0; j < viewHolder.item.getJSONArray("AddOnCategories").length(); j++) {
                    JSONObject addOnCategory = viewHolder.item.getJSONArray("AddOnCategories").getJSONObject(j);

                    for (int k = 0; k < addOnCategory.getJSONArray("AddOnItems").length(); k++) {
                        JSONObject addOnItem = addOnCategory.getJSONArray("AddOnItems").getJSONObject(k);

                        // An add-on's own TotalNumber only decides whether it counts; its price is
                        // multiplied by the main item's quantity. Example: item 1.250 x 2 with one
                        // chosen add-on at 0.300 gives 2.5 + 0.6, shown as "3.100 KD".
                        if (addOnItem.has("TotalNumber") && addOnItem.getInt("TotalNumber") > 0) {
                            addOnsPrice = addOnsPrice + (viewHolder.item.getInt("TotalNumber") * addOnItem.getDouble("DiscountedPrice"));

                        }

                    }

                }

                viewHolder.priceText.setText(priceFormat.format(price + addOnsPrice) + " KD");
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(viewHolder.item.getString("ImageURL"), viewHolder.itemImage, imageOptions);
                viewHolder.itemCountText.setText("" + viewHolder.item.getInt("TotalNumber"));

                // Each comma-separated tag is trimmed before it is compared, so " 2" matches "2".
                String[] tagIDs = viewHolder.item.getString("ProductTagIDs").split(",");

                // The first tag equal to 1 sets the veg icon and the first equal to 2 the non-veg
                // icon, ending the scan; any other tag before them sets the gray marker, which
                // stays only if neither appears. E.g. "5, 2" ends on non-veg and "5" on gray; an
                // empty string splits into one empty tag and also gives gray.
                for (int i = 0; i < tagIDs.length; i++) {

                    if (tagIDs[i].trim().equalsIgnoreCase("1")) {

                        viewHolder.vegStatusImage.setImageDrawable(context.getDrawable(R.drawable.veg));
                        break;
                    } else if (tagIDs[i].trim().equalsIgnoreCase("2")) {

                        viewHolder.vegStatusImage.setImageDrawable(context.getDrawable(R.drawable.non_veg));
                        break;
                    } else {
                        viewHolder.vegStatusImage.setImageDrawable(context.getDrawable(R.drawable.round_corner_4_gray));
                    }
                }
                // Runs after every view is filled, so it is skipped when any JSON key above is
                // missing.
                clickHelper.animateIfNewPosition(holder.itemView, position);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cart_list_item_view, parent, false);
        // Each newly inflated row is passed to the animator before its holder is built.
        clickHelper.animateNewItem(itemView);
        return new CartViewHolder(itemView);
    }

    private class CartViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder {

        TextView tapToCustomizeText, nameText, priceText;
        TextView itemCountText;
        ImageView vegStatusImage, minusImage, plusImage;

        ImageView itemImage;
        JSONObject item;

        CartViewHolder(View v) {
            super(v);

            tapToCustomizeText = v.findViewById(R.id.tap_to_customize_tv);
            // An empty tapToCustomizeLabel on the activity falls back to the string resource; any
            // other value is shown instead.
            tapToCustomizeText.setText(((SingleMealCartActivity)context).tapToCustomizeLabel.isEmpty() ?
                    context.getString(R.string.sm_tap_to_customize)
                    : ((SingleMealCartActivity)context).tapToCustomizeLabel);

            vegStatusImage = v.findViewById(R.id.veg_status_imv);
            LinearLayout countLayout = v.findViewById(R.id.count_layout);

            minusImage = v.findViewById(R.id.minus_img);
            plusImage = v.findViewById(R.id.plus_img);

            minusImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The adapter applies no floor: 1 becomes 0 and 0 becomes -1. It does not
                        // redraw the list itself; the new count goes to updateCartItem.
                        item.put("TotalNumber", item.getInt("TotalNumber") - 1);
                        if (context instanceof SingleMealCartActivity) {
                            ((SingleMealCartActivity) context).updateCartItem(item, item.getInt("TotalNumber"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            plusImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Plus mirrors minus, e.g. 2 becomes 3, written into the shared item
                        // before the activity is called.
                        item.put("TotalNumber", item.getInt("TotalNumber") + 1);
                        if (context instanceof SingleMealCartActivity) {
                            ((SingleMealCartActivity) context).updateCartItem(item, item.getInt("TotalNumber"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            itemCountText = v.findViewById(R.id.item_count_tv);
            nameText = v.findViewById(R.id.item_name_tv);
            priceText = v.findViewById(R.id.price_tv);

            itemImage = v.findViewById(R.id.item_image_imv);

            // Passes the item most recently bound to this row to the activity's openAddonListing.
            tapToCustomizeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((SingleMealCartActivity) context).openAddonListing(item);
                }
            });
        }
    }
}
