/*
 * Shows meal choices as image tiles and lets the user select up to a limit set by the hosting
 * PhilipinesScheduleMealActivity. Binding mirrors FoodPreferenceAdapter: "Name", "ImageURL" and
 * "Selected" drive the label, the loaded picture and the check and circle state. A tap first
 * counts the selected items across the list. It toggles the tapped item only if that count is
 * below the activity's maxItemCount or the item is already selected; otherwise a toast names the
 * limit. Every tap inside that activity that reads all flags without error ends with a full
 * refresh and a JsonStatusCallback call with the tapped object, whether or not its state changed.
 */
package com.jalratix.shopnow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalratix.shopnow.PhilipinesScheduleMealActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.JsonStatusCallback;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.RecyclerViewAnimator;

import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MealSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list itself, so selection flags written on click are seen by the caller and by
     * the callback.
     */
    private List<JSONObject> items = new ArrayList<>();
    private RecyclerViewAnimator clickHelper;
    private Context context;
    private JsonStatusCallback listener;

    public MealSelectAdapter(RecyclerView recyclerView, Context context, List<JSONObject> items, JsonStatusCallback listener) {
        this.context = context;
        this.items = items;
        this.clickHelper = new RecyclerViewAnimator(recyclerView);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof  MealViewHolder) {
            MealViewHolder mealViewHolder = (MealViewHolder) holder;
            mealViewHolder.jsonObject = items.get(position);
            mealViewHolder.position = position;
            try {
                mealViewHolder.nameText.setText(mealViewHolder.jsonObject.getString("Name"));
                ImageLoader.getInstance().displayImage(mealViewHolder.jsonObject.getString("ImageURL"), mealViewHolder.itemImage);
                DebugLogger.log("genericViewHolder.jsonObject", mealViewHolder.jsonObject.toString());
                // Selected tiles show the check over a black circle. Unselected tiles hide the
                // check and use a gray circle.
                if(mealViewHolder.jsonObject.getBoolean("Selected")){
                    mealViewHolder.checkImage.setVisibility(View.VISIBLE);
                    mealViewHolder.circleBackground.setBackgroundResource(R.drawable.circle_black);
                }else{
                    mealViewHolder.checkImage.setVisibility(View.INVISIBLE);
                    mealViewHolder.circleBackground.setBackgroundResource(R.drawable.circle_gray);
                }
                clickHelper.animateIfNewPosition(holder.itemView, position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.philipine_food_preference_vertical_child_list_item_view, parent, false);
        clickHelper.animateNewItem(view);
        return new MealViewHolder(view);
    }

    private class MealViewHolder extends GroupViewHolder {
        public TextView nameText;
        int position;
        JSONObject jsonObject;
        ImageView checkImage;
        CircleImageView itemImage;
        View circleBackground;

        MealViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.item_name_tv);
            checkImage = (ImageView) view.findViewById(R.id.check_status_item_image);
            itemImage = (CircleImageView) view.findViewById(R.id.item_image);
            circleBackground = view.findViewById(R.id.circle_bg_view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps do nothing unless the context is a PhilipinesScheduleMealActivity,
                    // whose maxItemCount field sets the limit.
                    if(context instanceof PhilipinesScheduleMealActivity) {
                        try {
                            // Counts current selections before changing anything. Any object
                            // without "Selected" throws here and cancels the whole tap.
                            int activeItemCount = 0;
                            for(int i=0; i<items.size(); i++){
                                if(items.get(i).getBoolean("Selected")){
                                    activeItemCount++;
                                }
                            }
                            for(int i=0; i<items.size(); i++){
                                if(i == position){
                                    // Below the limit a tap toggles freely. For example, with
                                    // maxItemCount 3 and 2 items selected, an unselected tile
                                    // becomes selected and the count reaches 3.
                                    if(activeItemCount < ((PhilipinesScheduleMealActivity)context).maxItemCount)
                                        items.get(i).put("Selected", items.get(i).getBoolean("Selected") ? false : true);
                                    else{
                                        // At or above the limit only deselection is allowed. With
                                        // maxItemCount 3 and 3 items selected, tapping a selected
                                        // tile clears it, while tapping an unselected tile changes
                                        // nothing and shows the toast.
                                        if(items.get(i).getBoolean("Selected")){
                                            items.get(i).put("Selected", items.get(i).getBoolean("Selected") ? false : true);
                                        }else{
                                            // The message ends in " item!" unless the limit is
                                            // above 1; for example, a limit of 1 gives "Maximum 1
                                            // item!" and a limit of 3 gives "Maximum 3 items!".
                                            Toast.makeText(context, "Maximum "+((PhilipinesScheduleMealActivity)context).maxItemCount +(((PhilipinesScheduleMealActivity)context).maxItemCount>1?" items!":" item!"), Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                }
                            }
                            notifyDataSetChanged();
                            // Fires even when the limit blocked the change, so the listener may
                            // receive an object whose state is unchanged.
                            listener.onJsonResult(items.get(position), position);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }


}
