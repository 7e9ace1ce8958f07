/*
 * Covers the payment screens, where each payment is tied to a lease created by the lease() helper.
 * The list shows active payments newest first as date and amount. The form picks a property and
 * then one of its leases before the date and amount. The view shows the property with the lease's
 * date range. Deletion must land on ListPaymentActivity with only the other payment left.
 */
package com.obtato.propertymanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Spinner;

import org.junit.Test;

public class PaymentTest extends UiTest {

	static Activity payments() throws Exception {
		return row(home(), R.id.listEntities, 3);
	}

	/**
	 * Creates one property with one lease and returns the lease id that payment rows point at.
	 */
	static long lease() throws Exception {
		long property = insert("property", "name", "Oak St");
		return insert("lease", "property_id", property, "start_date", "2026-01-01", "end_date", "2026-12-31");
	}

	@Test
	public void listShowsActivePaymentsNewestFirstAndOpensOne() throws Exception {
		long lease = lease();
		insert("payment", "lease_id", lease, "date", "2026-01-05", "amount", 1000);
		insert("payment", "lease_id", lease, "date", "2026-02-05", "amount", 1100);
		// Inactive, so the list holds two rows although three payments exist.
		insert("payment", "lease_id", lease, "date", "2026-03-05", "amount", 1200, "is_active", 0);
		Activity list = payments();
		assertEquals(2, rows(list, R.id.listPayments));
		assertEquals("2026-02-05 (1100.0)", rowText(list, R.id.listPayments, 0));
		Activity view = row(list, R.id.listPayments, 1);
		assertEquals("Oak St  [2026-01-01 - 2026-12-31]", text(view, R.id.tv_value_payment_property_lease));
		assertEquals("2026-01-05", text(view, R.id.tv_value_payment_date));
	}

	@Test
	public void addAPaymentThenEditLoadsItBack() throws Exception {
		lease();
		Activity list = payments();
		assertTrue(shown(list, R.id.lv_label_no_payments));
		Activity edit = follow(list, "Add Payment");
		select(edit, R.id.spinner_property_payment, 1);
		select(edit, R.id.spinner_lease_payment, 1);
		pickDate(edit, R.id.btnPaymentDate, 2026, 4, 3);
		type(edit, R.id.et_value_payment_amount, "1250");
		type(edit, R.id.et_value_notes, "April rent");
		Activity view = follow(edit, "Save");
		assertEquals("Saved", toast());
		assertEquals("Oak St  [2026-01-01 - 2026-12-31]", text(view, R.id.tv_value_payment_property_lease));
		assertEquals("2026-04-03", text(view, R.id.tv_value_payment_date));
		assertEquals("1250", text(view, R.id.tv_value_payment_amount));

		edit = follow(view, "Edit");
		// The lease spinner's entry carries only the bracketed date range, without the property
		// name that the view shows.
		assertEquals("[2026-01-01 - 2026-12-31]", selectedName(edit, R.id.spinner_lease_payment));
		assertEquals("2026-04-03", text(edit, R.id.btnPaymentDate));
		assertEquals("1250", text(edit, R.id.et_value_payment_amount));
		assertEquals("April rent", text(edit, R.id.et_value_notes));
	}

	static String selectedName(Activity a, int spinnerId) {
		// The spinner is backed by a cursor, so its selected item is that cursor positioned on the
		// chosen row, and the label comes from its name column.
		android.database.Cursor c = (android.database.Cursor) ((Spinner) a.findViewById(spinnerId)).getSelectedItem();
		return c.getString(c.getColumnIndex("name"));
	}

	@Test
	public void saveNeedsPropertyLeaseAndAmount() throws Exception {
		lease();
		Activity list = payments();
		Activity edit = follow(list, "Add Payment");
		press(edit, "Save");
		assertEquals("Please pick a Property", toast());
		select(edit, R.id.spinner_property_payment, 1);
		press(edit, "Save");
		// Validation goes property, then lease, then amount; each message appears only once the
		// earlier field is set.
		assertEquals("Please pick a Lease", toast());
		select(edit, R.id.spinner_lease_payment, 1);
		press(edit, "Save");
		assertEquals("Payment amount cannot be empty", toast());
		assertEquals(0, active("payment"));
	}

	@Test
	public void deleteOpensThePaymentsListWithTheOtherPayment() throws Exception {
		long lease = lease();
		insert("payment", "lease_id", lease, "date", "2026-01-05", "amount", 1000);
		insert("payment", "lease_id", lease, "date", "2026-02-05", "amount", 1100);
		Activity view = row(payments(), R.id.listPayments, 0);
		press(view, "Delete");
		confirm();
		Activity list = next(view);
		// Delete must return to the payments list itself rather than to another screen.
		assertEquals(ListPaymentActivity.class, list.getClass());
		assertEquals("Deleted", toast());
		assertEquals(1, rows(list, R.id.listPayments));
		assertEquals("2026-01-05 (1000.0)", rowText(list, R.id.listPayments, 0));
	}
}
