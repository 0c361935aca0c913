/*
 * Shows a meal subscription as a month-by-month calendar and lets the user move meal dates and
 * pick dishes before sending the changes back. loadSchedule fetches the schedule and builds
 * dayItems, a flat list of day cells. It groups them into 42-cell pages (six Sunday-first rows of
 * seven), one page per key in monthKeys, and merges the server's Details into the matching cells.
 * showMonth slices one page out of dayItems for the calendar grid, while updateDate toggles a
 * cell's IsSubscriptionDate flag under the meal limit and opens the dish dialog.
 * submitChangedDates reads the same shared dayItems back, builds the changed-dates payload and
 * closes the screen with the subscription identifiers on success.
 */
package com.jalratix.shopnow;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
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
import androidx.recyclerview.widget.RecyclerView;

import com.jalratix.shopnow.adapter.MealSelectAdapter;
import com.jalratix.shopnow.adapter.CalendarAdapter;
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

/**
 * Handles its own clicks for the back icon, the month arrows, the terms text and the done text
 * through one onClick switch on the view id.
 */
public class ScheduleMealActivity extends AppCompatActivity implements View.OnClickListener {

	private ImageView backIcon;

	private ImageView previousImage;

	private ImageView nextImage;

	private TextView monthText;

	private RecyclerView recyclerView;

	private CalendarAdapter calendarAdapter;

	private TextView termsText;

	private TextView doneText;

	private TextView foodPreferenceName;

	/**
	 * Flat list of day cells that every step shares. Each cell is a JSONObject with Date
	 * (MM/dd/yyyy), day, Month (the MMMM-yyyy key) and helperDate; cells that match a Details date
	 * also carry the server's flags and Items. Pages are not stored apart: showMonth searches this
	 * list for a month's first cell.
	 */
	private List<JSONObject> dayItems = new ArrayList<>();

	/**
	 * Details array from the last successful schedule response; merging and submitting both match
	 * cells against it by parsed date, so it must be set before submitChangedDates runs.
	 */
	private JSONArray detailsArray;

	private List<List<JSONObject>> monthGroups = new ArrayList<>();

	/**
	 * Month keys in MMMM-yyyy form, one per calendar page; loadSchedule pads dayItems to exactly
	 * 42 cells per key, and the arrows move through this list by index.
	 */
	private List<String> monthKeys = new ArrayList<>();

	/**
	 * Number of meal dates the user must keep selected, from NumberOfMeals; updateDate refuses new
	 * picks at this count and submitChangedDates refuses to send below it.
	 */
	private int numberOfMeals = 0;

	private int numberOfDays;

	private int numberOfRemainingDays;

	/**
	 * Key of the page on screen; the arrow handlers find the current index by looking it up in
	 * monthKeys, which gives -1 while it is still empty.
	 */
	private String selectedMonth = "";

	/**
	 * Index of the page last shown, or -1 before the first page; showMonth reuses the existing
	 * adapter only when asked for this same index again.
	 */
	private int selectedPosition = -1;

	/**
	 * Subscription being scheduled, from the launch intent or from a result with request code 23;
	 * sent with each schedule request and returned on success.
	 */
	private int subscriptionDetailId = 0;

	/**
	 * Replaced by the OrderNumber of the matching entry in the response's Subscriptions, then
	 * returned with the result.
	 */
	private int orderNumber = 0;

	private int kitchenId = 0;

	/**
	 * Adapter of the open dish dialog, kept in a field so that its callback can refresh it; set
	 * back to null when the dialog is saved.
	 */
	private MealSelectAdapter foodAdapter = null;

	/**
	 * Labels array of the MobileScheduleMealScreen form from the stored master data; stays an
	 * empty array when no form matches.
	 */
	private JSONArray labels = new JSONArray();

	private JSONArray subscriptions = new JSONArray();

	private String startDate = "";

	/**
	 * Localised message parts filled by applyLabels; each toast falls back to the string resource
	 * while its part is still empty.
	 */
	private String alreadySelectedText = "";

	private String datesText = "";

	private String pleaseSelectForText = "";

	private String daysText = "";


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView( R.layout.activity_schedule_meal );

		// Thread.setDefaultUncaughtExceptionHandler is process-wide, so CrashReporter receives
		// uncaught exceptions from every thread, not just this screen's.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));

		backIcon =  findViewById( R.id.back_icon_img );
		backIcon.setOnClickListener( this );

		/* Readjusting Back Icon For RTL Language */
		SharedPreferences _sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Uses the mirrored back arrow when the saved locale_settings value is a right-to-left
		// language.
		if(LocaleUtils.isRtlLanguage(_sp.getString("locale_settings", "")))
		{
			backIcon.setImageResource( R.drawable.back_icon_black_reverse );
		}

		previousImage =  findViewById( R.id.previous_img );
		previousImage.setOnClickListener( this );

		nextImage =  findViewById( R.id.next_img );
		nextImage.setOnClickListener( this );

		monthText = findViewById( R.id.month_tv );

		CheckBox agreeCheckBox = findViewById( R.id.agree_cb );

		termsText = findViewById( R.id.t_and_c_tv );
		termsText.setOnClickListener( this );

		doneText = findViewById( R.id.done_tv );
		doneText.setOnClickListener( this );

