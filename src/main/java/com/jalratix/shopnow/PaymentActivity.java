/*
 * Hosts one payment fragment in payment_container and lets the user cancel the pending payment.
 * The IsVISA extra decides which fragment type is created when none was restored, and card
 * details, URL and PaymentID extras are passed as its arguments. The toolbar back icon opens a
 * confirmation dialog, and system back is ignored. Confirming posts a cancel request for either a
 * single meal or a subscription, chosen by the SingleMeal extra, using the same id from
 * SubscriptionDetailID. A successful cancel returns result 10005 and closes the screen.
 */
package com.jalratix.shopnow;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.utils.view.KentPaymentFragment;
import com.jalratix.shopnow.utils.view.VISAPaymentFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends AppCompatActivity {

    private VISAPaymentFragment visaFragment;
    private KentPaymentFragment knetFragment;
    private ImageView backButton;
    /**
     * Read from IsVISA, default false; it decides which fragment is added when none was restored.
     */
    private boolean isVisa;
    /**
     * Read from the SubscriptionDetailID extra, default 0. The single-meal cancel sends the same
     * value under the SingleMealID key.
     */
    private int subscriptionDetailId;
    /**
     * Set when a SingleMeal extra is present at all, whatever its value.
     */
    private boolean isSingleMeal;

    public PaymentActivity() {
        isVisa = false;
        subscriptionDetailId = 0;
        isSingleMeal = false;
    }

    /**
     * Posts a subscription payment cancel with a progress dialog. Success shows the server
     * message, sets 10005 and finishes; failure only shows the message and leaves the payment
     * screen open.
     */
    private void cancelSubscriptionPayment() {

        JSONObject jsonRequest = new JSONObject();

        try {
            jsonRequest.put("LanguageCode", Manager.getSavedLocale());
            jsonRequest.put("SubscriptionDetailID", subscriptionDetailId);
            jsonRequest.put("KitchenID",Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncTask<JSONObject, Void, ApiResponse> request = new RequestTask(
                this,
                4001,
                "https://store.example/whitelabel/api/subscription/cancelpayment",
                true,
                false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse apiResult) {
                        if (apiResult.success) {
                            Toast.makeText(PaymentActivity.this, apiResult.message, Toast.LENGTH_SHORT).show();
                            setResult(10005);
                            finish();
                        } else {
                            Toast.makeText(PaymentActivity.this, apiResult.message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        request.execute(new JSONObject[]{jsonRequest});
    }

    /**
     * Same flow as cancelSubscriptionPayment, but it calls the single-meal cancel endpoint.
     */
    private void cancelSingleMealPayment() {

        JSONObject jsonRequest = new JSONObject();

        try {
            jsonRequest.put("LanguageCode", Manager.getSavedLocale());
            // The id read from SubscriptionDetailID is reused here under the single-meal key.
            jsonRequest.put("SingleMealID", subscriptionDetailId);
            jsonRequest.put("KitchenID",Manager.getInstance().kitchenId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncTask<JSONObject, Void, ApiResponse> request = new RequestTask(
                this,
                4001,
                "https://store.example/whitelabel/api/singlemeal/cancelpayment",
                true,
                false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse apiResult) {
                        if (apiResult.success) {
                            Toast.makeText(PaymentActivity.this, apiResult.message, Toast.LENGTH_SHORT).show();
                            setResult(10005);
                            finish();
                        } else {
                            Toast.makeText(PaymentActivity.this, apiResult.message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        request.execute(new JSONObject[]{jsonRequest});
    }

    /**
     * Asks for confirmation before cancelling. OK runs the single-meal or subscription cancel
     * according to isSingleMeal, and the negative button only closes the dialog.
     */
    public void showCancelDialog() {

        Dialog mDialog = new Dialog(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Each dialog text uses the label cached on Manager and falls back to the string resource
        // when that label is empty.
        builder.setMessage(Manager.getInstance().paymentCancelPromptLabel.isEmpty() ? getString(R.string.payment_cancel_prompt_message) : Manager.getInstance().paymentCancelPromptLabel)
                .setPositiveButton(Manager.getInstance().okLabel.isEmpty() ? getString(R.string.ok) : Manager.getInstance().okLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if(isSingleMeal){
                            cancelSingleMealPayment();
                        }else{
                            cancelSubscriptionPayment();
                        }

                    }
                })
                .setNegativeButton(Manager.getInstance().cancelLabel.isEmpty() ? getString(R.string.cancel) : Manager.getInstance().cancelLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * Forwards results to whichever payment fragment onCreate created or restored. At most one of the two is
     * non-null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (visaFragment != null) {
            visaFragment.onActivityResult(requestCode, resultCode, data);
        }

        if (knetFragment != null) {
            knetFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored on this screen.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));

        if (getIntent().hasExtra("SingleMeal")) {
            isSingleMeal = true;
        }
        getIntent().getStringExtra("PaymentID");
        getIntent().getStringExtra("Amount");
        // With the extra missing this is false, so the other payment fragment is the default.
        isVisa = getIntent().getBooleanExtra("IsVISA", false);
        subscriptionDetailId = getIntent().getIntExtra("SubscriptionDetailID", 0);

        final TextView titleTextView = (TextView) findViewById(R.id.title_tv);
        titleTextView.setText(Manager.getInstance().paymentLabel.isEmpty() ? getString(R.string.payment) : Manager.getInstance().paymentLabel);

        backButton = (ImageView) findViewById(R.id.back_icon_img);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar back icon is the on-screen path out, and it always goes through the
                // cancel prompt.
                showCancelDialog();
            }
        });

        Intent intent = getIntent();

        // Nothing is added when the layout has no payment_container.
        if (findViewById(R.id.payment_container) != null) {

            // A fragment restored with the saved state is kept. Otherwise the two branches that
            // add one pass the same six arguments, each defaulting to an empty string when its
            // extra is absent.
            Fragment restored = getSupportFragmentManager().findFragmentById(R.id.payment_container);
            // instanceof is false for null, so on a fresh start neither restore branch matches and
            // isVisa picks the fragment to create.
            if (restored instanceof VISAPaymentFragment) {
                visaFragment = (VISAPaymentFragment) restored;
            } else if (restored instanceof KentPaymentFragment) {
                knetFragment = (KentPaymentFragment) restored;
            } else if (isVisa) {

                visaFragment = new VISAPaymentFragment();

                Bundle args = new Bundle();
                args.putString("nameOnCard", intent.hasExtra("nameOnCard") ? intent.getStringExtra("nameOnCard") : "");
                args.putString("cardNumber", intent.hasExtra("cardNumber") ? intent.getStringExtra("cardNumber") : "");
                args.putString("expMonth", intent.hasExtra("expMonth") ? intent.getStringExtra("expMonth") : "");
                args.putString("expYear", intent.hasExtra("expYear") ? intent.getStringExtra("expYear") : "");
                args.putString("URL", intent.hasExtra("URL") ? intent.getStringExtra("URL") : "");
                args.putString("PaymentID", intent.hasExtra("PaymentID") ? intent.getStringExtra("PaymentID") : "");
                visaFragment.setArguments(args);

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.payment_container, visaFragment);
                // The fragment goes on the back stack, but onBackPressed here never calls super,
                // so system back does not pop it.
                fragmentTransaction.addToBackStack("VISAPaymentFragment");
                fragmentTransaction.commit();

            } else {

                knetFragment = new KentPaymentFragment();

                Bundle args = new Bundle();
                args.putString("nameOnCard", intent.hasExtra("nameOnCard") ? intent.getStringExtra("nameOnCard") : "");
                args.putString("cardNumber", intent.hasExtra("cardNumber") ? intent.getStringExtra("cardNumber") : "");
                args.putString("expMonth", intent.hasExtra("expMonth") ? intent.getStringExtra("expMonth") : "");
                args.putString("expYear", intent.hasExtra("expYear") ? intent.getStringExtra("expYear") : "");
                args.putString("URL", intent.hasExtra("URL") ? intent.getStringExtra("URL") : "");
                args.putString("PaymentID", intent.hasExtra("PaymentID") ? intent.getStringExtra("PaymentID") : "");
                knetFragment.setArguments(args);

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.payment_container, knetFragment);
                fragmentTransaction.addToBackStack("KnetPaymentFragment");
                fragmentTransaction.commit();

            }
        }

        // The connectivity check runs after the fragment is added and only opens the
        // internet-issue screen on top.
        if (!NetworkUtils.isNetworkConnected(this)) {
            startActivity(new Intent(this, InternetIssueActivity.class));
        }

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
