/*
 * Lets the user pick an active property and a start and end month, then opens the result screen
 * for the report kind passed in as "REPORT_NAME". onCreate fills a spinner with active properties
 * sorted by name and sets both month buttons to the current month as "yyyy-MM"; if no property is
 * active it hides the form and shows a no-properties label instead. Each month button opens a date
 * picker with its day column hidden, and the picker's listener stores the picked year, zero-based
 * month and day in fields and rewrites the button text. submit checks that the end month is not
 * before the start month, then turns the button texts into a first-day start date and a last-day
 * end date and passes them on.
 */
package com.obtato.propertymanagement;

import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;
import com.obtato.propertymanagement.helper.AdHelper;
import com.obtato.propertymanagement.helper.DatabaseHelper;
import com.obtato.propertymanagement.helper.MenuHelper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ReportMonthlyActivity extends SherlockActivity {

	/**
	 * Created in onCreate, where it supplies the property cursor, and closed in onDestroy.
	 */
	private DatabaseHelper dbHelper = null;
    long selected_property_id;
    /**
     * Dialog ids passed to showDialog by the click handlers and switched on in onCreateDialog.
     */
    static final int START_MONTH_DIALOG_ID = 1;
    static final int END_MONTH_DIALOG_ID = 2;
    /**
     * Picked start year, month and day; the month is zero-based as in Calendar (0 is January).
     * Seeded from today in onCreate and replaced by the start listener.
     */
    private int startYear;
    private int startMonth;
    private int startDate;
    /**
     * Picked end date, in the same zero-based month form as the start fields; validateEditTexts
     * and submit read it.
     */
    private int endYear;
    private int endMonth;
    private int endDate;
    /**
     * Report kind from the launching intent; it picks the title here and is forwarded unchanged to
     * the result activity.
     */
    private String report_name;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_monthly);
		Intent intent = getIntent();
		
		// The extra must be present, since report_name is dereferenced just below without a null
		// check.
		report_name = intent.getStringExtra("REPORT_NAME");
		
		AdView adView = (AdView)this.findViewById(R.id.adViewReportMonthly);
		AdHelper.loadBannerAd(adView);
		
		// Any other report name keeps this generic title.
		String title = "Monthly Report";
		if (report_name.equalsIgnoreCase("cashflow")) {
			title = "Monthly Cashflow Report";
		}else if (report_name.equalsIgnoreCase("income")){
			title = "Monthly Revenue Report";		
		}else if (report_name.equalsIgnoreCase("expense")){
			title = "Monthly Expense Report";			
		}
		setTitle(title);

		dbHelper = new DatabaseHelper(this);
		
		// Only active properties (is_active=1), ordered by name. The _id column is what
		// SimpleCursorAdapter needs, and it becomes the spinner's selected item id read in submit.
		Cursor c = dbHelper.getCursor("property", 
				new String[] { BaseColumns._ID, "name"}, 
				"is_active=?", 
				new String[] { Integer.valueOf(1).toString() }, 
				"name",
				null, 
				null, 
				null);
		// Lets the activity deactivate and requery the cursor along with its own lifecycle, so it
		// is not closed by hand here.
		this.startManagingCursor(c);
		
		Spinner spinnerProperties = (Spinner) findViewById(R.id.spinner_properties);
		Button btnStartDate = (Button) findViewById(R.id.btnStartMonth);
		Button btnEndDate = (Button) findViewById(R.id.btnEndMonth);
		
		// The date fields are seeded only when at least one property exists; otherwise the form is
		// hidden and they are never read.
		if (c.getCount() > 0) {
			String[] from = { "name" }; 
			int[] to = { android.R.id.text1 };
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(
					this,
					android.R.layout.simple_spinner_item,  
					c,
					from,
					to );
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);			
			spinnerProperties.setAdapter(adapter);
			
			
			
			Date dateNow = new Date ();
			// Date.getYear counts from 1900 and getMonth is zero-based, so 1900 is added here
			// while the month stays zero-based to match DatePickerDialog.
			startYear = dateNow.getYear() + 1900;
			startMonth = dateNow.getMonth();
			startDate = dateNow.getDate();
			
			endYear = dateNow.getYear() + 1900;
			endMonth = dateNow.getMonth();
			endDate = dateNow.getDate();
			
			String year = Integer.valueOf(startYear).toString();
			// The button shows the month one-based and padded to two digits, so a month index of 8
			// becomes "09".
			String month = Integer.valueOf(startMonth + 1).toString();
			if (month.length() == 1){
				month = "0" + month;
			}
			String yearMonth = new StringBuilder().append(year).append("-").append(month).toString();
			
			btnStartDate.setText(yearMonth);
			btnEndDate.setText(yearMonth);
		}else{
			// With no active property, every input and the submit button are hidden and only the
			// no-properties label is shown.
			spinnerProperties.setVisibility(View.GONE);
			btnStartDate.setVisibility(View.GONE);
			btnEndDate.setVisibility(View.GONE);
			findViewById(R.id.tv_label_select_property).setVisibility(View.GONE);
			findViewById(R.id.tv_label_start_month).setVisibility(View.GONE);
			findViewById(R.id.tv_label_end_month).setVisibility(View.GONE);		
			findViewById(R.id.btnSubmit).setVisibility(View.GONE);
			findViewById(R.id.lv_label_no_properties).setVisibility(View.VISIBLE);
		}
		
		setupActionBar();
		
	}

	/**
	 * Set up the {@link android.app.ActionBar} on API 11 and above.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		// getActionBar exists only from API 11, so older devices skip the Up arrow setup.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;
		try
		{
			// MenuHelper maps the item id to an intent; any exception is logged and false is
			// returned, telling the menu framework the item was not handled.
			Intent intent = MenuHelper.GetMenuIntent(this, item.getItemId());
			startActivity(intent);
			success = true;
		}
		catch(Exception ex)
		{
			Log.e("MenuManager exception", ex.getMessage()+ex.getStackTrace());
		}
		return success;
	}
	
	@Override
	public void onDestroy() {
		// Close the database
		super.onDestroy();
		// dbHelper is assigned in onCreate, which always runs before onDestroy.
		dbHelper.closeConnection();
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog creates a dialog once per id and then reuses it, so these field values only
        // seed the first showing of each picker.
        switch (id) {
        case START_MONTH_DIALOG_ID:
            return customDatePicker(datePickerListenerStartMonth, 
            		startYear, startMonth, startDate
                    );
        case END_MONTH_DIALOG_ID:
            return customDatePicker(datePickerListenerEndMonth, 
            		endYear, endMonth, endDate
                    );            
        }
        // Unknown ids give null, and showDialog then shows nothing.
        return null;
    }
    
    
    /**
     * Callback received when the user "picks" a date in the dialog
     */
    private OnDateSetListener datePickerListenerStartMonth = new OnDateSetListener() {   
	    // Keeps the full picked date even though only year and month are displayed, and formats
	    // the label the same way onCreate does.
	    public void onDateSet(DatePicker view, int selectedYear,
	            int selectedMonth, int selectedDate) {
	        startYear = selectedYear;
	        startMonth = selectedMonth;
	        startDate = selectedDate;
	        String year = Integer.valueOf(startYear).toString();
			String month = Integer.valueOf(startMonth + 1).toString();
			if (month.length() == 1){
				month = "0" + month;
			}			
	        setButtonText(R.id.btnStartMonth, new StringBuilder().append(year)
	                .append("-").append(month).toString());
	    }
	};
    
    /**
     * Callback received when the user "picks" a date in the dialog
     */
    private OnDateSetListener datePickerListenerEndMonth = new OnDateSetListener() {   
	    // Same as the start listener, but for the end fields and the end button.
	    public void onDateSet(DatePicker view, int selectedYear,
	            int selectedMonth, int selectedDate) {
	        endYear = selectedYear;
	        endMonth = selectedMonth;
	        endDate = selectedDate;
	        String year = Integer.valueOf(endYear).toString();
			String month = Integer.valueOf(endMonth + 1).toString();
			if (month.length() == 1){
				month = "0" + month;
			}	        
	        setButtonText(R.id.btnEndMonth, new StringBuilder().append(year)
	                    .append("-").append(month).toString());
	    }
	};    

    /**
     * Opens the start-month picker built in onCreateDialog.
     */
    public void changeStartMonth(View view) {
        showDialog(START_MONTH_DIALOG_ID);
    }
    
    public void changeEndMonth(View view) {
        showDialog(END_MONTH_DIALOG_ID);
    }    
    
    /**
     * Builds a DatePickerDialog, then uses reflection to find its private mDatePicker field and,
     * inside that, the day widget named mDayPicker or mDaySpinner, and hides it so only year and
     * month can be chosen. Any reflection failure is swallowed and the same dialog is returned
     * with the day column still visible.
     */
    private DatePickerDialog customDatePicker(OnDateSetListener datePickerListener, 
    		int year, 
    		int month, 
    		int date)
    {
        //creates date picker dialog
        DatePickerDialog dpd = new DatePickerDialog(this,
                datePickerListener, 
         		year, month, date);

        try {
            //fetch all fields of the dpd object
            Field[] datePickerDialogFields = dpd.getClass().getDeclaredFields();
            //enumerating over fields
            for (Field datePickerDialogField : datePickerDialogFields) {
                //searching for mDatePicker field
                if (datePickerDialogField.getName().equals("mDatePicker")) {
                    datePickerDialogField.setAccessible(true);
                    // getType gives the declared DatePicker class, whose own declared fields are
                    // searched next.
                    DatePicker datePicker = (DatePicker) datePickerDialogField.get(dpd);
                    Field[] datePickerFields = datePickerDialogField.getType().getDeclaredFields();
                  
                    //enumerating over inner fields in mDatePicker
                    for (Field datePickerField : datePickerFields) {
                        //hiding the day field, named "mDayPicker" or "mDaySpinner"
                        if ("mDayPicker".equals(datePickerField.getName()) ||
                        		"mDaySpinner".equals(datePickerField.getName())) {
                            datePickerField.setAccessible(true);
                            // The day widget is cast to View only to change its visibility.
                            Object dayPicker = datePickerField.get(datePicker);
                            ((View) dayPicker).setVisibility(View.GONE);
                        }
                    }
                }
            }
            return dpd;
        }
        catch (Exception e) {
        }

        return dpd;
    }
    
    /**
     * Sets the label, then parses it back only when the id is btnStartDate or btnEndDate; those
     * branches expect three dash-separated parts, "yyyy-MM-dd", and turn the one-based month back
     * into the zero-based field value.
     */
    private void setButtonText(int buttonId, String text) {
        Button btn = (Button) findViewById(buttonId);
        btn.setText(text);
        
        if (buttonId == R.id.btnStartDate)
        {
	        startYear = Integer.parseInt(text.split("-")[0].trim());
	    	startMonth = Integer.parseInt(text.split("-")[1].trim()) - 1;
	    	startDate = Integer.parseInt(text.split("-")[2].trim());
        }
        
        if (buttonId == R.id.btnEndDate)
        {
	        endYear = Integer.parseInt(text.split("-")[0].trim());
	    	endMonth = Integer.parseInt(text.split("-")[1].trim()) - 1;
	    	endDate = Integer.parseInt(text.split("-")[2].trim());
	    }
    }
	
	/**
	 * Runs only when validation passes; the dates come from the button labels, not the fields,
	 * while the fields give the end month's length.
	 */
	public void submit(View view) {
		try {
			
			if (validateEditTexts())
			{
			    Spinner spinnerProperties = (Spinner) findViewById(R.id.spinner_properties);
			    // The selected item id is the _id of the chosen property row from the cursor.
			    long property_id = spinnerProperties.getSelectedItemId();
			    
				// The start date is always the first of the start month, e.g. "yyyy-09" becomes
				// "yyyy-09-01".
				String start_date = ((Button)findViewById(R.id.btnStartMonth)).getText().toString() + "-01";
				
				// Last day of the end month, e.g. endMonth 1 gives 29 in a leap year and 28
				// otherwise, and endMonth 3 gives 30.
				int daysInMonth = new GregorianCalendar(endYear, endMonth, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
				String end_date = ((Button)findViewById(R.id.btnEndMonth)).getText().toString() + "-" + Integer.valueOf(daysInMonth).toString();
				
				// These extra keys are the ones ReportMonthlyResultActivity reads in its onCreate.
				Intent intent = new Intent(this, ReportMonthlyResultActivity.class);
				intent.putExtra("REPORT_NAME", report_name);
				intent.putExtra("PROPERTY_ID", property_id);
				intent.putExtra("START_MONTH", start_date);
				intent.putExtra("END_MONTH", end_date);
				startActivity(intent);
			}

		} catch (Exception ex) {
			// Any failure is reported in a toast and logged, and the user stays on this screen.
			Toast.makeText(
					this,
					String.format(
							"Error occurred trying to submit monthly cash flow report with message %s",
							ex.getMessage()), Toast.LENGTH_LONG).show();
			Log.e("ReportMonthlyCashFlow",
					ex.getMessage() + ":" + ex.getStackTrace());
		}
	}
	
	public void cancel(View view) {
		try {

			// Returns to the report list by starting it as a new activity.
			Intent intent = new Intent(this, ListReportActivity.class);
			startActivity(intent);

		} catch (Exception ex) {
			Toast.makeText(
					this,
					String.format(
							"Error occurred trying to cancel out of monthly cash flow report with message %s",
							ex.getMessage()), Toast.LENGTH_LONG).show();
			Log.e("ReportMonthlyCashFlow",
					ex.getMessage() + ":" + ex.getStackTrace());
		}
	}
	
	/**
	 * Compares the first days of the two months. Only the date is set, so each calendar keeps the
	 * time of its getInstance call; cEnd is made after cStart, so equal months never count as
	 * before and pass.
	 */
	private boolean validateEditTexts() {
		boolean result = true;
		
		Calendar cStart = GregorianCalendar.getInstance();
		cStart.set(startYear, startMonth, 1);
		Date dStart = cStart.getTime();

		// end date
		Calendar cEnd = GregorianCalendar.getInstance();
		cEnd.set(endYear, endMonth, 1);
		Date dEnd = cEnd.getTime();		
	
		if(dEnd.before(dStart))
		{
			Toast.makeText(this, "End Month cannot be before Start Month",
					Toast.LENGTH_LONG).show();
			result = false;			
		}
		
		return result;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Start and stop are paired with onStop so analytics tracks when the activity is visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}  
	
}
