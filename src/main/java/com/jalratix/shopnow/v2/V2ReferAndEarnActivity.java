/*
 * Shows the user's referral code, received as the "Token" intent extra, and offers actions to
 * share it, copy it and open a terms page. These actions are public methods taking a View, in the
 * form that layout onClick attributes call. The back icon finishes the screen, right-to-left
 * languages get a mirrored icon, and a missing connection opens InternetIssueActivity after the
 * code is already on screen.
 */
package com.jalratix.shopnow.v2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalratix.shopnow.InternetIssueActivity;
import com.jalratix.shopnow.R;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.ClipboardUtil;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.LocaleUtils;

import java.util.ArrayList;

public class V2ReferAndEarnActivity extends AppCompatActivity {

    private ImageView backIcon;
    private ArrayList<String> tncList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_refer_and_earn);

        // Replaces the process-wide default uncaught-exception handler each time this screen is
        // created.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));

        backIcon = (ImageView) findViewById(R.id.back_icon_img);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(V2ReferAndEarnActivity.this);
        String currentLanguage = prefs.getString("locale_settings", "");
        // A right-to-left locale swaps in a mirrored back arrow.
        if(LocaleUtils.isRtlLanguage(currentLanguage)){
            backIcon.setImageResource(R.drawable.back_icon_black_reverse);
        }

        TextView tvCode = (TextView) findViewById(R.id.code_tv);
        // The same Token extra is read again by shareCode and copyClip, so all three show the same
        // value.
        tvCode.setText(getIntent().getStringExtra("Token"));

        if(!NetworkUtils.isNetworkConnected(this)){
            startActivity(new Intent(this, InternetIssueActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The View parameter fits the signature android:onClick expects. The shared text carries the
     * code, and NameNotFoundException can only come from the package lookup.
     */
    public void shareCode(View view){
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            int versionCode = info.versionCode;
            String version = info.versionName;
            Intent shareIntent = new Intent();
            // Sends a plain-text share intent without a chooser, so the system picks or asks for
            // the receiving app.
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");


            shareIntent.putExtra(Intent.EXTRA_TEXT, "Use MY Referral code " + getIntent().getStringExtra("Token") + " and get 100% cashback & 20% discount upto 3KD each on your 1st order, Download the app NOW http://onelink.to/9npsgt");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            startActivity(shareIntent);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void copyClip(View view){
        // Copies the raw token only, without the promotional text that shareCode adds.
        ClipboardUtil.copyToClipboard(V2ReferAndEarnActivity.this,getIntent().getStringExtra("Token"));
    }

    public void openTC(View view){
        // Opens the page in whatever app handles web links; if none is installed, startActivity
        // throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/privacypolicy/"));
        startActivity(intent);
    }

}
