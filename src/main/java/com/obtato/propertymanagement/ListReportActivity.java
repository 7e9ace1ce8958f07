/*
 * Shows three report titles in a list, with a banner ad above it. A tapped row opens
 * ReportMonthlyActivity and passes that row's key from reportNames as the REPORT_NAME extra. The
 * row position ties the two arrays together: ArrayAdapter shows items in array order, and the
 * click handler indexes reportNames with the same position. The options menu hands navigation to
 * MenuHelper, and onStart and onStop mark the activity's visible time for EasyTracker analytics.
 */
package com.obtato.propertymanagement;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;
import com.obtato.propertymanagement.helper.AdHelper;
import com.obtato.propertymanagement.helper.MenuHelper;

/**
 * Lists the monthly reports; a row opens ReportMonthlyActivity for the report at its position.
 */
public class ListReportActivity extends SherlockActivity {

	/**
	 * Each title stands at the same position as the REPORT_NAME that ReportMonthlyActivity reads.
	 */
	String[] items={"Monthly Cashflow Report","Monthly Revenue Report","Monthly Expense Report"};
	/**
	 * Must keep the same length and order as items: position 1 sends the key income for the
	 * Revenue title, and a row with no key here would throw ArrayIndexOutOfBoundsException in the
	 * click handler.
	 */
	String[] reportNames={"cashflow","income","expense"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_report);
		AdView adView = (AdView)this.findViewById(R.id.adViewListReport);
		AdHelper.loadBannerAd(adView);

		final ListView list = (ListView)this.findViewById(R.id.listReports);
		list.setOnItemClickListener(
				new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> a, View v, int position, long id) {
						Intent intent = new Intent(v.getContext(), ReportMonthlyActivity.class);
						intent.putExtra("REPORT_NAME", reportNames[position]);
						startActivity(intent);
					}
				}
				);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.rowlayout_report, R.id.label, items));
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
		    // Any exception from looking up the menu intent or starting it is logged and makes the
		    // method return false; a successful start returns true.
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
	    EasyTracker.getInstance(this).activityStart(this);
	  }

	  @Override
	  public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	  }
}
