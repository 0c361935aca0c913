/*
 * Shows the logged-in user's profile header and a server-provided menu list, with logout and edit
 * entry points. onCreateView logs a USER_LANDED_ON analytics event, wires the back, edit and
 * logout actions and observes ProfileViewModel's response. onResume fetches only when the user is
 * logged in and otherwise pops back home. On success the name, initials and mobile number come
 * from user details stored in preferences, while the menus, available amount and token come from
 * the response. Failures show the message, log out on an expired session and open
 * InternetIssueActivity when offline.
 */
package com.jalratix.shopnow.v2.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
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
import com.jalratix.shopnow.v2.V2RegistrationActivity;
import com.jalratix.shopnow.v2.adapter.ProfileMenuAdapter2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {




    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ProfileMenuAdapter2 adapter;
    /**
     * Refilled from the response's "Menus" array on every success and passed to a new
     * ProfileMenuAdapter2.
     */
    private List<JSONObject> menus = new ArrayList<>();




    private ProfileViewModel viewModel;
    private FirebaseAnalytics analytics;
    /**
     * Header views are kept as fields because the observer fills them after onCreateView returns.
     */
    private TextView initialsText;
    private TextView nameText;
    private TextView mobileText;
    private TextView logoutText;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        viewModel =
                ViewModelProviders.of(this).get(ProfileViewModel.class);
        final View view = inflater.inflate(R.layout.v2_fragment_profile, container, false);


        analytics = FirebaseAnalytics.getInstance(getActivity());


        Bundle bundle = new Bundle();
        bundle.putString("PAGE_NAME", "PROFILE");
        bundle.putString("USER_ID", Manager.getInstance().getPrefsStore().getUserId());
        bundle.putString("DEVICE_INFO", Manager.getInstance().getDeviceBrand() + ", " + Manager.getInstance().getDeviceModel() + ", " + Manager.getInstance().getOsVersion());
        bundle.putString("APP_VERSION", Manager.getInstance().getAppVersionName());
        analytics.logEvent("USER_LANDED_ON", bundle);


        initialsText = view.findViewById(R.id.name_short_tv);
        nameText = view.findViewById(R.id.name_tv);
        mobileText = view.findViewById(R.id.mobile_tv);

        ImageView editImage = view.findViewById(R.id.edit_img);

        view.findViewById(R.id.back_icon_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LandingDashboardActivity)getActivity()).navController.popBackStack();
                ((LandingDashboardActivity)getActivity()).homeClick(null);
            }
        });

