/*
 * Drives the legacy subscription flow end to end through AppHost. Each test resets the stub
 * server, logs in, picks meal options, fills the cart and pays, then checks toasts, screen text
 * and stub state. Steps go through steps(), which follows every host step with idle(). Replies run
 * on AsyncTask's thread pool and may start further requests, so idle() polls that pool until it
 * has been quiet three looks running. The start field must be set, by pay() or by the test, before
 * dayAfterPlan or tapDay use it, so expected dates follow the calendar of the run.
 */
package com.jalratix.shopnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Legacy plans, cart, payment, schedules, food preferences, order history. */
@RunWith(RobolectricTestRunner.class)
public class LegacyPlanTest {

    /**
     * Set by plans() or by a test's own start. drain() skips idling when a test never started a
     * host.
     */
    private AppHost host;
    /**
     * The first delivery date. It is read back from the cart's date label in pay(), or set
     * directly by a test, and dayAfterPlan and tapDay count from it.
     */
    private LocalDate start;

    /**
     * Clears the stub server's state before each test, so orders and payments from earlier tests
     * do not leak in.
     */
    @Before
    public void reset() {
        AppHost.stub("POST", "/__stub/reset");
    }

    /**
     * Lets request threads left running by the last step finish before the next test's reset
     * reaches the stub server.
     */
    @After
    public void drain() {
        if (host != null) idle();
    }

    /** Each step, then waits until the app is quiet. */
    private AppHost steps(String... lines) {
        for (String line : lines) {
            host.step(line);
            idle();
        }
        return host;
    }

