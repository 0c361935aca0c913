/*
 * Lists companies by CompanyName and sends a tapped company's JSONObject back to whichever of two
 * activities hosts the list. Under SingleMealCorporateActivity the tap opens that company's menu;
 * under AddressCorporateListingActivity it returns the company as the corporate address. Rows go
 * through one RecyclerViewAnimator when they are created and again when they are bound.
 */
package com.jalratix.shopnow.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.singlemeal.AddressCorporateListingActivity;
import com.jalratix.shopnow.singlemeal.SingleMealCorporateActivity;
import com.jalratix.shopnow.util.RecyclerViewAnimator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<JSONObject> items = new ArrayList<>();
    private Context context;
    /**
     * Shared by row creation and binding, so both animations go through one helper tied to the
     * RecyclerView.
     */
    private RecyclerViewAnimator clickHelper;

    public CompanyAdapter(RecyclerView rv, Context context, List<JSONObject> items) {

        this.context = context;
        this.items = items;
        clickHelper = new RecyclerViewAnimator(rv);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CompanyViewHolder) {

            CompanyViewHolder viewHolder = (CompanyViewHolder) holder;
            // Replaced on each bind; this is the object the click listener passes on.
            viewHolder.company = items.get(position);
            try {
                viewHolder.nameText.setText(viewHolder.company.getString("CompanyName"));
                // Called after the name is set, so a row whose object lacks CompanyName is logged
                // and not animated.
                clickHelper.animateIfNewPosition(holder.itemView, position);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.comapny_list_item_view, parent, false);
        clickHelper.animateNewItem(itemView);
        return new CompanyViewHolder(itemView);
    }

    private class CompanyViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder {

        TextView nameText;

        JSONObject company;

        CompanyViewHolder(View v) {
            super(v);

            nameText = v.findViewById(R.id.company_name_tv);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The two checks are separate ifs, not else-if; a context matching neither
                    // makes the tap do nothing.
                    if (context instanceof SingleMealCorporateActivity) {
                        ((SingleMealCorporateActivity) context).openMenu(company);
                    }

                    if (context instanceof AddressCorporateListingActivity) {
                        ((AddressCorporateListingActivity) context).returnCorporateAddress(company);
                    }
                }
            });
        }
    }
}
