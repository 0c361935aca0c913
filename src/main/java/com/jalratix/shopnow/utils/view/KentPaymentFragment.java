/*
 * Runs a payment page in an AdvancedWebView and turns the redirect URLs it reaches into a result
 * for PaymentActivity. onAttach reads the payment URL from the arguments, and onCreateView sets up
 * the web view and a progress-aware chrome client and loads that URL; the chrome client counts
 * finished loads to switch the loading labels and hide the page. Both onPageFinished and
 * onExternalPageRequest pass URLs to handleResultUrl, which parses a result URL's query values
 * into fields and starts a 10-second countdown. A later response URL, or the end of the countdown,
 * calls finishWithResult, which sets the activity result once and finishes the activity.
 * Manager.onPrefsChanged is set true on attach, and false on a result URL, on destroy and on
 * detach.
 */
package com.jalratix.shopnow.utils.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalratix.shopnow.PaymentActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.KeyboardUtils;

import im.delight.android.webview.AdvancedWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class KentPaymentFragment extends Fragment implements AdvancedWebView.Listener {

    // Result parse codes
    String result = "";
    /**
     * Filled by handleResultUrl from the URL's PaymentID, TranID, TrackID and UDF1 values and
     * returned as extras when the result is not CAPTURED; each stays empty when its key is
     * missing.
     */
    String paymentIdResult = "";
    String transactionId = "";
    String trackId = "";
    String orderId = "";
    int resultCount = 0;

    /**
     * Counts how many times the chrome client has seen progress reach 100; it selects the loading
     * label and decides when the page is hidden.
     */
    private int loadedPageCount = 0;
    private AdvancedWebView webView;
    private PopupWindowChromeClient popupClient;
    private ProgressBar progressBar;
    private TextView loadingText;
    private TextView cancelTextView;

    private String paymentUrl = "";
    private String paymentId = "";

    private boolean loadComplete;
    /**
     * Lets finishWithResult act only once, since the countdown finishing and a response URL can
     * each lead there.
     */
    private boolean resultSent = false;

    private PaymentActivity paymentActivity;

    private Runnable finishRunnable = new Runnable() {

        @Override
        public void run() {
        }
    };

    /**
     * Ten-second countdown with one-second ticks, started when a result URL is parsed. Each tick
     * keeps the progress bar and in-progress label visible; on finish both are hidden and the
     * parsed result is sent. A knetresponse URL cancels it and finishes early.
     */
    private CountDownTimer redirectTimer = new CountDownTimer(10000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            // The label from Manager wins unless it is empty, in which case the bundled string
            // resource is used; the same rule applies to every label below.
            loadingText.setText(Manager.getInstance().paymentInProgressLabel.isEmpty() ? getString(R.string.payment_in_progress) : Manager.getInstance().paymentInProgressLabel);
            progressBar.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);

        }

        @Override
        public void onFinish() {
            progressBar.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
            finishWithResult();
        }
    };

    /**
     * Show the cancel payment dialog
     */
    private void cancelPayment() {
        ((PaymentActivity) getActivity()).showCancelDialog();
    }

    private void finishWithResult() {

        if (resultSent) {
            return;
        }

        resultSent = true;
        // The result is delivered 100 ms later through a Handler on the calling thread's Looper.
        // The flag is set before posting, so a second call within that window returns at once.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                // Only a result equal to CAPTURED, ignoring case, counts as success and finishes
                // with RESULT_OK and no data. Any other value, including an empty one when no
                // Result= was found, returns RESULT_CANCELED with all the parsed fields.
                if (result.equalsIgnoreCase("CAPTURED")) {
                    paymentActivity.setResult(Activity.RESULT_OK);
                    paymentActivity.finish();
                }
                // Store result data in an intent and return
                else {
                    Intent resultData = new Intent();
                    resultData.putExtra("paymentID", paymentIdResult);
                    resultData.putExtra("transactionID", transactionId);
                    resultData.putExtra("trackID", trackId);
                    resultData.putExtra("result", result);
                    resultData.putExtra("orderID", orderId);
                    paymentActivity.setResult(Activity.RESULT_CANCELED, resultData);
                    paymentActivity.finish();
                }
            }

        }, 100);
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


        // Request code 1234 finishes the activity as successful whatever resultCode is; the web
        // view is handed the result first so it can handle its own requests.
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
        // The fragment must be created with arguments holding URL, or getArguments() is null and
        // this line throws; the payment id is only logged.
        paymentUrl = getArguments().getString("URL");
        paymentId = getArguments().getString("PaymentID");

        // Log params
        DebugLogger.log("Knet", "onActivityCreated URL : " + paymentUrl);
        DebugLogger.log("Knet", "onActivityCreated mPaymentID : " + paymentId);

        Manager.getInstance().onPrefsChanged(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View contentView = inflater.inflate(R.layout.fragment_kent_payment, container, false);

        loadingText = (TextView) contentView.findViewById(R.id.loading_html_content);
        cancelTextView = (TextView) contentView.findViewById(R.id.cancel_transaction_process);
        cancelTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelPayment();
            }
        });
        progressBar = (ProgressBar) contentView.findViewById(R.id.loading_progressBar);
        webView = (AdvancedWebView) contentView.findViewById(R.id.kent_payment_container_webview);
        // Pages on the hostnames added below load inside the view. The library reports navigation
        // to any other host through onExternalPageRequest, which also routes to handleResultUrl.
        webView.setListener(getActivity(), this);
        webView.addPermittedHostname("knetpay.com.kw");
        webView.addPermittedHostname("merchant.example");
        webView.addPermittedHostname("kpaytest.com.kw");
        webView.addPermittedHostname("kpay.com.kw");
        webView.addPermittedHostname("gateway.example");
        webView.setThirdPartyCookiesEnabled(true);
        webView.setCookiesEnabled(true);
        webView.setMixedContentAllowed(false);
        webView.setDesktopMode(false);

        webView.getSettings().setSupportMultipleWindows(true);

        // Subclasses the popup chrome client so every progress update also drives the loading
        // label and the page's visibility.
        popupClient = new PopupWindowChromeClient(getActivity(), webView) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                KeyboardUtils.hideKeyboard(paymentActivity);
                DebugLogger.log("Knet", "mLoadedPageCounter : " + loadedPageCount);

                try {

                    String currentUrl = view.getUrl();

                    // Checks the lower-cased URL for any of the result, error or cancel patterns
                    // and hides the page as soon as one appears, so the final page stays out of
                    // view while handleResultUrl processes it.
                    if (currentUrl.toLowerCase().indexOf("&result=") >= 0
                            || currentUrl.toLowerCase().indexOf("/#/result?") >= 0
                            || currentUrl.toLowerCase().indexOf("/result/?") >= 0
                            || currentUrl.toLowerCase().indexOf("/#/error") >= 0
                            || currentUrl.toLowerCase().indexOf("/#/cancel") >= 0) {
                        view.setVisibility(View.INVISIBLE);
                    }


                    // With 0 or 1 finished loads the please-wait label shows, and with 3 or more
                    // the payment-in-progress label shows; at exactly 2 the label keeps its
                    // previous text.
                    if (loadedPageCount >= 3) {
                        loadingText.setText(Manager.getInstance().paymentInProgressLabel.isEmpty() ? getString(R.string.payment_in_progress) : Manager.getInstance().paymentInProgressLabel);
                    } else if (loadedPageCount <= 1) {
                        loadingText.setText(Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel);
                    }
                    // From KitKat on, the page is hidden after 5 finished loads; on older versions
                    // it is hidden after 3.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        if (loadedPageCount >= 5)
                            webView.setVisibility(View.INVISIBLE);
                    } else {
                        if (loadedPageCount >= 3)
                            webView.setVisibility(View.INVISIBLE);
                    }

                    loadingText.setVisibility(View.VISIBLE);

                    // A load reaching 100 counts as one finished page. For example, after the
                    // third such update the count is 3, and the next update switches to the
                    // in-progress label.
                    if (newProgress == 100) {

                        loadedPageCount++;


                        // Hide the loading text now
                        loadingText.setVisibility(View.GONE);

                        if (!loadComplete) {
                            loadComplete = true;
                        }
                    }
                } catch (Exception e) {
                    // Any exception here, such as one caused by a null current URL, ends this
                    // update quietly and skips whatever steps remain.
                    return;
                }
            }

        };
        webView.setWebChromeClient(popupClient);

        DebugLogger.log("Knet", "onCreateView URL : " + paymentUrl);

        webView.loadUrl(paymentUrl);

        return contentView;
    }

    @Override
    public void onDestroy() {

        // The countdown is cancelled first, so no tick or finish touches the views after the web
        // view is torn down.
        redirectTimer.cancel();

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
        webView.onPause();
        super.onPause();
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    /**
     * Classifies a URL coming from either page callback. A result, error or cancel URL has its
     * values parsed into fields and starts the countdown. A knetresponse URL stops the countdown
     * and finishes right away. Any other URL is ignored.
     */
    private void handleResultUrl(String url) {
        KeyboardUtils.hideKeyboard(paymentActivity);
        DebugLogger.log("Knet", "finalizeForResultPageDisplay: " + url);

        if (url.toLowerCase().indexOf("&result=") >= 0
                || url.toLowerCase().indexOf("/#/result?") >= 0
                || url.toLowerCase().indexOf("/result/?") >= 0
                || url.toLowerCase().indexOf("/#/error") >= 0
                || url.toLowerCase().indexOf("/#/cancel") >= 0) {

            webView.setVisibility(View.GONE);
            Manager.getInstance().onPrefsChanged(false);

            // Key lookups are case-sensitive on the original URL, while the pattern test above
            // uses the lower-cased URL. Each value runs from just after its key to the next
            // ampersand or the end of the URL; for example,
            // "...?PaymentID=77&Result=CAPTURED&TrackID=9" gives result CAPTURED, paymentIdResult
            // 77 and trackId 9. Only the result is URL-decoded, and if the encoding is rejected
            // the raw text stays.
            result = url.indexOf("Result=") >= 0 ? url.substring(url.indexOf("Result=") + 7) : "";
            if(result.contains("&")){
                result = result.substring(0, result.indexOf("&"));
            }
            try {
                result = URLDecoder.decode(result, "UTF-8");
            } catch (
                    UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            DebugLogger.log("TAG", "result : " + result);

            // The offsets 10, 7, 8 and 5 are the lengths of PaymentID=, TranID=, TrackID= and
            // UDF1=; a missing key leaves its field empty.
            paymentIdResult = url.indexOf("PaymentID=") >= 0 ? url.substring(url.indexOf("PaymentID=") + 10) : "";
            if(paymentIdResult.contains("&")){
                paymentIdResult = paymentIdResult.substring(0, paymentIdResult.indexOf("&"));
            }
            DebugLogger.log("TAG", "finalPaymentID : " + paymentIdResult);

            transactionId = url.indexOf("TranID=") >= 0 ? url.substring(url.indexOf("TranID=") + 7) : "";
            if(transactionId.contains("&")){
                transactionId = transactionId.substring(0, transactionId.indexOf("&"));
            }
            DebugLogger.log("TAG", "finalTransactionID : " + transactionId);

            trackId = url.indexOf("TrackID=") >= 0 ? url.substring(url.indexOf("TrackID=") + 8) : "";
            if(trackId.contains("&")){
                trackId = trackId.substring(0, trackId.indexOf("&"));
            }
            DebugLogger.log("TAG", "trackID : " + trackId);

            orderId = url.indexOf("UDF1=") >= 0 ? url.substring(url.indexOf("UDF1=") + 5) : "";
            if(orderId.contains("&")){
                orderId = orderId.substring(0, orderId.indexOf("&"));
            }
            DebugLogger.log("TAG", "orderID : " + orderId);

            // The parsed result is delivered only when the countdown ends or a later knetresponse
            // URL arrives, not at this point.
            redirectTimer.start();
            resultCount = resultCount + 1;
        } else if (url.toLowerCase().indexOf("knetresponse;dbupdated=") >= 0
                || url.toLowerCase().indexOf("knetresponse") >= 0
                && url.toLowerCase().indexOf("&errorURL=".toLowerCase()) < 0
                && url.toLowerCase().indexOf("param=paymentInit&trandata=".toLowerCase()) < 0) {

            // This branch matches a URL containing knetresponse;dbupdated=, or one containing
            // knetresponse with neither &errorurl= nor param=paymentinit&trandata=, because &&
            // binds tighter than ||. It sends whatever fields were parsed earlier, which may still
            // be empty.
            if (redirectTimer != null)
                redirectTimer.cancel();

            finishWithResult();
        }
    }

    @Override
    public void onExternalPageRequest(String url) {
        DebugLogger.log("VISAPaymentFragment", "onExternalPageRequest url : " + url);
        // Takes the same path as onPageFinished, so a URL for another host is parsed here instead
        // of being loaded.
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

        // Pages under this prefix are hidden behind the in-progress label. Any other page start
        // shows the web view again and hides the label, until progress or result handling hides
        // the page once more.
        if (url.startsWith("https://gateway.example/whitelabel/")) {

            webView.setVisibility(View.INVISIBLE);

            loadingText.setText(Manager.getInstance().paymentInProgressLabel.isEmpty() ? getString(R.string.payment_in_progress) : Manager.getInstance().paymentInProgressLabel);
            loadingText.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        DebugLogger.log("VISAPaymentFragment", "onPageError failingUrl : " + failingUrl);
        DebugLogger.log("VISAPaymentFragment", "onPageError description : " + description);
    }
}
