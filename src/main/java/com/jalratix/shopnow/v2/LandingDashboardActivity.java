/*
 * Hosts the main dashboard: a navigation host inside a drawer, a five-tab bar of label and icon
 * pairs, and a chat button. onCreate reads the "recordId" and "screenId" extras from the launching
 * intent, marks a notification as read, then opens a video or routes to a destination, and finally
 * posts the device record. The orders, notifications and profile tabs need a login. When the user
 * is logged out they set a pending flag and start the login screen, and onActivityResult uses that
 * flag after a successful login. Tokens, preferences, labels and device details all come from the
 * shared Manager singleton.
 */
package com.jalratix.shopnow.v2;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.freshchat.consumer.sdk.Freshchat;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.jalratix.shopnow.PhilipinesScheduleMealActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.ScheduleMealActivity;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.util.ClipboardUtil;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the drawer's item listener itself, so drawer taps reach onNavigationItemSelected rather
 * than NavigationUI's own handling.
 */
public class LandingDashboardActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Built from the graph, so only the start destination counts as top level; onSupportNavigateUp
     * reads it.
     */
    private AppBarConfiguration appBarConfiguration;
    private DrawerLayout drawerLayout;
    /**
     * The labels and icons pair up by tab; resetNavColors greys all of them, and each click
     * handler then tints its own pair green1.
     */
    private TextView menuLabel, ordersLabel, helpLabel, notificationLabel, profileLabel;
    private ImageView menuIcon, ordersIcon, helpIcon, notificationIcon, profileIcon;

    /**
     * At most the first set flag, in the order orders, notifications, profile, is consumed after a
     * successful login; a failed or cancelled login clears all three.
     */
    private boolean pendingOrdersNav = false;
    private boolean pendingNotificationNav = false;
    private boolean pendingProfileNav = false;

    /**
     * Taken from launch extras; 0 means no record or no routing, and videoUrl becomes null when
     * "screenId" is present without "video".
     */
    private int screenId = 0;
    private int recordId = 0;
    private String videoUrl = "";

    /**
     * Assigned in onCreate, so the click handlers and onActivityResult depend on onCreate having
     * run first.
     */
    public NavController navController;

    private void resetNavColors() {
        int gray = getResources().getColor(R.color.gray_3);
        menuLabel.setTextColor(gray);
        ordersLabel.setTextColor(gray);
        helpLabel.setTextColor(gray);
        notificationLabel.setTextColor(gray);
        profileLabel.setTextColor(gray);

        menuIcon.setColorFilter(gray, PorterDuff.Mode.SRC_IN);
        ordersIcon.setColorFilter(gray, PorterDuff.Mode.SRC_IN);
        helpIcon.setColorFilter(gray, PorterDuff.Mode.SRC_IN);
        notificationIcon.setColorFilter(gray, PorterDuff.Mode.SRC_IN);
        profileIcon.setColorFilter(gray, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Request code 3 is the only code onActivityResult treats as a login result.
     */
    private void startLogin() {
        Intent intent = new Intent(this, V2LoginActivity.class);
        startActivityForResult(intent, 3);
    }

    /**
     * Sends the FCM token to Intercom only when it is non-null, then posts the device record on a
     * background thread.
     */
    private void sendDeviceInfo() {
        String registrationId = Manager.getInstance().fcmToken;
        IntercomPushClient intercomPushClient = new IntercomPushClient();

        if (registrationId != null) {
            intercomPushClient.sendTokenToIntercom(getApplication(), registrationId);
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getSavedLocale());
            jsonObject.put("UDID", Manager.getInstance().getAndroidId());
            // RegistrationID is sent as an empty string when notifications are disabled, so the
            // token is only shared while the user allows notifications.
            jsonObject.put("RegistrationID", NotificationManagerCompat.from(this).areNotificationsEnabled() ? registrationId : "");
            jsonObject.put("OS", "Android");
            // Joined with ", " into a single string, for example brand, model and OS version as
            // "Brand, Model, 11".
            jsonObject.put("PhoneType", Manager.getInstance().getDeviceBrand() + ", " + Manager.getInstance().getDeviceModel() + ", " + Manager.getInstance().getOsVersion());
            // Milliseconds since the epoch at the moment this request is built.
            jsonObject.put("LoginTimeStamp", new Date().getTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The progress text uses Manager's pleaseWaitLabel and falls back to the please_wait
        // string resource when that label is empty.
        AsyncTask<JSONObject, Void, ApiResponse> myTask = new RequestTask(this,
                4001,
                "https://shop-api.example/whitelabel/api/appuser/save",
                false,
                false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {

                    @Override
                    public void onTaskResult(ApiResponse response) {
                        boolean isSuccess = response.success;
                    }
                });

        // THREAD_POOL_EXECUTOR lets this request run in parallel instead of queueing behind other
        // AsyncTasks on the default serial executor.
        myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonObject);
    }

    /**
     * Marks the notification identified by recordId as read; onCreate sets recordId before calling
     * this.
     */
    private void updateReadStatus() {
        String registrationId = Manager.getInstance().fcmToken;
        IntercomPushClient intercomPushClient = new IntercomPushClient();

        if (registrationId != null) {
            intercomPushClient.sendTokenToIntercom(getApplication(), registrationId);
        }
        JSONObject jsonObject = new JSONObject();
        try {
            // An empty stored user id sends 0; otherwise the stored text is parsed, so "57" sends
            // 57, and text that is not numeric makes parseInt throw.
            jsonObject.put("UserID", Manager.getInstance().getPrefsStore().getUserId().isEmpty() ? 0 : Integer.parseInt(Manager.getInstance().getPrefsStore().getUserId()));
            jsonObject.put("UUID", Manager.getInstance().getAndroidId());
            jsonObject.put("RecordID", recordId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Create a new AsyncTask for your web service call
        AsyncTask<JSONObject, Void, ApiResponse> myTask = new RequestTask(this,
                400111,
                "https://shop-api.example/whitelabel/api/pushnotification/updateisread",
                false,
                false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {

                    @Override
                    public void onTaskResult(ApiResponse response) {
                    }
                });
        myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonObject);
    }

    /**
     * Opens the schedule of a notified subscription: kitchen id 2 opens
     * PhilipinesScheduleMealActivity and any other id ScheduleMealActivity, both under 13.
     */
    public void openScheduleMeal(int subscriptionDetailId, int kitchenId) {
        Intent intent = new Intent(this, kitchenId == 2 ? PhilipinesScheduleMealActivity.class : ScheduleMealActivity.class);
        intent.putExtra("SubscriptionDetailID", subscriptionDetailId);
        intent.putExtra("KitchenID", kitchenId);
        // Request code 13 has no branch in onActivityResult, so its result only reaches super.
        startActivityForResult(intent, 13);
    }

    private void openFreshchat() {
        // Uses the application context, so the conversation screen is not tied to this activity
        // instance.
        Freshchat.showConversations(getApplicationContext());
    }

    /**
     * Help needs no login. popBackStack runs before navigate so the new tab replaces the current
     * destination instead of stacking on it.
     */
    public void helpClick(View v) {
        resetNavColors();
        helpLabel.setTextColor(getResources().getColor(R.color.green1));
        helpIcon.setColorFilter(getResources().getColor(R.color.green1), PorterDuff.Mode.SRC_IN);
        navController.popBackStack();
        navController.navigate(R.id.nav_help);
    }

    /**
     * Unlike the other tabs, this one does not pop first, so home is pushed on top of whatever
     * destination is showing.
     */
    public void homeClick(View v) {
        resetNavColors();
        menuLabel.setTextColor(getResources().getColor(R.color.green1));
        menuIcon.setColorFilter(getResources().getColor(R.color.green1), PorterDuff.Mode.SRC_IN);
        navController.navigate(R.id.nav_home);
    }

    public void notificationClick(View v) {
        // The tab is tinted before the login check, so it stays highlighted while the login screen
        // is open.
        resetNavColors();
        notificationLabel.setTextColor(getResources().getColor(R.color.green1));
        notificationIcon.setColorFilter(getResources().getColor(R.color.green1), PorterDuff.Mode.SRC_IN);
        if (!Manager.getInstance().getPrefsStore().isLoggedIn()) {
            pendingNotificationNav = true;
            startLogin();
        } else {
            navController.popBackStack();
            navController.navigate(R.id.nav_notification);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 3, which startLogin uses, with result 201 counts as a finished login.
        // Any other result from login clears the pending flags.
        if (requestCode == 3 && resultCode != 201) {
            pendingOrdersNav = false;
            pendingNotificationNav = false;
            pendingProfileNav = false;
        }
        if (requestCode == 3 && resultCode == 201) {
            // The device record is posted again after every successful login, in addition to the
            // post at the end of onCreate.
            sendDeviceInfo();
            Manager.getInstance().lastSyncTime = 0L;
            // The flags are checked in a fixed order: orders, then notifications, then profile.
            // Only the first set flag is cleared and opened.
            if (pendingOrdersNav) {
                pendingOrdersNav = false;
                navController.popBackStack();
                navController.navigate(R.id.nav_orders);
            } else if (pendingNotificationNav) {
                pendingNotificationNav = false;
                navController.popBackStack();
                navController.navigate(R.id.nav_notification);
            } else if (pendingProfileNav) {
                pendingProfileNav = false;
                navController.popBackStack();
                navController.navigate(R.id.nav_profile);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing_dashboard);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Manager.getInstance().screenIndex = 0;
        NavigationView navigationView = findViewById(R.id.nav_view);
        drawerLayout = findViewById(R.id.drawer_layout);

        // This lookup must come after setContentView, because the nav_host_fragment view has to
        // exist.
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        appBarConfiguration = new AppBarConfiguration.Builder(navController.getGraph()).build();
        NavigationUI.setupWithNavController(navigationView, navController);

        // Setting this listener after setupWithNavController replaces the one NavigationUI
        // installed, so drawer items no longer navigate on their own.
        navigationView.setNavigationItemSelectedListener(this);

        menuLabel = findViewById(R.id.menu_tv);
        ordersLabel = findViewById(R.id.orders_tv);
        helpLabel = findViewById(R.id.help_tv);
        notificationLabel = findViewById(R.id.notification_tv);
        profileLabel = findViewById(R.id.profile_tv);

        menuIcon = findViewById(R.id.menu_img_v);
        ordersIcon = findViewById(R.id.orders_img_v);
        helpIcon = findViewById(R.id.help_img_v);
        notificationIcon = findViewById(R.id.notification_img_v);
        profileIcon = findViewById(R.id.profile_img_v);

        Manager.getInstance().registerUser();

        FloatingActionButton fab = findViewById(R.id.fab);
        // bringToFront keeps the button drawn above sibling views that overlap it.
        fab.bringToFront();

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFreshchat();
            }
        });

        // getExtras returns null when the activity is launched without extras, which is why both
        // checks below test for null.
        Bundle extras = getIntent().getExtras();

        if (extras != null && extras.containsKey("recordId")) {
            // The value is accepted either as a String or as an int; "42" and 42 both give 42,
            // while a non-numeric String makes parseInt throw.
            recordId = (extras.get("recordId") instanceof String) ? Integer.parseInt(extras.getString("recordId")) : extras.getInt("recordId", 0);
            updateReadStatus();
        } else if (getIntent().hasExtra("recordId")) {
            recordId = getIntent().getIntExtra("recordId", 0);
            updateReadStatus();
        }

        if (extras != null && extras.containsKey("screenId")) {
            screenId = (extras.get("screenId") instanceof String) ? Integer.parseInt(extras.getString("screenId")) : extras.getInt("screenId", 0);
            videoUrl = extras.getString("video");
        } else if (getIntent().hasExtra("screenId")) {
            screenId = getIntent().getIntExtra("screenId", 0);
            videoUrl = getIntent().getStringExtra("video");
        }

        // A non-empty video takes precedence, so screenId 7 together with a video only opens the
        // video.
        if (videoUrl != null && !videoUrl.isEmpty()) {
            ClipboardUtil.openVideo(this, videoUrl);
        } else {
            // Routing: 7 opens orders, 11 opens help, 6 opens profile and 4 starts the offer
            // listing. Any other value, including 0, leaves the start destination showing.
            if (screenId == 7) {
                navController.popBackStack();
                navController.navigate(R.id.nav_orders);
            } else if (screenId == 11) {
                navController.popBackStack();
                navController.navigate(R.id.nav_help);
            } else if (screenId == 6) {
                navController.popBackStack();
                navController.navigate(R.id.nav_profile);
            } else if (screenId == 4) {
                Intent intent = new Intent(this, V2OfferListingActivity.class);
                startActivity(intent);
            }
        }
        // Runs on every creation of the activity, whether or not a user is logged in.
        sendDeviceInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.landing_dashboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // Navigates when the item's id matches a destination in the graph; otherwise the default
        // handling decides the result.
        return NavigationUI.onNavDestinationSelected(item, navController)
                || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // Returns false at the start destination, the only top-level one, and then falls back to
        // super.
        return NavigationUI.navigateUp(navController, appBarConfiguration)
                || super.onSupportNavigateUp();
    }

    public void ordersClick(View v) {
        resetNavColors();

        ordersLabel.setTextColor(getResources().getColor(R.color.green1));
        ordersIcon.setColorFilter(getResources().getColor(R.color.green1), PorterDuff.Mode.SRC_IN);
        // Same gate as the notifications tab; pendingOrdersNav is checked first after login.
        if (!Manager.getInstance().getPrefsStore().isLoggedIn()) {
            pendingOrdersNav = true;
            startLogin();
        } else {
            navController.popBackStack();
            navController.navigate(R.id.nav_orders);
        }
    }

    public void profileClick(View v) {
        resetNavColors();
        profileLabel.setTextColor(getResources().getColor(R.color.green1));
        profileIcon.setColorFilter(getResources().getColor(R.color.green1), PorterDuff.Mode.SRC_IN);
        // The profile flag is checked last, so it only opens when neither of the other flags is
        // set.
        if (!Manager.getInstance().getPrefsStore().isLoggedIn()) {
            pendingProfileNav = true;
            startLogin();
        } else {
            navController.popBackStack();
            navController.navigate(R.id.nav_profile);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // When logged out, the logout item starts login without setting a pending flag, so a
        // successful login navigates nowhere. When logged in, it clears the stored login state and
        // preferences, then logs the user out through Manager.
        if (menuItem.getItemId() == R.id.nav_logout) {
            if (!Manager.getInstance().getPrefsStore().isLoggedIn()) {
                startLogin();
            } else {
                Manager.getInstance().getPrefsStore().setLoginStatus(false);
                Manager.getInstance().getPrefsStore().clearAll();

                Manager.getInstance().logoutUser();
                Toast.makeText(this, "Logout Successfully!", Toast.LENGTH_SHORT).show();
            }
        }
        // Close the navigation drawer when an item is selected.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.START);
        }
        // Returning true shows the tapped item as selected, even though only the logout item does
        // anything beyond closing the drawer.
        return true;
    }
}
