package com.obtato.propertymanagement;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtato.propertymanagement.helper.DatabaseHelper;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

/** Drives the app as a user taps through it: each screen is started from the intent its caller sent. */
@RunWith(RobolectricTestRunner.class)
public abstract class UiTest {

	/** The screen the launcher opens, found through the package manager as a launcher finds it. */
	static Activity home() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		return start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg));
	}

	@SuppressWarnings("unchecked")
	static Activity start(Intent intent) throws Exception {
		// The launch intent names the activity by class name only, so the class is loaded by name
		// and the cast cannot be checked.
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so its views and listeners
		// exist before a test touches them.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** The screen that the given one started last. */
	static Activity next(Activity from) throws Exception {
		// Clicks may post their work to the main looper, so that work runs before the started
		// intent is read.
		idle();
		// This takes the intent off the queue, so a second call gives the one started after it, or
		// null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return start(intent);
	}

	/** Taps a row of a list and opens what it starts. */
	static Activity row(Activity a, int listId, int position) throws Exception {
		shadowOf((ListView) a.findViewById(listId)).performItemClick(position);
		return next(a);
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** Taps the button that shows the given text. */
	static void press(Activity a, String text) {
		View b = find(a.getWindow().getDecorView(), text);
		assertNotNull("no button " + text, b);
		b.performClick();
		idle();
	}

	/** Taps the button that shows the given text and opens what it starts. */
	static Activity follow(Activity a, String text) throws Exception {
		press(a, text);
		return next(a);
	}

	private static View find(View v, String text) {
		// getText() is a CharSequence, hence contentEquals. It matches exact text only, and the
		// first match in depth-first order wins.
		if (v instanceof Button && text.contentEquals(((Button) v).getText())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static void select(Activity a, int spinnerId, int position) {
		((Spinner) a.findViewById(spinnerId)).setSelection(position);
		idle();
	}

	/** Taps a date button and sets the date in the picker it opens (month 1 to 12). */
	static void pickDate(Activity a, int buttonId, int year, int month, int day) {
		tap(a, buttonId);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker counts months from 0, so month 3 is passed as 2.
		d.updateDate(year, month - 1, day);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Confirms the delete dialog. */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Saves a row as the app's own screens would, for the screens under test to find. */
	static long insert(String table, Object... pairs) throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("is_active", 1);
		cv.put("created", "2026-01-01 10:00:00");
		cv.put("last_updated", "2026-01-01 10:00:00");
		// Pairs alternate name and value, and an odd count throws. Values are stored as strings.
		// They come after the defaults, so a pair can override is_active or the timestamps.
		for (int i = 0; i < pairs.length; i += 2) cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		return new DatabaseHelper(RuntimeEnvironment.getApplication()).insert(table, "_id", cv);
	}

	/** How many rows of the table are still active. */
	static int active(String table) {
		Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).getCursor("select _id from " + table + " where is_active = 1");
		int count = c.getCount();
		c.close();
		return count;
	}

	static int rows(Activity a, int listId) {
		ListView list = (ListView) a.findViewById(listId);
		// A hidden list, or one with no adapter yet, counts as empty.
		return list.getVisibility() == View.VISIBLE && list.getAdapter() != null ? list.getAdapter().getCount() : 0;
	}

	/** The text of a list's row, as its adapter binds it. */
	static String rowText(Activity a, int listId, int position) {
		ListView list = (ListView) a.findViewById(listId);
		// A null convertView makes the adapter build a fresh row. The row layout must hold
		// R.id.label.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.label)).getText().toString();
	}

	/** A date this many days from today, as the app stores it. */
	static String day(int fromToday) {
		// LocalDate.toString() gives the ISO form, year-month-day with hyphens.
		return LocalDate.now().plusDays(fromToday).toString();
	}
}