    /** Quiet means three looks in a row, a little apart, with no request thread at work (a reply may start the next request). */
    private void idle() {
        // AsyncTask's shared executor is a ThreadPoolExecutor, which is what lets its active,
        // submitted and completed task counts be read.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Gives up after 600 rounds without failing. Any sign of work resets quiet to zero, so
        // three clean looks must come in a row.
        for (int quiet = 0, i = 0; quiet < 3 && i < 600; i++) {
            host.settle(100);
            try {
                // A real sleep, so pool threads can pick up or finish network work between looks.
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // A task that is submitted but not yet completed also counts as busy, which covers a
            // task still queued. For example, taskCount 4 with 3 completed resets quiet even when
            // no thread is active.
            quiet = pool.getActiveCount() > 0 || pool.getTaskCount() > pool.getCompletedTaskCount() ? 0 : quiet + 1;
        }
    }

    private static String toast() {
        // String.valueOf turns a missing toast into the text "null", so assertEquals reports a
        // mismatch instead of comparing against a null reference.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private String message() {
        // Reads the platform message view of whichever dialog the host reports as showing.
        return ((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    private boolean on(Class<?> screen) {
        // The class must match exactly, so a subclass of the screen does not count.
        return host.current().getClass() == screen;
    }

    /** Home's plan banner, the legacy login as Sara, then the delivery area: the plan screen. */
    private void plans() {
        host = new AppHost().start(HomeActivity.class);
        // Home's startup requests finish before the banner is tapped.
        idle();
        login();
    }

    private void login() {
        // The first row picks an area and the second a delivery area. Only then does the app
        // continue to the screen the banner asked for.
        steps("tap choose_your_plan_tv", "type mobile_number_etv 55512345", "type password_etv secret12", "tap login_tv",
                "row location_recycler_view 0", "row location_recycler_view 1");
    }

    /** Lean Lunch, veg, lunch, Indian, 5 meals in disposable boxes, bought: the cart. */
    private void cart() {
        plans();
        steps("row category_recycler_view 0", "row meal_type_recycler_view 0", "row cusine_type_recycler_view 0",
                "row number_of_meals_recycler_view 0", "row box_type_recycler_view 0", "tap buy_now_tv");
    }

    /** The first start date offered, the saved office address (Sharq, an area with a delivery charge), the payment method in row N, confirmed. */
    private void pay(int method) {
        // OK on the date picker accepts its preselected date, which then shows as the start date.
        steps("tap subscription_start_date_tv", "tap mdtp_ok");
        // Later date arithmetic uses the day the app actually offered, parsed with US month
        // abbreviations, instead of a day computed by the test.
        start = LocalDate.parse(text("subscription_start_date_tv"), DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.US));
        // The payment rows used by these tests are 0 for KNET, 1 for VISA and 2 for cash. The last
        // step confirms the pay dialog.
        steps("tap select_address_tv", "row recycler_view 1", "row pay_option_recycler_view " + method, "tap pay_tv", "dialog positive");
    }

    private void payCash() {
        cart();
        pay(2);
        // A cash order reaches the result screen only after this wait, as the cash checkout test
        // also shows.
        host.settle(6000);
        idle();
    }

    /** The payer submits the gateway page in the payment screen's web view; the app takes the gateway's answer. */
    private void submitGatewayPage(int ms) {
        steps("web submit");
        // The caller's wait covers the gateway round trip: 11000 for KNET and 8000 for VISA in
        // these tests.
        host.settle(ms);
        idle();
        // The same 6000 wait that cash checkout needs before the result screen opens.
        host.settle(6000);
        idle();
    }

    /** Taps the drawer entry with this text (the drawer is built from the server's menus). */
    private void menu(String label) {
        List<View> all = new ArrayList<>();
        // Searches every view in the current window, so only entries that are already inflated can
        // be found.
        collect(host.current().getWindow().getDecorView(), all);
        for (View v : all) {
            // The first exact text match wins, and the search ends after a single click.
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) {
                v.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + label);
    }

    private static void collect(View v, List<View> all) {
        // Walks depth first, adding each parent before its children.
        all.add(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), all);
    }

    /** The text of CHILD in row N of a list. */
    private String rowText(String list, int n, String child) {
        RecyclerView r = (RecyclerView) host.find(list);
        // Scrolling only records the position. Measuring at 1080 wide and at most 4000 tall, then
        // laying out, makes the list bind the row so its holder exists.
        r.scrollToPosition(n);
        r.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        r.layout(0, 0, r.getMeasuredWidth(), r.getMeasuredHeight());
        // findViewHolderForAdapterPosition returns null for a row that was not laid out, and
        // reading itemView then throws.
        View item = r.findViewHolderForAdapterPosition(n).itemView;
        // The child id is resolved by name in the app's resources, the same way host.find takes
        // view names.
        return ((TextView) item.findViewById(host.current().getResources().getIdentifier(child, "id", host.current().getPackageName()))).getText().toString();
    }

    /** Taps a day on the schedule's month grid (six weeks from the Sunday before the 1st), turning to the next month if needed. */
    private boolean tapDay(LocalDate day) {
        LocalDate first = start.withDayOfMonth(1);
        // The grid of the start's month begins on the Sunday on or before the 1st and holds 42
        // cells (indexes 0 to 41). A day beyond index 41 therefore lies on the next month's grid.
        boolean next = ChronoUnit.DAYS.between(sunday(first), day) > 41;
        if (next) steps("tap next_img");
        // The row index is the number of days from the shown grid's first Sunday. For example, if
        // the 1st is a Wednesday, the grid starts three days earlier and the 10th is row 12.
        steps("row recycler_view " + ChronoUnit.DAYS.between(sunday(next ? first.plusMonths(1) : first), day));
        // Reports whether the month was turned, so a caller can go back with previous_img.
        return next;
    }

    private static LocalDate sunday(LocalDate d) {
        // getValue runs from Monday 1 to Sunday 7, so % 7 gives Sunday 0 and Saturday 6. A
        // Saturday steps back six days and a Sunday stays put.
        return d.minusDays(d.getDayOfWeek().getValue() % 7);
    }

    /** The first delivery day after a plan of this many meals from the start date (Friday and the seeded holidays are off). */
    private LocalDate dayAfterPlan(int meals) {
        LocalDate d = start;
        // Counts delivery days from start inclusive, skipping Fridays and the two fixed holiday
        // days, and returns delivery day number meals+1. So dayAfterPlan(0) is the first delivery
        // day on or after start, and dayAfterPlan(5) is the day after a five-meal plan's last
        // meal.
        for (int n = 0; ; d = d.plusDays(1))
            if (d.getDayOfWeek() != DayOfWeek.FRIDAY && !(d.getMonthValue() == 2 && (d.getDayOfMonth() == 25 || d.getDayOfMonth() == 26)) && ++n > meals) return d;
    }

    /**
     * Buying with nothing chosen is refused. The steel box row then adds its 1.500 KD to the
     * 11.250 KD disposable-box price seen elsewhere, giving 12.750.
     */
    @Test
    public void planChoicesShowThePriceTheMenuPageAndBuyingFillsTheCart() {
        plans();
        steps("tap buy_now_tv");
        assertEquals("Please select your meal details", toast());
        steps("row category_recycler_view 0", "row meal_type_recycler_view 0", "row cusine_type_recycler_view 0",
                "row number_of_meals_recycler_view 0", "row box_type_recycler_view 1");
        assertEquals("A steel tiffin costs 1.500 KD extra", toast());
        assertEquals("12.750 KD", text("discounted_price_tv"));
        // Starts the count from tomorrow, so dayAfterPlan(0) moves it onto the first delivery day.
        start = LocalDate.now().plusDays(1);
        start = dayAfterPlan(0);
        // Validity runs from that day to the fifth delivery day inclusive, hence the +1. Five days
        // in a row give 5, and a Friday inside the span gives 6.
        assertEquals("Valid for " + (ChronoUnit.DAYS.between(start, dayAfterPlan(4)) + 1) + " days", text("valid_label_tv"));
        steps("tap daily_menu_label_tv");
        assertTrue(on(CustomWebpageActivity.class));
        assertEquals("Daily menu", text("title_tv"));
        // Back returns from the menu page to the plan screen with the choices still set, so buying
        // now fills the cart.
        steps("back", "tap buy_now_tv");
        assertTrue(on(MyCartActivity.class));
        assertEquals("Lean Lunch", text("category_tv"));
        assertEquals("1.500 KD", text("tiffin_box_charge_tv"));
        assertEquals("12.750 KD", text("total_payment_tv"));
    }

    @Test
    public void editingFromTheCartRestoresTheChoicesAndKeepsTheOrder() {
        cart();
        // Captured to show that editing updates this same order rather than making a new one.
        String order = text("cart_label_tv");
        steps("tap edit_iv");
        assertTrue(on(SelectMealActivity.class));
        // The edit screen comes back with the earlier choices, so it shows their price.
        assertEquals("11.250 KD", text("discounted_price_tv"));
        // Meal-count row 1 with the disposable box raises the total from 11.250 to 20.700 KD.
        steps("row number_of_meals_recycler_view 1", "row box_type_recycler_view 0", "tap buy_now_tv");
        assertTrue(on(MyCartActivity.class));
        assertEquals(order, text("cart_label_tv"));
        assertEquals("20.700 KD", text("total_payment_tv"));
    }

    @Test
    public void couponsAreListedCheckedAppliedAndRemoved() {
        cart();
        steps("tap promo_add_tv");
        // An empty code is refused before any coupon check.
        assertEquals("Please select a coupon code", toast());
        steps("tap add_promo_code_lbl_tv");
        assertEquals("WELCOME10", rowText("promo_code_recycler_view", 0, "promo_code_tv"));
        steps("type promo_code_etv OLD2019", "tap promo_add_tv");
        assertEquals("This coupon has expired", toast());
        steps("row promo_code_recycler_view 0", "tap promo_add_tv");
        // The coupon takes 10 percent: 1.125 off 11.250 leaves 10.125.
        assertEquals("WELCOME10 applied: you save 1.125 KD", toast());
        assertEquals("10.125 KD", text("total_payment_tv"));
        assertEquals("Coupon code applied", text("add_promo_code_lbl_tv"));
        // Tapping the label while a coupon is applied removes it and restores the full total.
        steps("tap add_promo_code_lbl_tv");
        assertEquals("11.250 KD", text("total_payment_tv"));
        assertEquals("Add promo code", text("add_promo_code_lbl_tv"));
    }

    @Test
    public void cashBoxIsRedeemedAndReverted() {
        cart();
        steps("tap redeem_label_tv");
        // The whole 5.000 KD balance is offered against 11.250, leaving 6.250 to pay.
        assertEquals("- 5.000 KD", text("redeem_amount_tv"));
        assertEquals("6.250 KD", text("billable_amount_tv"));
        steps("tap apply_now_tv");
        assertEquals("6.250 KD", text("total_payment_tv"));
        assertEquals("5.000 KD", text("cash_box_amount_tv"));
        // Tapping redeem again asks to revert, and confirming restores the full total and the
        // label.
        steps("tap redeem_label_tv", "dialog positive");
        assertEquals("11.250 KD", text("total_payment_tv"));
        assertEquals("Redeem now", text("redeem_label_tv"));
    }

    @Test
    public void clearingTheCartGoesBackToANewPlan() {
        cart();
        steps("tap clear_cart_tv", "dialog positive");
        assertEquals("Your cart is cleared", toast());
        assertTrue(on(SelectMealActivity.class));
        // After clearing, the plan screen has no choices again, so buying is refused just as at
        // the start.
        steps("tap buy_now_tv");
        assertEquals("Please select your meal details", toast());
    }

    @Test
    public void checkoutNeedsAnAddressAndAStartDateThenCashShowsTheApprovedOrder() {
        cart();
        // Checkout checks the address before the start date, one toast at a time.
        steps("tap checkout_tv");
        assertEquals("Please select your delivery address", toast());
        steps("tap select_address_tv", "row recycler_view 0");
        assertEquals("Please select your subscription start date", toast());
        steps("tap subscription_start_date_tv", "tap mdtp_ok");
        // Only the prefix is checked, because the date in the toast depends on the day of the run.
        assertTrue(toast().startsWith("Your meals start on "));
        // Row 2 is cash, and the pay button names the chosen method.
        steps("tap checkout_tv", "row pay_option_recycler_view 2");
        assertEquals("Pay by CASH", text("pay_tv"));
        steps("tap pay_tv", "dialog positive");
        assertEquals("Order placed successfully! Pay 11.250 KD in cash on delivery.", toast());
        // The result screen appears only after this wait.
        host.settle(6000);
        idle();
        assertTrue(on(PaymentResultActivity.class));
        assertEquals("Approved", text("status_tv"));
        assertEquals("Cash", text("payment_method_tv"));
        assertEquals("11.250 KD", text("total_price_tv"));
    }

    @Test
    public void startDateAcceptedOnTheSameDayOfAnEarlierMonthIsAskedForAgain() {
        cart();
        steps("tap select_address_tv", "row recycler_view 0", "tap subscription_start_date_tv", "tap mdtp_ok");
        // Months that lack today's day clamp to an earlier day, so the loop keeps going back until
        // a month with the same day of the month is found.
        ZonedDateTime now = ZonedDateTime.now(), accepted = now.minusMonths(1);
        for (int m = 2; accepted.getDayOfMonth() != now.getDayOfMonth(); m++) accepted = now.minusMonths(m);
        // Written straight to the prefs store, as if the date had been accepted that many months
        // ago.
        com.jalratix.shopnow.core.Manager.getInstance().getPrefsStore().setSubscriptionDate(accepted.toInstant().toEpochMilli());
        steps("tap select_address_tv", "back", "tap checkout_tv");
        // A stored date that is now in the past makes checkout ask for a start date again.
        assertEquals("Please select your subscription start date", toast());
    }

    @Test
    public void knetPaymentLeftUnpaidShowsTheFailedPayment() throws Exception {
        cart();
        // Row 0 opens the KNET gateway page.
        pay(0);
        assertTrue(on(PaymentActivity.class));
        submitGatewayPage(11000);
        assertTrue(on(PaymentResultActivity.class));
        assertEquals("Payment Failed", text("status_tv"));
        // With no payment marked paid on the stub, submitting leaves the payment recorded as
        // failed there.
        assertTrue(AppHost.stub("GET", "/__stub/payments").contains("\"State\":\"failed\""));
    }

    @Test
    public void knetPaymentMarkedPaidShowsThePaidResult() throws Exception {
        cart();
        pay(0);
        // Marks the payment paid on the stub before submitting, using the PaymentID that the
        // payment screen received in its intent.
        AppHost.stub("POST", "/__stub/pay?PaymentID=" + host.current().getIntent().getStringExtra("PaymentID"));
        submitGatewayPage(11000);
        assertTrue(on(PaymentResultActivity.class));
        assertEquals("Payment Active", text("status_tv"));
        assertEquals("KNET", text("payment_method_tv"));
        // A paid result carries a transaction id.
        assertFalse(text("payment_trans_id_tv").isEmpty());
    }

    @Test
    public void visaPaymentMarkedPaidShowsThePaidResult() throws Exception {
        cart();
        pay(1);
        assertTrue(on(PaymentActivity.class));
        AppHost.stub("POST", "/__stub/pay?PaymentID=" + host.current().getIntent().getStringExtra("PaymentID"));
        submitGatewayPage(8000);
        assertTrue(on(PaymentResultActivity.class));
        assertEquals("Payment Active", text("status_tv"));
        assertEquals("VISA", text("payment_method_tv"));
    }

    @Test
    public void cancellingAnOnlinePaymentLeavesItUnpaid() {
        cart();
        pay(0);
        // The system back press alone leaves the payment screen in place.
        steps("back");
        assertTrue(on(PaymentActivity.class));
        // Only the screen's own back icon, once confirmed, cancels the payment and returns to the
        // plan screen.
        steps("tap back_icon_img", "dialog positive");
        assertEquals("Your payment was cancelled", toast());
        assertTrue(on(SelectMealActivity.class));
        assertTrue(AppHost.stub("GET", "/__stub/payments").contains("\"State\":\"cancelled\""));
    }

    @Test
    public void historyOpensTheOrderWhichIsCancelledWithARefundToTheCashBox() {
        cart();
        // Redeeming the 5.000 KD cash box first gives the cancellation an amount to refund.
        steps("tap redeem_label_tv", "tap apply_now_tv");
        pay(2);
        host.settle(6000);
        // Back from the result screen leads home, where the drawer is.
        steps("back");
        assertTrue(on(HomeActivity.class));
        menu("Order history");
        assertTrue(on(OrderListingActivity.class));
        // Row 1 of the history list is the order just placed.
        assertEquals("Approved", rowText("recycler_view", 1, "desc_tv"));
        steps("row recycler_view 1");
        // Opening an order makes a request before the result screen shows, hence the wait.
        host.settle(1000);
        idle();
        assertTrue(on(PaymentResultActivity.class));
        assertEquals("5.000 KD", text("cashbox_applied_amount_tv"));
        steps("tap cancel_subscription_tv", "dialog positive");
        // The cancellation summary must end with a line of zero meals at 0.000 KD, then Refund
        // with 5 meals worth 5.000 KD. The message is also passed as the failure text.
        assertTrue(message(), message().endsWith("0 (0.000 KD)\nRefund\n5 (5.000 KD)\n"));
        steps("dialog positive");
        // The refund equals the amount redeemed from the cash box.
        assertEquals("Your subscription is cancelled. 5 unused meals, 5.000 KD refunded to your cash box.", toast());
        assertTrue(on(OrderListingActivity.class));
        assertEquals("Order Cancelled", rowText("recycler_view", 1, "desc_tv"));
    }

    @Test
    public void singleMealTabListsTheSingleMealOrders() {
        plans();
        steps("back");
        menu("Order history");
        steps("tap single_meal_tab_tv");
        // The single-meal tab swaps in a different adapter class. With no single-meal orders, the
        // empty view shows.
        assertEquals(com.jalratix.shopnow.adapter2.OrderListingAdapter.class, ((RecyclerView) host.find("recycler_view")).getAdapter().getClass());
        assertEquals(View.VISIBLE, host.find("empty_view").getVisibility());
    }

    @Test
    public void menuWithoutApprovedSubscriptionsSaysSo() {
        plans();
        steps("back");
        // Subscriptions opens a sub menu. Its schedule entry needs an approved subscription and
        // otherwise stays home with a toast.
        menu("Subscriptions");
        menu("Schedule meals");
        assertEquals("You have no approved subscription", toast());
        assertTrue(on(HomeActivity.class));
    }

    @Test
    public void menuSchedulePicksTheSubscriptionMovesADayThenSetsPreferencesAndCategory() {
        // Leaves an approved cash subscription of five meals starting on start.
        payCash();
        steps("back");
        menu("Subscriptions");
        menu("Schedule meals");
        assertTrue(on(SelectSubscriptionActivity.class));
        steps("row recycler_view 0");
        assertTrue(on(ScheduleMealActivity.class));
        LocalDate free = dayAfterPlan(5);
        // All five dates are already chosen, so tapping the free day is refused. If reaching it
        // turned the month, previous_img goes back to start's month so start can be tapped.
        if (tapDay(free)) steps("tap previous_img");
        assertEquals("You have already selected 5 dates", toast());
        // Untapping the start date leaves four dates, so done is refused until a fifth is chosen.
        tapDay(start);
        steps("tap save_tv", "tap done_tv");
        assertEquals("Please select for 5 days", toast());
        // Choosing the free day moves the untapped meal there.
        tapDay(free);
        steps("tap save_tv", "tap done_tv");
        assertTrue(on(FoodPreferenceActivity.class));
        // The switch asks for confirmation before changing the category, and the toast names the
        // new one.
        steps("tap category_switch", "dialog positive");
        assertEquals("Food category changed to Non Veg", toast());
        steps("rowtap recycler_view 0 item_name_tv", "tap save_tv");
        assertEquals("Your food preferences are saved", message());
        steps("dialog positive");
        assertTrue(on(HomeActivity.class));
    }

    @Test
    public void islandKitchenScheduleNeedsTheExactItemCountPerDay() {
        host = new AppHost().start(KitchenSelectionActivity.class);
        idle();
        // Row 1 picks the other kitchen, whose plan screen is stepped with meal type and meal
        // count only, before and after login.
        steps("row kitchen_recycler_view 1");
        assertTrue(on(HomeActivity.class));
        login();
        steps("row meal_type_recycler_view 0", "row number_of_meals_recycler_view 0", "tap buy_now_tv");
        pay(2);
        host.settle(6000);
        // This kitchen's schedule is a list of days starting at start, not a month grid, so a row
        // index equals the days since start.
        steps("tap action_schedule_tv");
        assertTrue(on(PhilipinesScheduleMealActivity.class));
        assertEquals("Selected!", rowText("recycler_view", 0, "status_tv"));
        steps("row recycler_view 0", "row recycler_view 0", "rowtap recycler_view 0 item_select_status_img", "tap save_tv");
        // Saving is refused while the day's item count is not exactly one.
        assertEquals("Please select 1 item!", toast());
        steps("row recycler_view 0", "tap save_tv");
        // The offset of the sixth delivery day. A Sunday start skips the Friday and gives row 6.
        int free = (int) ChronoUnit.DAYS.between(start, dayAfterPlan(5));
        assertEquals("Available", rowText("recycler_view", free, "status_tv"));
        steps("row recycler_view " + free);
        assertEquals("You have already selected 5 dates", toast());
        // Deselects the fifth delivery day, then selects the free day and its item before saving.
        steps("row recycler_view " + ChronoUnit.DAYS.between(start, dayAfterPlan(4)), "row recycler_view " + free, "rowtap recycler_view " + free + " item_select_status_img",
                "row recycler_view 1", "tap save_tv", "tap done_tv");
        assertTrue(on(FoodPreferenceActivity.class));
    }

    @Test
    public void packageCustomisationSubscribesAnExistingOrder() {
        host = new AppHost().start(OrderCustomizeActivity.class);
        // Opened without a login or prior steps.
        steps("tap subscribe_now_tv");
        // flush returns the host's event log, which must record that the screen closed.
        assertTrue(host.flush().contains("[closed]"));
    }

    @Test
    public void expiredSessionOnTheCartLogsOutAndLeavesThePlanScreens() {
        cart();
        // Resetting the stub server mid-test drops the session, so the next request is answered as
        // expired.
        AppHost.stub("POST", "/__stub/reset");
        steps("type promo_code_etv WELCOME10", "tap promo_add_tv");
        assertEquals("Session expired! Please login again.", toast());
        assertTrue(on(HomeActivity.class));
        // Besides going home, the app must have cleared the stored login.
        assertFalse(com.jalratix.shopnow.core.Manager.getInstance().getPrefsStore().isLoggedIn());
    }
}
