/*
 * Shows one lease in a read-only screen, together with its property's name, and offers buttons to
 * its tenants, its payments, its edit screen and a confirmed soft delete. onCreate reads LEASE_ID
 * and PROPERTY_ID from the launching intent, loads the banner ad, opens dbHelper, shows any
 * MESSAGE extra as a toast and then fills the text views through loadLeaseData and
 * setTextViewValue. The two ids are kept in fields so the button handlers and the delete dialog
 * can forward them later. onDestroy closes both helpers, and onStart and onStop report the screen
 * to EasyTracker.
 */
package com.obtato.propertymanagement;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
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

public class ViewLeaseActivity extends SherlockActivity {

	/**
	 * Id of the lease on screen. getLongExtra falls back to 0 when LEASE_ID is absent, and 0 is
	 * then queried like any other id.
	 */
	private long lease_id;
	/**
	 * Not used by the query; it is only forwarded to the edit screen and to the lease list after a
	 * delete.
	 */
	private long property_id;
	private DatabaseHelper dbHelper = null;
	/**
	 * Second helper, created in loadLeaseData, that serves only the display cursor.
	 */
	private DatabaseHelper leaseDbHelper = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_lease);
		
		Intent intent = getIntent();
		this.lease_id = intent.getLongExtra("LEASE_ID", 0);
		this.property_id = intent.getLongExtra("PROPERTY_ID", 0);
		
		AdView adView = (AdView)this.findViewById(R.id.adViewViewLease);
	    AdHelper.loadBannerAd(adView);
	    
		dbHelper = new DatabaseHelper(this);
		
		// TextUtils.isEmpty treats both a missing extra (null) and "" as empty, so a toast appears
		// only for a non-empty message.
		if(!TextUtils.isEmpty(intent.getStringExtra("MESSAGE"))) {
			Toast.makeText(this, intent.getStringExtra("MESSAGE"), Toast.LENGTH_LONG).show();
		}
		
		// Must run after setContentView, because setTextViewValue finds the target views with
		// findViewById.
		loadLeaseData(this.lease_id);
	}

	@Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	     MenuInflater inflater = getSupportMenuInflater();
	     inflater.inflate(R.menu.menu, menu);
	     return true;
	 }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// Any exception from building or starting the menu's intent is caught and logged.
			// Returning false leaves the item unhandled instead of crashing the screen.
			Intent intent = MenuHelper.GetMenuIntent(this, item.getItemId());
			startActivity(intent);
			return true;
			
		}catch(Exception ex) {
			Log.e("MenuManager exception", ex.getMessage() + ex.getStackTrace());
			return false;
		}
	}
	
	private void loadLeaseData(long lease_id) {
		try {
			// The lease is read through its own helper, so the delete's update, which closes
			// dbHelper's connection, leaves this cursor open; both are closed in onDestroy.
			leaseDbHelper = new DatabaseHelper(this);
			// The id is a long rendered by Long.toString, so only digits and a possible minus sign
			// reach the SQL text. The inner join drops the lease if no property row matches its
			// property_id.
			String sql = "SELECT l.*,p.name as property_name FROM lease l, property p where l.property_id=p._id and l._id= " + Long.toString(lease_id);
			Cursor cursor = leaseDbHelper.getCursor(sql);
			// Ties the cursor to the activity lifecycle, so it is deactivated and requeried along
			// with the screen.
			startManagingCursor(cursor);
			// Only an exact single row is displayed. With zero rows, for example an unknown id,
			// the views keep their layout text and no error is shown.
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				
				this.setTextViewValue("property_name", R.id.tv_value_property_name, cursor);
				this.setTextViewValue("start_date", R.id.tv_value_start_date, cursor);
				this.setTextViewValue("end_date", R.id.tv_value_end_date, cursor);
				this.setTextViewValue("number_of_occupants", R.id.tv_value_number_of_occupants, cursor);
				this.setTextViewValue("security_deposit" , R.id.tv_value_security_deposit, cursor);
				this.setTextViewValue("pet_deposit" , R.id.tv_value_pet_deposit, cursor);
				this.setTextViewValue("monthly_rent" , R.id.tv_value_monthly_rent, cursor);
				this.setTextViewValue("rent_due_day_of_the_month" , R.id.tv_value_rent_due_day_of_the_month, cursor);
				this.setTextViewValue("grace_no_of_days" , R.id.tv_value_grace_no_of_days, cursor);
				this.setTextViewValue("late_payment_fee" , R.id.tv_value_late_payment_fee, cursor);
				this.setTextViewValue("monthly_utilities" , R.id.tv_value_monthly_utilities, cursor);
				this.setTextViewValue("notes" , R.id.tv_value_notes, cursor);
				this.setTextViewValue("created" , R.id.tv_value_created, cursor);
				this.setTextViewValue("last_updated" , R.id.tv_value_last_updated, cursor);
				
			}
		}catch(Exception ex) {
			// %d formats the long id, so id 42 reads "for lease_id 42". The exception's message
			// may be null and then prints as "null".
			Toast.makeText(this, String.format("Error occurred trying to fetch lease data for lease_id %d with message %s", lease_id, ex.getMessage()), Toast.LENGTH_LONG).show();
			Log.e("ViewLeaseActivity", ex.getMessage() + ":" + ex.getStackTrace());
		}
	}
	
	/**
	 * Copies a column into a view only when it is not SQL NULL, so a NULL column leaves the
	 * layout's default text. getString converts numeric columns to text, so a monthly_rent of 950
	 * shows as "950".
	 */
	private void setTextViewValue(String columnName, int textViewId, Cursor cursor) {
		if(!cursor.isNull(cursor.getColumnIndex(columnName))) {
			TextView tv = (TextView) this.findViewById(textViewId);
			tv.setText(cursor.getString(cursor.getColumnIndex(columnName)));
		}
	}
	
	public void showTenants(View view) {
		Intent intent = new Intent(this, ListTenantActivity.class);
		intent.putExtra("LEASE_ID", this.lease_id);
		startActivity(intent);
	}
	
	public void showPayments(View view) {
		Intent intent = new Intent(this, ListPaymentActivity.class);
		intent.putExtra("LEASE_ID", this.lease_id);
		startActivity(intent);
	}
	
	public void editLease(View view) {
		Intent intent = new Intent(this, EditLeaseActivity.class);
		intent.putExtra("LEASE_ID", this.lease_id);
		intent.putExtra("PROPERTY_ID", this.property_id);
		startActivity(intent);
	}
	
	/**
	 * Only opens the confirmation; nothing is changed until the dialog's Delete button is pressed.
	 */
	public void deleteLease(View view) {
		AlertDialog alertDialog = AskOption();
		alertDialog.show();
	}
	
	private AlertDialog AskOption()
    {
        AlertDialog deleteDialog =new AlertDialog.Builder(this)
            .setTitle("Delete")
            .setMessage("Are you sure you want to delete this lease and all associated tenants and payments?")
            .setIcon(R.drawable.delete)
            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    
                	// Rows are marked with is_active 0 rather than removed. This covers every
                	// tenant and payment whose lease_id matches, and then the lease itself, each
                	// through dbHelper with the id bound as a ? argument.
                	ContentValues cv = new ContentValues();
        			cv.put("is_active", 0);
        			//tenant
        			dbHelper.update("tenant", cv, "lease_id=?", new String[] { Long.toString(lease_id) });
        			//payment
        			dbHelper.update("payment", cv, "lease_id=?", new String[] { Long.toString(lease_id) });
        			//lease
        			dbHelper.update("lease", cv, "_id=?", new String[] { Long.toString(lease_id) });
        			
        			dialog.dismiss();
    		
        			// Opens the lease list for the same property with MESSAGE "Deleted". This
        			// activity is not finished, so it stays beneath the list on the back stack.
        			Intent intent = new Intent(ViewLeaseActivity.this, ListLeaseActivity.class);
        			intent.putExtra("MESSAGE", "Deleted");
        			intent.putExtra("PROPERTY_ID", property_id);
        			startActivity(intent);

                }

            })

            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel only closes the dialog and leaves all rows untouched.
                    dialog.dismiss();
                }

            })
            .create();
        return deleteDialog;

    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy; both helpers are set in onCreate, so they are non-null here.
		dbHelper.closeConnection();
		leaseDbHelper.closeConnection();
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Paired with activityStop in onStop, so the tracker sees the screen only while it is
	    // started.
	    EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
}
