/*
 * Lets the user create or edit a payment tied to a lease by picking a property, then one of that
 * property's active leases, and entering an amount, a date and notes. onCreate reads PAYMENT_ID
 * and LEASE_ID from the launching intent and fills the property spinner. It then either loads the
 * stored payment or, for a new payment, preselects from LEASE_ID and shows today's date. Picking a
 * property reloads the lease spinner through onItemSelected, and the inInitializationMode flag
 * keeps the first selection event from replacing a lease list that was already set up. The date is
 * held in paymentYear/paymentMonth/paymentDate so the date dialog opens on it, and savePayment
 * validates the form, inserts or updates the row, then opens ViewPaymentActivity.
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
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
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
import java.util.Date;

/**
 * Registers itself as the property spinner's selection listener, so changing the property drives
 * the lease list.
 */
public class EditPaymentActivity extends SherlockActivity implements AdapterView.OnItemSelectedListener {
	private DatabaseHelper dbHelper = null;
	
	/**
	 * Date currently shown on the date button: full year, zero-based month (0 is January, as
	 * DatePickerDialog expects) and day of month.
	 */
	private int paymentYear;
	private int paymentMonth;
	private int paymentDate;
	
	/**
	 * Labels of the placeholder rows that the spinner loaders insert with _id 0; validateEditTexts
	 * treats a selected id of 0 as nothing picked.
	 */
	private final String spinnerPickProperty = "Pick a Property";
	private final String spinnerPickLease = "Pick a Lease";
	/**
	 * 0 when the intent has no PAYMENT_ID, which the class reads as a new payment; savePayment
	 * replaces it with the inserted row id.
	 */
	private long payment_id;
	/**
	 * Lease to preselect for a new payment, 0 when absent; the lease actually saved is always
	 * taken from the lease spinner.
	 */
	private long lease_id;
	boolean inInitializationMode = true; // Will set inInitializationMode to false when spinner setSelection is called after screen is loaded.
	
