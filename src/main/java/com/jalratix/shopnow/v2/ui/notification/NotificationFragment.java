/*
 * Shows the user's notifications from NotificationViewModel in a vertical list. onCreateView
 * inflates the layout, sets up the RecyclerView and observes the view model's response, and
 * onResume requests a fetch whose result reaches that observer. A successful response is copied
 * from its "Notifications" array into the notifications list, the empty view is shown or hidden,
 * and a new AlertAdapter is attached. A failed response only shows its message in a toast.
 */
package com.jalratix.shopnow.v2.ui.notification;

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

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.v2.adapter.AlertAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragment extends Fragment {



private RecyclerView recyclerView;
private LinearLayoutManager layoutManager;
  private AlertAdapter adapter;
/**
 * Cleared and refilled in place on each successful response, then handed to the new adapter.
 */
private List<JSONObject> notifications = new ArrayList<>();

    private NotificationViewModel viewModel;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Scoped to this fragment, so the view model and its last response outlive a recreated
        // view.
        viewModel =
                ViewModelProviders.of(this).get(NotificationViewModel.class);
        final View view = inflater.inflate(R.layout.v2_fragment_notification, container, false);


        recyclerView =  view.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Tied to the view's lifecycle, so no updates reach a destroyed view; a new view's
        // observer gets the last stored response again.
        viewModel.getResponse().observe(getViewLifecycleOwner(), new Observer<ApiResponse>() {
            @Override
            public void onChanged(@Nullable ApiResponse status) {


                if (status.success) {
                    try {

                        JSONArray jsonArray = ((JSONObject)status.data).getJSONArray("Notifications");
                        notifications.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            notifications.add(jsonObject);

                        }

                        if(notifications.isEmpty()){
                            view.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                        }
                        else{
                            view.findViewById(R.id.empty_view).setVisibility(View.GONE);
                        }

                      // A new adapter is built for each response instead of notifying the old one.
                      adapter =   new AlertAdapter(recyclerView,getActivity(), notifications);

                        // Attach the adapter to the RecyclerView
                        recyclerView.setAdapter(adapter);



                    } catch (JSONException e) {
                        e.printStackTrace();
                    }



                } else {
                    Toast.makeText(getActivity(),status.message,Toast.LENGTH_LONG).show();
                }

            }
        });



        return view;
    }

 
    @Override
    public void onResume() {
        super.onResume();
// Fetching here, not in onCreateView, reloads the list whenever the fragment comes back to the
// foreground.
viewModel.fetchNotifications(getActivity());
    }
}
