/*
 * Shows active tenants, limited to one lease when one is passed in, and forwards taps to the
 * tenant view, add and menu screens. onCreate stores LEASE_ID in a field that the click listener
 * and addTenant both pass on. It then runs a raw query through DatabaseHelper. The cursor is bound
 * to the list, or an empty-state label is shown when it has no rows. The helper's connection lives
 * from onCreate to onDestroy.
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

public class ListTenantActivity  extends SherlockActivity {

	/**
	 * 0 when no LEASE_ID extra is given, and 0 means tenants on every lease are listed.
	 */
	private long lease_id;
    private DatabaseHelper dbHelper = null;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_tenant);
		Intent intent = getIntent();
		
		// A non-empty MESSAGE extra is shown once as a long toast.
		if (!TextUtils.isEmpty(intent.getStringExtra("MESSAGE")))
		{
			Toast.makeText(this, intent.getStringExtra("MESSAGE"), Toast.LENGTH_LONG).show();
		}
		
		lease_id=intent.getLongExtra("LEASE_ID", 0);
		
		AdView adView = (AdView)this.findViewById(R.id.adViewListTenant);
		AdHelper.loadBannerAd(adView);
		
		final ListView list = (ListView)this.findViewById(R.id.listTenants);
		list.setOnItemClickListener(
				new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> a, View v, int position, long id) {

						Intent intent = new Intent(v.getContext(), ViewTenantActivity.class);
				
						// id is the tenant row's _id, reported as the item id by
						// SimpleCursorAdapter.
						intent.putExtra("TENANT_ID", id);
						intent.putExtra("LEASE_ID", lease_id);
						startActivity(intent);
						
					}
				}
				);
		
		dbHelper = new DatabaseHelper(this);
		
		// Builds the display name as first name, a space, then last name: "F" and "L" give "F L".
		// A NULL in either column makes the name NULL under SQLite's || rules.
		String sql = "select  t._id, t.first_name || ' ' || t.last_name  as name from tenant t where t.is_active = 1";
		// Restrict to one lease when an id was passed in
		if (lease_id > 0)
		{
		// Added only for a positive lease id; for id 4 the condition reads " and t.lease_id= 4".
		sql = sql + " and t.lease_id= " + lease_id;
		}
		
	    // The query has no ORDER BY, so rows come back in whatever order SQLite produces.
	    Cursor cursor = dbHelper.getCursor(sql);

	    // The activity deactivates, requeries and finally closes this cursor along with its own
	    // lifecycle.
	    startManagingCursor(cursor);
	    
	    // With zero tenants no adapter is bound; the "no tenants" label replaces the hidden list.
	    if (cursor.getCount() > 0)
	    {
		    @SuppressWarnings("deprecation")
		    SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.rowlayout_tenant, cursor,
		    		
		    		                                             new String[] {"name"},
		    		                                             new int[] {R.id.label}
		            );
	    	
	    	list.setAdapter(adapter);
	    }
	    else
	    {
	    	list.setVisibility(View.GONE);
	    	final TextView txtNoTenants=(TextView)this.findViewById(R.id.lv_label_no_tenants);
	    	txtNoTenants.setVisibility(View.VISIBLE);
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
		    // MenuHelper resolves the Intent for the chosen item. Any exception is logged, and
		    // false is returned so the item counts as unhandled.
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
	 * Layout onClick handlers need this public void method(View) signature; the new tenant is tied
	 * to the current lease id.
	 */
	public void addTenant(View view)
	{
		Intent intent = new Intent(this, EditTenantActivity.class );
		intent.putExtra("LEASE_ID", lease_id);
		startActivity(intent);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Closes the connection opened in onCreate.
		dbHelper.closeConnection();
		
	}
	
	@Override
	  public void onStart() {
	    super.onStart();
	    // Analytics session start for this screen, ended by activityStop in onStop.
	    EasyTracker.getInstance(this).activityStart(this);
	  }

	  @Override
	  public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	  }
}
