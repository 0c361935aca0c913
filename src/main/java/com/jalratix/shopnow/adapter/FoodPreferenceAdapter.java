/*
 * Shows one category's food items as image tiles with a check mark and lets the user toggle each
 * item's "Selected" flag. Binding reads "Name", "ImageURL" and "Selected" from each JSONObject,
 * and the picture is loaded through Universal Image Loader's singleton. A tap flips "Selected" on
 * the tapped object in the shared list and redraws every row. It then passes the whole list to
 * FoodPreferenceActivity.updateSelectedIds. FoodCategoryAdapter builds a new instance of this
 * adapter on every category bind.
 */
package com.jalratix.shopnow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalratix.shopnow.FoodPreferenceActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.RecyclerViewAnimator;

import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FoodPreferenceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The same list instance the caller passed in, so clicks write "Selected" straight into the
     * caller's objects.
     */
    private List<JSONObject> items = new ArrayList<>();
    private RecyclerViewAnimator clickHelper;
    private Context context;
    public FoodPreferenceAdapter(RecyclerView recyclerView, Context context, List<JSONObject> items){
        this.context = context;
        this.items = items;
        this.clickHelper = new RecyclerViewAnimator(recyclerView);
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof FoodPreferenceViewHolder){
            FoodPreferenceViewHolder genericViewHolder = (FoodPreferenceViewHolder) holder;
            genericViewHolder.jsonObject = items.get(position);
            genericViewHolder.position = position;
            try {
                genericViewHolder.nameText.setText(genericViewHolder.jsonObject.getString("Name"));
                ImageLoader.getInstance().displayImage(genericViewHolder.jsonObject.getString("ImageURL"), genericViewHolder.itemImage);
                DebugLogger.log("genericViewHolder.jsonObject", genericViewHolder.jsonObject.toString());
                // Selected items show the check and a black circle. Others hide the check and use
                // a gray circle; INVISIBLE keeps the check's layout space.
                if(genericViewHolder.jsonObject.getBoolean("Selected")){
                    genericViewHolder.checkImage.setVisibility(View.VISIBLE);
                    genericViewHolder.circleBackground.setBackgroundResource(R.drawable.circle_black);
                }else{
                    genericViewHolder.checkImage.setVisibility(View.INVISIBLE);
                    genericViewHolder.circleBackground.setBackgroundResource(R.drawable.circle_gray);
                }
                clickHelper.animateIfNewPosition(holder.itemView, position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    //여기서 view를 어떻게 구성하여 가져오는지에 따라 화면을 구성하게 된다.
    //그리고 ViewHolder에 대해서 정의하게 되고 holder를 리턴하게 된다.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.food_preference_vertical_child_list_item_view, parent, false);
        clickHelper.animateNewItem(view);
        return new FoodPreferenceViewHolder(view);
    }

    //item_layout의 구성에 따라서 변경해주면 될 것 같다.
    private class FoodPreferenceViewHolder extends GroupViewHolder {
        public TextView nameText;
        int position;
        JSONObject jsonObject;
        ImageView checkImage;
        ImageView itemImage;
        View circleBackground;

        FoodPreferenceViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.item_name_tv);
            checkImage = (ImageView) view.findViewById(R.id.check_status_item_image);
            itemImage = (ImageView) view.findViewById(R.id.item_image);
            circleBackground = view.findViewById(R.id.circle_bg_view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored unless the adapter was created with a
                    // FoodPreferenceActivity as its context.
                    if(context instanceof FoodPreferenceActivity) {
                        try {
                            // Only the element at the holder's bound position is touched. For
                            // example, a tap on position 2 whose "Selected" is true stores false
                            // there and leaves every other item alone.
                            for (int i = 0; i < items.size(); i++) {
                                if(i == position) {
                                    // getBoolean throws if "Selected" is absent, which aborts the
                                    // click before the refresh and the activity update.
                                    items.get(i).put("Selected", items.get(i).getBoolean("Selected") ? false : true);
                                }
                            }
                            // Redraws all rows rather than just the tapped one, then tells the
                            // activity with the full, already-updated list.
                            notifyDataSetChanged();
                            ((FoodPreferenceActivity) context).updateSelectedIds(items);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

    }


}
