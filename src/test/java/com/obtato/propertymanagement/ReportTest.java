/*
 * Checks the report screens reached from the sixth home row. Each of the three reports totals a
 * range of months from the seeded data. The form refuses an end month before the start month, and
 * with no property it hides its inputs. The month list helper monthsBetween is also tested
 * directly.
 */
package com.obtato.propertymanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

public class ReportTest extends UiTest {

	static Activity reports() throws Exception {
		return row(home(), R.id.listEntities, 5);
	}

	/** Opens a report's form and submits it for January to March 2026. */
	static Activity results(Activity reports, int position) throws Exception {
		Activity form = row(reports, R.id.listReports, position);
		pickDate(form, R.id.btnStartMonth, 2026, 1, 1);
		pickDate(form, R.id.btnEndMonth, 2026, 3, 1);
		tap(form, R.id.btnSubmit);
		return next(form);
	}

	static String month(Activity results, int position) {
		return rowText(results, R.id.listMonthlyCashFlowResults, position);
	}

	@Test
	public void eachReportTotalsItsMonths() throws Exception {
		// Fixed monthly costs sum to 670 (500 + 50 + 100 + 20) and count in every month of the
		// range.
		long property = insert("property", "name", "Oak St", "monthly_mortgage", 500, "monthly_insurance", 50,
				"monthly_property_tax", 100, "monthly_association_dues", 20);
		long lease = insert("lease", "property_id", property, "start_date", "2026-01-01", "end_date", "2026-12-31");
		insert("payment", "lease_id", lease, "date", "2026-01-10", "amount", 1000);
		insert("payment", "lease_id", lease, "date", "2026-02-10", "amount", 1100);
		// Inactive, so the second month's revenue stays 1100.
		insert("payment", "lease_id", lease, "date", "2026-02-11", "amount", 99, "is_active", 0);
		insert("maintenance", "property_id", property, "date", "2026-02-15", "type", "Roof", "cost", 200);
		Activity reports = reports();
		String[] titles = {"Monthly Cashflow Report", "Monthly Revenue Report", "Monthly Expense Report"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], row(reports, R.id.listReports, i).getTitle());
		}

		Activity cashflow = results(reports, 0);
		assertEquals(3, rows(cashflow, R.id.listMonthlyCashFlowResults));
		// Cashflow is income minus expense per month: 1000 - 670 = 330, then 1100 - 670 - 200 for
		// the roof = 230, then 0 - 670 = -670.
		assertEquals("01-2026  [330.0]", month(cashflow, 0));
		assertEquals("02-2026  [230.0]", month(cashflow, 1));
		assertEquals("03-2026  [-670.0]", month(cashflow, 2));
		assertTrue(text(cashflow, R.id.lv_label_note).contains("Monthly Income - Monthly Expense"));
		Activity income = results(reports, 1);
		assertEquals("01-2026  [1000.0]", month(income, 0));
		assertEquals("02-2026  [1100.0]", month(income, 1));
		// A month with no payments prints as 0 rather than 0.0.
		assertEquals("03-2026  [0]", month(income, 2));
		Activity expense = results(reports, 2);
		assertEquals("01-2026  [670.0]", month(expense, 0));
		// Expense is the fixed 670 each month, plus the 200 maintenance cost in the second month,
		// giving 870.
		assertEquals("02-2026  [870.0]", month(expense, 1));
	}

	@Test
	public void formRejectsAnEndBeforeTheStartAndCancelReturns() throws Exception {
		insert("property", "name", "Oak St");
		Activity form = row(reports(), R.id.listReports, 0);
		pickDate(form, R.id.btnStartMonth, 2026, 3, 1);
		pickDate(form, R.id.btnEndMonth, 2026, 2, 1);
		// The month button shows the year and month only.
		assertEquals("2026-02", text(form, R.id.btnEndMonth));
		tap(form, R.id.btnSubmit);
		assertEquals("End Month cannot be before Start Month", toast());
		assertEquals(ListReportActivity.class, follow(form, "Cancel").getClass());
	}

	@Test
	public void withNoPropertyOnlyTheLabelShows() throws Exception {
		Activity form = row(reports(), R.id.listReports, 1);
		assertTrue(shown(form, R.id.lv_label_no_properties));
		assertFalse(shown(form, R.id.spinner_properties));
		assertFalse(shown(form, R.id.btnSubmit));
	}

	@Test
	public void aRangeKeepsItsEndMonth() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		// Equal start and end give one month, and a range ending on an earlier day of the next
		// month still includes that end month.
		assertEquals(Arrays.asList("03-2026"),
				ReportMonthlyResultActivity.monthsBetween(format.parse("2026-03-01"), format.parse("2026-03-01")));
		assertEquals(Arrays.asList("01-2026", "02-2026"),
				ReportMonthlyResultActivity.monthsBetween(format.parse("2026-01-20"), format.parse("2026-02-10")));
	}
}
