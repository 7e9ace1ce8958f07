/*
 * Exercises the lease screens. The list splits active leases into current, future and past
 * sections. The edit form validates input and saves through its date pickers. The view opens the
 * lease's own tenants and payments and can delete the lease. Records are inserted straight into
 * the database before the list opens, and insert's return value serves as the foreign key of child
 * rows.
 */
package com.obtato.propertymanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

public class LeaseTest extends UiTest {

	static Activity leases() throws Exception {
		return row(home(), R.id.listEntities, 1);
	}

	@Test
	public void listGroupsCurrentFutureAndPastLeases() throws Exception {
		long property = insert("property", "name", "Oak St");
		// The test expects the lease spanning day(-30) to day(30) in the current section, the one
		// starting at day(40) in the future section and the one ending at day(-40) in the past
		// section.
		insert("lease", "property_id", property, "start_date", day(-30), "end_date", day(30));
		insert("lease", "property_id", property, "start_date", day(40), "end_date", day(400));
		insert("lease", "property_id", property, "start_date", day(-400), "end_date", day(-40));
		// Same range as the past lease above but marked inactive, so the past section must still
		// show just one row.
		insert("lease", "property_id", property, "start_date", day(-400), "end_date", day(-40), "is_active", 0);
		Activity list = leases();
		assertEquals(1, rows(list, R.id.listCurrentLeases));
		assertEquals(1, rows(list, R.id.listFutureLeases));
		assertEquals(1, rows(list, R.id.listPastLeases));
		// A current row reads the property name, two spaces, then the start and end dates in
		// brackets joined by a dash.
		assertEquals("Oak St  [" + day(-30) + " - " + day(30) + "]", rowText(list, R.id.listCurrentLeases, 0));
		assertEquals(day(40), text(row(list, R.id.listFutureLeases, 0), R.id.tv_value_start_date));
	}

	@Test
	public void emptyListShowsOnlyTheNoLeasesLabel() throws Exception {
		Activity list = leases();
		assertTrue(shown(list, R.id.lv_label_no_leases));
		assertEquals(false, shown(list, R.id.lv_label_current_leases));
	}

	@Test
	public void addALeaseWithTheDatePickers() throws Exception {
		insert("property", "name", "Oak St");
		Activity list = leases();
		Activity edit = follow(list, "Add Lease");
		// Index 1 is the first real property: saving with the spinner untouched is rejected as no
		// property picked.
		select(edit, R.id.spinner_property_lease, 1);
		// The month argument is 1-based here, since the view later shows the same month number
		// back.
		pickDate(edit, R.id.btnStartDate, 2026, 3, 1);
		pickDate(edit, R.id.btnEndDate, 2027, 2, 28);
		type(edit, R.id.et_value_monthly_rent, "1200");
		type(edit, R.id.et_value_rent_due_day_of_the_month, "5");
		Activity view = follow(edit, "Save");
		assertEquals("Saved", toast());
		assertEquals("Oak St", text(view, R.id.tv_value_property_name));
		assertEquals("2026-03-01", text(view, R.id.tv_value_start_date));
		assertEquals("2027-02-28", text(view, R.id.tv_value_end_date));
		assertEquals("5", text(view, R.id.tv_value_rent_due_day_of_the_month));

		edit = follow(view, "Edit");
		assertEquals("2026-03-01", text(edit, R.id.btnStartDate));
		assertEquals("1200", text(edit, R.id.et_value_monthly_rent));
	}

	@Test
	public void saveNeedsAPropertyADueDayInRangeAndEndAfterStart() throws Exception {
		insert("property", "name", "Oak St");
		Activity list = leases();
		Activity edit = follow(list, "Add Lease");
		press(edit, "Save");
		assertEquals("Please pick a Property", toast());
		select(edit, R.id.spinner_property_lease, 1);
		// 31 is the first value out of range; 30 is then accepted, matching the 1 to 30 range in
		// the message.
		type(edit, R.id.et_value_rent_due_day_of_the_month, "31");
		press(edit, "Save");
		assertEquals("Rent Due Day should be between 1 and 30", toast());
		type(edit, R.id.et_value_rent_due_day_of_the_month, "30");
		pickDate(edit, R.id.btnStartDate, 2026, 3, 2);
		pickDate(edit, R.id.btnEndDate, 2026, 3, 1);
		press(edit, "Save");
		assertEquals("Lease End Date cannot be before Start Date", toast());
		assertEquals(0, active("lease"));
	}

	@Test
	public void withNoPropertyTheAddPropertyButtonShows() throws Exception {
		Activity list = leases();
		Activity edit = follow(list, "Add Lease");
		assertTrue(shown(edit, R.id.btnEditLeaseAddProperty));
		tap(edit, R.id.btnEditLeaseAddProperty);
		assertEquals(EditPropertyActivity.class, next(edit).getClass());
	}

	@Test
	public void viewOpensTenantsAndPaymentsAndDeleteCascades() throws Exception {
		long property = insert("property", "name", "Oak St");
		long lease = insert("lease", "property_id", property, "start_date", day(-30), "end_date", day(30));
		long other = insert("lease", "property_id", property, "start_date", day(-400), "end_date", day(-40));
		insert("tenant", "lease_id", lease, "first_name", "Ann", "last_name", "Lee");
		insert("tenant", "lease_id", other, "first_name", "Bob", "last_name", "Ray");
		insert("payment", "lease_id", lease, "date", "2026-02-01", "amount", 1000);
		insert("payment", "lease_id", other, "date", "2025-02-01", "amount", 900);
		Activity view = row(leases(), R.id.listCurrentLeases, 0);

		Activity tenants = follow(view, "Tenants");
		assertEquals(1, rows(tenants, R.id.listTenants));
		assertEquals("Ann Lee", rowText(tenants, R.id.listTenants, 0));
		Activity payments = follow(view, "Payments");
		assertEquals(1, rows(payments, R.id.listPayments));
		assertEquals("2026-02-01 (1000.0)", rowText(payments, R.id.listPayments, 0));

		press(view, "Delete");
		confirm();
		Activity list = next(view);
		assertEquals("Deleted", toast());
		assertEquals(0, rows(list, R.id.listCurrentLeases));
		// The other lease survives in the past section, and the one active tenant and one active
		// payment left both belong to it.
		assertEquals(1, rows(list, R.id.listPastLeases));
		assertEquals(1, active("tenant"));
		assertEquals(1, active("payment"));
	}
}
