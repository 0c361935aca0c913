/*
 * Shows payment providers as a single-choice list in which each JSON option carries its own
 * IsSelected flag. onBindViewHolder draws a selected option with a green circle, green name and
 * the checked image URL. An unselected option gets a grey circle, grey name and the unchecked
 * image URL, with images loaded through Universal Image Loader. A tap hands the option to the
 * hosting activity, then rewrites IsSelected on every item so only the tapped one is true, and
 * rebinds the list. The flags live in the caller's JSON objects, because the constructor keeps the
 * list it was given.
 */
package com.jalratix.shopnow.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.MyCartActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.singlemeal.SingleMealPaymentActivity;
import com.jalratix.shopnow.util.RecyclerViewAnimator;
import com.jalratix.shopnow.v2.V2PaymentOptionsActivity;

import java.util.ArrayList;
import java.util.List;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentOptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private DisplayImageOptions imageOptions;
    private Context context;
    private List<JSONObject> mItems = new ArrayList<>();
    private RecyclerViewAnimator itemHelper;


    public PaymentOptionAdapter(RecyclerView recyclerView, Context context, List<JSONObject> items) {

        // Built once and shared by every row. Images are cached in memory and on disk, EXIF
        // orientation is applied, and bitmaps decode as RGB_565: two bytes per pixel, no alpha.
        DisplayImageOptions.Builder imageOptionsBuilder = new DisplayImageOptions.Builder();
        imageOptionsBuilder.cacheInMemory(true);
        imageOptionsBuilder.cacheOnDisk(true);
        imageOptionsBuilder.considerExifParams(true);
        imageOptionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        imageOptions = imageOptionsBuilder
                .build();

        this.context = context;
        this.mItems = items;
        itemHelper = new RecyclerViewAnimator(recyclerView);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof PaymentOptionViewHolder) {
            PaymentOptionViewHolder h = (PaymentOptionViewHolder) holder;
            h.option = mItems.get(position);
            // Stored for the click handler, which compares it with each index to decide which item
            // becomes selected.
            h.position = position;
            try {
                h.nameText.setText(h.option.getString("Name"));

                // getBoolean throws when IsSelected is absent, so every option needs the flag
                // before its first bind. The two branches read differently named image keys,
                // "ImageURl" and "ImageUnCheckURl".
                if (h.option.getBoolean("IsSelected")) {
                    h.selectionStatusImage.setVisibility(View.VISIBLE);
                    h.payImage.setBackgroundResource(R.drawable.green_circle);
                    h.nameText.setTextColor(context.getResources().getColor(R.color.tiffin_8_green));
                    ImageLoader.getInstance().displayImage(h.option.getString("ImageURl"), h.payImage, imageOptions);
                } else {
                    h.selectionStatusImage.setVisibility(View.INVISIBLE);
                    h.payImage.setBackgroundResource(R.drawable.circle_gray_stroke_white_bg);
                    h.nameText.setTextColor(context.getResources().getColor(R.color.gray_3));
                    ImageLoader.getInstance().displayImage(h.option.getString("ImageUnCheckURl"), h.payImage, imageOptions);
                }

                itemHelper.animateIfNewPosition(holder.itemView, position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_option_list_item, parent, false);
        itemHelper.animateNewItem(itemView);
        return new PaymentOptionViewHolder(itemView);
    }

    private class PaymentOptionViewHolder extends GroupViewHolder {
        TextView nameText;
        JSONObject option;
        int position;
        ImageView selectionStatusImage;
        ImageView payImage;

        PaymentOptionViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.name_tv);
            selectionStatusImage = itemView.findViewById(R.id.selection_status_img);
            payImage = itemView.findViewById(R.id.pay_img);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // There are three independent checks, one per host activity type, and a
                    // context of any other type makes the tap do nothing. Each host receives the
                    // tapped option before the flags are rewritten.
                    if (context instanceof MyCartActivity) {
                        ((MyCartActivity) context).showPayButton(option);
                        try {
                            // Example: with three options and position 1 tapped, the flags become
                            // false, true, false. notifyDataSetChanged then rebinds every row, so
                            // the previous choice turns grey.
                            for (int i = 0; i < mItems.size(); i++) {
                                if (i == position) {
                                    mItems.get(i).put("IsSelected", true);
                                } else {
                                    mItems.get(i).put("IsSelected", false);
                                }
                            }
                            notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    // Same flag reset as the cart case, but the host method here is
                    // showSelectedProvider.
                    if (context instanceof V2PaymentOptionsActivity) {
                        ((V2PaymentOptionsActivity) context).showSelectedProvider(option);
                        try {
                            for (int i = 0; i < mItems.size(); i++) {
                                if (i == position) {
                                    mItems.get(i).put("IsSelected", true);
                                } else {
                                    mItems.get(i).put("IsSelected", false);
                                }
                            }
                            notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Same pattern again for the single-meal payment host.
                    if (context instanceof SingleMealPaymentActivity) {
                        ((SingleMealPaymentActivity) context).showSelectedProvider(option);
                        try {
                            for (int i = 0; i < mItems.size(); i++) {
                                if (i == position) {
                                    mItems.get(i).put("IsSelected", true);
                                } else {
                                    mItems.get(i).put("IsSelected", false);
                                }
                            }
                            notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

}
