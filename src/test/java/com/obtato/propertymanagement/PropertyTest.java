/*
 * Covers the property screens. The list shows active properties sorted by name. The form requires
 * a name and a state and edits the same record in place. The view opens the property's leases and
 * maintenance. Deleting a property is expected to deactivate its leases, their tenants and
 * payments, and its maintenance, while another property's records stay active.
 */
package com.obtato.propertymanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

public class PropertyTest extends UiTest {

	static Activity properties() throws Exception {
		return row(home(), R.id.listEntities, 0);
	}

	@Test
	public void listShowsActivePropertiesByNameAndOpensOne() throws Exception {
		insert("property", "name", "Pine St");
		insert("property", "name", "Ash St");
		insert("property", "name", "Birch St", "is_active", 0);
		Activity list = properties();
		assertEquals(2, rows(list, R.id.listProperties));
		// Sorted by name, so the property inserted second comes first, and the inactive one is not
		// listed.
		assertEquals("Ash St", rowText(list, R.id.listProperties, 0));
		assertFalse(shown(list, R.id.lv_label_no_properties));
		assertEquals("Ash St", text(row(list, R.id.listProperties, 0), R.id.tv_value_name));
	}

	@Test
	public void addThenEditAProperty() throws Exception {
		Activity list = properties();
		assertTrue(shown(list, R.id.lv_label_no_properties));
		Activity edit = follow(list, "Add Property");
		type(edit, R.id.et_value_name, "Oak St");
		type(edit, R.id.et_value_monthly_mortgage, "900");
		// A zipcode with a leading zero must come back exactly as typed.
		type(edit, R.id.et_value_zipcode, "02134");
		// The test expects this spinner index to show Texas both in the view and when the edit
		// form reloads.
		select(edit, R.id.spinner_state, 43);
		Activity view = follow(edit, "Save");
		assertEquals("Saved", toast());
		assertEquals("Oak St", text(view, R.id.tv_value_name));
		assertEquals("Texas", text(view, R.id.tv_value_state));
		assertEquals("900", text(view, R.id.tv_value_monthly_mortgage));
		assertEquals("02134", text(view, R.id.tv_value_zipcode));

		edit = follow(view, "Edit");
		assertEquals("Texas", ((android.widget.Spinner) edit.findViewById(R.id.spinner_state)).getSelectedItem());
		type(edit, R.id.et_value_name, "Elm St");
		assertEquals("Elm St", text(follow(edit, "Save"), R.id.tv_value_name));
		// Renaming updated the existing record rather than adding one, so the list still has a
		// single row.
		assertEquals(1, rows(properties(), R.id.listProperties));
	}

	@Test
	public void saveNeedsANameAndAState() throws Exception {
		Activity list = properties();
		Activity edit = follow(list, "Add Property");
		press(edit, "Save");
		assertEquals("Name cannot be empty", toast());
		type(edit, R.id.et_value_name, "Oak St");
		press(edit, "Save");
		assertEquals("Please select a State", toast());
		assertEquals(0, active("property"));
	}

	@Test
	public void viewOpensItsListsAndDeleteCascades() throws Exception {
		long property = insert("property", "name", "Oak St");
		long other = insert("property", "name", "Elm St");
		long lease = insert("lease", "property_id", property, "start_date", "2026-01-01", "end_date", "2026-12-31");
		insert("lease", "property_id", other, "start_date", "2026-01-01", "end_date", "2026-12-31");
		insert("tenant", "lease_id", lease, "first_name", "Ann", "last_name", "Lee");
		insert("payment", "lease_id", lease, "date", "2026-02-01", "amount", 1000);
		insert("maintenance", "property_id", property, "date", "2026-02-01", "type", "Roof", "cost", 50);
		insert("maintenance", "property_id", other, "date", "2026-02-01", "cost", 70);
		// With names sorted, row 1 is the property that owns the lease, tenant, payment and one
		// maintenance record.
		Activity view = row(properties(), R.id.listProperties, 1);

		Activity leases = follow(view, "Leases");
		// The lease's dates are fixed, so whether it counts as current or past depends on the day
		// the test runs; summing both sections keeps the check stable.
		assertEquals(1, rows(leases, R.id.listCurrentLeases) + rows(leases, R.id.listPastLeases));
		Activity maintenance = follow(view, "Maintenance");
		assertEquals("Roof (50.0)", rowText(maintenance, R.id.listMaintenance, 0));
		assertEquals(1, rows(maintenance, R.id.listMaintenance));

		press(view, "Delete");
		confirm();
		Activity list = next(view);
		assertEquals("Deleted", toast());
		assertEquals(1, rows(list, R.id.listProperties));
		// Only the other property's lease and maintenance record remain active after the delete.
		assertEquals(1, active("lease"));
		assertEquals(0, active("tenant") + active("payment"));
		assertEquals(1, active("maintenance"));
	}
}
