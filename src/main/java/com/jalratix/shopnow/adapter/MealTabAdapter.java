/*
 * Draws a row of meal tabs from JSON objects that carry "Name" and "Active", sizing each tab as a
 * share of the screen width. The adapter does not change the active state itself. A tap only
 * reports the bound object and its position to the JsonStatusCallback. The caller can read the
 * live list through getItems and replace it through setItems, which redraws every tab.
 */
package com.jalratix.shopnow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.JsonStatusCallback;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.KeyboardUtils;
import com.jalratix.shopnow.util.RecyclerViewAnimator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MealTabAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<JSONObject> items = new ArrayList<>();
    private Context context;
    private JsonStatusCallback listener;

    public MealTabAdapter(RecyclerView recyclerView, Context context, List<JSONObject> items, JsonStatusCallback listener) {
        this.context = context;
        this.items = items;
        new RecyclerViewAnimator(recyclerView);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof MealTabViewHolder) {
            MealTabViewHolder viewHolder = (MealTabViewHolder) holder;
            viewHolder.item = items.get(position);
            // The position is stored at bind time so that the click handler can report it along
            // with the item.
            viewHolder.position = position;
            try {
                // At most three tabs share the screen width
                int tabWidth;
                // With a 1080 px screen, five tabs get 360 px each and scroll past the edge, while
                // two tabs get 540 px each and fill the width.
                if (items.size() >= 3) {
                    tabWidth = KeyboardUtils.getScreenWidth(context) / 3;
                } else {
                    // Only reached with one or two items. Rows are bound only for positions below
                    // getItemCount, so the divisor is never zero here.
                    tabWidth = KeyboardUtils.getScreenWidth(context) / items.size();
                }
                DebugLogger.log("tabWidth", tabWidth + "");
                DebugLogger.log("WindowsUtils.getWidth(mContext)", KeyboardUtils.getScreenWidth(context) + "");
                DebugLogger.log("WindowsUtils.convertPxToDp(mContext, tabWidth)", KeyboardUtils.convertPxToDp(context, tabWidth) + "");

                // The cast requires the tab text's parent in select_meal_title_tab_text_view to be
                // a LinearLayout; otherwise it throws ClassCastException.
                LinearLayout.LayoutParams textParam = (LinearLayout.LayoutParams) viewHolder.tabText.getLayoutParams();
                // The computed pixel width is applied directly as the tab's layout width.
                textParam.width = tabWidth;
                viewHolder.tabText.setLayoutParams(textParam);

                // A missing "Name" or "Active" throws JSONException. The catch then skips the
                // rest, so a recycled view can keep its previous text and colour.
                viewHolder.tabText.setText(viewHolder.item.getString("Name"));
                if (viewHolder.item.getBoolean("Active")) {
                    viewHolder.tabText.setTextColor(context.getResources().getColor(R.color.green3));
                    // The inactive branch uses INVISIBLE rather than GONE, so the indicator keeps
                    // its space and active and inactive tabs stay the same height.
                    viewHolder.indicator.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.tabText.setTextColor(context.getResources().getColor(R.color.gray_3));
                    viewHolder.indicator.setVisibility(View.INVISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_meal_title_tab_text_view, parent, false);
        return new MealTabViewHolder(view);
    }

    private class MealTabViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tabText;
        View indicator;
        JSONObject item;
        int position;
        MealTabViewHolder(View view) {
            super(view);
            indicator = view.findViewById(R.id.tab_indicator_view);
            tabText = (TextView) view.findViewById(R.id.tab_tv);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reports the item and position from this holder's last bind.
            listener.onJsonResult(item, position);
        }
    }

    /**
     * Returns the list the adapter is drawing from, not a copy, so changes to it appear after the
     * next notify.
     */
    public List<JSONObject> getItems() {
        return items;
    }

    public void setItems(List<JSONObject> items) {
        this.items = items;
        notifyDataSetChanged();
    }
}
