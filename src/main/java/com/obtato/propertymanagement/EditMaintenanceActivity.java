/*
 * Creates or edits one maintenance record tied to a property. The MAINTENANCE_ID and PROPERTY_ID
 * intent extras pick the mode. A positive maintenance id loads that row into the property spinner,
 * date button, text fields and checkbox; otherwise the passed property is preselected and today's
 * date is shown. The date is held twice, as the button text and as three int fields that seed the
 * date picker, and setButtonText and the picker listener keep the two in step. Saving validates
 * the form, builds ContentValues from the widgets, updates or inserts into the maintenance table,
 * then opens ViewMaintenanceActivity with the record's id.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;
import com.obtato.propertymanagement.helper.AdHelper;
import com.obtato.propertymanagement.helper.DatabaseHelper;
import com.obtato.propertymanagement.helper.MenuHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EditMaintenanceActivity extends SherlockActivity {

	/**
	 * Created in onCreate and closed in onDestroy; both cursor queries go through it.
	 */
	private DatabaseHelper dbHelper = null;
	/**
	 * Label of the spinner header row, whose _id of 0 validateEditTexts treats as no property
	 * chosen.
	 */
	private final String spinnerPickProperty = "Pick a Property";
	/**
	 * Taken from the launching intent (0 when absent) and passed back on save; picking another
	 * property in the spinner does not change it.
	 */
	private long property_id;
	/**
	 * A value of 0 or less means a new record; after the first insert it holds the new row's id,
	 * so a second save updates instead of inserting again.
	 */
	private long maintenance_id;

	/**
	 * Full year, zero-based month as DatePicker expects, and day of month; they seed the date
	 * dialog.
	 */
	private int maintenanceYear;
	private int maintenanceMonth;
	private int maintenanceDate;

	static final int MAINTENANCE_DATE_DIALOG_ID = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_maintenance);

		Intent intent = getIntent();
		// getLongExtra falls back to 0, which selects new-record mode below.
		maintenance_id = intent.getLongExtra("MAINTENANCE_ID", 0);
		property_id = intent.getLongExtra("PROPERTY_ID", 0);

		AdView view = (AdView) findViewById(R.id.adViewEditMaintenance);
		AdHelper.loadBannerAd(view);

		dbHelper = new DatabaseHelper(this);
		// Must run before any setSpinnerValue call, since that reads the adapter this installs.
		loadSpinnerData();

		if (maintenance_id > 0) {
			loadMaintenanceData(maintenance_id);
		} else {
			if (property_id > 0) {
				setSpinnerValue(R.id.spinner_property_maintenance,
						(int) property_id);
			}

			Date dateNow = new Date();
			// Date.getYear counts from 1900 and getMonth is zero-based, so only the year needs
			// adjusting here.
			maintenanceYear = dateNow.getYear() + 1900;
			maintenanceMonth = dateNow.getMonth();
			maintenanceDate = dateNow.getDate();

			Button btnMaintenanceDate = (Button) findViewById(R.id.btnMaintenanceDate);
			String strYear = Integer.valueOf(maintenanceYear).toString();
			String strMonth = Integer.valueOf(maintenanceMonth + 1).toString();
			String strDate = Integer.valueOf(maintenanceDate).toString();
			// Pads to two digits, e.g. month 3 becomes "03", so the label has the same
			// dash-separated form that setButtonText parses and getValues stores.
			if (strMonth.length() == 1) {
				strMonth = "0" + strMonth;
			}
			if (strDate.length() == 1) {
				strDate = "0" + strDate;
			}
			btnMaintenanceDate.setText(strYear + "-" + strMonth + "-" + strDate);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays false unless building and starting the intent both succeed; any exception is
		// logged instead of propagated.
		boolean isIntentSet = false;

		try {
			Intent intent = MenuHelper.GetMenuIntent(this, item.getItemId());
			startActivity(intent);
			isIntentSet = true;
		} catch (Exception ex) {
			Log.e("MenuManager exception", ex.getMessage() + ex.getStackTrace());
		}

		return isIntentSet;
	}

	public void loadSpinnerData() {
		// Only active properties, sorted by name; _id is included because SimpleCursorAdapter
		// needs that column.
		Cursor cursorDB = dbHelper.getCursor("property", new String[] { "_id",
				"name" }, "is_active=?",
				new String[] { Integer.valueOf(1).toString() }, "name", null,
				null, null);
		startManagingCursor(cursorDB);

		MatrixCursor cursorHeader = new MatrixCursor(new String[] { "_id",
				"name" });
		// The placeholder row is added only for new records, so an existing record cannot be
		// switched to no property.
		if (maintenance_id <= 0)
			cursorHeader.addRow(new String[] { "0", spinnerPickProperty });

		Cursor[] cursors = { cursorHeader, cursorDB };
		// The header comes first, so it sits at position 0 and is the default selection.
		Cursor mergeCursor = new MergeCursor(cursors);

		Spinner spinnerProperties = (Spinner) findViewById(R.id.spinner_property_maintenance);
		final int cursorCount = mergeCursor.getCount();
		if (cursorCount > 0) {
			String[] from = new String[] { "name" };
			int[] to = new int[] { android.R.id.text1 };
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
					android.R.layout.simple_spinner_item, mergeCursor, from, to);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerProperties.setAdapter(adapter);

			// A count of 1 in new mode means only the header row is present: no active properties
			// exist, so the button wired to addProperty is shown.
			if (cursorCount == 1 && maintenance_id <= 0) {
				Button addPropertyButton = (Button) findViewById(R.id.btnEditMaintenanceAddProperty);
				addPropertyButton.setVisibility(View.VISIBLE);
			}
		}
	}

	private void loadMaintenanceData(long maintenance_id) {
		try {
			Cursor c = dbHelper.getCursor("maintenance", null, "_id=?",
					new String[] { Long.toString(maintenance_id) }, null, null,
					null, null);
			startManagingCursor(c);

			// Widgets are filled only when exactly one row matches; otherwise they keep their
			// defaults.
			if (c.getCount() == 1) {
				c.moveToFirst();
				setSpinnerValue(R.id.spinner_property_maintenance,
						"property_id", c);
				setButtonValue(R.id.btnMaintenanceDate, "date", c);
				setEditTextValue(R.id.et_value_type, "type", c);
				setEditTextValue(R.id.et_value_cost, "cost", c);

				CheckBox performedByTenantCheckBox = (CheckBox) findViewById(R.id.cb_value_performed_by_tenant);
				int isPerformedByTenant = c.getInt(c.getColumnIndex("performed_by_tenant"));
				// Stored as an int flag; any nonzero value checks the box.
				if (isPerformedByTenant == 0)
					performedByTenantCheckBox.setChecked(false);
				else
					performedByTenantCheckBox.setChecked(true);
				
				setEditTextValue(R.id.et_value_notes, "notes", c);
			}
		} catch (Exception ex) {
			Toast.makeText(
					this,
					String.format(
							"Error occurred trying to fetch maintenance data for maintenance_id %d with message %s",
							maintenance_id, ex.getMessage()),
					Toast.LENGTH_LONG).show();
			Log.e("EditMaintenanceActivity",
					ex.getMessage() + ":" + ex.getStackTrace());
		}
	}

	/**
	 * A null column leaves the spinner on its current selection.
	 */
	private void setSpinnerValue(int spinnerId, String columnName, Cursor c) {
		if (!c.isNull(c.getColumnIndex(columnName))) {
			int columnValue = c.getInt(c.getColumnIndex(columnName));
			setSpinnerValue(spinnerId, columnValue);
		}
	}

	private void setSpinnerValue(int spinnerId, int spinnerValue) {
		Spinner s = (Spinner) findViewById(spinnerId);
		SimpleCursorAdapter adapter = (SimpleCursorAdapter) s.getAdapter();
		// Walks adapter positions and compares each row id with the wanted value; the first match
		// is selected, and with no match the selection is left unchanged.
		for (int i = 0; i <= adapter.getCount(); i++) {
			int spinnerItemId = (int) adapter.getItemId(i);
			if (spinnerItemId == spinnerValue) {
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
	
	private void setEditTextValue(int textViewId, String value) {
		EditText et = (EditText) findViewById(textViewId);
		et.setText(value);
	}

	private void setButtonValue(int buttonId, String columnName, Cursor c) {
		if (!c.isNull(c.getColumnIndex(columnName))) {
			String columnValue = c.getString(c.getColumnIndex(columnName));
			setButtonText(buttonId, columnValue);
		}
	}

	/**
	 * Sets the label and, for the date button, parses it back into the fields: a month part of
	 * "03" becomes index 2. Text without three numeric dash-separated parts throws, which
	 * loadMaintenanceData catches and reports in a toast.
	 */
	private void setButtonText(int buttonId, String text) {
		Button btn = (Button) findViewById(buttonId);
		btn.setText(text);

		if (buttonId == R.id.btnMaintenanceDate) {
			maintenanceYear = Integer.parseInt(text.split("-")[0].trim());
			maintenanceMonth = Integer.parseInt(text.split("-")[1].trim()) - 1;
			maintenanceDate = Integer.parseInt(text.split("-")[2].trim());
		}
	}
	
	public void addProperty(View view) {
		Intent intent = new Intent(this,  EditPropertyActivity.class);
		startActivity(intent);
	}

	public void saveMaintenance(View v) {
		try {
			if (validateEditTexts()) {
				ContentValues cv = getValues();

				// A positive id updates that row; otherwise the id returned by insert is kept so
				// the next screen and any later save refer to the new row.
				if (maintenance_id > 0)
					dbHelper.update("maintenance", cv, "_id=?",
							new String[] { Long.toString(maintenance_id) });
				else
					maintenance_id = dbHelper.insert("maintenance", "_id", cv);

				// The next screen gets both ids and a "Saved" message; this activity is not
				// finished and stays on the back stack.
				Intent intent = new Intent(this, ViewMaintenanceActivity.class);
				intent.putExtra("MAINTENANCE_ID", maintenance_id);
				intent.putExtra("PROPERTY_ID", property_id);
				intent.putExtra("MESSAGE", "Saved");
				
				startActivity(intent);
			}
		} catch (Exception ex) {
			Toast.makeText(
					this,
					String.format(
							"Error occurred trying to save maintenance data for maintenance_id %d with message %s",
							maintenance_id, ex.getMessage()),
					Toast.LENGTH_LONG).show();
			Log.e("EditMaintenanceActivity",
					ex.getMessage() + ":" + ex.getStackTrace());
		}
	}

	/**
	 * Checks the property first, then the cost, and shows only the first failure; type and notes
	 * may be empty.
	 */
	private boolean validateEditTexts() {
		boolean isValid = true;

		Spinner spinnerProperty = (Spinner) findViewById(R.id.spinner_property_maintenance);
		long propertyId = spinnerProperty.getSelectedItemId();
		// Id 0 is the placeholder header row added by loadSpinnerData.
		if (propertyId == 0) {
			Toast.makeText(this, "Please pick a Property", Toast.LENGTH_LONG)
					.show();
			isValid = false;
		} else if (TextUtils.isEmpty(((TextView) findViewById(R.id.et_value_cost))
				.getText().toString())) {
			Toast.makeText(this, "Cost cannot be empty", Toast.LENGTH_LONG)
					.show();
			isValid = false;
		}

		return isValid;
	}

	private ContentValues getValues() {
		ContentValues cv = new ContentValues();

		Spinner spinnerProperty = (Spinner) findViewById(R.id.spinner_property_maintenance);
		// The selected row id is the property's _id, narrowed to int.
		cv.put("property_id", (int) spinnerProperty.getSelectedItemId());

		Button maintenanceDateButton = (Button) findViewById(R.id.btnMaintenanceDate);
		// The date is read from the button label, so it is stored in the same padded form that is
		// shown.
		cv.put("date", maintenanceDateButton.getText().toString());

		cv.put("cost", ((TextView) findViewById(R.id.et_value_cost)).getText().toString());
		cv.put("type", ((TextView) findViewById(R.id.et_value_type)).getText().toString());

		cv.put("notes", ((TextView) findViewById(R.id.et_value_notes))
				.getText().toString());

		CheckBox tenantCheckBox = (CheckBox) findViewById(R.id.cb_value_performed_by_tenant);
		if (tenantCheckBox.isChecked())
			cv.put("performed_by_tenant", 1);
		else
			cv.put("performed_by_tenant", 0);
		
		// last_updated is set on every save, while is_active and created are set only for a new
		// record, so an update keeps the original values.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dateNow = new Date();
		cv.put("last_updated", sdf.format(dateNow));

		if (maintenance_id == 0) {
			cv.put("is_active", 1);
			cv.put("created", sdf.format(dateNow));
		}

		return cv;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dbHelper.closeConnection();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// Only this id builds a dialog; any other id returns null. It is built on the first
		// showDialog call, after onCreate has filled the three date fields, and the activity
		// reuses it on later calls.
		case MAINTENANCE_DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, datePickerListenerMaintenanceDate,
					maintenanceYear, maintenanceMonth,
					maintenanceDate);
			break;
		}

		return dialog;
	}

	public void changeMaintenanceDate(View view) {
		showDialog(MAINTENANCE_DATE_DIALOG_ID);
	}

	private DatePickerDialog.OnDateSetListener datePickerListenerMaintenanceDate = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			// Stores the zero-based month unchanged; the +1 below applies only to the label, and
			// setButtonText then parses the label back to the same values.
			maintenanceYear = selectedYear;
			maintenanceMonth = selectedMonth;
			maintenanceDate = selectedDay;

			String strYear = Integer.valueOf(maintenanceYear).toString();
			String strMonth = Integer.valueOf(maintenanceMonth + 1).toString();
			String strDate = Integer.valueOf(maintenanceDate).toString();

			if (strMonth.length() == 1) {
				strMonth = "0" + strMonth;
			}

			if (strDate.length() == 1) {
				strDate = "0" + strDate;
			}

			setButtonText(R.id.btnMaintenanceDate,
					strYear + "-" + strMonth + "-" + strDate);
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();		
		// Analytics tracking starts here and is paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();		
		EasyTracker.getInstance(this).activityStop(this);
	}
}
