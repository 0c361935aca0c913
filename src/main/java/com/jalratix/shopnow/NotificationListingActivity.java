/*
 * Lists the user's notifications in a RecyclerView: onCreate applies localized labels, then posts
 * a request whose Notifications array fills the list and toggles an empty view. The public
 * openScheduleMeal opens a kitchen-specific meal scheduling screen and remembers the subscription
 * id. When that screen returns OK under request code 13, onActivityResult opens
 * FoodPreferenceActivity with the remembered id and the KitchenID the screen returned.
 */
package com.jalratix.shopnow;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.adapter.NotificationAdapter;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.DebugLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationListingActivity extends AppCompatActivity {
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private ImageView backButton;
	private JSONArray labels = new JSONArray();
	/**
	 * Collects every item from the response and is passed to NotificationAdapter as it stands.
	 */
	private List<JSONObject> notifications = new ArrayList<>();
	private NotificationAdapter adapter;
	/**
	 * Remembered by openScheduleMeal so onActivityResult can forward it to FoodPreferenceActivity
	 * after scheduling returns.
	 */
	private int subscriptionDetailId=0;


	private void loadNotifications() {

		JSONObject myJson = new JSONObject();
		// Add required data to json object
		try {
			myJson.put("LanguageCode", Manager.getSavedLocale());
			myJson.put("KitchenID", Manager.getInstance().kitchenId);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestTask task = new RequestTask(this, 4001,
				"https://api.example/whitelabel/api/user/notifications", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
			@Override
			public void onTaskResult(ApiResponse response) {
				// On failure the server message is shown and the screen closes instead of showing
				// an empty list.
				if (response.success) {
					try {
						JSONArray notifications1 = ((JSONObject) response.data).getJSONArray("Notifications");
						for (int i = 0; i < notifications1.length(); i++) {
							notifications.add(notifications1.getJSONObject(i));
						}
						// Empty-view visibility follows the list size after the items have been
						// added.
						if(notifications.isEmpty()){
							findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
						}else{
							findViewById(R.id.empty_view).setVisibility(View.GONE);
						}
						adapter = new NotificationAdapter(recyclerView, NotificationListingActivity.this, notifications);
						recyclerView.setAdapter(adapter);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(NotificationListingActivity.this, response.message, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
		task.execute(myJson);


	}

	private void loadLabels() {
		if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty()) {
			return;
		}

		JSONArray mLabelsArray = null;
		try {
			mLabelsArray = new JSONArray(
					Manager.getInstance().getPrefsStore().getLabelsMasterData());

			for (int i = 0; i < mLabelsArray.length(); i++) {

				// Selects the MobileNotificationScreen form; the title and empty-view text use the
				// saved locale code as their JSON key.
				if (mLabelsArray.getJSONObject(i).getString("FormName").equals("MobileNotificationScreen")) {

					labels = mLabelsArray.getJSONObject(i).getJSONArray("Labels");
					break;
				}
			}
			DebugLogger.log("HomeActivity", "mThisScreenLanguageArray : " + labels.toString());
			for (int i1 = 0; i1 < labels.length(); i1++) {
				JSONObject mKey = labels.getJSONObject(i1);
				String mShortCode = com.jalratix.shopnow.core.Manager.getSavedLocale();

				// set title
				if (mKey.getString("LabelKey").equals("notification")) {
					String transText = mKey.getString(mShortCode);

					((TextView) findViewById(R.id.title_tv)).setText(transText);
				}
				if (mKey.getString("LabelKey").equals("no_notification")) {
					String transText = mKey.getString(mShortCode);
					((TextView) findViewById(R.id.empty_view)).setText(transText);
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is read only when the result is RESULT_OK, and KitchenID defaults to 0 when the
		// extra is absent.
		if(requestCode == 13 && resultCode==RESULT_OK){
			Intent intent = new Intent(this,
					FoodPreferenceActivity.class);
			intent.putExtra("SubscriptionDetailID", subscriptionDetailId);
			intent.putExtra("KitchenID", data.getIntExtra("KitchenID",0));
			startActivityForResult(intent, 12);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_listing);
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
		recyclerView= (RecyclerView) findViewById(R.id.recycler_view);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		backButton= (ImageView) findViewById(R.id.back_icon_img);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		loadLabels();
		loadNotifications();
	}


	public void openScheduleMeal( int subscriptionDetailId,int kitchenId ) {
		this.subscriptionDetailId = subscriptionDetailId;
		// Kitchen id 2 opens PhilipinesScheduleMealActivity and any other id opens
		// ScheduleMealActivity; both get the same extras and request code 13.
		if(kitchenId == 2){
			Intent intent = new Intent(this,
					PhilipinesScheduleMealActivity.class);
			intent.putExtra("SubscriptionDetailID", this.subscriptionDetailId);
			intent.putExtra("KitchenID", kitchenId);
			startActivityForResult(intent, 13);
		}else {
			Intent intent = new Intent(this,
					ScheduleMealActivity.class);
			intent.putExtra("SubscriptionDetailID", this.subscriptionDetailId);
			intent.putExtra("KitchenID", kitchenId);
			startActivityForResult(intent, 13);
		}
	}
}
