/*
 * Shows one CMS page passed in the data extra as JSON, with CMSTitle as the title and CMSContent
 * rendered as HTML in an AdvancedWebView. The web view follows the activity's resume, pause and
 * destroy, and cookies are turned off again before it is destroyed.
 */
package com.jalratix.shopnow.v2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalratix.shopnow.InternetIssueActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.network.model.NetworkUtils;

import im.delight.android.webview.AdvancedWebView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class V2CustomWebpageActivity extends AppCompatActivity {
    private AdvancedWebView webView;
    private List<JSONObject> menuItems = new ArrayList<>();
    private ImageView backIcon;
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_custom_webpage);
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(V2CustomWebpageActivity.this));

        titleText = findViewById(R.id.title_tv);
        backIcon = findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Stays empty when the extra is missing or cannot be parsed, which leaves a blank page.
        String cmsContent = "";
        if(getIntent().hasExtra("data")){
            try{
                JSONObject cms = new JSONObject(getIntent().getStringExtra("data"));
                // If CMSContent is missing, the exception also skips setting the title.
                cmsContent = cms.getString("CMSContent");
                titleText.setText(cms.getString("CMSTitle"));
            }
            catch (JSONException ex){
                ex.printStackTrace();
            }
        }
        webView = findViewById(R.id.webview);
        // The web view is limited to the two listed host names.
        webView.addPermittedHostname("storefront-api.example");
        webView.addPermittedHostname("cms-mirror.example");
        webView.setThirdPartyCookiesEnabled(true);
        webView.setCookiesEnabled(true);
        webView.setMixedContentAllowed(true);
        webView.setDesktopMode(false);
        webView.getSettings().setSupportMultipleWindows(true);
        try{
            // Base64 keeps characters such as # or % in the HTML from being read as URL syntax by
            // loadData.
            String encodedCmsContent = Base64.encodeToString(cmsContent.getBytes("UTF-8"), Base64.DEFAULT);
            webView.loadData(encodedCmsContent, "text/html; charset=utf-8", "base64");
        }
        catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }
        if (!NetworkUtils.isNetworkConnected(this)) {
            startActivity(new Intent(this, InternetIssueActivity.class));
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @SuppressLint("NewApi")
    @Override
    public void onPause() {
        // The web view is paused before the activity's own pause.
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        webView.setThirdPartyCookiesEnabled(false);
        webView.setCookiesEnabled(false);
        webView.onDestroy();
        super.onDestroy();
        // Manager is notified with false after the activity is destroyed.
        Manager.getInstance().onPrefsChanged(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
