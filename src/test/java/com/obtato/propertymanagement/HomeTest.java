/*
 * Drives the launcher activity returned by home(). It must have an action bar and a list of six
 * rows, each with a label and an icon drawable, and each row must open its list activity in a
 * fixed order. The whole window is also drawn into a bitmap and written as a PNG for visual
 * inspection. A second test checks that the shared options menu reaches both the main screen and
 * settings from a list screen.
 */
package com.obtato.propertymanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start: launches the app's launcher activity, prints its rows and saves a screenshot. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest extends UiTest {

	@Test
	public void startShowsSixRowsThatOpenTheirLists() throws Exception {
		Activity main = home();
		assertNotNull(main.getActionBar());
		ListView list = (ListView) main.findViewById(R.id.listEntities);
		System.out.println("Started " + main.getClass().getName());
		// getChildCount counts the rows currently laid out, not the adapter's size, so the six-row
		// check needs all rows to be on screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("  " + ((android.widget.TextView) row.findViewById(R.id.label_main)).getText());
			assertNotNull(((ImageView) row.findViewById(R.id.icon_main)).getDrawable());
		}
		assertEquals(6, list.getChildCount());
		View root = main.getWindow().getDecorView();
		// The NATIVE graphics mode on the class is what lets this draw put real pixels into the
		// bitmap.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File png = new File("target/home.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());

		// This order fixes the row indices the other tests use: 0 properties, 1 leases, 2 tenants,
		// 3 payments, 4 maintenance, 5 reports.
		Class<?>[] targets = {ListPropertyActivity.class, ListLeaseActivity.class, ListTenantActivity.class,
				ListPaymentActivity.class, ListMaintenanceActivity.class, ListReportActivity.class};
		for (int i = 0; i < targets.length; i++) {
			assertEquals(targets[i], row(main, R.id.listEntities, i).getClass());
		}
	}

	@Test
	public void menuOpensMainAndSettingsFromAnyScreen() throws Exception {
		Activity properties = row(home(), R.id.listEntities, 0);
		shadowOf(properties).clickMenuItem(R.id.itemMain);
		assertEquals(MainActivity.class, next(properties).getClass());
		shadowOf(properties).clickMenuItem(R.id.itemSettings);
		assertEquals(ListSettingsActivity.class, next(properties).getClass());
	}
}
