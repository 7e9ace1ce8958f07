/*
 * Lists active payments, limited to one lease when a lease id is passed in, and opens detail, add
 * and menu screens from it. onCreate shows any incoming message, then reads LEASE_ID into a field
 * that the click listener and addPayment both pass on. It appends optional filter and ordering
 * clauses to a raw query and binds the resulting cursor to the list. A placeholder label replaces
 * the list when nothing matches. The DatabaseHelper created in onCreate is closed in onDestroy.
 */
package com.obtato.propertymanagement;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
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

public class ListPaymentActivity  extends SherlockActivity {

	/**
	 * Stays 0 when the caller sends no LEASE_ID, and 0 means payments for every lease are shown.
	 */
	private long lease_id;
	
	DatabaseHelper dbHelper = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_payment);
		Intent intent = getIntent();
		
		if (!TextUtils.isEmpty(intent.getStringExtra("MESSAGE")))
		{
			Toast.makeText(this, intent.getStringExtra("MESSAGE"), Toast.LENGTH_LONG).show();
		}
		
		AdView adView = (AdView)this.findViewById(R.id.adViewListPayment);
		AdHelper.loadBannerAd(adView);
		
		lease_id = intent.getLongExtra("LEASE_ID", 0);
		
		final ListView list = (ListView)this.findViewById(R.id.listPayments);
		list.setOnItemClickListener(
				new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> a, View v, int position, long id) {

						Intent intent = new Intent(v.getContext(), ViewPaymentActivity.class);
				
						// id comes from the cursor's _id column through SimpleCursorAdapter, so it
						// is the payment's key.
						intent.putExtra("PAYMENT_ID", id);
						intent.putExtra("LEASE_ID", lease_id);
						startActivity(intent);
						
						
					}
				}
				);
		
		dbHelper = new DatabaseHelper(this);
		
		// The label joins date and amount, so a date value d with amount 900 shows "d (900)". A
		// NULL in either column makes the whole label NULL under SQLite's || rules.
		String sql = "select p._id, p.date || ' (' || p.amount || ')' as formatted_date_amount from payment p where p.is_active = 1";
		// Restrict to one lease when an id was passed in
		if (lease_id > 0)
		{
			// Only positive ids add this condition; for lease_id 12 the clause reads " and
			// p.lease_id=12".
			sql = sql + " and p.lease_id=" + lease_id;
		}
		
		// Must come last, after any WHERE conditions; rows sort on the date column in descending
		// order.
		sql = sql + " order by p.date desc";
		
	    Cursor cursor = dbHelper.getCursor(sql);
		
	    // From here the activity owns the cursor's deactivate, requery and close across its
	    // lifecycle.
	    startManagingCursor(cursor);
	    
	    // An empty result hides the list and reveals the "no payments" text instead of binding an
	    // adapter.
	    if (cursor.getCount() > 0)
	    {
		    @SuppressWarnings("deprecation")
		    SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.rowlayout_payment, cursor,
		    		
		    		                                             new String[] {"formatted_date_amount"},
		    		                                             new int[] {R.id.label}
		            );
	    	
	    	list.setAdapter(adapter);
	    }
	    else
	    {
	    	list.setVisibility(View.GONE);
	    	final TextView txtNoPayments=(TextView)this.findViewById(R.id.lv_label_no_payments);
	    	txtNoPayments.setVisibility(View.VISIBLE);
	    }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	            getSupportMenuInflater().inflate(R.menu.menu, menu);
	            return true;
	        }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem itemSelected) {
	    boolean result=true;
	    
	    
	    try
	    {
		    // MenuHelper chooses the target screen from the item id. Failures are logged and
		    // reported as unhandled by returning false.
		    Intent intent = MenuHelper.GetMenuIntent(this, itemSelected.getItemId());
		                                      
		    startActivity(intent);                     
	    }
	    catch(Exception e)
	    {
	    	Log.e("MenuManager exception", e.getMessage()+ e.getStackTrace());
	    	result=false;
	    }
	    return result;
	        }
	
	/**
	 * Its View parameter lets a layout onClick attribute call it; the new payment is tied to the
	 * current lease id.
	 */
	public void addPayment(View view)
	{
		Intent intent = new Intent(this, EditPaymentActivity.class );
		intent.putExtra("LEASE_ID", lease_id);
		startActivity(intent);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		dbHelper.closeConnection();
		
	}
	
	@Override
	  public void onStart() {
	    super.onStart();
	    // Analytics activity start, matched by activityStop in onStop.
	    EasyTracker.getInstance(this).activityStart(this);
	  }

	  @Override
	  public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	  }
}
