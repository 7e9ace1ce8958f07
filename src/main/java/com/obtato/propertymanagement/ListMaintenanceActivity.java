/*
 * Shows the active maintenance records, limited to one property when one is given, and sends taps
 * on to the view, add and menu screens. onCreate reads the intent extras and builds a raw SQL
 * string for DatabaseHelper. It then binds the returned cursor to the list, or shows an
 * empty-state label when no rows come back. The property id read there is also used by the row
 * click listener and addMaintenance, so both pass it on. The helper opened in onCreate is closed
 * in onDestroy.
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

public class ListMaintenanceActivity  extends SherlockActivity {

	/**
	 * Stays 0 when no PROPERTY_ID extra arrives, and 0 means records for every property are
	 * listed.
	 */
	private long property_id;
	
	DatabaseHelper dbHelper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_maintenance);
		Intent intent = getIntent();
		
		// A MESSAGE extra is shown once as a long toast; a missing or empty string is skipped.
		if (!TextUtils.isEmpty(intent.getStringExtra("MESSAGE")))
		{
			Toast.makeText(this, intent.getStringExtra("MESSAGE"), Toast.LENGTH_LONG).show();
		}
		
		AdView adView = (AdView)this.findViewById(R.id.adViewListMaintenance);
		AdHelper.loadBannerAd(adView);
		
		property_id = intent.getLongExtra("PROPERTY_ID", 0);
		
		final ListView list = (ListView)this.findViewById(R.id.listMaintenance);
		list.setOnItemClickListener(
				new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> a, View v, int position, long id) {

						Intent intent = new Intent(v.getContext(), ViewMaintenanceActivity.class);
				
						// SimpleCursorAdapter reports each row's _id column as its item id, so
						// this is the maintenance record's key.
						intent.putExtra("MAINTENANCE_ID", id);
						intent.putExtra("PROPERTY_ID", property_id);
						startActivity(intent);
						
						
					}
				}
				);
		
		dbHelper = new DatabaseHelper(this);
		
		// Each label is type, then cost in parentheses: type "Roof" with cost 250 becomes "Roof
		// (250)". In SQLite, || with a NULL operand gives NULL, so a missing type or cost leaves
		// the label empty.
		String sql = "select m._id, m.type || ' (' || m.cost || ')' as type_cost from maintenance m where m.is_active = 1";
		// Restrict to one property when an id was passed in
		if (property_id > 0)
		{
			sql = sql + " and m.property_id =" + property_id;
		}
		
		// Appended after the optional filter because ORDER BY must follow every WHERE condition;
		// the newest dates come first.
		sql = sql + " order by m.date desc";
		
	    Cursor cursor = dbHelper.getCursor(sql);
		
	    // Hands the cursor to the activity, which deactivates it on stop, requeries it on restart
	    // and closes it on destroy.
	    startManagingCursor(cursor);
	    
	    // With zero rows no adapter is set; the list is hidden and the "no maintenance" label
	    // takes its place.
	    if (cursor.getCount() > 0)
	    {
		    @SuppressWarnings("deprecation")
		    SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.rowlayout_maintenance, cursor,
		    		
		    		                                             new String[] {"type_cost"},
		    		                                             new int[] {R.id.label}
		            );
	    	
	    	list.setAdapter(adapter);
	    }
	    else
	    {
	    	list.setVisibility(View.GONE);
	    	final TextView txtNoMaintenance=(TextView)this.findViewById(R.id.lv_label_no_maintenance);
	    	txtNoMaintenance.setVisibility(View.VISIBLE);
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
		    // MenuHelper turns the menu item id into an Intent. Any exception while building or
		    // starting it is logged, and the method returns false.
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
	 * The single View parameter gives this the signature Android requires for an onClick handler
	 * named in a layout. The new record is tied to the current property id.
	 */
	public void addMaintenance(View view)
	{
		Intent intent = new Intent(this, EditMaintenanceActivity.class );
		intent.putExtra("PROPERTY_ID", property_id);
		startActivity(intent);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Closes the connection opened in onCreate, after the superclass has finished its
		// teardown.
		dbHelper.closeConnection();
		
	}

	@Override
    public void onStart() {
            super.onStart();
            // Starts the analytics session for this screen; onStop ends it, so the two calls stay
            // paired.
            EasyTracker.getInstance(this).activityStart(this);
    }
    
    @Override
    public void onStop() {
            super.onStop();
            EasyTracker.getInstance(this).activityStop(this);
    }
}
