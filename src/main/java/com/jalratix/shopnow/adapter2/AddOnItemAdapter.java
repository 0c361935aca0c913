/*
 * Shows the add-on items of one category as tappable tiles with an image, a name and a price
 * formatted to three decimals. Binding and tapping both branch on the hosting
 * SingleMealAddonListingActivity's intentFrom: when it equals 1206 the tile uses
 * AddOnProductItemName and the TotalNumber count, otherwise AddOnCategoryItemName and
 * TotalCartItemCount. A tap flips the chosen count between zero and one on the shared JSONObject,
 * redraws the list, then passes the item and its index to the activity's updateAddOnItem. The
 * context has to be that activity, since binding and tapping cast it before any type check.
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
import com.jalratix.shopnow.singlemeal.SingleMealAddonListingActivity;
import com.jalratix.shopnow.util.RecyclerViewAnimator;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddOnItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Always three decimals with at least one integer digit: 1.5 becomes 1.500 and 0.25 becomes
     * 0.250.
     */
    NumberFormat priceFormat = new DecimalFormat("#0.000");
    private List<JSONObject> items = new ArrayList<>();
    private Context context;
    /**
     * Shared by every image request from this adapter: images are cached in memory and on disk,
     * EXIF orientation is applied, and bitmaps decode as ARGB_8888.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;

    public AddOnItemAdapter(RecyclerView rv, Context context, List<JSONObject> items) {
        this.imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
        this.context = context;
        this.items = items;
        new RecyclerViewAnimator(rv);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AddOnItemViewHolder) {

            AddOnItemViewHolder viewHolder = (AddOnItemViewHolder) holder;
            viewHolder.item = items.get(position);
            viewHolder.position = position;
            try {
                // An empty ImageURL shows the gray placeholder without starting a load; a missing
                // key throws and skips the rest of the bind.
                if (viewHolder.item.getString("ImageURL").isEmpty()) {
                    viewHolder.itemImage.setImageResource(R.drawable.item_dmy_icon_gray);
                } else {
                    // The callbacks taking failReason and onLoadingCancelled both fall back to the
                    // same gray placeholder. The other two leave the view as it is.
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(viewHolder.item.getString("ImageURL"), viewHolder.itemImage, this.imageOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                        @Override
                        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                            viewHolder.itemImage.setImageResource(R.drawable.item_dmy_icon_gray);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            viewHolder.itemImage.setImageResource(R.drawable.item_dmy_icon_gray);
                        }

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                        }
                    });
                }

                // Both branches format DiscountedPrice the same way, e.g. 0.5 becomes "0.500 KD";
                // they differ only in which name and count keys they read.
                if (((SingleMealAddonListingActivity)context).intentFrom == 1206) {

                    viewHolder.nameText.setText(viewHolder.item.getString("AddOnProductItemName"));
                    viewHolder.priceText.setText(priceFormat.format(viewHolder.item.getDouble("DiscountedPrice")) + " KD");
                    // A nonzero count marks the tile as chosen, with the status icon visible and
                    // the gray filled background; a missing or zero count hides the icon and uses
                    // the transparent background. Both states are set explicitly so a recycled
                    // tile does not keep its previous item's look.
                    if (viewHolder.item.has("TotalNumber") && viewHolder.item.getInt("TotalNumber") != 0) {
                        viewHolder.statusImage.setVisibility(View.VISIBLE);
                        viewHolder.rootLayout.setBackgroundResource(R.drawable.square_bg_gray_gray_1_stroke);
                    } else {
                        viewHolder.statusImage.setVisibility(View.GONE);
                        viewHolder.rootLayout.setBackgroundResource(R.drawable.square_transparent_bg_gray_1_stroke);
                    }

                } else {

                    viewHolder.nameText.setText(viewHolder.item.getString("AddOnCategoryItemName"));
                    viewHolder.priceText.setText(priceFormat.format(viewHolder.item.getDouble("DiscountedPrice")) + " KD");
                    // Same selection rule as the other branch, keyed on TotalCartItemCount, which
                    // the category adapter sets to 0 when it is absent.
                    if (viewHolder.item.has("TotalCartItemCount") && viewHolder.item.getInt("TotalCartItemCount") != 0) {
                        viewHolder.statusImage.setVisibility(View.VISIBLE);
                        viewHolder.rootLayout.setBackgroundResource(R.drawable.square_bg_gray_gray_1_stroke);
                    } else {
                        viewHolder.statusImage.setVisibility(View.GONE);
                        viewHolder.rootLayout.setBackgroundResource(R.drawable.square_transparent_bg_gray_1_stroke);
                    }
                }

            } catch (JSONException e) {
                // A missing key ends the bind after logging, leaving later views as the holder
                // last showed them.
                e.printStackTrace();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_on_list_item_view, parent, false);
        return new AddOnItemViewHolder(itemView);
    }

    /**
     * item and position are replaced on every bind, and the click listener reads them, so a tap
     * acts on the item most recently bound to this tile.
     */
    private class AddOnItemViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder {

        LinearLayout rootLayout;
        TextView nameText, priceText;
        ImageView itemImage, statusImage;
        JSONObject item;
        int position;

        AddOnItemViewHolder(View v) {
            super(v);

            rootLayout = v.findViewById(R.id.root_layout);
            LinearLayout countLayout = v.findViewById(R.id.count_layout);
            statusImage = v.findViewById(R.id.status_img);
            nameText = v.findViewById(R.id.item_name_tv);
            priceText = v.findViewById(R.id.price_tv);
            itemImage = v.findViewById(R.id.item_image_imv);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        // The tap toggles rather than increments: a nonzero count, e.g. 3, becomes
                        // 0, and a zero or missing count becomes 1, since optInt gives 0 for a
                        // missing key.
                        if (((SingleMealAddonListingActivity)context).intentFrom == 1206) {

                            if (item.has("TotalNumber") && item.getInt("TotalNumber") != 0) {
                                item.put("TotalNumber", 0);
                            } else {
                                item.put("TotalNumber", item.optInt("TotalNumber") + 1);
                            }

                        } else {

                            // This branch reads the key with getInt in both paths, so it relies on
                            // TotalCartItemCount being present; with the 0 seeded by the category
                            // adapter the else path gives 0 + 1 = 1. An absent key throws here and
                            // the item is left unchanged.
                            if (item.has("TotalCartItemCount") && item.getInt("TotalCartItemCount") != 0) {
                                item.put("TotalCartItemCount", 0);
                            } else {
                                item.put("TotalCartItemCount", item.getInt("TotalCartItemCount") + 1);
                            }
                        }

                        // The item is already the element at this index, so set stores the same
                        // object back; notifyDataSetChanged then redraws every tile with the new
                        // state before the activity is called.
                        items.set(position, item);
                        notifyDataSetChanged();

                        // The activity receives the updated object and its index within this
                        // category's list.
                        if (context instanceof SingleMealAddonListingActivity) {
                            ((SingleMealAddonListingActivity) context).updateAddOnItem(item, position);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
