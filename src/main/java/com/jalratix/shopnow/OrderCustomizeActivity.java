/*
 * Shows the package customization screen and decides, in subscribeNow and in the results of the
 * screens it starts, when to finish with RESULT_OK. A new order, flagged by the isNew extra, goes
 * to PaymentActivity under request code 102 and finishes when that succeeds; otherwise
 * subscribeNow finishes at once. A successful result for code 100 opens AddressListingActivity
 * under code 101, and success there finishes the screen.
 */
package com.jalratix.shopnow;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.CrashReporter;

public class OrderCustomizeActivity extends AppCompatActivity {

    /**
     * False unless the launching intent carries isNew set to true.
     */
    private boolean isNewOrder = false;

    public OrderCustomizeActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
        setContentView(R.layout.activity_order_customize);

        getSupportActionBar().setTitle(R.string.package_customization);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent().hasExtra("isNew"))
            isNewOrder = getIntent().getBooleanExtra("isNew", false);

        if (!NetworkUtils.isNetworkConnected(this))
            startActivity(new Intent(this, InternetIssueActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each step advances only on RESULT_OK; any other result leaves this screen open.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            Toast.makeText(this, "Preference selected successfully!", Toast.LENGTH_LONG).show();
            startActivityForResult(new Intent(this, AddressListingActivity.class), 101);
        } else if (requestCode == 101 && resultCode == RESULT_OK) {
            Toast.makeText(this, "Package selected successfully!", Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == 102 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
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

    public void subscribeNow(View view) {

        if (isNewOrder)
            startActivityForResult(new Intent(this, PaymentActivity.class), 102);
        else {
            setResult(RESULT_OK);
            finish();
        }
    }
}
