/*
 * Shows one property record, read from the database by the id in the PROPERTY_ID extra, and links
 * to the screens for its leases, maintenance and editing. onCreate stores that id in property_id,
 * and every button handler and the delete dialog reuse it. Deleting asks for confirmation first.
 * It then marks the property and its leases, tenants, payments and maintenance inactive instead of
 * removing rows, and opens the property list with a message. The database helper is created in
 * onCreate and closed in onDestroy.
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
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;
import com.obtato.propertymanagement.helper.AdHelper;
import com.obtato.propertymanagement.helper.DatabaseHelper;
import com.obtato.propertymanagement.helper.MenuHelper;

public class ViewPropertyActivity extends SherlockActivity {
	private DatabaseHelper dbHelper = null;
	/**
	 * Id of the shown property; it is 0 when the launching intent carried no PROPERTY_ID extra.
	 */
	private long property_id;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_property);			
		Intent intent = getIntent();
		property_id = intent.getLongExtra("PROPERTY_ID", 0);
		
		AdView adView = (AdView)findViewById(R.id.adViewViewProperty);
		AdHelper.loadBannerAd(adView);
		
		dbHelper = new DatabaseHelper(this);
		// Other screens can pass a MESSAGE extra to report a result; TextUtils.isEmpty treats a
		// missing (null) extra like an empty one, so no toast appears then.
		if (!TextUtils.isEmpty(intent.getStringExtra("MESSAGE"))) {
			Toast.makeText(this, intent.getStringExtra("MESSAGE"),  
			  Toast.LENGTH_LONG).show();
		}	
		
		// Runs after dbHelper is created, because the load reads through it.
		loadPropertyData(property_id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
		try
        {
             // Any failure while building or starting the menu intent is logged, and the method
             // returns false instead of letting the exception escape.
             Intent intent = MenuHelper.GetMenuIntent(this,item.getItemId());   
             startActivity(intent);
             return true;
        }
        catch (Exception ex)
        {
            Log.e("MenuManager exception", ex.getMessage() + ex.getStackTrace());

        }
		return false;
    }

	/**
	 * Fills the screen only when exactly one row matches the id; with zero rows (for example for
	 * id 0) the layout keeps its own texts. Any exception is shown as a toast and logged, and
	 * fields filled before the failure stay filled.
	 */
	private void loadPropertyData(long property_id) {
		try {
			Cursor c = dbHelper.getCursor("property", null, "_id=?", new String[] { Long.toString(property_id) },
					null, null, null, null);
			// Hands the cursor to the activity so that its lifecycle follows the activity's.
			startManagingCursor(c);
			
			if (c.getCount() == 1) {
				c.moveToFirst();
				
				setTextViewValue("name", R.id.tv_value_name, c);
				setTextViewValue("address_line_1", R.id.tv_value_address_line_1, c);
				setTextViewValue("address_line_2", R.id.tv_value_address_line_2, c);
				setTextViewValue("city", R.id.tv_value_city, c);
				setTextViewValue("state", R.id.tv_value_state, c);
				setTextViewValue("zipcode", R.id.tv_value_zipcode, c);
				setTextViewValue("country", R.id.tv_value_country, c);
				
				setTextViewValue("purchase_price", R.id.tv_value_purchase_price, c);
				setTextViewValue("monthly_mortgage", R.id.tv_value_monthly_mortgage, c);
				setTextViewValue("monthly_insurance", R.id.tv_value_monthly_insurance, c);
				setTextViewValue("monthly_property_tax", R.id.tv_value_monthly_property_tax, c);
				setTextViewValue("association_name", R.id.tv_value_association_name, c);
				setTextViewValue("monthly_association_dues", R.id.tv_value_monthly_association_dues, c);
				
				setTextViewValue("notes", R.id.tv_value_notes, c);
				
				setTextViewValue("created", R.id.tv_value_created, c);
				setTextViewValue("last_updated", R.id.tv_value_last_updated, c);
		
			}
		} catch (Exception ex)
		{
			Toast.makeText(this, String.format("Error occurred trying to fetch property data for property_id %s with message %s", property_id,ex.getMessage()),  
			  Toast.LENGTH_LONG).show();
			Log.e("ViewPropertyActivity", ex.getMessage() + ":" + ex.getStackTrace());
		}
	}

	/**
	 * Copies the column's string value into the given view; a NULL column is skipped, so the view
	 * keeps whatever text it already had.
	 */
	private void setTextViewValue(String columnName,
			int textViewId, Cursor c) {
		if (!c.isNull(c.getColumnIndex(columnName))) {
			
			TextView tv = (TextView)  findViewById(textViewId);
			tv.setText(c.getString(c.getColumnIndex(columnName)));
		}
	}

	/**
	 * These three navigation handlers each pass property_id on as PROPERTY_ID, so the next screen
	 * works on the same property.
	 */
	public void showLeases(View view) {
		Intent intent = new Intent(this, ListLeaseActivity.class);
		intent.putExtra("PROPERTY_ID", property_id);
		startActivity(intent);	
	}
	
	
	public void showMaintenance(View view) {
		Intent intent = new Intent(this, ListMaintenanceActivity.class);
		intent.putExtra("PROPERTY_ID", property_id);
		startActivity(intent);	
	}
		
	public void editProperty(View view) {
		Intent intent = new Intent(this, EditPropertyActivity.class);
		intent.putExtra("PROPERTY_ID", property_id);
		startActivity(intent);	
	}
	
	public void deleteProperty(View view) {
		AlertDialog alertDialog = AskOption();
		alertDialog.show();
	}
	
	/**
	 * Builds the confirmation dialog without showing it; deleteProperty shows it.
	 */
	private AlertDialog AskOption()
    {
        AlertDialog deleteDialog =new AlertDialog.Builder(this)
        //set message, title, and icon
        .setTitle("Delete")
        .setMessage("Are you sure you want to delete this property and all associated leases, tenants, payments and maintenance?")
        .setIcon(R.drawable.delete)
        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
 
            public void onClick(DialogInterface dialog, int whichButton) {
            	
            	// soft delete
				ContentValues cv = new ContentValues();
				// One ContentValues setting is_active to 0 is reused for every update below, so
				// each update is a soft delete that leaves the row in place.
				cv.put("is_active", 0);
				// For each lease of this property, its tenants and payments are deactivated before
				// the lease itself. A property with no leases skips the loop and goes straight to
				// maintenance.
				String sqlLease = "select _id from lease where property_id = " + property_id;
				Cursor c = dbHelper.getCursor(sqlLease);
				startManagingCursor(c);
				if (c.getCount() > 0) {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						String delete_lease_id = c.getString( 0 );
						dbHelper.update("tenant", cv,
								"lease_id=?", new String[] { delete_lease_id });
						dbHelper.update("payment", cv,
								"lease_id=?", new String[] { delete_lease_id });
						dbHelper.update("lease", cv,
								"_id=?", new String[] { delete_lease_id });
						
						c.moveToNext();
					}
					
				}
				// Maintenance rows are matched directly by property_id, and the property row
				// itself is deactivated last.
				dbHelper.update("maintenance", cv,
						"property_id=?", new String[] { Long.toString(property_id) });
				dbHelper.update("property", cv,
						"_id=?", new String[] { Long.toString(property_id) });
				
                dialog.dismiss();
            	Intent intent = new Intent(ViewPropertyActivity.this, ListPropertyActivity.class);
            	intent.putExtra("MESSAGE", "Deleted");
            	startActivity(intent);
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
 
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        .create();
        return deleteDialog;   
 
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		dbHelper.closeConnection();
	}
	
    @Override
    public void onStart() {
      super.onStart();
      // Pairs with activityStop in onStop, so analytics sees when this screen is visible.
      EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
      super.onStop();
      EasyTracker.getInstance(this).activityStop(this);
    }
	
}
