/*
 * Checks the schema that DatabaseHelper builds. Tables must appear in sqlite_master in creation
 * order, with each parent table before the tables that reference it. SQLite must also reject a
 * lease whose property does not exist, leaving no active lease behind.
 */
package com.obtato.propertymanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.Cursor;

import com.obtato.propertymanagement.helper.DatabaseHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DatabaseHelperTest extends UiTest {

	@Test
	public void tablesAreCreatedParentsFirst() {
		// Ordering by rowid gives creation order; SQLite's internal tables and Android's
		// android_metadata are filtered out so only the app's five tables are compared.
		Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication())
				.getCursor("select name from sqlite_master where type = 'table' and name not like 'sqlite%' and name != 'android_metadata' order by rowid");
		StringBuilder names = new StringBuilder();
		while (c.moveToNext()) names.append(c.getString(0)).append(' ');
		assertEquals("property lease tenant payment maintenance ", names.toString());
	}

	@Test
	public void foreignKeysAreEnforced() throws Exception {
		try {
			insert("lease", "property_id", 42, "start_date", "2026-01-01", "end_date", "2026-12-31");
			fail("a lease of a missing property was saved");
		} catch (Exception expected) {
			assertEquals(0, active("lease"));
		}
	}
}
