/*
 * Offers two actions, backup and restore, that copy the database file between the app's database
 * folder and a folder named after the package on external storage. Both go through
 * FileHelper.copyFile, run in opposite directions. The tapped position chooses the direction, and
 * a toast reports either a done message or the caught exception's message. Menu handling and
 * analytics tracking follow the same pattern as the other list screens.
 */
package com.obtato.propertymanagement;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;
import com.obtato.propertymanagement.helper.AdHelper;
import com.obtato.propertymanagement.helper.DatabaseHelper;
import com.obtato.propertymanagement.helper.FileHelper;
import com.obtato.propertymanagement.helper.MenuHelper;

import java.io.File;

/**
 * Backs up the database file to the app's folder on external storage, and restores it from there.
 */
public class ListSettingsActivity extends SherlockActivity {

	/**
	 * Position 0 runs the backup; the click handler treats every other position as a restore.
	 */
	String[] items={"Backup data","Restore data"};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_settings);
		AdView adView = (AdView)this.findViewById(R.id.adViewListSettings);
		AdHelper.loadBannerAd(adView);

		final ListView list = (ListView)this.findViewById(R.id.listSettings);
		list.setOnItemClickListener(
				new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> a, View v, int position, long id) {
						// The database sits in the folder the app's Context resolves for dbName;
						// the backup keeps the same file name in a folder named after the package.
						File databaseFolder = getDatabasePath(DatabaseHelper.dbName).getParentFile();
						File externalFolder = Environment.getExternalStorageDirectory();
						try {
							if (position == 0) {
								// Backup reads from the database folder with no subfolder and
								// writes to the package-named subfolder of external storage; the
								// file name is the same on both sides, and the final flag is true
								// here but false on restore.
								FileHelper.copyFile(databaseFolder, "", DatabaseHelper.dbName,
										externalFolder, MainActivity.PACKAGE_NAME, DatabaseHelper.dbName, true);
								Toast.makeText(v.getContext(), "Backup done", Toast.LENGTH_LONG).show();
							} else {
								// Restore swaps source and target, so the file in the
								// package-named folder overwrites the database file; SettingsTest
								// expects rows added after the backup to be gone afterwards.
								FileHelper.copyFile(externalFolder, MainActivity.PACKAGE_NAME, DatabaseHelper.dbName,
										databaseFolder, "", DatabaseHelper.dbName, false);
								Toast.makeText(v.getContext(), "Restore done", Toast.LENGTH_LONG).show();
							}
						} catch (Exception ex) {
							// A missing backup file or any other failure ends here, so the user
							// sees the exception message instead of a done toast; SettingsTest
							// expects the existing data to stay in place in that case.
							Toast.makeText(v.getContext(), String.format("Error occurred: %s", ex.getMessage()), Toast.LENGTH_LONG).show();
							Log.e("ListSettingsActivity", ex.getMessage() + ":" + ex.getStackTrace());
						}
					}
				}
				);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.rowlayout_report, R.id.label, items));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	            getSupportMenuInflater().inflate(R.menu.menu, menu);
	            return true;
	        }

	@Override
	public boolean onOptionsItemSelected(MenuItem itemSelected) {
	    boolean result=true;
	    try
	    {
		    Intent intent = MenuHelper.GetMenuIntent(this, itemSelected.getItemId());
		    startActivity(intent);
	    }
	    catch(Exception e)
	    {
	    	Log.e("MenuManager exception", e.getMessage()+ e.getStackTrace());
	    	result=false;
	    }
	    return result;
	        }

	@Override
	  public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	  }

	  @Override
	  public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	  }
}
