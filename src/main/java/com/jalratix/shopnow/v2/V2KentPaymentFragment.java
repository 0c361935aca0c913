/*
 * Hosts a card-payment web page in an AdvancedWebView and turns the pages it reaches into a result
 * for the hosting V2PaymentActivity. onAttach reads either a target URL or an HTML form, plus a
 * payment id, from the fragment arguments, and onCreateView loads one of them. Chrome-client
 * progress callbacks count completed page loads and swap loading labels, while onPageStarted,
 * onPageFinished and onExternalPageRequest inspect each URL. handlePageUrl finishes the activity
 * with RESULT_OK or RESULT_CANCELED when the URL carries a response marker, and finishWithResult
 * builds a fuller result from the five string fields. Manager is told the payment screen is active
 * from attach until destroy or detach.
 */
package com.jalratix.shopnow.v2;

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
import com.jalratix.shopnow.utils.view.PopupWindowChromeClient;

import im.delight.android.webview.AdvancedWebView;

public class V2KentPaymentFragment extends Fragment implements AdvancedWebView.Listener {
    /**
     * These result fields stay empty unless set elsewhere; finishWithResult reports success only
     * when result equals CAPTURED ignoring case, so the empty default takes the cancel path.
     */
    String result = "";
    String paymentID = "";
    String transactionID = "";
    String trackID = "";
    String orderID = "";
    private AdvancedWebView webView;
    private PopupWindowChromeClient popupClient;
    /**
     * Set once the first page reaches full progress and never cleared here.
     */
    private boolean pageFinished;
    private TextView loadingText;
    private TextView cancelButton;
    private ProgressBar progressBar;
    /**
     * Counts page loads that reached 100 percent progress; the thresholds 3 and 6 used below
     * change labels and visibility as it grows.
     */
    private int loadedPageCount = 0;
    private String url = "";
    private String data = "";
    private String paymentId = "";
    private V2PaymentActivity paymentActivity;
    private Runnable mDelayedAction = new Runnable() {
        @Override
        public void run() {
        }
    };
    private CountDownTimer timer;
    /**
     * Guards finishWithResult so the result is set and finish is called once, even if the timer
     * and another path both trigger it.
     */
    private boolean finishing = false;

    public V2KentPaymentFragment() {
        // Ten-second countdown ticking each second: every tick shows the in-progress label and
        // spinner, and the end hides them and finishes with the collected result. Its view fields
        // are filled in onCreateView, so it must not tick before the view exists.
        timer = new CountDownTimer(10000, 1000) {
            @Override
            public void onFinish() {
                progressBar.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
                finishWithResult();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // A non-empty label from Manager overrides the bundled string resource; the same
                // choice is made wherever a loading label is set.
                loadingText.setText(Manager.getInstance().paymentInProgressLabel.isEmpty() ? getString(R.string.payment_in_progress) : Manager.getInstance().paymentInProgressLabel);
                progressBar.setVisibility(View.VISIBLE);
                loadingText.setVisibility(View.VISIBLE);
            }
        };
    }

    private void cancelPayment() {
        ((V2PaymentActivity) getActivity()).showCancelDialog();
    }

