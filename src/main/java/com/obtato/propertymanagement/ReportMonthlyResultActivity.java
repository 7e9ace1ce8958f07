/*
 * Builds and shows a per-month table for one property, from the START_MONTH date to the END_MONTH
 * date, showing cashflow, income or expense depending on REPORT_NAME. onCreate normalizes both
 * dates to "yyyy-MM-dd", lists every month in the range with monthsBetween, and turns each month
 * into a one-row select of the property's fixed monthly costs; these are unioned into a "dates"
 * table. Per-month sums of payments on active leases and of active maintenance are left-joined
 * onto that table, so months with no activity still appear. The chosen column, shaped as "MM-yyyy
 * [amount]", is bound into a list, or a no-results label shows when the query returns no rows.
 */
package com.obtato.propertymanagement;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;
import com.obtato.propertymanagement.helper.AdHelper;
import com.obtato.propertymanagement.helper.DatabaseHelper;
import com.obtato.propertymanagement.helper.MenuHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReportMonthlyResultActivity extends SherlockActivity {

	private DatabaseHelper dbHelper = null;
    long property_id;
    String start_date;
    String end_date;
    String report_name;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_monthly_result);
		setupActionBar();

		Intent intent = getIntent();
		// Falls back to 0 when the extra is missing.
		property_id = intent.getLongExtra("PROPERTY_ID", 0l);
		start_date = intent.getStringExtra("START_MONTH");
		end_date = intent.getStringExtra("END_MONTH");
		report_name = intent.getStringExtra("REPORT_NAME");

		AdView adView = (AdView)this.findViewById(R.id.adViewReportMonthlyResult);
		AdHelper.loadBannerAd(adView);
		
		String title = "Monthly Report Results";
		String note = "";
		 
		// Each report kind gets its own title and footnote; any other kind keeps the generic title
		// and an empty note.
		if (report_name.equalsIgnoreCase("cashflow")){
			title = "Monthly Cashflow Results";
			note = "*This report classifies any maintenance, along with the mortgage, insurance, tax and association dues associated with the property as expense. "
					+ "It classifies any payments received as income. Monthly Income - Monthly Expense = Monthly Cash Flow.";			
		}else if(report_name.equalsIgnoreCase("income")){
			title = "Monthly Revenue Results";
			note = "*This report classifies any payments received as income.";
		}else if(report_name.equalsIgnoreCase("expense")){
			title = "Monthly Expense Results";
			note = "*This report classifies any maintenance, along with the mortgage, insurance, tax and association dues associated with the property as expense.";
		}
		setTitle(title);			
		
		TextView textViewNote = (TextView)findViewById(R.id.lv_label_note);
		textViewNote.setText(note);
            
		String sqlUnion = "";
		Date startDate = null;
		Date endDate = null;
		try
		{
			 // Parsing and re-formatting yields zero-padded "yyyy-MM-dd" strings for the Datetime
			 // bounds below. If parsing fails the error is only logged and the Date values stay
			 // null.
			 SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			 startDate=dateFormat.parse(start_date);
			 start_date=dateFormat.format(startDate);
			 endDate=dateFormat.parse(end_date);
			 end_date=dateFormat.format(endDate);
		}
		catch(Exception ex)
		{
			Log.e("ReportMonthlyCashFlowResultActivity", ex.getMessage() + ":" + ex.getStackTrace());
		}
		// i marks the first month, so " union " is placed only between selects.
		int i = 0;
		List<String> monthsBetween = monthsBetween(startDate, endDate);
		for(String month : monthsBetween)
		{
			if (i > 0)
			{
				sqlUnion = sqlUnion + " union ";
			}
			// Each month becomes one row: its "MM-yyyy" label plus the property's fixed monthly
			// costs. The label uses the same format as strftime('%m-%Y') below, which is what lets
			// the income and expense joins match by month.
			sqlUnion = sqlUnion + " select '" + month + "' as monthyear, p.monthly_mortgage, p.monthly_insurance, p.monthly_property_tax, p.monthly_association_dues from property p where p._id=" + property_id;
			i++;			
		}
		
		ListView listView = (ListView) findViewById(R.id.listMonthlyCashFlowResults);
		dbHelper = new DatabaseHelper(this);
		// Every row gets _id 1 only because SimpleCursorAdapter requires an _id column. Expense is
		// maintenance cost plus the four fixed costs, with nulls read as 0, and cashflow is income
		// minus expense: income 1000, maintenance 200 and mortgage 500 give expense 700 and
		// cashflow 300, shown as "MM-yyyy  [300]". The date bounds cover the whole first and last
		// days.
		String sql = "select 1 as _id, monthyear  || '  [' || cashflow || ']' as monthyear_cashflow , monthyear  || '  [' || income || ']' as monthyear_income , monthyear  || '  [' || expense || ']' as monthyear_expense "+ 
						"  from ( " +
						" select dates.monthyear, ifnull(income.amount, 0) as income, (ifnull(expense.cost,0) + ifnull(dates.monthly_mortgage, 0) + ifnull(dates.monthly_insurance, 0) " +
						"	+ ifnull(dates.monthly_property_tax, 0) + ifnull(dates.monthly_association_dues, 0)) as expense, ifnull(income.amount, 0) - " +
						" (ifnull(expense.cost,0) + ifnull(dates.monthly_mortgage, 0) + ifnull(dates.monthly_insurance, 0) " +
						"	+ ifnull(dates.monthly_property_tax, 0) + ifnull(dates.monthly_association_dues, 0))" +
						" as cashflow" +
						" from ( "+ sqlUnion + " )dates " +
						" left outer join " +
						" (	SELECT strftime('%m-%Y', pi.date) as 'imonthyear', sum(pi.amount)  as amount  FROM property p, lease l, payment pi " +
						" where p._id=" + property_id + " and p._id = l.property_id and l._id=pi.lease_id and l.is_active=1 and pi.is_active=1 "+
						" and pi.date>=Datetime('" + start_date + " 00:00:00') and pi.date<=Datetime('" + end_date + " 23:59:59') group by strftime('%m-%Y', pi.date) order by pi.date asc )income " +
						" on (monthyear = income.imonthyear) left outer join " +
						"	( " +
						" 	SELECT strftime('%m-%Y', m.date) as 'emonthyear', sum(m.cost) as cost, p.monthly_mortgage, p.monthly_insurance, p.monthly_property_tax, p.monthly_association_dues " +
						"		from property p, maintenance m " +
						"		where p._id=" + property_id + 
						"		and m.property_id = p._id " +
						"		and m.is_active=1 " +
						"		and m.date >= Datetime('" + start_date + " 00:00:00') 	and m.date <=Datetime('" + end_date + " 23:59:59')" +
						"		group by strftime('%m-%Y', m.date) order by m.date asc " +
						"	)expense " +
						" on (monthyear = expense.emonthyear)" +
						" )";
		Cursor c = dbHelper.getCursor(sql);
		this.startManagingCursor(c);
		// Any month list that is not empty yields at least one row, since every month row from
		// "dates" survives the left joins.
		if (c.getCount() > 0)
		{
			String[] from = null;
			// The report kind chooses which of the three display columns fills the row label.
			if (report_name.equalsIgnoreCase("cashflow")){
				from = new String[] { "monthyear_cashflow"} ;
			}else if (report_name.equalsIgnoreCase("income")){
				from = new String[] { "monthyear_income"} ;
			}else if (report_name.equalsIgnoreCase("expense")){
				from = new String[] { "monthyear_expense"} ;
			}
			
			int[] to = { R.id.label };
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.rowlayout_report, c, from,
					to);
			listView.setAdapter(adapter);
		}
		else
		{
			// With no rows, the list is hidden and the no-results label is shown instead.
			listView.setVisibility(View.GONE);
			findViewById(R.id.lv_label_no_results).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Set up the {@link android.app.ActionBar} on API 11 and above.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		// getActionBar exists only from API 11, so older devices skip the Up arrow setup.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;
		try
		{
			// Any exception from building or starting the menu intent is logged and false is
			// returned.
			Intent intent = MenuHelper.GetMenuIntent(this, item.getItemId());
			startActivity(intent);
			success = true;
		}
		catch(Exception ex)
		{
			Log.e("MenuManager exception", ex.getMessage()+ex.getStackTrace());
		}
		return success;
	}
	
	@Override
	public void onDestroy() {
		// Close the database
		super.onDestroy();
		// dbHelper is assigned in onCreate, which always runs before onDestroy.
		dbHelper.closeConnection();
	}
	
	/**
	 * Moves to day 1 of d1's month, then adds one month at a time until that date passes d2, so
	 * the list includes d2's month. For d1 in month 1 and d2 on the last day of month 3 it returns
	 * "01-yyyy", "02-yyyy", "03-yyyy"; if d1's month starts after d2 the list is empty.
	 */
	public static List<String> monthsBetween(Date d1, Date d2) {
    List<String> ret = new ArrayList<String>();
    Calendar c = Calendar.getInstance();
    c.setTime(d1);
    c.set(Calendar.DAY_OF_MONTH, 1);
    while (!c.getTime().after(d2)) {
    	// getMonth is zero-based and getYear counts from 1900, so both are adjusted, and the month
    	// is padded to two digits to match strftime's %m.
    	String month = Integer.valueOf(c.getTime().getMonth() + 1).toString();
    	if (month.length() == 1)
    	{
    		month = "0" + month;
    	}
    	String year = Integer.valueOf(c.getTime().getYear() + 1900).toString();
        ret.add(month + "-" + year);
        c.add(Calendar.MONTH, 1);
    }
    return ret;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Start and stop are paired with onStop so analytics tracks when the activity is visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}  	
}
