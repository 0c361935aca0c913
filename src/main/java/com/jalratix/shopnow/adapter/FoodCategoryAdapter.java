/*
 * Renders a vertical list of food categories. Each row holds a title and a nested horizontal
 * RecyclerView of that category's items. Each category is a JSONObject: its "Name" fills the
 * title, and its "Items" array is copied into the row holder's own list. That list is reported to
 * the hosting FoodPreferenceActivity through updateSelectedIds and then handed to a new
 * FoodPreferenceAdapter. The activity call and the inner adapter receive the same list instance
 * the holder filled. The Context passed in must be that activity, because binding casts it.
 */
package com.jalratix.shopnow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.FoodPreferenceActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.util.RecyclerViewAnimator;

import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Category objects in display order. The constructor stores the caller's list itself rather
     * than a copy.
     */
    private List<JSONObject> items = new ArrayList<>();
    private RecyclerViewAnimator clickHelper;
    private Context context;
    public FoodCategoryAdapter(RecyclerView recyclerView, Context context, List<JSONObject> items){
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
        if(holder instanceof FoodCategoryViewHolder){
            FoodCategoryViewHolder genericViewHolder = (FoodCategoryViewHolder) holder;
            genericViewHolder.jsonObject = items.get(position);
            genericViewHolder.position = position;
            try {
                genericViewHolder.titleText.setText(genericViewHolder.jsonObject.getString("Name"));
                genericViewHolder.layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                genericViewHolder.recyclerView.setLayoutManager(genericViewHolder.layoutManager);
                JSONArray array = genericViewHolder.jsonObject.getJSONArray("Items");
                // Holders are recycled, so the previous category's items are cleared before
                // copying. Without this, a reused row would show both categories' items together.
                genericViewHolder.innerItems.clear();
                for(int i=0; i<array.length(); i++){
                    JSONObject object = array.getJSONObject(i);
                    genericViewHolder.innerItems.add(object);
                }
                ((FoodPreferenceActivity)context).updateSelectedIds(genericViewHolder.innerItems);
                // A new inner adapter is built on every bind, so no inner adapter carries over
                // from the category this row showed before.
                genericViewHolder.innerAdapter = new FoodPreferenceAdapter(genericViewHolder.recyclerView, context, genericViewHolder.innerItems);
                genericViewHolder.recyclerView.setAdapter(genericViewHolder.innerAdapter);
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.food_preference_vertical_man_list_item_view, parent, false);
        clickHelper.animateNewItem(view);
        return new FoodCategoryViewHolder(view);
    }

    //item_layout의 구성에 따라서 변경해주면 될 것 같다.
    private class FoodCategoryViewHolder extends GroupViewHolder {
        public TextView titleText;
        int position;
        RecyclerView recyclerView;
        JSONObject jsonObject;
        FoodPreferenceAdapter innerAdapter;
        LinearLayoutManager layoutManager;
        /**
         * Reused across binds of this holder and passed by reference to both the activity and the
         * inner adapter.
         */
        List<JSONObject> innerItems = new ArrayList<>();
        FoodCategoryViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.title_tv);
            recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
            // Tapping a category row does nothing. Item selection is handled by the inner
            // FoodPreferenceAdapter.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

    }


}
