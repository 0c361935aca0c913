/*
 * Robolectric tests that drive the dashboard through AppHost, which runs scripted steps such as
 * "tap", "row", "type", "wait", "push", "notification", "offline" and "back", and reads or resets
 * stub server state through AppHost.stub. Most tests begin with dashboard() to reach
 * LandingDashboardActivity from the splash screen. A test that opens a gated tab calls login() at
 * once, because login() expects the login screen to be showing. homeItems() and names() read what
 * the home list's adapter holds and turn it into strings the assertions can compare.
 */
package com.jalratix.shopnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.freshchat.consumer.sdk.Freshchat;
import com.google.firebase.iid.FirebaseInstanceId;
import com.jalratix.shopnow.singlemeal.SingleMealOrderDetailsActivity;
import com.jalratix.shopnow.v2.LandingDashboardActivity;
import com.jalratix.shopnow.v2.V2CustomWebpageActivity;
import com.jalratix.shopnow.v2.V2HelpActivity;
import com.jalratix.shopnow.v2.V2LoginActivity;
import com.jalratix.shopnow.v2.V2OfferListingActivity;
import com.jalratix.shopnow.v2.V2SetCurrentLocationActivity;
import com.jalratix.shopnow.v2.adapter.FilterAdapter;
import com.jalratix.shopnow.v2.adapter.PackageAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The dashboard, its tabs, offers, help, notifications and pushes. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Runs before each test. The expired-session test calls the same reset partway through to end
     * a login, so reset clears at least session state.
     */
    @Before
    public void reset() {
        AppHost.stub("POST", "/__stub/reset");
    }

    /** From the launcher: choose the first area, which opens the dashboard on the home tab. */
    private AppHost dashboard() {
        AppHost host = new AppHost().start(SplashScreenActivity.class);
        host.settle(5000);
        // Row 0 picks the first area. The wait lets the dashboard open before the assertion checks
        // which activity is on top.
        host.step("row place_list_rcv 0").step("wait 2000");
        assertEquals(LandingDashboardActivity.class, host.current().getClass());
        return host;
    }

    /** On the login screen a gated tab opened: mobile number, then the OTP the server issued. */
    private static void login(AppHost host, String mobile) throws Exception {
        // Precondition: the caller has just tapped a gated tab, so the login screen is showing.
        assertEquals(V2LoginActivity.class, host.current().getClass());
        host.step("type mobile_number_etv " + mobile).step("tap login_tv").settle(3000);
        // The OTP is looked up by mobile number only after login_tv was tapped and the screen
        // settled, so the server has already issued it.
        String otp = new JSONObject(AppHost.stub("GET", "/__stub/otp?mobile=" + mobile)).getString("otp");
        // Types one OTP character into each of otp_d_1_etv to otp_d_4_etv. For "1234", '1' goes to
        // the first field and '4' to the last. An OTP shorter than four characters makes charAt
        // throw.
        for (int i = 0; i < 4; i++) host.step("type otp_d_" + (i + 1) + "_etv " + otp.charAt(i));
        host.settle(3000);
        assertEquals(LandingDashboardActivity.class, host.current().getClass());
    }

    /**
     * Keeps adapter items whose integer "Type" equals the argument, in adapter order, and returns
     * an empty list if none match. It fails if package_rcv does not hold a PackageAdapter or an
     * item lacks "Type".
     */
    private static List<JSONObject> homeItems(AppHost host, int type) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : ((PackageAdapter) ((RecyclerView) host.find("package_rcv")).getAdapter()).getItems())
            if (item.getInt("Type") == type) found.add(item);
        return found;
    }

    /**
     * Puts ';' after every name, so no items give "" and two items give "A;B;". The trailing ';'
     * lets a contains() check end at a name boundary.
     */
    private static String names(List<JSONObject> items) throws Exception {
        StringBuilder b = new StringBuilder();
        for (JSONObject item : items) b.append(item.getString("Name")).append(';');
        return b.toString();
    }

    @Test
    public void homeShowsPackagesBannersAndCategoriesFromTheServer() throws Exception {
        AppHost host = dashboard();
        // Reads the first type-4 item, which must exist, and expects its "data" array to hold
        // three entries.
        assertEquals(3, homeItems(host, 4).get(0).getJSONArray("data").length());
        // An exact match, so it checks both which type-0 items appear and their order.
        assertEquals("Weight Loss;Balanced Meals;Family Plans;", names(homeItems(host, 0)));
        assertTrue(names(homeItems(host, 1)).contains("Keto Kitchen;"));
        assertEquals("Corporate lunches;", names(homeItems(host, 3)));
    }

    @Test
    public void tagFilterKeepsOnlyPackagesWithTheTag() throws Exception {
        AppHost host = dashboard().step("tap filter_action_imv").step("row filter_recycler_view 3");
        // Confirms that row 3 is the Vegetarian tag before the filter is applied, so a reordered
        // filter list fails here and not in the result checks.
        assertEquals("Vegetarian", ((FilterAdapter) ((RecyclerView) host.find("filter_recycler_view")).getAdapter()).getItems().get(3).getString("Name"));
        host.step("tap search_now_tv");
        // After filtering, the type-1 names must include Green Bowl and must not contain Keto
        // anywhere.
        assertTrue(names(homeItems(host, 1)).contains("Green Bowl;") && !names(homeItems(host, 1)).contains("Keto"));
        host.step("tap filter_action_imv").step("tap clear_lbl_tv");
        // Clearing the filter must bring back more than one type-1 item.
        assertTrue(homeItems(host, 1).size() > 1);
    }

    @Test
    public void categoryChoiceScrollsToItsRow() throws Exception {
        AppHost host = dashboard().step("tap category_browse_tv");
        assertTrue(host.screen().contains("ALL"));
        // The settle gives the list time to scroll to the chosen category.
        host.step("row category_rcv 2").settle(500);
        RecyclerView list = (RecyclerView) host.find("package_rcv");
        // findFirstVisibleItemPosition indexes the adapter's items, so this reads the item shown
        // at the top after the scroll.
        JSONObject top = ((PackageAdapter) list.getAdapter()).getItems()
                .get(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals("Balanced Meals", top.getString("Name"));
    }

    @Test
    public void locationLabelChangesTheArea() {
        AppHost host = dashboard().step("tap location_info_tv");
        assertEquals(V2SetCurrentLocationActivity.class, host.current().getClass());
        // Reading with default 0 means a missing extra fails the check rather than passing.
        assertEquals(7000, host.current().getIntent().getIntExtra("IntentFrom", 0));
        host.step("row place_list_rcv 3").step("wait 2000");
        // Picking row 3 in the location screen must change the dashboard's location label.
        assertTrue(host.screen().contains("location_info_tv: Salmiya"));
    }

    @Test
    public void outdatedAppSendsToTheStoreInsteadOfTheDashboard() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The installed package is changed and reinstalled through the Robolectric shadow before
        // the app starts, so the version check sees "0.9".
        PackageInfo installed = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES);
        installed.versionName = "0.9";
        shadowOf(pm).installPackage(installed);
        AppHost host = dashboard();
        // Throws if no fragment is tagged APP_UPDATE, so the prompt must be showing.
        Dialog prompt = ((DialogFragment) ((LandingDashboardActivity) host.current()).getSupportFragmentManager().findFragmentByTag("APP_UPDATE")).getDialog();
        assertEquals("A new version of the app is available, please update.", ((TextView) prompt.findViewById(R.id.sub_title_tv)).getText().toString());
        prompt.findViewById(R.id.download_tv).performClick();
        host.settle(500);
        // flush() returns logged output, and the "[external]" line records the VIEW intent sent to
        // the store.
        assertTrue(host.flush().contains("[external] Intent { act=android.intent.action.VIEW dat=https://play.google.com/"));
        // A null adapter shows the home list was never filled while the update prompt blocked it.
        assertNull(((RecyclerView) host.find("package_rcv")).getAdapter());
    }

    @Test
    public void videoBannerCopiesItsLinkAndAVideoPushOpensIt() {
        AppHost host = dashboard().step("row banner_rcv 2");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping banner row 2 puts the video link on the clipboard and does not open it.
        assertEquals("https://shop.example/media/how-it-works.mp4", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Drains what the banner tap logged, so the check below reads only output from after the
        // push.
        host.flush();
        // The push data is given as key=value pairs joined by '&', and the "notification" step
        // then opens it.
        host.step("push gcm.notification.title=Video&gcm.notification.body=Watch&video=https://shop.example/media/how-it-works.mp4")
                .step("notification");
        assertTrue(host.flush().contains("[external] Intent { act=android.intent.action.VIEW dat=https://shop.example/media/how-it-works.mp4"));
    }

    @Test
    public void offersListFeaturedAndCurrentCodes() {
        AppHost host = dashboard().step("tap action_offer_layout").step("wait 2000");
        assertEquals(V2OfferListingActivity.class, host.current().getClass());
        String screen = host.screen();
        assertTrue(screen.contains("desc_tv: Welcome offer"));
        assertTrue(screen.contains("offer_name_tv: FLAT2"));
        // Codes OLD2019 and LUNCH1 must not appear anywhere on the listing.
        assertTrue(!screen.contains("OLD2019") && !screen.contains("LUNCH1"));
    }

    @Test
    public void gatedTabOpensAfterLoginAndHelpNeedsNone() throws Exception {
        // Help opens with no login; the screen must show its topic list.
        AppHost host = dashboard().step("tap help_tv").step("wait 1000");
        assertTrue(host.screen().contains("How does the subscription work?"));
        host.step("tap orders_tv");
        login(host, "55512345");
        // After login the dashboard lands on the orders tab that was tapped, not on home.
        assertEquals(R.id.nav_orders, ((LandingDashboardActivity) host.current()).navController.getCurrentDestination().getId());
    }

    @Test
    public void notificationsListAndOpenTheirTargets() throws Exception {
        AppHost host = dashboard().step("tap notification_tv");
        login(host, "66623456");
        // This account's notification list holds exactly three entries.
        assertEquals(3, ((RecyclerView) host.find("recycler_view")).getAdapter().getItemCount());
        host.step("row recycler_view 2");
        // Row 2 only shows a toast and opens nothing.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("was rejected"));
        host.step("row recycler_view 1");
        assertEquals(ScheduleMealActivity.class, host.current().getClass());
        // The subscription ID from the notification is passed on as an extra, then used to load
        // the matching subscription.
        assertEquals(9001, host.current().getIntent().getIntExtra("SubscriptionDetailID", 0));
        host.settle(2000);
        assertTrue(host.screen().contains("food_preference_name: #9001 - Lean Lunch"));
        host.step("back").step("row recycler_view 0");
        // The order-details start is checked in the flushed log, by class name.
        assertTrue(host.flush().contains(SingleMealOrderDetailsActivity.class.getName()));
        host.settle(2000);
        assertTrue(host.screen().contains("status_tv: Delivered"));
    }

    @Test
    public void expiredSessionOnNotificationsShowsTheMessage() throws Exception {
        AppHost host = dashboard().step("tap notification_tv");
        login(host, "66623456");
        // Resetting the stub here ends the session while the app still thinks it is logged in.
        AppHost.stub("POST", "/__stub/reset");
        // Going to menu and back reloads notifications, and the server rejects the old session.
        host.step("tap menu_tv").step("tap notification_tv").step("wait 2000");
        assertEquals("Session expired! Please login again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeRefreshAfterLoginWhileOfflineShowsTheNoNetworkScreen() throws Exception {
        AppHost host = dashboard().step("tap orders_tv");
        login(host, "55512345");
        // With the network off, going back to the home tab sends the user to the no-network screen
        // instead.
        host.step("offline").step("tap menu_tv");
        assertEquals(InternetIssueActivity.class, host.current().getClass());
    }

    @Test
    public void helpTopicsOpenTheirPageAndSupportCallsAndChats() {
        AppHost host = dashboard().step("tap help_tv").step("wait 1000").step("row recycler_view 1");
        assertEquals(V2CustomWebpageActivity.class, host.current().getClass());
        assertTrue(host.screen().contains("title_tv: Can I change my delivery days?"));
        // The call needs a runtime permission, and "allow" grants it so the CALL intent goes out.
        host.step("back").step("tap call_now_tv").step("allow");
        // The trailing space makes sure the phone number ends where the expected text ends.
        assertTrue(host.flush().contains("act=android.intent.action.CALL dat=tel:+965 2200 1100 "));
        host.step("tap chat_now_tv").step("tap fab");
        // chat_now_tv and the fab each open a conversation, so two are counted.
        assertEquals(2, Freshchat.getInstance(host.current()).getConversationsShownCount());
    }

    @Test
    public void helpScreenListsTopics() {
        // Starts the help screen directly, without the dashboard or an area choice.
        AppHost host = new AppHost().start(V2HelpActivity.class).step("wait 2000").step("row recycler_view 2");
        assertTrue(host.screen().contains("title_tv: How do refunds work?"));
    }

    @Test
    public void profileCmsMenuListsItsPages() throws Exception {
        AppHost host = dashboard().step("tap profile_tv");
        login(host, "55512345");
        // Row 6 of the profile menu opens the shared content menu; the settle lets navigation
        // finish.
        host.step("row recycler_view 6").settle(1000);
        assertEquals(R.id.commonMenuFragment, ((LandingDashboardActivity) host.current()).navController.getCurrentDestination().getId());
        host.step("row recycler_view 0");
        assertTrue(host.screen().contains("title_tv: Terms and conditions"));
    }

    @Test
    public void pushOpensTheDashboardOnItsScreen() {
        AppHost host = dashboard();
        // A push with screenId 4 opens the offer listing as its own activity.
        host.step("push gcm.notification.title=Offers&gcm.notification.body=NewCodes&screenId=4").step("notification").settle(1000);
        assertEquals(V2OfferListingActivity.class, host.current().getClass());
        // A push with screenId 11 instead switches the dashboard's nav destination to help.
        host.step("push gcm.notification.title=Help&gcm.notification.body=Ask&screenId=11").step("notification").settle(1000);
        assertEquals(R.id.nav_help, ((LandingDashboardActivity) host.current()).navController.getCurrentDestination().getId());
    }

    @Test
    public void dashboardRegistersThePushTokenAndAnOpenedPushIsMarkedRead() throws Exception {
        AppHost host = dashboard();
        JSONArray devices = new JSONObject(AppHost.stub("GET", "/__stub/devices")).getJSONArray("Devices");
        // Simply opening the dashboard registers the current Firebase token as the first device's
        // RegistrationID.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), devices.getJSONObject(0).getString("RegistrationID"));
        // Reads the first notification before login so its RecordID can go into the push.
        JSONObject note = new JSONObject(AppHost.stub("GET", "/__stub/notifications")).getJSONArray("Notifications").getJSONObject(0);
        host.step("tap notification_tv");
        login(host, "66623456");
        host.step("push gcm.notification.title=Order&gcm.notification.body=Approved&recordId=" + note.getInt("RecordID")).step("notification");
        // Reads the notification again after the push is opened; its IsRead flag must now be true.
        note = new JSONObject(AppHost.stub("GET", "/__stub/notifications")).getJSONArray("Notifications").getJSONObject(0);
        assertTrue(note.getBoolean("IsRead"));
    }
}
