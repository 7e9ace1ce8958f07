/*
 * Lists active leases in three sections, current, future and past. Each section comes from one
 * shared base query compared against SQLite's date('now'), optionally narrowed to the PROPERTY_ID
 * extra. Each section hides itself and its label when it is empty, and a no-leases label appears
 * when all three are empty. Tapping a row opens the lease view with that lease's id and the filter
 * property id; the add button opens the lease editor for the same property.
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

public class ListLeaseActivity extends SherlockActivity {
    private DatabaseHelper dbHelper = null;
    /**
     * 0 when no PROPERTY_ID extra was given, in which case leases of every property are listed.
     */
    private long property_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_lease);

        Intent intent = getIntent();
        // Shows any MESSAGE text passed by the caller as a toast.
        if (!TextUtils.isEmpty(intent.getStringExtra("MESSAGE"))) {
            Toast.makeText(this, intent.getStringExtra("MESSAGE"), Toast.LENGTH_LONG).show();
        }

        // Look up the AdView as a resource and load a request.
        AdView adView = (AdView) this.findViewById(R.id.adViewListLease);
        AdHelper.loadBannerAd(adView);

        // get the property id from the previous intent
        property_id = intent.getLongExtra("PROPERTY_ID", 0);

        dbHelper = new DatabaseHelper(this);

        // Each row's display text is the property name, two spaces, then the lease's start and end
        // dates in brackets.
        String sqlBase = "select  l._id, p.name || '  ' || '[' || l.start_date || ' - ' || l.end_date || ']' as lease_active_dates "
                + "from lease l, property p " + "where p._id=l.property_id and l.is_active = 1";
        if (property_id > 0) {
            sqlBase += " and l.property_id=" + property_id;
        }

        // fetch the list of current leases
        ListView listViewCurrentLeases = (ListView) findViewById(R.id.listCurrentLeases);
        TextView textViewCurrentLeases = (TextView) findViewById(R.id.lv_label_current_leases);
        // Both bounds are inclusive, so a lease ending today counts as current, not past.
        // date('now') gives today's date as YYYY-MM-DD in UTC.
        String sqlCurrentLeases = sqlBase + " and l.start_date <= date('now')" + " and l.end_date >= date('now')";
        int currentLeaseCount = loadLeases(listViewCurrentLeases, textViewCurrentLeases, sqlCurrentLeases);

        // fetch the list of future leases
        ListView listViewFutureLeases = (ListView) findViewById(R.id.listFutureLeases);
        TextView textViewFutureLeases = (TextView) findViewById(R.id.lv_label_future_leases);
        String sqlFutureLeases = sqlBase + " and l.start_date > date('now')";
        int futureLeaseCount = loadLeases(listViewFutureLeases, textViewFutureLeases, sqlFutureLeases);

        // fetch the list of past leases
        ListView listViewPastLeases = (ListView) findViewById(R.id.listPastLeases);
        TextView textViewPastLeases = (TextView) findViewById(R.id.lv_label_past_leases);
        String sqlPastLeases = sqlBase + " and l.end_date < date('now')";
        int pastLeaseCount = loadLeases(listViewPastLeases, textViewPastLeases, sqlPastLeases);

        // A property with only inactive leases also reaches this label, since the base query keeps
        // only rows with is_active = 1.
        if (currentLeaseCount == 0 && futureLeaseCount == 0 && pastLeaseCount == 0) {
            TextView noLeasesLabel = (TextView) findViewById(R.id.lv_label_no_leases);
            noLeasesLabel.setVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * Registers the click handler, runs the query and binds rows only when there are some. It
     * returns the row count so onCreate can decide whether to show the no-leases label.
     */
    private int loadLeases(ListView listView, TextView textView, String sql) {

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // go to the lease view activity
                Intent intent = new Intent(v.getContext(), ViewLeaseActivity.class);

                // send the lease and property ids to the lease view activity
                intent.putExtra("LEASE_ID", id);
                // The field is read at click time; it is 0 when the list is not filtered by
                // property.
                intent.putExtra("PROPERTY_ID", property_id);

                startActivity(intent);
            }
        });

        Cursor c = dbHelper.getCursor(sql);
        // Hands the cursor to the activity, which manages it through the activity lifecycle while
        // the adapter reads from it.
        this.startManagingCursor(c);

        // Prepare the simple cursor adapter to populate the list view from
        // cursor
        String[] fromColumns = new String[] { "lease_active_dates" };
        int[] toViews = new int[] { R.id.label };
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.rowlayout_lease, c, fromColumns, toViews);
        int leaseCount = c.getCount();

        // if no leases to display, hide the label and list view.
        if (c.getCount() == 0) {
            listView.setVisibility(android.view.View.GONE);
            textView.setVisibility(android.view.View.GONE);
        } else {
            listView.setAdapter(adapter);
        }
        return leaseCount;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        try {
            Intent intent = MenuHelper.GetMenuIntent(this, item.getItemId());
            this.startActivity(intent);
        } catch (Exception ex) {
            Log.e("MenuManager exception", ex.getMessage() + ex.getStackTrace());
            return false;
        }

        return true;
    }

    public void addLease(View view) {
        Intent intent = new Intent(ListLeaseActivity.this, EditLeaseActivity.class);
        // send the property id to the lease edit activity
        intent.putExtra("PROPERTY_ID", property_id);
        this.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the database connection opened in onCreate.
        dbHelper.closeConnection();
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
