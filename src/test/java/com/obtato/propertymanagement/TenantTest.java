/*
 * Covers the tenant screens. The list shows active tenants by full name. The form picks a property
 * and then one of that property's leases before both names. The view offers a dial button per
 * stored contact number and can delete the tenant. Where nothing can be picked, the form shows
 * buttons that open the property or lease editor instead. A last test captures standard output
 * while a tenant and a property are viewed and asserts that neither the stored social security
 * value nor the address line appears in it.
 */
package com.obtato.propertymanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class TenantTest extends UiTest {

	static Activity tenants() throws Exception {
		return row(home(), R.id.listEntities, 2);
	}

	@Test
	public void listShowsActiveTenantsByFullNameAndOpensOne() throws Exception {
		long property = insert("property", "name", "Oak St");
		long lease = insert("lease", "property_id", property, "start_date", "2026-01-01", "end_date", "2026-12-31");
		insert("tenant", "lease_id", lease, "first_name", "Ann", "last_name", "Lee");
		// Inactive, so only one tenant is listed.
		insert("tenant", "lease_id", lease, "first_name", "Bob", "last_name", "Ray", "is_active", 0);
		Activity list = tenants();
		assertEquals(1, rows(list, R.id.listTenants));
		assertEquals("Ann Lee", rowText(list, R.id.listTenants, 0));
		assertEquals("Ann", text(row(list, R.id.listTenants, 0), R.id.tv_value_first_name));
	}

	@Test
	public void emptyListShowsTheNoTenantsLabel() throws Exception {
		Activity list = tenants();
		assertTrue(shown(list, R.id.lv_label_no_tenants));
		assertFalse(shown(list, R.id.listTenants));
	}

	@Test
	public void addATenantPickingPropertyThenItsLease() throws Exception {
		long oak = insert("property", "name", "Oak St");
		long elm = insert("property", "name", "Elm St");
		insert("lease", "property_id", oak, "start_date", "2026-01-01", "end_date", "2026-12-31");
		insert("lease", "property_id", elm, "start_date", "2025-01-01", "end_date", "2025-12-31");
		insert("lease", "property_id", elm, "start_date", "2026-01-01", "end_date", "2026-12-31");
		Activity list = tenants();
		Activity edit = follow(list, "Add Tenant");
		// Position 1 gives a lease spinner of three entries and position 2 one of two, one more
		// than the leases of the two-lease and one-lease properties respectively, so the final
		// pick lands on the single-lease property inserted first.
		select(edit, R.id.spinner_property_tenant, 1);
		assertEquals(3, ((android.widget.Spinner) edit.findViewById(R.id.spinner_lease_tenant)).getCount());
		select(edit, R.id.spinner_property_tenant, 2);
		assertEquals(2, ((android.widget.Spinner) edit.findViewById(R.id.spinner_lease_tenant)).getCount());
		select(edit, R.id.spinner_lease_tenant, 1);
		type(edit, R.id.et_value_first_name, "Ann");
		type(edit, R.id.et_value_last_name, "Lee");
		type(edit, R.id.et_value_social_security_number, "012345678");
		Activity view = follow(edit, "Save");
		assertEquals("Saved", toast());
		assertEquals("Oak St  [2026-01-01 - 2026-12-31]", text(view, R.id.tv_value_tenant_property_lease));
		assertEquals("Lee", text(view, R.id.tv_value_last_name));
		assertEquals("012345678", text(view, R.id.tv_value_social_security_number));
	}

	@Test
	public void saveNeedsPropertyLeaseAndBothNames() throws Exception {
		long property = insert("property", "name", "Oak St");
		insert("lease", "property_id", property, "start_date", "2026-01-01", "end_date", "2026-12-31");
		Activity list = tenants();
		Activity edit = follow(list, "Add Tenant");
		// Validation runs property, lease, first name, then last name, each message appearing once
		// the earlier fields are filled.
		press(edit, "Save");
		assertEquals("Please pick a Property", toast());
		select(edit, R.id.spinner_property_tenant, 1);
		press(edit, "Save");
		assertEquals("Please pick a Lease", toast());
		select(edit, R.id.spinner_lease_tenant, 1);
		press(edit, "Save");
		assertEquals("First name cannot be empty", toast());
		type(edit, R.id.et_value_first_name, "Ann");
		press(edit, "Save");
		assertEquals("Last name cannot be empty", toast());
		assertEquals(0, active("tenant"));
	}

	@Test
	public void addButtonsShowWhenThereIsNothingToPick() throws Exception {
		Activity list = tenants();
		Activity edit = follow(list, "Add Tenant");
		assertTrue(shown(edit, R.id.btnEditTenantAddProperty));
		insert("property", "name", "Oak St");
		// The form is opened again after the insert, and the new property can then be selected at
		// index 1.
		edit = follow(list, "Add Tenant");
		select(edit, R.id.spinner_property_tenant, 1);
		assertTrue(shown(edit, R.id.btnEditTenantAddLease));
		tap(edit, R.id.btnEditTenantAddLease);
		assertEquals(EditLeaseActivity.class, next(edit).getClass());
	}

	@Test
	public void viewDialsEachStoredNumberAndDeleteReturnsToTheList() throws Exception {
		long property = insert("property", "name", "Oak St");
		long lease = insert("lease", "property_id", property, "start_date", "2026-01-01", "end_date", "2026-12-31");
		insert("tenant", "lease_id", lease, "first_name", "Ann", "last_name", "Lee", "contact_number_1", "5551234");
		insert("tenant", "lease_id", lease, "first_name", "Bob", "last_name", "Ray");
		Activity view = row(tenants(), R.id.listTenants, 0);
		assertEquals("Oak St  [2026-01-01 - 2026-12-31]", text(view, R.id.tv_value_tenant_property_lease));
		// Only the first contact number is stored, so the second call button stays hidden.
		assertFalse(shown(view, R.id.btnContactNumber2Call));
		tap(view, R.id.btnContactNumber1Call);
		Intent dial = shadowOf(view).getNextStartedActivity();
		// The tap starts the dialer intent with a tel: URI built from the stored number.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5551234", dial.getDataString());

		assertEquals("Ann", text(follow(view, "Edit"), R.id.et_value_first_name));
		press(view, "Delete");
		confirm();
		Activity list = next(view);
		assertEquals("Deleted", toast());
		assertEquals(1, rows(list, R.id.listTenants));
		// The remaining tenant is the second one inserted.
		assertEquals("Bob Ray", rowText(list, R.id.listTenants, 0));
	}

	@Test
	public void viewingATenantOrPropertyWritesNoRowToTheLog() throws Exception {
		long property = insert("property", "name", "Oak St", "address_line_1", "12 Oak Street");
		long lease = insert("lease", "property_id", property, "start_date", "2026-01-01", "end_date", "2026-12-31");
		insert("tenant", "lease_id", lease, "first_name", "Ann", "last_name", "Lee", "social_security", "987654321");
		// Standard output is swapped for a buffer so everything printed while viewing can be
		// searched; the finally block restores it even if an assertion fails, so later tests still
		// print normally.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log));
		try {
			// Reading the value from the view shows it was loaded, so its absence from the buffer
			// below means something.
			assertEquals("987654321", text(row(tenants(), R.id.listTenants, 0), R.id.tv_value_social_security_number));
			row(PropertyTest.properties(), R.id.listProperties, 0);
		} finally {
			System.setOut(out);
		}
		assertFalse(log.toString().contains("987654321"));
		assertFalse(log.toString().contains("12 Oak Street"));
	}
}
