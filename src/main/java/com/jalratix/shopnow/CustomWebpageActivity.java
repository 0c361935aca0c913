/*
 * Shows a content page passed as JSON in the "data" intent extra. The Details object supplies the
 * title and the HTML body; the PageImages array supplies banner URLs, which BannerAdapter feeds to
 * a slider. The HTML is loaded into an AdvancedWebView as base64. The web view is paused, resumed
 * and destroyed along with the activity, and on destroy cookies are switched off and
 * Manager.onPrefsChanged(false) is called.
 */
package com.jalratix.shopnow;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.DebugLogger;

import im.delight.android.webview.AdvancedWebView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ss.com.bannerslider.Slider;
import ss.com.bannerslider.adapters.SliderAdapter;
import ss.com.bannerslider.viewholder.ImageSlideViewHolder;

public class CustomWebpageActivity extends AppCompatActivity {

    private AdvancedWebView webView;
    private ImageView backIcon;
    private TextView titleTv;
    private Slider bannerSlider;
    /**
     * Filled in onCreate before the adapter is set; BannerAdapter keeps this same list, not a
     * copy.
     */
    private List<String> bannerUrls;

    public CustomWebpageActivity() {
        this.bannerUrls = new ArrayList<String>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_webpage);
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(CustomWebpageActivity.this));
        titleTv = (TextView) findViewById(R.id.title_tv);
        bannerSlider = (Slider) findViewById(R.id.top_banner_slider);
        backIcon = (ImageView) findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Stays empty when the extra is missing or fails to parse, so a blank page is loaded.
        String html = "";
        if (getIntent().hasExtra("data")) {
            try {
                // Expected shape: {"Details": {"desc", "name"}, "PageImages": [{"imageurl"}]}.
                JSONObject data = new JSONObject(getIntent().getStringExtra("data"));
                html = data.getJSONObject("Details").getString("desc");
                titleTv.setText(data.getJSONObject("Details").getString("name"));
                // A JSON error partway through jumps to the catch, so setAdapter is skipped and
                // none of the banners collected so far are shown.
                for (int i = 0; i < data.getJSONArray("PageImages").length(); i++) {
                    this.bannerUrls.add(data.getJSONArray("PageImages").getJSONObject(i).getString("imageurl"));
                    DebugLogger.log(CustomWebpageActivity.this.getClass().getSimpleName(), data.getJSONArray("PageImages").getJSONObject(i).getString("imageurl"));
                }
                bannerSlider.setAdapter(new BannerAdapter(bannerUrls));
                DebugLogger.log(CustomWebpageActivity.this.getClass().getSimpleName(), "mTopBannerSlider : " + bannerSlider.getChildCount());
                DebugLogger.log(CustomWebpageActivity.this.getClass().getSimpleName(), "banners : " + this.bannerUrls.size());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        webView = (AdvancedWebView) findViewById(R.id.webview);
        webView.addPermittedHostname("");
        webView.addPermittedHostname("webpages.example");
        webView.setThirdPartyCookiesEnabled(true);
        webView.setCookiesEnabled(true);
        webView.setMixedContentAllowed(true);
        webView.setDesktopMode(false);
        webView.getSettings().setSupportMultipleWindows(true);
        try {
            // Passing the HTML as base64 keeps loadData from treating characters such as '#' or
            // '%' in the markup as URL syntax; the charset is stated so non-ASCII text renders
            // correctly.
            webView.loadData(Base64.encodeToString(html.getBytes("UTF-8"), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        }
        // Checked after the page is set up; when offline the internet issue screen opens on top of
        // it.
        if (!NetworkUtils.isNetworkConnected(CustomWebpageActivity.this)) {
            startActivity(new Intent(CustomWebpageActivity.this, InternetIssueActivity.class));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @SuppressLint({"NewApi"})
    public void onPause() {
        // The web view is paused before the activity's own onPause and resumed after its onResume.
        this.webView.onPause();
        super.onPause();
    }

    @Override
    @SuppressLint({"NewApi"})
    public void onResume() {
        super.onResume();
        this.webView.onResume();
    }

    @Override
    public void onDestroy() {
        // Cookies are switched off before the web view is destroyed.
        this.webView.setThirdPartyCookiesEnabled(false);
        this.webView.setCookiesEnabled(false);
        this.webView.onDestroy();
        super.onDestroy();
        // Called after super.onDestroy, on every exit from this screen.
        Manager.getInstance().onPrefsChanged(false);
    }

    class BannerAdapter extends SliderAdapter {

        List<String> imageUrls;

        /**
         * Keeps the list it is given, so it shows whatever URLs the activity added before
         * setAdapter.
         */
        public BannerAdapter(List<String> list) {
            this.imageUrls = new ArrayList<String>();
            this.imageUrls = list;
        }

        @Override
        public int getItemCount() {
            return this.imageUrls.size();
        }

        @Override
        public void onBindImageSlide(int position, ImageSlideViewHolder imageSlideViewHolder) {
            // Each URL is trimmed before binding, so stray spaces around it in the JSON do not
            // reach the image loader.
            imageSlideViewHolder.bindImageSlide(this.imageUrls.get(position).trim());
            DebugLogger.log(CustomWebpageActivity.this.getClass().getSimpleName(), "banners : " + this.imageUrls.get(position));
        }
    }
}
