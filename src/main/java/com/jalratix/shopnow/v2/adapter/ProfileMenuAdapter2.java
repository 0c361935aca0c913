/*
 * Renders profile menu entries, each a JSONObject with a name and an optional available amount,
 * and dispatches a tap by MenuID. onBindViewHolder sets the name and amount text and stores the
 * entry in the holder. The holder's click listener reads that entry and chooses between starting
 * an activity, calling a method on LandingDashboardActivity or navigating to a fragment. The token
 * given to the constructor is kept only to pass to the referral screen.
 */
package com.jalratix.shopnow.v2.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.util.RecyclerViewAnimator;
import com.jalratix.shopnow.v2.LandingDashboardActivity;
import com.jalratix.shopnow.v2.V2AddressListingActivity;
import com.jalratix.shopnow.v2.V2CashBoxHistoryListingActivity;
import com.jalratix.shopnow.v2.V2ReferAndEarnActivity;

import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileMenuAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private List<JSONObject> items = new ArrayList<>();
    private NumberFormat priceFormat = new DecimalFormat ("#0.000");
    private Context context;
    /**
     * Empty until the constructor replaces it with the caller's value.
     */
    private String token = "";

    public ProfileMenuAdapter2(RecyclerView view, Context context, List<JSONObject> items, String token) {

        this.context = context;
        this.items = items;
        new RecyclerViewAnimator(view);
        this.token = token;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ProfileMenuViewHolder) {
            ProfileMenuViewHolder vItem = (ProfileMenuViewHolder) holder;
            vItem.menuItem = items.get(position);

            try {
                vItem.nameTv.setText(vItem.menuItem.getString("MenuName"));

               // has() separates entries that carry an amount; for example, 7.5 is shown as "7.500
               // KD".
               if(vItem.menuItem.has("AvailableAmount")){

                   vItem.infoTv.setText(priceFormat.format(vItem.menuItem.getDouble("AvailableAmount"))+" KD");
                   vItem.infoTv.setVisibility(View.VISIBLE);

               }else{

                   // INVISIBLE hides the text but keeps its space in the layout, unlike GONE. The
                   // text is also cleared so a recycled row shows no earlier amount.
                   vItem.infoTv.setText("");
                   vItem.infoTv.setVisibility(View.INVISIBLE);
               }

            }catch (JSONException e){

                e.printStackTrace();
            }

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.profile_menu_list_item_view,parent, false);

        vh = new ProfileMenuViewHolder(v);

        return vh;
    }

    private class ProfileMenuViewHolder extends GroupViewHolder {

        TextView nameTv, infoTv;

        JSONObject menuItem;

        ProfileMenuViewHolder(View v) {

            super(v);

            nameTv = v.findViewById(R.id.name_tv);
           TextView nameExtraTv = v.findViewById(R.id.name_extra_tv);
            infoTv = v.findViewById(R.id.name_info_tv);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        // The bundle is built on every tap but is passed on only for MenuID 7 and
                        // 8. A missing MenuName or MenuID throws here, so the tap does nothing.
                        Bundle bundle = new Bundle();
                        bundle.putString("ModuleName", menuItem.getString("MenuName"));
                        bundle.putInt("MenuID", menuItem.getInt("MenuID"));

                        // MenuIDs 3, 4, 7 and 8 cast the context to LandingDashboardActivity, so
                        // the adapter must be hosted there for those entries. Ids 7 and 8 both
                        // navigate to commonMenuFragment with the bundle, and ids outside 1 to 8
                        // match no branch, so the tap has no effect.
                        if(menuItem.getInt("MenuID") == 1){
                            context.startActivity(new Intent(context, V2CashBoxHistoryListingActivity.class));
                        }else if(menuItem.getInt("MenuID") == 2){

                            // The token from the constructor is forwarded under the "Token" extra.
                            Intent referAndEarnIntent = new Intent(context, V2ReferAndEarnActivity.class).putExtra("Token", token);
                            context.startActivity(referAndEarnIntent);
                        }else if(menuItem.getInt("MenuID") == 3){
                            ((LandingDashboardActivity)context).helpClick(null);
                        }else if(menuItem.getInt("MenuID") == 4){

                            ((LandingDashboardActivity)context).ordersClick(null);
                        }else if(menuItem.getInt("MenuID") == 5){
                            context.startActivity(new Intent(context, V2AddressListingActivity.class));
                        }else if(menuItem.getInt("MenuID") == 6){

                                // Opens this app's Play Store page
                                try {
                                    // Looking up the app's own package supplies the package name
                                    // used in the store address; a NameNotFoundException is only
                                    // logged, and nothing opens.
                                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                                    int verCode = pInfo.versionCode;
                                    String verName = pInfo.versionName;

                                    Intent intent = new Intent(Intent.ACTION_VIEW);

                                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + pInfo.packageName));
                                    context.startActivity(intent);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }

                        }else if(menuItem.getInt("MenuID") == 7 || menuItem.getInt("MenuID") == 8){


                            ((LandingDashboardActivity)context).navController.navigate(R.id.commonMenuFragment, bundle);
                        }

                    }catch (JSONException e){

                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
