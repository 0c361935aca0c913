/*
 * Robolectric tests that drive the account screens through AppHost steps, as a user would. Most
 * tests go from the launcher through an area and the profile tab to the login screen, then log in
 * with a mobile number and the code that the server's /__stub/otp endpoint reports for it. Each
 * test checks the current activity, the latest toast, visible screen text or list sizes, and the
 * prefs store's logged-in flag. The server data is reset before each test, and any requests still
 * running are given time to finish after it.
 */
package com.jalratix.shopnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.v2.LandingDashboardActivity;
import com.jalratix.shopnow.v2.V2AddressListingActivity;
import com.jalratix.shopnow.v2.V2GiftMealActivity;
import com.jalratix.shopnow.v2.V2LoginActivity;
import com.jalratix.shopnow.v2.V2RegistrationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Account: OTP login, registration, forgotten password, profile, addresses, cash box, referral, gift. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Set only by loginScreen; tests that keep a local copy hold this same object, so drain
     * settles it too.
     */
    private AppHost host;

    /**
     * Posting to /__stub/reset puts the server back to its starting data, so counts such as the
     * two saved addresses hold in every test.
     */
    @Before
    public void reset() {
        AppHost.stub("POST", "/__stub/reset");
    }

    /** Lets requests a test leaves running finish inside it, not in the next test. */
    @After
    public void drain() {
        // Null only when a test failed before reaching the login screen.
        if (host != null) host.settle(1000);
    }

    /** Launcher, an area, the profile tab: the login screen. */
    private AppHost loginScreen() {
        // Five seconds of looper time let the splash screen finish its requests and hand over to
        // the area list.
        host = new AppHost().start(SplashScreenActivity.class);
        host.settle(5000);
        // Row 3 is the fourth area (rows count from zero).
        host.step("row place_list_rcv 3").settle(2000);
        host.step("tap profile_img_v").settle(1000);
        return host;
    }

    /** The login screen with the number typed and sent: the OTP screen. */
    private AppHost login(String mobile) {
        // The two seconds after tapping login let the request complete and the OTP screen open.
        AppHost host = loginScreen().step("type mobile_number_etv " + mobile).step("tap login_tv");
        host.settle(2000);
        return host;
    }

    private static String issuedOtp(String mobile) {
        // The pattern matches the whole response, so replaceAll keeps only the digits of the "otp"
        // field: {"mobile":"55512345","otp":"1234"} gives "1234". A response without that field
        // comes back unchanged.
        return AppHost.stub("GET", "/__stub/otp?mobile=" + mobile).replaceAll(".*\"otp\":\"(\\d+)\".*", "$1");
    }

    /** Types the code the stand-in server issued for the number into the OTP screen. */
    private static AppHost otp(AppHost host, String mobile) {
        // Each digit is tapped on the app's keypad, whose key ids end in the digit: "1234" taps
        // tv_1, tv_2, tv_3, tv_4.
        for (char c : issuedOtp(mobile).toCharArray()) host.step("tap tv_" + c);
        host.settle(3000);
        return host;
    }

    private AppHost profile() {
        // In these tests 55512345 logs in to the dashboard, while 55599999 leads to registration.
        return otp(login("55512345"), "55512345");
    }

    private static String toast() {
        // String.valueOf turns "no toast yet" into "null", so a comparison fails with a message
        // instead of throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newUserRegistersWithTheIssuedOtpAndSeesTheProfile() {
        AppHost host = otp(login("55599999"), "55599999");
        assertEquals(V2RegistrationActivity.class, host.current().getClass());
        host.step("type user_fname_etv Nora").step("type user_lname_etv Saleh").step("type email_etv nora@mail.example")
                .step("tap gender_tv").step("row select_dialog_listview 1").find("agree_cb").performClick();
        host.step("tap save_tv").settle(3000);
        assertEquals(LandingDashboardActivity.class, host.current().getClass());
        assertTrue(host.screen().contains("Nora Saleh"));
        assertTrue(Manager.getInstance().getPrefsStore().isLoggedIn());
    }

    @Test
    public void registrationChecksEachFieldInTurn() {
        AppHost host = otp(login("55599999"), "55599999");
        host.step("tap save_tv");
        // With every field empty, the terms check answers first.
        assertEquals("Please accept the terms and conditions", toast());
        host.find("agree_cb").performClick();
        // Each pair is a step and the toast the following save tap must show; the toast names the
        // first field still invalid, so the order fixes the order of the checks. A type step with
        // no text clears the field.
        String[][] steps = {{"type user_fname_etv", "Please enter your first name"}, {"type user_fname_etv Nora", "Please enter your last name"},
                {"type user_lname_etv Saleh", "Please enter your email"}, {"type email_etv nora@mail", "Please enter a valid email"},
                {"type email_etv nora@mail.example", "Select gender"}};
        for (String[] s : steps) {
            host.step(s[0]).step("tap save_tv");
            // The step is passed as the message, so a failure names the step that gave the wrong
            // toast.
            assertEquals(s[0], s[1], toast());
        }
        assertEquals(V2RegistrationActivity.class, host.current().getClass());
    }

    @Test
    public void leavingTheRegistrationLeavesTheLoginScreenFree() {
        AppHost host = otp(login("55599999"), "55599999").step("back");
        assertEquals(V2LoginActivity.class, host.current().getClass());
        // The login screen's loading view must be hidden again, or the user could not log in from
        // it.
        assertEquals(View.GONE, host.find("loading_view").getVisibility());
    }

    @Test
    public void loggedInUserSeesProfileMenusFetchedWithTheToken() {
        AppHost host = profile();
        assertEquals(LandingDashboardActivity.class, host.current().getClass());
        assertTrue(host.screen().contains("Sara Ahmed"));
        // Eight menu rows; later tests open row 0 (cash box), 1 (referral), 4 (addresses) and 5
        // (store page).
        assertEquals(8, ((RecyclerView) host.find("recycler_view")).getAdapter().getItemCount());
    }

    @Test
    public void shortNumberOrWrongOtpIsRefused() {
        AppHost host = loginScreen().step("type mobile_number_etv 5551").step("tap login_tv");
        assertEquals("Please enter mobile number", toast());
        host.step("type mobile_number_etv 55512345").step("tap login_tv").settle(2000);
        // Any code other than the issued one serves, so the one not equal to it is chosen.
        String wrong = issuedOtp("55512345").equals("0000") ? "1111" : "0000";
        for (char c : wrong.toCharArray()) host.step("tap tv_" + c);
        host.settle(2000);
        assertEquals("Invalid OTP, please try again", toast());
        assertEquals(OTPVerifyActivity.class, host.current().getClass());
        assertFalse(Manager.getInstance().getPrefsStore().isLoggedIn());
    }

    @Test
    public void expiredSessionOnTheProfileLogsOut() {
        AppHost host = profile();
        // Resetting after login means the profile's next request carries a session the server no
        // longer holds.
        AppHost.stub("POST", "/__stub/reset");
        host.step("tap name_tv").step("back").settle(2000);
        assertFalse(Manager.getInstance().getPrefsStore().isLoggedIn());
        assertEquals(LandingDashboardActivity.class, host.current().getClass());
    }

    @Test
    public void forgottenPasswordIsResetThroughTheOtp() {
        AppHost host = loginScreen().step("tap forgot_password_tv").step("type mobile_number_etv 55512345");
        host.settle(2000);
        // The number typed into the forgotten-password dialog is the one whose code is then
        // entered.
        otp(host.step("tap positive_btn"), "55512345");
        assertEquals(RegistrationActivity.class, host.current().getClass());
        // "abc" has 3 characters, under the 6 to 10 allowed; "newpass12" passes the length rule
        // but meets an empty confirmation.
        String[][] steps = {{"tap save_tv", "Please enter a password"}, {"type password_etv abc", "Password must be 6 to 10 characters"},
                {"type password_etv newpass12", "Passwords do not match"}};
        for (String[] s : steps) {
            host.step(s[0]).step("tap save_tv");
            assertEquals(s[0], s[1], toast());
        }
        host.step("type confirm_password_etv newpass12").step("tap save_tv").settle(2000);
        assertEquals("Your password has been changed", toast());
        assertEquals(V2LoginActivity.class, host.current().getClass());
    }

    @Test
    public void profileIsEditedAndShownAgain() {
        AppHost host = profile().step("tap name_tv").step("tap edit_icon_img").step("type user_fname_etv Sarah").step("tap save_tv");
        host.settle(3000);
        assertEquals("Update successfully!", toast());
        assertTrue(host.screen().contains("Sarah Ahmed"));
    }

    @Test
    public void logoutFromTheProfileClearsTheSession() {
        AppHost host = profile().step("tap logout_tv");
        assertEquals("Logout Successfully!", toast());
        assertFalse(Manager.getInstance().getPrefsStore().isLoggedIn());
        host.step("tap profile_img_v");
        assertEquals(V2LoginActivity.class, host.current().getClass());
    }

    @Test
    public void addressIsAddedThroughTheMap() {
        // allow answers the location permission request, and camera drags the map to the given
        // point.
        AppHost host = profile().step("row recycler_view 4").step("tap add_new_address_tv").step("allow").step("camera 29.3364 48.0712");
        host.settle(2000);
        host.step("tap select_result");
        // The area field is filled from the picked map point.
        assertTrue(host.screen().contains("area_name_etv: Salmiya"));
        host.step("tap save_address_tv");
        assertEquals("Please enter address", toast());
        // An empty message means the step is taken without tapping save.
        String[][] steps = {{"tap address_name_tv", ""}, {"row select_dialog_listview 2", ""}, {"type block_etv", "Please enter block"},
                {"type block_etv 4", ""}, {"type street_etv", "Please enter street"}, {"type street_etv 20", "Please enter house"},
                {"type house_building_number_etv 9", "Please enter floor number"}, {"type floor_etv 2", "Please enter your Flat no/Office"}};
        for (String[] s : steps) {
            host.step(s[0]);
            if (s[1].isEmpty()) continue;
            host.step("tap save_address_tv");
            assertEquals(s[0], s[1], toast());
        }
        host.step("type house_type_etv Flat 3").step("tap save_address_tv").settle(2000);
        assertEquals(V2AddressListingActivity.class, host.current().getClass());
        // The server starts with two addresses, so adding one gives 3.
        assertEquals(3, ((RecyclerView) host.find("recycler_view")).getAdapter().getItemCount());
    }

    @Test
    public void addressIsEditedThenAnotherDeleted() {
        // rowtap taps the edit icon inside row 0, not the row itself.
        AppHost host = profile().step("row recycler_view 4").step("rowtap recycler_view 0 edit_address_img");
        host.settle(2000);
        host.step("type block_etv 11").step("tap save_address_tv").settle(2000);
        assertEquals(V2AddressListingActivity.class, host.current().getClass());
        assertTrue(host.screen().contains("11"));
        host.step("rowtap recycler_view 1 delete_address_img").step("tap positive_btn").settle(2000);
        assertEquals("Address deleted", toast());
        // Of the two starting addresses, one is left after the delete is confirmed.
        assertEquals(1, ((RecyclerView) host.find("recycler_view")).getAdapter().getItemCount());
    }

    @Test
    public void cashBoxHistoryShowsTheCredit() {
        AppHost host = profile().step("row recycler_view 0");
        host.settle(2000);
        String screen = host.screen();
        // The whole screen text is passed as the message, so a failure shows what was visible.
        assertTrue(screen, screen.contains("+ 5.000 KD") && screen.contains("Welcome credit"));
    }

    @Test
    public void referralCodeIsShownCopiedAndShared() {
        AppHost host = profile().step("row recycler_view 1");
        assertTrue(host.screen().contains("SARA1001"));
        // Tapping the code copies it; the share button then starts an intent the test reads back
        // from the activity's shadow.
        host.step("tap code_tv").find("share_code_tv").performClick();
        Intent share = shadowOf(host.current()).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("SARA1001"));
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SARA1001", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void storeAndTermsPagesOpenInTheBrowser() {
        AppHost host = profile().step("row recycler_view 5");
        // The store row starts an intent with no component, which AppHost prints as an [external]
        // line that flush returns.
        assertTrue(host.flush().contains("play.google.com"));
        host.step("row recycler_view 1").step("tap t_and_c_tv");
        assertTrue(host.flush().contains("[external] Intent { act=android.intent.action.VIEW dat=http://vendor.example/"));
    }

    @Test
    public void mealIsGiftedAfterChecks() {
        // The gift screen is started on top of the logged-in profile, so the session is kept.
        AppHost host = profile().start(V2GiftMealActivity.class).step("tap send_meal_gift_tv");
        assertEquals("Please enter name", toast());
        host.step("type name_tv Hala").step("tap send_meal_gift_tv");
        assertEquals("Please enter mobile", toast());
        // 6661 has 4 digits and is refused; the 8-digit number is accepted.
        host.step("type mobile_tv 6661").step("tap send_meal_gift_tv");
        assertEquals("Please enter valid mobile", toast());
        host.step("type mobile_tv 66612121").step("tap send_meal_gift_tv").settle(2000);
        // The toast text is also the failure message.
        assertTrue(toast(), toast().contains("Hala") && toast().contains("SARA1001"));
    }
}