		foodPreferenceName =  findViewById( R.id.food_preference_name );
		// Placeholder until the schedule response arrives, which replaces it with the order number
		// and the subscription name.
		foodPreferenceName.setText(getIntent().hasExtra("PrefFoodName") ? getIntent().getStringExtra("PrefFoodName") : "");

		recyclerView =  findViewById( R.id.recycler_view );
		/* Setting Layout Manager Of RecyclerView */
		GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 7);
		recyclerView.setLayoutManager(gridLayoutManager);

		// Zero is used for any id that the intent does not carry.
		subscriptionDetailId = getIntent().getIntExtra("SubscriptionDetailID", 0);
		orderNumber = getIntent().getIntExtra("OrderNumber", 0);
		kitchenId = getIntent().getIntExtra("KitchenID", 0);

		// Starts the asynchronous fetch before the network check; the check only opens
		// InternetIssueActivity on top and does not stop the request.
		loadSchedule();

		if (!NetworkUtils.isNetworkConnected(this)) {
			startActivity(new Intent(this, InternetIssueActivity.class));
		}

		foodPreferenceName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick( View view ) {

			}

		});

		// Labels come from stored data and are applied at once, independent of the schedule
		// response.
		applyLabels();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/** Shows The Calendar Page Of The Month At The Given Position **/
	private void showMonth(int position) {

		try {
			DebugLogger.log("showCalender", "" + monthKeys);
			// Ignores out-of-range indexes, which the next arrow requests when only one month
			// exists.
			if ( monthKeys.size() <= position ) {
				return;
			}

			selectedMonth = monthKeys.get( position );
			List<JSONObject> targetMonthListData = new ArrayList<>();

			int startIndex = 0;

			// Page 0 always starts at index 0, because loadSchedule begins dayItems on the Sunday
			// on or before the first month's 1st.
			if( position > 0 )
			{
				/* Iterate Over dayItems To Find First Item Of The Month */

				for( int currentIndex = 0; currentIndex < dayItems.size(); currentIndex++ )
				{
					JSONObject activeItem = dayItems.get( currentIndex );

					// The first cell whose Month matches is that month's 1st, since cells are in
					// date order and each month's days are contiguous.
					if( activeItem.getString( "Month" ).equals( selectedMonth ) )
					{
						Date checkingDate = new SimpleDateFormat( "MM/dd/yyyy" ).parse( activeItem.getString( "Date" ) );
						int dayOfWeek = DateUtils.getDayOfWeek( activeItem.getString( "Date" ) );

						if ( dayOfWeek == Calendar.SUNDAY ) { // No Roll-Back Needed
							startIndex = currentIndex;
							break; // Found
						}

						// Backs up to the start of the row that holds the 1st. For example, if the
						// 1st sits at index 35 with weekday value 4, the page starts at index 35 -
						// 3 = 32, three cells of the previous month earlier.
						startIndex = ( currentIndex - ( ( dayOfWeek - 1 ) ) );
						break; // Found
					}

				}

			}

			/* Take 42 Consecutive Items (6 Rows Of 7 Days) */
			int endIndex = startIndex + 42;
			// Clamps the page at the end of the list, so a short tail yields fewer than 42 cells
			// rather than an index error.
			if( endIndex > dayItems.size() ) {
				endIndex = dayItems.size();
			}

			while( startIndex < endIndex )
			{
				targetMonthListData.add( dayItems.get( startIndex++ ) );
			}

			DebugLogger.log( "ScheduleMealActivity", "targetMonthListData : " + targetMonthListData );

			/* Reuse The Adapter For The Same Position, Create A New One Otherwise */
			if ( position == selectedPosition && calendarAdapter != null )
			{
				calendarAdapter.setItems( targetMonthListData );
			}
			else
			{
				// Any other page gets a fresh adapter bound to the grid, replacing the previous
				// one.
				calendarAdapter = new CalendarAdapter( recyclerView, this, targetMonthListData );
				recyclerView.setAdapter( calendarAdapter );
			}

			// Stored only after the page is built, so a parse failure above leaves the previous
			// page marked as current.
			selectedPosition = position;

			monthText.setText( selectedMonth );
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		catch (ParseException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the latest of the Details dates, comparing parsed dates rather than strings, so
	 * entries may come in any order. Returns null for an empty array. A malformed entry stops the
	 * scan, and the latest date found before it is returned.
	 */
	private Date findLastDate(JSONArray details) {

		Date lastDate = null;

		try {
			for ( int i = 0; i < details.length(); i++ ) {
				Date d = new SimpleDateFormat("MM/dd/yyyy").parse( details.getJSONObject( i ).getString( "Date" ) );
				if ( lastDate == null || d.compareTo( lastDate ) > 0 ) {
					lastDate = d;
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		DebugLogger.log("SCH", "orderScheduleEndDate : " + lastDate );

		return lastDate;
	}

	@Override
	public void onBackPressed() {
		// Leaves with result code 10004, the same result as the back icon.
		setResult( 10004 );
		finish();
	}

	@Override
	public void onClick( View constraintView )
	{
		switch (constraintView.getId())
		{
			case R.id.back_icon_img :
				setResult( 10004 );
				finish();
				break;

			case R.id.done_tv :
				submitChangedDates();
				break;

			case R.id.previous_img : {
				// Index of the shown page; moves back only when an earlier page exists.
				int previousIndex = monthKeys.indexOf( selectedMonth  );
				if ( previousIndex > 0 ) {
					showMonth( --previousIndex );
				}
				break;
			}

			case R.id.next_img :
				{
					int nextIndex = monthKeys.indexOf( selectedMonth );
					// With one month, index 0 still passes and asks for page 1, which showMonth
					// ignores. Before any page is shown, indexOf gives -1 and this opens page 0.
					if ( nextIndex == 0 || nextIndex < ( monthKeys.size() - 1 ) ) {
						showMonth( ++nextIndex );
					}

				}
				break;

			case R.id.t_and_c_tv :
				// Opens the terms page in whichever app handles web addresses.
				Intent termsAndConditionsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( "http://terms.example/privacypolicy/" ) );
				startActivity( termsAndConditionsIntent );
				break;

			default :
				break;

		}
	}

	/**
	 * Fetches the schedule for subscriptionDetailId and kitchenId. On success it rebuilds
	 * monthKeys and dayItems in three passes, merges in the server data, shows the first page and
	 * then requests the approved subscriptions. The lists are cleared inside the callback, so the
	 * old calendar stays visible until new data arrives.
	 */
	private void loadSchedule()
	{
		/* Json Object To Pass To The API Call */
		JSONObject requestJsonObject = new JSONObject();

		try
		{
			requestJsonObject.put("LanguageCode", Manager.getSavedLocale());
			requestJsonObject.put("SubscriptionDetailID", subscriptionDetailId);
			requestJsonObject.put("KitchenID", kitchenId);
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
		}

		// The wait text is Manager's label, or the please_wait resource when that label is empty.
		AsyncTask<JSONObject, Void, ApiResponse> task = new RequestTask
				(this, 4001, "https://api.shop.example/whitelabel/api/schedule/getdetails", true, false,
						(Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().pleaseWaitLabel), new TaskResultCallback()
				{
					@Override
					public void onTaskResult( ApiResponse apiResponse )
					{

						if( apiResponse.success )
						{
							JSONObject jsonObject = ( JSONObject ) apiResponse.data;
							try
							{
								// Clearing here makes a reload from onActivityResult start from
								// empty lists instead of appending to the old ones.
								dayItems.clear();
								monthGroups.clear();
								monthKeys.clear();

								numberOfMeals = jsonObject.getInt("NumberOfMeals");
								numberOfDays = jsonObject.getInt( "NumberOfDays" );
								numberOfRemainingDays = jsonObject.getInt( "NumberOfRemainingDays" );
								startDate = jsonObject.getString( "StartDate" );

								JSONArray orderDetailsArray = jsonObject.getJSONArray("Details");
								JSONArray detailsDaysArray = new JSONArray();

								/* Collect Type Of Weekends From API Payload */
								JSONArray weekEndsArray = jsonObject.getJSONArray( "Weekends" );
								List<Integer> weekendDays = new ArrayList<>();
								for( int x = 0; x < weekEndsArray.length(); x++ )
								{
									weekendDays.add( weekEndsArray.getJSONObject( x ).getInt( "WeekendDay" ) );
								}

								/* Collect Type Of Holidays From API Payload */
								JSONArray holidayDaysArray = jsonObject.getJSONArray( "CustomHolidays" );
								List<String> holidayDays = new ArrayList<>();
								for( int x = 0; x < holidayDaysArray.length(); x++ )
								{
									holidayDays.add( holidayDaysArray.getJSONObject( x ).getString( "Date" ) );
								}

								detailsArray = jsonObject.getJSONArray("Details");

								JSONArray SubscriptionsArray = jsonObject.getJSONArray("Subscriptions");

								for ( int i = 0; i < SubscriptionsArray.length(); i++ )
								{
									// Only the entry matching subscriptionDetailId updates the
									// order number and the header text, shown as "#number - name";
									// with no match, both keep their earlier values.
									if ( SubscriptionsArray.getJSONObject(i).getInt("SubscriptionDetailID") == subscriptionDetailId )
									{
										orderNumber = SubscriptionsArray.getJSONObject(i).getInt("OrderNumber");
										foodPreferenceName.setText( String.format("#" + "%d" +" - "+ "%s", orderNumber, SubscriptionsArray.getJSONObject(i).getString("Name")));
										break;
									}
								}

								/* Mark 1 : Iterate Over Calendar Starting From The Week Of The Ordered Month's 1st Day Till The Schedule End Date */
								Date orderScheduleStartDate = new SimpleDateFormat("MM/dd/yyyy").parse( startDate );
								Date orderScheduleEndDate = findLastDate( jsonObject.getJSONArray( "Details" ) );
								// An empty Details array lays out the start month alone.
								if ( orderScheduleEndDate == null )
								{
									orderScheduleEndDate = orderScheduleStartDate;
								}

								Calendar startPointCalendar = Calendar.getInstance();

								/* Setting Beginning Day On Ordered Starting Month */
								startPointCalendar.setTime( orderScheduleStartDate );
								// Moves to the 1st of the start month, so the first page is laid
								// out around that day whatever the start day is.
								startPointCalendar.set( Calendar.DATE, 1 );

								Date firstDateOfOrderMonth = startPointCalendar.getTime();
								String newDate = new SimpleDateFormat( "MM/dd/yyyy" ).format(firstDateOfOrderMonth);

								int orderDay = DateUtils.getDayOfWeek(newDate);

								/* Moving Calendar Back By The Day Of Week Of The Month's First Day */
								Calendar currentCalendar = Calendar.getInstance();

								// Steps back by the weekday number of the month's 1st. The loop
								// below adds one day before storing the first item, so the first
								// item is the Sunday on or before the 1st. For example, if the 1st
								// is a Wednesday with value 4, this goes back 4 days to Saturday,
								// and the first stored day is Sunday. Calendar days, not fixed
								// 24-hour spans, keep the cursor on midnight.
								currentCalendar.setTime( startPointCalendar.getTime() );
								currentCalendar.add( Calendar.DATE, -orderDay );

								DebugLogger.log("SCH", "startPointCalendar : " + currentCalendar.getTime() );

								Calendar utcCalendar = Calendar.getInstance();
								long milliseconds1 = utcCalendar.getTimeInMillis() - currentCalendar.getTimeInMillis();
								milliseconds1 = TimeUnit.MILLISECONDS.toDays( milliseconds1 );
								currentCalendar.getTime();

								List<String> monthsAmongDays = new ArrayList<>();
								// The start month is added before any cell, so it always has a key
								// even when the end date falls earlier.
								String orderStartMonth = new SimpleDateFormat( "MMMM-yyyy" ).format( startPointCalendar.getTime() );

								DebugLogger.log("orderStartMonth", orderStartMonth );

								if( !monthKeys.contains( orderStartMonth ) )
								{
									monthKeys.add( orderStartMonth );
                                }

								/* Iterate Till The Schedule End Date */
								boolean flagForReachedEndDateOfOrderedSchedule = false;

								// Mark 1 adds one cell per day up to and including the end date.
								// Both dates are midnight of a calendar day, so the exact compare
								// below finds the end.
								while( !flagForReachedEndDateOfOrderedSchedule )
								{
									currentCalendar.add( Calendar.DATE, 1 );

									Date addedDate = currentCalendar.getTime();

									JSONObject jsonObj = new JSONObject();
									jsonObj.put("helperDate", true);

									newDate = new SimpleDateFormat( "MM/dd/yyyy" ).format( addedDate );
									jsonObj.put( "Date", newDate );

									int dayOfMonth = currentCalendar.get( Calendar.DAY_OF_MONTH );
									jsonObj.put("day", dayOfMonth);

									String tempMonth = new SimpleDateFormat( "MMMM-yyyy" ).format( currentCalendar.getTime() );
									jsonObj.put("Month", tempMonth);

									DebugLogger.log( "!flagForReachedEndDateOfOrderedSchedule tempMonth", "" + tempMonth );
									DebugLogger.log( "!flagForReachedEndDateOfOrderedSchedule tempMonth", "" + monthKeys );

									// Days before the 1st belong to the previous month but are not
									// after startPointCalendar, so they never add a key for that
									// month.
									if( !monthKeys.contains( tempMonth ) && currentCalendar.after( startPointCalendar ) )
									{
										monthKeys.add( tempMonth );
									}

									dayItems.add( jsonObj );

                                    /* Compare To Last Possible Date Of Order In Final Step */
                                    if( addedDate.compareTo( orderScheduleEndDate ) == 0 ) {
                                        flagForReachedEndDateOfOrderedSchedule = true;
                                    }
                                }

								/* Mark 2 : Already Has Given Month, Iterate Over The Rest Of Month Days And Get Up To Next Week Beginning Day */
								Calendar iteratingInitialDate = Calendar.getInstance();
								// Mark 2 continues from the day after the end date on its own
								// calendar, leaving the Mark 1 cursor untouched.
								iteratingInitialDate.setTime( orderScheduleEndDate );

								boolean flagForEndDateOfLastMonth = false;
								boolean flagForSundayOfLastMonth = false;
								boolean flagStepTwoDone = false;

								while( !flagStepTwoDone )
								{
									iteratingInitialDate.add( Calendar.DATE, 1 );

									Date addedDate = iteratingInitialDate.getTime();

									newDate = new SimpleDateFormat( "MM/dd/yyyy" ).format( addedDate );
									int dayOfWeek = DateUtils.getDayOfWeek(newDate);

									JSONObject jsonObj = new JSONObject();
									jsonObj.put("helperDate", true);

									newDate = new SimpleDateFormat( "MM/dd/yyyy" ).format( addedDate );
									jsonObj.put("Date", newDate);

									int dayOfMonth = iteratingInitialDate.get( Calendar.DAY_OF_MONTH );
									jsonObj.put("day", dayOfMonth);

									String tempMonth = new SimpleDateFormat( "MMMM-yyyy" ).format( iteratingInitialDate.getTime() );
									jsonObj.put("Month", tempMonth);

									dayItems.add( jsonObj );

									// Once a month's last day has been added, later cells with
									// weekday value 7 set the second flag. The loop then ends at
									// the first cell that brings the list to a multiple of 42, so
									// at least one cell past the end date is always added.
									if( DateUtils.isLastDayOfMonth(newDate)) {
										flagForEndDateOfLastMonth = true;
									}

									if( flagForEndDateOfLastMonth ) {
										if( DateUtils.getDayOfWeek(newDate) == 7)
										{
											flagForSundayOfLastMonth = true;
										}
									}

									if( flagForSundayOfLastMonth && ( dayItems.size() % 42 ) == 0 ) {
										flagStepTwoDone = true;
									}

									// Each month reached here gets a key, including a month
									// entered only by trailing cells, which then gets its own
									// page.
									if( !monthKeys.contains( tempMonth ) )
									{
										monthKeys.add( tempMonth );

									}

								}

								/* Mark 3 : Fill Up To 42 Days For Each Month */
								int remainingDays = ( monthKeys.size() * 42 ) - dayItems.size();

								// Mark 3 tops dayItems up to exactly 42 cells per key, continuing
								// from the Mark 2 cursor. For example, 3 keys and 120 cells add 6
								// more. No keys are added in this loop, so the target stays fixed.
								while( remainingDays > 0 )
								{
									iteratingInitialDate.add( Calendar.DATE, 1 );
									Date addedDate = iteratingInitialDate.getTime();
									JSONObject jsonObj = new JSONObject();
									jsonObj.put("helperDate", true);
									newDate = new SimpleDateFormat( "MM/dd/yyyy" ).format( addedDate );
									jsonObj.put("Date", newDate);
									int dayOfMonth = iteratingInitialDate.get( Calendar.DAY_OF_MONTH );
									jsonObj.put("day", dayOfMonth);

									String tempMonth = new SimpleDateFormat( "MMMM-yyyy" ).format( iteratingInitialDate.getTime() );
									jsonObj.put("Month", tempMonth);
									dayItems.add( jsonObj );

									remainingDays = ( monthKeys.size() * 42 ) - dayItems.size();
								}

								/* Loop Over All And Merge Days Found In The Payload With Payload Info */
								for( int x = 0; x < dayItems.size(); x++ )
								{
									// Each cell is compared with every Details entry by parsed
									// date. The first match copies the five server flags, copies
									// Items unless its text reads null, and clears helperDate so
									// the cell counts as a real day. Cells with no match keep only
									// the helper fields.
									JSONObject activeObject = dayItems.get( x );
									Date checkingDate = new SimpleDateFormat("MM/dd/yyyy").parse( activeObject.getString( "Date" ) );

									for( int y = 0; y < detailsArray.length(); y++ )
									{
										JSONObject payloadHelper = detailsArray.getJSONObject( y );
										Date payloadDate = new SimpleDateFormat("MM/dd/yyyy").parse( payloadHelper.getString( "Date" ) );

										if( checkingDate.compareTo( payloadDate ) == 0 )
										{
											/* Now Merge */
											dayItems.get( x ).put("IsSubscriptionDate", payloadHelper.getBoolean( "IsSubscriptionDate" ) );
											dayItems.get( x ).put("IsPassedDate", payloadHelper.getBoolean( "IsPassedDate" ) );
											dayItems.get( x ).put("IsHoliday", payloadHelper.getBoolean("IsHoliday" ) );
											dayItems.get( x ).put("IsUtilizedDate", payloadHelper.getBoolean( "IsUtilizedDate" ) );
											dayItems.get( x ).put("IsNoSubscriptionFutureDate", payloadHelper.getBoolean("IsNoSubscriptionFutureDate"));

											if( payloadHelper.has("Items") )
											{
												if( !payloadHelper.getString("Items").equalsIgnoreCase( "null") )
												{
													dayItems.get(x).put("Items", payloadHelper.getJSONArray("Items"));
												}
											}

											dayItems.get( x ).put("helperDate", false);

											break;
                                        }
                                    }
                                }

								/* Sort Month Keys */
								DateUtils.sortMonthsChronologically( monthKeys );

								// Keys are sorted before page 0 is shown, so the grid opens on the
								// earliest month.
								showMonth( 0 );

							}
							catch (JSONException ex)
							{
								ex.printStackTrace();
							}
							catch (ParseException exc)
							{
								exc.printStackTrace();
							}
							// Runs after every successful response, even when parsing above threw,
							// because it sits outside the try.
							loadApprovedSubscriptions();

						}

						else
						{
							// Shows the server message; a session-expired code also clears the
							// stored preferences and closes with result code 202.
							Toast.makeText( ScheduleMealActivity.this, apiResponse.message, Toast.LENGTH_LONG).show();
							if ( apiResponse.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED )
							{
								Manager.getInstance().getPrefsStore().clearAll();
								setResult( 202 );
								finish();
							}

						}

					}

				});
		task.execute( requestJsonObject );


	}

	/**
	 * Sets screen texts from the stored labels master data. It picks the MobileScheduleMealScreen
	 * form, then reads each label's value under the saved language code. A label without that code
	 * throws, and the catch skips every label after it.
	 */
	private void applyLabels()
	{
		// With no stored data, the layout texts and the resource fallbacks stay in place.
		if ( Manager.getInstance().getPrefsStore().getLabelsMasterData().isEmpty() )
		{
			return;
		}

		try
		{

			JSONArray tempArray = new JSONArray( Manager.getInstance().getPrefsStore().getLabelsMasterData() );

			for ( int i = 0; i < tempArray.length(); i++ )
			{
				if ( tempArray.getJSONObject( i ).getString( "FormName" ).equals( "MobileScheduleMealScreen" ) )
				{
					labels = tempArray.getJSONObject( i ).getJSONArray( "Labels" );
					break;
				}
			}

			for ( int i = 0; i < labels.length(); i++ )
			{
				JSONObject changeLabelsObject = labels.getJSONObject( i );
				String languageCode = Manager.getSavedLocale();

				if ( changeLabelsObject.getString( "LabelKey" ).equals( "accept_all_term_amp_conditions" ) )
				{
					String accept_all_term_amp_conditions = changeLabelsObject.getString( languageCode );
					termsText.setText( accept_all_term_amp_conditions );
				}

				if ( changeLabelsObject.getString( "LabelKey" ).equals( "done_tv" ) )
				{
					String done_tv = changeLabelsObject.getString( languageCode );
					doneText.setText( done_tv );
				}

				// These four parts feed the toasts in updateDate and submitChangedDates rather
				// than any view.
				if ( changeLabelsObject.getString( "LabelKey" ).equals( "you_have_already_selected" ) )
				{
					alreadySelectedText = changeLabelsObject.getString( languageCode );
				}

				if ( changeLabelsObject.getString( "LabelKey" ).equals( "dates" ) )
				{
					datesText = changeLabelsObject.getString( languageCode );
				}

				if ( changeLabelsObject.getString( "LabelKey" ).equals( "please_select_for" ) )
				{
					pleaseSelectForText = changeLabelsObject.getString( languageCode );
				}

				if ( changeLabelsObject.getString( "LabelKey" ).equals( "days" ) )
				{
					daysText = changeLabelsObject.getString( languageCode );
				}

				if ( changeLabelsObject.getString( "LabelKey" ).equals( "please_accept_agreement" ) )
				{
					String please_accept_agreement = changeLabelsObject.getString( languageCode );
				}

				if ( changeLabelsObject.getString( "LabelKey" ).equals( "you_cant_schedule_current_day" ) )
				{
					String pickup_your_order_today_from = changeLabelsObject.getString( languageCode );
				}

				if ( changeLabelsObject.getString( "LabelKey" ).equals( "already_utilized" ) )
				{
					String already_utilized_hint = changeLabelsObject.getString( languageCode );
					TextView already_utilized_hint_tv = findViewById( R.id.already_utilized_hint_tv );
					already_utilized_hint_tv.setText( already_utilized_hint );
				}

				if ( changeLabelsObject.getString( "LabelKey" ).equals( "can_not_select" ) )
				{
					String can_not_select_hint = changeLabelsObject.getString( languageCode );
					TextView can_not_select_hint_tv = findViewById( R.id.can_not_select_hint_tv );
					can_not_select_hint_tv.setText( can_not_select_hint );
				}

				if ( changeLabelsObject.getString( "LabelKey" ).equals( "can_select" ) )
				{
					String can_select_hint = changeLabelsObject.getString( languageCode );
					TextView can_select_hint_tv = findViewById( R.id.can_select_hint_tv );
					can_select_hint_tv.setText( can_select_hint );
				}

				if ( changeLabelsObject.getString( "LabelKey" ).equals( "selected" ) )
				{
					String selected_hint = changeLabelsObject.getString( languageCode );
					TextView selected_hint_tv = findViewById( R.id.selected_hint_tv );
					selected_hint_tv.setText( selected_hint );
				}

				if ( changeLabelsObject.getString( "LabelKey" ).equals( "unused" ) )
				{
					String unused_hint = changeLabelsObject.getString( languageCode );
					TextView un_utilized_hint_tv = findViewById( R.id.un_utilized_hint_tv );
					un_utilized_hint_tv.setText( unused_hint );
				}

			}
		}
		catch ( JSONException ex )
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Requests the approved subscriptions for this kitchen and keeps the returned Subscriptions
	 * array in the subscriptions field.
	 */
	private void loadApprovedSubscriptions()
	{
		/* Json Object To Pass To The API Call */
		JSONObject jsonObject = new JSONObject();

		try
		{
			jsonObject.put( "LanguageCode", Manager.getSavedLocale() );
			jsonObject.put( "KitchenID", kitchenId );

		}
		catch ( JSONException ex )
		{
			ex.printStackTrace();
		}

		AsyncTask<JSONObject, Void, ApiResponse> task = new RequestTask
				(this, 4001, "https://api.shop.example/whitelabel/api/dashboard/getapprovedsubscriptions", true, false,
						( Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString( R.string.please_wait ) : Manager.getInstance().pleaseWaitLabel ), new TaskResultCallback()
				{

					@Override
					public void onTaskResult( ApiResponse apiResponse )
					{

						if ( apiResponse.success )
						{

							try
							{
								JSONObject jsonObject = ( JSONObject ) apiResponse.data;
								subscriptions = jsonObject.getJSONArray( "Subscriptions" );

								if ( subscriptions.length() > 0 )
								{
									int detailId = subscriptions.getJSONObject( subscriptions.length() - 1 ).getInt( "SubscriptionDetailID" );
								}

							}
							catch ( JSONException ex )
							{
								ex.printStackTrace();
							}

						}
						else
						{

							// Failures other than session expiry pass silently; on expiry the
							// stored preferences are cleared and the screen closes without setting
							// a result.
							if ( apiResponse.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED )
							{
								Manager.getInstance().getPrefsStore().clearAll();
								Toast.makeText( ScheduleMealActivity.this, apiResponse.message, Toast.LENGTH_LONG).show();

								finish();
							}

						}

					}

				});
		task.execute( jsonObject );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

		super.onActivityResult( requestCode, resultCode, data );

		// A result for request code 23 switches to the returned subscription and reloads the whole
		// schedule.
		if ( requestCode == 23 && resultCode == RESULT_OK && data != null )
		{
			data.getStringExtra( "Name" );
			subscriptionDetailId = data.getIntExtra( "SubscriptionDetailID", 0 );
			loadSchedule();

		}

	}

	/**
	 * Builds one ChangedDates entry for each cell whose date appears in Details and counts those
	 * with IsSubscriptionDate set. The change request is sent only when that count reaches
	 * numberOfMeals. Helper cells, having no Details date, are never sent.
	 */
	private void submitChangedDates()
	{
		JSONObject jsonObject = new JSONObject();

		try
		{
			/* Iterate Over Chosen Days And Construct The Payload */

			JSONArray calculatedDatesToChangeJsonArray = new JSONArray();

			int selectedDays = 0;
			String kitchenItems = "";

			DebugLogger.log( "ScheduleMealActivity", "mDetailsDaysJsonArray  : " + detailsArray );
			DebugLogger.log( "ScheduleMealActivity", "mItemList  : " + dayItems );

			for ( int i = 0; i < dayItems.size(); i++ )
			{

				JSONObject jsonObjectDay = dayItems.get( i );

				Date dateTemp = new SimpleDateFormat( "MM/dd/yyyy" ).parse( jsonObjectDay.getString( "Date" ) );

				for ( int i1 = 0; i1 < detailsArray.length(); i1++ )
				{
					JSONObject detailDayJsonObject = detailsArray.getJSONObject( i1 );

					if ( dateTemp.compareTo( new SimpleDateFormat("MM/dd/yyyy").parse( detailDayJsonObject.getString( "Date" ) ) ) == 0 )
					{

						JSONObject changedDateJsonObject = new JSONObject();
						changedDateJsonObject.put( "Date", jsonObjectDay.getString( "Date" ) );
						changedDateJsonObject.put( "IsSubscriptionDate", jsonObjectDay.getBoolean( "IsSubscriptionDate" ) );

						// Reset for each day so that one day's selections never carry into the
						// next. Selected items are joined by commas: with ItemIDs 5, 8 and 9 where
						// only 8 is unselected, Items becomes "5,9".
						kitchenItems = "";
						// When Items is absent or reads null, the entry is sent without an Items
						// field.
						if( jsonObjectDay.has("Items") )
						{
							if( !jsonObjectDay.getString("Items").equalsIgnoreCase( "null" ) )
							{
								for (int x = 0; x < jsonObjectDay.getJSONArray("Items").length(); x++) {
									if (jsonObjectDay.getJSONArray("Items").getJSONObject(x).getBoolean("Selected")) {
										if( !kitchenItems.isEmpty() )
										{
											kitchenItems += ",";
										}
										kitchenItems += jsonObjectDay.getJSONArray("Items").getJSONObject(x).getInt("ItemID");
									}
								}
								changedDateJsonObject.put("Items", kitchenItems);
							}
						}

						calculatedDatesToChangeJsonArray.put( changedDateJsonObject );

						if ( jsonObjectDay.getBoolean( "IsSubscriptionDate" ) )
						{
							selectedDays += 1;
						}

						// Stops at the first Details entry with this date, so a repeated date in
						// Details adds nothing.
						break;
					}


				}

			}

			jsonObject.put( "LanguageCode", Manager.getSavedLocale() );

			jsonObject.put( "SubscriptionDetailID", subscriptionDetailId );

			jsonObject.put( "ChangedDates", calculatedDatesToChangeJsonArray );

			jsonObject.put( "KitchenID", kitchenId );

			DebugLogger.log( "ScheduleMealActivity", "jsonObject  : " + jsonObject.toString() );

			// With too few dates, the toast joins the please-select text, the meal count and the
			// days text, and nothing is sent.
			if ( selectedDays < numberOfMeals )
			{
				Toast.makeText( this, (pleaseSelectForText.isEmpty() ? getString(R.string.please_select_for)
						: pleaseSelectForText) + numberOfMeals + (daysText.isEmpty() ? getString(R.string.days)
						: daysText), Toast.LENGTH_SHORT).show();

				return;
			}

		}
		catch ( JSONException ex )
		{
			ex.printStackTrace();
		}
		catch (ParseException exc) {
			exc.printStackTrace();
		}

		AsyncTask<JSONObject, Void, ApiResponse> task = new RequestTask
				(this, 4001, "https://api.shop.example/whitelabel/api/schedule/changedates", true, false,
						( Manager.getInstance().pleaseWaitLabel.isEmpty() ? getString( R.string.please_wait ) : Manager.getInstance().pleaseWaitLabel ), new TaskResultCallback()
				{

					@Override
					public void onTaskResult( ApiResponse apiResponse )
					{

						// On success the screen returns RESULT_OK with the subscription, order and
						// kitchen ids.
						if ( apiResponse.success )
						{

							Intent intent = new Intent();
							intent.putExtra( "SubscriptionDetailID", subscriptionDetailId );
							intent.putExtra("OrderNumber", orderNumber );
							intent.putExtra("KitchenID", kitchenId );
							setResult( RESULT_OK, intent );
							finish();

						}
						else
						{
							Toast.makeText( ScheduleMealActivity.this, apiResponse.message, Toast.LENGTH_LONG).show();
							// Shows the server message; on session expiry it also clears the
							// stored preferences and closes without setting a result.
							if ( apiResponse.errorCode == NetworkUtils.ERROR_SESSION_EXPIRED )
							{
								Manager.getInstance().getPrefsStore().clearAll();

								finish();
							}

						}

					}

				});
		task.execute( jsonObject );

	}

	/**
	 * Toggles IsSubscriptionDate on the dayItems cell whose date equals the given day's, then
	 * opens the dish dialog for that cell. Helper, holiday and passed days are ignored. A new pick
	 * is refused once numberOfMeals days are selected, while deselecting is always allowed. For
	 * example, with 5 meals and 5 selected, tapping a selected day clears it and tapping any other
	 * day shows the limit toast.
	 */
	public void updateDate(JSONObject jsonObjectDay) {

		try {

			DebugLogger.log("ScheduleMealActivity", "update : " + jsonObjectDay.toString() );

			boolean isSelected = jsonObjectDay.has( "IsSubscriptionDate" ) ? jsonObjectDay.getBoolean( "IsSubscriptionDate" ) : false;
			// Every cell carries helperDate, so this read cannot throw; the other flags default to
			// false for cells without server data.
			boolean isHelper = jsonObjectDay.getBoolean( "helperDate" );
			boolean isHoliday = jsonObjectDay.has( "IsHoliday" ) ? jsonObjectDay.getBoolean( "IsHoliday" ) : false;
			boolean isPassedDate = jsonObjectDay.has( "IsPassedDate" ) ? jsonObjectDay.getBoolean( "IsPassedDate" ) : false;

			if ( !isHelper && !isHoliday && !isPassedDate ) {

				int mealCount = 0;

				// Counts selected days across the whole list, all months included, not just the
				// page on screen.
				for ( int i = 0; i < dayItems.size(); i++ ) {

					if ( dayItems.get( i ).has( "IsSubscriptionDate" ) ) {

						if ( dayItems.get( i ).getBoolean( "IsSubscriptionDate" ) ) {

							mealCount += 1;
						}

					}

				}

				DebugLogger.log("ScheduleMealActivity", "mealCount : " + mealCount );

				if ( ! isSelected && mealCount >= numberOfMeals ) {

					Toast.makeText(this, ( alreadySelectedText.isEmpty() ? getString(R.string.you_have_already_selected)
									: alreadySelectedText ) + " " + numberOfMeals + " " + (datesText.isEmpty() ? getString(R.string.dates)
									: datesText ),Toast.LENGTH_SHORT).show();

					return;

				}

				for ( int i = 0; i < dayItems.size(); i++ ) {

					JSONObject dayItem = dayItems.get( i );

					String dateStringTemp = jsonObjectDay.getString( "Date" );

					// Matches by parsed date, so the given object need not be the same instance as
					// the stored cell.
					if ( new SimpleDateFormat("MM/dd/yyyy").parse( dateStringTemp ).compareTo( new SimpleDateFormat("MM/dd/yyyy").parse( dayItem.getString( "Date" ) ) ) == 0 ) {

						dayItem.put( "IsSubscriptionDate", isSelected ? false : true );
						dayItems.set( i, dayItem );

						DebugLogger.log("ScheduleMealActivity", "mItemList.get(i) : " + dayItems.get( i ).toString() );

						// The dialog opens on deselect as well as on select.
						showFoodPreferenceDialog( dayItems.get( i ), i );

						break;
					}

				}

			}

		}
		catch ( JSONException ex ) {

			ex.printStackTrace();
		}
		catch (ParseException exc) {

			exc.printStackTrace();
		}

		return;

	}

	/**
	 * Shows the given day's Items in a two-column dialog. The list holds the same JSONObjects as
	 * the day's Items array, so changes made to them are what submitChangedDates later reads as
	 * Selected. A day without Items makes getJSONArray throw, and the catch skips the dialog while
	 * the toggle from updateDate stays.
	 */
	private void showFoodPreferenceDialog(JSONObject jsonObject, final int position )
	{
		try
		{

			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_food_preference_view);

			TextView saveTextView = (TextView) dialog.findViewById(R.id.save_tv);

			/* Setting Up Recycler View With Adapter */
			RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.recycler_view);
			GridLayoutManager gridLayoutManager = new GridLayoutManager( this, 2 );
			recyclerView.setLayoutManager(gridLayoutManager);

			List<JSONObject> foodPreferenceList = new ArrayList<>();

			for( int x = 0; x < jsonObject.getJSONArray("Items").length(); x++ )
			{
				foodPreferenceList.add( jsonObject.getJSONArray("Items").getJSONObject(x) );
			}

			foodAdapter = new MealSelectAdapter(recyclerView, this, foodPreferenceList, new JsonStatusCallback() {
				@Override
				public void onJsonResult(JSONObject jsonObject, int position) {

					// Redraws the whole dish grid after each adapter callback.
					foodAdapter.notifyDataSetChanged();

				}
			});
			recyclerView.setAdapter(foodAdapter);

			saveTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// Saving sends nothing; it logs the day, drops the adapter reference and
					// closes the dialog.
					DebugLogger.log("TAG", "Saved : " + dayItems.get( position ).toString() );

					foodAdapter = null;

					dialog.dismiss();

				}

			});

			dialog.show();

		} catch (JSONException ex ) {

			ex.printStackTrace();
		}

	}

}
