/*
 * Exercises ordering end to end under Robolectric. The path runs from the splash through area
 * choice and one-time-code login to a package's plan, dates, preferences and menu. It continues to
 * the cart, promo codes, the cash box, payment methods, and the placed order with its later edits.
 * Helpers build on each other: home logs in, pkg opens the first package, cart adds the selection
 * and picks an address, pay checks out with a chosen method row, and cashOrder chains them.
 * Waiting uses after, which runs the app for a given time, and rows, which polls until a list has
 * items.
 */
package com.jalratix.shopnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.v2.LandingDashboardActivity;
import com.jalratix.shopnow.v2.PackageDetailsActivity;
import com.jalratix.shopnow.v2.V2CartActivity;
import com.jalratix.shopnow.v2.V2LoginActivity;
import com.jalratix.shopnow.v2.V2OrderDetailsActivity;
import com.jalratix.shopnow.v2.V2PaymentActivity;
import com.jalratix.shopnow.v2.V2PaymentOptionsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Ordering and payment: package, cart, promo code and cash box, checkout, payment, orders. */
@RunWith(RobolectricTestRunner.class)
public class OrderingTest {

    /**
     * Runs before every test, so orders, payments and the login session begin fresh at the stub.
     */
    @Before
    public void reset() {
        AppHost.stub("POST", "/__stub/reset");
    }

    /** Launcher, an area, the orders tab, OTP login as Sara, then the home tab. */
    private static AppHost home() {
        AppHost h = new AppHost().start(SplashScreenActivity.class);
        // Waits for the area list before choosing its row 0, then gives the choice 2000 of app
        // time to reach the dashboard.
        after(rows(h, "place_list_rcv").step("row place_list_rcv 0"), 2000);
        // The orders tab leads to login: the mobile number is typed and a one-time code is
        // requested.
        after(h.step("tap orders_tv").step("type mobile_number_etv 55512345").step("tap login_tv"), 2000);
        // The stub returns the issued code as JSON. The regex keeps only the digits of the otp
        // field; for example, a body holding "otp":"4821" yields 4821.
        String code = AppHost.stub("GET", "/__stub/otp?mobile=55512345").replaceAll(".*\"otp\":\"(\\d+)\".*", "$1");
        // Each digit is entered by tapping the keypad view whose id is tv_ followed by that digit.
        for (char c : code.toCharArray()) h.step("tap tv_" + c);
        after(h, 3000);
        // Ends on the menu tab so the package list is showing.
        return after(h.step("tap menu_tv"), 2000);
    }

    /** The first package of the home list: Lean Lunch (Veg / Non Veg; 5, 10 or 20 days; curry 1, non curry 2). */
    private static AppHost pkg() {
        // Waits for the package list to fill, then opens row 2, the package this class treats as
        // its first.
        AppHost h = rows(home(), "package_rcv").step("row package_rcv 2");
        after(h, 2000);
        return h;
    }

    /** Its first plan and dates added to the cart (from the menu step), then the cart with Sara's home address. */
    private static AppHost cart(AppHost h) {
        // Adds the current selection to the cart, then opens the cart and its address picker.
        after(h.step("tap add_to_cart_tv"), 2000);
        after(h.step("tap cart_layout").step("tap address_tv"), 2000);
        // Picks the first saved address once the address list has loaded.
        after(rows(h, "recycler_view").step("row recycler_view 0"), 2000);
        return h;
    }

    /** Checkout of the cart and the payment method in row N (0 KNET, 2 cash) chosen and paid. */
    private static AppHost pay(AppHost h, int row) {
        // Checkout leads to the payment methods list. The chosen row is selected and paid, with
        // 3000 given to the payment request.
        after(h.step("tap checkout_done_tv"), 2000);
        after(rows(h, "pay_option_recycler_view").step("row pay_option_recycler_view " + row).step("tap pay_tv"), 3000);
        return h;
    }

    /** A 5-day Lean Lunch order paid in cash: its details. */
    private static AppHost cashOrder() {
        // The menu step comes before cart because cart adds from it. Method row 2 pays in cash.
        return pay(cart(pkg().step("tap select_menu_tv")), 2);
    }

