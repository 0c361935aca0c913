/*
 * Hosts the card payment screen for a checkout. onCreate reads the checkout id, the IsVISA flag
 * and the SingleMeal marker from the intent. It adds either VISAPaymentFragment or
 * V2KentPaymentFragment to payment_container, passing the card, URL, Data and PaymentID extras as
 * arguments. Leaving goes through showCancelDialog, which the back icon opens. Confirming calls
 * cancelSingleMealPayment when the SingleMeal marker was present, otherwise cancelPayment. Either
 * one posts the checkout id to a cancel endpoint and, on success, finishes with result code 10005.
 */
package com.jalratix.shopnow.v2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.jalratix.shopnow.InternetIssueActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.utils.view.VISAPaymentFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class V2PaymentActivity extends AppCompatActivity {

    private ImageView backIcon;
    private V2KentPaymentFragment knetFragment;
    private VISAPaymentFragment visaFragment;
    /**
     * Set from the IsVISA extra in onCreate. True adds the VISA fragment; false, including a
     * missing extra, adds the Kent fragment.
     */
    private boolean isVisa = false;
    private int checkoutId = 0;
    private JSONArray myOrderList = new JSONArray();
    /**
     * Chooses which cancel method the dialog calls. It becomes true when a SingleMeal extra is
     * present, whatever its value.
     */
    private boolean singleMeal = false;

    /**
     * Sends KitchenID as 0. The request code and wait label handling are the same as in
     * cancelSingleMealPayment.
     */
    private void cancelPayment() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("LanguageCode", Manager.getSavedLocale());
            postData.put("UserCheckOutID", checkoutId);
            postData.put("KitchenID",0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        @SuppressLint("StaticFieldLeak") RequestTask myOrder = new RequestTask(this, 4001, "https://store.example/whitelabel/api/subscription/paymentcancel", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(final ApiResponse result) {
                        // Success shows the server message, sets result code 10005 and closes the
                        // activity. Failure only shows the message and leaves the payment screen
                        // open.
                        if (result.success) {
                            Toast.makeText(V2PaymentActivity.this, result.message, Toast.LENGTH_SHORT).show();
                            setResult(10005);
                            finish();
                        } else {
                            Toast.makeText(V2PaymentActivity.this, result.message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        myOrder.execute(postData);
    }

    /**
     * Single-meal variant. It posts to a different endpoint and sends Manager's kitchenId as
     * KitchenID; success and failure handling match cancelPayment.
     */
    private void cancelSingleMealPayment() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("LanguageCode", Manager.getSavedLocale());
            postData.put("UserCheckOutID", checkoutId);
            postData.put("KitchenID",Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        @SuppressLint("StaticFieldLeak") RequestTask myOrder = new RequestTask(this, 4001, "https://store.example/whitelabel/api/singlemeal/cancelpayment", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(final ApiResponse result) {
                        if (result.success) {
                            Toast.makeText(V2PaymentActivity.this, result.message, Toast.LENGTH_SHORT).show();
                            setResult(10005);
                            finish();
                        } else {
                            Toast.makeText(V2PaymentActivity.this, result.message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        myOrder.execute(postData);
    }

    /**
     * The message and both button labels use the server-supplied texts from Manager when they are
     * non-empty, and string resources otherwise.
     */
    public void showCancelDialog(){
        final Dialog dialog= new Dialog(this);
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(Manager.getInstance().paymentCancelPromptLabel.isEmpty() ? getString(R.string.payment_cancel_prompt_message) : Manager.getInstance().paymentCancelPromptLabel);

        builder1.setPositiveButton(
                Manager.getInstance().okLabel.isEmpty() ? getString(R.string.ok) : Manager.getInstance().okLabel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // singleMeal was fixed in onCreate, so the same endpoint is used for every
                        // confirmation in this activity instance.
                        if(singleMeal){
                            cancelSingleMealPayment();
                        }else {
                            cancelPayment();
                        }
                    }
                });

        builder1.setNegativeButton(
                Manager.getInstance().cancelLabel.isEmpty() ? getString(R.string.cancel) : Manager.getInstance().cancelLabel,
                new DialogInterface.OnClickListener() {
                    // Does nothing itself. AlertDialog dismisses the dialog on any button press,
                    // so the payment continues.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
        // Only the presence of the key is checked. For example, a SingleMeal extra of false still
        // selects the single-meal cancel.
        if(getIntent().hasExtra("SingleMeal")){
            singleMeal = true;
        }
        String paymentId = getIntent().getStringExtra("PaymentID");
        String amount = getIntent().getStringExtra("Amount");

        isVisa = getIntent().getBooleanExtra("IsVISA", false);
        // A missing UserCheckOutID leaves 0, which the cancel requests then send.
        checkoutId = getIntent().getIntExtra("UserCheckOutID", 0);
        ((TextView) findViewById(R.id.title_tv)).setText(Manager.getInstance().paymentLabel.isEmpty() ? getString(R.string.payment) : Manager.getInstance().paymentLabel);
        backIcon = (ImageView) findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelDialog();
            }
        });

        Intent intent = getIntent();


        // If the layout has no payment_container, no fragment is added and neither argument bundle
        // is built. A fragment restored with the saved state is kept instead of adding another.
        if (findViewById(R.id.payment_container) != null && savedInstanceState == null) {

            // Both branches build the same seven argument keys. An extra that is absent is passed
            // as an empty string.
            if (isVisa) {

                visaFragment = new VISAPaymentFragment();

                Bundle arguments = new Bundle();

                arguments.putString("nameOnCard", intent.hasExtra("nameOnCard") ?
                        intent.getStringExtra("nameOnCard") : "");
                arguments.putString("cardNumber", intent.hasExtra("cardNumber") ?
                        intent.getStringExtra("cardNumber") : "");
                arguments.putString("expMonth", intent.hasExtra("expMonth") ?
                        intent.getStringExtra("expMonth") : "");
                arguments.putString("expYear", intent.hasExtra("expYear") ?
                        intent.getStringExtra("expYear") : "");

                arguments.putString("URL", intent.hasExtra("URL") ?
                        intent.getStringExtra("URL") : "");
                arguments.putString("Data", intent.hasExtra("Data") ?
                        intent.getStringExtra("Data") : "");
                arguments.putString("PaymentID", intent.hasExtra("PaymentID") ?
                        intent.getStringExtra("PaymentID") : "");

                visaFragment.setArguments(arguments);


                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.payment_container, visaFragment);
                // The fragment goes onto the back stack. Because system back is ignored, the stack
                // is not popped by a back press.
                transaction.addToBackStack("VISAPaymentFragment");
                transaction.commit();

            } else {

                knetFragment = new V2KentPaymentFragment();

                Bundle arguments = new Bundle();

                arguments.putString("nameOnCard", intent.hasExtra("nameOnCard") ?
                        intent.getStringExtra("nameOnCard") : "");
                arguments.putString("cardNumber", intent.hasExtra("cardNumber") ?
                        intent.getStringExtra("cardNumber") : "");
                arguments.putString("expMonth", intent.hasExtra("expMonth") ?
                        intent.getStringExtra("expMonth") : "");
                arguments.putString("expYear", intent.hasExtra("expYear") ?
                        intent.getStringExtra("expYear") : "");

                arguments.putString("URL", intent.hasExtra("URL") ?
                        intent.getStringExtra("URL") : "");
                arguments.putString("Data", intent.hasExtra("Data") ?
                        intent.getStringExtra("Data") : "");
                arguments.putString("PaymentID", intent.hasExtra("PaymentID") ?
                        intent.getStringExtra("PaymentID") : "");


                knetFragment.setArguments(arguments);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.payment_container, knetFragment);
                transaction.addToBackStack("KnetPaymentFragment");
                transaction.commit();
            }

        }

        // Runs after the fragment is added. With no network, InternetIssueActivity opens on top of
        // the payment screen.
        if (!NetworkUtils.isNetworkConnected(this)) {
            startActivity(new Intent(this, InternetIssueActivity.class));
        }
    }

    // Back press is ignored; leaving goes through the cancel dialog
    @Override
    public void onBackPressed(){
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
