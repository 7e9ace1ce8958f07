/*
 * Lists every active property by name and opens a property's details when its row is tapped.
 * Unlike the other list screens, it takes no filter id. It queries the property table through
 * DatabaseHelper's table-and-columns getCursor overload rather than raw SQL. The cursor feeds a
 * SimpleCursorAdapter, or an empty-state label when no rows are found. The helper created in
 * onCreate is closed in onDestroy.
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

public class ListPropertyActivity extends SherlockActivity {

	/**
	 * Assigned in onCreate and released in onDestroy.
	 */
	private DatabaseHelper dbHelper = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_property);
		Intent intent = getIntent();
		
		// Shows an incoming MESSAGE extra as a long toast when it is neither null nor empty.
		if (!TextUtils.isEmpty(intent.getStringExtra("MESSAGE")))
		{
			Toast.makeText(this, intent.getStringExtra("MESSAGE"), Toast.LENGTH_LONG).show();
		}
		
		AdView adView = (AdView)this.findViewById(R.id.adViewListProperty);
		AdHelper.loadBannerAd(adView);
		
		final ListView list = (ListView)this.findViewById(R.id.listProperties);
		list.setOnItemClickListener(
				new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> a, View v, int position, long id) {

						Intent intent = new Intent(v.getContext(), ViewPropertyActivity.class);
				
						// Passes the tapped row's _id, which SimpleCursorAdapter supplies as the
						// item id, as the property key.
						intent.putExtra("PROPERTY_ID", id);
						startActivity(intent);
						
						
					}
				}
				);
		
		dbHelper = new DatabaseHelper(this);
	    
	    // Active properties, ordered by name
	    Cursor cursor = dbHelper.getCursor("property",
	    		new String[] {"_id","name"}, "is_active=?", new String[] {Integer.valueOf(1).toString()},
	    		                              "name", null, null, null);
	    
	    // The activity takes over deactivating, requerying and closing this cursor as it stops,
	    // restarts and is destroyed.
	    startManagingCursor(cursor);
	    
	    // When no active property exists, the list is hidden and the "no properties" label is
	    // shown in its place.
	    if (cursor.getCount() > 0)
	    {
		    // Binds the name column to the label view of each row.
		    @SuppressWarnings("deprecation")
		    SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.rowlayout_list_property, cursor,
		    		
		    		                                             new String[] {"name"},
		    		                                             new int[] {R.id.label}
		            );
	    	
	    	list.setAdapter(adapter);
	    }
	    else
	    {
	    	list.setVisibility(View.GONE);
	    	final TextView txtNoProperty=(TextView)this.findViewById(R.id.lv_label_no_properties);
	    	txtNoProperty.setVisibility(View.VISIBLE);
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
		    // MenuHelper maps the menu item id to an Intent. An exception from that or from
		    // startActivity is logged, and false tells the framework the item was not handled.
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
	 * Opens the edit screen with no extras. The View parameter gives it the signature needed for a
	 * layout onClick handler.
	 */
	public void addProperty(View view)
	{
		Intent intent = new Intent(this, EditPropertyActivity.class );
		startActivity(intent);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Releases the connection opened in onCreate.
		dbHelper.closeConnection();
		
	}
	
	@Override
	  public void onStart() {
	    super.onStart();
	    // Starts analytics tracking for this screen, paired with activityStop in onStop.
	    EasyTracker.getInstance(this).activityStart(this);
	  }

	  @Override
	  public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	  }
}
