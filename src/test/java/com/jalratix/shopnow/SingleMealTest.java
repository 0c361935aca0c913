/*
 * Drives the single-meal ordering flow end to end under Robolectric: it scripts taps, typing,
 * waits and dialog answers through AppHost, then checks the screen text, the current activity
 * class and the latest toast. The shared builders chain into each other (login, dashboard, cart,
 * payment, cashOrder), so a test starts deeper in the flow by replaying all earlier steps. Before
 * each test the AsyncTask default executor is swapped for one that counts pending tasks. The steps
 * helper polls that count after every step, and the plain serial executor is put back after each
 * test.
 */
package com.jalratix.shopnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.AsyncTask;

import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.singlemeal.*;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Single-meal ordering: dashboard, companies, menu, add-ons, cart, delivery, payment, orders. */
@RunWith(RobolectricTestRunner.class)
public class SingleMealTest {

    /** Requests handed to the serial executor and not yet through doInBackground. */
    private static final AtomicInteger requests = new AtomicInteger();

    /**
     * Runs before every test, so each one first calls AppHost.stub with POST and the reset path
     * and then gets a freshly installed counting executor.
     */
    @Before
    public void reset() {
        AppHost.stub("POST", "/__stub/reset");
        // The default executor is process-wide static state. Every task handed to it is counted on
        // the submitting thread and still runs through SERIAL_EXECUTOR, so tasks keep their
        // one-at-a-time order.
        AsyncTask.setDefaultExecutor(r -> {
            // Counting at submit time, before the serial queue reaches the task, lets steps see
            // work that is queued but not yet started.
            requests.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    r.run();
                } finally {
                    // The decrement sits in finally so a task that throws still brings the count
                    // back down. Otherwise every later step would poll for the full limit.
                    requests.decrementAndGet();
                }
            });
        });
    }

    /**
     * Puts back the plain serial executor so the counting wrapper does not carry over into other
     * test classes.
     */
    @After
    public void restore() {
        AsyncTask.setDefaultExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /** Takes the steps; after each, also waits for a request whose thread has not started yet. */
    private static AppHost steps(AppHost h, String steps) {
        // Splits the script on semicolons and trims each piece. For example, "tap a; wait 2000"
        // becomes the two steps "tap a" and "wait 2000", run in that order.
        for (String s : steps.split(";")) {
            h.step(s.trim());
            // Polls only while tasks are pending, for at most 3000 rounds. Each round parks for 10
            // ms (10,000,000 ns) and calls settle(50), so the parking alone is capped near 30
            // seconds per step before the loop gives up and moves on.
            for (int n = 0; n < 3000 && requests.get() > 0; n++) {
                LockSupport.parkNanos(10_000_000);
                h.settle(50);
            }
        }
        // Returns the same host so the builders below can chain further steps onto it.
        return h;
    }

    private static AppHost login() {
        // Waits 2000 after typing the number and after tapping login, so the login flow has time
        // to finish before the next builder starts an activity.
        return steps(new AppHost().start(LoginActivity.class),
                "type mobile_number_etv 55512345; wait 2000; type password_etv secret12; tap login_tv; wait 2000");
    }

    /** Logged in, on the dashboard, with the saved Salmiya address picked and checked. */
    private static AppHost dashboard() {
        // Grants permission, opens the location picker and takes the first saved address. The last
        // wait of 3000 covers the delivery check whose status the dashboard tests read.
        return steps(login().start(SingleMealDashboardActivity.class),
                "allow; tap location_name_tv; wait 2000; row recycler_view 0; wait 3000");
    }

    /** Two Chicken Biryani with extra raita in the cart, then the cart screen. */
    private static AppHost cart() {
        // Adds the first menu item, then opens it again and taps plus once before adding. The cart
        // ends with two of that line, and the later tests rely on that count.
        return steps(dashboard(), "tap sm_sec_1_left_1_img; wait 2000; rowtap recycler_view 0 add_to_cart_tv; wait 1000;"
                + "rowtap recycler_view 0 item_name_tv; tap plus_img; tap add_to_cart_tv; wait 2000; tap cart_fab; wait 2000");
    }

    /** Picks the day in the date dialog; by default the next day with deliveries (not Friday). */
    private static void pickDate(AppHost h, boolean friday) {
        // Starts from tomorrow and moves forward until being a Friday matches the flag. For
        // example, if tomorrow is a Friday and friday is false, it moves to Saturday; if tomorrow
        // is a Thursday and friday is true, it moves one day to Friday.
        LocalDate d = LocalDate.now().plusDays(1);
        while ((d.getDayOfWeek() == DayOfWeek.FRIDAY) != friday) d = d.plusDays(1);
        // The LocalDate text is passed to the date step in ISO form, year-month-day.
        steps(h, "tap date_tv; date " + d + "; wait 2000");
    }

    /** Cart with a date, lunch and the saved home address, checked out to the payment screen. */
    private static AppHost payment() {
        AppHost h = cart();
        pickDate(h, false);
        // Takes the first delivery option and confirms it before checkout, because checkout is
        // refused without a date and then without a delivery type.
        return steps(h, "row delivery_option_recycler_view 0; tap set_delivery_options_tv; wait 2000; tap checkout_tv; wait 3000");
    }

    /** A cash order placed: the confirmation screen. */
    private static AppHost cashOrder() {
        // Picks the third pay option, index 2, which the confirmation text below shows as cash on
        // delivery.
        return steps(payment(), "row pay_option_recycler_view 2; tap pay_now_tv; wait 3000");
    }

    private static String toast() {
        // Reads only the most recent toast, so each assertion on it must come right after the step
        // that raised it.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void savedAddressCheckOpensCategoryMenuWithOrdering() {
        AppHost h = dashboard();
        assertTrue(h.screen().contains("status_name_tv: Service available"));
        steps(h, "tap sm_sec_1_left_1_img; wait 2000");
        assertEquals(SingleMealMenuActivity.class, h.current().getClass());
        String s = h.screen();
        assertTrue(s.contains("Chicken Biryani") && s.contains("add_to_cart_tv: Preorder"));
    }

    @Test
    public void tileWaitsForTheLocationCheck() {
        // Taps the tile without granting permission or waiting, so the location check has not
        // finished and the dashboard must stay put.
        AppHost h = steps(login().start(SingleMealDashboardActivity.class), "tap sm_sec_1_left_1_img");
        assertEquals(SingleMealDashboardActivity.class, h.current().getClass());
        assertEquals("Loading your location...", toast());
    }

    @Test
    public void gpsLocationIsCheckedForDelivery() {
        // Grants permission and feeds a GPS fix by latitude then longitude, with a wait of 3000
        // for the check.
        AppHost h = steps(login().start(SingleMealDashboardActivity.class), "allow; location 29.3433 48.0652; wait 3000");
        String s = h.screen();
        assertTrue(s.contains("location_name_tv: Marina Mall") && s.contains("status_name_tv: Service available"));
    }

    @Test
    public void placeWithoutDeliveryShowsMenuComingSoon() {
        // These coordinates fall outside delivery in this run, so the menu opens in its
        // coming-soon state.
        AppHost h = steps(login().start(SingleMealDashboardActivity.class), "allow; location 29.3189 48.0159; wait 3000");
        assertTrue(h.screen().contains("status_name_tv: Service not available"));
        steps(h, "tap sm_sec_1_left_1_img; wait 2000");
        assertTrue(h.screen().contains("coming_soon_tv: Coming soon"));
    }

    @Test
    public void dashboardShortcutsOpenTheirScreens() {
        AppHost h = steps(dashboard(), "tap bulk_orders_tv; wait 1000");
        assertEquals(CorporateOrderActivity.class, h.current().getClass());
        // Each back returns to the dashboard before the next shortcut is tapped.
        steps(h, "back; tap refer_earn_tv; wait 1000");
        assertEquals(GiftMealActivity.class, h.current().getClass());
        steps(h, "back; tap cart_icon_img; wait 1000");
        assertEquals(NotificationListingActivity.class, h.current().getClass());
    }

    @Test
    public void companyIsSearchedAndItsMenuOrdersForItsDelivery() {
        // Typing "gulf" filters the company list, and a wait of 500 lets the results show.
        AppHost h = steps(dashboard(), "tap corporate_order_tv; wait 2000; type search_company_etv gulf; wait 500");
        assertTrue(h.screen().contains("company_name_tv: Gulf Tech Solutions"));
        steps(h, "row recycler_view 0; wait 2000");
        assertEquals(SingleMealMenuActivity.class, h.current().getClass());
        steps(h, "rowtap recycler_view 0 add_to_cart_tv; wait 1000; tap add_to_cart_tv; wait 2000; tap cart_fab; wait 2000");
        pickDate(h, false);
        steps(h, "row delivery_option_recycler_view 0; tap set_delivery_options_tv; wait 2000");
        // After choosing that company's menu, the delivery line in the cart shows the company name
        // rather than a home address.
        assertTrue(h.screen().contains("delivery_info_tv: Gulf Tech Solutions"));
    }

    @Test
    public void newCompanyIsRegisteredAtMapPlace() {
        AppHost h = steps(dashboard(), "tap corporate_order_tv; wait 2000; tap add_company_tv; wait 1000; camera 29.3433 48.0652; wait 2000;"
                + "tap select_result; wait 2000; tap add_company_tv");
        // Tapping add before typing a name must raise the empty-name message. It is read from the
        // app's own string resource, so the check follows the app's text.
        assertEquals(h.current().getString(R.string.sm_company_name_empty_validation_text), toast());
        // The positive dialog answer confirms the new company; the search that follows proves it
        // was saved.
        steps(h, "type company_name_etv Blue Harbor; type landmark_etv Tower 2; tap add_company_tv; wait 2000; dialog positive; wait 2000;"
                + "type search_company_etv blue; wait 500");
        assertTrue(h.screen().contains("company_name_tv: Blue Harbor"));
    }

    @Test
    public void menuTabsAndTagFilter() {
        AppHost h = steps(dashboard(), "tap sm_sec_1_left_1_img; wait 2000; row tab_recycler_view 1");
        assertTrue(h.screen().contains("Mixed Grill Plate"));
        // Turning on the first filter tag hides the grill plate while keeping the paneer dish;
        // resetting brings the plate back.
        steps(h, "tap filter_action_tv; row filter_recycler_view 0; tap done_tv");
        String s = h.screen();
        assertTrue(s.contains("Paneer Tikka") && !s.contains("Mixed Grill Plate"));
        steps(h, "tap filter_action_tv; tap reset_options_tv");
        assertTrue(h.screen().contains("Mixed Grill Plate"));
    }

    @Test
    public void itemWithAddOnGoesToCartAndRowQuantityChanges() {
        AppHost h = cart();
        String s = h.screen();
        // Two items total 4.500 KD, so each line costs 2.250 KD; one minus tap leaves one line and
        // 2.250 KD.
        assertTrue(s.contains("item_name_tv: Chicken Biryani") && s.contains("pay_amount_tv: 4.500 KD"));
        steps(h, "rowtap recycler_view 0 minus_img; wait 2000");
        assertTrue(h.screen().contains("pay_amount_tv: 2.250 KD"));
        // Removing the last item from the menu screen empties the cart, which raises the
        // empty-cart toast.
        steps(h, "back; wait 2000; rowtap recycler_view 0 minus_img; wait 2000");
        assertEquals("Your cart is empty", toast());
    }

    @Test
    public void cartLineIsCustomized() {
        AppHost h = steps(cart(), "rowtap recycler_view 0 tap_to_customize_tv; wait 1000; rowtap recycler_view 0 item_name_tv; tap add_to_cart_tv; wait 2000");
        // Customizing the line again without the plus tap leaves a total of 4.000 KD.
        assertTrue(h.screen().contains("pay_amount_tv: 4.000 KD"));
    }

    @Test
    public void cartIsCleared() {
        // Confirming the dialog clears the cart and returns to the menu screen.
        AppHost h = steps(cart(), "tap clear_icon_img; dialog positive; wait 2000");
        assertEquals("Your cart is cleared", toast());
        assertEquals(SingleMealMenuActivity.class, h.current().getClass());
    }

    @Test
    public void checkoutNeedsDateThenDeliveryType() {
        AppHost h = steps(cart(), "tap checkout_tv");
        assertEquals(h.current().getString(R.string.sm_date_empty_validation_text), toast());
        pickDate(h, false);
        // With a date set, cancelling the delivery-type panel makes checkout fail at the next
        // rule.
        steps(h, "tap cancel_delivery_type_option_panel_image; tap checkout_tv");
        assertEquals(h.current().getString(R.string.sm_delivery_type_selection_validation_text), toast());
    }

    @Test
    public void dateWithoutTheItemsIsRefused() {
        AppHost h = cart();
        pickDate(h, true);
        // (?s) lets the dots span lines. The line must hold the item name, "is not available on"
        // and a date of two digits, a three-letter word and four digits, followed by a newline.
        assertTrue(h.screen().matches("(?s).*Chicken Biryani is not available on \\d\\d-\\w{3}-\\d{4}\n.*"));
    }

    @Test
    public void savedAddressIsCheckedAndDeleted() {
        AppHost h = steps(cart(), "tap delivery_info_tv; wait 2000; rowtap recycler_view 1 delete_address_img; tap positive_btn; wait 2000");
        // Deleting the second address leaves exactly one row in the list.
        assertEquals(1, ((RecyclerView) h.find("recycler_view")).getAdapter().getItemCount());
        steps(h, "row recycler_view 0; wait 2000");
        assertTrue(h.screen().contains("delivery_info_tv: Home"));
    }

    @Test
    public void newAddressIsAddedAndChosen() {
        AppHost h = steps(cart(), "tap delivery_info_tv; wait 2000; tap add_new_address_tv; wait 1000; camera 29.3402 48.0233; wait 2000;"
                + "tap select_result; wait 2000; type address_name_tv Work; type block_etv 4; type street_etv 9; type house_building_number_etv 21;"
                + "type house_type_etv Villa; type floor_etv 1; tap save_address_tv; wait 3000");
        assertEquals(SingleMealCartActivity.class, h.current().getClass());
        // The new address, saved at these map coordinates, is shown in the cart by its area.
        assertTrue(h.screen().contains("Hawalli"));
    }

    @Test
    public void companyDeliveryGetsCompanyDiscount() {
        AppHost h = cart();
        pickDate(h, false);
        steps(h, "row delivery_option_recycler_view 0; tap cancel_delivery_type_option_panel_image; tap delivery_info_tv; wait 2000;"
                + "tap corporate_tab_tv; wait 2000; type search_company_etv gulf; row recycler_view 0; wait 1000; tap checkout_tv; wait 3000");
        String s = h.screen();
        // The company discount is 0.450 KD on the 4.500 KD total, that is 10%, leaving 4.050 KD.
        // Opening the promo screen then drops the discount and restores 4.500.
        assertTrue(s.contains("pay_amount_tv: 4.050 KD") && s.contains("Gulf Tech Solutions discount 0.450 KD"));
        steps(h, "tap add_promo_code_lbl_tv; wait 2000");
        assertTrue(h.screen().contains("pay_amount_tv: 4.500 KD"));
    }

    @Test
    public void pickedCompanyShowsCheckout() {
        AppHost h = cart();
        pickDate(h, false);
        steps(h, "row delivery_option_recycler_view 0; tap cancel_delivery_type_option_panel_image; tap delivery_info_tv; wait 2000;"
                + "tap corporate_tab_tv; wait 2000; type search_company_etv gulf; row recycler_view 0; wait 1000");
        assertTrue(h.screen().contains("checkout_tv: "));
    }

    @Test
    public void voucherFromListIsApplied() {
        AppHost h = steps(payment(), "tap add_promo_code_lbl_tv; wait 2000; row promo_code_recycler_view 1; tap promo_add_tv; wait 2000");
        // The second listed voucher takes 1.000 KD off, from 4.500 to 3.500 KD; opening the promo
        // screen again removes it.
        assertTrue(h.screen().contains("pay_amount_tv: 3.500 KD"));
        steps(h, "tap add_promo_code_lbl_tv; wait 2000");
        assertTrue(h.screen().contains("pay_amount_tv: 4.500 KD"));
    }

    @Test
    public void voucherCodeErrors() {
        AppHost h = steps(payment(), "tap add_promo_code_lbl_tv; wait 2000; tap promo_add_tv");
        assertEquals(h.current().getString(R.string.sm_please_select_coupon_code), toast());
        steps(h, "type promo_code_etv FLAT2; tap promo_add_tv; wait 2000");
        // FLAT2 is refused because the 4.500 KD order is below its 15.000 KD minimum.
        assertEquals("This coupon needs an order of at least 15.000 KD", toast());
    }

    @Test
    public void cashBoxIsRedeemedAndReverted() {
        AppHost h = steps(payment(), "tap redeem_label_tv; wait 2000; tap apply_now_tv; wait 2000");
        // Redeeming cash-box credit covers the whole 4.500 KD, leaving 0.000 KD. Confirming the
        // revert restores the full amount.
        assertTrue(h.screen().contains("pay_amount_tv: 0.000 KD"));
        steps(h, "tap redeem_label_tv; dialog positive; wait 2000");
        assertTrue(h.screen().contains("pay_amount_tv: 4.500 KD"));
        steps(h, "tap cash_box_history_label_tv; wait 2000");
        assertTrue(h.screen().contains("remark_info_tv: Welcome credit"));
    }

    @Test
    public void quickSummaryShowsItemsAndAddress() {
        AppHost h = steps(payment(), "tap info_icon_img; wait 1000");
        String s = h.screen();
        assertTrue(s.contains("Chicken Biryani") && s.contains("Extra raita") && s.contains("Home: Salmiya"));
    }

    @Test
    public void knetPaymentLeftUnpaidEndsFailed() {
        AppHost h = steps(payment(), "row pay_option_recycler_view 0; tap pay_now_tv; wait 3000");
        assertEquals(PaymentActivity.class, h.current().getClass());
        // KNET payment opens the gateway page passed in the URL extra with a PaymentID query.
        assertTrue(h.current().getIntent().getStringExtra("URL").startsWith("https://kpaytest.com.kw/gateway/knet?PaymentID="));
        // Submitting the page without paying and waiting 12000 ends on the confirmation screen
        // marked failed.
        steps(h, "web submit; wait 12000");
        assertEquals(SingleMealOrderConfimationActivity.class, h.current().getClass());
        assertTrue(h.screen().contains("status_lbl_tv: Payment failed"));
    }

    @Test
    public void visaPaymentOpensGatewayForOrderTotal() {
        AppHost h = steps(payment(), "row pay_option_recycler_view 1; tap pay_now_tv; wait 3000");
        assertEquals(PaymentActivity.class, h.current().getClass());
        assertTrue(h.current().getIntent().getStringExtra("URL").startsWith("https://gateway.example/gateway/visa?PaymentID="));
    }

    @Test
    public void cashOrderIsConfirmedAndCancelled() {
        AppHost h = cashOrder();
        assertEquals(SingleMealOrderConfimationActivity.class, h.current().getClass());
        assertTrue(h.screen().contains("status_lbl_tv: Confirmed (cash on delivery)"));
        // Cancelling from the confirmation screen changes the status in place.
        steps(h, "tap cancel_order_tv; dialog positive; wait 2000");
        assertTrue(h.screen().contains("status_lbl_tv: Cancelled"));
        steps(h, "tap help_tv; wait 1000");
        assertEquals(ContactUsActivity.class, h.current().getClass());
        // The chat has no name for this user yet, so no shared blank identity.
        assertTrue(h.flush().contains("[chat] Intercom launcher for an unidentified user"));
    }

    @Test
    public void orderListOpensDetailsWhereOrderIsCancelled() {
        AppHost h = steps(cashOrder(), "tap back_icon_img; wait 1000; tap orders_tv; wait 2000; row recycler_view 0; wait 2000");
        assertEquals(SingleMealOrderDetailsActivity.class, h.current().getClass());
        assertTrue(h.screen().contains("status_tv: Confirmed (cash on delivery)"));
        steps(h, "tap cancel_order_tv; dialog positive; wait 2000");
        assertTrue(h.screen().contains("status_tv: Cancelled"));
    }

    @Test
    public void notificationOpensOrderDetails() {
        AppHost h = steps(cashOrder(), "tap back_icon_img; wait 1000; tap cart_icon_img; wait 2000; row recycler_view 0; wait 2000");
        assertEquals(SingleMealOrderDetailsActivity.class, h.current().getClass());
    }

    @Test
    public void pagedOrderListShowsOrders() {
        // Starts the listing on the host that placed the order. settle is called directly here, so
        // this wait does not poll the task count.
        AppHost h = cashOrder().start(SingleMealOrderListingActivity.class);
        h.settle(2000);
        assertTrue(h.screen().contains("desc_tv: Confirmed (cash on delivery)"));
        steps(h, "row recycler_view 0; wait 2000");
        assertEquals(SingleMealOrderDetailsActivity.class, h.current().getClass());
    }

    @Test
    public void expiredSessionClosesOrderDetails() {
        // No login step runs, so opening order 1 must end the session, show the expiry toast and
        // leave the dashboard as the current activity.
        AppHost h = new AppHost().start(SingleMealDashboardActivity.class)
                .start(new Intent(RuntimeEnvironment.getApplication(), SingleMealOrderDetailsActivity.class).putExtra("SingleMealID", 1));
        assertEquals("Session expired! Please login again.", toast());
        assertEquals(SingleMealDashboardActivity.class, h.current().getClass());
    }
}
