/*
 * Shows one payment along with a label for its property and lease, and offers editing and a
 * confirmed soft delete. onCreate reads PAYMENT_ID, loads the banner ad, opens dbHelper, toasts
 * any MESSAGE extra and then runs loadPaymentData. That method joins payment, lease and property
 * and copies the non-NULL columns into the layout through setTextViewValue. The delete dialog
 * marks the payment inactive through the same dbHelper, which onDestroy closes.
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

public class ViewPaymentActivity extends SherlockActivity {

	private long payment_id;
	private DatabaseHelper dbHelper = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_view_payment);

		Intent intent = getIntent();
		// Defaults to 0 when PAYMENT_ID is absent.
		this.payment_id = intent.getLongExtra("PAYMENT_ID", 0);
		
		AdView adView = (AdView)this.findViewById(R.id.adViewViewPayment);
	    AdHelper.loadBannerAd(adView);

		dbHelper = new DatabaseHelper(this);

		if (!TextUtils.isEmpty(intent.getStringExtra("MESSAGE"))) {
			Toast.makeText(this, intent.getStringExtra("MESSAGE"),
					Toast.LENGTH_LONG).show();
		}

		loadPaymentData(this.payment_id);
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

	private void loadPaymentData(long payment_id) {
		try {
			// property_lease is the property name, two spaces, then the lease start and end in
			// brackets: property "Oak" with start S and end E gives "Oak  [S - E]". In SQLite, ||
			// yields NULL if any operand is NULL, so a missing date leaves the whole label at its
			// layout default. Because of the two joins, a payment with no matching lease or
			// property returns no row.
			String sql = "SELECT m.*,p.name || '  ' || '[' || l.start_date || ' - ' || l.end_date || ']' as property_lease FROM payment m, lease l, property p where m.lease_id=l._id and l.property_id = p._id and m._id= "
					+ Long.toString(payment_id);
			Cursor cursor = this.dbHelper.getCursor(sql);
			startManagingCursor(cursor);
			// Only an exact single row fills the views; zero rows leave them unchanged and show no
			// error.
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();

				this.setTextViewValue("property_lease", R.id.tv_value_payment_property_lease, cursor);
				this.setTextViewValue("date", R.id.tv_value_payment_date, cursor);
				this.setTextViewValue("amount", R.id.tv_value_payment_amount, cursor);
				this.setTextViewValue("notes", R.id.tv_value_notes, cursor);
				this.setTextViewValue("created", R.id.tv_value_created, cursor);
				this.setTextViewValue("last_updated" , R.id.tv_value_last_updated, cursor);

			}
		} catch (Exception ex) {
			// %d formats the long payment_id; the exception message may be null and then prints as
			// "null".
			Toast.makeText(
							this,
							String.format(
									"Error occurred trying to fetch payment data for payment_id %d with message %s",
									payment_id, ex.getMessage()),
							Toast.LENGTH_LONG).show();
			Log.e("ViewPaymentActivity", ex.getMessage() + ":" + ex.getStackTrace());
		}
	}

	/**
	 * Writes a column only when it is not NULL, so the layout keeps its default text for empty
	 * fields.
	 */
	private void setTextViewValue(String columnName, int textViewId,
			Cursor cursor) {
		if (!cursor.isNull(cursor.getColumnIndex(columnName))) {
			TextView tv = (TextView) this.findViewById(textViewId);
			tv.setText(cursor.getString(cursor.getColumnIndex(columnName)));
		}
	}
	
	/**
	 * Passes only PAYMENT_ID to the edit screen.
	 */
	public void editPayment(View view) {
		Intent intent = new Intent(this, EditPaymentActivity.class);
		intent.putExtra("PAYMENT_ID", this.payment_id);
		startActivity(intent);
	}

	/**
	 * Opens the confirmation for deleting this payment; nothing changes until Delete is pressed.
	 */
	public void deleteTenant(View view) {
		AlertDialog alertDialog = AskOption();
		alertDialog.show();
	}

	private AlertDialog AskOption() {
		AlertDialog deleteDialog = new AlertDialog.Builder(this)
				.setTitle("Delete")
				.setMessage("Are you sure you want to delete this payment?")
				.setIcon(R.drawable.delete)
				.setPositiveButton("Delete",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// Sets is_active to 0 on the single payment row matching _id; the
								// id is bound as a ? argument.
								ContentValues cv = new ContentValues();
								cv.put("is_active", 0);
								dbHelper.update(
										"payment", cv,
										"_id=?",
										new String[] { Long.toString(payment_id) });

								dialog.dismiss();

								// Opens the payment list with only the MESSAGE extra "Deleted" and
								// no LEASE_ID. This activity stays beneath it on the back stack.
								Intent intent = new Intent(
										ViewPaymentActivity.this,
										ListPaymentActivity.class);
								intent.putExtra("MESSAGE", "Deleted");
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
		// The helper is shared with the dialog's update, so it is closed only when the activity is
		// destroyed.
		dbHelper.closeConnection();
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Paired with activityStop in onStop so the tracker sees this screen only while it is
	    // started.
	    EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
}
