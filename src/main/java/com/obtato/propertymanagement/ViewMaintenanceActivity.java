/*
 * Displays one maintenance record with its property's name, and offers editing and a confirmed
 * soft delete. onCreate reads MAINTENANCE_ID and PROPERTY_ID from the intent, loads the banner ad,
 * opens the single dbHelper, toasts any MESSAGE extra and then loads the record. The layout and
 * the helper must therefore exist before loadMaintenanceData runs. The row feeds two
 * setTextViewValue overloads: one copies a column when it is not NULL, the other writes a fixed
 * string. The same dbHelper serves both the query and the delete update and is closed in
 * onDestroy.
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

public class ViewMaintenanceActivity extends SherlockActivity {

	/**
	 * Defaults to 0 when MAINTENANCE_ID is absent from the intent.
	 */
	private long maintenance_id;
	/**
	 * Used only to return to the maintenance list of the same property after a delete;
	 * editMaintenance does not pass it on.
	 */
	private long property_id;
	private DatabaseHelper dbHelper = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_maintenance);

		Intent intent = getIntent();
		this.maintenance_id = intent.getLongExtra("MAINTENANCE_ID", 0);
		this.property_id = intent.getLongExtra("PROPERTY_ID", 0);
		
		AdView adView = (AdView)this.findViewById(R.id.adViewViewMaintenance);
	    AdHelper.loadBannerAd(adView);
	    
		dbHelper = new DatabaseHelper(this);

		// A null or empty MESSAGE extra shows no toast.
		if (!TextUtils.isEmpty(intent.getStringExtra("MESSAGE"))) {
			Toast.makeText(this, intent.getStringExtra("MESSAGE"),
					Toast.LENGTH_LONG).show();
		}

		loadMaintenanceData(this.maintenance_id);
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
			Intent intent = MenuHelper.GetMenuIntent(this, item.getItemId());
			startActivity(intent);
			return true;

		} catch (Exception ex) {
			Log.e("MenuManager exception", ex.getMessage() + ex.getStackTrace());
			return false;
		}
	}

	private void loadMaintenanceData(long maintenance_id) {
		try {
			// Joins the property so that its name can be shown. A record whose property_id matches
			// no property row returns no row.
			String sql = "SELECT m.*,p.name as property_name FROM maintenance m, property p where m.property_id=p._id and m._id= "
					+ Long.toString(maintenance_id);
			Cursor cursor = this.dbHelper.getCursor(sql);
			startManagingCursor(cursor);
			// Anything other than exactly one row leaves every view at its layout default.
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();

				this.setTextViewValue("property_name", R.id.tv_value_maintenance_property_name, cursor);
				this.setTextViewValue("date", R.id.tv_value_date, cursor);
				this.setTextViewValue("type", R.id.tv_value_type, cursor);
				this.setTextViewValue("cost", R.id.tv_value_cost, cursor);
				
				// performed_by_tenant is shown as text: 0 gives "false", and any other value, such
				// as 1 or 2, gives "true". It goes through the value overload, so it is written
				// without a NULL check.
				if (cursor.getInt(cursor.getColumnIndex("performed_by_tenant")) == 0) {
					this.setTextViewValue(R.id.tv_value_performed_by_tenant, "false");
				} else {
					this.setTextViewValue(R.id.tv_value_performed_by_tenant, "true");
				}
				
				this.setTextViewValue("notes", R.id.tv_value_notes, cursor);
				this.setTextViewValue("created", R.id.tv_value_created, cursor);
				this.setTextViewValue("last_updated" , R.id.tv_value_last_updated, cursor);

			}
		} catch (Exception ex) {
			// Reports the failing id and the exception message; the screen stays open with
			// whatever was filled before the error.
			Toast.makeText(
							this,
							String.format(
									"Error occurred trying to fetch maintenance data for maintenance_id %d with message %s",
									maintenance_id, ex.getMessage()),
							Toast.LENGTH_LONG).show();
			Log.e("ViewMaintenanceActivity", ex.getMessage() + ":" + ex.getStackTrace());
		}
	}

	/**
	 * Skips NULL columns, so only columns that hold a value overwrite the layout text.
	 */
	private void setTextViewValue(String columnName, int textViewId,
			Cursor cursor) {
		if (!cursor.isNull(cursor.getColumnIndex(columnName))) {
			TextView tv = (TextView) this.findViewById(textViewId);
			tv.setText(cursor.getString(cursor.getColumnIndex(columnName)));
		}
	}

	/**
	 * Writes the given string directly, with no cursor or NULL check.
	 */
	private void setTextViewValue(int textViewId, String value) {
		TextView tv = (TextView) this.findViewById(textViewId);
		tv.setText(value);
	}

	
	/**
	 * Passes only MAINTENANCE_ID to the edit screen.
	 */
	public void editMaintenance(View view) {
		Intent intent = new Intent(this, EditMaintenanceActivity.class);
		intent.putExtra("MAINTENANCE_ID", this.maintenance_id);
		startActivity(intent);
	}

	public void deleteMaintenance(View view) {
		AlertDialog alertDialog = AskOption();
		alertDialog.show();
	}

	private AlertDialog AskOption() {
		AlertDialog deleteDialog = new AlertDialog.Builder(this)
				.setTitle("Delete")
				.setMessage("Are you sure you want to delete?")
				.setIcon(R.drawable.delete)
				.setPositiveButton("Delete",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// Marks only this maintenance row, by _id, as is_active 0; no
								// other table is touched.
								ContentValues cv = new ContentValues();
								cv.put("is_active", 0);
								dbHelper.update(
										"maintenance",
										cv, "_id=?",
										new String[] { Long.toString(maintenance_id) });

								dialog.dismiss();

								// Returns to the maintenance list of the same property with
								// MESSAGE "Deleted". This activity is not finished, so it remains
								// on the back stack.
								Intent intent = new Intent(
										ViewMaintenanceActivity.this,
										ListMaintenanceActivity.class);
								intent.putExtra("MESSAGE", "Deleted");
								intent.putExtra("PROPERTY_ID",
										property_id);
								startActivity(intent);

							}

						})

				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}

						}).create();
		return deleteDialog;

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the helper after super.onDestroy; the dialog's update also depends on it, so it
		// is only closed here.
		dbHelper.closeConnection();
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Paired with activityStop in onStop for the analytics session of this screen.
	    EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
}
