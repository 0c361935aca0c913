/*
 * Shows the available languages, lets the user pick one, then restarts the app in that language.
 * When a language response is cached, the list is shown from it while a request without a loader
 * refreshes the cache. When nothing is cached, the request runs with a loader. A retry counter
 * shared by the request callback and the display method allows up to three requests before a
 * failure toast, and the screen closes if no list was ever shown. Saving writes the chosen code to
 * the default shared preferences, starts the splash screen and kills the process.
 */
package com.jalratix.shopnow;

import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.adapter.LanguageAdapter;
import com.jalratix.shopnow.callback.JsonStatusCallback;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.LocaleUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguageSettingsActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private LanguageAdapter adapter;
    private List<JSONObject> languages = new ArrayList<>();
    private JSONObject selectedLanguage;
    /**
     * Shared by loadLanguages and showLanguages; it is reset to 0 each time a response containing
     * Languages is shown.
     */
    private int retryCount = 0;
    private int intentFrom = 0;
    private ImageView backIcon;
    private JSONArray languageLabels = new JSONArray();
    private TextView saveLanguageTv;
    private TextView titleTv;


    /**
     * Each label object holds its text under a key equal to the locale code, so the saved locale
     * picks the text; if that key is missing, getString throws and the remaining labels stay
     * unchanged.
     */
    private void applyLabels() {
        if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty()) return;
        try {
            JSONArray screenArray = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());
            for (int i = 0; i < screenArray.length(); i++) {
                String formName = screenArray.getJSONObject(i).getString("FormName");
                if (formName.equals("MobileLanguageScreen")) {
                    languageLabels = screenArray.getJSONObject(i).getJSONArray("Labels");
                    break;
                }
            }
            for (int x = 0; x < languageLabels.length(); x++) {
                JSONObject object = languageLabels.getJSONObject(x);
                String language = Manager.getSavedLocale();
                if (object.getString("LabelKey").equals("language_selection")) {
                    titleTv.setText(object.getString(language));
                }
                if (object.getString("LabelKey").equals("done_label")) {
                    saveLanguageTv.setText(object.getString(language));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_settings);
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
        if(getIntent().hasExtra("INTENT_FROM")) {
            this.intentFrom = getIntent().getIntExtra("INTENT_FROM", 0);
        }
        this.saveLanguageTv = (TextView) findViewById(R.id.save_language_tv);
        this.titleTv = (TextView) findViewById(R.id.title_tv);
        this.backIcon = (ImageView) findViewById(R.id.back_icon_img);
        this.backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a launch with INTENT_FROM 101 closes without opening the home screen; any
                // other value, including the default 0, opens it first.
                if (intentFrom != 101) {
                    Intent intent = new Intent(LanguageSettingsActivity.this, HomeActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });
        // A right-to-left locale stored under locale_settings switches the back button to the
        // mirrored arrow.
        if (LocaleUtils.isRtlLanguage(PreferenceManager.getDefaultSharedPreferences(this).getString("locale_settings", ""))) {
            this.backIcon.setImageResource(R.drawable.back_icon_white_reverse);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (Manager.getInstance().getPrefsStore().getLanguageDataCache().isEmpty()) {
            loadLanguages(true);
        } else {
            try {
                showLanguages(new JSONObject(Manager.getInstance().getPrefsStore().getLanguageDataCache()));
                // The cached list is shown at once, and the request runs without a loader only to
                // refresh the cache; its result is not displayed while the adapter has items.
                loadLanguages(false);
            } catch (JSONException e3) {
                e3.printStackTrace();
            }
        }
        applyLabels();
    }

    public void saveLanguagePreference(View v) {
        // Does nothing until a language is selected, either the entry matching the saved locale in
        // showLanguages or one picked in the list.
        if (selectedLanguage == null) return;
        DebugLogger.log("LanguageSettingsActivity", selectedLanguage.toString());
        Manager.getInstance().getPrefsStore().setRefreshRequired(true);
        applyLanguage(selectedLanguage);
    }

    private void loadLanguages(boolean loader) {
        JSONObject requestJson = new JSONObject();
        (new RequestTask(this,
                4001,
                "https://api.shop.example/whitelabel/api/language/getall",
                loader,
                false,
                Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse result) {
                        if (result.success) {
                            Manager.getInstance().getPrefsStore().setLanguageDataCache(((JSONObject) result.data).toString());
                            // A fresh response always replaces the cache but reaches the screen
                            // only when nothing is shown yet, so a refresh does not swap out a
                            // list the user is already looking at.
                            if (adapter == null || adapter.getItemCount() == 0) {
                                showLanguages((JSONObject) result.data);
                            }
                        } else if (retryCount < 2) {
                            // With retryCount starting at 0, two failures raise it to 1 and then
                            // 2, so at most three requests run before the toast; each retry keeps
                            // the loader setting of the failed call.
                            retryCount++;
                            loadLanguages(loader);
                        } else {
                            Toast.makeText(LanguageSettingsActivity.this, result.message, Toast.LENGTH_SHORT).show();
                            // The screen closes only when there is nothing to choose from; a list
                            // shown from the cache stays up after the toast.
                            if (adapter == null || adapter.getItemCount() == 0) {
                                finish();
                            }
                        }
                    }
                })).execute(requestJson);
    }

    private void showLanguages(JSONObject result) {
        try {
            if (result.has("Languages")) {
                retryCount = 0;
                languages.clear();
                JSONArray languagesJsonArray = result.getJSONArray("Languages");
                for (int i = 0; i < languagesJsonArray.length(); i++) {
                    JSONObject object = languagesJsonArray.getJSONObject(i);
                    // Codes are compared ignoring case, so a saved locale of EN matches the code
                    // en; if several entries match, the last one becomes selectedLanguage.
                    if (object.getString("Code").equalsIgnoreCase(Manager.getSavedLocale())) {
                        object.put("Active", true);
                        selectedLanguage = object;
                    } else {
                        object.put("Active", false);
                    }
                    languages.add(object);
                }
                // The adapter gets the same list object that is cleared and refilled here; its
                // callback only records the choice, and nothing is saved until
                // saveLanguagePreference runs.
                adapter = new LanguageAdapter(recyclerView, this, languages, new JsonStatusCallback() {
                    @Override
                    public void onJsonResult(JSONObject status, int index) {
                        selectedLanguage = status;
                        DebugLogger.log("LanguageSettingsActivity", status.toString());
                    }
                });
                recyclerView.setAdapter(adapter);
            } else if (retryCount < 2) {
                retryCount++;
                loadLanguages(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void applyLanguage(JSONObject language) {
        try {
            // commit writes synchronously, so the code is stored before the process is killed
            // below; an asynchronous write could be lost.
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit().putString("locale_settings", language.getString("Code")).commit();
            Toast.makeText(this, "Application language changed to " + language.getString("Name"), Toast.LENGTH_LONG).show();
            Manager.setLocaleFromPrefs(this);
            Intent mStartActivity = new Intent(this, SplashScreenActivity.class);
            mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mStartActivity.putExtra("EXIT", true);
            startActivity(mStartActivity);
            // Restart the app so the new locale is applied everywhere
            Process.killProcess(Process.myPid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
