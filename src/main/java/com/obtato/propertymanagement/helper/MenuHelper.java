/*
 * Maps an options menu item id to an Intent that opens either the main activity or the settings
 * list activity.
 */
package com.obtato.propertymanagement.helper;

import android.content.Context;
import android.content.Intent;

import com.obtato.propertymanagement.ListSettingsActivity;
import com.obtato.propertymanagement.MainActivity;
import com.obtato.propertymanagement.R;

public class MenuHelper {
	public static Intent GetMenuIntent(Context packageContext, int itemId) throws Exception {
		Intent intent = null;
		switch (itemId) {
		case R.id.itemMain:
			intent = new Intent(packageContext, MainActivity.class);
			break;
		case R.id.itemSettings:
			intent = new Intent(packageContext, ListSettingsActivity.class);
			break;
		// Any id not matched above throws, so callers must handle it when the menu gains items.
		default:
			throw new Exception("Unknown itemId found in GetMenuIntent");
		}
		return intent;
	}
}
