/*
 * Drives the app under Robolectric from the splash screen through the location flows, checking
 * screens, stored preferences and toasts. Each test starts from a reset stub, builds an AppHost,
 * feeds it scripted steps such as taps, list rows, permission answers, GPS fixes and camera moves,
 * and polls with until for the expected screen or text. areaScreen is the shared entry point: it
 * starts the splash and waits for the area list. Geocoding goes through the DeviceGeocoder shadow
 * named in the class configuration.
 */
package com.jalratix.shopnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.v2.LandingDashboardActivity;
import com.jalratix.shopnow.v2.PackageDetailsActivity;
import com.jalratix.shopnow.v2.V2SetCurrentLocationActivity;

import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Start and route, the no-network notice, the area list with GPS, the map pick. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class LocationTest {

    /**
     * Runs before every test, so each one begins against a freshly reset stub and earlier choices
     * cannot leak in.
     */
    @Before
    public void reset() {
        AppHost.stub("POST", "/__stub/reset");
    }

    /** Runs the looper and the requests until done holds (a request may still be on its way when the pool looks idle). */
    private static boolean until(AppHost host, BooleanSupplier done) {
        // Polls at most 60 rounds. Each round settles the host for 200 and parks the test thread
        // for 100 ms so background requests can progress. Across 60 rounds the real-time parking
        // alone adds up to 6 s.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            host.settle(200);
            LockSupport.parkNanos(100_000_000L);
        }
        // The condition is checked once more after the loop, so one met on the last round still
        // counts. false means the time ran out, and the caller's assertTrue then fails.
        return done.getAsBoolean();
    }

    private static boolean shows(AppHost host, String text) {
        // A substring anywhere in the screen text is enough.
        return until(host, () -> host.screen().contains(text));
    }

    private static boolean on(AppHost host, Class<?> screen) {
        // Compares exact classes, so a subclass of the expected screen would not count.
        return until(host, () -> host.current().getClass() == screen);
    }

    private AppHost areaScreen() {
        AppHost host = new AppHost().start(SplashScreenActivity.class);
        // An area name showing means the area list has come back from the server.
        assertTrue(shows(host, "Salmiya"));
        return host;
    }

    @Test
    public void firstStartShowsTheAreaListFromTheServer() {
        AppHost host = areaScreen();
        assertEquals(V2SetCurrentLocationActivity.class, host.current().getClass());
    }

    @Test
    public void backDuringTheSplashOpensNoScreenLater() {
        AppHost host = new AppHost().start(SplashScreenActivity.class);
        Activity splash = host.current();
        // Presses back, then lets 5000 of app time pass. By then the splash must not have queued
        // any activity start.
        host.step("back").settle(5000);
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }

    @Test
    public void chosenAreaIsStoredOpensTheDashboardAndRoutesTheNextStart() {
        // Row 3 of the area list is the one stored as place-salmiya, as the next assertion checks.
        AppHost host = areaScreen().step("row place_list_rcv 3");
        assertTrue(on(host, LandingDashboardActivity.class));
        assertEquals("place-salmiya", Manager.getInstance().getPrefsStore().getPlaceId());
        // The open step starts the app again. With a place stored, it must route straight to the
        // dashboard rather than the area list.
        assertTrue(on(host.step("open"), LandingDashboardActivity.class));
    }

    @Test
    public void gpsFixTicksTheDetectedArea() {
        // Grants the location permission before feeding the fix, so the fix can reach the area
        // list.
        AppHost host = areaScreen().step("allow").step("location 29.3364 48.0712");
        RecyclerView list = (RecyclerView) host.find("place_list_rcv");
        // Reads the visibility of the tick image in adapter row i.
        IntFunction<Integer> tick = i -> list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.select_address_img).getVisibility();
        assertTrue(until(host, () -> tick.apply(3) == View.VISIBLE));
        // The neighbouring row must read INVISIBLE exactly, not GONE, so only row 3 carries the
        // tick.
        assertEquals(View.INVISIBLE, (int) tick.apply(2));
    }

    @Test
    public void draggedMapPointIsCheckedStoredAndOpensTheDashboard() {
        // Permission is denied on the list and granted only after the map opens, so the map screen
        // asks on its own before the camera move.
        AppHost host = areaScreen().step("deny").step("tap open_map_tv").step("allow").step("camera 29.3364 48.0712");
        assertTrue(shows(host, "We deliver to Salmiya"));
        assertTrue(host.screen().contains("Select location"));
        host.step("tap select_result");
        assertTrue(on(host, LandingDashboardActivity.class));
        assertEquals("Salmiya", Manager.getInstance().getPrefsStore().getAreaName());
        // Row 2 is opened next, so at least three items (positions 0 to 2) must have loaded first.
        assertTrue(until(host, () -> ((RecyclerView) host.find("package_rcv")).getAdapter().getItemCount() > 2));
        host.step("row package_rcv 2");
        assertTrue(on(host, PackageDetailsActivity.class));
    }

    @Test
    public void placeSearchMovesTheMapToTheChosenPlace() {
        // Typing the query fills the autocomplete popup, whose row 0 is chosen below.
        AppHost host = areaScreen().step("allow").step("tap open_map_tv").step("type places_autocomplete Marina");
        AutoCompleteTextView search = (AutoCompleteTextView) host.find("places_autocomplete");
        assertTrue(until(host, search::isPopupShowing));
        host.step("row places_autocomplete 0");
        assertTrue(shows(host, "We deliver to Salmiya"));
        // After the pick, the camera latitude must land within 1e-6 of 29.3433.
        assertEquals(29.3433, GoogleMap.last().getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void unservedPointIsReportedAndItsPackagesCannotBeOrdered() {
        // A point the stub does not serve; the result panel shows its geocoded address under the
        // refusal.
        AppHost host = areaScreen().step("allow").step("tap open_map_tv").step("camera 29.3375 47.6581");
        assertTrue(shows(host, "Sorry, we do not deliver here yet"));
        assertTrue(host.screen().contains("Red Palace, Block 3, Jahra"));
        host.step("tap select_result");
        assertTrue(on(host, LandingDashboardActivity.class));
        RecyclerView list = (RecyclerView) host.find("package_rcv");
        assertTrue(until(host, () -> list.getAdapter().getItemCount() > 2));
        // No subscription flag is stored for an unserved point, and tapping package row 2 must
        // leave the dashboard current.
        assertFalse(Manager.getInstance().getPrefsStore().isForSubscription());
        host.step("row package_rcv 2");
        assertEquals(LandingDashboardActivity.class, host.current().getClass());
    }

    @Test
    public void offlineMapShowsTheNetworkNoticeAndTheFailedCheck() {
        // Going offline before opening the map sends the user to the network notice screen
        // instead.
        AppHost host = areaScreen().step("offline").step("allow").step("tap open_map_tv");
        assertEquals(InternetIssueActivity.class, host.current().getClass());
        assertTrue(host.screen().contains("There was a problem with the network"));
        // Back on the map, still offline, a camera move triggers the area check, which fails with
        // a toast.
        host.step("back").step("camera 29.3364 48.0712");
        assertTrue(until(host, () -> "No network connection".equals(ShadowToast.getTextOfLatestToast())));
    }
}
