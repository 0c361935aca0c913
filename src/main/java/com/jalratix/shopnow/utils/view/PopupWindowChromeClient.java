package com.jalratix.shopnow.utils.view;

import android.app.Activity;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.jalratix.shopnow.util.DebugLogger;

import im.delight.android.webview.AdvancedWebView;

/**
 * The payment pages' chrome client. A window that the page opens is shown as a web view over the
 * page, in the page's parent, one at a time, and is removed when the page closes it.
 */
public class PopupWindowChromeClient extends WebChromeClient {

    private final Activity activity;
    private final AdvancedWebView page;
    private AdvancedWebView popupWebView;

    public PopupWindowChromeClient(Activity activity, AdvancedWebView page) {
        this.activity = activity;
        this.page = page;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        DebugLogger.log("onCreateWindow", "isDialog : " + isDialog);
        if (popupWebView != null) {
            onCloseWindow(popupWebView);
        }
        AdvancedWebView newWebView = new AdvancedWebView(activity);
        ((ViewGroup) page.getParent()).addView(newWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        popupWebView = newWebView;
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        ViewGroup parent = (ViewGroup) window.getParent();
        if (parent != null) {
            parent.removeView(window);
        }
        window.destroy();
        if (window == popupWebView) {
            popupWebView = null;
        }
    }

    /** Called when the payment screen is destroyed, with the page. */
    public void destroyPopup() {
        if (popupWebView != null) {
            popupWebView.onDestroy();
            popupWebView = null;
        }
    }
}
