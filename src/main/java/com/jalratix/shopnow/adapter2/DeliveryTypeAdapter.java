/*
 * Shows a list of delivery options as rows with a selection icon; each option is a JSONObject with
 * Type, Description and IsSelected. onBindViewHolder copies the row's object and position into its
 * OptionViewHolder. A tap on the row hands that object to the hosting SingleMealCartActivity, then
 * rewrites IsSelected on every object so that only the tapped one is true. notifyDataSetChanged
 * then rebinds all rows to show the new icons. The list passed to the constructor is held by
 * reference, so its owner sees the flag changes.
 */
package com.jalratix.shopnow.adapter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.singlemeal.SingleMealCartActivity;
import com.jalratix.shopnow.util.RecyclerViewAnimator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<JSONObject> items = new ArrayList<>();

    private Context context;

    /**
     * Receives each new row view when it is created, and each bound row view with its position.
     */
    private RecyclerViewAnimator helper;

    public DeliveryTypeAdapter(RecyclerView view, Context context, List<JSONObject> items) {
        new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        this.context = context;
        this.items = items;
        helper = new RecyclerViewAnimator(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof OptionViewHolder) {
            OptionViewHolder viewHolder = (OptionViewHolder) holder;
            // item and position are stored on the holder because the click listener is created
            // once per holder and must act on whatever row the holder is currently bound to.
            viewHolder.item = items.get(position);
            viewHolder.position = position;
            try {

                viewHolder.typeText.setText(viewHolder.item.getString("Type"));
                viewHolder.descriptionText.setText(viewHolder.item.getString("Description"));

                // getBoolean throws when IsSelected is missing or not a boolean value, which skips
                // the icon and the animation call for that row; the icon then keeps whatever an
                // earlier binding set.
                if (viewHolder.item.getBoolean("IsSelected")) {
                    viewHolder.selectionIcon.setBackgroundResource(R.drawable.selcect_green);
                } else {
                    viewHolder.selectionIcon.setBackgroundResource(R.drawable.circle_gray);
                }


                helper.animateIfNewPosition(holder.itemView, position);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.delivery_types_option_list_item, parent, false);
        helper.animateNewItem(view);
        return new OptionViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private class OptionViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder {

        TextView typeText;
        TextView descriptionText;
        ImageView selectionIcon;

        int position;
        JSONObject item;

        OptionViewHolder(View v) {
            super(v);
            typeText = v.findViewById(R.id.name_tv);
            descriptionText =  (TextView) v.findViewById(R.id.desc_tv);
            selectionIcon = (ImageView) v.findViewById(R.id.selection_status_img);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing happens unless the host context is a SingleMealCartActivity; the
                    // activity learns of the choice before the flags are rewritten.
                    if (context instanceof SingleMealCartActivity) {
                        ((SingleMealCartActivity) context).selectDeliveryOption(item);
                        try {
                            // Sets the tapped row's flag and clears every other one, so only one
                            // option stays selected; tapping row 2 of 3 leaves rows 0 and 1 false
                            // and row 2 true.
                            for (int i = 0; i < items.size(); i++)
                            {
                                if (i==position) {
                                    items.get(i).put("IsSelected",true);
                                }else
                                    items.get(i).put("IsSelected",false);
                            }

                            // All rows are rebound, because both the previously selected icon and
                            // the new one change.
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
