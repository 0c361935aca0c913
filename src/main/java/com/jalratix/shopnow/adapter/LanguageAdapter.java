/*
 * Lists languages with a check icon and lets the user pick one. Each JSONObject supplies "Name"
 * for the label and "Active" for the icon: a green check for the chosen language and a white
 * unselected icon otherwise. A tap marks only the tapped entry active, redraws the list and hands
 * the chosen object and its index to the JsonStatusCallback.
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

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.JsonStatusCallback;
import com.jalratix.shopnow.util.RecyclerViewAnimator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds the caller's list, not a copy, so the active flags written on click reach the caller.
     */
    private List<JSONObject> items = new ArrayList<>();
    private RecyclerViewAnimator clickHelper;
    private JsonStatusCallback listener;

    public LanguageAdapter(RecyclerView recyclerView, Context context, List<JSONObject> items, JsonStatusCallback listener) {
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
        if (holder instanceof LanguageViewHolder) {
            LanguageViewHolder languageViewHolder = (LanguageViewHolder) holder;
            languageViewHolder.jsonObject = items.get(position);
            languageViewHolder.position = position;
            try {
                languageViewHolder.languageText.setText(languageViewHolder.jsonObject.getString("Name"));
                // getBoolean throws when "Active" is missing. The label is then already set, but
                // the icon keeps whatever the recycled row showed.
                if (languageViewHolder.jsonObject.getBoolean("Active")) {
                    languageViewHolder.checkImage.setImageResource(R.drawable.selcect_green);
                } else {
                    languageViewHolder.checkImage.setImageResource(R.drawable.unselect_white);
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.language_list_item_view, parent, false);
        clickHelper.animateNewItem(view);
        return new LanguageViewHolder(view);
    }

    private class LanguageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView languageText;
        JSONObject jsonObject;
        /**
         * Bound position that onClick reads. It is refreshed on every bind because holders are
         * reused for other rows.
         */
        int position;
        ImageView checkImage;

        LanguageViewHolder(View view) {
            super(view);
            languageText = (TextView) view.findViewById(R.id.language_text_tv);
            checkImage = (ImageView) view.findViewById(R.id.check_status_img);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                // Clears every other entry so only the tapped language stays active. For example,
                // tapping index 0 of [false, true] yields [true, false].
                for (int i = 0; i < items.size(); i++) {
                    if (i == position) {
                        items.get(i).put("Active", true);
                    } else {
                        items.get(i).put("Active", false);
                    }
                }
                notifyDataSetChanged();
                // Called after notifyDataSetChanged, with the object just marked active.
                listener.onJsonResult(jsonObject, position);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


}
