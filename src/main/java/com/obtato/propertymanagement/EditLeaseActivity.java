/*
 * Lets the user create or edit a lease tied to an active property, then opens the lease view once
 * the row is saved. onCreate reads LEASE_ID and PROPERTY_ID from the launching intent and fills
 * the property spinner from the property table. It then either loads the existing lease row into
 * the form or sets both date buttons to today. The start and end year, month and day fields mirror
 * the date button text: setButtonText and the two date-picker listeners keep them in step.
 * validateEditTexts compares those fields before saveLease inserts or updates the row built by
 * getValues, and the database helper opened in onCreate is closed in onDestroy.
 */
package com.obtato.propertymanagement;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;
import com.obtato.propertymanagement.helper.AdHelper;
import com.obtato.propertymanagement.helper.DatabaseHelper;
import com.obtato.propertymanagement.helper.MenuHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class EditLeaseActivity extends SherlockActivity {

	/**
	 * Created in onCreate and closed in onDestroy; every query, insert and update in this activity
	 * goes through it.
	 */
	private DatabaseHelper dbHelper = null;
	/**
	 * Label of the placeholder spinner row whose id is 0; validateEditTexts treats a selected id
	 * of 0 as no property chosen.
	 */
	private final String spinnerPickProperty = "Pick a Property";
	private Button btnStartDate;
	
	/**
	 * Comes from the PROPERTY_ID extra, 0 when missing. It only preselects the spinner for a new
	 * lease and is passed on to the lease view after saving; the saved property_id comes from the
	 * spinner instead.
	 */
	private long property_id;
	/**
	 * A value of 0 or less means a new lease. After an insert it holds the new row id, so a later
	 * save from this screen updates that row rather than inserting another.
	 */
	private long lease_id;
	/**
	 * Month fields are zero-based like Calendar and DatePicker, so January is 0; the button text
	 * shows the month one-based.
	 */
	private int startYear;
	private int startMonth;
	private int startDate;
	private int endYear;
	private int endMonth;
	private int endDate;
	
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog.
	 */
	static final int START_DATE_DIALOG_ID = 1;
	static final int END_DATE_DIALOG_ID = 2;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_lease);

		Intent intent = getIntent();

		// Both extras default to 0, which the code below reads as no lease and no property.
		lease_id = intent.getLongExtra("LEASE_ID", 0);
		property_id = intent.getLongExtra("PROPERTY_ID", 0);

		AdView adView = (AdView) this.findViewById(R.id.adViewEditLease);
		AdHelper.loadBannerAd(adView);
		
		dbHelper = new DatabaseHelper(this);
		// Must come after lease_id is read, since it decides whether to add the placeholder row.
		// The spinner also needs its adapter before loadLeaseData or setSpinnerValue can select an
		// item.
		loadSpinnerData();
		if (lease_id > 0) // if we have a existing lease, load the data for the
							// selected lease
		{
			loadLeaseData(lease_id);
		} else {
			if(property_id > 0) {
				//we have a property_id, set property dropdown
				setSpinnerValue(R.id.spinner_property_lease, (int) property_id);
			}
			//set start and end dates to current dates
			Date dateNow = new Date();
			// getYear counts years since 1900, so 1900 is added back; getMonth is already
			// zero-based, like the fields.
			startYear = dateNow.getYear() + 1900;
			startMonth = dateNow.getMonth();
			startDate = dateNow.getDate();
			
			endYear = dateNow.getYear() + 1900;
			endMonth = dateNow.getMonth();
			endDate = dateNow.getDate();
			
			Button btnStartDate = (Button) this.findViewById(R.id.btnStartDate);
			String year = Integer.valueOf(startYear).toString();
			String month = Integer.valueOf(startMonth + 1).toString();
			String date = Integer.valueOf(startDate).toString();
			
	        // Zero-pads month and day to the yyyy-MM-dd form that setButtonText later splits on
	        // dashes; for example, month index 2 becomes "3" and then "03".
	        if(month.length() == 1) {
	        	month = "0"+ month;
	        }
	        if(date.length() == 1) {
	        	date = "0"+ date;
	        }
	        StringBuilder dateStr = new StringBuilder().append(year).append("-").append(month).append("-").append(date);
	        
			btnStartDate.setText(dateStr.toString());

			// The end date starts equal to the start date, so the end-before-start check passes
			// until one of them is changed.
			Button btnEndDate = (Button) this.findViewById(R.id.btnEndDate); 
			btnEndDate.setText(dateStr.toString());
			
		}
	}

	public void loadSpinnerData() {
		Cursor c = dbHelper.getCursor("property", new String[] {BaseColumns._ID,	"name" }, "is_active=?", 
				new String[] { Integer.valueOf(1).toString() }, "name", null, null, null);
		// startManagingCursor ties the cursor's lifetime to the activity's lifecycle.
		startManagingCursor(c);

		// Uses the same _id and name columns as the query, so MergeCursor can stack the
		// placeholder row above the real ones and the adapter's getItemId reads _id from either.
		MatrixCursor extras = new MatrixCursor(new String[] { BaseColumns._ID, "name" });
		// if we have a lease, that means that we have a property, so do not add
		// the "Pick a Property" option
		if (lease_id <= 0) {
			extras.addRow(new String[] { "0", spinnerPickProperty });
		}
		Cursor[] cursors = { extras, c };
		Cursor extendedCursor = new MergeCursor(cursors);

		Spinner spinnerProperties = (Spinner) findViewById(R.id.spinner_property_lease);
		// A count of 0, meaning no placeholder and no active properties, leaves the spinner
		// without an adapter.
		int itemCount = extendedCursor.getCount();
		if (itemCount > 0) {
			String[] from = { "name" };
			int[] to = { android.R.id.text1 };

			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
					android.R.layout.simple_spinner_item, extendedCursor, from, to);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerProperties.setAdapter(adapter);
			
			//if only the "Pick a Property" option is listed (no properties yet), set "Add Property" button visible
			if(itemCount == 1) {
    			if(lease_id <= 0) {
		    		Button btnEditLeaseAddProperty = (Button) this.findViewById(R.id.btnEditLeaseAddProperty);
		    		btnEditLeaseAddProperty.setVisibility(View.VISIBLE);
		    	}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;
		try {
			// MenuHelper turns the item id into an Intent. Any exception is logged and false is
			// returned, so the item counts as not handled.
			Intent intent = MenuHelper.GetMenuIntent(this, item.getItemId());
			startActivity(intent);
			success = true;
		} 
		catch (Exception ex) {
			Log.e("MenuManager exception", ex.getMessage() + ex.getStackTrace());
		}

		return success;
	}

	// Loads the selected lease's data into the form
	private void loadLeaseData(long lease_id) {
		try {
			// A null projection returns every column of the lease row, so each getColumnIndex
			// below finds its column.
			Cursor c = dbHelper.getCursor("lease", 
					null, "_id=?", new String[] { Long.toString(lease_id) },
					null, null, null, null);
			startManagingCursor(c);
			if (c.getCount() == 1) // should only have one record, since we have
									// _id as selection
			{
				c.moveToFirst();

				// The date buttons are filled through setButtonText, so the numeric date fields
				// follow the stored text and the date pickers open on the stored dates.
				setSpinnerValue(R.id.spinner_property_lease, "property_id", c);
				setButtonValue(R.id.btnStartDate, "start_date", c);
				setButtonValue(R.id.btnEndDate, "end_date", c);
				setEditTextValue(R.id.et_value_number_of_occupants, "number_of_occupants", c);
				setEditTextValue(R.id.et_value_security_deposit, "security_deposit", c);
				setEditTextValue(R.id.et_value_pet_deposit, "pet_deposit", c);
				setEditTextValue(R.id.et_value_monthly_rent, "monthly_rent", c);
				setEditTextValue(R.id.et_value_rent_due_day_of_the_month, "rent_due_day_of_the_month", c);
				setEditTextValue(R.id.et_value_grace_no_of_days, "grace_no_of_days", c);
				setEditTextValue(R.id.et_value_late_payment_fee, "late_payment_fee", c);
				setEditTextValue(R.id.et_value_monthly_utilities, "monthly_utilities", c);
				setEditTextValue(R.id.et_value_notes, "notes", c);
			}
		} 
		catch (Exception ex) {
			// Any failure while loading is shown in a toast and logged; the screen stays open with
			// whatever was filled in before the error.
			Toast.makeText(this, String.format("Error occurred trying to fetch lease data for lease_id %d with message %s", 
					 lease_id, ex.getMessage()), Toast.LENGTH_LONG).show();
			Log.e("EditLeaseActivity", ex.getMessage() + ":" + ex.getStackTrace());
		}
	}

	private void setSpinnerValue(int spinnerId, String propertiesIdColumn, Cursor c) {
		// A NULL column is skipped, so the widget keeps its current value; setEditTextValue and
		// setButtonValue follow the same pattern.
		if (!c.isNull(c.getColumnIndex(propertiesIdColumn))) {
			int columnValue = c.getInt(c.getColumnIndex(propertiesIdColumn));
			setSpinnerValue(spinnerId, columnValue);
		}
	}

	private void setSpinnerValue(int spinnerId, int spinnerValue) {
		// Scans adapter positions for the first row id equal to the value. With the placeholder
		// present, position 0 has id 0 and the real properties follow it.
		Spinner s = (Spinner) findViewById(spinnerId);
		SimpleCursorAdapter adapter = (SimpleCursorAdapter) s.getAdapter();
		// for loop to find the appropriate drop down option whose id matches
		// the
		// spinnerValue passed.
		// when a match is found, set the spinner selected value to that drop
		// down
		for (int i = 0; i <= adapter.getCount(); i++) {
			int itemId = (int) adapter.getItemId(i);
			if (itemId == spinnerValue) {
				s.setSelection(i);
				break;
			}
		}
	}

	private void setEditTextValue(int textViewId, String columnName, Cursor c) {
		if (!c.isNull(c.getColumnIndex(columnName))) {
			EditText et = (EditText) findViewById(textViewId);
			et.setText(c.getString(c.getColumnIndex(columnName)));
		}
	}
	
	private void setButtonValue(int buttonId, String columnName, Cursor c) {
		if (!c.isNull(c.getColumnIndex(columnName))) 
		{
			setButtonText(buttonId, c.getString(c.getColumnIndex(columnName)));
		}
	}

	/**
	 * Splits the text on dashes and expects year-MM-dd; for example, a month part of "03" becomes
	 * index 2. Text that is not three dash-separated numbers makes parseInt or the array index
	 * throw.
	 */
	private void setButtonText(int buttonId, String text) {
		Button btn = (Button) findViewById(buttonId);
		btn.setText(text);
		//keep the day/month/year fields in sync with the button text
		if(buttonId == R.id.btnStartDate) {
			startYear = Integer.parseInt(text.split("-")[0].trim());
			startMonth = Integer.parseInt(text.split("-")[1].trim()) - 1;
			startDate = Integer.parseInt(text.split("-")[2].trim());
		}
		if(buttonId == R.id.btnEndDate) {
			endYear = Integer.parseInt(text.split("-")[0].trim());
			endMonth = Integer.parseInt(text.split("-")[1].trim()) - 1;
			endDate = Integer.parseInt(text.split("-")[2].trim());
		}
	}

	/**
	 * Opens EditPropertyActivity with no extras.
	 */
	public void addProperty(View view) {
		Intent intent = new Intent(this, EditPropertyActivity.class);
		startActivity(intent);
	}

	public void saveLease(View view) {
		// Nothing is written when validation fails, because validateEditTexts has already shown
		// its own toast. On success, ViewLeaseActivity opens with the lease id, property id and a
		// Saved message.
		try {
			if (validateEditTexts()) {
				ContentValues cv = getValues();
				if (lease_id > 0) 	{// update
					dbHelper.update("lease", cv, "_id=?", new String[] { Long.toString(lease_id) });
				} else {// new
					// The row id returned by the insert is the one the lease view is opened with.
					lease_id = dbHelper.insert("lease", "_id", cv);
				}

				Intent intent = new Intent(this, ViewLeaseActivity.class);
				intent.putExtra("LEASE_ID", lease_id);
				intent.putExtra("PROPERTY_ID", property_id);
				intent.putExtra("MESSAGE", "Saved");
				startActivity(intent);
			}
		} catch (Exception ex) {
			// Failures during validation or saving, including a rent due day that is not a whole
			// number, end up here as a toast and a log entry.
			Toast.makeText(this,	String.format(	"Error occurred trying to save lease data for lease_id %d with message %s", lease_id, ex.getMessage()),
							Toast.LENGTH_LONG).show();
			Log.e("EditLeaseActivity", ex.getMessage() + ":" + ex.getStackTrace());
		}
	}

	private boolean validateEditTexts() {
		// Checks in order: a real property is picked, the rent due day is within 1 to 30, and the
		// end date is not before the start date. A failure on either of the first two checks skips
		// the date check.
		boolean validationFlag = true;
		if (((Spinner) findViewById(R.id.spinner_property_lease)).getSelectedItemId() == 0) {
			Toast.makeText(this, "Please pick a Property", Toast.LENGTH_LONG).show();
			validationFlag = false;
		} else {
			String rentDueDayStr = ((TextView)findViewById(R.id.et_value_rent_due_day_of_the_month)).getText().toString();
			if (!(TextUtils.isEmpty(rentDueDayStr))) {
				int rentDueDayInt = Integer.parseInt(rentDueDayStr);
				// For example, 31 fails while 30 passes; an empty field skips this check entirely.
				if(rentDueDayInt < 1 || rentDueDayInt > 30) {
					Toast.makeText(this, "Rent Due Day should be between 1 and 30", Toast.LENGTH_LONG).show();
					validationFlag = false; // it means one or more of these
											// validations failed
					return validationFlag;
				}
			}
			
			//Validate Start Date and End Date
			Calendar cStart = GregorianCalendar.getInstance();
	        cStart.set(startYear, startMonth, startDate);
	        Date dStart = cStart.getTime();

	        Calendar cEnd = GregorianCalendar.getInstance();
	        cEnd.set(endYear, endMonth, endDate);
	        Date dEnd = cEnd.getTime();

	        if(dEnd.before(dStart)) {
	        	Toast.makeText(this, "Lease End Date cannot be before Start Date", Toast.LENGTH_LONG).show();
				validationFlag = false;
	        }
		}

		return validationFlag;
	}

	// Collects everything the user may have entered into ContentValues, which is used to update
	// the database
	private ContentValues getValues() {
		ContentValues cv = new ContentValues();
		// The selected row id is the property's _id; validation has already ruled out 0.
		cv.put("property_id", (int) ((Spinner) findViewById(R.id.spinner_property_lease)).getSelectedItemId());
		cv.put("start_date", ((Button)findViewById(R.id.btnStartDate)).getText().toString());
		cv.put("end_date", ((Button)findViewById(R.id.btnEndDate)).getText().toString());
		// These fields are stored as the raw text typed, including empty text.
		cv.put("number_of_occupants", ((TextView)findViewById(R.id.et_value_number_of_occupants)).getText().toString());
		cv.put("security_deposit", ((TextView)findViewById(R.id.et_value_security_deposit)).getText().toString());
		cv.put("pet_deposit", ((TextView)findViewById(R.id.et_value_pet_deposit)).getText().toString());
		cv.put("monthly_rent", ((TextView)findViewById(R.id.et_value_monthly_rent)).getText().toString());
		cv.put("rent_due_day_of_the_month", ((TextView)findViewById(R.id.et_value_rent_due_day_of_the_month)).getText().toString());
		cv.put("grace_no_of_days", ((TextView)findViewById(R.id.et_value_grace_no_of_days)).getText().toString());
		cv.put("late_payment_fee", ((TextView)findViewById(R.id.et_value_late_payment_fee)).getText().toString());
		cv.put("monthly_utilities", ((TextView)findViewById(R.id.et_value_monthly_utilities)).getText().toString());
		cv.put("notes", ((TextView)findViewById(R.id.et_value_notes)).getText().toString());
		
		// Timestamps are formatted in the device's default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dateNow = new Date();

		cv.put("last_updated", dateFormat.format(dateNow));
		// created and is_active are set only when inserting, so an update leaves the original
		// values in place.
		if (lease_id == 0) {
			cv.put("is_active", 1);
			cv.put("created", dateFormat.format(dateNow));
		}

		return cv;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the connection of the helper created in onCreate.
		dbHelper.closeConnection();
	}
	
	// Handlers for picking the start and end dates
	private DatePickerDialog.OnDateSetListener datePickerListenerStartDate 
			= new DatePickerDialog.OnDateSetListener() {
		// Stores the picked values, then writes the padded text through setButtonText, which
		// parses the text back into the same fields.
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDate) {
			startYear = selectedYear;
			startMonth = selectedMonth;
			startDate = selectedDate;
			
			String year = Integer.valueOf(startYear).toString();
			String month = Integer.valueOf(startMonth + 1).toString();
			String date = Integer.valueOf(startDate).toString();
			
	        if(month.length() == 1) {
	        	month = "0"+ month;
	        }
	        if(date.length() == 1) {
	        	date = "0"+ date;
	        }
	        
	        String dateStr = year + "-" + month + "-" + date;
			setButtonText(R.id.btnStartDate, dateStr);
		}
	};

	private DatePickerDialog.OnDateSetListener datePickerListenerEndDate 
			= new DatePickerDialog.OnDateSetListener() {
		// Mirrors the start-date listener for the end fields and the end button.
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDate) {
			endYear = selectedYear;
			endMonth = selectedMonth;
			endDate = selectedDate;
			
			String year = Integer.valueOf(endYear).toString();
			String month = Integer.valueOf(endMonth + 1).toString();
			String date = Integer.valueOf(endDate).toString();
			
	        if(month.length() == 1) {
	        	month = "0"+ month;
	        }
	        if(date.length() == 1) {
	        	date = "0"+ date;
	        }
	        
	        String dateStr = year + "-" + month + "-" + date;
			setButtonText(R.id.btnEndDate, dateStr);
		}
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Android calls this the first time each id is shown and then reuses that dialog, so the
		// dialog opens on the start or end fields as they were at that first call. Any other id
		// returns null.
		switch (id) {
			case START_DATE_DIALOG_ID:
				return new DatePickerDialog(this, datePickerListenerStartDate, startYear, startMonth, startDate);
			case END_DATE_DIALOG_ID:
				return new DatePickerDialog(this, datePickerListenerEndDate, endYear, endMonth, endDate);
		}
		return null;
	}
	
	public void changeStartDate(View view) {
		// Takes a View so it can serve as a click handler.
		showDialog(START_DATE_DIALOG_ID);
	}
	public void changeEndDate(View view) {
		showDialog(END_DATE_DIALOG_ID);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics start and stop calls are paired with the onStart and onStop lifecycle
		// callbacks.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}	
}
