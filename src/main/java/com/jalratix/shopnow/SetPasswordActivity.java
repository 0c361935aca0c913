/*
 * Presents a password and confirm-password form whose only forward exit is the login text: tapping
 * it, or pressing Done on the confirm field, opens HomeActivity and closes this screen. The up
 * arrow closes without opening anything, and an offline check at startup opens
 * InternetIssueActivity on top.
 */
package com.jalratix.shopnow;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.KeyboardUtils;

import org.json.JSONArray;

public class SetPasswordActivity extends AppCompatActivity {
    private TextView loginView;
    private EditText confirmPasswordField;
    private JSONArray labels = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_password);

        // Replaces the process-wide default handler, so later uncaught exceptions on any thread go
        // to CrashReporter.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));

        getSupportActionBar().setTitle(R.string.set_basic_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        EditText passwordField = findViewById(R.id.password_etv);
        confirmPasswordField = findViewById(R.id.confirm_password_etv);
        loginView = findViewById(R.id.login_tv);

        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SetPasswordActivity.this, HomeActivity.class));
                // Finishing removes this screen, so going back from HomeActivity does not return
                // here.
                finish();
            }
        });

        confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the keyboard and reuses the login click, so both paths leave the same
                // way; other actions return false and get default handling.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyboardUtils.hideKeyboard(SetPasswordActivity.this);
                    loginView.performClick();
                    return true;
                }

                return false;
            }
        });

        if(!NetworkUtils.isNetworkConnected(this))
            startActivity(new Intent(SetPasswordActivity.this, InternetIssueActivity.class));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow just closes this screen, since no parent is launched.
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
