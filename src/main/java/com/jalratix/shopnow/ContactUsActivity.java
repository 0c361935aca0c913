/*
 * Shows the support contact screen, whose texts and contact details come from cached label data
 * rather than from fixed strings. loadLabels reads the MobileContactUsScreen form and fills the
 * title, the button texts, the email address and two phone numbers in the saved locale. The same
 * fields back the click handlers. Tapping a number dials it through ClipboardUtil, or, if
 * CALL_PHONE is not granted yet, parks it in pendingCallNumber and dials it from
 * onRequestPermissionsResult. Tapping mail-now opens a mail to the loaded address, signed with the
 * stored user name. The Intercom launcher is shown in onCreate and hidden in onDestroy.
 */
package com.jalratix.shopnow;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.util.ClipboardUtil;
import com.jalratix.shopnow.util.DebugLogger;

import io.intercom.android.sdk.Intercom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsActivity extends AppCompatActivity {

    private ImageView backIconImg;
    private TextView titleTv;
    private TextView mobileTv;
    private TextView mobile2ndTv;
    private TextView emailTv;
    private TextView callNowTv;
    private TextView mailNowTv;

    /**
     * Labels array of the form named MobileContactUsScreen; it stays empty when no form matches,
     * and then no text is replaced.
     */
    private JSONArray labels = new JSONArray();
    /**
     * These three start empty and only loadLabels fills them, so if a label key is absent the
     * click handlers dial or mail an empty string.
     */
    private String mailValue = "";
    private String numberValue = "";
    private String number1Value = "";
    /**
     * Remembers which of the two numbers was tapped while the permission dialog is open; there is
     * one shared field, so the last tap before the result decides the number.
     */
    private String pendingCallNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        backIconImg = (ImageView) findViewById(R.id.back_icon_img);
        titleTv = (TextView) findViewById(R.id.title_tv);
        mobileTv = (TextView) findViewById(R.id.mobile_tv);
        mobile2ndTv = (TextView) findViewById(R.id.mobile_2nd_tv);
        emailTv = (TextView) findViewById(R.id.email_tv);
        callNowTv = (TextView) findViewById(R.id.call_now_tv);
        mailNowTv = (TextView) findViewById(R.id.mail_now_tv);

        // The two number listeners follow the same check-then-dial pattern and differ only in
        // which field they dial; each reads the field at click time, after loadLabels has run.
        mobileTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(ContactUsActivity.this,
                        Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    // Saved before asking because the permission request is asynchronous and the
                    // result callback gets no view or number to work from.
                    pendingCallNumber = numberValue;
                    // Request code 1211 must match the case in onRequestPermissionsResult, or the
                    // parked call is never placed.
                    ActivityCompat.requestPermissions(ContactUsActivity.this,
                            new String[]{Manifest.permission.CALL_PHONE}, 1211);
                    return;
                }
                ClipboardUtil.callNumber(ContactUsActivity.this, numberValue);
            }
        });
        mobile2ndTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(ContactUsActivity.this,
                        Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    pendingCallNumber = number1Value;
                    ActivityCompat.requestPermissions(ContactUsActivity.this,
                            new String[]{Manifest.permission.CALL_PHONE}, 1211);
                    return;
                }
                ClipboardUtil.callNumber(ContactUsActivity.this, number1Value);
            }
        });

        mailNowTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String userName = "";
                // If the stored user details do not parse or lack "Name", the exception is printed
                // and the mail is signed with an empty name.
                try {
                    JSONObject user = new JSONObject(
                            Manager.getInstance().getPrefsStore().getUserDetails());
                    userName = user.getString("Name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String emailSubject = ContactUsActivity.this.getString(R.string.contact_us_mail_title);
                // Body is "<hi> <app_name>," followed by blank lines for the user to type into,
                // then "<regards>," and the user name on the last line.
                String emailGreetValue = ContactUsActivity.this.getString(R.string.hi) + " "
                        + ContactUsActivity.this.getString(R.string.app_name) + ",\n\n\n\n"
                        + ContactUsActivity.this.getString(R.string.regards) + ",\n" + userName;
                // Exactly one recipient, the address loaded from the labels.
                ClipboardUtil.sendMail(ContactUsActivity.this, emailSubject, emailGreetValue, new String[]{mailValue}, new String[]{});
            }
        });

        backIconImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runs after the listeners are attached; they read the fields only when clicked, so this
        // order does not affect them.
        loadLabels();
        Manager.getInstance().registerUser();
        // Made visible here and hidden again in onDestroy, so the launcher is tied to this
        // screen's lifetime.
        Intercom.client().setLauncherVisibility(Intercom.Visibility.VISIBLE);

        LinearLayout footerLayout = (LinearLayout) findViewById(R.id.footer_layout);
        int intercomBottomPadding = 36;
        Intercom.client().setBottomPadding(intercomBottomPadding);
    }

    private void loadLabels() {
        // With no cached label data the layout's default texts stay and the email and both numbers
        // remain empty.
        if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty())
            return;
        try {
            // Expected shape: an array of forms, each with FormName and Labels; each label has a
            // LabelKey and one string per locale code, looked up with Manager.getSavedLocale().
            JSONArray forms = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());
            for (int i = 0; i < forms.length(); i++) {
                if (forms.getJSONObject(i).getString("FormName").equals("MobileContactUsScreen")) {
                    labels = forms.getJSONObject(i).getJSONArray("Labels");
                    break;
                }
            }
            DebugLogger.log("mThisScreenLanguageArray", labels.toString());
            // Every label is compared against each key. A JSONException, for example a label with
            // no entry for the current locale, ends the loop: labels before it stay applied and
            // those after it are skipped.
            for (int i = 0; i < labels.length(); i++) {
                JSONObject langItem = labels.getJSONObject(i);
                String currentLanguage = Manager.getSavedLocale();
                if (langItem.getString("LabelKey").equals("contact_us_title")) {
                    String titleValue = langItem.getString(currentLanguage);
                    titleTv.setText(titleValue);
                }
                if (langItem.getString("LabelKey").equals("mail_now")) {
                    String mailNowValue = langItem.getString(currentLanguage);
                    mailNowTv.setText(mailNowValue);
                }
                if (langItem.getString("LabelKey").equals("call_now")) {
                    String callNowValue = langItem.getString(currentLanguage);
                    callNowTv.setText(callNowValue);
                }
                if (langItem.getString("LabelKey").equals("mail_val")) {
                    mailValue = langItem.getString(currentLanguage);
                    emailTv.setText(mailValue);
                }
                if (langItem.getString("LabelKey").equals("number_val")) {
                    numberValue = langItem.getString(currentLanguage);
                    mobileTv.setText(numberValue + "");
                }
                if (langItem.getString("LabelKey").equals("number1_val")) {
                    number1Value = langItem.getString(currentLanguage);
                    mobile2ndTv.setText(number1Value + "");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the VISIBLE set in onCreate once this screen is destroyed.
        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1211: {
                // Place the call that was waiting for the permission
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // An interrupted request yields an empty grantResults, and a denial leaves it
                    // not granted; in both cases no call is placed and pendingCallNumber keeps its
                    // value.
                    ClipboardUtil.callNumber(ContactUsActivity.this, pendingCallNumber);
                }

            }
        }
    }
}
