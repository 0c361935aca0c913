/*
 * Shows round tags that display either a count or a name, and each tap leaves only the tapped one
 * marked "Active". Binding prefers a "Count" value over "Name" for the label and colours the
 * circle from "Active". The list can also be read back through getItems and swapped through
 * setItems. onClick reads the items field at tap time, so taps after a swap act on the new list. A
 * tap activates the tapped index, deactivates all others, refreshes the rows and notifies the
 * JsonStatusCallback.
 */
package com.jalratix.shopnow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.JsonStatusCallback;
import com.jalratix.shopnow.util.RecyclerViewAnimator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RoundTagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds the caller's list, not a copy. setItems may later replace it with another list.
     */
    private List<JSONObject> items = new ArrayList<>();
    private RecyclerViewAnimator clickHelper;
    private Context context;
    private JsonStatusCallback listener;

    public RoundTagAdapter(RecyclerView recyclerView, Context context, List<JSONObject> items, JsonStatusCallback listener) {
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
        if (holder instanceof RoundTagViewHolder) {
            RoundTagViewHolder shopViewHolder = (RoundTagViewHolder) holder;
            shopViewHolder.jsonObject = items.get(position);
            shopViewHolder.position = position;
            try {
                // Objects with a "Count" key show it instead of the name; for example,
                // {"Name":"Large","Count":"4"} shows "4".
                if(shopViewHolder.jsonObject.has("Count")){
                    shopViewHolder.textView.setText(shopViewHolder.jsonObject.getString("Count"));
                }else{
                    shopViewHolder.textView.setText(shopViewHolder.jsonObject.getString("Name"));
                }
                // Active tags get a black circle with white text, and inactive ones a gray circle
                // with gray_5 text.
                if(shopViewHolder.jsonObject.getBoolean("Active")){
                    shopViewHolder.circleLayout.setBackgroundResource(R.drawable.circle_black);
                    shopViewHolder.textView.setTextColor(context.getResources().getColor(R.color.white));
                }else{
                    shopViewHolder.circleLayout.setBackgroundResource(R.drawable.circle_gray);
                    shopViewHolder.textView.setTextColor(context.getResources().getColor(R.color.gray_5));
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.common_round_bg_tv, parent, false);
        clickHelper.animateNewItem(view);
        return new RoundTagViewHolder(view);
    }

    /**
     * Returns the live list, not a copy, so callers see the Active flags set by clicks and can
     * change them.
     */
    public List<JSONObject> getItems(){
        return items;
    }
    /**
     * Replaces the list reference without copying and redraws every row. Positions stored in
     * existing holders are refreshed as rows rebind.
     */
    public void setItems(List<JSONObject> items){
        this.items = items;
        notifyDataSetChanged();
    }
    private class RoundTagViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView textView;
        JSONObject jsonObject;
        int position;
        RelativeLayout circleLayout;

        RoundTagViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.text_tv);
            circleLayout = (RelativeLayout) view.findViewById(R.id.circle_layout);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                // Single-choice rule over the current list. For example, tapping position 0 of
                // three tags yields true, false, false.
                for(int i=0; i<items.size(); i++){
                    if(i == position){
                        items.get(i).put("Active", true);
                    }else{
                        items.get(i).put("Active", false);
                    }
                }
                notifyDataSetChanged();
                // Called after the refresh with the holder's bound object, which has just been
                // marked active.
                listener.onJsonResult(jsonObject, position);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


}
