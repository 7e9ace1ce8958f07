/*
 * Builds a form for creating or editing a tenant, backed by a local database. onCreate reads the
 * TENANT_ID and LEASE_ID extras and fills the property spinner, then either loads an existing
 * tenant or preselects the given lease. The property and lease spinners are chained: choosing a
 * property rebuilds the lease spinner from that property's active leases, and each list starts
 * with a pick row whose id is 0. Preselection must run in this order: select the property, load
 * its leases, then select the lease. Saving checks the picks and names, inserts or updates the
 * tenant row, then opens the tenant view.
 */
package com.obtato.propertymanagement;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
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

import java.text.SimpleDateFormat;
import java.util.Date;

public class EditTenantActivity extends SherlockActivity implements AdapterView.OnItemSelectedListener {

    private DatabaseHelper dbHelper = null;
    /**
     * Id of the tenant being edited, or 0 for a new tenant; after the first insert it holds the
     * new row id.
     */
    private long tenant_id;
    /**
     * Lease id from the caller, or 0 when none was given; it is used only to preselect the lease
     * spinner and to forward on save, and it is never read back from the spinner.
     */
    private long lease_id;
    /**
     * Labels for the extra spinner rows with id 0, which validateEditTexts treats as nothing
     * picked.
     */
    private final String spinnerPickProperty = "Pick a Property";
    private final String spinnerPickLease = "Pick a Lease";
    /**
     * Makes onItemSelected skip the property spinner's first selection callback when a tenant or
     * lease is being preselected. Without it, the lease list already loaded and selected in
     * onCreate would be rebuilt and reset to its pick row.
     */
    boolean inInitializationMode = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_tenant);
        Intent intent = getIntent();

        // A missing extra defaults to 0, which every check below treats as no tenant or no lease.
        tenant_id = intent.getLongExtra("TENANT_ID", 0);
        lease_id = intent.getLongExtra("LEASE_ID", 0);
        AdView adView = (AdView) this.findViewById(R.id.adViewEditTenant);
        AdHelper.loadBannerAd(adView);

        dbHelper = new DatabaseHelper(this);
        // This must run first, because both preselection paths look up items in the property
        // spinner's adapter.
        loadSpinnerPropertyData();
        if (tenant_id > 0) {
            loadTenantData(tenant_id);
        } else if (lease_id > 0) {
            // populate property and lease spinners
            setSpinners();
        }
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

    private void setSpinners() {
        // Preselects both spinners from the lease_id extra when no tenant is given. If the lease
        // does not exist the count is 0, and both spinners keep their first row.
        String sql = "select property_id from lease l where l._id = "+lease_id;
        Cursor c = dbHelper.getCursor(sql);
        this.startManagingCursor(c);
        if (c.getCount() == 1) {
            c.moveToFirst();
            setSpinnerValue(R.id.spinner_property_tenant, "property_id", c);
            int property_id = c.getInt(c.getColumnIndex("property_id"));
            // This is the only place the lease adapter is built on this path, so the lease
            // selection on the next line has items to scan.
            loadSpinnerLeaseData(property_id);
            setSpinnerValue(R.id.spinner_lease_tenant, (int) lease_id);
        }
    }

    /**
     * Fills the property spinner with active properties sorted by name, adds a pick row first only
     * for a new tenant, and registers this activity for the spinner's selection events.
     */
    public void loadSpinnerPropertyData() {
        Cursor c = dbHelper.getCursor("property", new String[] { "_id", "name" }, "is_active=?", new String[] { Integer.valueOf(1).toString() }, "name",
                null, null, null);
        this.startManagingCursor(c);
        // MatrixCursor and MergeCursor put the pick row above the query rows, using the same _id
        // and name columns that the adapter binds.
        MatrixCursor extras = new MatrixCursor(new String[] { "_id", "name" });
        // add the pick row only when no tenant is being edited
        if (tenant_id <= 0) {
            extras.addRow(new String[] { "0", spinnerPickProperty });
        }
        Cursor[] cursors = { extras, c };
        Cursor extendedCursor = new MergeCursor(cursors);

        Spinner spinnerProperties = (Spinner) findViewById(R.id.spinner_property_tenant);
        spinnerProperties.setOnItemSelectedListener(this);
        // Example: a new tenant with no active properties gives 1 row, the pick row alone, which
        // shows the add-property button. Editing a tenant when there are no active properties
        // gives 0 rows, and no adapter is set.
        int itemCount = extendedCursor.getCount();

        if (itemCount > 0) {
            String[] from = { "name" };
            int[] to = { android.R.id.text1 };
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, extendedCursor, from, to);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerProperties.setAdapter(adapter);
            // if only the pick row exists (no properties), show the add property button
            if (itemCount == 1 && tenant_id <= 0) {
                Button btnEditTenantAddProperty = (Button) findViewById(R.id.btnEditTenantAddProperty);
                btnEditTenantAddProperty.setVisibility(android.view.View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        // When neither id was supplied the flag is never cleared, but the else branch still runs
        // on every selection. The id is the selected row's _id, so the pick row passes 0.
        if (inInitializationMode && (tenant_id > 0 || lease_id > 0)) {
            inInitializationMode = false;
        } else {
            // need int type conversion for sql query
            loadSpinnerLeaseData((int) id);
        }
    }

    /**
     * Rebuilds the lease spinner for one property from its active leases, each labelled with its
     * bracketed start and end dates and placed after a pick row with id 0. Because the pick row is
     * always added, itemCount is at least 1.
     */
    public void loadSpinnerLeaseData(int property_id) {
        String sql = "select l._id, '['  || l.start_date || ' - ' || l.end_date || ']' as name from lease l where l.property_id = "
                + property_id + " and l.is_active = 1";
        Cursor c = dbHelper.getCursor(sql);
        this.startManagingCursor(c);
        MatrixCursor extras = new MatrixCursor(new String[] { "_id", "name" });
        extras.addRow(new String[] { "0", spinnerPickLease });
        Cursor[] cursors = { extras, c };
        Cursor extendedCursor = new MergeCursor(cursors);

        Spinner spinnerLeases = (Spinner) findViewById(R.id.spinner_lease_tenant);
        int itemCount = extendedCursor.getCount();

        if (itemCount > 0) {
            String[] from = { "name" };
            int[] to = { android.R.id.text1 };
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, extendedCursor, from, to);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerLeases.setAdapter(adapter);
            // if only the pick row exists (no leases), show the add lease button
            Button btnEditTenantAddLease = (Button) findViewById(R.id.btnEditTenantAddLease);
            // Example: a new tenant choosing a real property with no active leases gives itemCount
            // 1 and a nonzero property_id, so the add-lease button shows. Choosing the pick row
            // (property_id 0), or a property that has leases, hides the button.
            if (itemCount == 1 && tenant_id <= 0 && property_id != 0) {
                btnEditTenantAddLease.setVisibility(android.view.View.VISIBLE);
            } else {
                btnEditTenantAddLease.setVisibility(android.view.View.GONE);
            }
        }

    }

    private void loadTenantData(long tenant_id) {
        try {
            // Joins the tenant to its lease to get the property id. A tenant whose lease row is
            // missing joins to no rows, so the form stays blank. Any exception is shown in a toast
            // and logged, and the activity keeps running.
            String sql = "select t.*, l.property_id from tenant t, lease l where t.lease_id = l._id and t._id = " + tenant_id;
            Cursor c = dbHelper.getCursor(sql);
            this.startManagingCursor(c);

            // prepare the spinner values and other values
            if (c.getCount() == 1) {
                c.moveToFirst();
                // Same order as setSpinners: the lease adapter must be built for this property
                // before the tenant's lease_id can be matched in it.
                setSpinnerValue(R.id.spinner_property_tenant, "property_id", c);
                int property_id = c.getInt(c.getColumnIndex("property_id"));
                loadSpinnerLeaseData(property_id);
                setSpinnerValue(R.id.spinner_lease_tenant, "lease_id", c);

                setEditTextValue(R.id.et_value_first_name, "first_name", c);
                setEditTextValue(R.id.et_value_middle_name, "middle_name", c);
                setEditTextValue(R.id.et_value_last_name, "last_name", c);
                setEditTextValue(R.id.et_value_social_security_number, "social_security", c);
                setEditTextValue(R.id.et_value_credit_score, "credit_score", c);
                setEditTextValue(R.id.et_value_monthly_income, "monthly_income", c);
                setEditTextValue(R.id.et_value_contact_number_1, "contact_number_1", c);
                setEditTextValue(R.id.et_value_contact_number_1_type, "contact_number_1_type", c);
                setEditTextValue(R.id.et_value_contact_number_2, "contact_number_2", c);
                setEditTextValue(R.id.et_value_contact_number_2_type, "contact_number_2_type", c);
                setEditTextValue(R.id.et_value_email, "email", c);
                setEditTextValue(R.id.et_value_employer_name, "employer_name", c);
                setEditTextValue(R.id.et_value_employer_contact_number, "employer_contact_number", c);
                setEditTextValue(R.id.et_value_employer_address, "employer_contact_address", c);
                setEditTextValue(R.id.et_value_emergency_contact_name, "emergency_contact_name", c);
                setEditTextValue(R.id.et_value_emergency_contact_number, "emergency_contact_number", c);
                setEditTextValue(R.id.et_value_emergency_contact_address, "emergency_contact_address", c);
                setEditTextValue(R.id.et_value_notes, "notes", c);

            }
        } catch (Exception ex) {
            Toast.makeText(this, String.format("Error occurred trying to fetch tenant data for tenant_id %s with message %s", tenant_id,
                    ex.getMessage()), Toast.LENGTH_LONG).show();

            Log.e("EditTenantActivity", ex.getMessage() + ":" + ex.getStackTrace());
        }
    }

    private void setEditTextValue(int textViewId, String columnName, Cursor c) {
        // set the edit text from the cursor column, if it is not null
        if (!c.isNull(c.getColumnIndex(columnName))) {
            EditText et = (EditText) findViewById(textViewId);
            // The value is read with getString, so numeric columns such as credit_score are shown
            // as text.
            et.setText(c.getString(c.getColumnIndex(columnName)));
        }
    }

    private void setSpinnerValue(int spinnerId, String columnName, Cursor c) {
        // select the spinner item matching the cursor column, if it is not null
        if (!c.isNull(c.getColumnIndex(columnName))) {
            int columnValue = c.getInt(c.getColumnIndex(columnName));
            setSpinnerValue(spinnerId, columnValue);
        }

    }

    /**
     * Scans every adapter item and selects the first position whose row _id equals spinnerValue.
     * If nothing matches, the current selection stays as it is; both ids are compared as int.
     */
    private void setSpinnerValue(int spinnerId, int spinnerValue) {
        Spinner s = ((Spinner) findViewById(spinnerId));
        SimpleCursorAdapter adapter = ((SimpleCursorAdapter) s.getAdapter());
        for (int i = 0; i < adapter.getCount(); i++) {
            int spinnerItemId = (int) adapter.getItemId(i);
            if (spinnerItemId == spinnerValue) {
                s.setSelection(i);
                break;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Opens the property editor with no extras.
     */
    public void addProperty(View view) {
        Intent intent = new Intent(EditTenantActivity.this, EditPropertyActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the lease editor without passing the selected property.
     */
    public void addLease(View view) {
        Intent intent = new Intent(EditTenantActivity.this, EditLeaseActivity.class);
        startActivity(intent);
    }

    public void saveTenant(View view) {
        try {

            if (validateEditTexts()) {
                ContentValues cv = getValues();

                // Updates the existing row, or inserts a new one. The insert's returned id
                // replaces tenant_id, so a later save from this same screen updates that row
                // instead of inserting again.
                if (tenant_id > 0) {
                    dbHelper.update("tenant", cv, "_id=?", new String[] { Long.toString(tenant_id) });
                } else {
                    tenant_id = dbHelper.insert("tenant", "_id", cv);
                }

                // go to the tenant view activity
                Intent intent = new Intent(EditTenantActivity.this, ViewTenantActivity.class);

                // LEASE_ID here is the id this activity was started with; the lease picked in the
                // spinner is the one stored in the row.
                intent.putExtra("TENANT_ID", tenant_id);
                intent.putExtra("LEASE_ID", lease_id);
                intent.putExtra("MESSAGE", "Saved");
                startActivity(intent);
            }
        } catch (Exception ex) {
            // Failures from building the values or writing to the database end here as a toast and
            // a log entry, and no navigation happens.
            Toast.makeText(this, String.format("Error occurred trying to save tenant data for tenant_id %s with message %s", tenant_id, ex.getMessage()),
                    Toast.LENGTH_LONG).show();
            Log.e("EditTenantActivity", ex.getMessage() + ":" + ex.getStackTrace());
        }
    }

    /**
     * Checks the property pick, the lease pick, the first name and the last name, in that order,
     * and reports only the first failure. A selected id of 0 means the pick row; a name made only
     * of spaces passes, since TextUtils.isEmpty checks only the length.
     */
    private boolean validateEditTexts() {
        Spinner spinner = (Spinner) findViewById(R.id.spinner_property_tenant);
        if (spinner.getSelectedItemId() == 0) {
            Toast.makeText(this, "Please pick a Property", Toast.LENGTH_LONG).show();
            return false;
        }
        spinner = (Spinner) findViewById(R.id.spinner_lease_tenant);
        if (spinner.getSelectedItemId() == 0) {
            Toast.makeText(this, "Please pick a Lease", Toast.LENGTH_LONG).show();
            return false;
        }

        TextView textView = (TextView) findViewById(R.id.et_value_first_name);
        String v = ((textView).getText().toString());
        if (TextUtils.isEmpty(v)) {
            Toast.makeText(this, "First name cannot be empty", Toast.LENGTH_LONG).show();
            return false;
        }
        textView = (TextView) findViewById(R.id.et_value_last_name);
        v = ((textView).getText().toString());
        if (TextUtils.isEmpty(v)) {
            Toast.makeText(this, "Last name cannot be empty", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    private ContentValues getValues() {
        ContentValues cv = new ContentValues();

        Spinner spinner = (Spinner) findViewById(R.id.spinner_lease_tenant);
        // The lease spinner's selected row _id is stored as the tenant's lease_id. Empty text
        // fields are stored as empty strings, not as null.
        cv.put("lease_id", (int) spinner.getSelectedItemId());
        cv.put("first_name", (((TextView) findViewById(R.id.et_value_first_name)).getText().toString()));
        cv.put("middle_name", (((TextView) findViewById(R.id.et_value_middle_name)).getText().toString()));
        cv.put("last_name", (((TextView) findViewById(R.id.et_value_last_name)).getText().toString()));
        cv.put("social_security", (((TextView) findViewById(R.id.et_value_social_security_number)).getText().toString()));
        cv.put("credit_score", (((TextView) findViewById(R.id.et_value_credit_score)).getText().toString()));
        cv.put("monthly_income", (((TextView) findViewById(R.id.et_value_monthly_income)).getText().toString()));
        cv.put("contact_number_1", (((TextView) findViewById(R.id.et_value_contact_number_1)).getText().toString()));
        cv.put("contact_number_1_type", (((TextView) findViewById(R.id.et_value_contact_number_1_type)).getText().toString()));
        cv.put("contact_number_2", (((TextView) findViewById(R.id.et_value_contact_number_2)).getText().toString()));
        cv.put("contact_number_2_type", (((TextView) findViewById(R.id.et_value_contact_number_2_type)).getText().toString()));
        cv.put("email", (((TextView) findViewById(R.id.et_value_email)).getText().toString()));
        cv.put("employer_name", (((TextView) findViewById(R.id.et_value_employer_name)).getText().toString()));
        cv.put("employer_contact_number", (((TextView) findViewById(R.id.et_value_employer_contact_number)).getText().toString()));
        cv.put("employer_contact_address", (((TextView) findViewById(R.id.et_value_employer_address)).getText().toString()));
        cv.put("emergency_contact_name", (((TextView) findViewById(R.id.et_value_emergency_contact_name)).getText().toString()));
        cv.put("emergency_contact_number", (((TextView) findViewById(R.id.et_value_emergency_contact_number)).getText().toString()));
        cv.put("emergency_contact_address", (((TextView) findViewById(R.id.et_value_emergency_contact_address)).getText().toString()));
        cv.put("notes", (((TextView) findViewById(R.id.et_value_notes)).getText().toString()));

        // The timestamp uses the device's default time zone. One Date feeds both created and
        // last_updated, so a new row gets identical values.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        java.util.Date dateNow = new Date();
        cv.put("last_updated", dateFormat.format(dateNow));

        // Only inserts set is_active and created, so an update keeps the stored values of both.
        if (tenant_id == 0) {
            cv.put("is_active", 1);
            cv.put("created", dateFormat.format(dateNow));
        }
        return cv;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The spinner loads share this one helper, so its connection is closed here.
        dbHelper.closeConnection();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop, so analytics records each visible period of this
        // screen.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
