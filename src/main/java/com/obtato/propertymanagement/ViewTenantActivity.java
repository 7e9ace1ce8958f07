/*
 * Shows one tenant, joined with its lease and property, by the id in the TENANT_ID extra, and
 * offers editing, dialing either stored contact number, and deletion. onCreate keeps tenant_id and
 * lease_id in fields. loadTenantData caches the two contact numbers in fields that the dial
 * handlers read later, so those handlers depend on the load having run. Deleting marks only the
 * tenant row inactive after confirmation, then opens the tenant list for lease_id with a message.
 * The database helper is created in onCreate and closed in onDestroy.
 */
package com.obtato.propertymanagement;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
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

public class ViewTenantActivity extends SherlockActivity {
	private DatabaseHelper dbHelper = null;
	private long tenant_id;
	/**
	 * Not used for loading; after a delete it is passed to the tenant list so that list opens for
	 * the same lease.
	 */
	private long lease_id;
	/**
	 * Set by loadTenantData, with NULL stored as the empty string, and read by the dial handlers.
	 */
	private String contact_number_1;
	private String contact_number_2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_tenant);			
		Intent intent = getIntent();
		tenant_id = intent.getLongExtra("TENANT_ID", 0);
		lease_id = intent.getLongExtra("LEASE_ID", 0);
		
		AdView adView = (AdView)findViewById(R.id.adViewViewTenant);
		AdHelper.loadBannerAd(adView);
		
		dbHelper = new DatabaseHelper(this);
		// A missing MESSAGE extra is null, which TextUtils.isEmpty treats as empty, so the toast
		// only appears when a caller supplied text.
		if (!TextUtils.isEmpty(intent.getStringExtra("MESSAGE"))) {
			Toast.makeText(this, intent.getStringExtra("MESSAGE"),  
			  Toast.LENGTH_LONG).show();
		}	
		loadTenantData(tenant_id);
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
             // Failures while building or starting the menu intent are logged, and false is
             // returned.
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
	 * Fills the screen only when the join returns exactly one row. That requires the tenant to
	 * exist and its lease and that lease's property to be found; otherwise no field is set.
	 * Exceptions are shown as a toast and logged.
	 */
	private void loadTenantData(long tenant_id) {
		try {
			// property_lease joins the property name and lease dates. For example, name Elm with
			// dates S and E gives "Elm  [S - E]", with two spaces before the bracket. Under SQL
			// rules a NULL in any part of || makes the whole value NULL, so a missing date leaves
			// that view unchanged.
			String sql = "SELECT t.*," + 
				"p.name || '  ' || '[' || l.start_date || ' - ' || l.end_date || ']'" + 
			    " as property_lease" +
			    " FROM tenant t, lease l, property p" +
			    " where t.lease_id=l._id" +
			    " and l.property_id = p._id" +
			    " and t._id= " + Long.toString(tenant_id);
			Cursor c = dbHelper.getCursor(sql);
			startManagingCursor(c);
			
			if (c.getCount() == 1) {
				c.moveToFirst();
				
				setTextViewValue("property_lease", R.id.tv_value_tenant_property_lease, c);
				setTextViewValue("first_name", R.id.tv_value_first_name, c);
				setTextViewValue("middle_name", R.id.tv_value_middle_name, c);
				setTextViewValue("last_name", R.id.tv_value_last_name, c);
				setTextViewValue("social_security", R.id.tv_value_social_security_number, c);
				setTextViewValue("credit_score", R.id.tv_value_credit_score, c);
				setTextViewValue("monthly_income", R.id.tv_value_monthly_income, c);
				setTextViewValue("contact_number_1", R.id.tv_value_contact_number_1, c);
				// A NULL number becomes "", and the call button is made visible only for a
				// non-empty value. A tenant with no second number therefore gets no second call
				// button from this code.
				contact_number_1 = c.isNull(c.getColumnIndex("contact_number_1")) ? "" :
					c.getString(c.getColumnIndex("contact_number_1"));
				if (!contact_number_1.equals("")) {
					  ImageButton imgButton = (ImageButton)findViewById(R.id.btnContactNumber1Call);
					  imgButton.setVisibility(View.VISIBLE);
				}								
				setTextViewValue("contact_number_1_type", R.id.tv_value_contact_number_1_type, c);
				setTextViewValue("contact_number_2", R.id.tv_value_contact_number_2, c);
				contact_number_2 = c.isNull(c.getColumnIndex("contact_number_2")) ? "" :
					c.getString(c.getColumnIndex("contact_number_2"));
				if (!contact_number_2.equals("")) {
					  ImageButton imgButton = (ImageButton)findViewById(R.id.btnContactNumber2Call);
					  imgButton.setVisibility(View.VISIBLE);
				}			
				
				setTextViewValue("contact_number_2_type", R.id.tv_value_contact_number_2_type, c);
				setTextViewValue("email", R.id.tv_value_email, c);
				setTextViewValue("employer_name", R.id.tv_value_employer_name, c);
				setTextViewValue("employer_contact_number", R.id.tv_value_employer_contact_number, c);
				setTextViewValue("employer_contact_address", R.id.tv_value_employer_address, c);
				setTextViewValue("emergency_contact_name", R.id.tv_value_emergency_contact_name, c);
				setTextViewValue("emergency_contact_number", R.id.tv_value_emergency_contact_number, c);
				setTextViewValue("emergency_contact_address", R.id.tv_value_emergency_contact_address, c);
				
				setTextViewValue("notes", R.id.tv_value_notes, c);
				
				setTextViewValue("created", R.id.tv_value_created, c);
				setTextViewValue("last_updated", R.id.tv_value_last_updated, c);
		
			}
		} catch (Exception ex)
		{
			Toast.makeText(this, String.format("Error occurred trying to fetch tenant data for tenant_id %s with message %s", tenant_id,ex.getMessage()),  
			  Toast.LENGTH_LONG).show();
			Log.e("ViewTenantActivity", ex.getMessage() + ":" + ex.getStackTrace());
		}
	}

	/**
	 * Copies the column's text into the view; NULL columns are skipped, so the view keeps its
	 * existing text.
	 */
	private void setTextViewValue(String columnName,
			int textViewId, Cursor c) {
		if (!c.isNull(c.getColumnIndex(columnName))) {
			
			TextView tv = (TextView)  findViewById(textViewId);
			tv.setText(c.getString(c.getColumnIndex(columnName)));
		}
	}
	
	/**
	 * Passes only TENANT_ID on to the edit screen.
	 */
	public void editTenant(View view) {
		Intent intent = new Intent(this, EditTenantActivity.class);
		intent.putExtra("TENANT_ID", tenant_id);
		startActivity(intent);	
	}
		
	public void deleteTenant(View view) {
		AlertDialog alertDialog = AskOption();
		alertDialog.show();
	}
	
	/**
	 * ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to the
	 * user, so no call permission is involved.
	 */
	public void callContactNumber1(View view) {
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		callIntent.setData(Uri.parse("tel:" + contact_number_1));
		startActivity(callIntent);
	}
	
	public void callContactNumber2(View view) {
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		callIntent.setData(Uri.parse("tel:" + contact_number_2));
		startActivity(callIntent);
	}
	
	/**
	 * Builds the confirmation dialog without showing it; deleteTenant shows it.
	 */
	private AlertDialog AskOption()
    {
        AlertDialog deleteDialog =new AlertDialog.Builder(this)
        //set message, title, and icon
        .setTitle("Delete")
        .setMessage("Are you sure you want to delete?")
        .setIcon(R.drawable.delete)
        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
 
            public void onClick(DialogInterface dialog, int whichButton) {
            	
				ContentValues cv = new ContentValues();
				// Soft delete: is_active is set to 0 on this tenant's row only. The lease, its
				// payments and any other tenants are left unchanged.
				cv.put("is_active", 0);
				dbHelper.update("tenant", cv,
						"_id=?", new String[] { Long.toString(tenant_id) });
				
                dialog.dismiss();
            	Intent intent = new Intent(ViewTenantActivity.this, ListTenantActivity.class);
            	intent.putExtra("LEASE_ID", lease_id);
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
		// dbHelper was created in onCreate, so it exists by the time the activity is destroyed.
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