    /**
     * Posts the result 100 ms later on a Handler bound to the current thread's looper, which must
     * exist, as it does on the main thread.
     */
    private void finishWithResult() {
        if (finishing) {
            return;
        }
        finishing = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // CAPTURED finishes with RESULT_OK and no data; any other value, including empty,
                // returns the ids and the raw result in the cancel intent.
                if (result.equalsIgnoreCase("CAPTURED")) {
                    paymentActivity.setResult(Activity.RESULT_OK);
                    paymentActivity.finish();
                } else {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("paymentID", paymentID);
                    resultIntent.putExtra("transactionID", transactionID);
                    resultIntent.putExtra("trackID", trackID);
                    resultIntent.putExtra("result", result);
                    resultIntent.putExtra("orderID", orderID);
                    paymentActivity.setResult(Activity.RESULT_CANCELED, resultIntent);
                    paymentActivity.finish();
                }
            }
        }, 100);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getArguments();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        webView.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The host must be a V2PaymentActivity or the cast throws, and arguments must be set before
     * attaching, since getArguments is dereferenced without a null check.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        paymentActivity = (V2PaymentActivity) context;
        Manager.getInstance().getPrefsStore();

        // Missing URL or Data keys fall back to empty strings, which onCreateView uses to choose
        // between loading a URL and loading inline HTML; PaymentID may be null when absent.
        url = getArguments().containsKey("URL") ? getArguments().getString("URL") : "";
        data = getArguments().containsKey("Data") ? getArguments().getString("Data") : "";
        paymentId = getArguments().getString("PaymentID");
        DebugLogger.log("Knet", "onActivityCreated URL : " + url);
        DebugLogger.log("Knet", "onActivityCreated mData : " + data);
        DebugLogger.log("Knet", "onActivityCreated mPaymentID : " + paymentId);
        Manager.getInstance().onPrefsChanged(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,

                             Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_kent_payment, container, false);
        loadingText = inflatedView.findViewById(R.id.loading_html_content);
        cancelButton = inflatedView.findViewById(R.id.cancel_transaction_process);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelPayment();
            }
        });
        progressBar = inflatedView.findViewById(R.id.loading_progressBar);
        webView = inflatedView.findViewById(R.id.kent_payment_container_webview);
        // Registers this fragment for the page events below. With permitted hostnames added,
        // navigation to other hosts is reported through onExternalPageRequest, which runs the same
        // URL checks as onPageFinished.
        webView.setListener(getActivity(), this);
        webView.addPermittedHostname("knetpay.com.kw");
        webView.addPermittedHostname("merchant-site.example");
        webView.addPermittedHostname("kpaytest.com.kw");
        webView.addPermittedHostname("kpay.com.kw");
        webView.addPermittedHostname("pgtest.cbk.com");
        webView.addPermittedHostname("pg.cbk.com");
        webView.addPermittedHostname("payments-portal.example");
        // Cookies are turned off again in onDestroy.
        webView.setThirdPartyCookiesEnabled(true);
        webView.setCookiesEnabled(true);
        webView.setMixedContentAllowed(false);
        webView.setDesktopMode(false);
        // Multiple-window support lets pages open popups, which PopupWindowChromeClient handles
        // and onDestroy closes.
        webView.getSettings().setSupportMultipleWindows(true);
        popupClient = new PopupWindowChromeClient(getActivity(), webView) {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                KeyboardUtils.hideKeyboard(paymentActivity);
                DebugLogger.log("Knet", "mLoadedPageCounter : " + loadedPageCount);
                // view.getUrl can return null; the resulting exception, like any other here, is
                // swallowed so progress updates never crash the screen.
                try {
                    String webUrl = view.getUrl();
                    // The label is chosen before this callback updates the count, so on the call
                    // that completes the sixth load the text still reads please wait; from the
                    // next callback it shows payment in progress.
                    if (loadedPageCount >= 6) {
                        loadingText.setText(Manager.getInstance().paymentInProgressLabel.isEmpty() ? getString(R.string.payment_in_progress) : Manager.getInstance().paymentInProgressLabel);
                    } else {
                        loadingText.setText(Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel);
                    }
                    loadingText.setVisibility(View.VISIBLE);
                    // Once six loads have finished, or the page is a pay/response URL, the web
                    // view is hidden so only the loading label shows.
                    if (loadedPageCount >= 6 || webUrl.contains("pay/response")) {
                        webView.setVisibility(View.INVISIBLE);
                    }

                    // Each completed load bumps the counter and hides the label shown above, so
                    // the label is visible only while a page is still loading.
                    if (progress == 100) {
                        loadedPageCount++;
                        int k = loadedPageCount;
                        loadingText.setVisibility(View.GONE);
                        if (!pageFinished) {
                            pageFinished = true;
                        }
                    }
                }
                catch (Exception exp) {

                }
            }
        };
        webView.setWebChromeClient(popupClient);
        DebugLogger.log("Knet", "onCreateView URL : " + url);
        // An empty URL means the arguments carried an HTML form instead.
        if (!url.isEmpty()) {
            webView.loadUrl(url);
        } else {
            // The form is no longer submitted on load; clickFunction() submits it once the page is shown
            data = data.replace("onload='document.forms[\"form\"].submit()'", "");
            // Injection depends on the literal <html> tag; if data lacks it, no clickFunction is
            // defined and the later javascript call in handlePageUrl finds no function to run.
            data = data.replace("<html>", "<html><head><script>\n" +
                    " function clickFunction(){\n" +
                    "      var form = document.getElementsByName(\"form\")[0];\n" +
                    "      form.submit();\n"+
                    " }\n"+
                    " </script></head>");
            // Inline HTML gets a data:text/html URL, which handlePageUrl recognises to trigger the
            // form submit.
            webView.loadData(data, "text/html", "UTF-8");
        }
        return inflatedView;
    }

    @Override
    public void onDestroy() {
        // Teardown mirrors onCreateView: cookies off, popup closed, then the web view destroyed
        // before the fragment itself.
        webView.setThirdPartyCookiesEnabled(false);
        webView.setCookiesEnabled(false);
        popupClient.destroyPopup();
        webView.onDestroy();
        super.onDestroy();
        // onDetach sends the same false notification, so Manager can receive it twice.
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
        // The web view pauses before the fragment and resumes after it, keeping it inactive
        // whenever the fragment is not resumed.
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
     * Called for each finished or external URL; the checks run in order, so a later check can undo
     * an earlier one.
     */
    private void handlePageUrl(String pageUrl) {
        KeyboardUtils.hideKeyboard(paymentActivity);
        DebugLogger.log("Knet", "finalizeForResultPageDisplay: " + pageUrl);
        if (pageUrl.startsWith("data:text/html")) {
            webView.loadUrl("javascript:clickFunction()");
        }
        // Example: a pg.cbk.com page shows the spinner, but if loadedPageCount is already 3 or
        // more the next check hides it again.
        if(pageUrl.contains("pgtest.cbk.com") || pageUrl.contains("pg.cbk.com"))
        {
            progressBar.setVisibility(View.VISIBLE);
        }
        if(pageUrl.contains("payments-portal.example") || pageUrl.contains("kpaytest.com.kw")|| pageUrl.contains("kpay.com.kw") || pageUrl.contains("qrcode/scan/pay") || loadedPageCount >= 3) {
            progressBar.setVisibility(View.GONE);
        }
        // Matching uses the lowercased URL, so the marker's case in the URL does not matter; the
        // timer is stopped first so its onFinish cannot run afterwards. Success here returns
        // RESULT_OK with no data, unlike finishWithResult.
        if (pageUrl.toLowerCase().contains("getpaymentresponse?encrp=")) {
            if(timer != null) {
                timer.cancel();
            }
            paymentActivity.setResult(Activity.RESULT_OK);
            paymentActivity.finish();
        } else if (pageUrl.toLowerCase().contains("getpaymentresponse?ErrorCode=".toLowerCase())) {
            if(timer != null) {
                timer.cancel();
            }
            paymentActivity.setResult(Activity.RESULT_CANCELED);
            paymentActivity.finish();
        }
    }

    @Override
    public void onExternalPageRequest(String url) {
        DebugLogger.log("VISAPaymentFragment", "onExternalPageRequest url : " + url);
        handlePageUrl(url);
    }

    @Override
    public void onPageFinished(String url) {
        DebugLogger.log("VISAPaymentFragment", "onPageFinished : " + url);
        handlePageUrl(url);
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        DebugLogger.log("VISAPaymentFragment", "onPageStarted : " + url);
        // Only the whitelabel prefix hides the web view behind the in-progress label; every other
        // page start shows the view and hides the label, undoing any hiding done by the progress
        // callback.
        if (url.startsWith("https://payments-portal.example/whitelabel/")) {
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

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

    }
}
