/*
 * Tests backup and restore from the settings screen, opened through the options menu. A backup,
 * then a new insert, then a restore must bring the property list back to the two rows saved at
 * backup time. A restore with no backup file must show an error toast and leave the existing
 * property in place.
 */
package com.obtato.propertymanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;

import org.junit.Test;

import java.io.File;

public class SettingsTest extends UiTest {

	static Activity settings(Activity from) throws Exception {
		shadowOf(from).clickMenuItem(R.id.itemSettings);
		return next(from);
	}

	@Test
	public void backupThenRestoreBringsBackTheSavedData() throws Exception {
		insert("property", "name", "Oak St");
		insert("property", "name", "Elm St");
		Activity main = home();
		Activity settings = settings(main);
		shadowOf((android.widget.ListView) settings.findViewById(R.id.listSettings)).performItemClick(0);
		assertEquals("Backup done", toast());
		// The backup file is expected under the package-named folder on external storage, with the
		// name propertymanager.
		assertTrue(new File(Environment.getExternalStorageDirectory(), MainActivity.PACKAGE_NAME + "/propertymanager").exists());

		insert("property", "name", "Ash St");
		shadowOf((android.widget.ListView) settings.findViewById(R.id.listSettings)).performItemClick(1);
		assertEquals("Restore done", toast());
		assertEquals(2, rows(row(main, R.id.listEntities, 0), R.id.listProperties));
	}

	@Test
	public void restoreWithNoBackupShowsTheErrorAndKeepsTheData() throws Exception {
		insert("property", "name", "Oak St");
		Activity settings = settings(home());
		shadowOf((android.widget.ListView) settings.findViewById(R.id.listSettings)).performItemClick(1);
		assertTrue(toast().startsWith("Error occurred"));
		assertEquals(1, active("property"));
	}
}
