/*
 * Exercises the legacy screens outside the plan purchase by starting HomeActivity, or a single
 * screen, in an AppHost and feeding it text steps. Each test then checks the current screen class,
 * toasts, the rendered screen text, the prefs store, or the host's flushed event log. The helpers
 * build on one another: home starts the app, login adds the password login, sara() adds the two
 * area rows, and saraHome() goes back home from the address list. Unlike the plan tests, steps run
 * back to back with no wait on request threads. A few tests call the stub server or the app's HTTP
 * API directly to seed orders or read OTP codes.
 */
package com.jalratix.shopnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.singlemeal.SingleMealDashboardActivity;

import io.intercom.android.sdk.Intercom;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Legacy screens started at HomeActivity: account, areas and addresses, the rest. */
@RunWith(RobolectricTestRunner.class)
public class LegacyScreensTest {

    @Before
    public void reset() {
        // Each test starts from the freshly seeded user, addresses and cash box.
        AppHost.stub("POST", "/__stub/reset");
    }

    private static AppHost run(AppHost h, String... steps) {
        // No idle wait runs between these steps.
        for (String s : steps) h.step(s);
        return h;
    }

    private static AppHost home(String... steps) {
        return run(new AppHost().start(HomeActivity.class), steps);
    }

    /** Logged out, Sara taps ENTRY and logs in with her password. */
    private static AppHost login(String entry) {
        return home("tap " + entry, "type mobile_number_etv 55512345", "type password_etv secret12", "tap login_tv");
    }

    /** The same, then she picks Salmiya as her area; the tapped action then goes on. */
    private static AppHost sara(String entry) {
        // Row 1 then row 2 of the location list. The second pick is the area later found in the
        // stored location.
        return run(login(entry), "row location_recycler_view 1", "row location_recycler_view 2");
    }

    /** Sara logged in at home (she went in through her addresses and came back). */
    private static AppHost saraHome() {
        // The settings icon leads to the address list after the area pick, and back returns home
        // still logged in.
        return run(sara("settings_icon_img"), "back");
    }

    /** A new number asks to sign up and reaches the OTP screen. */
    private static AppHost signUp(String mobile) {
        // positive_btn accepts the sign-up prompt shown for an unknown number.
        return home("tap login_tv", "type mobile_number_etv " + mobile, "tap positive_btn");
    }

    private static String otp(String mobile) {
        // Reduces the stub's reply to the digits of its otp field. Without (?s) or a match, the
        // reply comes back unchanged and the keypad taps fail.
        return AppHost.stub("GET", "/__stub/otp?mobile=" + mobile).replaceAll(".*\"otp\":\"(\\d+)\".*", "$1");
    }

    private static AppHost keypad(AppHost h, String code) {
        // Each digit taps the view named tv_ plus that digit, so 4821 taps tv_4, tv_8, tv_2 and
        // tv_1.
        for (char c : code.toCharArray()) h.step("tap tv_" + c);
        return h;
    }

    /** Robolectric draws no frames, and the drawer only slides (computeScroll) while the screen is drawn. */
    private static void frames(AppHost h) {
        for (int i = 0; i < 10; i++) {
            // Drawing into a Canvas with no bitmap runs the view tree's draw pass, giving the
            // slide a chance to advance in each of the ten rounds.
            h.current().getWindow().getDecorView().draw(new Canvas());
            h.settle(100);
        }
    }

    /** Opens the drawer and taps its entries in turn. */
    private static AppHost drawer(AppHost h, String... entries) {
        h.step("tap menu_icon_img");
        frames(h);
        for (String e : entries) menu(h, e);
        return h;
    }

