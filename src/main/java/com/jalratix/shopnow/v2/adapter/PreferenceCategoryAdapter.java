/*
 * Shows preference categories, each as a title over a three-column grid of options drawn by a
 * nested PreferenceOptionAdapter. Binding normalises every option's "Selected" flag in place. It
 * then hands the category's own option objects to the nested adapter along with the category's
 * "IsMultipleSelection" flag. Taps in the grid therefore change this adapter's items, and getItems
 * returns the current selections.
 */
package com.jalratix.shopnow.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.JsonStatusCallback;
import com.jalratix.shopnow.util.DebugLogger;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Replaced by the constructor's list. The option objects inside each category are edited both
     * during binding and by option taps.
     */
    private List<JSONObject> items = new ArrayList<>();

    public PreferenceCategoryAdapter(Context context, RecyclerView recyclerView, List<JSONObject> items, JsonStatusCallback callback) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof PreferenceCategoryViewHolder) {
            final PreferenceCategoryViewHolder genericViewHolder = (PreferenceCategoryViewHolder) holder;
            genericViewHolder.item = items.get(position);
            genericViewHolder.position = position;

            try {
                genericViewHolder.titleText.setText(genericViewHolder.item.getString("PreferenceCategoryName"));

                List<JSONObject> itemList = new ArrayList<>();
                // When "Selected" is absent, a bind copies "IsSelected" into it, or sets false when that is absent too. These
                // are the category's own JSON objects, so toggles made by the option adapter land
                // back in this item.
                for(int q = 0; q < genericViewHolder.item.getJSONArray("Preferences").length(); q++) {
                    JSONObject currentObject = genericViewHolder.item.getJSONArray("Preferences").getJSONObject(q);
                    if(currentObject.has("IsSelected")) {
                        // optBoolean keeps an existing "Selected", so a rebind never overwrites a
                        // user's choice. With IsSelected true, the first bind sets Selected to
                        // true, and after the user clears it a later bind keeps false.
                        currentObject.put("Selected", currentObject.optBoolean("Selected", currentObject.getBoolean("IsSelected")));
                    }
                    else {
                        currentObject.put("Selected", currentObject.optBoolean("Selected", false));
                    }
                    itemList.add(currentObject);
                }

                if(!itemList.isEmpty()) {
                    DebugLogger.log("preferenceList.get(0)", itemList.get(0).toString() + "");
                }

                // A new option adapter with a do-nothing callback is built at each bind, so option
                // taps change only the JSON objects and their own grid. If "IsMultipleSelection"
                // is missing, the exception skips creating and attaching the adapter for this
                // bind.
                genericViewHolder.optionAdapter = new PreferenceOptionAdapter(context, genericViewHolder.optionList, itemList, genericViewHolder.item.getBoolean("IsMultipleSelection"),  new JsonStatusCallback() {
                    @Override
                    public void onJsonResult(JSONObject jsonObject, int position) {

                    }
                });
                genericViewHolder.optionList.setAdapter(genericViewHolder.optionAdapter);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.v2_preference_main_view, parent, false);
        return new PreferenceCategoryViewHolder(view);
    }

    private class PreferenceCategoryViewHolder extends GroupViewHolder {
        JSONObject item;
        TextView titleText;
        private RecyclerView optionList;
        int position;

        private PreferenceOptionAdapter optionAdapter;

        PreferenceCategoryViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.name_tv);
            optionList = (RecyclerView) view.findViewById(R.id.preference_rcv);
            // Options are laid out three per row. The layout manager is set once per holder and
            // kept across binds.
            optionList.setLayoutManager(new GridLayoutManager(context, 3));
        }
    }

    /**
     * Returns the constructor's list itself. Its option objects carry the "Selected" flags written
     * by binds and taps, so reading it after user input gives the current choices.
     */
    public List<JSONObject> getItems() {
        return items;
    }
}
