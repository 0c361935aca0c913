/*
 * Renders menu items for SingleMealMenuActivity, plus one empty footer row. Each item is a
 * JSONObject with name, description, prices, image URL, cart count, tag IDs and a list of
 * available days. The constructor and setItems append a null to a non-empty list; getItemViewType
 * maps null to type 2 and objects to type 1, and onCreateViewHolder inflates the empty layout or
 * the menu row to match. Binding fills a MenuItemViewHolder from its object. Manager's
 * singleMealServiceAvailable flag decides between the cart counter, the add-to-cart label and the
 * coming-soon label. Holder listeners send minus, plus, add-to-cart and image taps back to the
 * activity along with the bound object.
 */
package com.jalratix.shopnow.adapter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.singlemeal.SingleMealMenuActivity;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.RecyclerViewAnimator;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Always three decimals with at least one integer digit: 2.5 becomes "2.500" and 0.25 becomes
     * "0.250".
     */
    NumberFormat priceFormat = new DecimalFormat("#0.000");
    private List<JSONObject> items = new ArrayList<>();

    private Context context;

    /**
     * Built once and reused for every row's image: cached in memory and on disk, honoring EXIF
     * orientation, decoded as ARGB_8888.
     */
    private DisplayImageOptions imageOptions;
    private RecyclerViewAnimator helper;

    public MenuItemAdapter(RecyclerView view, Context context, List<JSONObject> items) {
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        this.context = context;
        this.items = items;
        helper = new RecyclerViewAnimator(view);

        // A trailing null entry is shown as an empty footer row.
        if (!this.items.isEmpty()) {
            // The null goes into the caller's own list, so its owner sees one extra entry; an
            // empty list gets no footer, and getItemCount stays 0.
            this.items.add(null);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is a menu row and type 2 the footer; any null entry, not only the last one, gets
        // the footer layout.
        return (items.get(position) != null) ? 1 : 2;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Footer holders fail this check and are left as inflated.
        if (holder instanceof MenuItemViewHolder) {
            MenuItemViewHolder viewHolder = (MenuItemViewHolder) holder;
            // Stored so that the holder's click listeners, built once, act on the item that is
            // currently bound.
            viewHolder.item = items.get(position);

            try {

                viewHolder.nameText.setText(viewHolder.item.getString("ItemName"));
                viewHolder.descriptionText.setText(viewHolder.item.getString("ShortDescription"));

                // The discounted price is always the one shown; DiscountedPrice 1.25 displays as
                // "1.250 KD  ".
                viewHolder.priceText.setText(priceFormat.format(viewHolder.item.getDouble("DiscountedPrice")) + " KD  ");

                // The comparison is an exact double equality: the struck-through original price is
                // hidden only when both values are equal, and otherwise shown in light gray
                // through Html.fromHtml.
                if (viewHolder.item.getDouble("DiscountedPrice") == viewHolder.item.getDouble("Price")) {
                    viewHolder.actualPriceText.setVisibility(View.GONE);
                } else {
                    String strikePrice = "<strike><font color='#cecdcd'>" + priceFormat.format(viewHolder.item.getDouble("Price")) + " KD" + "</font></strike>";

                    viewHolder.actualPriceText.setVisibility(View.VISIBLE);
                    viewHolder.actualPriceText.setText(Html.fromHtml(strikePrice));
                }

                ImageLoader.getInstance().displayImage(viewHolder.item.getString("ImageURL"), viewHolder.imageView, imageOptions);

                int cartItemCount = viewHolder.item.getInt("TotalCartItemCount");
                // Counts from 1 to 9 are zero-padded and all others are printed as they are: 5
                // shows "05", 0 shows "0", 12 shows "12".
                viewHolder.itemCountText.setText((cartItemCount > 0 && cartItemCount <= 9) ? "0" + cartItemCount : cartItemCount + "");

                // When the service is available, IsAddedToCart picks between the count controls
                // and the add-to-cart label; otherwise both are hidden and only the coming-soon
                // label shows. Each branch sets all three views because a recycled holder carries
                // the previous row's visibility.
                if (Manager.getInstance().singleMealServiceAvailable) {
                    viewHolder.addToCartText.setVisibility(View.VISIBLE);
                    viewHolder.comingSoonText.setVisibility(View.GONE);
                    if (viewHolder.item.getBoolean("IsAddedToCart")) {
                        viewHolder.countLayout.setVisibility(View.VISIBLE);
                        viewHolder.addToCartText.setVisibility(View.GONE);
                    } else {
                        viewHolder.countLayout.setVisibility(View.GONE);
                        viewHolder.addToCartText.setVisibility(View.VISIBLE);

                    }
                } else {
                    viewHolder.countLayout.setVisibility(View.GONE);
                    viewHolder.addToCartText.setVisibility(View.GONE);
                    viewHolder.comingSoonText.setVisibility(View.VISIBLE);
                }

                JSONArray availableDays = viewHolder.item.getJSONArray("AvailableDays");
                JSONArray itemTags = viewHolder.item.getJSONArray("ProductTagIDs");

                // Reset to gray first, so a recycled holder never keeps another item's icon and an
                // empty ProductTagIDs array leaves the icon gray.
                viewHolder.vegIcon.setImageDrawable(context.getDrawable(R.drawable.round_corner_4_gray));
                // The first tag ID that trims to "1" or "2" sets its icon and ends the loop, so
                // order matters: ["4","2","1"] shows the non_veg drawable. The getInt in the log
                // call throws for a non-numeric entry, which ends the whole binding.
                for (int i = 0; i < itemTags.length(); i++) {
                    DebugLogger.log("TAG", itemTags.getInt(i) + "");
                    DebugLogger.log("TAG", itemTags.getString(i).trim().equalsIgnoreCase("1") + "");
                    DebugLogger.log("TAG", itemTags.getString(i).trim().equalsIgnoreCase("2") + "");

                    if (itemTags.getString(i).trim().equalsIgnoreCase("1")) {
                        viewHolder.vegIcon.setImageDrawable(context.getDrawable(R.drawable.veg));
                        break;
                    } else if (itemTags.getString(i).trim().equalsIgnoreCase("2")) {
                        viewHolder.vegIcon.setImageDrawable(context.getDrawable(R.drawable.non_veg));
                        break;
                    } else {
                        viewHolder.vegIcon.setImageDrawable(context.getDrawable(R.drawable.round_corner_4_gray));
                    }

                }

                // Clearing first is required because rows are recycled; without it, each bind
                // would append another set of day chips after the old ones.
                viewHolder.availableDaysLayout.removeAllViews();

                // Each day adds one chip and one divider, so 7 days yield 14 child views;
                // IsAvailable picks white text on green or gray text on gray.
                for (int i = 0; i < availableDays.length(); i++) {
                    View itemView = View.inflate(context, R.layout.available_days_item_view, null);
                    View divider = View.inflate(context, R.layout.empty_1dp_item_view, null);


                    TextView textView = (TextView) itemView.findViewById(R.id.text_tv);
                    textView.setText(availableDays.getJSONObject(i).getString("Day"));

                    if (availableDays.getJSONObject(i).getBoolean("IsAvailable")) {
                        textView.setTextColor(context.getResources().getColor(R.color.white));
                        textView.setBackgroundResource(R.drawable.round_corner_4_green);
                    } else {
                        textView.setTextColor(context.getResources().getColor(R.color.gray_5));
                        textView.setBackgroundResource(R.drawable.round_corner_4_gray);
                    }

                    viewHolder.availableDaysLayout.addView(itemView);
                    viewHolder.availableDaysLayout.addView(divider);
                }

                // Reached only when every JSON read above has succeeded; a missing key jumps to
                // the catch and leaves the remaining views as the last binding left them.
                helper.animateIfNewPosition(holder.itemView, position);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than 1 falls through to the empty footer layout.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_list_item_view, parent, false);
            helper.animateNewItem(view);
            return new MenuItemViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_layout, parent, false);
            helper.animateNewItem(view);
            return new EmptyViewHolder(view);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the list by reference and appends the footer null to it, as the constructor does;
     * passing the same list again adds a second null.
     */
    public void setItems(List<JSONObject> items) {
        this.items = items;
        if (!this.items.isEmpty()) {
            this.items.add(null);
        }
        notifyDataSetChanged();
    }

    private class MenuItemViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder {

        TextView actualPriceText;
        TextView itemCountText, nameText, priceText, descriptionText;
        ImageView vegIcon;
        LinearLayout availableDaysLayout;
        ImageView plusButton;
        ImageView minusButton;
        LinearLayout countLayout;
        ImageView imageView;
        JSONObject item;
        TextView addToCartText;
        TextView comingSoonText;

        MenuItemViewHolder(View v) {
            super(v);
            actualPriceText = (TextView) v.findViewById(R.id.actual_price_tv);
            descriptionText = (TextView) v.findViewById(R.id.item_desc_tv);
            vegIcon = (ImageView) v.findViewById(R.id.veg_status_imv);
            availableDaysLayout = (LinearLayout) v.findViewById(R.id.available_days_layout);
            countLayout = (LinearLayout) v.findViewById(R.id.count_layout);

            minusButton = (ImageView) v.findViewById(R.id.minus_img);
            minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // The decremented count is written into the item object first; the
                        // activity then receives the item together with that new count.
                        item.put("TotalCartItemCount", item.getInt("TotalCartItemCount") - 1);
                        if (context instanceof SingleMealMenuActivity) {
                            ((SingleMealMenuActivity) context).updateCartItem(item, item.getInt("TotalCartItemCount"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            plusButton = (ImageView) v.findViewById(R.id.plus_img);
            plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The plus button passes 1 to openItemAddons. The image tap passes 0 and also
                    // requires Manager to be initialized.
                    if (context instanceof SingleMealMenuActivity) {
                        ((SingleMealMenuActivity) context).openItemAddons(item, 1);
                    }
                }
            });

            itemCountText = (TextView) v.findViewById(R.id.item_count_tv);
            nameText = (TextView) v.findViewById(R.id.item_name_tv);
            priceText = (TextView) v.findViewById(R.id.price_tv);
            imageView = (ImageView) v.findViewById(R.id.item_image_imv);

            addToCartText = (TextView) v.findViewById(R.id.add_to_cart_tv);
            comingSoonText = (TextView) v.findViewById(R.id.coming_soon_tv);

            // These unchecked casts mean a menu row holder can only be created when the context is
            // a SingleMealMenuActivity. An empty label from the activity falls back to the string
            // resource.
            addToCartText.setText(((SingleMealMenuActivity) context).preorderLabel.isEmpty() ? context.getString(R.string.sm_preorder) : ((SingleMealMenuActivity) context).preorderLabel);
            comingSoonText.setText(((SingleMealMenuActivity) context).comingSoonLabel.isEmpty() ? context.getString(R.string.sm_coming_soon) : ((SingleMealMenuActivity) context).comingSoonLabel);


            // Sets the initial visibility from the service flag; onBindViewHolder sets it again
            // for each item.
            if (Manager.getInstance().singleMealServiceAvailable) {
                addToCartText.setVisibility(View.VISIBLE);
                comingSoonText.setVisibility(View.GONE);
            } else {
                addToCartText.setVisibility(View.GONE);
                comingSoonText.setVisibility(View.VISIBLE);
            }

            addToCartText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every listener checks the host type at tap time and does nothing in any
                    // other context.
                    if (context instanceof SingleMealMenuActivity) {
                        ((SingleMealMenuActivity) context).openAddonListing(item);
                    }
                }
            });

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The service flag is read at tap time, so a change after binding takes effect
                    // without a rebind.
                    if (context instanceof SingleMealMenuActivity && Manager.getInstance().singleMealServiceAvailable) {
                        ((SingleMealMenuActivity) context).openItemAddons(item, 0);
                    }
                }
            });

        }
    }

    /**
     * Footer row holder with no views of its own; onBindViewHolder skips it.
     */
    private class EmptyViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder {
        EmptyViewHolder(View v) {
            super(v);
        }
    }
}