// The name, initials and mobile views share one action that opens V2RegistrationActivity with
// EditUserInfo set to true.
nameText.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        getActivity().startActivity(new Intent(getActivity(), V2RegistrationActivity.class).putExtra("EditUserInfo", true));
    }
});
        initialsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(), V2RegistrationActivity.class).putExtra("EditUserInfo", true));
            }
        });
        mobileText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(), V2RegistrationActivity.class).putExtra("EditUserInfo", true));
            }
        });
        ImageView logoutImage = view.findViewById(R.id.logout_imv);
        logoutText = view.findViewById(R.id.logout_tv);

        // Turns the login flag off before clearAll here, the reverse of the expired-session path
        // below. It then calls Manager's logout, shows a toast, resets lastSyncTime and navigates
        // home.
        logoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Manager.getInstance().getPrefsStore().setLoginStatus(false);
                Manager.getInstance().getPrefsStore().clearAll();
                Manager.getInstance().logoutUser();

                Toast.makeText(getActivity(), "Logout Successfully!", Toast.LENGTH_SHORT).show();
                Manager.getInstance().lastSyncTime = 0;
                ((LandingDashboardActivity) getActivity()).navController.popBackStack();
                ((LandingDashboardActivity) getActivity()).homeClick(null);

            }
        });
        recyclerView =  view.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Bound to the view's lifecycle; a recreated view's observer receives the last stored
        // response and rebuilds the header and list from it.
        viewModel.getResponse().observe(getViewLifecycleOwner(), new Observer<ApiResponse>() {
            @Override
            public void onChanged(@Nullable ApiResponse status) {


                if (status.success) {
                    try {

                    JSONObject  data = (JSONObject) status.data;
                                // Name and mobile number are read from user details stored in
                                // preferences, not from the response. If that JSON or one of its
                                // keys is missing, the JSONException also skips building the menu
                                // list.
                                JSONObject   object = new JSONObject(Manager.getInstance().getPrefsStore().getUserDetails());
                        String name = object.getString("FirstName") + " " + object.getString("LastName");


                        nameText.setText(name);

                        // Initials from first and last name, else the first two letters
                        String initialsSource = name.trim();
                        // For example "Ann Lee" splits into two words and gives "AL". The split
                        // uses a single space, so only the first two words count: "Anne Marie Lee"
                        // gives "AM". If both names are empty, the trimmed source is "" and the
                        // initials become empty.
                        if(initialsSource.split(" ").length > 1) {
                            initialsText.setText(initialsSource.split(" ")[0].substring(0, 1).toUpperCase() + initialsSource.split(" ")[1].substring(0, 1).toUpperCase());
                        }
                        else{
                            // Reached when the first or last name is empty. For example, "Jo" + "" makes
                            // "Jo" once trimmed, which splits into one word and gives "JO".
                            initialsText.setText(initialsSource.substring(0, Math.min(2, initialsSource.length())).toUpperCase());

                        }

                        // A "+" is prepended to the stored value exactly as it is stored.
                        mobileText.setText("+"+object.getString("MobileNumber"));




                        // A missing "Menus" throws before the list is cleared, leaving the old
                        // menus and adapter in place.
                        JSONArray jsonArray = data.getJSONArray("Menus");
                        menus.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

// Only the entry with MenuID 1 gets the response's top-level AvailableAmount copied into it, so
// the amount travels with that entry into the adapter.
if(jsonObject.getInt("MenuID") == 1){
    jsonObject.put("AvailableAmount", data.getDouble("AvailableAmount"));
}
                            menus.add(jsonObject);

                        }
                        // The response's Token is handed to the adapter along with the menus; a
                        // missing Token throws JSONException and no adapter is attached.
                        adapter =   new ProfileMenuAdapter2 (recyclerView,getActivity(), menus, data.getString("Token"));

                        // Attach the adapter to the RecyclerView
                        recyclerView.setAdapter(adapter);




                    } catch (JSONException e) {
                        e.printStackTrace();
                    }



                } else {
                    Toast.makeText(getActivity(),status.message,Toast.LENGTH_LONG).show();
                    // Session no longer valid: log out and return home
                    if (status.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                        // Preferences and logout are handled before navigating home, and
                        // lastSyncTime is reset only after the navigation calls return.
                        Manager.getInstance().getPrefsStore().clearAll();
                        Manager.getInstance().getPrefsStore().setLoginStatus(false);
                        Manager.getInstance().getPrefsStore().clearAll();
                        Manager.getInstance().logoutUser();
                        ((LandingDashboardActivity)getActivity()).navController.popBackStack();
                        ((LandingDashboardActivity)getActivity()).homeClick(null);
                        Manager.getInstance().lastSyncTime = 0;

                    }

                    // Independent of the session check, so an offline failure opens
                    // InternetIssueActivity whatever the error code.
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

        // A logged-out user triggers no fetch and is sent straight back home through the
        // dashboard's navController.
        if (Manager.getInstance().getPrefsStore().isLoggedIn()) {
            viewModel.fetchCustomMenuDetails(getActivity());

        } else {
            ((LandingDashboardActivity) getActivity()).navController.popBackStack();
            ((LandingDashboardActivity) getActivity()).homeClick(null);
        }
    }
}