    /** Taps the entry of the open drawer's menu that reads E. */
    private static void menu(AppHost h, String e) {
        ViewGroup menu = (ViewGroup) h.find("section_1_layout");
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Each direct child of the menu layout must hold a text_tv. A child without one throws
            // here.
            android.widget.TextView t = menu.getChildAt(i).findViewById(R.id.text_tv);
            if (t.getText().toString().equals(e)) {
                t.performClick();
                // Stops at the first match. No match is silent, and the test's later checks fail
                // instead.
                break;
            }
        }
        // Gives the tapped entry's screen time to open and its drawer time to finish sliding.
        h.settle(500);
        frames(h);
    }

    /** Ticks the terms box (a click on a check box without a listener; the host's tap would also touch it). */
    private static AppHost agree(AppHost h) {
        h.find("agree_cb").performClick();
        return h;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(int id) {
        // Expected validation texts come from the app's string resources, so the checks follow the
        // strings rather than literal copies.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static int rows(AppHost h) {
        return ((RecyclerView) h.find("recycler_view")).getAdapter().getItemCount();
    }

    private static String api(String path, String token, String json) {
        try {
            // Posts JSON straight to the API, bypassing the app's screens.
            HttpURLConnection c = (HttpURLConnection) new URL("https://api.example/whitelabel/api/" + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // A null token sends no Authorization header, as for the login call.
            if (token != null) c.setRequestProperty("Authorization", "bearer " + token);
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            // getInputStream throws IOException on an error status, which surfaces here as
            // IllegalStateException.
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String value(String json, String key) {
        // Captures the value after the key, without a leading quote, up to the next quote, comma
        // or brace, so "SubscriptionDetailID":42, gives 42. The greedy first .* makes the last
        // occurrence win, and with no match the whole JSON comes back.
        return json.replaceAll("(?s).*\"" + key + "\":\"?([^\",}]*).*", "$1");
    }

    // ---------------------------------------------------------------- account

    @Test
    public void registeredNumberUnlocksThePasswordAndTheLoginGoesOnAfterTheArea() {
        // Logged out, the notification icon opens login. A known number enables the password
        // field.
        AppHost h = home("tap notification_icon_img", "type mobile_number_etv 55512345");
        assertTrue(h.find("password_etv").isEnabled());
        run(h, "type password_etv secret12", "tap login_tv");
        // The area pick comes before the screen first tapped.
        assertEquals(SetLocationActivity.class, h.current().getClass());
        run(h, "row location_recycler_view 1", "row location_recycler_view 2");
        // Once an area is chosen, the notification list that was first asked for opens.
        assertEquals(NotificationListingActivity.class, h.current().getClass());
        assertTrue(Manager.getInstance().getPrefsStore().isLoggedIn());
        assertTrue(Manager.getInstance().getPrefsStore().getCurrentSelectedLocation().contains("Salmiya"));
    }

    @Test
    public void editingAVerifiedNumberLocksThePasswordAgain() {
        AppHost h = home("tap login_tv", "type mobile_number_etv 55512345");
        assertTrue(h.find("password_etv").isEnabled());
        // Dropping one digit makes the number unverified again, so the password field is disabled.
        h.step("type mobile_number_etv 5551234");
        assertFalse(h.find("password_etv").isEnabled());
    }

    @Test
    public void wrongPasswordIsRefused() {
        AppHost h = home("tap notification_icon_img", "type mobile_number_etv 55512345", "type password_etv secret99", "tap login_tv");
        assertEquals(LoginActivity.class, h.current().getClass());
        assertEquals("Invalid mobile number or password", toast());
        assertFalse(Manager.getInstance().getPrefsStore().isLoggedIn());
    }

    @Test
    public void newNumberIsVerifiedByOtpSentAgainAndRegistered() {
        AppHost h = home("tap login_tv", "type mobile_number_etv 99988877");
        // An unknown number raises a sign-up prompt that shows it with the country code.
        assertTrue(h.screen().contains("+965-99988877"));
        // Declining closes the prompt and stays on login.
        run(h, "dialog negative");
        assertEquals(null, h.dialog());
        assertEquals(LoginActivity.class, h.current().getClass());
        run(h, "type mobile_number_etv 99988877", "dialog positive");
        String code = otp("99988877");
        // Changes only the first digit, so the code is wrong whatever OTP was issued: a 1 becomes
        // 2, anything else becomes 1.
        keypad(h, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        assertEquals("Invalid OTP, please try again", toast());
        // Resend is hidden right after the code is sent. The 31000 wait lets it appear.
        assertFalse(h.find("resend_otp_tv").isShown());
        run(h, "wait 31000", "tap resend_otp_tv");
        // The OTP is read again after resending, in case a new code was issued.
        keypad(h, otp("99988877"));
        assertEquals(RegistrationActivity.class, h.current().getClass());
        // Row 0 of the gender dialog picks the first option, and the two location rows finish
        // sign-up into the plan screen.
        run(agree(h), "type user_fname_etv Ali", "type user_lname_etv Saleh", "tap gender_tv", "row select_dialog_listview 0",
                "type password_etv abc123", "type confirm_password_etv abc123", "tap save_tv",
                "row location_recycler_view 1", "row location_recycler_view 2");
        assertEquals(SelectMealActivity.class, h.current().getClass());
        assertTrue(Manager.getInstance().getPrefsStore().getUserDetails().contains("Ali Saleh"));
    }

    @Test
    public void registrationChecksTheFormInOrderAndOpensTheTerms() {
        // Opens registration directly with the extras for a new number.
        AppHost h = new AppHost().start(new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class)
                .putExtra("NewRegistration", true).putExtra("MOBILE", "99988877"));
        // Each pair is a step and the toast expected when save follows it, in the order the form
        // checks its fields: agreement, first name, last name, gender, password, length, match.
        String[][] checks = {{"tap save_tv", text(R.string.please_accept_agreement)}, {"agree", text(R.string.enter_first_name)},
                {"type user_fname_etv Ali", text(R.string.enter_last_name)}, {"type user_lname_etv Saleh", text(R.string.select_gender)},
                {"row select_dialog_listview 1", text(R.string.enter_password_txt)}, {"type password_etv abc", text(R.string.password_length_validation_message)},
                {"type password_etv abc123", text(R.string.password_not_matched_txt)}};
        for (String[] c : checks) {
            // A row step needs the gender dialog opened first.
            if (c[0].startsWith("row")) h.step("tap gender_tv");
            // agree is not a host step, so agree() handles it.
            if (c[0].equals("agree")) agree(h);
            else h.step(c[0]);
            h.step("tap save_tv");
            assertEquals(c[1], toast());
        }
        // Flushing first drops earlier log entries, so only the terms intent is checked.
        h.flush();
        h.step("tap t_and_c_tv");
        assertTrue(h.flush().contains("[external] Intent { act=android.intent.action.VIEW dat=http://privacy.example/"));
    }

    @Test
    public void googleProfileFillsTheSignUpAndNoAccountCancels() {
        // With no account registered on the host, the Google helper is cancelled and the OTP
        // screen stays.
        AppHost h = run(signUp("99988877"), "wait 31000", "tap google_helper_icon_img");
        assertEquals(OTPVerifyActivity.class, h.current().getClass());
        // The account step registers a profile with the host, and tapping the helper again opens
        // registration filled from it.
        run(h, "account google g-77 ali@mail.example Ali Saleh", "tap google_helper_icon_img");
        assertEquals("Ali", ((android.widget.TextView) h.find("user_fname_etv")).getText().toString());
        run(agree(h), "tap gender_tv", "row select_dialog_listview 0", "type password_etv abc123", "type confirm_password_etv abc123", "tap save_tv");
        assertEquals(SetLocationActivity.class, h.current().getClass());
        assertTrue(Manager.getInstance().getPrefsStore().getUserDetails().contains("ali@mail.example"));
    }

    @Test
    public void facebookProfileFillsTheSignUp() {
        // The profile is registered before the tap, so one tap fills the form.
        AppHost h = run(signUp("99988866"), "wait 31000", "account facebook f-66 sami@mail.example Sami Nasser", "tap facebook_helper_icon_img");
        assertEquals("Nasser", ((android.widget.TextView) h.find("user_lname_etv")).getText().toString());
        run(agree(h), "tap gender_tv", "row select_dialog_listview 0", "type password_etv abc123", "type confirm_password_etv abc123", "tap save_tv");
        assertEquals(SetLocationActivity.class, h.current().getClass());
        assertTrue(Manager.getInstance().getPrefsStore().getUserDetails().contains("sami@mail.example"));
    }

    @Test
    public void forgottenPasswordIsSetAgainAfterTheOtp() {
        // A known number sent through forgot password goes to the OTP screen, and a correct code
        // leads to setting a new password.
        AppHost h = home("tap login_tv", "tap forgot_password_tv", "type mobile_number_etv 55512345", "tap positive_btn");
        keypad(h, otp("55512345"));
        run(h, "type password_etv newpass1", "type confirm_password_etv newpass1", "tap save_tv");
        assertEquals("Your password has been changed", toast());
        // The login form is shown again, and the new password logs in.
        run(h, "type mobile_number_etv 55512345", "type password_etv newpass1", "tap login_tv");
        assertTrue(Manager.getInstance().getPrefsStore().isLoggedIn());
    }

    @Test
    public void forgottenPasswordTakesTheNumberCorrectedAfterEdit() {
        AppHost h = home("tap login_tv", "tap forgot_password_tv", "type mobile_number_etv 55512345", "dialog negative",
                "type mobile_number_etv 55512345", "type mobile_number_etv 66623456");
        // After declining, the prompt for the edited number shows the corrected digits, not the
        // first number typed.
        assertTrue(h.screen().contains("+965-66623456"));
    }

    @Test
    public void profileNameIsEdited() {
        // Save hides once the edit succeeds, and the stored details carry the new first name.
        AppHost h = run(saraHome(), "tap name_tv", "tap user_f_name_edit", "type user_fname_etv Sarah", "tap save_tv");
        assertFalse(h.find("save_tv").isShown());
        assertTrue(Manager.getInstance().getPrefsStore().getUserDetails().contains("Sarah Ahmed"));
    }

    @Test
    public void logoutEndsTheSession() {
        AppHost h = drawer(saraHome());
        h.step("tap logout_tv");
        assertEquals(text(R.string.logout_success), toast());
        assertFalse(Manager.getInstance().getPrefsStore().isLoggedIn());
        // Reopening the drawer after logout shows the login entry again.
        drawer(h);
        assertTrue(h.find("login_tv").isShown());
    }

    @Test
    public void setPasswordFormLeadsHome() {
        // Started on its own, the form leads home after a matching password pair.
        AppHost h = run(new AppHost().start(SetPasswordActivity.class), "type password_etv abc123", "type confirm_password_etv abc123", "tap login_tv");
        assertEquals(HomeActivity.class, h.current().getClass());
    }

    // ---------------------------------------------------------------- language, kitchen, areas, addresses

    @Test
    public void languageChoiceRestartsTheAppAndTheDrawerIsInThatLanguage() {
        // Row 1 is Arabic. Saving stores the locale and restarts through the splash, as the
        // flushed log shows.
        AppHost h = home("tap language_tv", "row recycler_view 1", "tap save_language_tv");
        assertEquals("Application language changed to Arabic", toast());
        assertEquals("ar", Manager.getSavedLocale());
        assertTrue(h.flush().contains("[activity] com.jalratix.shopnow.SplashScreenActivity"));
        // Opening home again rebuilds the drawer in the saved locale.
        assertTrue(drawer(run(h, "open .HomeActivity")).screen().contains("text_tv: حسابي"));
        // Row 0 switches back to English.
        run(h, "tap language_tv", "row recycler_view 0", "tap save_language_tv", "open .HomeActivity");
        assertTrue(drawer(h).screen().contains("text_tv: My account"));
    }

    @Test
    public void kitchenChoiceIsKeptAndTurnsTheOrderBannerIntoTheGift() {
        // Reaches kitchen selection through the My account sub menu.
        AppHost h = drawer(saraHome(), "My account", "Change kitchen");
        assertEquals(KitchenSelectionActivity.class, h.current().getClass());
        run(h, "row kitchen_recycler_view 1", "tap order_now_tv");
        // The choice lives in the Manager singleton, and row 1 is kitchen 2.
        assertEquals(2, Manager.getInstance().kitchenId);
        assertEquals(GiftMealActivity.class, h.current().getClass());
    }

    @Test
    public void unservedAreaShowsTheServedOnesAndTakesARequest() {
        // Searching an area outside the service list leads to a screen that lists the served areas
        // and offers a notify request.
        AppHost h = run(login("settings_icon_img"), "type search_etv Jahra", "tap search_tv");
        assertEquals(HomeNoLocationActivity.class, h.current().getClass());
        assertTrue(h.screen().contains("Jahra"));
        assertTrue(h.screen().contains("Mishref"));
        h.step("tap save_location_for_service_tv");
        assertTrue(h.screen().contains("Thank you! We will let you know when we deliver to Jahra."));
        // Confirming the thank-you dialog returns to area picking, and a served area then reaches
        // home.
        run(h, "dialog positive", "row location_recycler_view 1", "row location_recycler_view 2");
        assertEquals(HomeActivity.class, h.current().getClass());
    }

    @Test
    public void mapPickChecksDeliveryAndFillsANewAddress() {
        // allow grants location. Each camera step moves the map to a point, and select_result
        // checks delivery there: the first point is refused and the second lands in a served
        // block.
        AppHost h = run(sara("settings_icon_img"), "tap add_new_address_tv", "allow", "camera 29.3369 47.671", "tap select_result");
        assertEquals("Sorry, we do not deliver to this place yet", toast());
        run(h, "camera 29.3364 48.0712", "tap select_result");
        assertEquals(AddAddressActivity.class, h.current().getClass());
        // The geocoded address fills the block field.
        assertTrue(h.screen().contains("block_etv: Block 4"));
        run(h, "tap address_name_tv", "row select_dialog_listview 1", "type house_building_number_etv 12", "type house_type_etv Flat",
                "type floor_etv 2", "tap save_address_tv");
        assertEquals(AddressListingActivity.class, h.current().getClass());
        // The new address joins the two seeded ones.
        assertEquals(3, rows(h));
    }

    @Test
    public void addressFormChecksEachRequiredFieldInOrder() {
        AppHost h = new AppHost().start(AddAddressActivity.class);
        // Each step followed by save must raise the next field's message, in the form's order.
        String[][] checks = {{"tap save_address_tv", text(R.string.enter_address_validation_text)},
                {"row select_dialog_listview 0", text(R.string.enter_block_validation_text)}, {"type block_etv 4", text(R.string.enter_street_validation_text)},
                {"type street_etv 12", text(R.string.enter_house_validation_text)}, {"type house_building_number_etv 3", text(R.string.enter_apartment_validation_text)},
                {"type house_type_etv Flat", text(R.string.enter_floor_number_validation_text)}};
        for (String[] c : checks) {
            // A row step needs the address-name dialog opened first.
            if (c[0].startsWith("row")) h.step("tap address_name_tv");
            run(h, c[0], "tap save_address_tv");
            assertEquals(c[1], toast());
        }
    }

    @Test
    public void savedAddressesAreListedEditedAndDeleted() {
        AppHost h = sara("settings_icon_img");
        // The two seeded addresses.
        assertEquals(2, rows(h));
        run(h, "rowtap recycler_view 0 edit_address_img");
        assertTrue(h.screen().contains("house_building_number_etv: 12"));
        run(h, "type house_building_number_etv 77", "tap save_address_tv", "rowtap recycler_view 0 edit_address_img");
        assertTrue(h.screen().contains("house_building_number_etv: 77"));
        // Back leaves the edit form, and deleting row 1 with confirmation leaves one address.
        run(h, "back", "rowtap recycler_view 1 delete_address_img", "tap positive_btn");
        assertEquals("Address deleted", toast());
        assertEquals(1, rows(h));
    }

    @Test
    public void addressIsHandedToTheOrder() {
        AppHost h = saraHome();
        // Started with this INTENT_FROM value, the list hands the picked address back to its
        // caller instead of editing it.
        h.start(new Intent(RuntimeEnvironment.getApplication(), AddressListingActivity.class).putExtra("INTENT_FROM", 1202));
        // Kept before the tap because the list finishes, and its shadow still holds the result
        // afterwards.
        Activity list = h.current();
        h.step("row recycler_view 0");
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // Row 0 carries AddressID 501, the same id the notification test uses to place its cash
        // order.
        assertTrue(shadowOf(list).getResultIntent().getStringExtra("AddressData").contains("\"AddressID\":501"));
    }

    // ---------------------------------------------------------------- notifications, cash box, gift, corporate, support

    /** Sara's cash order placed elsewhere (through the server) leaves her a notification that opens its schedule. */
    @Test
    public void notificationsAreListedAndAPlacedOrderOpensItsSchedule() {
        // Logs in over the API for a bearer token used by the calls that follow.
        String token = value(api("user/login", null, "{\"Username\":\"55512345\",\"CountryCode\":\"965\",\"Password\":\"secret12\"}"), "access_token");
        // Saves a subscription with these choices and reads back its detail id.
        String id = value(api("subscription/save", token, "{\"FoodCategoryID\":1,\"FoodCategoryTypeID\":1,\"MealTypeID\":1,\"CusineTypeID\":1,"
                + "\"NumberOfMeals\":5,\"NumberOfDays\":7,\"PackageBoxID\":2,\"KitchenID\":1}"), "SubscriptionDetailID");
        // The do-while adds a day before the first try, so dates are tried from two days ahead
        // until the server accepts one.
        LocalDate d = LocalDate.now().plusDays(1);
        do d = d.plusDays(1);   // the first day that is no weekend or holiday
        while (!api("checkout/applystartdate", token, "{\"SubscriptionDetailID\":" + id + ",\"StartDate\":\""
                + d.format(DateTimeFormatter.ofPattern("MM/dd/yyyy")) + "\"}").contains("\"Status\":true"));
        // Marking the order as cash places it, which leaves the notification checked below.
        api("checkout/cashstatusupdation", token, "{\"SubscriptionDetailID\":" + id + ",\"AddressID\":501,\"PaymentProviderID\":3}");
        // Logging in through the notification icon lands on the notification list after the area
        // pick.
        AppHost h = sara("notification_icon_img");
        assertTrue(h.screen().contains("please pay in cash on delivery"));
        h.step("row recycler_view 0");
        assertEquals(ScheduleMealActivity.class, h.current().getClass());
    }

    @Test
    public void cashBoxHistoryShowsTheTransactions() {
        // The wallet entry opens the cash box history, whose seeded credit must show.
        AppHost h = run(saraHome(), "tap wallet_tv");
        assertEquals(CashBoxHistoryListingActivity.class, h.current().getClass());
        assertTrue(h.screen().contains("+ 5.000 KD"));
        assertTrue(h.screen().contains("Welcome credit"));
    }

    @Test
    public void giftIsCheckedAndSentToAFriend() {
        AppHost h = drawer(saraHome(), "Gift a meal");
        // Checks run in order: name, mobile number present, mobile number valid.
        run(h, "tap send_meal_gift_tv");
        assertEquals(text(R.string.enter_name_val_txt), toast());
        run(h, "type name_tv Ali", "tap send_meal_gift_tv");
        assertEquals(text(R.string.enter_mobile_val_txt), toast());
        // Seven digits are rejected and eight are accepted.
        run(h, "type mobile_tv 9998887", "tap send_meal_gift_tv");
        assertEquals(text(R.string.enter_valid_mobile_val_txt), toast());
        run(h, "type mobile_tv 99988877", "tap send_meal_gift_tv");
        // A sent gift returns home.
        assertTrue(toast().startsWith("Your gift is on its way to Ali."));
        assertEquals(HomeActivity.class, h.current().getClass());
    }

    @Test
    public void corporateRequestIsCheckedAndSent() {
        // The corporate entry needs a login, after which the form is prefilled with the user's
        // name.
        AppHost h = login("send_gift_tv");
        assertTrue(h.screen().contains("name_etv: Sara Ahmed"));
        // Checks run in order: email present, email form, company, meal count, then the minimum. A
        // count of 20 still draws the min_order_10 message.
        String[][] checks = {{"tap order_now_tv", text(R.string.enter_email_val_txt)}, {"type email_etv sara@", text(R.string.enter_valid_email_val_txt)},
                {"type email_etv sara@mail.example", text(R.string.enter_company_name_val_txt)}, {"type company_name_etv Acme", text(R.string.enter_no_of_meal_val_txt)},
                {"type no_of_meals_etv 20", text(R.string.min_order_10)}};
        for (String[] c : checks) {
            run(h, c[0], "tap order_now_tv");
            assertEquals(c[1], toast());
        }
        // 60 meals passes, and the request number shows in a dialog whose confirmation returns
        // home.
        run(h, "type no_of_meals_etv 60", "tap order_now_tv");
        assertTrue(h.screen().contains("Request #"));
        h.step("dialog positive");
        assertEquals(HomeActivity.class, h.current().getClass());
    }

    @Test
    public void contactUsCallsMailsAndShowsTheChat() {
        AppHost h = drawer(saraHome());
        // Logs out before the fresh start.
        h.step("tap logout_tv");
        // A start through the splash loads the screens' labels, the support address among them.
        run(h, "open", "wait 5000", "open .HomeActivity");
        drawer(h, "Help", "Contact us");
        assertEquals(ContactUsActivity.class, h.current().getClass());
        // The chat launcher must be visible on the contact screen.
        assertEquals(Intercom.Visibility.VISIBLE, Intercom.client().getLauncherVisibility());
        // Clears the log, so only the call and mail intents are checked.
        h.flush();
        // allow grants the call permission that the number tap asks for, before the mail tap.
        run(h, "tap mobile_tv", "allow", "tap mail_now_tv");
        String out = h.flush();
        assertTrue(out.contains("act=android.intent.action.CALL dat=tel:"));
        assertTrue(out.contains("act=android.intent.action.SENDTO dat=mailto: (has extras) } to care@shop.example"));
    }

    @Test
    public void singleMealEntryAsksForTheLocationThenOpensTheDashboard() {
        // The single-meal entry first asks for fine location, as the flushed log shows.
        AppHost h = run(saraHome(), "tap order_now_tv");
        assertTrue(h.flush().contains("[permission] android.permission.ACCESS_FINE_LOCATION"));
        h.step("allow");
        // Only once location is allowed does the dashboard open.
        assertEquals(SingleMealDashboardActivity.class, h.current().getClass());
    }

    @Test
    public void drawerSubMenuGoesBackAndSharesTheApp() {
        AppHost h = drawer(saraHome(), "My account");
        assertTrue(h.screen().contains("Change kitchen"));
        // back_icon_imv leaves the sub menu for the main menu.
        h.step("tap back_icon_imv");
        assertTrue(h.screen().contains("Share app"));
        h.flush();
        // Share app sends a plain-text share intent.
        menu(h, "Share app");
        assertTrue(h.flush().contains("[external] Intent { act=android.intent.action.SEND typ=text/plain"));
    }

    @Test
    public void newReleaseAsksForAnUpdate() {
        // Makes the stub server report release 1.1, so home prompts for an update that names that
        // version.
        AppHost.stub("POST", "/__stub/release?version=1.1");
        AppHost h = home();
        assertTrue(h.screen().contains("( 1.1 )"));
        h.step("dialog positive");
        assertTrue(h.flush().contains("[external] Intent { act=android.intent.action.VIEW dat=https://play.google.com/"));
    }

    @Test
    public void tenthLaunchAsksForARatingThatOpensTheStore() {
        // Nine earlier launches are created and destroyed, so the next start of home counts as the
        // tenth.
        for (int i = 0; i < 9; i++) Robolectric.buildActivity(HomeActivity.class).create().destroy();
        AppHost h = home();
        assertTrue(h.screen().contains("Rate this app"));
        h.step("dialog positive");
        assertTrue(h.flush().contains("[external] Intent { act=android.intent.action.VIEW dat=https://play.google.com/"));
    }

    @Test
    public void expiredSessionClosesTheScreensAndClearsTheLogin() {
        AppHost h = saraHome();
        // Drops the session on the stub server while the app still holds it.
        AppHost.stub("POST", "/__stub/reset");
        h.step("tap notification_icon_img");
        assertEquals(HomeActivity.class, h.current().getClass());
        // The first tapped request leaves the screen at home without clearing the login.
        assertTrue(Manager.getInstance().getPrefsStore().isLoggedIn());
        h.step("tap settings_icon_img");
        assertEquals(HomeActivity.class, h.current().getClass());
        // The next request clears the stored login.
        assertFalse(Manager.getInstance().getPrefsStore().isLoggedIn());
    }
}
