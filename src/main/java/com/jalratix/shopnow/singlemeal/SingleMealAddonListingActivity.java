/*
 * Lets the user set a quantity and add-ons for one meal item and send it to the cart. onCreate
 * parses the item JSON from the "Data" extra; an INTENT_FROM value of 1206 switches every lookup
 * to a second field set (ProductItem names and "TotalNumber" counts), otherwise the ItemID and
 * "TotalCartItemCount" fields are used. The categories are held in addOnCategoryList and shown
 * through AddOnCategoryAdapter. The public updateAddOnItem replaces one add-on and recomputes
 * prices, the plus and minus buttons change quantity, and addToCart posts either an add or an
 * update request depending on "CartID". A successful request returns RESULT_OK.
 */
package com.jalratix.shopnow.singlemeal;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.adapter2.AddOnCategoryAdapter;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.KeyboardUtils;
import com.jalratix.shopnow.util.LocaleUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleMealAddonListingActivity extends AppCompatActivity implements View.OnClickListener {

	private ImageView backIconImg;
	RecyclerView recyclerView;
	LinearLayoutManager layoutManager;
	AddOnCategoryAdapter adapter;

	private ImageView itemImage;
	/**
	 * 1206 selects the alternate JSON field set in onCreate, addToCart and updatePrices; any other
	 * value, including the default 0, uses the regular set.
	 */
	public int intentFrom = 0;
	/**
	 * Always three decimals, e.g. 1.5 becomes "1.500" and 0.25 becomes "0.250".
	 */
	NumberFormat priceFormat = new DecimalFormat("#0.000");
	private TextView itemNameTv;
	private TextView itemCountTv, unitPriceTv, totalPriceTv, addToCartTv;
	private ImageView plusButton, minusButton;

	private DisplayImageOptions imageOptions;

	{
		DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
		optionsBuilder.cacheInMemory(true);
		optionsBuilder.cacheOnDisk(true);
		optionsBuilder.considerExifParams(true);
		optionsBuilder.bitmapConfig(Bitmap.Config.ARGB_8888);
		imageOptions = optionsBuilder.build();
	}

	private JSONObject itemJson = new JSONObject();
	/**
	 * Count of the main item, also used as the count for every selected add-on in both the price
	 * and the request.
	 */
	private int quantity = 1;

	private JSONArray addOnCategories = new JSONArray();
	private List<JSONObject> addOnCategoryList = new ArrayList<JSONObject>();

	/**
	 * Upper bound for the plus button, read from "MaxPurchaseItemCount"; it stays 0 without a
	 * "Data" extra, so plus never raises quantity.
	 */
	public int maxPurchaseCount = 0;
	public String addToCartLabel = "", emptyViewLabel = "", customizeLabel = "";

	/**
	 * Back reports RESULT_CANCELED so the caller can tell nothing was added.
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onClick(View v) {

		KeyboardUtils.hideKeyboard(this);

		switch (v.getId()) {
			case R.id.back_icon_img:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.plus_img:
				// Capped at maxPurchaseCount, e.g. with a maximum of 3 and quantity 3 it stays 3;
				// prices are redrawn either way.
				if (quantity < maxPurchaseCount) quantity++;
				updatePrices();
				break;
			case R.id.minus_img:
				// There is no lower clamp: going from 1 to 0 redraws once and then closes the
				// screen as cancelled.
				quantity--;
				updatePrices();
				if (quantity <= 0) {
					setResult(RESULT_CANCELED);
					finish();
				}
				break;
			case R.id.add_to_cart_tv:
				addToCart();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_meal_addon_listing);

		backIconImg = (ImageView) findViewById(R.id.back_icon_img);
		backIconImg.setOnClickListener(this);

		TextView titleTv = (TextView) findViewById(R.id.title_tv);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String stringLocale = settings.getString("locale_settings", "");
		boolean mIsRtl = LocaleUtils.isRtlLanguage(stringLocale);
		if (mIsRtl) backIconImg.setImageResource(R.drawable.back_icon_white_reverse);

		if (getIntent().hasExtra("INTENT_FROM"))
			intentFrom = getIntent().getIntExtra("INTENT_FROM", 0);

		itemNameTv = (TextView) findViewById(R.id.item_name_label_tv);
		itemImage = (ImageView) findViewById(R.id.item_image_imv);

		plusButton = (ImageView) findViewById(R.id.plus_img);
		plusButton.setOnClickListener(this);
		minusButton = (ImageView) findViewById(R.id.minus_img);
		minusButton.setOnClickListener(this);

		itemCountTv = (TextView) findViewById(R.id.item_count_tv);
		unitPriceTv = (TextView) findViewById(R.id.item_unit_price_tv);
		totalPriceTv = (TextView) findViewById(R.id.total_price_tv);

		addToCartTv = (TextView) findViewById(R.id.add_to_cart_tv);
		addToCartTv.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Runs before the item is parsed and after addToCartTv is looked up, because it sets that
		// view's text.
		loadLabels();

		// Without the "Data" extra nothing is parsed, the list stays empty and no adapter is
		// attached.
		if (getIntent().hasExtra("Data")) {
			try {
				itemJson = new JSONObject(getIntent().getStringExtra("Data"));
				// A missing key throws here and skips everything after it in the try, including
				// the image, the prices and the list.
				maxPurchaseCount = itemJson.getInt("MaxPurchaseItemCount");
				addOnCategories = itemJson.getJSONArray("AddOnCategories");
				DebugLogger.log("mItemJsonObject", itemJson.toString());

				if (intentFrom == 1206) {

					itemNameTv.setText("" + itemJson.getString("ProductItemName"));
					// In this mode the main quantity comes from "TotalNumber", with no minimum of
					// 1.
					quantity = itemJson.getInt("TotalNumber");

					for (int i = 0; i < addOnCategories.length(); i++) {
						JSONObject jsonObject = addOnCategories.getJSONObject(i);

						for (int j = 0; j < jsonObject.getJSONArray("AddOnItems").length(); j++) {
							JSONObject addOnItem = jsonObject.getJSONArray("AddOnItems").getJSONObject(j);

							// Add-ons with a positive "TotalNumber" are marked added with a count
							// equal to quantity; all others get 0 and false. Every add-on
							// therefore carries "IsAddedToCart", which addToCart reads with
							// getBoolean in this mode.
							if (addOnItem.has("TotalNumber") && addOnItem.getInt("TotalNumber") > 0) {
								addOnCategories.getJSONObject(i).getJSONArray("AddOnItems").getJSONObject(j).put("TotalCartItemCount", quantity);
								addOnCategories.getJSONObject(i).getJSONArray("AddOnItems").getJSONObject(j).put("IsAddedToCart", true);
							} else {
								addOnCategories.getJSONObject(i).getJSONArray("AddOnItems").getJSONObject(j).put("TotalCartItemCount", 0);
								addOnCategories.getJSONObject(i).getJSONArray("AddOnItems").getJSONObject(j).put("IsAddedToCart", false);
							}
						}
						addOnCategoryList.add(jsonObject);
					}

				} else {
					quantity = itemJson.getInt("TotalCartItemCount");
					// A count of 0 means the item is not yet in the cart, so the screen starts at
					// 1.
					if (quantity == 0) quantity = 1;
					itemNameTv.setText("" + itemJson.getString("ItemName"));

					for (int i = 0; i < addOnCategories.length(); i++) {
						JSONObject jsonObject = addOnCategories.getJSONObject(i);

						for (int j = 0; j < jsonObject.getJSONArray("AddOnItems").length(); j++) {
							JSONObject addOnItem = jsonObject.getJSONArray("AddOnItems").getJSONObject(j);

							// Add-ons already flagged as added get a count equal to quantity, e.g.
							// 2 for quantity 2, and the rest get 0; updatePrices and addToCart
							// treat a positive count as selected.
							if (addOnItem.has("IsAddedToCart") && addOnItem.getBoolean("IsAddedToCart")) {
								addOnCategories.getJSONObject(i).getJSONArray("AddOnItems").getJSONObject(j).put("TotalCartItemCount", quantity);
							} else {
								addOnCategories.getJSONObject(i).getJSONArray("AddOnItems").getJSONObject(j).put("TotalCartItemCount", 0);
							}
						}
						addOnCategoryList.add(jsonObject);
					}
				}

				ImageLoader.getInstance().displayImage(itemJson.getString("ImageURL"), itemImage, imageOptions);
				// Prices are computed before the adapter is built, so totals are shown as soon as
				// the list appears.
				updatePrices();
				setupRecycler();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same lookup as the other screens' label loaders: the matching form's labels are read by the
	 * saved locale code, and an empty cache leaves the layout text unchanged.
	 */
	private void loadLabels() {

		if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty())
			return;

		try {
			JSONArray labelsList = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < labelsList.length(); i++) {
				if (labelsList.getJSONObject(i).getString("FormName").equals("MobileSingleMealAddonListingActivityScreen")) {
					jsonArray = labelsList.getJSONObject(i).getJSONArray("Labels");
					break;
				}
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject labelObj = jsonArray.getJSONObject(i);

				String langCode = Manager.getSavedLocale();
				if (labelObj.getString("LabelKey").equals("sm_total_price")) {
					String totalPriceTv = labelObj.getString(langCode);
				}
				if (labelObj.getString("LabelKey").equals("sm_add_on_item_not_found")) {
					emptyViewLabel = labelObj.getString(langCode);
					((TextView) findViewById(R.id.empty_view)).setText(emptyViewLabel);
				}
				if (labelObj.getString("LabelKey").equals("sm_customize")) {
					customizeLabel = labelObj.getString(langCode);
					((TextView) findViewById(R.id.title_tv)).setText(customizeLabel);
				}
				if (labelObj.getString("LabelKey").equals("sm_add_to_cart")) {
					addToCartLabel = labelObj.getString(langCode);
					addToCartTv.setText(addToCartLabel);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void addToCart() {

		int itemEdit = 0;
		JSONObject requestObject = new JSONObject();
		try {
			requestObject.put("LanguageCode", Manager.getSavedLocale());
			// A positive "CartID" marks an edit of an existing cart line; it switches to the
			// update endpoint and is sent along.
			if (itemJson.has("CartID") && itemJson.getInt("CartID") > 0) {
				itemEdit = 1;
				requestObject.put("CartID", itemJson.getInt("CartID"));
			}
			JSONArray itemsArray = new JSONArray();
			JSONObject itemObject = new JSONObject();
			if (intentFrom == 1206)
				itemObject.put("ItemID", itemJson.getInt("ProductItemID"));
			else
				itemObject.put("ItemID", itemJson.getInt("ItemID"));
			itemObject.put("TotalNumber", quantity);

			JSONArray addonsJsonArray = new JSONArray();
			for (int i = 0; i < addOnCategoryList.size(); i++) {
				JSONObject mainJsonObject = addOnCategoryList.get(i);
				JSONArray addonJsonArray = mainJsonObject.getJSONArray("AddOnItems");
				for (int j = 0; j < addonJsonArray.length(); j++) {
					// A selected add-on is sent with a count equal to quantity. One still flagged
					// "IsAddedToCart" but no longer selected is sent with 0, and all others are
					// left out. This mode tests "TotalNumber" and sends "AddOnProductItemID"; the
					// other mode tests "TotalCartItemCount" and sends "AddOnCategoryItemID", where
					// optBoolean treats a missing flag as false.
					if (intentFrom == 1206) {
						if (addonJsonArray.getJSONObject(j).has("TotalNumber") && addonJsonArray.getJSONObject(j).getInt("TotalNumber") > 0) {
							JSONObject addonObject = new JSONObject();
							addonObject.put("AddOnItemID", addonJsonArray.getJSONObject(j).getInt("AddOnProductItemID"));
							addonObject.put("TotalNumber", quantity);
							addonsJsonArray.put(addonObject);
						} else if (addonJsonArray.getJSONObject(j).getBoolean("IsAddedToCart")) {
							JSONObject addonObject = new JSONObject();
							addonObject.put("AddOnItemID", addonJsonArray.getJSONObject(j).getInt("AddOnProductItemID"));
							addonObject.put("TotalNumber", 0);
							addonsJsonArray.put(addonObject);
						}
					} else {
						if (addonJsonArray.getJSONObject(j).has("TotalCartItemCount") && addonJsonArray.getJSONObject(j).getInt("TotalCartItemCount") > 0) {
							JSONObject addonObject = new JSONObject();
							addonObject.put("AddOnItemID", addonJsonArray.getJSONObject(j).getInt("AddOnCategoryItemID"));
							addonObject.put("TotalNumber", quantity);
							addonsJsonArray.put(addonObject);
						} else if (addonJsonArray.getJSONObject(j).optBoolean("IsAddedToCart")) {
							JSONObject addonObject = new JSONObject();
							addonObject.put("AddOnItemID", addonJsonArray.getJSONObject(j).getInt("AddOnCategoryItemID"));
							addonObject.put("TotalNumber", 0);
							addonsJsonArray.put(addonObject);
						}
					}
				}
			}
			itemObject.put("AddOnItems", addonsJsonArray);

			itemsArray.put(itemObject);
			requestObject.put("Items", itemsArray);

			requestObject.put("KitchenID", Manager.getInstance().kitchenId);
		} catch (JSONException e) {
			e.printStackTrace();
			// Any JSON error aborts here, so no partial request is sent.
			return;
		}

		// The endpoint depends on itemEdit, which is set above only when a "CartID" is present.
		RequestTask task = new RequestTask(SingleMealAddonListingActivity.this, 4001, itemEdit == 1 ? "https://api.example/whitelabel/api/singlemeal/updatecart" : "https://api.example/whitelabel/api/singlemeal/addtocart", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel, new TaskResultCallback() {
			@Override
			public void onTaskResult(ApiResponse result) {
				// The server message is toasted in both cases, but only success closes the screen
				// with RESULT_OK.
				Toast.makeText(SingleMealAddonListingActivity.this, result.message, Toast.LENGTH_SHORT).show();
				if (result.success) {
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		task.execute(requestObject);
	}

	/**
	 * The total is the unit price times quantity plus quantity times each selected add-on's
	 * "DiscountedPrice". For example, a unit price of 1.5, quantity 2 and one selected add-on at
	 * 0.25 give 3.0 + 0.5, shown as "3.500 KD". A missing price key leaves the previous text in
	 * place.
	 */
	private void updatePrices() {
		try {
			double unitPrice = itemJson.getDouble("DiscountedPrice");
			double totalPrice = unitPrice * quantity;
			double totalAddOnsPrice = 0;

			for (int i = 0; i < addOnCategoryList.size(); i++) {
				JSONObject mainJsonObject = addOnCategoryList.get(i);

				for (int j = 0; j < mainJsonObject.getJSONArray("AddOnItems").length(); j++) {

					JSONObject addOnItemsObject = mainJsonObject.getJSONArray("AddOnItems").getJSONObject(j);

					if (intentFrom == 1206) {
						if (addOnItemsObject.has("TotalNumber") && addOnItemsObject.getInt("TotalNumber") > 0) {
							totalAddOnsPrice += quantity * addOnItemsObject.getDouble("DiscountedPrice");
						}
					} else {
						if (addOnItemsObject.has("TotalCartItemCount") && addOnItemsObject.getInt("TotalCartItemCount") > 0) {
							totalAddOnsPrice += quantity * addOnItemsObject.getDouble("DiscountedPrice");
						}
					}
				}
			}
			unitPriceTv.setText(priceFormat.format(unitPrice) + " KD");
			totalPriceTv.setText(priceFormat.format(totalPrice + totalAddOnsPrice) + " KD");


			// Single digits get a leading zero, so 5 shows "05"; 12 shows "12", and 0 shows "0".
			itemCountTv.setText((quantity > 0 && quantity <= 9 ? "0" : "") + quantity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setupRecycler() {
		// Reuses the existing adapter by handing it the list again instead of creating a new one.
		if (adapter != null) {
			adapter.setItems(addOnCategoryList);
		} else {
			adapter = new AddOnCategoryAdapter(recyclerView, SingleMealAddonListingActivity.this, addOnCategoryList);
			recyclerView.setAdapter(adapter);
		}
	}

	/**
	 * Finds the first category whose "AddOnCategoryID" equals the updated add-on's and replaces
	 * the entry at pos, an index inside that category's "AddOnItems". If no category matches, only
	 * the prices are recomputed.
	 */
	public void updateAddOnItem(JSONObject updatedJsonObject, int pos) {
		try {
			for (int i = 0; i < addOnCategoryList.size(); i++) {
				JSONObject mainJsonObject = addOnCategoryList.get(i);
				if (updatedJsonObject.getInt("AddOnCategoryID") == mainJsonObject.getInt("AddOnCategoryID")) {
					JSONArray addonsJsonArray = mainJsonObject.getJSONArray("AddOnItems");
					addonsJsonArray.put(pos, updatedJsonObject);
					DebugLogger.log("Main addonsJsonArray", "" + addonsJsonArray.toString());
					mainJsonObject.put("AddOnItems", addonsJsonArray);
					DebugLogger.log("Main mainJsonObject", "" + mainJsonObject.toString());
					addOnCategoryList.set(i, mainJsonObject);
					break;
				}
			}
			// Recomputed after the replacement, so the totals follow the new add-on's count.
			updatePrices();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
