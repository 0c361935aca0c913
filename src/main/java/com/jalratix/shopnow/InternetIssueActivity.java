/*
 * Shows the network-problem screen and replaces its message with the localized label from cached
 * master data when that data has one.
 */
package com.jalratix.shopnow;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalratix.shopnow.core.Manager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternetIssueActivity extends AppCompatActivity {

    private JSONArray screenLabels = new JSONArray();

    /**
     * Looks up this screen's label set by FormName and sets the issue message in the saved locale.
     * Empty data, no matching form, or a label with no entry for the locale leaves the layout
     * text.
     */
    private void loadLabels() {

        if(Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty())
            return;

        try {

            JSONArray mLabelsArray = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());

            for (int mindex = 0; mindex < mLabelsArray.length(); mindex++) {
                JSONObject mLabelObject = mLabelsArray.getJSONObject(mindex);
                if (mLabelObject.getString("FormName").equals("MobileInternetIssueScreen")) {
                    screenLabels = mLabelsArray.getJSONObject(mindex).getJSONArray("Labels");
                    break;
                }
            }

            for (int mindex = 0; mindex < screenLabels.length(); mindex++) {
                JSONObject object = screenLabels.getJSONObject(mindex);
                String language = Manager.getSavedLocale();
                if (object.getString("LabelKey").equals("there_was_a_problem_with_the_network")) {
                    String label = object.getString(language);
                    ((TextView) findViewById(R.id.isuue_label_1)).setText(label);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet_issue);
        // Runs after setContentView so the message view exists.
        loadLabels();
    }
}
