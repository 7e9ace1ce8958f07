/*
 * Draws the home screen: a fixed list of six entity names, each with an icon, which open the
 * matching list screens. The items array feeds MainAdapter, which picks each icon by row position.
 * The click listener picks the target activity by the row id. Both switches therefore depend on
 * the same ordering of items. onCreate also stores the application package name in a static field
 * for other code to read.
 */
package com.obtato.propertymanagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;
import com.obtato.propertymanagement.helper.AdHelper;
import com.obtato.propertymanagement.helper.MenuHelper;

public class MainActivity extends SherlockActivity {

	
	/**
	 * Static and filled in by onCreate, so it holds a value only after this activity has been
	 * created at least once.
	 */
	public static String PACKAGE_NAME;
	
	/**
	 * The order is significant. Index 0 to 5 drive both the icon switch in getView and the
	 * navigation switch in the click listener, so a new entry needs a case in each.
	 */
	String[] items={"Properties","Leases","Tenants","Payments Received (Rent, late fee etc.)","Maintenance (Expense)","Reports"};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		PACKAGE_NAME = getApplicationContext().getPackageName();

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		AdView adView = (AdView)this.findViewById(R.id.adViewMain);
		AdHelper.loadBannerAd(adView);
		
		
		final ListView list = (ListView)this.findViewById(R.id.listEntities);
		list.setOnItemClickListener(
				new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> a, View v, int position, long id) {

						Intent intent = null;
						// Row ids follow the order of items
						switch ((int) id) {
						
						case 0:
							intent = new Intent(v.getContext(), ListPropertyActivity.class );
							break;
						case 1:
							intent = new Intent(v.getContext(), ListLeaseActivity.class );
							break;
						case 2:
							intent = new Intent(v.getContext(), ListTenantActivity.class );
							break;
						case 3:
							intent = new Intent(v.getContext(), ListPaymentActivity.class );
							break;
						case 4:
							intent = new Intent(v.getContext(), ListMaintenanceActivity.class );
							break;
						case 5:
							intent = new Intent(v.getContext(), ListReportActivity.class );
							break;
						}
						// An id outside 0 to 5 matches no case and leaves intent null, so the tap
						// does nothing.
						if (intent!= null)
						{
							startActivity(intent);
						}
						
					}
				}
				);
		
		MainAdapter adapter = new MainAdapter(this);
		list.setAdapter(adapter);
	}
	
	  /**
	   * An inner class, so it can read the outer activity's items array.
	   */
	  public class MainAdapter extends ArrayAdapter<String> {
	    
		  Context context=null;
		  
	    MainAdapter(Context context) {
	      // super receives MainActivity.this as its context. The constructor parameter is kept
	      // only for the toast in getView.
	      super(MainActivity.this, R.layout.rowlayout_main, R.id.label_main, items);
	      
	      this.context=context;

	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	      // The base ArrayAdapter inflates or reuses rowlayout_main and fills label_main from
	      // items; this method then adds the icon.
	      View row = super.getView(position, convertView, parent);
	      ImageView icon=(ImageView)row.findViewById(R.id.icon_main);
	      TextView label=(TextView)row.findViewById(R.id.label_main);
	      
	      
	      // Icons are chosen by position, in the same order as items.
	      switch (position) {
	        case 0:
	        	icon.setImageResource(R.drawable.icon_property);
	      	break;
	        case 1:
	        	icon.setImageResource(R.drawable.icon_lease);
	      	break;
	        case 2:
	        	icon.setImageResource(R.drawable.icon_tenant);
	      	break;
	        case 3:
	        	icon.setImageResource(R.drawable.icon_payment);
	      	break;
	        case 4:
	        	icon.setImageResource(R.drawable.icon_maintenance);
	      	break;
	        case 5:
	        	icon.setImageResource(R.drawable.icon_report);
	      	break;
	      	// Reached only for positions above 5, that is, if items gains an entry without a
	      	// matching case here.
	      	default :
	      		Toast.makeText(context, "Unknown item found", Toast.LENGTH_SHORT).show();
	      		break;
		      
	      }
	     
	      label.setText(items[position]);
	      
	      return(row);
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
		    // MenuHelper maps the item id to an Intent. Any exception from that or from
		    // startActivity is logged, and false is returned.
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
	
	@Override
	  public void onStart() {
	    super.onStart();
	    // Starts analytics tracking, paired with activityStop in onStop.
	    EasyTracker.getInstance(this).activityStart(this);
	  }

	  @Override
	  public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	  }
}
