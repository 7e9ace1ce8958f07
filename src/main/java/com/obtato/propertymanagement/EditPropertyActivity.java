/*
 * Lets the user create or edit a property. onCreate reads PROPERTY_ID from the intent and, when it
 * is positive, fills each text field and the state spinner from that property row. saveProperty
 * checks the name and state, inserts or updates the row from the current form values, and then
 * opens ViewPropertyActivity with the property's id. The state spinner's choices come from the
 * layout, and a selection of "Pick a State" counts as no state chosen.
 */
package com.obtato.propertymanagement;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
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

public class EditPropertyActivity extends SherlockActivity{
	private DatabaseHelper dbHelper = null;
	/**
	 * 0 when the intent has no PROPERTY_ID, meaning a new property; the first save replaces it
	 * with the inserted row id.
	 */
	private long property_id;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_property);
		
		Intent intent = getIntent();
		property_id = intent.getLongExtra("PROPERTY_ID", 0);
		
		// Set up ads
		AdView adView = (AdView)this.findViewById(R.id.adViewEditProperty);
	    AdHelper.loadBannerAd(adView);
		
		// Created after the ad setup but before loadPropertyData, which queries through it.
		dbHelper = new DatabaseHelper(this);
		
		if (property_id > 0) {
			loadPropertyData(property_id);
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
		boolean returnVal = true;
		
		try {
			// MenuHelper turns the item id into an Intent; any exception is logged and the item is
			// reported as not handled.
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
	
	// Populate name, address, purchase price, mortgage, insurance, property tax, 
	// association name, association dues and notes with data from db
	private void loadPropertyData(final long property_id) {
		try {
			// All columns of the row with this id, passed as a bound argument.
			Cursor c = dbHelper.getCursor("property", null, "_id=?", new String[] {Long.toString(property_id)}, null, null, null, null);
			startManagingCursor(c);
			
			// Only an exact single match fills the form; otherwise the fields keep their layout
			// defaults.
			if (c.getCount() == 1) {
				c.moveToFirst();
				setEditTextValue(R.id.et_value_name, "name", c);
				setEditTextValue(R.id.et_value_address_line_1, "address_line_1", c);
				setEditTextValue(R.id.et_value_address_line_2, "address_line_2", c);
				setEditTextValue(R.id.et_value_city, "city", c);
				// state is stored as the spinner's text, so it is matched by text rather than by
				// id.
				setSpinnerValue(R.id.spinner_state, "state", c);
				setEditTextValue(R.id.et_value_zipcode, "zipcode", c);
				setEditTextValue(R.id.et_value_country, "country", c);
				setEditTextValue(R.id.et_value_purchase_price, "purchase_price", c);
				setEditTextValue(R.id.et_value_monthly_mortgage, "monthly_mortgage", c);
				setEditTextValue(R.id.et_value_monthly_insurance, "monthly_insurance", c);
				setEditTextValue(R.id.et_value_monthly_property_tax, "monthly_property_tax", c);
				setEditTextValue(R.id.et_value_association_name, "association_name", c);
				setEditTextValue(R.id.et_value_monthly_association_dues, "monthly_association_dues", c);
				setEditTextValue(R.id.et_value_notes, "notes", c);
			}
		} catch (Exception ex) {
			// Shown and logged so the screen stays open with whatever fields were filled before
			// the failure.
			Toast.makeText(this, String.format("Error occurred trying to fetch property data for property_id %d with message %s", property_id, ex.getMessage()), Toast.LENGTH_LONG).show();
			Log.e("EditPropertyActivity", ex.getMessage() + ":" + ex.getStackTrace());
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
	
	private void setSpinnerValue(int spinnerId, String columnName, Cursor c) {
		if (!c.isNull(c.getColumnIndex(columnName))) {
			String columnValue = c.getString(c.getColumnIndex(columnName));
			Spinner spinner = (Spinner) findViewById(spinnerId);
			ArrayAdapter<String> spinnerArrayAdapter = (ArrayAdapter<String>)spinner.getAdapter();
			// ArrayAdapter.getPosition returns -1 when the stored text is not one of the spinner's
			// choices.
			int spinnerPosition = spinnerArrayAdapter.getPosition(columnValue);
			spinner.setSelection(spinnerPosition);
		}
	}
	
	public void saveProperty(View view) {
		try {
			if (validateEditTexts()) {
				ContentValues cv = getValues();
				
				if (property_id > 0) {
					// update existing
					dbHelper.update("property", cv, "_id=?", new String[] {Long.toString(property_id)});
				} else {
					// insert new
					property_id = dbHelper.insert("property", "_id", cv);
				}
				
				Intent intent = new Intent(this, ViewPropertyActivity.class);
				
				// After an insert this is the new row id, so the view screen opens on the property
				// just created.
				intent.putExtra("PROPERTY_ID", property_id);
				intent.putExtra("MESSAGE", "Saved");
				
				startActivity(intent);
			}
		} catch (Exception ex) {
			Toast.makeText(this, String.format("Error occurred trying to save property data for property_id %d with message %s", property_id, ex.getMessage()), Toast.LENGTH_LONG).show();
			Log.e("EditPropertyActivity", ex.getMessage() + ":" + ex.getStackTrace());
		}
	}
	
	/**
	 * Checks in order and stops at the first failure: the name must be non-empty, then the
	 * selected state must not be "Pick a State".
	 */
	private boolean validateEditTexts() {
		TextView nameView = (TextView) findViewById(R.id.et_value_name);
		Spinner stateSpinner = (Spinner) findViewById(R.id.spinner_state);
		
		if (TextUtils.isEmpty(nameView.getText().toString())) {
			Toast.makeText(this, "Name cannot be empty", Toast.LENGTH_LONG).show();
			return false;
		} else if (stateSpinner.getSelectedItem().toString().equals("Pick a State")) {
			Toast.makeText(this, "Please select a State", Toast.LENGTH_LONG).show();
			return false;
		}
		
		return true;
	}
	
	private ContentValues getValues(){
		ContentValues cv = new ContentValues();
		
		// Every text field is saved exactly as entered, including empty ones and money amounts as
		// strings.
		cv.put("name",((TextView) findViewById(R.id.et_value_name)).getText().toString());
		cv.put("address_line_1", ((TextView) findViewById(R.id.et_value_address_line_1)).getText().toString());
		cv.put("address_line_2", ((TextView) findViewById(R.id.et_value_address_line_2)).getText().toString());
		cv.put("city", ((TextView) findViewById(R.id.et_value_city)).getText().toString());
		// The state is saved as the selected item's text, which setSpinnerValue later matches by
		// text.
		cv.put("state", ((Spinner) findViewById(R.id.spinner_state)).getSelectedItem().toString());
		cv.put("zipcode", ((TextView) findViewById(R.id.et_value_zipcode)).getText().toString());
		cv.put("country", ((TextView) findViewById(R.id.et_value_country)).getText().toString());
		cv.put("purchase_price", ((TextView) findViewById(R.id.et_value_purchase_price)).getText().toString());
		cv.put("monthly_mortgage", ((TextView) findViewById(R.id.et_value_monthly_mortgage)).getText().toString());
		cv.put("monthly_insurance", ((TextView) findViewById(R.id.et_value_monthly_insurance)).getText().toString());
		cv.put("monthly_property_tax", ((TextView) findViewById(R.id.et_value_monthly_property_tax)).getText().toString());
		cv.put("association_name", ((TextView) findViewById(R.id.et_value_association_name)).getText().toString());
		cv.put("monthly_association_dues", ((TextView) findViewById(R.id.et_value_monthly_association_dues)).getText().toString());
		cv.put("notes", ((TextView) findViewById(R.id.et_value_notes)).getText().toString());
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final Date dateNow = new Date();
		// last_updated is written on every save; is_active and created only on insert, so an
		// update keeps the original created time.
		cv.put("last_updated", dateFormat.format(dateNow));
		
		if (property_id == 0) {
			// set only for new property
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
