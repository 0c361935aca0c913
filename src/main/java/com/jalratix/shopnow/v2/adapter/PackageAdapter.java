/*
 * Builds a mixed home feed from one list of JSON objects, where each object's "Type" picks one of
 * four row layouts: section titles, package cards, advertisement cards and a banner section.
 * getItemViewType reads the type, onCreateViewHolder maps it to a holder, and onBindViewHolder
 * fills that holder from the JSON. Taps on packages and advertisements open PackageDetailsActivity
 * with the object as a JSON string, but only while the stored preferences report a subscription.
 * Banner rows read the current category from the fragment and call back into it, so the fragment
 * must be a HomeFragment whenever a Type 4 row is present.
 */
package com.jalratix.shopnow.v2.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.v2.PackageDetailsActivity;
import com.jalratix.shopnow.v2.ui.home.HomeFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<JSONObject> items = new ArrayList<>();
    /**
     * Used only by banner rows, which cast it to HomeFragment for the current category, the filter
     * and the category dialog.
     */
    private Fragment fragment;

    public PackageAdapter(Context context, Fragment fragment, RecyclerView recyclerView, List<JSONObject> items) {
        this.context = context;
        this.items = items;
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        try {
            // A missing or non-integer "Type" is logged and falls through to 0, so such an object
            // is shown with the title layout.
            return items.get(position).getInt("Type");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof PackageViewHolder) {
            final PackageViewHolder genericViewHolder = (PackageViewHolder) holder;
            genericViewHolder.item = items.get(position);

            try {
                // Each key is read with a throwing getter. The first missing key is logged by the
                // catch below and skips every later step, so those views keep what the recycled
                // holder showed before.
                ImageLoader.getInstance().displayImage(genericViewHolder.item.getString("ImageURL"), genericViewHolder.image, Manager.getInstance().imageConfig);

                genericViewHolder.itemNameText.setText(genericViewHolder.item.getString("Name"));
                genericViewHolder.descriptionText.setText(genericViewHolder.item.getString("ShortDescription"));

                // prices are read but not shown here
                genericViewHolder.item.getDouble("SpecialPrice");
                genericViewHolder.item.getDouble("Price");

                // org.json reads a JSON null as the text "null", so an "Offer" of null hides the
                // line. Otherwise the offer must be an object: its "DisplayText" decides
                // visibility and its "Description" is the text shown. For example,
                // {"Offer":{"DisplayText":"10% off","Description":"Save on first order"}} shows
                // "Save on first order".
                if(!genericViewHolder.item.getString("Offer").equalsIgnoreCase("null") && !genericViewHolder.item.getJSONObject("Offer").getString("DisplayText").equalsIgnoreCase("null")) {
                    genericViewHolder.offerInfoText.setVisibility(View.VISIBLE);
                    genericViewHolder.offerInfoText.setText(genericViewHolder.item.getJSONObject("Offer").getString("Description"));
                }
                else {
                    genericViewHolder.offerInfoText.setVisibility(View.GONE);
                    // Clearing the text as well as hiding it keeps a recycled row from carrying an
                    // old offer.
                    genericViewHolder.offerInfoText.setText("");
                }

                // INVISIBLE keeps the add-to-cart slot's space while "coming soon" appears in its
                // place. The same flag also decides whether tapping the row does anything, in
                // PackageViewHolder.
                if(Manager.getInstance().getPrefsStore().isForSubscription()) {
                    genericViewHolder.addToCartText.setVisibility(View.VISIBLE);
                    genericViewHolder.comingSoonText.setVisibility(View.GONE);
                }
                else {
                    genericViewHolder.addToCartText.setVisibility(View.INVISIBLE);
                    genericViewHolder.comingSoonText.setVisibility(View.VISIBLE);
                }

                JSONArray jsonArrayItems = genericViewHolder.item.getJSONArray("FoodCategoryTypeIDs");
                // Both icons are reset first because the holder is recycled. Then ID 1 shows the
                // veg icon and ID 2 the non-veg one, and other IDs are ignored, so [1, 2] shows
                // both and [] shows neither.
                genericViewHolder.vegIcon.setVisibility(View.GONE);
                genericViewHolder.nonVegIcon.setVisibility(View.GONE);
                for(int k = 0; k < jsonArrayItems.length(); k++){
                    if(jsonArrayItems.getInt(k) == 1){
                        genericViewHolder.vegIcon.setVisibility(View.VISIBLE);
                    }
                    if(jsonArrayItems.getInt(k) == 2){
                        genericViewHolder.nonVegIcon.setVisibility(View.VISIBLE);
                    }
                }

                // Joins every tag's "Tag" in upper case with ", ", so
                // [{"Tag":"spicy"},{"Tag":"new"}] becomes "SPICY, NEW" and an empty array clears
                // the text.
                StringBuilder currentTag = new StringBuilder();
                for(int k = 0; k < genericViewHolder.item.getJSONArray("Tags").length(); k++){
                    if(!currentTag.toString().isEmpty()) {
                        currentTag.append(", ");
                    }
                    currentTag.append(genericViewHolder.item.getJSONArray("Tags").getJSONObject(k).getString("Tag").toUpperCase());
                }
                genericViewHolder.tagsText.setText(currentTag.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (holder instanceof TitleViewHolder) {
            final TitleViewHolder genericViewHolder = (TitleViewHolder) holder;
            genericViewHolder.item = items.get(position);

            try {
                genericViewHolder.titleText.setText(genericViewHolder.item.getString("Name"));
                // "Count" is read as a string, so a numeric count is shown as its decimal text.
                genericViewHolder.countText.setText(genericViewHolder.item.getString("Count"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        else if (holder instanceof AdvertisementViewHolder) {
            final AdvertisementViewHolder genericViewHolder = (AdvertisementViewHolder) holder;
            genericViewHolder.item = items.get(position);

            try {
                 // The name and description are filled even though the holder's constructor hides
                 // both views.
                 ImageLoader.getInstance().displayImage(genericViewHolder.item.getString("ImageURL"), genericViewHolder.image, Manager.getInstance().imageConfig);

                genericViewHolder.nameText.setText(genericViewHolder.item.getString("Name"));
                // A description that reads as the literal "null", which is how a JSON null comes
                // back, becomes an empty string.
                genericViewHolder.descriptionText.setText(genericViewHolder.item.getString("ShortDescription").equalsIgnoreCase("null") ? "" : genericViewHolder.item.getString("ShortDescription"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (holder instanceof BannerViewHolder) {
            final BannerViewHolder genericViewHolder = (BannerViewHolder) holder;
            genericViewHolder.item = items.get(position);

            try {
                String mSub1 = genericViewHolder.item.getJSONObject("Messages").getString("Message1");
                String mSub2 = genericViewHolder.item.getJSONObject("Messages").getString("Message2");
                DebugLogger.log("Message1" , mSub1);
                DebugLogger.log("Message2" , mSub2);
                // loadData gets the HTML as base64 so that characters such as '#' or '%' in a
                // message are not read as URL syntax. Both messages are encoded from UTF-8 bytes,
                // which is where the UnsupportedEncodingException caught below comes from.
                genericViewHolder.message1View.loadData(Base64.encodeToString((mSub1).getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
                genericViewHolder.message2View.loadData(Base64.encodeToString((mSub2).getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");

                // Only the second message is hidden when it reads as "null"; the first WebView's
                // visibility is never changed here.
                if(mSub2.equalsIgnoreCase("null")) {
                    genericViewHolder.message2View.setVisibility(View.GONE);
                }
                else {
                    genericViewHolder.message2View.setVisibility(View.VISIBLE);
                }

                JSONObject currentCategory = ((HomeFragment) fragment).currentCategory;
                // An empty JSON object, which serialises as "{}", means no category is chosen and
                // shows the prompt text instead of a name.
                if(!currentCategory.toString().equals("{}")) {
                    genericViewHolder.categoryNameText.setText(currentCategory.getString("Name"));
                }
                else {
                    genericViewHolder.categoryNameText.setText("Select category");
                }

                // Copies the banner's "data" array into a list for BannerAdapter. A new adapter is
                // built on every bind, so the strip always shows this row's JSON.
                List<JSONObject> itemList = new ArrayList<>();
                for(int q = 0; q < genericViewHolder.item.getJSONArray("data").length(); q++) {
                    itemList.add(genericViewHolder.item.getJSONArray("data").getJSONObject(q));
                }

                genericViewHolder.subAdapter = new BannerAdapter(context, genericViewHolder.bannerList, itemList);
                genericViewHolder.bannerList.setAdapter(genericViewHolder.subAdapter);
                // Scrolls the horizontal strip back to its first banner on every bind, since a
                // recycled holder's RecyclerView would otherwise keep its old scroll position.
                genericViewHolder.bannerList.getLayoutManager().smoothScrollToPosition(genericViewHolder.bannerList, new RecyclerView.State(), 0);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type 4 maps to the banner section, 0 to a title, 1 to a package card, and every other
        // value, such as 2 or 3, to an advertisement card.
        if(viewType == 4) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_banner_section_view, parent, false);
            return new BannerViewHolder(view);
        }

        if(viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.v2_package_title_item_view, parent, false);
            return new TitleViewHolder(view);
        }

        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.v2_package_main_item_view, parent, false);
            return new PackageViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.v2_package_advertisement_item_view, parent, false);
        return new AdvertisementViewHolder(view);
    }

    private class PackageViewHolder extends GroupViewHolder {
        TextView descriptionText, tagsText;
        ImageView image, nonVegIcon, vegIcon;
        TextView itemNameText, addToCartText, offerInfoText, comingSoonText;
        /**
         * Set at each bind and read by the click listener, so a tap always opens the package
         * currently in the row.
         */
        JSONObject item;

        PackageViewHolder(View view) {
            super(view);
            descriptionText = (TextView) view.findViewById(R.id.desc_tv);
            TextView customisableText = (TextView) view.findViewById(R.id.customisable_tv);
            comingSoonText = (TextView) view.findViewById(R.id.coming_soon_tv);
            vegIcon = (ImageView) view.findViewById(R.id.type_status_img_veg);
            nonVegIcon = (ImageView) view.findViewById(R.id.type_status_img_non_veg);
            tagsText = (TextView) view.findViewById(R.id.tag_name_tv);

            image = (ImageView) view.findViewById(R.id.image_img);
            itemNameText = (TextView) view.findViewById(R.id.item_name_tv);
            addToCartText = (TextView) view.findViewById(R.id.add_to_cart_tv);
            offerInfoText = (TextView) view.findViewById(R.id.offer_info_tv);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DebugLogger.log("jsonObject", item.toString());
                    if(Manager.getInstance().getPrefsStore().isForSubscription()) {
                        // The whole package object goes to PackageDetailsActivity as a JSON string
                        // under "data". Without a subscription a tap only logs.
                        context.startActivity(new Intent(context, PackageDetailsActivity.class).putExtra("data", item.toString()));
                    }
                }
            });
        }
    }

    private class TitleViewHolder extends GroupViewHolder {
        TextView countText, titleText;
        JSONObject item;

        TitleViewHolder(View view) {
            super(view);

            titleText = (TextView) view.findViewById(R.id.item_title_tv);
            countText = (TextView) view.findViewById(R.id.item_count_tv);
        }
    }

    private class AdvertisementViewHolder extends GroupViewHolder {
        TextView nameText, descriptionText;
        ImageView image;
        JSONObject item;

        AdvertisementViewHolder(View view) {
            super(view);

            image = (ImageView) view.findViewById(R.id.image_img);
            nameText = (TextView) view.findViewById(R.id.item_name_tv);
            descriptionText = (TextView) view.findViewById(R.id.item_desc_tv);

            // Hidden at creation and never shown again by this adapter, so only the image is
            // visible even though binding fills the texts.
            nameText.setVisibility(View.GONE);
            descriptionText.setVisibility(View.GONE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        DebugLogger.log("jsonObject", item.toString());
                        if(Manager.getInstance().getPrefsStore().isForSubscription()) {
                            // Needs a "PackageID" above zero, so a zero or negative ID does
                            // nothing. A missing ID throws, is logged, and opens nothing.
                            if(item.getInt("PackageID") > 0){
                                context.startActivity(new Intent(context, PackageDetailsActivity.class).putExtra("data", item.toString()));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private class BannerViewHolder extends GroupViewHolder {
        TextView categoryNameText, browseText;
        ImageView filterIcon;
        WebView message1View, message2View;
        JSONObject item;
        private LinearLayoutManager layoutManager;
        private BannerAdapter subAdapter;
        private RecyclerView bannerList;

        BannerViewHolder(View view) {
            super(view);

            message1View = (WebView) view.findViewById(R.id.msg_1_sec_1_tv);
            message2View = (WebView) view.findViewById(R.id.msg_2_sec_1_tv);
            browseText = (TextView) view.findViewById(R.id.category_browse_tv);
            categoryNameText = (TextView) view.findViewById(R.id.category_name_tv);
            filterIcon = (ImageView) view.findViewById(R.id.filter_action_imv);

            bannerList = (RecyclerView) view.findViewById(R.id.banner_rcv);
            // The horizontal layout manager is set once per holder. onBindViewHolder only swaps
            // adapters and relies on this manager for its scroll call.
            layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
            bannerList.setLayoutManager(layoutManager);

            filterIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((HomeFragment) fragment).showFilter();
                }
            });

            // The category name and the browse text both open the same category dialog on the
            // fragment.
            categoryNameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((HomeFragment) fragment).showCategoryDialog();
                }
            });

            browseText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((HomeFragment) fragment).showCategoryDialog();
                }
            });
        }
    }

    /**
     * Returns the list given to the constructor rather than a copy, so a caller that changes it
     * must notify the adapter for the rows to update.
     */
    public List<JSONObject> getItems() {
        return items;
    }
}
