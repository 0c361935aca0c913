/*
 * Runs a card payment page in an AdvancedWebView and finishes PaymentActivity when a single
 * redirect prefix is reached. onAttach reads the URL from the arguments, and onCreateView sets up
 * the web view with a plain popup chrome client and loads that URL. Both onPageFinished and
 * onExternalPageRequest send URLs to handleResultUrl. For a URL under the whitelabel prefix, it
 * reads the vpc_Message value and shows a blocking progress dialog; after 7 seconds the activity
 * finishes as OK for Approved, or as CANCELED otherwise. onDestroy drops pending delayed runnables
 * and the dialog, so nothing fires after teardown.
 */
package com.jalratix.shopnow.utils.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalratix.shopnow.PaymentActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.util.DebugLogger;

import im.delight.android.webview.AdvancedWebView;

public class VISAPaymentFragment extends Fragment implements AdvancedWebView.Listener {

    private AdvancedWebView webView;
    private PopupWindowChromeClient popupClient;
    private ProgressBar progressBar;
    private TextView loadingText;
    private TextView cancelTextView;

    // Result parse codes
    String result = "";

    private String url = "";

    private PaymentActivity paymentActivity;

    /**
     * Holds the delayed finish runnables so that onDestroy can remove all of them with
     * removeCallbacksAndMessages(null).
     */
    private final Handler resultHandler = new Handler();
    /**
     * Holds the most recent finalizing dialog so onDestroy can dismiss it; each new result URL
     * replaces it with a new dialog.
     */
    private ProgressDialog resultDialog;

    /**
     * Show the cancel payment dialog
     */
    private void cancelPayment() {
        ((PaymentActivity) getActivity()).showCancelDialog();
    }

    // ======================================================
    // Overrides
    // ======================================================
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getArguments();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        webView.onActivityResult(requestCode, resultCode, data);

        // Request code 1234 finishes the activity as successful regardless of resultCode; the web
        // view gets the result first so it can handle its own requests.
        if (requestCode == 1234) {

            paymentActivity.setResult(Activity.RESULT_OK);
            paymentActivity.finish();

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Cast activity
        paymentActivity = (PaymentActivity) context;

        Manager.getInstance().getPrefsStore();
        // Arguments holding URL must be set before attach, or getArguments() is null and this line
        // throws.
        url = getArguments().getString("URL");
        String paymentId = getArguments().getString("PaymentID");

        Manager.getInstance().onPrefsChanged(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View contentView = inflater.inflate(R.layout.fragment_visa_payment, container, false);

        loadingText = (TextView) contentView.findViewById(R.id.loading_html_content);
        cancelTextView = (TextView) contentView.findViewById(R.id.cancel_transaction_process);
        cancelTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelPayment();
            }
        });
        progressBar = (ProgressBar) contentView.findViewById(R.id.loading_progressBar);
        webView = (AdvancedWebView) contentView.findViewById(R.id.payment_container_webview);
        webView.setListener(getActivity(), this);
        // Only this host loads inside the view; navigation to any other host is reported through
        // onExternalPageRequest.
        webView.addPermittedHostname("gateway.example");
        webView.setThirdPartyCookiesEnabled(true);
        webView.setCookiesEnabled(true);
        webView.setMixedContentAllowed(false);
        webView.setDesktopMode(false);

        webView.getSettings().setSupportMultipleWindows(true);

        // Plain popup client with no progress override, so the loading state here depends only on
        // onPageStarted and handleResultUrl.
        popupClient = new PopupWindowChromeClient(getActivity(), webView);
        webView.setWebChromeClient(popupClient);

        DebugLogger.log("Knet", "onCreateView URL : " + url);

        webView.loadUrl(url);

        return contentView;
    }

    @Override
    public void onDestroy() {
        // Every pending finish runnable is removed before the dialog and web view go, so no
        // delayed setResult or finish runs after destroy.
        resultHandler.removeCallbacksAndMessages(null);
        if (resultDialog != null && resultDialog.isShowing()) {
            resultDialog.dismiss();
        }
        webView.setThirdPartyCookiesEnabled(false);
        webView.setCookiesEnabled(false);

        popupClient.destroyPopup();
        webView.onDestroy();

        super.onDestroy();

        Manager.getInstance().onPrefsChanged(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Manager.getInstance().onPrefsChanged(false);
    }

    @SuppressLint("NewApi")
    @Override
    public void onPause() {
        // Pause browser.
        webView.onPause();
        super.onPause();
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();

        // Resume browser
        webView.onResume();
    }

    private void handleResultUrl(String url) {

        // Only URLs starting with this prefix are treated as results; every other URL passes
        // through with no effect.
        if (url.startsWith("https://gateway.example/whitelabel/")) {

            webView.setVisibility(View.INVISIBLE);

            int messageIndex = url.indexOf("vpc_Message=");
            // 12 is the length of vpc_Message=. The value runs to the next ampersand or the end of
            // the URL and is not URL-decoded; for example, "...vpc_Message=Approved&x=1" gives
            // Approved, while a missing key leaves the value empty.
            result = messageIndex >= 0 ? url.substring(messageIndex + 12) : "";
            if(result.contains("&")){
                result = result.substring(0, result.indexOf("&"));
            }

            DebugLogger.log("VISAPaymentFragment", "onExternalPageRequest result : " + result);

            // The dialog is non-cancelable, so it stays up until the runnable below or onDestroy
            // dismisses it.
            final ProgressDialog progressDialog = new ProgressDialog(paymentActivity);
            progressDialog.setMessage(Manager.getInstance().paymentFinalizingLabel.isEmpty() ? getString(R.string.payment_finilizing) : Manager.getInstance().paymentFinalizingLabel);
            progressDialog.setCancelable(false);
            progressDialog.show();
            resultDialog = progressDialog;

            // After 7000 ms, and only if its own dialog is still showing, a result equal to
            // Approved (ignoring case) finishes with RESULT_OK. Anything else, including an empty
            // value, finishes with RESULT_CANCELED and no data. The result field is read only when
            // the runnable runs, so a later URL may have replaced it.
            resultHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();

                        if (result.equalsIgnoreCase("Approved")) {
                            paymentActivity.setResult(Activity.RESULT_OK);
                            paymentActivity.finish();
                        } else {
                            paymentActivity.setResult(Activity.RESULT_CANCELED);
                            paymentActivity.finish();
                        }

                    }
                }
            }, 7000);


        }
    }

    @Override
    public void onExternalPageRequest(String url) {
        DebugLogger.log("VISAPaymentFragment", "onExternalPageRequest url : " + url);
        handleResultUrl(url);
    }

    @Override
    public void onPageFinished(String url) {
        DebugLogger.log("VISAPaymentFragment", "onPageFinished : " + url);
        handleResultUrl(url);
    }

    @Override
    public void onDownloadRequested(String s, String s1, String s2, long l, String s3, String s4) {

    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        DebugLogger.log("VISAPaymentFragment", "onPageStarted : " + url);

        // Result-prefix pages are hidden behind the progress bar and the in-progress label; any
        // other page start shows the web view and hides both.
        if (url.startsWith("https://gateway.example/whitelabel/")) {
            webView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            loadingText.setText(Manager.getInstance().paymentInProgressLabel.isEmpty() ? getString(R.string.payment_in_progress) : Manager.getInstance().paymentInProgressLabel);
            loadingText.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        DebugLogger.log("VISAPaymentFragment", "onPageError failingUrl : " + failingUrl);
        DebugLogger.log("VISAPaymentFragment", "onPageError description : " + description);
    }
}
