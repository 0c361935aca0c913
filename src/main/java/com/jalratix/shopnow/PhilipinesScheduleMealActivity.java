/*
 * Lets the user pick which days of one meal subscription get a meal and which extra items each day
 * gets, then sends those choices to the server. loadScheduleDetails fetches the schedule for the
 * subscription and kitchen IDs taken from the launching intent. It lays out a run of day cells
 * from just before the start month up to the latest detail date, and keeps in mItemList only the
 * cells that match a server Details entry; the calendar adapter shows that list. toggleDate and
 * showFoodPreferenceDialog change those same JSON objects in place, and submitChangedDates reads
 * them back into a change request. The request is sent only when at least mMeals days are
 * selected; success returns RESULT_OK with the IDs, back returns 10004, and an expired session
 * clears the stored preferences and closes the screen.
 */
package com.jalratix.shopnow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.adapter.MealSelectAdapter;
import com.jalratix.shopnow.adapter.ScheduleCalendarAdapter;
import com.jalratix.shopnow.callback.JsonStatusCallback;
import com.jalratix.shopnow.callback.TaskResultCallback;
import com.jalratix.shopnow.core.Manager;
import com.jalratix.shopnow.network.RequestTask;
import com.jalratix.shopnow.network.model.ApiResponse;
import com.jalratix.shopnow.network.model.NetworkUtils;
import com.jalratix.shopnow.util.CrashReporter;
import com.jalratix.shopnow.util.DateUtils;
import com.jalratix.shopnow.util.DebugLogger;
import com.jalratix.shopnow.util.LocaleUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhilipinesScheduleMealActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Exact number of items that must be selected for one day before the food preference dialog
     * can be saved. It is reset from MaxItemCount on each successful load.
     */
    public int maxItemCount = 0;
    private ImageView mBackIconImg;
    private TextView mAvailableNoOfDayValTv, mMaxDaysLimitValTv, mTotalNoOfDayValTv, mUsedNoOfDayValTv;
    private TextView mTAndCTv, mDoneTv, mFoodPreferenceName;

    private RecyclerView mRecyclerView;
    /**
     * After a load, holds only the day cells that matched a Details date, in date order.
     * toggleDate, the food dialog and submitChangedDates all read and change these JSONObjects in
     * place. During the build it briefly holds the whole grid, padding cells included.
     */
    private List<JSONObject> mItemList = new ArrayList<>();
    private List<List<JSONObject>> mMonthItemList = new ArrayList<>();
    /**
     * Details array from the last successful load. The merge step and submitChangedDates match
     * cells against it by parsed date, and it stays null until a load succeeds.
     */
    private JSONArray mDetailsDaysJsonArray;
    /**
     * Distinct month names, formatted as MMMM in the default locale, met while building the grid.
     * Its size times 42 sets how many cells the padding loop fills up to.
     */
    private List<String> mMonthNameList = new ArrayList<>();

    /**
     * onClick looks this up in mMonthNameList. While it is the initial empty string the lookup
     * yields -1.
     */
    private String mCurrentMonth = "";

    /**
     * NumberOfMeals from the server. It is both the cap in toggleDate and the minimum that
     * submitChangedDates needs before sending.
     */
    private int mMeals = 0;
    private int mDays = 0;
    private int mRemainingDays = 0;

    /**
     * All three IDs default to 0 when the intent lacks them, and that 0 is sent as-is in the
     * request bodies.
     */
    private int mSubscriptionDetailID = 0;
    private int mKitchenID;
    private int mOrderNumber = 0;

    /**
     * Label entries of the MobileScheduleMealScreen form; stays empty when stored label data has
     * no such form.
     */
    private JSONArray mLabels = new JSONArray();

    private String mStartDate = "";
    /**
     * Server-supplied message parts. When one is still empty, the toast that uses it falls back to
     * the matching string resource.
     */
    private String mDateAlreadySelectedMessage = "";
    private String mDatesMessage = "";
    private String mSelectForMessage = "";
    private String mDaysMessage = "";
    /**
     * Subscriptions array from the last loadApprovedSubscriptions response; the previous value
     * stays when that call fails.
     */
    private JSONArray mSubscriptionsJSONArray = new JSONArray();

    /**
     * Scratch list that the merge step fills with the matched cells; it is cleared at the start of
     * each merge.
     */
    private List<JSONObject> mClonedItemList = new ArrayList<>();
    /**
     * Adapter of the food dialog that is open. It is set to null once a save passes the count
     * check.
     */
    private MealSelectAdapter mMealSelectAdapter = null;

    @Override
    public void onBackPressed() {
        // Back gives result code 10004 with no data, the same as the back icon in onClick.
        setResult(10004);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phillipines_schedule_meal);
        // setDefaultUncaughtExceptionHandler is static, so this handler covers every thread in the
        // process that has no handler of its own, not only this screen. It is installed again on
        // each create.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(PhilipinesScheduleMealActivity.this));

        mBackIconImg = (ImageView) findViewById(R.id.back_icon_img);
        mBackIconImg.setOnClickListener(this);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String storedLocale = sharedPreferences.getString("locale_settings", ""); // Default locale

        // Right-to-left locales get the mirrored back arrow.
        if (LocaleUtils.isRtlLanguage(storedLocale)){
            mBackIconImg.setImageResource(R.drawable.back_icon_black_reverse);
        }
        mTotalNoOfDayValTv = (TextView) findViewById(R.id.total_no_of_day_val_tv);
        mUsedNoOfDayValTv = (TextView) findViewById(R.id.used_no_of_day_val_tv);
        mAvailableNoOfDayValTv = (TextView) findViewById(R.id.available_no_of_day_val_tv);
        mMaxDaysLimitValTv = (TextView) findViewById(R.id.max_days_limit_val_tv);
        CheckBox mAgreeCb = (CheckBox) findViewById(R.id.agree_cb);
        mTAndCTv = (TextView) findViewById(R.id.t_and_c_tv);
        mTAndCTv.setOnClickListener(this);

        mDoneTv = (TextView) findViewById(R.id.done_tv);
        mDoneTv.setOnClickListener(this);
        mFoodPreferenceName = (TextView) findViewById(R.id.food_preference_name);
        mRecyclerView= (RecyclerView) findViewById(R.id.recycler_view);

        // Day cells are shown as one vertical list.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        mSubscriptionDetailID = getIntent().getIntExtra("SubscriptionDetailID", 0);
        mKitchenID = getIntent().getIntExtra("KitchenID", 0);
        mOrderNumber = getIntent().getIntExtra("OrderNumber", 0);
        // The hasExtra check keeps the text null out of the header when no name was passed; a
        // matching Subscriptions entry replaces this text after the load.
        mFoodPreferenceName.setText("#"+mOrderNumber+" : "+ (getIntent().hasExtra("PrefFoodName") ? getIntent().getStringExtra("PrefFoodName") : ""));

        // The request starts before the network check. The check only opens InternetIssueActivity
        // on top; it neither stops the request nor finishes this screen.
        loadScheduleDetails();

        if (!NetworkUtils.isNetworkConnected(this)) {
            startActivity(new Intent(PhilipinesScheduleMealActivity.this, InternetIssueActivity.class));
        }

        mFoodPreferenceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Labels come from master data already held in the prefs store, so no request is needed
        // here.
        loadLabels();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 23 with RESULT_OK and data switches to the returned subscription and
        // rebuilds the grid from scratch. Any other result leaves the screen as it is.
        if (requestCode==23 && resultCode == Activity.RESULT_OK && data != null) {
            String name = data.getStringExtra("Name");
            mSubscriptionDetailID = data.getIntExtra("SubscriptionDetailID", 0);
            loadScheduleDetails();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Posts the language, subscription and kitchen IDs. On success it rebuilds the day list from
     * the response and shows it, then chains loadApprovedSubscriptions.
     */
    private void loadScheduleDetails() {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("LanguageCode", Manager.getSavedLocale());
            jsonBody.put("SubscriptionDetailID", mSubscriptionDetailID);
            jsonBody.put("KitchenID", mKitchenID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // All three requests on this screen use request code 4001; each one handles its result in
        // its own callback.
        RequestTask mRequestTask = new RequestTask(PhilipinesScheduleMealActivity.this, 4001,
                "https://api.example/whitelabel/api/schedule/getdetails", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty()?getString(R.string.please_wait):Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse response) {
                        if (response.success) {
                            JSONObject jResultObject = (JSONObject) response.data;
                            try {
                                // The lists are cleared first so that a reload from
                                // onActivityResult replaces the old grid instead of appending to
                                // it.
                                mItemList.clear();
                                mMonthItemList.clear();
                                mMonthNameList.clear();

                                // Any missing key makes getInt, getString or getJSONArray throw
                                // JSONException. That jumps to the catch with the lists cleared
                                // and no redraw, though loadApprovedSubscriptions still runs
                                // afterward.
                                maxItemCount = jResultObject.getInt("MaxItemCount");
                                mMeals = jResultObject.getInt("NumberOfMeals");
                                mDays = jResultObject.getInt("NumberOfDays");
                                mRemainingDays = jResultObject.getInt("NumberOfRemainingDays");
                                mStartDate = jResultObject.getString("StartDate");
                                // Total shows the meal count, used is meals minus remaining, and
                                // available is the remaining count; with 20 meals and 8 remaining,
                                // the labels read 20 days, 12 and 8.
                                mTotalNoOfDayValTv.setText(""+mMeals+" "+"days");
                                mUsedNoOfDayValTv.setText(""+(mMeals-mRemainingDays));
                                mAvailableNoOfDayValTv.setText(""+mRemainingDays);
                                mMaxDaysLimitValTv.setText(""+mDays+" "+"days");
                                JSONArray subscriptionsJSONArray = jResultObject.getJSONArray("Details");
                                List<JSONObject> reachedSubscriptionList = new ArrayList<>();
                                JSONArray mWeekendsJsonArray = jResultObject.getJSONArray("Weekends");
                                List<Integer> mWeekendList = new ArrayList<>();
                                for (int i = 0; i < mWeekendsJsonArray.length(); i++) {
                                    JSONObject subscriptionJSONObject = mWeekendsJsonArray.getJSONObject(i);
                                    int weekenedDay = subscriptionJSONObject.getInt("WeekendDay");
                                    mWeekendList.add(weekenedDay);
                                }
                                JSONArray mCustomHolidaysJsonArray = jResultObject.getJSONArray("CustomHolidays");
                                List<String> mCustomHolidaysList = new ArrayList<>();
                                for (int i = 0; i < mCustomHolidaysJsonArray.length(); i++) {
                                    JSONObject subscriptionJSONObject = mCustomHolidaysJsonArray.getJSONObject(i);
                                    String weekenedDay = subscriptionJSONObject.getString("Date");
                                    mCustomHolidaysList.add(weekenedDay);
                                }
                                mDetailsDaysJsonArray = jResultObject.getJSONArray("Details");
                                JSONArray mSubscriptionArray = jResultObject.getJSONArray("Subscriptions");
                                // Only the entry whose SubscriptionDetailID matches updates the
                                // order number and header. With no match, the header built from
                                // the intent stays.
                                for (int i=0; i < mSubscriptionArray.length(); i++) {
                                    if (mSubscriptionArray.getJSONObject(i).getInt("SubscriptionDetailID")==mSubscriptionDetailID) {
                                        mOrderNumber = mSubscriptionArray.getJSONObject(i).getInt("OrderNumber");
                                        mFoodPreferenceName.setText("#"+mOrderNumber+" : "+ mSubscriptionArray.getJSONObject(i).getString("Name"));
                                        break;
                                    }
                                }
                                // Start and detail dates must have the MM/dd/yyyy form. Any other
                                // form throws ParseException, and the rebuild is abandoned in the
                                // catch.
                                SimpleDateFormat mDateFormatter = new SimpleDateFormat("MM/dd/yyyy");
                                Date mNewSubscriptionStartDate = mDateFormatter.parse(mStartDate);
                                Date mSubscriptionEndDate = findEndDate(jResultObject.getJSONArray("Details"));
                                // An empty Details array lays out the start month alone.
                                if (mSubscriptionEndDate == null) {
                                    mSubscriptionEndDate = mNewSubscriptionStartDate;
                                }

                                // The calendar keeps the local midnight of the parsed start date,
                                // and DAY_OF_MONTH 1 moves it to the first of the start month.
                                Calendar mCalendar = Calendar.getInstance();
                                mCalendar.setTime(mNewSubscriptionStartDate);
                                mCalendar.set(Calendar.DAY_OF_MONTH, 1);

                                Date mFirstDateOfMonth = mCalendar.getTime();
                                SimpleDateFormat simpleDateOfWeekFormat = new SimpleDateFormat("MM/dd/yyyy");
                                int mDayOfWeek = DateUtils.getDayOfWeek(simpleDateOfWeekFormat.format(mFirstDateOfMonth));
                                Calendar mFirstDateOfCalendar = Calendar.getInstance();
                                // This steps back mDayOfWeek calendar days from the 1st of the
                                // start month, keeping midnight. The loop below adds a day before
                                // its first append, so with mDayOfWeek = 3 the first cell is two
                                // days before the 1st.
                                mFirstDateOfCalendar.setTime(mCalendar.getTime());
                                mFirstDateOfCalendar.add(Calendar.DATE, -mDayOfWeek);
                                Calendar mLastDateOfCalendar = Calendar.getInstance();
                                long mMilis1 = mLastDateOfCalendar.getTimeInMillis();
                                long mMilis2 = mFirstDateOfCalendar.getTimeInMillis();
                                long diff = mMilis1 - mMilis2;
                                long mDiffInDays = TimeUnit.MILLISECONDS.toDays(diff);
                                Date mCurrentDate = Calendar.getInstance().getTime();
                                List<Date> today = new ArrayList<>();
                                SimpleDateFormat simpleMonthFormat = new SimpleDateFormat("MMMM");
                                // The start month's name is recorded before any cell, so the
                                // list's first entry is always that month.
                                String mCurrentMonthString = simpleMonthFormat.format(mCalendar.getTime());
                                if (!mMonthNameList.contains(mCurrentMonthString)) {
                                    mMonthNameList.add(mCurrentMonthString);
                                }
                                boolean hasStartDate = false;
                                // Lead-in loop. It appends helper cells one day at a time and ends
                                // only when a cell's date equals the end date exactly. Both sides
                                // are local midnights, so equality works as long as the end date
                                // is on or after the first cell.
                                while (!hasStartDate) {
                                    mFirstDateOfCalendar.add(Calendar.DATE, 1);
                                    Date mNextStartDate = mFirstDateOfCalendar.getTime();
                                    JSONObject nextStartDateJsonObject = new JSONObject();
                                    nextStartDateJsonObject.put("helperDate", true);
                                    nextStartDateJsonObject.put("Date", simpleDateOfWeekFormat.format(mNextStartDate));
                                    nextStartDateJsonObject.put("day", mFirstDateOfCalendar.get(Calendar.DAY_OF_MONTH));
                                    SimpleDateFormat mStartMonthFormat = new SimpleDateFormat("MMMM");
                                    String mStartMonthString = mStartMonthFormat.format(mFirstDateOfCalendar.getTime());
                                    nextStartDateJsonObject.put("Month", mStartMonthString);
                                    // A month name from this loop is added only when
                                    // DateUtils.isLatestMonth accepts it for the current list, and
                                    // only if it is not there already.
                                    if (DateUtils.isLatestMonth(mMonthNameList, mStartMonthString)) {
                                        if (!mMonthNameList.contains(mStartMonthString)) {
                                            mMonthNameList.add(mStartMonthString);
                                        }
                                    }
                                    mItemList.add(nextStartDateJsonObject);
                                    if (mNextStartDate.compareTo(mSubscriptionEndDate) == 0) {
                                        hasStartDate = true;
                                    }
                                }

                                // Continue past the end date until the month is over, a Saturday was reached
                                // and the grid fills whole 42-cell months
                                Calendar mLastDateCalendar = Calendar.getInstance();
                                mLastDateCalendar.setTime(mSubscriptionEndDate);
                                boolean hasSevenDays = false;
                                boolean hasLastDayOfMonth = false;
                                boolean isCalendarFilled = false;
                                // Trailing loop after the end date. It stops only when three
                                // things have all happened: a month end has passed, a day for
                                // which getDayOfWeek returns 7 has passed, and the cell count is a
                                // multiple of 42.
                                while (!isCalendarFilled) {
                                    mLastDateCalendar.add(Calendar.DATE, 1);
                                    Date mNextStartDate = mLastDateCalendar.getTime();
                                    DateUtils.getDayOfWeek(simpleDateOfWeekFormat.format(mNextStartDate));
                                    JSONObject nextStartDateJsonObject = new JSONObject();
                                    String mDateString = simpleDateOfWeekFormat.format(mNextStartDate);
                                    nextStartDateJsonObject.put("helperDate", true);
                                    nextStartDateJsonObject.put("Date", mDateString);
                                    nextStartDateJsonObject.put("day", mLastDateCalendar.get(Calendar.DAY_OF_MONTH));
                                    SimpleDateFormat mLastMonthFormat = new SimpleDateFormat("MMMM");
                                    String mLastMonthString = mLastMonthFormat.format(mLastDateCalendar.getTime());
                                    nextStartDateJsonObject.put("Month", mLastMonthString);
                                    mItemList.add(nextStartDateJsonObject);
                                    // Once set, the flag stays true, so a month end reached early
                                    // still counts while the loop goes on into later months.
                                    if (DateUtils.isLastDayOfMonth(simpleDateOfWeekFormat.format(mNextStartDate))) {
                                        hasLastDayOfMonth = true;
                                    }
                                    if (hasLastDayOfMonth) {
                                        if (DateUtils.getDayOfWeek(simpleDateOfWeekFormat.format(mNextStartDate))==7) {
                                            hasSevenDays = true;
                                        }
                                        // Both flags stay true once set, so from then on the loop
                                        // just runs to the next multiple of 42. If they are both
                                        // set at 80 cells, it stops after adding the 84th.
                                        if (hasSevenDays && (mItemList.size() % 42) == 0) {
                                            isCalendarFilled = true;
                                        }
                                    }

                                    // Each month the trailing cells enter adds one name. That
                                    // raises the quota the padding loop fills below.
                                    if (!mMonthNameList.contains(mLastMonthString)) {
                                        mMonthNameList.add(mLastMonthString);
                                    }
                                }

                                // Tops the grid up to 42 cells per recorded month. With 3 names
                                // and 84 cells, 42 more are added; with 2 names and 84 cells, mQty
                                // is 0 and the loop is skipped.
                                int mQty = (mMonthNameList.size() * 42) - mItemList.size();
                                while (mQty > 0) {
                                    mLastDateCalendar.add(Calendar.DATE, 1);
                                    Date mNextStartDate = mLastDateCalendar.getTime();
                                    JSONObject nextStartDateJsonObject = new JSONObject();
                                    String mDateString = simpleDateOfWeekFormat.format(mNextStartDate);
                                    nextStartDateJsonObject.put("helperDate", true);
                                    nextStartDateJsonObject.put("Date", mDateString);
                                    nextStartDateJsonObject.put("day", mLastDateCalendar.get(Calendar.DAY_OF_MONTH));
                                    SimpleDateFormat mLastMonthFormat = new SimpleDateFormat("MMMM");
                                    String mLastMonthString = mLastMonthFormat.format(mLastDateCalendar.getTime());
                                    nextStartDateJsonObject.put("Month", mLastMonthString);
                                    mItemList.add(nextStartDateJsonObject);
                                    // Padding never adds month names, so mQty drops by one each
                                    // pass and the loop ends.
                                    mQty = (mMonthNameList.size() * 42) - mItemList.size();
                                }

                                // Merge step: each grid cell takes the flags and Items of the
                                // Details entry with the same date.
                                mClonedItemList.clear();
                                for (int i = 0; i < mItemList.size(); i++) {
                                    JSONObject mItemJsonObject = mItemList.get(i);
                                    Date mDate1 = new SimpleDateFormat("MM/dd/yyyy").parse(mItemJsonObject.getString("Date"));
                                    for (int j = 0; j < mDetailsDaysJsonArray.length(); j++) {
                                        JSONObject mDetailJsonObject = mDetailsDaysJsonArray.getJSONObject(j);
                                        Date mDate2 = new SimpleDateFormat("MM/dd/yyyy").parse(mDetailJsonObject.getString("Date"));
                                        // The first Details entry with an equal date wins, and
                                        // break skips the rest.
                                        if (mDate1.compareTo(mDate2) == 0) {
                                            mItemJsonObject.put("IsSubscriptionDate", mDetailJsonObject.getBoolean("IsSubscriptionDate"));
                                            mItemJsonObject.put("IsPassedDate", mDetailJsonObject.getBoolean("IsPassedDate"));
                                            mItemJsonObject.put("IsHoliday", mDetailJsonObject.getBoolean("IsHoliday"));
                                            mItemJsonObject.put("IsUtilizedDate", mDetailJsonObject.getBoolean("IsUtilizedDate"));
                                            mItemJsonObject.put("IsNoSubscriptionFutureDate", mDetailJsonObject.getBoolean("IsNoSubscriptionFutureDate"));
                                            // A JSON null stored under Items reads back here as
                                            // the text null. Such days get no Items key, and the
                                            // dialog later treats them as having no items.
                                            if (mDetailJsonObject.has("Items")) {
                                                if (!mDetailJsonObject.getString("Items").equalsIgnoreCase("null")) {
                                                    JSONArray itemArray = mDetailJsonObject.getJSONArray("Items");
                                                    mItemJsonObject.put("Items", itemArray);
                                                }
                                            }
                                            // helperDate false marks a real server day. toggleDate
                                            // ignores any cell where it is true.
                                            mItemJsonObject.put("helperDate", false);
                                            // Only matched cells are kept, so lead-in and padding
                                            // cells never reach mItemList or the adapter.
                                            mClonedItemList.add(mItemJsonObject);
                                            break;
                                        }
                                    }
                                }

                                // mItemList gets its own copy of the kept cells, so clearing
                                // mClonedItemList on a reload leaves it intact.
                                mItemList = new ArrayList<>(mClonedItemList);

                                // Shows the merged list, creating the calendar adapter on the
                                // first load.
                                showMonth(0);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // Runs after both a full rebuild and one abandoned on a JSON or date
                            // parse error.
                            loadApprovedSubscriptions();
                        } else {
                            Toast.makeText(PhilipinesScheduleMealActivity.this, response.message, Toast.LENGTH_LONG).show();
                            // On an expired session, stored preferences are cleared and the screen
                            // closes with result 202. Any other failure only shows the server
                            // message.
                            if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                                Manager.getInstance().getPrefsStore().clearAll();
                                setResult(202);
                                finish();
                            }
                        }
                    }
                });
        mRequestTask.execute(jsonBody);
    }

    private void loadLabels() {
        // With no stored label data, the defaults from the layout and string resources stay in
        // place.
        if (Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty()) return;
        try {
            JSONArray mTempLabels = new JSONArray(Manager.getInstance().getPrefsStore().getLabelsMasterData());
            // The first form named MobileScheduleMealScreen supplies the labels. If none matches,
            // mLabels keeps its previous value.
            for (int i=0; i < mTempLabels.length(); i++) {
                if(mTempLabels.getJSONObject(i).getString("FormName").equals("MobileScheduleMealScreen")) {
                    mLabels = mTempLabels.getJSONObject(i).getJSONArray("Labels");
                    break;
                }
            }

            for (int i=0; i < mLabels.length(); i++) {
                JSONObject mLableJsonObject = mLabels.getJSONObject(i);
                String languageCode = Manager.getSavedLocale();
                if (mLableJsonObject.getString("LabelKey").equals("accept_all_term_amp_conditions")) {
                    // getString(languageCode) throws when a label has no entry for the saved
                    // locale. The catch then ends the whole loop, and labels after it keep their
                    // defaults.
                    String acceptAllTermAmpConditions = mLableJsonObject.getString(languageCode);
                    mTAndCTv.setText(acceptAllTermAmpConditions);

                }
                if (mLableJsonObject.getString("LabelKey").equals("done_tv")) {
                    String done = mLableJsonObject.getString(languageCode);
                    mDoneTv.setText(done);
                }
                if (mLableJsonObject.getString("LabelKey").equals("you_have_already_selected")) {
                    mDateAlreadySelectedMessage = mLableJsonObject.getString(languageCode);
                }
                if (mLableJsonObject.getString("LabelKey").equals("dates")) {
                    mDatesMessage = mLableJsonObject.getString(languageCode);
                }
                if (mLableJsonObject.getString("LabelKey").equals("please_select_for")) {
                    mSelectForMessage = mLableJsonObject.getString(languageCode);
                }
                if (mLableJsonObject.getString("LabelKey").equals("days")) {
                    mDaysMessage = mLableJsonObject.getString(languageCode);
                }
                if (mLableJsonObject.getString("LabelKey").equals("please_accept_agreement")) {
                    String please_accept_agreement = mLableJsonObject.getString(languageCode);
                }
                if (mLableJsonObject.getString("LabelKey").equals("you_cant_schedule_current_day")) {
                    String you_cant_schedule_current_day = mLableJsonObject.getString(languageCode);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the month arrows, the back icon and the done button.
        switch (v.getId()) {
            case R.id.previous_img:
                // indexOf returns -1 when mCurrentMonth is not in the list, and the previous arrow
                // moves only from an index above 0.
                int pos = mMonthNameList.indexOf(mCurrentMonth);
                if (pos>0) {
                    --pos;
                    showMonth(pos);
                }
            break;
            case R.id.next_img:
                pos = mMonthNameList.indexOf(mCurrentMonth);
                // The next arrow steps forward from an index below the last one, and also from
                // index 0 whatever the list size.
                if (pos == 0 || pos < (mMonthNameList.size()-1)) {
                    ++pos;
                    showMonth(pos);
                }
            break;
            case R.id.back_icon_img:
                setResult(10004);
                finish();
            break;
            case R.id.done_tv:
                // The day and item choices are checked and sent in submitChangedDates.
                submitChangedDates();
            break;
        }
    }

    private ScheduleCalendarAdapter adapter;
    /**
     * Creates the calendar adapter on the first call and after that pushes the whole mItemList
     * into it. This is what later calls that need adapter rely on.
     */
    private void showMonth(int pos) {
        DebugLogger.log("mMonthNameList", ""+mMonthNameList);
        List<JSONObject> oriFilteredArray = new ArrayList<>();
        DebugLogger.log("ScheduleMealActivity", "mItemList : "+mItemList);
        if (adapter == null) {
            adapter = new ScheduleCalendarAdapter(mRecyclerView, this, mItemList);
            mRecyclerView.setAdapter(adapter);
        } else {
            adapter.updateItems(mItemList);
        }
    }

    /**
     * Returns the latest Details date, which ends the calendar build, or null when Details is
     * empty.
     */
    private Date findEndDate(JSONArray detailsJsonArray) {
        Date maxDate = null;
        try {
            for (int j = 0; j < detailsJsonArray.length(); j++) {
                JSONObject detailJsonObject = detailsJsonArray.getJSONObject(j);
                Date date = new SimpleDateFormat("MM/dd/yyyy").parse(detailJsonObject.getString("Date"));
                // The first entry sets maxDate. A later entry replaces it only when strictly
                // later, so duplicate dates make no difference.
                if (maxDate == null || date.compareTo(maxDate) > 0) {
                    maxDate = date;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DebugLogger.log("SCH", "orderScheduleEndDate : "+maxDate);
        return maxDate;
    }

    /**
     * Toggles the selection of the day whose Date equals the given cell's Date, subject to the
     * meal quota, then refreshes the calendar.
     */
    public void toggleDate(JSONObject jsonObject) {
        try {
            DebugLogger.log("ScheduleMealActivity", "update : "+jsonObject.toString());
            boolean isSubscribed = false;
            // Missing IsSubscriptionDate, IsHoliday or IsPassedDate flags count as false.
            if (jsonObject.has("IsSubscriptionDate")) {
                isSubscribed = jsonObject.getBoolean("IsSubscriptionDate") ? true : false;
            }

            // getBoolean throws if helperDate is missing. Every cell built by loadScheduleDetails
            // has it.
            boolean isHelperDate = jsonObject.getBoolean("helperDate");
            boolean isHoliday = false;
            if (jsonObject.has("IsHoliday")) {
                isHoliday = jsonObject.getBoolean("IsHoliday") ? true : false;
            }
            boolean isPassedDate = false;
            if (jsonObject.has("IsPassedDate")) {
                isPassedDate = jsonObject.getBoolean("IsPassedDate") ? true : false;
            }

            // Only real server days that are neither holidays nor already passed can be toggled;
            // other taps do nothing.
            if (!isHelperDate && !isHoliday && !isPassedDate) {
                int mSCount = 0;
                // Counts every day now selected across mItemList, not only the tapped one.
                for (int i = 0; i < mItemList.size(); i++) {
                    if (mItemList.get(i).has("IsSubscriptionDate")) {
                        if (mItemList.get(i).getBoolean("IsSubscriptionDate")) {
                            ++mSCount;
                        }
                    }
                }

                DebugLogger.log("ScheduleMealActivity", "mealCount : "+mSCount);

                // Adding a day is refused once the count reaches mMeals, while removing one is
                // always allowed. With mMeals 5 and 5 days selected, tapping a new day shows the
                // already-selected toast with 5, and tapping a selected day brings the count to 4.
                if (!isSubscribed && mSCount >= mMeals) {
                    Toast.makeText(this, (mDateAlreadySelectedMessage.isEmpty() ? getString(R.string.you_have_already_selected) : mDateAlreadySelectedMessage) + " " + mMeals + " " + (mDatesMessage.isEmpty() ? getString(R.string.dates) : mDatesMessage), Toast.LENGTH_SHORT).show();
                } else {
                    for (int i = 0; i < mItemList.size(); i++) {
                        JSONObject mItemJsonObject = mItemList.get(i);
                        // The match is by parsed date, so the passed object need not be the same
                        // instance as the list entry.
                        Date mDate1 = new SimpleDateFormat("MM/dd/yyyy").parse(jsonObject.getString("Date"));
                        Date mDate2 = new SimpleDateFormat("MM/dd/yyyy").parse(mItemJsonObject.getString("Date"));
                        if (mDate1.compareTo(mDate2) == 0) {
                            if (isSubscribed) {
                                mItemJsonObject.put("IsSubscriptionDate", false);
                                mItemList.set(i, mItemJsonObject);
                                DebugLogger.log("ScheduleMealActivity", "mItemList.get(i) : "+mItemList.get(i).toString());
                            } else {
                                mItemJsonObject.put("IsSubscriptionDate", true);
                                mItemList.set(i, mItemJsonObject);
                                DebugLogger.log("ScheduleMealActivity", "mItemList.get(i) : "+mItemList.get(i).toString());
                            }

                            // Whichever way the day was toggled, every extra item of that day
                            // loses its Selected flag, so earlier dialog choices are dropped.
                            if (mItemList.get(i).has("Items")) {
                                if (!mItemList.get(i).getString("Items").equalsIgnoreCase("null")) {
                                    JSONArray itemArray = mItemList.get(i).getJSONArray("Items");
                                    for (int j = 0; j < mItemList.get(i).getJSONArray("Items").length(); j++) {
                                        JSONObject itemJsonObject = mItemList.get(i).getJSONArray("Items").getJSONObject(j);
                                        itemJsonObject.put("Selected", false);
                                    }
                                }
                            }
                            break;
                        }
                    }

                    // Relies on adapter having been created by showMonth during a successful load.
                    adapter.updateItems(mItemList);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the user's approved subscriptions for the kitchen; the body carries no
     * SubscriptionDetailID.
     */
    private void loadApprovedSubscriptions() {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("LanguageCode", Manager.getSavedLocale());
            jsonBody.put("KitchenID", mKitchenID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestTask mRequestTask = new RequestTask(PhilipinesScheduleMealActivity.this, 4001,
                "https://api.example/whitelabel/api/dashboard/getapprovedsubscriptions", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty()?getString(R.string.please_wait):Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse response) {
                        if (response.success) {
                            JSONObject jResultObject = (JSONObject) response.data;
                            try {
                                mSubscriptionsJSONArray = jResultObject.getJSONArray("Subscriptions");
                                // Reads the SubscriptionDetailID of the last entry when the array
                                // is not empty.
                                if (mSubscriptionsJSONArray.length()>0) {
                                    int mOriFoodProgramID = mSubscriptionsJSONArray.getJSONObject(mSubscriptionsJSONArray.length() - 1).getInt("SubscriptionDetailID");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Only an expired session is handled. Stored preferences are cleared
                            // and the screen closes without setting a result; other failures pass
                            // silently.
                            if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                                Manager.getInstance().getPrefsStore().clearAll();
                                Toast.makeText(PhilipinesScheduleMealActivity.this, response.message, Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }
                    }
                });
        mRequestTask.execute(jsonBody);
    }

    /**
     * Builds one change entry per day in mItemList that matches a Details date. It sends them only
     * when at least mMeals days are selected; on success it returns the IDs to the caller.
     */
    private void submitChangedDates() {

        JSONObject jsonBody = new JSONObject();
        try {
            JSONArray mChangedDatesJsonArray = new JSONArray();
            DebugLogger.log("ScheduleMealActivity", "mDetailsDaysJsonArray  : "+mDetailsDaysJsonArray);
            DebugLogger.log("ScheduleMealActivity", "mItemList  : "+mItemList);
            int mSCount = 0;
            // After a load every cell in mItemList came from a Details match, so each one yields
            // an entry and IsSubscriptionDate is present on each.
            for (int i = 0; i < mItemList.size(); i++) {
                JSONObject mItemJsonObject = mItemList.get(i);
                Date mDate1 = new SimpleDateFormat("MM/dd/yyyy").parse(mItemJsonObject.getString("Date"));
                for (int j = 0; j < mDetailsDaysJsonArray.length(); j++) {
                    JSONObject mDetailJsonObject = mDetailsDaysJsonArray.getJSONObject(j);
                    Date mDate2 = new SimpleDateFormat("MM/dd/yyyy").parse(mDetailJsonObject.getString("Date"));
                    if (mDate1.compareTo(mDate2) == 0) {
                        JSONObject changedDateJsonObject = new JSONObject();
                        changedDateJsonObject.put("Date", mItemJsonObject.getString("Date"));
                        changedDateJsonObject.put("IsSubscriptionDate", mItemJsonObject.getBoolean("IsSubscriptionDate"));
                        StringBuilder mStringBuilder = new StringBuilder();
                        if (mItemJsonObject.has("Items")) {
                            if (!mItemJsonObject.getString("Items").equalsIgnoreCase("null")) {
                                // The IDs of the selected items are joined with commas. Items with
                                // IDs 12 and 40 selected give the string 12,40, and a day with no
                                // selection or no Items gives an empty string.
                                for (int k = 0; k < mItemJsonObject.getJSONArray("Items").length(); k++) {
                                    if (mItemJsonObject.getJSONArray("Items").getJSONObject(k).getBoolean("Selected")) {
                                        if (!mStringBuilder.toString().isEmpty()) {
                                            mStringBuilder.append(",");
                                        }
                                        mStringBuilder.append(mItemJsonObject.getJSONArray("Items").getJSONObject(k).getInt("ItemID"));
                                    }
                                }
                            }
                        }
                        changedDateJsonObject.put("Items", mStringBuilder.toString());
                        mChangedDatesJsonArray.put(changedDateJsonObject);
                        // Counts selected days for the minimum check below.
                        if(mItemJsonObject.getBoolean("IsSubscriptionDate")){
                            mSCount++;
                        }
                        break;
                    }
                }
            }
            jsonBody.put("LanguageCode", Manager.getSavedLocale());
            jsonBody.put("SubscriptionDetailID", mSubscriptionDetailID);
            jsonBody.put("ChangedDates", mChangedDatesJsonArray);
            jsonBody.put("KitchenID", mKitchenID);
            DebugLogger.log("ScheduleMealActivity", "jsonObject  : "+jsonBody.toString());
            // The minimum check runs after the body is built, and returning here means no request
            // is sent. Fewer than mMeals days selected shows the please-select toast with the
            // required count.
            if (mSCount < mMeals) {
                Toast.makeText(this, (mSelectForMessage.isEmpty() ? getString(R.string.please_select_for) : mSelectForMessage) + mMeals + (mDaysMessage.isEmpty() ? getString(R.string.days) : mDaysMessage), Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        RequestTask mRequestTask = new RequestTask(PhilipinesScheduleMealActivity.this, 4001,
                "https://api.example/whitelabel/api/schedule/changedates", true, false, Manager.getInstance().pleaseWaitLabel.isEmpty()?getString(R.string.please_wait):Manager.getInstance().pleaseWaitLabel,
                new TaskResultCallback() {
                    @Override
                    public void onTaskResult(ApiResponse response) {
                        if (response.success) {
                            // The caller receives the subscription, order number and kitchen IDs
                            // with RESULT_OK.
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("SubscriptionDetailID", mSubscriptionDetailID);
                            returnIntent.putExtra("OrderNumber", mOrderNumber);
                            returnIntent.putExtra("KitchenID", mKitchenID);
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();
                        } else {
                            Toast.makeText(PhilipinesScheduleMealActivity.this, response.message, Toast.LENGTH_LONG).show();
                            // An expired session clears stored preferences and closes the screen;
                            // other failures leave it open after the toast.
                            if (response.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED) {
                                Manager.getInstance().getPrefsStore().clearAll();
                                finish();
                            }
                        }
                    }
                });
        mRequestTask.execute(jsonBody);
    }

    /**
     * item is the day whose extra items are shown, and position is that day's index in the
     * activity's mItemList. Each choice is written to the list entry at position, and the count
     * check on save reads that same entry.
     */
    public void showFoodPreferenceDialog(final JSONObject item, final int position) {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The dialog cannot be cancelled, so the only way out is a save whose selected count
            // equals maxItemCount.
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_food_preference_view);
            TextView mSaveTv = (TextView) dialog.findViewById(R.id.save_tv);
            RecyclerView mRecyclerView = (RecyclerView) dialog.findViewById(R.id.recycler_view);
            mRecyclerView.setLayoutManager(new GridLayoutManager(this,2));

            // This local list hides the field of the same name, so the code below reaches the day
            // list through PhilipinesScheduleMealActivity.this.
            List<JSONObject> mItemList = new ArrayList<>();
            // A day without usable Items gets a toast and returns before the dialog is ever shown.
            if (!item.has("Items") || item.getString("Items").equalsIgnoreCase("null")) {
                Toast.makeText(this, getString(R.string.no_additional_item), Toast.LENGTH_SHORT).show();
                return;
            }
            for (int j=0; j<item.getJSONArray("Items").length(); j++) {
                mItemList.add(item.getJSONArray("Items").getJSONObject(j));
            }
            mMealSelectAdapter = new MealSelectAdapter(mRecyclerView, this, mItemList, new JsonStatusCallback() {
                @Override
                public void onJsonResult(JSONObject jsonObject, int pos) {
                    mMealSelectAdapter.notifyDataSetChanged();
                    try {
                        // pos is the tapped item's index in the Items array of the day at
                        // position. Its Selected value is copied onto that array element.
                        JSONObject dayJsonObject = PhilipinesScheduleMealActivity.this.mItemList.get(position);
                        if (dayJsonObject.has("Items") && !dayJsonObject.getString("Items").equalsIgnoreCase("null")) {
                            dayJsonObject.getJSONArray("Items").getJSONObject(pos).put("Selected", jsonObject.getBoolean("Selected"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (adapter != null) {
                        adapter.updateItems(PhilipinesScheduleMealActivity.this.mItemList);
                    }
                }
            });
            mRecyclerView.setAdapter(mMealSelectAdapter);
            mSaveTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The count is taken from the activity's list entry, where the callback
                        // above has written each choice.
                        JSONArray itemsArray = PhilipinesScheduleMealActivity.this.mItemList.get(position).getJSONArray("Items");
                        int count = 0;
                        for (int j=0; j < itemsArray.length(); j++) {
                            if (itemsArray.getJSONObject(j).getBoolean("Selected")) {
                                ++count;
                            }
                        }

                        // The count must equal maxItemCount exactly. With maxItemCount 2 and one
                        // item selected, the toast reads Please select 2 items! and the dialog
                        // stays open.
                        if (count != maxItemCount) {
                            Toast.makeText(PhilipinesScheduleMealActivity.this, "Please select " + maxItemCount + (maxItemCount>1?" items!":" item!") , Toast.LENGTH_SHORT).show();
                        } else {
                            DebugLogger.log("TAG", "Saved : "+PhilipinesScheduleMealActivity.this.mItemList.get(position).toString());
                            // Clearing the dialog adapter reference before dismissing marks that
                            // no dialog is active any more.
                            mMealSelectAdapter = null;
                            dialog.dismiss();
                            if (adapter != null) {
                                adapter.updateItems(PhilipinesScheduleMealActivity.this.mItemList);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            dialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
