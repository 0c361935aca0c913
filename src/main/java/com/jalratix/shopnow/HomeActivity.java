/*
 * Runs the home dashboard of a meal ordering app: it shows banners and localized labels, builds a
 * side drawer from cached menu JSON, and sends taps on to other screens. Server calls go through
 * RequestTask, and several success callbacks then re-read JSON cached in Manager's prefs store
 * instead of the response. When the user is logged out or has no saved location, a tap sets a
 * pending flag and opens login or location setup. onActivityResult then resumes the first flag
 * set. Subscription customization loops between a picker and the schedule and food preference
 * screens, tracked by selectionMode and selectedSubscriptionIds.
 */
package com.jalratix.shopnow;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Places;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.singlemeal.SingleMealCorporateActivity;
import com.jalratix.shopnow.singlemeal.SingleMealDashboardActivity;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.FirebaseUtils;
import com.jalratix.shopnow.util.KeyboardUtils;
import com.jalratix.shopnow.util.PermissionUtils;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the shared click listener for the banners, their three text links, the cart and
 * notification icons, the login link and the view-more link. Every other tappable view gets its
 * own anonymous listener in onCreate or while the drawer is built.
 */
public class HomeActivity extends AppCompatActivity
		implements View.OnClickListener
{
	/**
	 * Receives the DASH_BANNER_CLICKS events from onClick and the USER_LANDED_ON event from
	 * onCreate. It is assigned in onCreate before any of these can fire.
	 */
	private FirebaseAnalytics analytics;

	/**
	 * Built by connectLocationClient and replaced on each call to it. It stays null until the
	 * location flow needs a settings check, and onDestroy disconnects it if set.
	 */
	private GoogleApiClient locationClient;

	private TextView choosePlanText, viewMoreText,
			corporateLabel, orderLabel, orderNowText,
			giftMealLabel, freeMealLabel, sendGiftText,
			subscriptionPriceText, subscriptionDetailText,
			walletText, logoutText, loginText, nameText, numberText,
			languageText, menuBackText;

	private ImageView cartIcon, settingsIcon, notificationIcon,
			banner1Image, banner2Image, banner3Image, menuIcon;

	/**
	 * Last count from the dashboard response, set through setNotificationCount. It is also
	 * forwarded to the single meal dashboard as the NotificationCount extra.
	 */
	private int notificationCount = 0;

	private TextView notificationCountText;

	/**
	 * 0 means no customization is running. Submenu item 18 sets 1 (meal schedule) and item 17 sets
	 * 2 (food preference). It picks the picker title and, after a pick, which screen opens. A
	 * cancelled pick resets it to 0.
	 */
	private int selectionMode = 0;

	/**
	 * Each pending flag records a tap made while logged out or without a saved location. The login
	 * (3) and location (4) branches of onActivityResult check the flags in a fixed order and run
	 * only the first one set, so later flags wait for a later result. pendingOrderListing is
	 * cleared inside openOrderListing and pendingCartOpen in fetchDashboard's callback, not by
	 * those branches.
	 */
	private boolean pendingMealSelection = false;
	private boolean pendingApprovedSubscriptions = false;
	private boolean pendingOrderListing = false;
	private boolean pendingAddressListing = false;
	private boolean pendingCartOpen = false;
	private boolean pendingNotifications = false;
	private boolean pendingGiftMeal = false;
	private boolean pendingSendGift = false;
	private boolean pendingLocation = false;
	private boolean pendingOrderHistory = false;
	private boolean pendingCorporateMeal = false;
	private boolean pendingProfileEdit = false;
	/**
	 * Sent to SingleMealDashboardActivity as IsForSMMenu, then reset to false right after the
	 * launch, so each launch defaults to false unless set again.
	 */
	private boolean isSingleMealMenu = false;

	/**
	 * Footer holding the logout action. openSubMenu shows it only for submenu 13, and every
	 * top-level redraw hides it.
	 */
	private RelativeLayout footerLogout;

	/**
	 * Localized text from the login_create_account_text label. While logged out it is shown in the
	 * name view, with the string resource used when this is still empty.
	 */
	private String createAccountText = "";

	/**
	 * Posts the locale, the given menu ID and the kitchen to the page endpoint. On success the
	 * response data, turned into a JSON string, goes to CustomWebpageActivity as the data extra.
	 * Drawer items 15 and 21, submenu items 84 to 87 and the view-more link (26) call it.
	 */
	private void openPage(int pageId) {
		JSONObject params = new JSONObject();
		try {
			params.put("LanguageCode", Manager.getSavedLocale());
			params.put("MenuID", pageId);
			// Manager.kitchenId is sent as KitchenID here, as in every request in this class.
			params.put("KitchenID", Manager.getInstance().kitchenId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The wait message uses the server label once applyLanguageLabels has loaded it, and the
		// string resource until then. The other requests in this class choose it the same way,
		// except logout and fetchFormLabels, which always use the resource.
		AsyncTask<JSONObject, Void, ApiResponse> task = new RequestTask(
				this,
				4001,
				"https://backend.example/whitelabel/api/page/get",
				true,
				false,
				!Manager.getInstance().pleaseWaitLabel.isEmpty() ? Manager.getInstance().pleaseWaitLabel : getString(R.string.please_wait),
				new TaskResultCallback() {
					@Override
					public void onTaskResult(ApiResponse result) {
						if (result.success) {
							Intent i = new Intent(HomeActivity.this, CustomWebpageActivity.class);
							i.putExtra("data", ((JSONObject) result.data).toString());
							startActivity(i);
						} else {
							Toast.makeText(HomeActivity.this, result.message, Toast.LENGTH_SHORT).show();
							// The server no longer accepts this session
							if (result.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
								// Stored preferences are wiped before the activity closes, so the
								// expired login data is not read again on the next launch.
								Manager.getInstance().getPrefsStore().clearAll();
								finish();
							}
						}
					}
				});
		task.execute(params);
	}

	/**
	 * Labels array of the MobileHomeScreen form. It stays empty, or keeps its earlier content,
	 * when that form is missing from the cached labels.
	 */
	private JSONArray languageLabels = new JSONArray();

	/**
	 * Failures of fetchFormLabels counted since the last success. Retries stop once it reaches 2,
	 * and a success resets it to 0.
	 */
	private int retryCount = 0;

	/**
	 * Parses the cached labels master data, an array of forms each holding a FormName and a Labels
	 * array. Each label object has a LabelKey plus one string property per language code, read
	 * here with the saved locale. Common labels go into Manager fields and home labels go straight
	 * into views. Returns at once when nothing is cached. Any label missing the locale property
	 * throws, and the labels after it are not applied.
	 */
	private void applyLanguageLabels() {
		if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty()) {
			return;
		}

		try {
			JSONArray jsonArray = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());
			// Starts empty so that, with no MobileCommonScreen form, the copy loop below runs zero
			// times and the Manager fields keep their values.
			JSONArray commonArray = new JSONArray();

			// The break keeps only the first form with a matching name.
			for (int index = 0; index < jsonArray.length(); index++) {
				if (jsonArray.getJSONObject(index).getString("FormName").equals("MobileCommonScreen")) {
					commonArray = jsonArray.getJSONObject(index).getJSONArray("Labels");
					break;
				}
			}

			// Each key is copied into a fixed Manager field that other code reads as the localized
			// text. Readers fall back to a string resource when the field is empty, e.g.
			// pleaseWaitLabel for please_wait and noApprovedSubscriptionLabel for no_approved_subscription_txt.
			for (int index = 0; index < commonArray.length(); index++) {
				JSONObject jsonObject = commonArray.getJSONObject(index);
				String languageCode = Manager.getSavedLocale();

				if (jsonObject.getString("LabelKey").equals("done"))
					Manager.getInstance().doneLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("yes"))
					Manager.getInstance().yesLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("no"))
					Manager.getInstance().noLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("please_wait"))
					Manager.getInstance().pleaseWaitLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("back"))
					Manager.getInstance().backLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("ok"))
					Manager.getInstance().okLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("cancel"))
					Manager.getInstance().cancelLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("save"))
					Manager.getInstance().saveLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("work_in_progress"))
					Manager.getInstance().workInProgressLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("navigation_drawer_open"))
					Manager.getInstance().drawerOpenLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("navigation_drawer_close"))
					Manager.getInstance().drawerCloseLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("no_nw_connection"))
					Manager.getInstance().noNetworkLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("logout")) {
					Manager.getInstance().logoutLabel = jsonObject.getString(languageCode);
					// Logout and login labels are also written to the drawer views right away,
					// because those views already exist when this runs from onCreate.
					logoutText.setText(Manager.getInstance().logoutLabel);
				}

				if (jsonObject.getString("LabelKey").equals("login")) {
					Manager.getInstance().loginLabel = jsonObject.getString(languageCode);

					loginText.setText(Manager.getInstance().loginLabel);
				}

				if (jsonObject.getString("LabelKey").equals("setup"))
					Manager.getInstance().setupLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("Knet"))
					Manager.getInstance().knetLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("payment_in_progress"))
					Manager.getInstance().paymentInProgressLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("try_again"))
					Manager.getInstance().tryAgainLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("transaction_cancel"))
					Manager.getInstance().transactionCancelLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("card_name"))
					Manager.getInstance().cardNameLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("transaction_failed"))
					Manager.getInstance().transactionFailedLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("order_no"))
					Manager.getInstance().orderNoLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("payment_failed"))
					Manager.getInstance().paymentFailedLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("need_help"))
					Manager.getInstance().needHelpLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("paymet_success"))
					Manager.getInstance().paymentSuccessLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("payment"))
					Manager.getInstance().paymentLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("payment_finilizing"))
					Manager.getInstance().paymentFinalizingLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("select_subscription_txt"))
					Manager.getInstance().selectSubscriptionLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("no_approved_subscription_txt"))
					Manager.getInstance().noApprovedSubscriptionLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("payment_cancel_prompt_message"))
					Manager.getInstance().paymentCancelPromptLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("new_version_available"))
					Manager.getInstance().newVersionAvailableLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("download_now"))
					Manager.getInstance().downloadNowLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("customize_schedule_title_text"))
					Manager.getInstance().customizeScheduleTitleLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("customize_food_preference_title_text"))
					Manager.getInstance().customizeFoodPreferenceTitleLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("i_have_cashbox_balance"))
					Manager.getInstance().haveCashBoxBalanceLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("redeem_now"))
					Manager.getInstance().redeemNowLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("revert_cashbox_amount"))
					Manager.getInstance().revertCashBoxAmountLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("redeemed"))
					Manager.getInstance().redeemedLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("cashbox_applied"))
					Manager.getInstance().cashBoxAppliedLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("cashbox_history"))
					Manager.getInstance().cashBoxHistoryLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("cash_box_redeem_clear_alert_message"))
					Manager.getInstance().cashBoxRedeemClearAlertLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("no_transaction_found"))
					Manager.getInstance().noTransactionFoundLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("show_history"))
					Manager.getInstance().showHistoryLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("wallet"))
					Manager.getInstance().walletLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("select_kitchen"))
					Manager.getInstance().selectKitchenLabel = jsonObject.getString(languageCode);

				if (jsonObject.getString("LabelKey").equals("CHOOSE_KITCHEN"))
					Manager.getInstance().chooseKitchenLabel = jsonObject.getString(languageCode);
			}

			// Same first-match search for the home screen form. If the form is absent,
			// languageLabels keeps its previous array.
			for (int index = 0; index < jsonArray.length(); index++) {
				if (jsonArray.getJSONObject(index).getString("FormName").equals("MobileHomeScreen")) {
					languageLabels = jsonArray.getJSONObject(index).getJSONArray("Labels");
					break;
				}
			}

			DebugLogger.log(HomeActivity.class.getSimpleName(), "mThisScreenLanguageArray : " + languageLabels.toString());

			// Each key found sets the text of one home view. login_create_account_text is only
			// stored, for loadMenuDrawer and openSubMenu to show later.
			for (int index = 0; index < languageLabels.length(); index++) {
				JSONObject jsonObject = languageLabels.getJSONObject(index);
				String languageCode = Manager.getSavedLocale();

				if (jsonObject.getString("LabelKey").equals("our_subscription_starting_at")) {
					String label = jsonObject.getString(languageCode);
					subscriptionPriceText.setText(label);
				}

				if (jsonObject.getString("LabelKey").equals("_100_meal")) {
					String label = jsonObject.getString(languageCode);
					subscriptionDetailText.setText(label);
				}

				if (jsonObject.getString("LabelKey").equals("choose_your_plan")) {
					String label = jsonObject.getString(languageCode);
					choosePlanText.setText(label);
				}

				if (jsonObject.getString("LabelKey").equals("view_more_details")) {
					String label = jsonObject.getString(languageCode);
					viewMoreText.setText(label);
				}

				if (jsonObject.getString("LabelKey").equals("corporate")) {
					String label = jsonObject.getString(languageCode);
					corporateLabel.setText(label);
				}

				if (jsonObject.getString("LabelKey").equals("orders")) {
					String label = jsonObject.getString(languageCode);
					orderLabel.setText(label);
				}

				if (jsonObject.getString("LabelKey").equals("order_now")) {
					String label = jsonObject.getString(languageCode);
					orderNowText.setText(label);
				}

				if (jsonObject.getString("LabelKey").equals("gift_a_meal_text")) {
					String label = jsonObject.getString(languageCode);
					giftMealLabel.setText(label);
				}

				if (jsonObject.getString("LabelKey").equals("amp_get_a_meal_free")) {
					String label = jsonObject.getString(languageCode);
					freeMealLabel.setText(label);
				}

				if (jsonObject.getString("LabelKey").equals("send_gift")) {
					String label = jsonObject.getString(languageCode);
					sendGiftText.setText(label);
				}

				if (jsonObject.getString("LabelKey").equals("login_create_account_text"))
					createAccountText = jsonObject.getString(languageCode);
			}
		} catch (JSONException e) {
			// Labels handled before the failing entry stay applied, and the rest keep their
			// earlier text.
			e.printStackTrace();
		}
	}

	// Menu data and items

	private LinearLayout menuContainer, sectionLayout;

	/**
	 * Holds the current update prompt, so a prompt still showing is dismissed before
	 * applyDashboardData shows a new one and two never stack.
	 */
	private Dialog updateDialog;

	/**
	 * Status of the pending subscription from the cached dashboard, 0 when there is none.
	 * openMealSelection sends statuses 1, 3 and 4 to the cart.
	 */
	private int subscriptionStatusId = 0;

	/**
	 * Pending subscription detail ID from the dashboard, 0 when none. It is passed as the initial
	 * pick when the approved subscriptions open.
	 */
	private int selectedSubscriptionId = 0;

	/**
	 * Shared by the banners and every drawer icon. Images are cached in memory and on disk, so
	 * redrawing the menu does not download icons again.
	 */
	private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.build();

	/**
	 * Set while a dashboard request is in flight, so repeated onResume calls don't start
	 * overlapping requests. The callback clears it on success and on failure.
	 */
	private boolean isFetchingHome = false;

	/**
	 * These four fields hold a submenu tap made while logged out. openSubMenu fills them and then
	 * clears them when it proceeds, and the login and location results replay them.
	 */
	private boolean pendingLoginAction = false;

	private int pendingKitchenIdAction = 0;

	private String pendingMenuTitleAction = "";

	private JSONArray pendingMenuItemsAction = new JSONArray();

	/**
	 * True while the drawer shows a submenu. refreshMenu's callback then skips the redraw, so a
	 * background reload does not swap the open submenu back to the top menu.
	 */
	private boolean inSubMenu = false;

	/**
	 * Asks for permissions only when neither fine nor coarse location is granted; the answer comes
	 * back in onRequestPermissionsResult with code 100. If either one is already held, the
	 * location flow starts at once.
	 */
	private void requestLocationPermission() {
		if (
				ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
				) {
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION,
			}, 100);
		} else {
			startLocationFlow();
		}
	}

	/**
	 * True only when the device lists a GPS provider at all, whether or not it is switched on. A
	 * null location service or provider list counts as no GPS.
	 */
	private boolean isGpsProviderAvailable(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (manager == null) return false;

		List<String> providers = manager.getAllProviders();

		if (providers == null) return false;

		return providers.contains(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Example: a device with GPS switched off goes to connectLocationClient for a settings check.
	 * A device with GPS on, or with no GPS provider, opens the single meal dashboard directly.
	 */
	private void startLocationFlow() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (!isNetworkEnabled && isGpsProviderAvailable(this)) {
			connectLocationClient();
		} else {
			openSingleMealDashboard();
		}
	}

	/**
	 * Closes the start drawer only when it is open, so callers can use it whether or not the
	 * drawer is showing.
	 */
	private void closeDrawer() {
		DrawerLayout drawer = findViewById(R.id.drawer_layout);

		if (drawer.isDrawerOpen(GravityCompat.START))
			drawer.closeDrawer(GravityCompat.START);
	}

	/**
	 * Connects a Play services client and checks the settings for a high-accuracy request (30 s
	 * interval, 5 s fastest). The request is used only for that check; no updates are requested
	 * here. Success, SETTINGS_CHANGE_UNAVAILABLE and any other code open the single meal
	 * dashboard. RESOLUTION_REQUIRED shows the system enable-location dialog with code 199, and
	 * onActivityResult opens the dashboard after it whatever the user chose.
	 */
	private void connectLocationClient() {
		// A client left from an earlier run is disconnected and built again.
		if (locationClient != null) {
			locationClient.disconnect();
			locationClient = null;
		}

		if (locationClient == null) {
			GoogleApiClient.Builder pendingClientBuilder = new GoogleApiClient.Builder(this)
					.addApi(LocationServices.API);

			pendingClientBuilder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
				@Override
				public void onConnected(Bundle bundle) {
				}

				@Override
				public void onConnectionSuspended(int i) {
					// A suspended connection is started again on the same client.
					locationClient.connect();
				}
			});

			pendingClientBuilder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
				@Override
				public void onConnectionFailed(ConnectionResult connectionResult) {
					Log.d("Location error", "Location error " + connectionResult.getErrorCode());
				}
			});

			locationClient = pendingClientBuilder.build();
			locationClient.connect();

			LocationRequest locationRequest = LocationRequest.create()
					.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
					.setInterval(30 * 1000)
					.setFastestInterval(5 * 1000);

			LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

			// Asks Play services to always show its enable-location dialog when a resolution is
			// needed.
			builder.setAlwaysShow(true);

			LocationSettingsRequest locationSettingsRequest = builder.build();

			LocationServices.SettingsApi.checkLocationSettings(locationClient, locationSettingsRequest).setResultCallback(new ResultCallback<LocationSettingsResult>() {
				@Override
				public void onResult(LocationSettingsResult result) {
					Status status = result.getStatus();
					int statusCode = status.getStatusCode();

					switch (statusCode) {
						case LocationSettingsStatusCodes.SUCCESS:
							openSingleMealDashboard();
							break;
						case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
							try {
								// If the dialog cannot be started, the exception is dropped and no
								// screen opens; the user stays on home.
								status.startResolutionForResult(HomeActivity.this, 199);
							} catch (IntentSender.SendIntentException e) { }
							break;
						case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
						default:
							openSingleMealDashboard();
							break;
					}
				}
			});
		}
	}

	private boolean isDrawerOpen() {
		DrawerLayout drawer = findViewById(R.id.drawer_layout);

		return drawer.isDrawerOpen(GravityCompat.START);
	}

	/**
	 * Result code 11 makes onActivityResult close the drawer and recreate this activity, so all
	 * views and data load again.
	 */
	private void openKitchenSelection() {
		Intent i = new Intent();
		i.setClass(HomeActivity.this, KitchenSelectionActivity.class);
		i.putExtra("INTENT_FROM", 7000);
		startActivityForResult(i, 11);
	}

	/**
	 * Last list from the approved subscriptions endpoint. openSubscriptionSelection reuses it, and
	 * writes SelectedOnce flags into its objects, for later picks in the same round.
	 */
	private JSONArray subscriptions = new JSONArray();

	/**
	 * Subscription IDs already picked in the current customization round. It is cleared when the
	 * approved list is fetched, grows with each pick result (23), and decides which entries are
	 * marked SelectedOnce.
	 */
	private List<Integer> selectedSubscriptionIds = new ArrayList<>();

	/**
	 * Fetches the approved subscriptions for the current kitchen and opens the picker (code 23).
	 * An empty list only shows a toast, and the selectionMode set by the caller stays as it is.
	 */
	private void openApprovedSubscriptions() {
		JSONObject params = new JSONObject();
		try {
			params.put("LanguageCode", Manager.getSavedLocale());
			params.put("KitchenID", Manager.getInstance().kitchenId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AsyncTask<JSONObject, Void, ApiResponse> task = new RequestTask(
				this,
				4001,
				"https://backend.example/whitelabel/api/dashboard/getapprovedsubscriptions",
				true,
				false,
				!Manager.getInstance().pleaseWaitLabel.isEmpty() ? Manager.getInstance().pleaseWaitLabel : getString(R.string.please_wait),
				new TaskResultCallback() {
					@Override
					public void onTaskResult(ApiResponse result) {
						if (result.success) {
							try {
								// Clearing first starts a new round, so subscriptions picked in an
								// earlier round show as not selected.
								selectedSubscriptionIds.clear();

								subscriptions = ((JSONObject) result.data).getJSONArray("Subscriptions");

								if (subscriptions.length() == 0) {
									Toast.makeText(
											HomeActivity.this,
											!Manager.getInstance().noApprovedSubscriptionLabel.isEmpty() ? Manager.getInstance().noApprovedSubscriptionLabel : getString(R.string.no_approved_subscription_txt),
											Toast.LENGTH_SHORT
											).show();
								} else {
									Intent i = new Intent(HomeActivity.this, SelectSubscriptionActivity.class);
									i.putExtra("SUBSCRIPTION_LIST", subscriptions.toString());
									// The first pick defaults to the pending subscription from the
									// dashboard, or 0 when there is none.
									i.putExtra("SELECTED_SUBSCRIPTION_ID", selectedSubscriptionId);
									// selectionMode 1 takes the schedule title. Any other value,
									// in practice 2, takes the food preference title. Each prefers
									// the server label over the resource string.
									i.putExtra("Title", selectionMode == 1 ? (!Manager.getInstance().customizeScheduleTitleLabel.isEmpty() ? Manager.getInstance().customizeScheduleTitleLabel : getString(R.string.customize_schedule_title_text)) : (!Manager.getInstance().customizeFoodPreferenceTitleLabel.isEmpty() ? Manager.getInstance().customizeFoodPreferenceTitleLabel : getString(R.string.customize_food_preference_title_text)));

									startActivityForResult(i, 23);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							// Only an expired session acts here; other errors fail without a
							// message.
							if (result.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
								Manager.getInstance().getPrefsStore().clearAll();
								Toast.makeText(HomeActivity.this, result.message, Toast.LENGTH_LONG).show();
								finish();
							}
						}
					}
				});
		task.execute(params);
	}

	/**
	 * Example: a count of 3 shows the badge with "3". A count of 0 or below hides the badge.
	 */
	private void setNotificationCount(int count) {
		notificationCount = count;

		if (notificationCount > 0) {
			notificationCountText.setVisibility(View.VISIBLE);
			notificationCountText.setText((notificationCount + ""));
		} else {
			notificationCountText.setVisibility(View.GONE);
		}
	}

	/**
	 * When a cached menu exists it is drawn at once, then the menu details request runs. On
	 * success the drawer is drawn again from the cache unless a submenu is open.
	 * loadMenuDrawer(false) itself also skips the redraw while the drawer is open.
	 */
	private void refreshMenu() {
		if (!Manager.getInstance().getPrefsStore().getDashboardMenuCache().isEmpty()) {
			loadMenuDrawer(false);
		}

		JSONObject params = new JSONObject();
		try {
			params.put("LanguageCode", Manager.getSavedLocale());
			params.put("KitchenID", Manager.getInstance().kitchenId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AsyncTask<JSONObject, Void, ApiResponse> task = new RequestTask(
				this,
				4011,
				"https://backend.example/whitelabel/api/menu/details",
				false,
				false,
				!Manager.getInstance().pleaseWaitLabel.isEmpty() ? Manager.getInstance().pleaseWaitLabel : getString(R.string.please_wait),
				new TaskResultCallback() {
					@Override
					public void onTaskResult(ApiResponse result) {
						if (result.success && !inSubMenu) {
							loadMenuDrawer(false);
						}
					}
				});
		task.execute(params);
	}

	/**
	 * Reads the cached dashboard JSON and does three things: an update prompt, the pending
	 * subscription state, and the banner images. An empty cache changes nothing. A JSON error
	 * stops the remaining steps and leaves their earlier state.
	 */
	private void applyDashboardData() {
		if (!Manager.getInstance().getPrefsStore().getDashboardScreenCache().isEmpty()) {
			try {
				JSONObject jsonObject = new JSONObject(Manager.getInstance().getPrefsStore().getDashboardScreenCache());

				DebugLogger.log("TAG", "jsonObject : " + jsonObject.toString());

				// The prompt is considered only when the server flag IsAndroidAppVersion is true
				// and an AppVersions array is present.
				if (jsonObject.has("AppVersions") && jsonObject.getBoolean("IsAndroidAppVersion")) {
					JSONArray appVersionArr = jsonObject.getJSONArray("AppVersions");

					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					final int versionCode = pInfo.versionCode;
					final String versionName = pInfo.versionName;

					DebugLogger.log("TAG", "versionName : " + versionName);
					DebugLogger.log("TAG", "versionNumber : " + versionCode);

					String latestAppVersion;

					for (int index = 0; index < appVersionArr.length(); index++) {
						if (appVersionArr.getJSONObject(index).getString("OS").equalsIgnoreCase("Android")) {
							latestAppVersion = appVersionArr.getJSONObject(index).getString("Version");

							if (latestAppVersion == null) return;

							// Example: a server version "3" becomes "3.0", so it can match an
							// installed versionName "3.0".
							if (latestAppVersion.length() == 1) latestAppVersion += ".0";

							DebugLogger.log("TAG", "latestAppVersion : " + latestAppVersion);

							// This is an exact string comparison, so the prompt shows for any
							// difference, older or newer. Example: server "3.1" against installed
							// "3.0" prompts, while "3.0" against "3.0" does not.
							if (!latestAppVersion.equals(versionName)) {
								if (updateDialog != null && updateDialog.isShowing()) {
									updateDialog.dismiss();
								}

								updateDialog = new Dialog(this);

								AlertDialog.Builder builder = new AlertDialog.Builder(this);
								// Not cancelable, so back or an outside tap cannot dismiss it;
								// only the download button closes it and opens this package's
								// store page.
								builder.setCancelable(false);
								builder.setMessage((!Manager.getInstance().newVersionAvailableLabel.isEmpty() ? Manager.getInstance().newVersionAvailableLabel : getString(R.string.new_version_available)) + "( " + latestAppVersion + " )");

								builder.setPositiveButton((!Manager.getInstance().downloadNowLabel.isEmpty() ? Manager.getInstance().downloadNowLabel : getString(R.string.download_now)), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();

										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + pInfo.packageName));

										startActivity(intent);
									}
								});

								updateDialog = builder.create();
								updateDialog.show();
							}

							// Only the first entry whose OS is Android is checked.
							break;
						}
					}
				}

				// A JSON null PendingSubscription reads back as the string "null", which falls to
				// the reset branch.
				if (jsonObject.has("PendingSubscription") && !jsonObject.getString("PendingSubscription").equalsIgnoreCase("null")) {
					selectedSubscriptionId = jsonObject.getJSONObject("PendingSubscription").getInt("SubscriptionDetailID");
					subscriptionStatusId = jsonObject.getJSONObject("PendingSubscription").getInt("SubscriptionStatusID");

					// Manager.subscriptionDetailId holds the pending subscription ID. openCart treats 0 as
					// an empty cart.
					Manager.getInstance().subscriptionDetailId = selectedSubscriptionId;
				} else {
					selectedSubscriptionId = 0;
					subscriptionStatusId = 0;
				}

				// Images go to the three banners by position. Entries past the third are ignored,
				// and with fewer entries the remaining banners keep their earlier images.
				if (jsonObject.has("NewImages")) {
					JSONArray dashBoardImages = jsonObject.getJSONArray("NewImages");

					for (int index = 0; index < dashBoardImages.length(); index++) {
						if (index == 0) {
							ImageLoader.getInstance().displayImage(dashBoardImages.getJSONObject(index).getString("ImageURL"), banner1Image, imageOptions);
						} else if (index == 1) {
							ImageLoader.getInstance().displayImage(dashBoardImages.getJSONObject(index).getString("ImageURL"), banner2Image, imageOptions);
						} else if (index == 2) {
							ImageLoader.getInstance().displayImage(dashBoardImages.getJSONObject(index).getString("ImageURL"), banner3Image, imageOptions);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends the FCM token as DeviceID when logged in, and the literal "NULL" otherwise, together
	 * with the kitchen, the OS name and the installed version name. The success callback updates
	 * the badge and re-applies the cached dashboard. Both outcomes then clear the busy flag and
	 * refresh the menu.
	 */
	private void fetchDashboard() {
		if (isFetchingHome) {
			return;
		}

		isFetchingHome = true;

		JSONObject params = new JSONObject();
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			final int versionCode = pInfo.versionCode;
			final String versionName = pInfo.versionName;

			params.put("DeviceID", Manager.getInstance().getPrefsStore().isLoggedIn() ? Manager.getInstance().fcmToken : "NULL");
			params.put("KitchenID", Manager.getInstance().kitchenId);
			params.put("AppOS", "Android");
			params.put("AppVersion", versionName);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		AsyncTask<JSONObject, Void, ApiResponse> task = new RequestTask(
				this,
				4003,
				"https://backend.example/whitelabel/api/dashboard/getall",
				false,
				false,
				!Manager.getInstance().pleaseWaitLabel.isEmpty() ? Manager.getInstance().pleaseWaitLabel : getString(R.string.please_wait),
				new TaskResultCallback() {
					@Override
					public void onTaskResult(ApiResponse result) {
						if (result.success) {
							try {
								// If NotificationCount is missing, the exception also skips
								// applyDashboardData, so the cached dashboard is not re-applied on
								// this pass.
								setNotificationCount(((JSONObject) result.data).getInt("NotificationCount"));

								applyDashboardData();
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// A pending cart request is cleared before the cart icon tap is
							// replayed through onClick, so the replay happens once.
							if (pendingCartOpen) {
								pendingCartOpen = false;

								cartIcon.performClick();
							}
						} else {
							if (result.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
								Manager.getInstance().getPrefsStore().clearAll();
								Toast.makeText(HomeActivity.this, result.message, Toast.LENGTH_LONG).show();
								finish();
							}
						}

						// Cleared in both outcomes before the menu refresh, so the next onResume
						// can fetch again.
						isFetchingHome = false;

						refreshMenu();
					}
				});
		task.execute(params);
	}

	/**
	 * Requests the form labels with an empty body. On success it applies the labels and refreshes
	 * the menu. On failure it calls itself again while retryCount is below 2.
	 */
	private void fetchFormLabels() {
		RequestTask task = new RequestTask(
				this,
				4004,
				"https://backend.example/whitelabel/api/FormLabels",
				true,
				false,
				getString(R.string.please_wait),
				new TaskResultCallback() {
					@Override
					public void onTaskResult(ApiResponse result) {
						if (result.success) {
							retryCount = 0;
							applyLanguageLabels();

							refreshMenu();
						} else {
							// Trace: first failure at 0 retries and makes it 1, the second retries
							// and makes it 2, and a third failure stops. That is at most three
							// requests in a row.
							if (retryCount < 2) {
								retryCount += 1;
								fetchFormLabels();
							}
						}
					}
				});
		task.execute(new JSONObject());
	}

	/**
	 * Login returns under code 3, where onActivityResult resumes any pending action.
	 */
	private void openLogin() {
		startActivityForResult(new Intent(HomeActivity.this, LoginActivity.class), 3);
	}

	/**
	 * Posts a logout request. On success it redraws the drawer in the logged-out state, clears
	 * stored data, reloads the labels and recreates the screen. Failures only show the server
	 * message.
	 */
	private void logout() {
		JSONObject params = new JSONObject();
		try {
			params.put("LanguageCode", Manager.getSavedLocale());
			params.put("KitchenID", Manager.getInstance().kitchenId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AsyncTask<JSONObject, Void, ApiResponse> task = new RequestTask(
				this,
				4001,
				"https://backend.example/whitelabel/api/user/logout",
				true,
				false,
				getString(R.string.please_wait),
				new TaskResultCallback() {
					@Override
					public void onTaskResult(ApiResponse result) {
						if (result.success) {
							Toast.makeText(HomeActivity.this, R.string.logout_success, Toast.LENGTH_SHORT).show();

							// Login status goes false before the redraw, so loadMenuDrawer(true)
							// shows the login link and hides logout. The redraw runs before
							// clearAll because it still needs the cached menu JSON.
							Manager.getInstance().getPrefsStore().setLoginStatus(false);

							loadMenuDrawer(true);
							Manager.getInstance().getPrefsStore().clearAll();
							Manager.getInstance().logoutUser();

							// Labels are fetched again because clearAll removed the stored data
							// they are read from.
							fetchFormLabels();

							closeDrawer();

							// recreate rebuilds the activity. The visibility changes below act on
							// the views of this instance.
							recreate();

							if (Manager.getInstance().getPrefsStore().isLoggedIn()) {
								findViewById(R.id.sep_1_4_view).setVisibility(View.VISIBLE);
								walletText.setVisibility(View.VISIBLE);
							} else {
								findViewById(R.id.sep_1_4_view).setVisibility(View.GONE);
								walletText.setVisibility(View.GONE);
							}
						} else {
							Toast.makeText(HomeActivity.this, result.message, Toast.LENGTH_SHORT).show();
						}
					}
				});
		task.execute(params);
	}

	/**
	 * Cart results come back under code 6. There, 10004 opens the order listing, 10003 restarts
	 * meal selection, and the dashboard is fetched again either way.
	 */
	private void openCart() {
		// Manager.subscriptionDetailId is the pending subscription ID set by applyDashboardData. 0 means
		// there is nothing to resume.
		if (Manager.getInstance().subscriptionDetailId != 0) {
			Intent i = new Intent(this, MyCartActivity.class);
			i.putExtra("SavedSubscriptionId", Manager.getInstance().subscriptionDetailId);

			startActivityForResult(i, 6);
		} else {
			Toast.makeText(HomeActivity.this, R.string.no_cart_item_txt, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Clears its own pending flag because the login and location branches in onActivityResult call
	 * this without clearing it.
	 */
	private void openOrderListing() {
		pendingOrderListing = false;

		Intent i = new Intent(this, OrderListingActivity.class);
		startActivityForResult(i, 15);
	}

	/**
	 * Opens the same listing screen with an extra INTENT_FROM value, under the same code 15.
	 * onActivityResult has no branch for 15, so returning only refreshes the wallet visibility.
	 */
	private void openOrderHistory() {
		Intent i = new Intent(this, OrderListingActivity.class);
		i.putExtra("INTENT_FROM", 1208);
		startActivityForResult(i, 15);
	}

	/**
	 * Code 20 is shared with openCorporateSingleMeal and openSingleMealDashboard. onActivityResult
	 * has no branch for it, so returning from any of them only refreshes the wallet visibility.
	 */
	private void openCorporateOrder() {
		Intent i = new Intent(this, CorporateOrderActivity.class);
		startActivityForResult(i, 20);
	}

	private void openGiftMeal() {
		Intent i = new Intent(this, GiftMealActivity.class);
		startActivityForResult(i, 21);
	}

	private void openCorporateSingleMeal() {
		Intent i = new Intent(this, SingleMealCorporateActivity.class);
		i.putExtra("INTENT_FROM", 1208);
		startActivityForResult(i, 20);
	}

	/**
	 * The flag is reset after the launch, so a later launch is not in menu mode unless something
	 * sets it again.
	 */
	private void openSingleMealDashboard() {
		Intent i = new Intent(this, SingleMealDashboardActivity.class);
		i.putExtra("IsForSMMenu", isSingleMealMenu);
		i.putExtra("NotificationCount", notificationCount);
		startActivityForResult(i, 20);

		isSingleMealMenu = false;
	}

	private void openNotifications() {
		Intent i = new Intent(this, NotificationListingActivity.class);
		startActivityForResult(i, 17);
	}

	/**
	 * Rebuilds the subscription list with a SelectedOnce mark for each entry and preselects the
	 * first entry not yet picked. Example: IDs 10, 11 and 12 with 10 already picked preselects 11
	 * and marks only 10 as SelectedOnce. When every entry has been picked, or the list is empty,
	 * no screen opens and the round ends.
	 */
	private void openSubscriptionSelection() {
		int preSelectedSubscriptionIndex = 0;
		boolean indexUpdated = false;

		JSONArray subscriptionsArray = new JSONArray();

		try {
			for (int index = 0; index < subscriptions.length(); index++) {
				JSONObject jsonObject = subscriptions.getJSONObject(index);

				// The first ID is only a default; the first entry not yet picked replaces it
				// below.
				if (index == 0) {
					preSelectedSubscriptionIndex = jsonObject.getInt("SubscriptionDetailID");
				}

				// Pre-select the first subscription not yet customized
				if (!selectedSubscriptionIds.contains(jsonObject.getInt("SubscriptionDetailID"))) {
					if (!indexUpdated) {
						indexUpdated = true;
						preSelectedSubscriptionIndex = jsonObject.getInt("SubscriptionDetailID");
					}

					// put writes the flag into the objects held in subscriptions, so the marks
					// stay in that list for later calls.
					jsonObject.put("SelectedOnce", false);
				} else {
					jsonObject.put("SelectedOnce", true);
				}

				subscriptionsArray.put(jsonObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (indexUpdated) {
			Intent i = new Intent(HomeActivity.this, SelectSubscriptionActivity.class);
			i.putExtra("SUBSCRIPTION_LIST", subscriptionsArray.toString());
			i.putExtra("SELECTED_SUBSCRIPTION_ID", preSelectedSubscriptionIndex);
			i.putExtra("Title", selectionMode == 1 ? (!Manager.getInstance().customizeScheduleTitleLabel.isEmpty() ? Manager.getInstance().customizeScheduleTitleLabel : getString(R.string.customize_schedule_title_text)) : (!Manager.getInstance().customizeFoodPreferenceTitleLabel.isEmpty() ? Manager.getInstance().customizeFoodPreferenceTitleLabel : getString(R.string.customize_food_preference_title_text)));

			startActivityForResult(i, 23);
		}
	}

	/**
	 * Any other status, 0 included, opens SelectMealActivity under code 5, whose results 10004 and
	 * 10003 are handled in onActivityResult.
	 */
	private void openMealSelection() {
		// These subscription statuses continue in the cart
		if (subscriptionStatusId == 1 || subscriptionStatusId == 3 || subscriptionStatusId == 4) {
			openCart();
		} else {
			startActivityForResult(new Intent(HomeActivity.this, SelectMealActivity.class), 5);
		}
	}

	/**
	 * Kitchen 2 uses PhilipinesScheduleMealActivity and every other kitchen uses
	 * ScheduleMealActivity. Both get the same extras and return under code 13, where OK continues
	 * to food preference and 10004 goes back to the picker.
	 */
	private void openScheduleMeal(int kitchenId, int subscriptionId, int orderNumber) {
		if (kitchenId == 2) {
			Intent i = new Intent(HomeActivity.this, PhilipinesScheduleMealActivity.class);
			i.putExtra("SubscriptionDetailID", subscriptionId);
			i.putExtra("OrderNumber", orderNumber);
			i.putExtra("KitchenID", kitchenId);
			startActivityForResult(i, 13);
		} else {
			Intent i = new Intent(HomeActivity.this, ScheduleMealActivity.class);
			i.putExtra("SubscriptionDetailID", subscriptionId);
			i.putExtra("OrderNumber", orderNumber);
			i.putExtra("KitchenID", kitchenId);
			startActivityForResult(i, 13);
		}
	}

	/**
	 * Returns under code 12. Every result there, even a cancel, opens the picker again for the
	 * next subscription.
	 */
	private void openFoodPreference(int kitchenId, int subscriptionId, int orderNumber) {
		Intent i = new Intent(HomeActivity.this, FoodPreferenceActivity.class);
		i.putExtra("SubscriptionDetailID", subscriptionId);
		i.putExtra("OrderNumber", orderNumber);
		i.putExtra("KitchenID", kitchenId);
		startActivityForResult(i, 12);
	}

	/**
	 * Every result first refreshes the wallet row, because the started screen may have changed the
	 * login state.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (Manager.getInstance().getPrefsStore().isLoggedIn()) {
			findViewById(R.id.sep_1_4_view).setVisibility(View.VISIBLE);
			walletText.setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.sep_1_4_view).setVisibility(View.GONE);
			walletText.setVisibility(View.GONE);
		}

		// Kitchen selection returned, so the screen is rebuilt as a whole.
		if (requestCode == 11) {
			closeDrawer();

			recreate();
		} else if (requestCode == 199) {
			openSingleMealDashboard();
		} else if (requestCode == 23) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					String subscriptionName = data.getStringExtra("Name");
					// This local hides the field of the same name, so the pending subscription ID
					// in the field stays as it is.
					int selectedSubscriptionId = data.getIntExtra("SubscriptionDetailID", 0);
					int orderNumber = data.getIntExtra("OrderNumber", 0);
					int kitchenId = data.getIntExtra("KitchenID", 0);

					if (!selectedSubscriptionIds.contains(selectedSubscriptionId)) {
						selectedSubscriptionIds.add(selectedSubscriptionId);
					}

					// With selectionMode 0 a pick only records the ID, and no screen opens.
					if (selectionMode == 2) {
						openFoodPreference(kitchenId, selectedSubscriptionId, orderNumber);
					} else if (selectionMode == 1) {
						openScheduleMeal(kitchenId, selectedSubscriptionId, orderNumber);
					}
				}
			} else {
				selectionMode = 0;
			}
		} else if (requestCode == 3) {
			// 201 is the success code from LoginActivity, RESULT_OK its code for a registration
			// left without an area. A deferred submenu, location, gift, corporate meal or order
			// history or profile edit action resumes here directly. Everything else needs a saved location first,
			// and SetLocationActivity opens when there is none.
			if (resultCode == 201 || resultCode == RESULT_OK) {
				if (pendingLoginAction) {
					pendingLoginAction = false;

					openSubMenu(pendingKitchenIdAction, pendingMenuTitleAction, pendingMenuItemsAction);
				} else if (pendingLocation) {
					pendingLocation = false;

					requestLocationPermission();
				} else if (pendingSendGift) {
					pendingSendGift = false;

					openCorporateOrder();
				} else if (pendingCorporateMeal) {
					pendingCorporateMeal = false;

					openCorporateSingleMeal();
				} else if (pendingOrderHistory) {
					pendingOrderHistory = false;

					openOrderHistory();
				} else if (pendingProfileEdit) {
					pendingProfileEdit = false;

					Intent i = new Intent(HomeActivity.this, RegistrationActivity.class);
					i.putExtra("EditUserInfo", true);
					// countryCode is the field's fixed default; nothing in this class assigns it.
					i.putExtra("MOBILE", Manager.getInstance().userMobileNumber).putExtra("COUNTRY_CODE", countryCode);
					startActivityForResult(i, 16);
				} else {
					if (Manager.getInstance().getPrefsStore().getCurrentSelectedLocation().isEmpty()) {
						startActivityForResult(new Intent(HomeActivity.this, SetLocationActivity.class), 4);
					} else {
						refreshMenu();

						// Checked in this order: meal selection, cart, approved subscriptions,
						// address listing, order listing, notifications, gift meal, location. Only
						// the first flag set acts.
						if (pendingMealSelection) {
							pendingMealSelection = false;

							openMealSelection();
						} else if (pendingCartOpen) {
							// pendingCartOpen is left set here; fetchDashboard's callback clears
							// it and replays the cart tap after the data arrives.
							fetchDashboard();
						} else if (pendingApprovedSubscriptions) {
							pendingApprovedSubscriptions = false;

							openApprovedSubscriptions();
						} else if (pendingAddressListing) {
							pendingAddressListing = false;

							Intent i = new Intent(HomeActivity.this, AddressListingActivity.class);
							i.putExtra("INTENT_FROM", 7000);
							startActivityForResult(i, 7);
						} else if (pendingOrderListing) {
							openOrderListing();
						} else if (pendingNotifications) {
							pendingNotifications = false;

							openNotifications();
						} else if (pendingGiftMeal) {
							pendingGiftMeal = false;

							openGiftMeal();
						} else if (pendingLocation) {
							pendingLocation = false;

							requestLocationPermission();
						}
					}
				}
			}
		} else if (requestCode == 4) {
			// Location setup was cancelled, so home is swapped for HomeNoLocationActivity. Any
			// address the setup screen returned goes along, or an empty string, and this activity
			// finishes.
			if (resultCode == RESULT_CANCELED) {
				Intent i = new Intent(HomeActivity.this, HomeNoLocationActivity.class);

				if (data != null && data.hasExtra("address")) {
					i.putExtra(
							"address",
							data.getStringExtra("address")
					);
				} else {
					i.putExtra("address", "");
				}

				startActivity(i);
				finish();
			} else if (resultCode == RESULT_OK) {
				// Location saved: the menu refreshes, then the first pending action resumes. This
				// branch checks the stored submenu tap first and location last, an order that
				// differs from the login branch.
				refreshMenu();

				if (pendingLoginAction) {
					pendingLoginAction = false;

					openSubMenu(pendingKitchenIdAction, pendingMenuTitleAction, pendingMenuItemsAction);
				} else if (pendingMealSelection) {
					pendingMealSelection = false;

					openMealSelection();
				} else if (pendingCartOpen) {
					fetchDashboard();
				} else if (pendingApprovedSubscriptions) {
					pendingApprovedSubscriptions = false;

					openApprovedSubscriptions();
				} else if (pendingAddressListing) {
					pendingAddressListing = false;

					Intent i = new Intent(HomeActivity.this, AddressListingActivity.class);
					i.putExtra("INTENT_FROM", 7000);
					startActivityForResult(i, 7);
				} else if (pendingOrderListing) {
					openOrderListing();
				} else if (pendingNotifications) {
					pendingNotifications = false;

					openNotifications();
				} else if (pendingGiftMeal) {
					pendingGiftMeal = false;

					openGiftMeal();
				} else if (pendingSendGift) {
					pendingSendGift = false;

					openCorporateOrder();
				} else if (pendingCorporateMeal) {
					pendingCorporateMeal = false;

					openCorporateSingleMeal();
				} else if (pendingOrderHistory) {
					pendingOrderHistory = false;

					openOrderHistory();
				} else if (pendingLocation) {
					pendingLocation = false;

					requestLocationPermission();
				}
			}
		} else if (requestCode == 6) {
			// Cart returned with 10004 (order listing) or 10003 (choose a meal again). The
			// dashboard is refetched afterwards in every case.
			if (resultCode == 10004) {
				openOrderListing();
			} else if (resultCode == 10003) {
				// Both values are reset first. With a status of 1, 3 or 4 still set,
				// openMealSelection would reopen the cart instead of SelectMealActivity.
				subscriptionStatusId = 0;
				selectedSubscriptionId = 0;

				openMealSelection();
			}

			fetchDashboard();
		} else if (requestCode == 13) {
			// Schedule saved (OK): food preference opens for the same subscription, with the
			// returned IDs when present. 10004 goes back to the picker. Together with code 12,
			// each subscription goes schedule, then food preference, then the next pick, until all
			// are picked.
			if (resultCode == RESULT_OK) {
				Intent i = new Intent(HomeActivity.this, FoodPreferenceActivity.class);

				if (data != null && data.hasExtra("SubscriptionDetailID")) {
					i.putExtra("SubscriptionDetailID", data.getIntExtra("SubscriptionDetailID", 0));
					i.putExtra("KitchenID", data.getIntExtra("KitchenID", 0));
					i.putExtra("OrderNumber", data.getIntExtra("OrderNumber", 0));
				}

				startActivityForResult(i, 12);
			} else if (resultCode == 10004) {
				openSubscriptionSelection();
			}
		} else if (requestCode == 12) {
			// Food preference returned with any result, so the picker opens for the next
			// subscription not yet picked.
			openSubscriptionSelection();
		} else if (requestCode == 5) {
			// Meal selection returned: 10004 opens the order listing, and 10003 runs
			// openMealSelection again with the current status.
			if (resultCode == 10004) {
				openOrderListing();
			} else if (resultCode == 10003) {
				openMealSelection();
			}
		}
	}

	/**
	 * Back closes an open drawer first and only leaves the screen when the drawer is closed.
	 */
	@Override
	public void onBackPressed() {
		DrawerLayout drawer = findViewById(R.id.drawer_layout);

		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		// One bundle is built per tap and filled by whichever banner case runs.
		Bundle bundle = new Bundle();

		switch (v.getId()) {
			//Banners
			case R.id.banner_1_image:
			case R.id.choose_your_plan_tv:
				// Banner 1 and the choose plan text log BANNER 1 and share the same handling.
				bundle.putInt("BANNER", 1);
				bundle.putString("USER_ID", Manager.getInstance().getPrefsStore().getUserId());
				bundle.putString("DEVICE_INFO", Manager.getInstance().getDeviceBrand() + ", " + Manager.getInstance().getDeviceModel() + ", " + Manager.getInstance().getOsVersion());
				bundle.putString("APP_VERSION", Manager.getInstance().getAppVersionName());
				analytics.logEvent("DASH_BANNER_CLICKS", bundle);

				// Logged out: login opens and pendingMealSelection resumes afterwards. Logged in
				// without a saved location: location setup opens under code 4 with the same flag.
				// Otherwise meal selection opens right away.
				if (!Manager.getInstance().getPrefsStore().isLoggedIn()) {
					pendingMealSelection = true;

					openLogin();
				} else {
					if (Manager.getInstance().getPrefsStore().getCurrentSelectedLocation().isEmpty()) {
						pendingMealSelection = true;

						startActivityForResult(
								new Intent(HomeActivity.this, SetLocationActivity.class),
								4
						);
					} else {
						openMealSelection();
					}
				}

				closeDrawer();
				break;
			case R.id.banner_2_image:
			case R.id.order_now_tv:
				bundle.putInt("BANNER", 2);
				bundle.putString("USER_ID", Manager.getInstance().getPrefsStore().getUserId());
				bundle.putString("DEVICE_INFO", Manager.getInstance().getDeviceBrand() + ", " + Manager.getInstance().getDeviceModel() + ", " + Manager.getInstance().getOsVersion());
				bundle.putString("APP_VERSION", Manager.getInstance().getAppVersionName());
				analytics.logEvent("DASH_BANNER_CLICKS", bundle);

				// With Manager.kitchenId 2, this opens the gift meal. Any other value starts the
				// location flow toward the single meal dashboard.
				if (Manager.getInstance().kitchenId == 2) {
					if (!Manager.getInstance().getPrefsStore().isLoggedIn()) {
						pendingGiftMeal = true;

						openLogin();
					} else {
						openGiftMeal();
					}
				} else {
					// Cleared so the single meal dashboard reached through the location flow opens
					// with IsForSMMenu false.
					isSingleMealMenu = false;

					if (!Manager.getInstance().getPrefsStore().isLoggedIn()) {
						pendingLocation = true;

						openLogin();
					} else {
						requestLocationPermission();
					}

					closeDrawer();
				}
				break;
			case R.id.banner_3_image:
			case R.id.send_gift_tv:
				bundle.putInt("BANNER", 3);
				bundle.putString("USER_ID", Manager.getInstance().getPrefsStore().getUserId());
				bundle.putString("DEVICE_INFO", Manager.getInstance().getDeviceBrand() + ", " + Manager.getInstance().getDeviceModel() + ", " + Manager.getInstance().getOsVersion());
				bundle.putString("APP_VERSION", Manager.getInstance().getAppVersionName());
				analytics.logEvent("DASH_BANNER_CLICKS", bundle);

				if (!Manager.getInstance().getPrefsStore().isLoggedIn()) {
					pendingSendGift = true;

					openLogin();
				} else {
					openCorporateOrder();
				}

				closeDrawer();
				break;
			//Notification
			case R.id.cart_icon_img:
			// Both icons share this case: each opens the notification list, or opens login with
			// pendingNotifications set when logged out.
			case R.id.notification_icon_img:
				if (!Manager.getInstance().getPrefsStore().isLoggedIn()) {
					pendingNotifications = true;

					openLogin();
				} else {
					openNotifications();
				}

				closeDrawer();
				break;
			//Login
			case R.id.login_tv:
				// Acts only when logged out, and marks meal selection to resume after login. The
				// drawer closes in both cases.
				if (!Manager.getInstance().getPrefsStore().isLoggedIn()) {
					pendingMealSelection = true;

					openLogin();
				}

				closeDrawer();
				break;
			// Opens page 26 without any login check.
			case R.id.view_more_tv:
				openPage(26);
				break;
		}
	}

	/**
	 * Sent as COUNTRY_CODE with the stored mobile number to the profile edit and forgot password
	 * screens.
	 */
	private String countryCode = "965";

	/**
	 * Binds every view before applyLanguageLabels, which writes into them. Cached dashboard data
	 * is applied so banners show before any request; onResume then fetches fresh data.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		final ActionBar ab = getSupportActionBar();
		ab.setTitle("");

		FirebaseUtils.fetchFcmToken(this);

		analytics = FirebaseAnalytics.getInstance(this);

		// Replaces the default handler for uncaught exceptions on all threads that have no handler
		// of their own.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(HomeActivity.this));

		Bundle bundle = new Bundle();
		bundle.putString("PAGE_NAME", "DASHBOARD HOME");
		bundle.putInt("KITCHEN", Manager.getInstance().getPrefsStore().getKitchenId());
		bundle.putString("USER_ID", Manager.getInstance().getPrefsStore().getUserId());
		bundle.putString("DEVICE_INFO", Manager.getInstance().getDeviceBrand() + ", " + Manager.getInstance().getDeviceModel() + ", " + Manager.getInstance().getOsVersion());
		bundle.putString("APP_VERSION", Manager.getInstance().getAppVersionName());
		analytics.logEvent("USER_LANDED_ON", bundle);

		Places.getGeoDataClient(this, null);
		Places.getPlaceDetectionClient(this, null);

		LocationServices.getFusedLocationProviderClient(this);

		//Menu data
		menuBackText = findViewById(R.id.menu_back);
		// Back arrow in a submenu: redraws the top-level menu with isForBack true, so it redraws
		// even though the drawer is open.
		findViewById(R.id.back_icon_imv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMenuDrawer(true);
			}
		});

		notificationCountText = findViewById(R.id.notification_count_tv);
		notificationIcon = findViewById(R.id.notification_icon_img);
		notificationIcon.setOnClickListener(this);
		cartIcon = findViewById(R.id.cart_icon_img);
		cartIcon.setOnClickListener(this);

		subscriptionPriceText = findViewById(R.id.subscription_l_1);
		subscriptionDetailText = findViewById(R.id.subscription_l_2);
		choosePlanText = findViewById(R.id.choose_your_plan_tv);
		choosePlanText.setOnClickListener(this);
		viewMoreText = findViewById(R.id.view_more_tv);
		viewMoreText.setOnClickListener(this);
		corporateLabel = findViewById(R.id.corporate_label_tv);
		orderLabel = findViewById(R.id.order_label_tv);
		orderNowText = findViewById(R.id.order_now_tv);
		orderNowText.setOnClickListener(this);
		giftMealLabel = findViewById(R.id.gift_a_meal_label_tv);
		freeMealLabel = findViewById(R.id.get_free_meal_label_tv);
		sendGiftText = findViewById(R.id.send_gift_tv);
		sendGiftText.setOnClickListener(this);

		walletText = findViewById(R.id.wallet_tv);
		walletText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this, CashBoxHistoryListingActivity.class);
				startActivity(intent);
			}
		});

		logoutText = findViewById(R.id.logout_tv);
		logoutText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});

		loginText = findViewById(R.id.login_tv);
		loginText.setOnClickListener(this);

		nameText = findViewById(R.id.name_tv);
		// Logged out, the name row acts as a login link that resumes meal selection. Logged in, it
		// opens profile editing under code 16, which onActivityResult does not handle beyond the
		// wallet refresh.
		nameText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Manager.getInstance().getPrefsStore().isLoggedIn()) {
					pendingMealSelection = true;

					openLogin();
				} else {
					Intent i = new Intent(HomeActivity.this, RegistrationActivity.class);
					i.putExtra("EditUserInfo", true);
					i.putExtra("MOBILE", Manager.getInstance().userMobileNumber).putExtra("COUNTRY_CODE", countryCode);
					startActivityForResult(i, 16);
				}
			}
		});

		numberText = findViewById(R.id.number_tv);
		TextView emailText = findViewById(R.id.email_tv);
		languageText = findViewById(R.id.language_tv);
		languageText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(HomeActivity.this, LanguageSettingsActivity.class);
				i.putExtra("INTENT_FROM", 101);
				startActivity(i);

				closeDrawer();
			}
		});

		// Settings opens the address list under code 7, or login first with pendingAddressListing
		// set when logged out.
		settingsIcon = findViewById(R.id.settings_icon_img);
		settingsIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Manager.getInstance().getPrefsStore().isLoggedIn()) {
					pendingAddressListing = true;

					openLogin();
				} else {
					pendingAddressListing = false;

					Intent i = new Intent(HomeActivity.this, AddressListingActivity.class);
					i.putExtra("INTENT_FROM", 7000);
					startActivityForResult(i, 7);
				}
			}
		});

		footerLogout = findViewById(R.id.footer_logout);
		sectionLayout = findViewById(R.id.section_1_layout);
		menuContainer = findViewById(R.id.action_menu_liner_layout);
		DebugLogger.log("mMenuContainerLayout", menuContainer + "");

		banner1Image = findViewById(R.id.banner_1_image);
		banner1Image.setOnClickListener(this);
		banner2Image = findViewById(R.id.banner_2_image);
		banner2Image.setOnClickListener(this);
		banner3Image = findViewById(R.id.banner_3_image);
		banner3Image.setOnClickListener(this);

		menuIcon = findViewById(R.id.menu_icon_img);
		// Toggles the drawer and then refreshes the menu data. Whether the cached menu is redrawn
		// then depends on the drawer state that loadMenuDrawer sees.
		menuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrawerLayout drawer = findViewById(R.id.drawer_layout);

				if (drawer.isDrawerOpen(GravityCompat.START)) {
					drawer.closeDrawer(GravityCompat.START);
				} else {
					drawer.openDrawer(GravityCompat.START);
				}

				refreshMenu();
			}
		});

		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this,
				drawer,
				toolbar,
				R.string.navigation_drawer_open,
				R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = findViewById(R.id.nav_view);

		// The navigation view is widened to the full screen width in pixels.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) navigationView.getLayoutParams();
		layoutParams.width = metrics.widthPixels;
		navigationView.setLayoutParams(layoutParams);

		findViewById(R.id.close_icon_img).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDrawer();
			}
		});

		// Runs after every label view is bound; otherwise the setText calls inside it would hit
		// null fields.
		applyLanguageLabels();

		// Without a connection, InternetIssueActivity is started on top, and this activity keeps
		// setting itself up underneath.
		if (!NetworkUtils.isNetworkConnected(this)) {
			startActivity(new Intent(this, InternetIssueActivity.class));
		}

		applyDashboardData();

		// The library is initialized first, so showRateDialogIfNeeded has its stored state to
		// decide from.
		com.kobakei.ratethisapp.RateThisApp.onCreate(this);

		com.kobakei.ratethisapp.RateThisApp.showRateDialogIfNeeded(HomeActivity.this);

		// Of these callbacks, only onYesClicked() acts, opening this app's Play Store page.
		com.kobakei.ratethisapp.RateThisApp.setCallback(new com.kobakei.ratethisapp.RateThisApp.Callback() {
			@Override
			public void onYesClicked() {
				try {
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					final int versionCode = pInfo.versionCode;
					final String versionName = pInfo.versionName;

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + pInfo.packageName));

					startActivity(intent);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onCancelClicked() {
			}

			@Override
			public void onNoClicked() {
			}
		});
	}

	/**
	 * True between onResume and onPause. loadMenuDrawer shows the Intercom launcher right away
	 * only when the screen is visible.
	 */
	private boolean resumed = false;

	/**
	 * Set once loadMenuDrawer has registered the user. From then on, onResume shows the Intercom
	 * launcher and onPause hides it.
	 */
	private boolean intercomEnabled = false;

	@Override
	protected void onPause() {
		super.onPause();

		resumed = false;

		if (intercomEnabled) {
			Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		// The settings-check client is disconnected with the activity, if one was built.
		if (locationClient != null) {
			locationClient.disconnect();
		}

		super.onDestroy();
	}

	/**
	 * Only code 100, the location request, is handled here.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 100: {
				// Either grant, fine or coarse location, starts the flow. A denial does
				// nothing.
				if (PermissionUtils.anyGranted(grantResults)) {
					startLocationFlow();
				}
			}
		}
	}

	/**
	 * Each return to this screen refreshes the wallet row and refetches the dashboard;
	 * isFetchingHome drops calls made while a request is running.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		resumed = true;

		if (intercomEnabled) {
			Intercom.client().setLauncherVisibility(Intercom.Visibility.VISIBLE);
			Intercom.client().setBottomPadding(36);
		}

		if (Manager.getInstance().getPrefsStore().isLoggedIn()) {
			findViewById(R.id.sep_1_4_view).setVisibility(View.VISIBLE);
			walletText.setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.sep_1_4_view).setVisibility(View.GONE);
			walletText.setVisibility(View.GONE);
		}

		fetchDashboard();
	}

	/**
	 * Redraws the top-level drawer from the cached dashboard menu, but only when the drawer is
	 * closed or isForBack is true. It fills name and number, registers the user, enables Intercom,
	 * shows the current language, applies the login state and builds one row per menu. Example: a
	 * menu whose MenuItems array is not empty gets an arrow and opens a submenu.
	 */
	private void loadMenuDrawer(boolean isForBack) {
		if (!isDrawerOpen() || isForBack) {
			footerLogout.setVisibility(View.INVISIBLE);

			try {
				menuBackText.setVisibility(View.GONE);
				findViewById(R.id.back_icon_imv).setVisibility(View.GONE);

				// An empty or invalid cache throws here. The back controls are already hidden, and
				// the rest of the drawer keeps its previous content.
				JSONObject jsonObj = new JSONObject(Manager.getInstance().getPrefsStore().getDashboardMenuCache());
				inSubMenu = false;

				String fullName = jsonObj.getString("Name");
				nameText.setText(fullName);
				numberText.setText(jsonObj.getString("MobileNumber"));

				Manager.getInstance().userName = fullName;
				// userMobileNumber holds the mobile number. It is sent as MOBILE to the profile and
				// forgot password screens.
				Manager.getInstance().userMobileNumber = jsonObj.getString("MobileNumber");

				if (menuContainer != null) {
					// Top menu is 320 dp wide, while openSubMenu widens the container to
					// MATCH_PARENT.
					menuContainer.getLayoutParams().width = KeyboardUtils.dpToPx(320, HomeActivity.this);
					menuContainer.setBackgroundResource(R.color.colorPrimary);
				}

				Manager.getInstance().registerUser();

				if (resumed) {
					Intercom.client().setLauncherVisibility(Intercom.Visibility.VISIBLE);
					Intercom.client().setBottomPadding(36);
				}

				intercomEnabled = true;

				if (!Manager.getInstance().getPrefsStore().getLanguageDataCache().isEmpty()) {
					JSONObject parent = new JSONObject(Manager.getInstance().getPrefsStore().getLanguageDataCache());

					if (parent.has("Languages")) {
						JSONArray languageArray = parent.getJSONArray("Languages");

						for (int index = 0; index < languageArray.length(); index++) {
							JSONObject jsonObject = languageArray.getJSONObject(index);

							// The language name shown is the first entry whose Code matches the
							// saved locale, ignoring case.
							if (jsonObject.getString("Code").equalsIgnoreCase(Manager.getSavedLocale())) {
								languageText.setText(jsonObject.getString("Name"));
								break;
							}
						}
					}
				}

				if (!Manager.getInstance().getPrefsStore().isLoggedIn()) {
					loginText.setVisibility(View.VISIBLE);
					nameText.setText(!createAccountText.isEmpty() ? createAccountText : getString(R.string.login_create_account_text));
					numberText.setVisibility(View.GONE);
					logoutText.setVisibility(View.GONE);
				} else {
					loginText.setVisibility(View.GONE);
					nameText.setVisibility(View.VISIBLE);
					numberText.setVisibility(View.VISIBLE);
					logoutText.setVisibility(View.VISIBLE);
				}

				JSONArray menuArray = jsonObj.getJSONArray("Menus");

				sectionLayout.removeAllViews();

				// A first row with its icon hidden serves as a spacer above the menu rows.
				View divider = View.inflate(this, R.layout.menu_image_text_item_layout, null);
				ImageView iconImage = divider.findViewById(R.id.icon_img);
				iconImage.setVisibility(View.INVISIBLE);

				sectionLayout.addView(divider);

				for (int index = 0; index < menuArray.length(); index++) {
					final JSONObject menuObject = menuArray.getJSONObject(index);

					View item = View.inflate(this, R.layout.menu_image_text_item_layout, null);
					ImageView icon = item.findViewById(R.id.icon_img);
					TextView text = item.findViewById(R.id.text_tv);

					if (menuObject.getJSONArray("MenuItems").length() > 0) {
						text.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_navigate_next_gray_24dp, 0);
					}

					final String menuName = menuObject.getString("ParentMenuName");
					text.setText(menuName);

					if (menuObject.has("MenuIconURL")) {
						ImageLoader.getInstance().displayImage(menuObject.getString("MenuIconURL"), icon, imageOptions);
					}

					// The tag carries each row's JSON, so the click handler reads the tapped menu
					// without capturing the loop variable.
					text.setTag(menuObject);
					text.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							JSONObject object = (JSONObject) v.getTag();

							final Intent i = new Intent();

							try {
								int menuId = object.getInt("ParentMenuID");

								if (object.getJSONArray("MenuItems").length() > 0) {
									openSubMenu(
											object.getInt("ParentMenuID"),
											object.getString("ParentMenuName"),
											object.getJSONArray("MenuItems")
									);
								} else {
									// IDs 12, 13, 16 and 22 without submenu items only close the
									// drawer, and an unknown ID does nothing. Gift meal (14),
									// order listing (19) and send gift (20) ask for login first
									// when logged out.
									if (menuId == 12) {
										closeDrawer();
									} else if (menuId == 13) {
										closeDrawer();
									} else if (menuId == 14) {
										if (!Manager.getInstance().getPrefsStore().isLoggedIn()) {
											pendingGiftMeal = true;

											openLogin();
										} else {
											openGiftMeal();
										}

										closeDrawer();
									} else if (menuId == 15) {
										openPage(15);
										closeDrawer();
									} else if (menuId == 16) {
										closeDrawer();
									} else if (menuId == 19) {
										if (!Manager.getInstance().getPrefsStore().isLoggedIn()) {
											pendingOrderListing = true;

											openLogin();
										} else {
											openOrderListing();
										}

										closeDrawer();
									} else if (menuId == 20) {
										if (!Manager.getInstance().getPrefsStore().isLoggedIn()) {
											pendingSendGift = true;

											openLogin();
										} else {
											openCorporateOrder();
										}

										closeDrawer();

										closeDrawer();
									} else if (menuId == 21) {
										openPage(21);
										closeDrawer();
									} else if (menuId == 22) {
										closeDrawer();
									} else if (menuId == 23) {
										// Shares a plain-text install message with this package's
										// store link, using the app name as the subject.
										try {
											PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
											final int versionCode = pInfo.versionCode;
											final String versionName = pInfo.versionName;

											Intent share = new Intent();
											share.setAction(Intent.ACTION_SEND);
											share.setType("text/plain");

											share.putExtra(
													Intent.EXTRA_TEXT,
													"Please install this app.\nhttps://play.google.com/store/apps/details?id=" + pInfo.packageName
											);

											share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

											startActivity(share);
										} catch (PackageManager.NameNotFoundException e) {
											e.printStackTrace();
										}

										closeDrawer();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();

								closeDrawer();
							}
						}
					});

					sectionLayout.addView(item);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Its first parameter receives ParentMenuID from loadMenuDrawer. Logged out, only menu 22
	 * opens; any other menu's arguments are stored and login opens, and the login or location
	 * result replays the call. Once it proceeds, the stored values are cleared so they are not
	 * replayed again.
	 */
	private void openSubMenu(int kitchenId, String menuTitle, final JSONArray menuItems) {
		if (!Manager.getInstance().getPrefsStore().isLoggedIn() && kitchenId != 22) {
			pendingLoginAction = true;
			pendingKitchenIdAction = kitchenId;
			pendingMenuTitleAction = menuTitle;
			pendingMenuItemsAction = menuItems;

			openLogin();
		} else {
			pendingLoginAction = false;
			pendingKitchenIdAction = 0;
			pendingMenuTitleAction = "";
			pendingMenuItemsAction = new JSONArray();

			if (!Manager.getInstance().getPrefsStore().isLoggedIn()) {
				loginText.setVisibility(View.VISIBLE);

				nameText.setText(!createAccountText.isEmpty() ? createAccountText : getString(R.string.login_create_account_text));
				numberText.setVisibility(View.GONE);
				logoutText.setVisibility(View.GONE);
			} else {
				loginText.setVisibility(View.GONE);
				nameText.setVisibility(View.VISIBLE);
				numberText.setVisibility(View.VISIBLE);
				logoutText.setVisibility(View.VISIBLE);
			}

			try {
				menuBackText.setVisibility(View.VISIBLE);
				findViewById(R.id.back_icon_imv).setVisibility(View.VISIBLE);

				menuBackText.setText(menuTitle);
				inSubMenu = true;

				if (menuContainer != null) {
					menuContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
					menuContainer.setBackgroundResource(R.color.colorPrimary);
				}

				// Only submenu 13 shows the logout footer; every other submenu hides it.
				if (kitchenId == 13) {
					footerLogout.setVisibility(View.VISIBLE);
				} else {
					footerLogout.setVisibility(View.INVISIBLE);
				}

				sectionLayout.removeAllViews();

				for (int index = 0; index < menuItems.length(); index++) {
					final JSONObject menuObject = menuItems.getJSONObject(index);

					// Submenu rows use their own layout and are not preceded by a spacer row.
					View item = View.inflate(this, R.layout.sub_menu_image_text_item_layout, null);
					ImageView icon = item.findViewById(R.id.icon_img);
					TextView text = item.findViewById(R.id.text_tv);

					text.setText(menuObject.getString("MenuName"));

					if (menuObject.has("MenuIconURL")) {
						ImageLoader.getInstance().displayImage(menuObject.getString("MenuIconURL"), icon, imageOptions);
					}

					text.setTag(menuObject);
					text.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							JSONObject object = (JSONObject) v.getTag();

							final Intent i = new Intent();

							try {
								// Items act by MenuID: 79 profile edit, 80 wallet history, 81
								// address list, 82 forgot password, 83 kitchen selection, 17 and
								// 18 the subscription flows, 84 to 87 pages, 89 contact. Any other
								// ID does nothing. Only 79, 81, 17 and 18 check login themselves.
								if (object.getInt("MenuID") == 79) {
									if (!Manager.getInstance().getPrefsStore().isLoggedIn()) {
										pendingProfileEdit = true;

										openLogin();
									} else {
										pendingAddressListing = false;

										Intent intent = new Intent(HomeActivity.this, RegistrationActivity.class);
										intent.putExtra("EditUserInfo", true);
										intent.putExtra("MOBILE", Manager.getInstance().userMobileNumber).putExtra("COUNTRY_CODE", countryCode);
										startActivityForResult(intent, 16);
									}
								} else if (object.getInt("MenuID") == 80) {
									Intent intent = new Intent(HomeActivity.this, CashBoxHistoryListingActivity.class);
									startActivity(intent);
								} else if (object.getInt("MenuID") == 81) {
									if (!Manager.getInstance().getPrefsStore().isLoggedIn()) {
										pendingAddressListing = true;

										openLogin();
									} else {
										pendingAddressListing = false;

										Intent intent = new Intent(HomeActivity.this, AddressListingActivity.class);
										intent.putExtra("INTENT_FROM", 7000);
										startActivityForResult(intent, 7);
									}
								} else if (object.getInt("MenuID") == 82) {
									Intent intent = new Intent(HomeActivity.this, ForgotPasswordActivity.class);
									intent.putExtra("MOBILE", Manager.getInstance().userMobileNumber).putExtra("COUNTRY_CODE", countryCode);
									// Returns under code 20021, which onActivityResult does not
									// handle beyond the wallet refresh.
									startActivityForResult(intent, 20021);
								} else if (object.getInt("MenuID") == 83) {
									openKitchenSelection();
								} else if (object.getInt("MenuID") == 17) {
									// Food preference flow
									selectionMode = 2;

									if (!Manager.getInstance().getPrefsStore().isLoggedIn()) {
										pendingApprovedSubscriptions = true;

										openLogin();
									} else {
										// The selectionMode set just above survives login, so
										// after the approved list loads the picker title and next
										// screen match the tapped item.
										openApprovedSubscriptions();
									}
								} else if (object.getInt("MenuID") == 18) {
									// Meal schedule flow
									selectionMode = 1;

									if (!Manager.getInstance().getPrefsStore().isLoggedIn()) {
										pendingApprovedSubscriptions = true;

										openLogin();
									} else {
										openApprovedSubscriptions();
									}
								} else if (object.getInt("MenuID") == 84) {
									openPage(84);
								} else if (object.getInt("MenuID") == 85) {
									openPage(85);
								} else if (object.getInt("MenuID") == 86) {
									openPage(86);
								} else if (object.getInt("MenuID") == 87) {
									openPage(87);
								} else if (object.getInt("MenuID") == 89) {
									i.setClass(HomeActivity.this, ContactUsActivity.class);
									startActivity(i);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					sectionLayout.addView(item);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