    /** Runs the app for MS once the request the last step sent is under way. */
    private static AppHost after(AppHost h, long ms) {
        try {
            // The 100 ms real sleep gives a request started by the last step on another thread
            // time to get under way before app time runs.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // An interrupt becomes an unchecked failure, so the helper and its callers need no
            // throws clause.
            throw new IllegalStateException(e);
        }
        h.settle(ms);
        return h;
    }

    /** Runs the app until LIST shows rows: the answer it waits for has come. */
    private static AppHost rows(AppHost h, String list) {
        // Polls up to 50 rounds, each about 100 ms real plus 200 app time. If the list never
        // fills, the helper returns anyway and the next step fails instead.
        for (int i = 0; i < 50; i++) {
            View v = h.current().findViewById(id(list));
            // The view may be absent while another screen is current, and the adapter may be unset
            // or empty until the answer arrives. Each of these cases keeps waiting.
            if (v != null && ((RecyclerView) v).getAdapter() != null && ((RecyclerView) v).getAdapter().getItemCount() > 0) break;
            after(h, 200);
        }
        return h;
    }

    private static int id(String name) {
        // Resolves a view id by name within the application's own package; getIdentifier returns 0
        // when no id has that name.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }

    private static String text(AppHost h, String id) {
        return ((TextView) h.find(id)).getText().toString();
    }

    private static String toast() {
        // String.valueOf turns the absence of any toast into the text "null", so callers always
        // get a String to compare.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** The list laid out around its item N (as scrolled there). */
    private static RecyclerView laidOut(View v, int n) {
        RecyclerView r = (RecyclerView) v;
        // Scrolling alone does not lay out rows. The forced measure (exactly 4000 wide, at most
        // 4000 tall) and layout create the holder for item n, which
        // findViewHolderForAdapterPosition only returns once laid out.
        r.scrollToPosition(n);
        r.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        r.layout(0, 0, r.getMeasuredWidth(), r.getMeasuredHeight());
        return r;
    }

    private static View row(AppHost h, String list, int n) {
        return laidOut(h.find(list), n).findViewHolderForAdapterPosition(n).itemView;
    }

    /** Item N of the list INNER shown in row ROW of LIST (a preference option, a date's menu item). */
    private static View item(AppHost h, String list, int row, String inner, int n) {
        // The inner list is found inside the outer row, then laid out around its own item n.
        return laidOut(row(h, list, row).findViewById(id(inner)), n).findViewHolderForAdapterPosition(n).itemView;
    }

    private static void tap(AppHost h, View v) {
        // Clicks the view directly rather than through a step, then gives the effect 500 of app
        // time.
        v.performClick();
        after(h, 500);
    }

    private static boolean checked(View item) {
        // An item counts as chosen only when its check image is VISIBLE; GONE and INVISIBLE both
        // read as unchecked.
        return item.findViewById(R.id.check_status_item_image).getVisibility() == View.VISIBLE;
    }

    private static String payment() {
        // Returns the stub's payment record as text, in which tests look for a status such as
        // "failed" or "cancelled".
        return AppHost.stub("GET", "/__stub/payments");
    }

    @Test
    public void packageShowsThePriceOfItsFirstPlanAndItsDates() {
        AppHost h = pkg();
        assertEquals(PackageDetailsActivity.class, h.current().getClass());
        // The first plan is listed at 12.500 KD with the 10% offer: 12.500 × 0.9 = 11.250.
        assertEquals("11.250 KD", text(h, "item_price_tv"));
        assertEquals("12.500 KD", text(h, "item_main_price_tv"));
        assertEquals("10% off on every plan", text(h, "offer_info_tv"));
        // The schedule offers 8 dates for a plan that takes 5.
        assertEquals(8, ((RecyclerView) h.find("schedule_rcv")).getAdapter().getItemCount());
    }

    @Test
    public void chosenCategoryAndPlanLengthAreWhatGoesIntoTheCart() {
        // Row 1 of each list picks the second category and the second plan length, which the cart
        // later shows as 10 meals.
        AppHost h = pkg().step("row cat_type_rcv 1").step("row package_type_rcv 1");
        assertEquals("20.700 KD", text(h, "item_price_tv"));
        after(h.step("tap select_menu_tv").step("tap add_to_cart_tv"), 2000);
        // The toast names the package and the meal count of the chosen plan.
        assertEquals("Lean Lunch (10 meals) added to your cart", toast());
        assertEquals("1 Item in Cart", text(h, "count_info_tv"));
        after(h.step("tap cart_layout"), 2000);
        assertEquals(V2CartActivity.class, h.current().getClass());
        assertTrue(h.screen().contains("No. Of Meals : 10"));
        assertEquals("20.700 KD", text(h, "sub_total_tv"));
    }

    @Test
    public void datesKeepToThePlanLength() {
        // With 5 dates already ticked, a sixth is refused.
        AppHost h = pkg().step("row schedule_rcv 6");
        assertEquals("You Can Select Only 5 Meal Days!", toast());
        // Unticking date 0 leaves 4 of 5, so the menu step is refused and the menu panel stays
        // GONE.
        h.step("row schedule_rcv 0").step("tap select_menu_tv");
        assertEquals("Kindly Select 5 Meal Days!", toast());
        assertEquals(View.GONE, h.find("menu_layout_temp").getVisibility());
        // Ticking date 6 brings the count back to 5.
        after(h.step("row schedule_rcv 6"), 1000);
        String seventh = ((TextView) row(h, "schedule_rcv", 6).findViewById(R.id.day_tv)).getText().toString();
        h.step("tap select_menu_tv");
        assertEquals(View.VISIBLE, h.find("menu_layout_temp").getVisibility());
        assertEquals(5, ((RecyclerView) h.find("menu_date_list_rcv")).getAdapter().getItemCount());
        // With date 0 dropped and date 6 added, date 6 is the latest of the five and must be last,
        // at position 4.
        assertEquals(seventh, ((TextView) row(h, "menu_date_list_rcv", 4).findViewById(R.id.date_1_tv)).getText());
    }

    @Test
    public void preferencesChosenForThePackageComeBackWithTheOrder() {
        AppHost h = pkg();
        // After tapping items 0 and 2 of group 0, item 0 must read unchecked.
        tap(h, item(h, "preference_rcv", 0, "preference_rcv", 0));
        tap(h, item(h, "preference_rcv", 0, "preference_rcv", 2));
        assertFalse(checked(item(h, "preference_rcv", 0, "preference_rcv", 0)));
        // In group 1, items 0 and 1 are both tapped and both must stay checked.
        tap(h, item(h, "preference_rcv", 1, "preference_rcv", 0));
        tap(h, item(h, "preference_rcv", 1, "preference_rcv", 1));
        // After paying in cash, row 0's preference editor on the order screen must show the same
        // picks as were made on the package.
        pay(cart(h.step("tap select_menu_tv")), 2).step("rowtap pay_option_recycler_view 0 edit_pref_tv");
        assertFalse(checked(item(h, "preference_rcv", 0, "preference_rcv", 0)));
        assertTrue(checked(item(h, "preference_rcv", 0, "preference_rcv", 2)));
        assertTrue(checked(item(h, "preference_rcv", 1, "preference_rcv", 0)) && checked(item(h, "preference_rcv", 1, "preference_rcv", 1)));
    }

    @Test
    public void menuItemPickedForADateIsThatDatesMealInTheOrder() {
        AppHost h = pkg().step("tap select_menu_tv");
        // Item 0 of the first date's menu is refused with a toast; item 1 is then picked instead.
        tap(h, item(h, "menu_date_list_rcv", 0, "menu_item_rcv", 0));
        assertEquals("Please select your menu item!", toast());
        tap(h, item(h, "menu_date_list_rcv", 0, "menu_item_rcv", 1));
        h.step("row menu_date_list_rcv 1");
        after(pay(cart(h), 2).step("rowtap pay_option_recycler_view 0 edit_menu_tv"), 2000);
        // In the order's menu editor, date 0 must show item 1 checked and item 0 not.
        rows(h, "menu_date_list_rcv").step("row menu_date_list_rcv 0");
        assertFalse(checked(row(h, "menu_rcv", 0)));
        assertTrue(checked(row(h, "menu_rcv", 1)));
    }

    @Test
    public void cartShowsTotalsAndChecksOutOnlyWithAnAddress() {
        AppHost h = pkg().step("tap select_menu_tv").step("tap add_to_cart_tv");
        after(h, 2000);
        after(h.step("tap cart_layout"), 2000);
        assertEquals("11.250 KD", text(h, "sub_total_tv"));
        assertEquals("0.000 KD", text(h, "delivery_charge_tv"));
        // The delivery charge is zero, so the checkout label repeats the subtotal: 11.250 + 0.000
        // = 11.250.
        assertEquals("Checkout 1 Item  @11.250 KD", text(h, "checkout_done_tv"));
        // Checkout without an address is refused with a toast.
        h.step("tap checkout_done_tv");
        assertEquals("Please select an address!", toast());
        after(h.step("tap address_tv"), 2000);
        after(rows(h, "recycler_view").step("row recycler_view 0"), 2000);
        assertEquals("Home : Salmiya , 10 , 5", text(h, "address_tv"));
        after(h.step("tap checkout_done_tv"), 2000);
        assertEquals(V2PaymentOptionsActivity.class, h.current().getClass());
        assertEquals("11.250 KD", text(h, "total_payment_tv"));
    }

    @Test
    public void removingTheLastOrderEmptiesAndClosesTheCart() {
        // Removes the only order row in the cart; an empty cart shows a toast and returns to the
        // dashboard.
        AppHost h = cart(pkg().step("tap select_menu_tv")).step("rowtap address_rcv 0 remove_img");
        after(h, 2000);
        assertEquals("Cart is empty!", toast());
        assertEquals(LandingDashboardActivity.class, h.current().getClass());
    }

    @Test
    public void typedPromoCodeLowersTheTotalUntilRemoved() {
        AppHost h = cart(pkg().step("tap select_menu_tv")).step("tap coupon_apply_layout");
        after(h, 2000);
        after(h.step("type promo_code_etv WELCOME10").step("tap promo_add_tv"), 2000);
        // 10% of 11.250 is 1.125, so the total drops to 11.250 − 1.125 = 10.125.
        assertEquals("WELCOME10 applied: you save 1.125 KD", text(h, "coupon_tv"));
        assertEquals("10.125 KD", text(h, "total_payment_tv"));
        // While a code is applied, the cash box panel is hidden.
        assertEquals(View.GONE, h.find("cashboax_layout").getVisibility());
        // Tapping the coupon area again removes the code and restores the full total.
        after(h.step("tap coupon_apply_layout"), 2000);
        assertEquals("Add promo code", text(h, "coupon_tv"));
        assertEquals("11.250 KD", text(h, "total_payment_tv"));
    }

    @Test
    public void offerTheOrderDoesNotQualifyForIsRefusedWithTheReason() {
        AppHost h = cart(pkg().step("tap select_menu_tv")).step("tap coupon_apply_layout");
        after(h, 2000);
        // Picks the first listed offer instead of typing one. It needs at least 15.000 KD against
        // an order of 11.250, so it is refused and nothing changes.
        after(rows(h, "recycler_view").step("row recycler_view 0").step("tap promo_add_tv"), 2000);
        assertEquals("This coupon needs an order of at least 15.000 KD", toast());
        assertEquals("Add promo code", text(h, "coupon_tv"));
        assertEquals("11.250 KD", text(h, "total_payment_tv"));
    }

    @Test
    public void cashBoxPaysPartOfTheTotalUntilRemoved() {
        AppHost h = cart(pkg().step("tap select_menu_tv")).step("tap wallet_click_icon");
        after(h, 2000);
        // The cash box covers 5.000 KD, leaving 11.250 − 5.000 = 6.250 to pay.
        assertEquals("- 5.000 KD", text(h, "redeem_amount_tv"));
        assertEquals("6.250 KD", text(h, "billable_amount_tv"));
        after(h.step("tap apply_now_tv"), 2000);
        assertEquals("6.250 KD", text(h, "total_payment_tv"));
        assertEquals("5.000 KD", text(h, "discount_tv"));
        // Tapping the icon again and confirming the dialog takes the cash box off, and the label
        // offers the 5.000 KD again.
        after(h.step("tap wallet_click_icon").step("dialog positive"), 2000);
        assertEquals("11.250 KD", text(h, "total_payment_tv"));
        assertEquals("Apply Cashbox.\n5.000 KD", text(h, "wallet_tv"));
    }

    @Test
    public void cashOnDeliveryPlacesTheOrderAndShowsItsDetails() {
        AppHost h = cart(pkg().step("tap select_menu_tv")).step("tap checkout_done_tv");
        after(h, 2000);
        // Row 2 is cash; choosing it relabels the pay button and shows the cash note.
        rows(h, "pay_option_recycler_view").step("row pay_option_recycler_view 2");
        assertEquals("Pay by CASH", text(h, "pay_tv"));
        assertEquals("Pay in cash when your first meal is delivered.", text(h, "info_2_tv"));
        after(h.step("tap pay_tv"), 3000);
        assertEquals("Order Placed successfully!", toast());
        assertEquals(V2OrderDetailsActivity.class, h.current().getClass());
        assertEquals("Cash Processing", text(h, "payment_status_tv"));
        assertEquals("Cash", text(h, "payment_type_tv"));
    }

    @Test
    public void placedOrderIsListedInTheOrdersTabAndOpensItsDetails() {
        AppHost h = cashOrder();
        // The order number keeps its detail text.
        String number = text(h, "order_id_tv");
        rows(after(h.step("back").step("tap orders_tv"), 2000), "recycler_view");
        // The list shows # plus the detail text from its third character on; for example, XY123
        // would list as #123.
        assertEquals("#" + number.substring(2), ((TextView) row(h, "recycler_view", 0).findViewById(R.id.order_number_tv)).getText());
        assertEquals("11.250 KD", ((TextView) row(h, "recycler_view", 0).findViewById(R.id.amount_paid_tv)).getText());
        after(h.step("row recycler_view 0"), 2000);
        assertEquals(V2OrderDetailsActivity.class, h.current().getClass());
        assertEquals(number, text(h, "order_id_tv"));
    }

    @Test
    public void knetPaymentLeftUnpaidFailsAndTheUserCanChooseAgain() {
        // Method row 0 leads to the in-app payment page.
        AppHost h = pay(cart(pkg().step("tap select_menu_tv")), 0);
        assertEquals(V2PaymentActivity.class, h.current().getClass());
        // Submitting while the stub has not marked the payment paid fails. The user sees a toast
        // and returns to the methods, and the stub records failed.
        after(h.step("web submit"), 3000);
        assertEquals("Payment Failed! Please try again.", toast());
        assertEquals(V2PaymentOptionsActivity.class, h.current().getClass());
        assertTrue(payment().contains("\"failed\""));
    }

    @Test
    public void knetPaymentMarkedPaidOpensThePaidOrderWithItsReceipt() {
        AppHost h = pay(cart(pkg().step("tap select_menu_tv")), 0);
        // Marks the pending payment paid at the stub before the page is submitted.
        AppHost.stub("POST", "/__stub/pay");
        after(h.step("web submit"), 3000);
        assertEquals(V2OrderDetailsActivity.class, h.current().getClass());
        assertEquals("Payment Active", text(h, "payment_status_tv"));
        // Tapping the payment type opens the receipt with the result text and the amount.
        h.step("tap payment_type_tv");
        assertEquals("CAPTURED", text(h, "message_tv"));
        assertEquals("11.250 KD", text(h, "amount_tv"));
    }

    @Test
    public void cancellingThePaymentReturnsToThePaymentMethods() {
        // Cancels on the payment page and confirms the dialog.
        AppHost h = pay(cart(pkg().step("tap select_menu_tv")), 0).step("tap cancel_transaction_process").step("dialog positive");
        after(h, 2000);
        assertEquals("Your payment was cancelled", toast());
        assertEquals(V2PaymentOptionsActivity.class, h.current().getClass());
        assertTrue(payment().contains("\"cancelled\""));
    }

    @Test
    public void dayUntickedInADaysPanelClosedUnsavedStaysBooked() {
        // Unticks a date and closes the days editor without saving. On reopening, all 5 booked
        // days must still count, so a sixth date is refused.
        AppHost h = cashOrder().step("rowtap pay_option_recycler_view 0 edit_schedule_tv").step("row schedule_rcv 0").step("tap close_days_edit_panel_tv");
        h.step("rowtap pay_option_recycler_view 0 edit_schedule_tv").step("row schedule_rcv 5");
        assertEquals("You can select max 5 Days.", toast());
    }

    @Test
    public void deliveryDaysOfAnOrderAreMovedToAnotherDay() {
        // With 5 days booked, date 5 is refused.
        AppHost h = cashOrder().step("rowtap pay_option_recycler_view 0 edit_schedule_tv").step("row schedule_rcv 5");
        assertEquals("You can select max 5 Days.", toast());
        // Unticking date 0 leaves 4, so saving is refused.
        h.step("row schedule_rcv 0").step("tap save_schedule_tv");
        assertEquals("Kindly select 5 days!", toast());
        String moved = ((TextView) row(h, "schedule_rcv", 5).findViewById(R.id.day_tv)).getText().toString();
        // Ticking date 5 makes 5 again, so the save goes through.
        after(h.step("row schedule_rcv 5").step("tap save_schedule_tv"), 3000);
        assertEquals("Schedule Saved Successfully!", toast());
        assertEquals(View.VISIBLE, h.find("menu_layout_temp").getVisibility());
        // The moved date is the latest booked and is listed last, at position 4.
        assertEquals(moved, ((TextView) row(h, "menu_date_list_rcv", 4).findViewById(R.id.date_1_tv)).getText());
    }

    @Test
    public void preferencesOfAnOrderAreChanged() {
        AppHost h = cashOrder().step("rowtap pay_option_recycler_view 0 edit_pref_tv");
        // Ticks item 2 of group 0 and saves; reopening the editor must show it still checked.
        tap(h, item(h, "preference_rcv", 0, "preference_rcv", 2));
        after(h.step("tap save_preference_tv"), 2000);
        assertEquals("Preference Saved Successfully!", toast());
        h.step("rowtap pay_option_recycler_view 0 edit_pref_tv");
        assertTrue(checked(item(h, "preference_rcv", 0, "preference_rcv", 2)));
    }

    @Test
    public void mealsOfAnOrderAreChangedWithinThePlansCurryRules() {
        AppHost h = cashOrder().step("rowtap pay_option_recycler_view 0 edit_menu_tv");
        after(h, 2000);
        // The toasts below enforce the plan's menu rules: curry and non-curry items cannot be
        // mixed, and at most 1 curry is allowed.
        rows(h, "menu_date_list_rcv").step("row menu_date_list_rcv 0").step("row menu_rcv 2");
        assertEquals("You can either select Curry or Non Curry. You can't select both.", toast());
        h.step("row menu_rcv 1");
        assertEquals("You can select only 1 Curry!", toast());
        // Saving is refused until enough non-curry items are picked.
        h.step("row menu_rcv 0").step("row menu_rcv 2").step("tap save_menu_tv");
        assertEquals("Please select 2 non curry type menu item!", toast());
        // save_menu_tv keeps the date's picks and save_edit_menu_tv saves the order's menu,
        // reported for 5 days.
        after(h.step("row menu_rcv 2").step("row menu_rcv 1").step("tap save_menu_tv").step("tap save_edit_menu_tv"), 2000);
        assertEquals("Menu saved for 5 days", toast());
        assertEquals(View.VISIBLE, h.find("body_layout_ll").getVisibility());
    }

    @Test
    public void expiredSessionAtTheCartLogsOutToTheLoginScreen() {
        AppHost h = home();
        // Resetting the stub after login drops the session. The cart request is then turned away,
        // the app logs out and opens the login screen.
        AppHost.stub("POST", "/__stub/reset");
        after(h.step("tap cart_layout"), 2000);
        assertEquals(V2LoginActivity.class, h.current().getClass());
        assertFalse(Manager.getInstance().getPrefsStore().isLoggedIn());
    }
}
