/*
 * Lists the user's orders and handles failed loads. onCreateView wires the back icon and the
 * browse link to pop the nav stack and go home through LandingDashboardActivity, logs a
 * USER_LANDED_ON analytics event and observes OrderViewModel's response. onResume calls
 * fetchOrders, so each resume refreshes the list. A success fills the orders list from the
 * CheckOuts array and attaches a new OrderListAdapter. A failure shows the message, logs the user
 * out and returns home when the session has expired, and opens InternetIssueActivity when there is
 * no network.
 */
package com.jalratix.shopnow.v2.ui.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalratix.shopnow.InternetIssueActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.v2.LandingDashboardActivity;
import com.jalratix.shopnow.v2.adapter.OrderListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersFragment extends Fragment {
    private FirebaseAnalytics analytics;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private OrderListAdapter adapter;
    /**
     * Shared by every response: cleared and refilled from CheckOuts, then given to a new
     * OrderListAdapter.
     */
    private List<JSONObject> orders = new ArrayList<>();

private OrderViewModel viewModel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(OrderViewModel.class);
        final View view = inflater.inflate(R.layout.v2_fragment_orders, container, false);
      // Both this and the browse link cast the host to LandingDashboardActivity, so the fragment
      // must be hosted by that activity.
      view.findViewById(R.id.back_icon_img).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              ((LandingDashboardActivity)getActivity()).navController.popBackStack();
              ((LandingDashboardActivity)getActivity()).homeClick(null);
          }
      });
        view.findViewById(R.id.browse_our_menu_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LandingDashboardActivity)getActivity()).navController.popBackStack();
                ((LandingDashboardActivity)getActivity()).homeClick(null);
            }
        });

        analytics = FirebaseAnalytics.getInstance(getActivity());

        // Analytics payload: page name, stored user ID, brand, model and OS version joined by ",
        // ", and the app version name.
        Bundle bundle = new Bundle();
        bundle.putString("PAGE_NAME", "ORDERS LISTING");
        bundle.putString("USER_ID", Manager.getInstance().getPrefsStore().getUserId());
        bundle.putString("DEVICE_INFO", Manager.getInstance().getDeviceBrand() + ", " + Manager.getInstance().getDeviceModel() + ", " + Manager.getInstance().getOsVersion());
        bundle.putString("APP_VERSION", Manager.getInstance().getAppVersionName());
        analytics.logEvent("USER_LANDED_ON", bundle);

        recyclerView =  view.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Observed with the view's lifecycle, so results delivered after the view is gone are
        // dropped.
        viewModel.getResponse().observe(getViewLifecycleOwner(), new Observer<ApiResponse>() {
            @Override
            public void onChanged(@Nullable ApiResponse status) {


                if (status.success) {
                    try {

                        // If "CheckOuts" is missing, the JSONException is printed before the
                        // clear, so the previous list and adapter stay unchanged.
                        JSONArray jsonArray = ((JSONObject)status.data).getJSONArray("CheckOuts");
                        orders.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            orders.add(jsonObject);

                        }

                        // Zero orders still attaches an empty adapter; only the empty view's
                        // visibility differs.
                        if(orders.isEmpty()){
                            view.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                        }
                        else{
                            view.findViewById(R.id.empty_view).setVisibility(View.GONE);
                        }
                      adapter =   new OrderListAdapter (recyclerView,getActivity(), orders);

                        // Attach the adapter to the RecyclerView
                        recyclerView.setAdapter(adapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }



                } else {
                    Toast.makeText(getActivity(),status.message,Toast.LENGTH_LONG).show();

                    // Session no longer valid: log out and return home
                    if (status.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        // Local state is reset first: preferences and login flag, then Manager's
                        // logout, then lastSyncTime set to 0, and only after that the navigation
                        // home.
                        Manager.getInstance().getPrefsStore().clearAll();
                        Manager.getInstance().getPrefsStore().setLoginStatus(false);
                        Manager.getInstance().getPrefsStore().clearAll();
                        Manager.getInstance().logoutUser();
                        Manager.getInstance().lastSyncTime = 0;
                        ((LandingDashboardActivity)getActivity()).navController.popBackStack();
                        ((LandingDashboardActivity)getActivity()).homeClick(null);

                    }

                    // Checked separately from the session case, so an offline failure also opens
                    // InternetIssueActivity after the toast, whatever the error code.
                    if (!NetworkUtils.isNetworkConnected(getActivity())) {
                        startActivity(new Intent(getActivity(), InternetIssueActivity.class));
                    }


                }

            }
        });



        return view;
    }

  
    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning to this screen reloads the orders.
        viewModel.fetchOrders(getActivity());

    }
}
