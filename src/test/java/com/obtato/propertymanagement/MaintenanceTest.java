/*
 * Covers the maintenance screens. The list shows only active records, newest date first, each row
 * as type and cost in parentheses. The form saves a record with a picked date and a
 * performed-by-tenant checkbox. Deleting from the view returns to a list holding the remaining
 * record. Validation checks property first and then cost, and nothing is saved when either is
 * missing.
 */
package com.obtato.propertymanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

import org.junit.Test;

public class MaintenanceTest extends UiTest {

	static Activity maintenance() throws Exception {
		return row(home(), R.id.listEntities, 4);
	}

	@Test
	public void listShowsActiveRecordsNewestFirstAndOpensOne() throws Exception {
		long property = insert("property", "name", "Oak St");
		insert("maintenance", "property_id", property, "date", "2026-01-05", "type", "Roof", "cost", 300);
		insert("maintenance", "property_id", property, "date", "2026-02-05", "type", "Paint", "cost", 120);
		// Inactive, so it is left out even though its date is the newest.
		insert("maintenance", "property_id", property, "date", "2026-03-05", "type", "Door", "cost", 80, "is_active", 0);
		Activity list = maintenance();
		assertEquals(2, rows(list, R.id.listMaintenance));
		// Row 0 is the second-inserted record because the list sorts by date descending; the cost
		// prints as a double, so 120 shows as 120.0.
		assertEquals("Paint (120.0)", rowText(list, R.id.listMaintenance, 0));
		assertEquals("Roof", text(row(list, R.id.listMaintenance, 1), R.id.tv_value_type));
	}

	@Test
	public void addARecordAndViewIt() throws Exception {
		insert("property", "name", "Oak St");
		Activity list = maintenance();
		assertTrue(shown(list, R.id.lv_label_no_maintenance));
		Activity edit = follow(list, "Add Maintenance");
		select(edit, R.id.spinner_property_maintenance, 1);
		pickDate(edit, R.id.btnMaintenanceDate, 2026, 5, 9);
		type(edit, R.id.et_value_type, "Plumbing");
		type(edit, R.id.et_value_cost, "150");
		((CheckBox) edit.findViewById(R.id.cb_value_performed_by_tenant)).setChecked(true);
		type(edit, R.id.et_value_notes, "Kitchen sink");
		Activity view = follow(edit, "Save");
		assertEquals("Saved", toast());
		assertEquals("Oak St", text(view, R.id.tv_value_maintenance_property_name));
		assertEquals("2026-05-09", text(view, R.id.tv_value_date));
		assertEquals("Plumbing", text(view, R.id.tv_value_type));
		assertEquals("150", text(view, R.id.tv_value_cost));
		// The view prints the checkbox state as the text true.
		assertEquals("true", text(view, R.id.tv_value_performed_by_tenant));
		assertEquals("Kitchen sink", text(view, R.id.tv_value_notes));
		// The created and last-updated values are never typed into the form, yet must be non-empty
		// after saving.
		assertFalse(text(view, R.id.tv_value_created).isEmpty());
		assertFalse(text(view, R.id.tv_value_last_updated).isEmpty());

		edit = follow(view, "Edit");
		assertEquals("2026-05-09", text(edit, R.id.btnMaintenanceDate));
		assertEquals("150", text(edit, R.id.et_value_cost));
		assertTrue(((CheckBox) edit.findViewById(R.id.cb_value_performed_by_tenant)).isChecked());
	}

	@Test
	public void saveNeedsAPropertyAndACost() throws Exception {
		insert("property", "name", "Oak St");
		Activity list = maintenance();
		Activity edit = follow(list, "Add Maintenance");
		press(edit, "Save");
		assertEquals("Please pick a Property", toast());
		select(edit, R.id.spinner_property_maintenance, 1);
		// With a property picked, cost is the next check, and the save is still refused.
		press(edit, "Save");
		assertEquals("Cost cannot be empty", toast());
		assertEquals(0, active("maintenance"));
	}

	@Test
	public void deleteReturnsToTheListWithTheOtherRecord() throws Exception {
		long property = insert("property", "name", "Oak St");
		insert("maintenance", "property_id", property, "date", "2026-01-05", "type", "Roof", "cost", 300);
		insert("maintenance", "property_id", property, "date", "2026-02-05", "type", "Paint", "cost", 120);
		Activity view = row(maintenance(), R.id.listMaintenance, 0);
		press(view, "Delete");
		confirm();
		Activity list = next(view);
		assertEquals("Deleted", toast());
		assertEquals(1, rows(list, R.id.listMaintenance));
		// Deleting row 0 removed the newer record, leaving the older one.
		assertEquals("Roof (300.0)", rowText(list, R.id.listMaintenance, 0));
	}
}
