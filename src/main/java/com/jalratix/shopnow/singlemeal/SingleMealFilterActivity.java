/*
 * Loads the filter layout and parses the ProductTags intent extra as a JSON array. A parse failure
 * is caught in onCreate and only prints the stack trace, so the screen still opens with its layout
 * in place.
 */
package com.jalratix.shopnow.singlemeal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import com.jalratix.shopnow.R;

import org.json.JSONArray;
import org.json.JSONException;

public class SingleMealFilterActivity extends AppCompatActivity
{
    public SingleMealFilterActivity()
    {
        DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();
        b.cacheInMemory(true);
        b.cacheOnDisk(true);
        b.considerExifParams(true);
        b.bitmapConfig(Bitmap.Config.ARGB_8888);
        b.build();

        JSONArray arr = new JSONArray();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_meal_filter);

        // read intent data
        Intent i = getIntent();

        try
        {
            // The extra must be JSON array text; other text throws JSONException, which the catch
            // below handles.
            JSONArray arr = new JSONArray(i.getStringExtra("ProductTags"));
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }
}
