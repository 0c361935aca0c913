/*
 * Shows the summary of one single-meal order. Localized captions come from the stored label master
 * data. When the screen is started with isForQuickSummary, the order JSON in the data extra is
 * rendered as one inflated row per item, plus totals, item count, delivery time and address.
 * Without that flag only the captions are filled in. Prices use three decimals and a trailing "
 * KD". Leaving by the back key or the back icon both close the screen with RESULT_OK.
 */
package com.jalratix.shopnow.singlemeal;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.jalratix.shopnow.R;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.util.LocaleUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleMealOrderSummaryActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView backIcon;

    /**
     * Only when this is true is the order body filled in. It stays false if the extra is absent.
     */
    private boolean quickSummary = false;
    /**
     * Parsed from the data extra. It supplies Items, the totals and the delivery fields.
     */
    private JSONObject orderJson;
    private JSONArray labels = new JSONArray();
    private TextView subtotalView, deliveryView, discountView, qtyView, deliveryTimeView, addressLabelView, addressView;
    private LinearLayout itemsLayout;
    /**
     * Always three decimal places and at least one integer digit. For example, 2.5 becomes 2.500,
     * and 0.1234 becomes 0.123.
     */
    NumberFormat priceFormat = new DecimalFormat("#0.000");

    public SingleMealOrderSummaryActivity() {
        // The built options are not kept.
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
        optionsBuilder.considerExifParams(true);
        optionsBuilder.bitmapConfig(Bitmap.Config.ARGB_8888);
        optionsBuilder.build();
    }

    /**
     * Filled by loadLabels and left empty if their keys are not found. itemsLabel follows the item
     * count. The subtotal, discount and delivery labels are also written straight into their
     * caption views.
     */
    public String summaryLabel = "",
            itemsLabel = "",
            subtotalLabel = "",
            discountLabel = "",
            deliveryLabel = "";

    /**
     * Finds the MobileSingleMealOrderActivityScreen form in the stored label master data. In the
     * saved locale it sets the title and the subtotal, discount and delivery captions, and it
     * keeps itemsLabel for the quantity text. It must run after setContentView because it looks
     * views up by id. It must also run before the quick-summary block, which reads itemsLabel.
     */
    private void loadLabels() {
        String labelJsons = Manager.getInstance().getPrefsStore().getLabelsMasterData();
        if (labelJsons.isEmpty()) {
            return;
        }

        try {
            JSONArray jsonArray = new JSONArray(labelJsons);
            // This local array shadows the field. If no form matches, it stays empty and no
            // caption is changed.
            JSONArray labels = new JSONArray();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                if (obj.getString("FormName").equals("MobileSingleMealOrderActivityScreen")) {
                    labels = obj.getJSONArray("Labels");
                    break;
                }
            }

            for (int j = 0; j < labels.length(); j++) {
                JSONObject obj = labels.getJSONObject(j);
                String langCode = Manager.getSavedLocale();
                if (obj.getString("LabelKey").equals("sm_order_id")) {
                    String msg = obj.getString(langCode);

                }

                if (obj.getString("LabelKey").equals("sm_order_summary")) {
                    summaryLabel = obj.getString(langCode);
                    TextView titleTv = findViewById(R.id.title_tv);
                    titleTv.setText(summaryLabel);
                }

                if (obj.getString("LabelKey").equals("sm_order_details")) {
                    String msg = obj.getString(langCode);

                }

                if (obj.getString("LabelKey").equals("sm_items")) {
                    itemsLabel = obj.getString(langCode);
                }

                if (obj.getString("LabelKey").equals("sm_subtotal")) {
                    subtotalLabel = obj.getString(langCode);
                    TextView lbl = findViewById(R.id.subtotal_amount_label_tv);
                    lbl.setText(subtotalLabel);
                }

                if (obj.getString("LabelKey").equals("sm_discounted_amount")) {
                    discountLabel = obj.getString(langCode);
                    TextView lbl = findViewById(R.id.discount_amount_label_tv);
                    lbl.setText(discountLabel);
                }

                if (obj.getString("LabelKey").equals("sm_Delivery_charges")) {
                    deliveryLabel = obj.getString(langCode);
                    TextView lbl = findViewById(R.id.delivery_amount_label_tv);
                    lbl.setText(deliveryLabel);
                }

                if (obj.getString("LabelKey").equals("sm_invoice")) {
                    String msg = obj.getString(langCode);

                }

                if (obj.getString("LabelKey").equals("sm_help")) {
                    String msg = obj.getString(langCode);

                }

                if (obj.getString("LabelKey").equals("sm_payment_id")) {
                    String msg = obj.getString(langCode);

                }

                if (obj.getString("LabelKey").equals("sm_payment_method")) {
                    String msg = obj.getString(langCode);

                }

                if (obj.getString("LabelKey").equals("sm_payment_tranID")) {
                    String msg = obj.getString(langCode);

                }

                if (obj.getString("LabelKey").equals("sm_payment_trackID")) {
                    String msg = obj.getString(langCode);

                }

                if (obj.getString("LabelKey").equals("sm_confirmation")) {
                    String msg = obj.getString(langCode);

                }

                if (obj.getString("LabelKey").equals("sm_your_desi_meals")) {
                    String msg = obj.getString(langCode);

                }

                if (obj.getString("LabelKey").equals("sm_delivery_details")) {
                    String msg = obj.getString(langCode);

                }

                if (obj.getString("LabelKey").equals("sm_payment_details")) {
                    String msg = obj.getString(langCode);

                }

                if (obj.getString("LabelKey").equals("sm_payment_cancel_confirmation")) {
                    String msg = obj.getString(langCode);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_meal_order_summary);

        backIcon = findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(this);

        // The direction check reads the locale_settings preference. An RTL language swaps in the
        // mirrored back arrow.
        String lang = PreferenceManager.getDefaultSharedPreferences(this).getString("locale_settings", "");
        if (LocaleUtils.isRtlLanguage(lang)) {
            backIcon.setImageResource(R.drawable.back_icon_black_reverse);
        }

        int orderId = getIntent().getIntExtra("SingleMealID", 0);
        int intentFrom = 0;
        boolean isCod = false;
        if (getIntent().hasExtra("IntentFrom")) {
            intentFrom = getIntent().getIntExtra("IntentFrom", 0);
        }

        if (getIntent().hasExtra("isCod")) {
            isCod = getIntent().getBooleanExtra("isCod", false);
        }

        if (getIntent().hasExtra("isForQuickSummary")) {
            quickSummary = getIntent().getBooleanExtra("isForQuickSummary", false);
        }


        subtotalView = findViewById(R.id.subtotal_amount_tv);
        deliveryView = findViewById(R.id.delivery_amount_tv);
        discountView = findViewById(R.id.discount_amount_tv);
        qtyView = findViewById(R.id.qty_label_tv);
        deliveryTimeView = findViewById(R.id.delivery_time_info_lbl_tv);
        addressLabelView = findViewById(R.id.address_info_lbl_tv);
        addressView = findViewById(R.id.address_info_tv);
        itemsLayout = findViewById(R.id.item_info_layout);

        // Labels load before the order data so that itemsLabel is already set when the quantity
        // text is built.
        loadLabels();

        if (quickSummary) {
            try {
                // Expects a JSON object string. A malformed string or a missing key throws
                // JSONException, which is caught below, so views not yet reached keep their layout
                // text.
                orderJson = new JSONObject(getIntent().getStringExtra("data"));
                JSONArray items = orderJson.getJSONArray("Items");

                // Clears any placeholder rows so the list holds exactly one row per item.
                itemsLayout.removeAllViews();


                for (int i = 0; i < items.length(); i++) {
                    View view = View.inflate(this, R.layout.order_details_list_item_view, null);

                    TextView priceTv = view.findViewById(R.id.price_tv);
                    TextView nameTv = view.findViewById(R.id.item_name_tv);
                    TextView qtyTv = view.findViewById(R.id.item_qty_tv);
                    TextView addOnTv = view.findViewById(R.id.item_desc_tv);

                    priceTv.setText(priceFormat.format(items.getJSONObject(i).getDouble("TotalAmount")) + " KD");
                    nameTv.setText(items.getJSONObject(i).getString("Name"));
                    // For example, a TotalNumber of 2 shows as "2 X ".
                    qtyTv.setText(items.getJSONObject(i).getInt("TotalNumber") + " X ");

                    String addOnText = "";
                    // Add-ons are joined one per line as name, colon and price, with no leading
                    // newline before the first. An item with an empty AddOnItems array gets empty
                    // text. An item without the array throws JSONException.
                    for (int j = 0; j < items.getJSONObject(i).getJSONArray("AddOnItems").length(); j++) {
                        JSONObject addOn = items.getJSONObject(i).getJSONArray("AddOnItems").getJSONObject(j);
                        double price = addOn.getDouble("TotalAmount");
                        if (addOnText.isEmpty()) {
                            addOnText += addOn.getString("Name") + "  :  " + priceFormat.format(price) + " KD ";
                        } else {
                            addOnText += "\n" + addOn.getString("Name") + "  :  " + priceFormat.format(price) + " KD ";
                        }
                    }
                    addOnTv.setText(addOnText);

                    itemsLayout.addView(view);
                }


                TextView totalPriceTv = findViewById(R.id.pay_amount_tv);
                // The totals come from the order JSON as given and are not recomputed from the
                // item rows.
                totalPriceTv.setText(priceFormat.format(orderJson.getDouble("TotalAmount")) + " KD");
                subtotalView.setText(priceFormat.format(orderJson.getDouble("SubTotal")) + " KD");
                // The discount is shown with a leading minus and the delivery charge with a
                // leading plus, both in the same three-decimal format.
                discountView.setText("- " +priceFormat.format(orderJson.getDouble("DiscountedAmount")) + " KD");
                deliveryView.setText("+ " +priceFormat.format(orderJson.getDouble("DeliveryCharges")) + " KD");

                // Counts item rows, not units. For example, two items with a TotalNumber of 3 each
                // show as 2 followed by itemsLabel.
                qtyView.setText(items.length() + " " + itemsLabel);

                addressLabelView.setText(orderJson.getString("AddressType"));
                deliveryTimeView.setText(orderJson.getString("SelectedDate") + ", " + orderJson.getString("SelectedDay") + ", " + orderJson.getString("DeliveryType"));
                // An empty Company leaves a leading comma, which is dropped. For example, Company
                // "" and address "Block 5" give " , Block 5", which trims to ", Block 5", then
                // cuts to " Block 5", and is trimmed again below to "Block 5".
                String address = orderJson.getString("Company") + " , " + orderJson.getString("SelectedAddress");
                if (address.trim().startsWith(",")) {
                    address = address.trim().substring(1);
                }

                addressView.setText(address.trim());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns RESULT_OK, the same as the back icon.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Only the back icon is registered with this listener, so any other view id does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_icon_img) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
