/*
 * Builds the help screen. Each time its view is created it logs a "USER_LANDED_ON" analytics event
 * with page, user, device and app-version details, reads the support number from stored labels,
 * and loads the CMS entries for menu id 3 into a RecyclerView the same way CommonFragment does.
 * The chat control opens the chat SDK's conversation list, and the call control dials directly or
 * first asks for CALL_PHONE. The answer to that request arrives in onRequestPermissionsResult,
 * which then dials the number kept in pendingPhoneNumber.
 */
package com.jalratix.shopnow.v2.ui.help;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.freshchat.consumer.sdk.Freshchat;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.ClipboardUtil;
import com.jalratix.shopnow.v2.LandingDashboardActivity;
import com.jalratix.shopnow.v2.adapter.ProfileMenuAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpFragment extends Fragment {
    private View root;
    /**
     * Filled from the labels in onCreateView; pendingPhoneNumber keeps the number captured when
     * permission was asked, so the later callback dials that one.
     */
    private String phoneNumber = "";
    private String pendingPhoneNumber = "";
    private RecyclerView recyclerView;
    private ProfileMenuAdapter adapter;
    private LinearLayoutManager layoutManager;
    JSONArray jObjRawLog = new JSONArray();
    private List<JSONObject> items = new ArrayList<JSONObject>();
    private ImageView backIcon;
    private TextView callNowText;
    private TextView chatNowText;

    private FirebaseAnalytics analytics;

    /**
     * getActivity() is dereferenced here, so the fragment must be attached when the chat control
     * is tapped.
     */
    private void openChat(){

        Freshchat.showConversations(getActivity().getApplicationContext());
    }
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.v2_fragment_help, container, false);
        backIcon = root.findViewById(R.id.back_icon_img);
        // This runs on every onCreateView, so the landing event is logged each time the view is
        // recreated, not once per fragment instance.
        this.analytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle params = new Bundle();
        params.putString("PAGE_NAME", "HELP");
        params.putString("USER_ID", Manager.getInstance().getPrefsStore().getUserId());
        // Joins brand, model and OS version with ", ": brand "X", model "Y" and version "13" give
        // "X, Y, 13".
        params.putString("DEVICE_INFO", Manager.getInstance().getDeviceBrand() + ", " + Manager.getInstance().getDeviceModel() +", " + Manager.getInstance().getOsVersion());
        params.putString("APP_VERSION", Manager.getInstance().getAppVersionName());
        this.analytics.logEvent("USER_LANDED_ON", params);

        TextView titleText = root.findViewById(R.id.title_tv);
        // The support number, as the contact screen shows it from the stored labels
        phoneNumber = Manager.getInstance().getLabel("MobileContactUsScreen", "number_val");
        callNowText = root.findViewById(R.id.call_now_tv);
        chatNowText = root.findViewById(R.id.chat_now_tv);

        this.chatNowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChat();
            }
        });

        this.callNowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 0 is PackageManager.PERMISSION_GRANTED, so any other result takes the request
                // path.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != 0) {
                    // Remember the number and place the call once permission is granted
                    pendingPhoneNumber = phoneNumber;
                    // Fragment.requestPermissions delivers the answer to this fragment's
                    // onRequestPermissionsResult with the same request code.
                    requestPermissions(
                            new String[]{Manifest.permission.CALL_PHONE},
                            1211
                    );
                } else {
                    // Permission is already held, so the call is placed at once.
                    ClipboardUtil.callNumber(getActivity(), phoneNumber);
                }
            }
        });

        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((LandingDashboardActivity)getActivity()).navController.popBackStack();
                ((LandingDashboardActivity)getActivity()).homeClick(null);
            }
        });


        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The help screen always loads menu id 3, unlike CommonFragment, which takes its id from
        // the arguments.
        loadCmsContent(3);
        return root;
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        // Results for other request codes are ignored; for this code the call is placed only when
        // the first grant result is 0 (granted), so a denial or an empty result array does
        // nothing.
        if (i != 1211) {
        } else if (iArr.length > 0 && iArr[0] == 0) {
            ClipboardUtil.callNumber(getActivity(), pendingPhoneNumber);
        }
    }

    private void loadCmsContent(int menuId){
        JSONObject request = new JSONObject();
        RequestTask requestTask;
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
                        // A new adapter per response keeps the shown list equal to the latest
                        // result.
                        adapter = new ProfileMenuAdapter(recyclerView,getActivity(),items);
                        recyclerView.setAdapter(adapter);



                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), apiResponse.message, Toast.LENGTH_SHORT).show();
                    // Only the session-expired code wipes stored preferences; other failures only
                    // toast the message.
                    if(apiResponse.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED){
                        Manager.getInstance().getPrefsStore().clearAll();
                    }
                }
            }
        });
        // The thread-pool executor lets this request run alongside other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }
}
