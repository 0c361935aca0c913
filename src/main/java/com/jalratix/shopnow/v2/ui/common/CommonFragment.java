/*
 * Shows a titled list of CMS entries for one menu. onCreateView reads the "ModuleName" and
 * "MenuID" arguments, sets up a vertical RecyclerView and starts a request. On success the
 * callback turns each JSON object of the returned array into a row of a ProfileMenuAdapter,
 * replacing any earlier rows. On failure it shows the server message and, for an expired session,
 * clears stored preferences, while the back icon returns control to the host activity's home
 * handling.
 */
package com.jalratix.shopnow.v2.ui.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.v2.LandingDashboardActivity;
import com.jalratix.shopnow.v2.adapter.ProfileMenuAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonFragment extends Fragment {
    private TextView titleText;
    private ImageView backIcon;
    private View root;
    private RecyclerView recyclerView;
    private ProfileMenuAdapter adapter;
    private LinearLayoutManager layoutManager;
    JSONArray jObjRawLog = new JSONArray();
    private List<JSONObject> items = new ArrayList<JSONObject>();


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.v2_fragment_common_menu, container, false);

        backIcon = root.findViewById(R.id.back_icon_img);
        titleText = root.findViewById(R.id.title_tv);
        // The cast requires the host to be LandingDashboardActivity; any other host throws
        // ClassCastException when the icon is tapped.
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LandingDashboardActivity)getActivity()).homeClick(null);
            }
        });

        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Callers are expected to pass "ModuleName" and "MenuID"; getInt returns 0 when "MenuID"
        // is absent, and that 0 is sent as the menu id.
        Bundle args = getArguments();

        titleText.setText(args.getString("ModuleName"));
        loadCmsContent(args.getInt("MenuID"));
        return root;
    }



    private void loadCmsContent(int menuId){
        JSONObject request = new JSONObject();
        RequestTask requestTask;
        // The menu id goes into the query string, and the waiting label falls back to the string
        // resource whenever the shared label is empty.
        requestTask = new RequestTask(getActivity(), 4000, "https://cms.example/whitelabel/api/cms/getcms?menuId="+menuId, true, false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {

            @Override
            public void onTaskResult(ApiResponse apiResponse) {
                if (apiResponse.success) {
                    try {
                        JSONObject response = (JSONObject) apiResponse.data;
                        JSONArray jArrayRecord = response.getJSONArray("");
                        // Clearing first makes a repeated response replace the rows instead of
                        // appending duplicates.
                        items.clear();
                        for (int i = 0; i < jArrayRecord.length(); i++) {
                            JSONObject item = jArrayRecord.getJSONObject(i);
                            items.add(item);
                        }
                        // A fresh adapter is attached per response instead of notifying the old
                        // one, so the list always reflects the latest result.
                        adapter = new ProfileMenuAdapter(recyclerView,getActivity(),items);
                        recyclerView.setAdapter(adapter);



                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), apiResponse.message, Toast.LENGTH_SHORT).show();
                    // Only the session-expired code wipes stored preferences; other failures just
                    // show the message.
                    if(apiResponse.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED){
                        Manager.getInstance().getPrefsStore().clearAll();
                    }
                }
            }
        });
        // Started with plain execute, whereas HelpFragment passes the thread-pool executor for the
        // same request.
        requestTask.execute(request);
    }
}