	/**
	 * Passed to showDialog by changePaymentDate and matched in onCreateDialog.
	 */
	static final int PAYMENT_DATE_DIALOG_ID = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_payment);
		
		Intent intent = getIntent();
		// getLongExtra falls back to 0 when the extra is missing, and every later check treats 0
		// (or less) as "none".
		payment_id = intent.getLongExtra("PAYMENT_ID", 0);
		lease_id = intent.getLongExtra("LEASE_ID", 0);
		
		// Set up ads
		AdView adView = (AdView)this.findViewById(R.id.adViewEditPayment);
	    AdHelper.loadBannerAd(adView);
	    
	    // Must be created before the loaders below, which query through it.
	    dbHelper = new DatabaseHelper(this);
		
		// The property adapter has to exist before any preselection, because setSpinnerValue
		// searches the adapter attached here.
		loadSpinnerPropertyData();
		
		if (payment_id > 0) {
			// Existing Payment; fill in all details
			loadPaymentData(payment_id);
		} else {
			// Newly adding payment.
			if (lease_id > 0) {
				// Set property and lease spinner based on LeaseId
				setSpinners();
			}
			
			final Date dateNow = new Date();
			// getYear counts years from 1900 and getMonth counts from 0, so the year is made
			// absolute while the month stays zero-based for the dialog.
			paymentYear = dateNow.getYear() + 1900;
			paymentMonth = dateNow.getMonth();
			paymentDate = dateNow.getDate();
			
			// Show date on the button
			Button btnPaymentDate= (Button) findViewById(R.id.btnPaymentDate);
			// Builds a yyyy-MM-dd label with the month shifted back to one-based and both parts
			// zero-padded, e.g. month index 2 and day 5 give "03" and "05".
			String paymentYearString = Integer.valueOf(paymentYear).toString();
			String paymentMonthString = Integer.valueOf(paymentMonth+1).toString();
			String paymentDateString = Integer.valueOf(paymentDate).toString();
			if (paymentMonthString.length() == 1) {
				paymentMonthString = "0" + paymentMonthString;
			}
			if (paymentDateString.length() == 1) {
				paymentDateString = "0" + paymentDateString;
			}
			btnPaymentDate.setText(paymentYearString + "-" + paymentMonthString + "-" + paymentDateString);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		
		return true;
	} 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// MenuHelper maps the item id to an Intent; any exception from that or from startActivity
		// is logged and the item is reported as not handled.
		boolean returnVal = true;
		
		try {
			Intent intent = MenuHelper.GetMenuIntent(this, item.getItemId());
			
			startActivity(intent);
		}
		catch (Exception e)
		{
			Log.e("MenuManager exception", e.getMessage() + e.getStackTrace());
			returnVal = false;
		}
		
		return returnVal;
	}
	
	/**
	 * Used for a new payment started with a lease id: looks up that lease's property, selects it,
	 * reloads the lease spinner for it and only then selects the lease, because
	 * loadSpinnerLeaseData replaces the lease adapter. If the lease is not found exactly once,
	 * nothing is preselected.
	 */
	private void setSpinners(){
		String sql = "select property_id from lease l where l._id = " + lease_id;
		Cursor c = dbHelper.getCursor(sql);
		startManagingCursor(c);
		
		if (c.getCount() == 1) {
			c.moveToFirst();
			setSpinnerValue(R.id.spinner_property_payment, "property_id", c);
			int property_id = c.getInt(c.getColumnIndex("property_id"));
			loadSpinnerLeaseData(property_id);
			setSpinnerValue(R.id.spinner_lease_payment, (int)lease_id);
		}
	}
	
	// Loads spinner data from db into property spinner
	public void loadSpinnerPropertyData() {
		
		// Only active properties (is_active = 1), sorted by name; _id is selected because
		// SimpleCursorAdapter needs an _id column, and it becomes the spinner's item id.
		Cursor c = dbHelper.getCursor("property", new String[] {"_id", "name"}, "is_active=?", new String[] {Integer.valueOf(1).toString()}, "name", null, null, null);
		startManagingCursor(c);
		
		//This MatrixCursor will be merged in to original cursor
		MatrixCursor extras = new MatrixCursor(new String[] {"_id", "name"});
		
		// An existing payment gets no placeholder, so its property can never be reset to "nothing
		// picked".
		if (payment_id <= 0) { // Add default row only for new payment
			extras.addRow(new String[] {"0", spinnerPickProperty});
		}
		
	    // MergeCursor returns the extras rows first, so the placeholder, when present, is at
	    // position 0.
	    Cursor[] cursors = {extras, c};
	    Cursor extendedCursor = new MergeCursor(cursors);

	    Spinner spinnerProperties = (Spinner)findViewById(R.id.spinner_property_payment);
	    spinnerProperties.setOnItemSelectedListener(this);
	    
	    int itemCount = extendedCursor.getCount();
	    if (itemCount > 0) {
	        // The columns we want to be bound.
	        String[] from = new String[] {"name"};
	        // The control ids we want the columns bound do.
	        int[] to = new int[] { android.R.id.text1 };

	        // Initialize and attach the Adapter.
	        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, extendedCursor, from, to);

	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        spinnerProperties.setAdapter(adapter);
	        
	         // Show add property button if only default row is shown
	        if (itemCount == 1 && payment_id <= 0){
	        	Button btnEditTenantAddProperty = (Button)findViewById(R.id.btnEditTenantAddProperty);
	        	btnEditTenantAddProperty.setVisibility(Button.VISIBLE);
	        }
	    }
	}
	
	// When Property is changed, reload Lease data
	public void onItemSelected(android.widget.AdapterView<?> parentView, View view, int position, long id) {
		// Skips only the first selection event when an existing payment or a given lease already
		// filled the lease spinner, and clears the flag; every later property change, and every
		// event on a plain new payment, reloads leases for the chosen row id. For the placeholder
		// the id is 0, which yields only the "Pick a Lease" row.
		if (!inInitializationMode || payment_id <= 0 && lease_id <= 0) { // Skip for existing payment or pre-filled lease
			loadSpinnerLeaseData((int)id);
		} else {
			inInitializationMode = false;
		}
	}

	public void onNothingSelected(AdapterView<?> parentView) {
		// Do nothing
	}
	
	// Loads spinner data from db into lease spinner
	public void loadSpinnerLeaseData(final int property_id) {
		
		// Labels each active lease of the property as "[start - end]" under the alias name so it
		// binds like the property list, while _id stays the lease id used for selection and
		// saving.
		String sql = "select l._id, '[' || l.start_date || ' - ' || l.end_date || ']' as name from lease l where l.property_id = " + property_id + " and l.is_active = 1";
		Cursor c = dbHelper.getCursor(sql);
		startManagingCursor(c);
		
		//This MatrixCursor will be merged in to original cursor
		MatrixCursor extras = new MatrixCursor(new String[] {"_id", "name"});
		// Unlike the property list, the lease placeholder is always added, so itemCount is at
		// least 1.
		extras.addRow(new String[] {"0", spinnerPickLease});
		
	    Cursor[] cursors = {extras, c};
	    Cursor extendedCursor = new MergeCursor(cursors);

	    Spinner spinnerLeases = (Spinner)findViewById(R.id.spinner_lease_payment);
	    
	    int itemCount = extendedCursor.getCount();
	    if (itemCount > 0) {
	        // The columns we want to be bound.
	        String[] from = new String[] {"name"};
	        // The control ids we want the columns bound do.
	        int[] to = new int[] { android.R.id.text1 };

	        // Initialize and attach the Adapter.
	        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, extendedCursor, from, to);

	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        spinnerLeases.setAdapter(adapter);
	        
	         // Show add lease button if only default row is shown
	        Button btnEditTenantAddLease = (Button)findViewById(R.id.btnEditTenantAddLease);
	        // Shows the add-lease button only for a new payment whose chosen real property has no
	        // active leases; otherwise it hides it again, since this runs on every property
	        // change.
	        if (itemCount == 1 && payment_id <= 0 && property_id != 0){
	        	btnEditTenantAddLease.setVisibility(Button.VISIBLE);
	        } else {
	        	btnEditTenantAddLease.setVisibility(Button.GONE);
	        }
	    }
	}
	
	
	// Populate property, lease, amount, date and notes with data from db
	private void loadPaymentData(final long payment_id) {
		try {
			// Load payment together with the property of its lease
			String sql = "select p.*, l.property_id from payment p, lease l where p.lease_id = l._id and p._id = " + payment_id;
			Cursor c = dbHelper.getCursor(sql);
			startManagingCursor(c);
			
			if (c.getCount() == 1) {
				c.moveToFirst();
				// Order matters: select the property, rebuild the lease list for it, then select
				// the stored lease in the new adapter.
				setSpinnerValue(R.id.spinner_property_payment, "property_id", c);
				int property_id = c.getInt(c.getColumnIndex("property_id"));
				loadSpinnerLeaseData(property_id);
				setSpinnerValue(R.id.spinner_lease_payment, "lease_id", c);
				setEditTextValue(R.id.et_value_payment_amount, "amount", c);
				// setButtonValue also parses the stored date back into the payment date fields so
				// the dialog opens on it.
				setButtonValue(R.id.btnPaymentDate, "date", c);
				setEditTextValue(R.id.et_value_notes, "notes", c);
			}
		} catch (Exception ex) {
			// Failures such as an unparsable stored date land here; fields already filled keep
			// their values.
			Toast.makeText(this, String.format("Error occurred trying to fetch payment data for payment_id %d with message %s", payment_id, ex.getMessage()), Toast.LENGTH_LONG).show();
			Log.e("EditPaymentActivity", ex.getMessage() + ":" + ex.getStackTrace());
		}
	}
	
	/**
	 * A NULL column leaves the view as the layout defines it.
	 */
	private void setEditTextValue(int textViewId, String columnName, Cursor c) {
		if (!c.isNull(c.getColumnIndex(columnName))) {
			EditText et = (EditText) findViewById(textViewId);
			et.setText(c.getString(c.getColumnIndex(columnName)));
		}
	}
	
	private void setButtonValue(int buttonId, String columnName, Cursor c) {
		if (!c.isNull(c.getColumnIndex(columnName))) {
			setButtonText(buttonId, c.getString(c.getColumnIndex(columnName)));
		}
	}
	
	/**
	 * For the date button the text must be yyyy-MM-dd: splitting on "-" gives year, one-based
	 * month and day, and the month is lowered by 1, so "03" is stored as 2. Text of any other
	 * shape throws to the caller.
	 */
	private void setButtonText(int buttonId, String text) {
		Button btn = (Button) findViewById(buttonId);
		btn.setText(text);
		
		if (buttonId == R.id.btnPaymentDate) {
			paymentYear = Integer.parseInt(text.split("-")[0].trim());
			paymentMonth = Integer.parseInt(text.split("-")[1].trim()) - 1;
			paymentDate = Integer.parseInt(text.split("-")[2].trim());
		}
	}
	
	/**
	 * Reads the column as an int id and selects the matching spinner row; NULL leaves the
	 * selection alone.
	 */
	private void setSpinnerValue(int spinnerId, String columnName, Cursor c) {
		if (!c.isNull(c.getColumnIndex(columnName))) {
			int columnValue = c.getInt(c.getColumnIndex(columnName));
			
			setSpinnerValue(spinnerId, columnValue);
		}
	}
	
	/**
	 * Matches by the adapter's row id (the _id column), not by position, and selects the first row
	 * whose id equals spinnerValue.
	 */
	private void setSpinnerValue(int spinnerId, int spinnerValue) {
		
		Spinner spinner = (Spinner) findViewById(spinnerId);
		SimpleCursorAdapter adapter = (SimpleCursorAdapter)spinner.getAdapter();
				
		for (int i=0; i <= adapter.getCount(); i++) {
			int spinnerItemId = (int)adapter.getItemId(i);
			if (spinnerItemId == spinnerValue) {
				spinner.setSelection(i);
				break;
			}
		}
	}
	
	/**
	 * Layout click handler; opens an empty property editor, since no PROPERTY_ID extra is passed.
	 */
	public void addProperty(View view) {
		Intent intent = new Intent(this, EditPropertyActivity.class);
		
		startActivity(intent);
	}
	
	/**
	 * Layout click handler; opens the lease editor without extras, i.e. for a new lease.
	 */
	public void addLease(View view) {
		Intent intent = new Intent(this, EditLeaseActivity.class);
		
		startActivity(intent);
	}
	
	public void savePayment(View view) {
		try {
			// Nothing is written unless every check passes; the failing check has already shown
			// its own toast.
			if (validateEditTexts()) {
				ContentValues cv = getValues();
				
				if (payment_id > 0) {
					// update existing
					dbHelper.update("payment", cv, "_id=?", new String[] {Long.toString(payment_id)});
				} else {
					// insert new
					payment_id = dbHelper.insert("payment", "_id", cv);
				}
				
				Intent intent = new Intent(this, ViewPaymentActivity.class);
				
				// LEASE_ID is the value this screen was started with, 0 when none was given, not
				// necessarily the lease just saved.
				intent.putExtra("PAYMENT_ID", payment_id);
				intent.putExtra("LEASE_ID", lease_id);
				intent.putExtra("MESSAGE", "Saved");
				
				startActivity(intent);
			}
		} catch (Exception ex) {
			// Insert or update errors are shown and logged, and the user stays on the form.
			Toast.makeText(this, String.format("Error occurred trying to save payment data for payment_id %d with message %s", payment_id, ex.getMessage()), Toast.LENGTH_LONG).show();
			Log.e("EditPaymentActivity", ex.getMessage() + ":" + ex.getStackTrace());
		}
	}
	
	/**
	 * Checks in order and stops at the first failure: a real property, then a real lease (neither
	 * the id 0 placeholder), then a non-empty amount.
	 */
	private boolean validateEditTexts() {
		Spinner spinner_property = (Spinner) findViewById(R.id.spinner_property_payment);
		Spinner spinner_lease = (Spinner) findViewById(R.id.spinner_lease_payment);
		TextView amountView = (TextView) findViewById(R.id.et_value_payment_amount);
		
		if (spinner_property.getSelectedItemId() == 0) {
			Toast.makeText(this, "Please pick a Property", Toast.LENGTH_LONG).show();
			return false;
		} else if (spinner_lease.getSelectedItemId() == 0) {
			Toast.makeText(this, "Please pick a Lease", Toast.LENGTH_LONG).show();
			return false;
		} else if (TextUtils.isEmpty(amountView.getText().toString())) {
			Toast.makeText(this, "Payment amount cannot be empty", Toast.LENGTH_LONG).show();
			return false;
		}
		
		return true;
	}
	
	private ContentValues getValues(){
		ContentValues cv = new ContentValues();
		
		// The lease comes from the selected row's _id; amount and date are stored as text, the
		// date being the button's yyyy-MM-dd label.
		cv.put("lease_id", (int)((Spinner) findViewById(R.id.spinner_lease_payment)).getSelectedItemId());
		cv.put("amount",((TextView) findViewById(R.id.et_value_payment_amount)).getText().toString());
		cv.put("date",((Button)findViewById(R.id.btnPaymentDate)).getText().toString());
		cv.put("notes", ((TextView) findViewById(R.id.et_value_notes)).getText().toString());
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final Date dateNow = new Date();
		// last_updated is written on every save; is_active and created only on insert, so an
		// update leaves the original created time in place.
		cv.put("last_updated", dateFormat.format(dateNow));
		
		if (payment_id == 0) {
			// set only for new payment
			cv.put("is_active", 1); // 1 for active and 0 for inactive
			cv.put("created", dateFormat.format(dateNow));
		}
		
		return cv;
	}
		
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the helper's database connection when the activity is destroyed.
		dbHelper.closeConnection();
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
			case PAYMENT_DATE_DIALOG_ID:
				// The dialog opens on the current date fields; with showDialog the dialog created
				// here is reused on later calls.
				dialog = new DatePickerDialog(this, datePickerListenerPaymentDate, paymentYear, paymentMonth, paymentDate);
				break;
		}
		return dialog;
	}
	
	/**
	 * Stores the picked date, then builds the same zero-padded yyyy-MM-dd label as onCreate;
	 * setButtonText parses that label back into the same fields.
	 */
	private DatePickerDialog.OnDateSetListener datePickerListenerPaymentDate = new DatePickerDialog.OnDateSetListener() {
		// when dialog box is closed, below method will be called.
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDate) {
			paymentYear = selectedYear;
			paymentMonth = selectedMonth;
			paymentDate = selectedDate;
			
			String selectedYearString = Integer.valueOf(selectedYear).toString();
			String selectedMonthString = Integer.valueOf(selectedMonth+1).toString();
			String selectedDateString = Integer.valueOf(selectedDate).toString();
			
			if (selectedMonthString.length() == 1) {
				selectedMonthString = "0" + selectedMonthString;
			}
			if (selectedDateString.length() == 1) {
				selectedDateString = "0" + selectedDateString;
			}
			
			setButtonText(R.id.btnPaymentDate, selectedYearString + "-" + selectedMonthString + "-" + selectedDateString);
		}
	};
	
	/**
	 * Layout click handler for the date button.
	 */
	public void changePaymentDate(View view) {
		showDialog(PAYMENT_DATE_DIALOG_ID);
	}
	
	@Override
	 public void onStart() {
	   super.onStart();
	   // Analytics must see the activity start and stop to record the screen.
	   EasyTracker.getInstance(this).activityStart(this);
	 }

	@Override
	 public void onStop() {
	   super.onStop();
	   EasyTracker.getInstance(this).activityStop(this);
	 }
}
