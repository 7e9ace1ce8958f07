/*
 * Keeps the app's SQLite schema as ordered maps of column definitions, turns each map into a
 * CREATE TABLE statement when the database is created or upgraded, and switches foreign key
 * enforcement on for writable connections. Insert, update and delete each open the writable
 * database and close it before returning. Queries instead keep their connection in a field so the
 * returned cursor stays readable, and the caller must call closeConnection once it is done with
 * that cursor.
 */
package com.obtato.propertymanagement.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map.Entry;
import java.util.Set;

public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String dbName = "propertymanager";
	/**
	 * Connection behind the last cursor returned by getCursor; each call replaces it, and only
	 * closeConnection closes it.
	 */
	private SQLiteDatabase dbCursorConnection = null;

	public DatabaseHelper(Context context) {
		// Schema version 28 with the default cursor factory; raising the number makes Android call
		// onUpgrade on devices holding an older database.
		super(context, dbName, null, 28);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every upgrade, whatever the old version, drops all five tables and rebuilds them empty,
		// so stored rows do not survive a version change; if exists keeps a missing table from
		// failing the step.
		db.execSQL("drop table if exists property");
		db.execSQL("drop table if exists lease");
		db.execSQL("drop table if exists tenant");
		db.execSQL("drop table if exists payment");
		db.execSQL("drop table if exists maintenance");
		createTables(db);
	}

	public void createTables(SQLiteDatabase db) {
		// The map's insertion order decides creation order: property, lease, tenant, payment,
		// maintenance.
		LinkedHashMap<String, LinkedHashMap<String, String>> allTables = getAllTables();
		String tableName;
		String createTableString;
		LinkedHashMap<String, String> colsHash;

		Set<Entry<String, LinkedHashMap<String, String>>> tableSet = allTables.entrySet();
		Iterator<Entry<String, LinkedHashMap<String, String>>> it = tableSet.iterator();
		while (it.hasNext()) {
			Entry<String, LinkedHashMap<String, String>> entry = it.next();
			tableName = entry.getKey();
			colsHash = entry.getValue();
			createTableString = getCreateTableString(tableName, colsHash);
			// A failing statement is logged and skipped, so the remaining tables are still created
			// and the caller sees no error.
			try {
				db.execSQL(createTableString);
			} catch (Exception e) {
				Log.e("DatabaseHelper", e.getMessage());
			}
		}
	}

	/**
	 * Returns the new row id; keyColumn is passed as SQLite's null column hack, naming a column to
	 * set to NULL when cv is empty so the insert still names a column.
	 */
	public long insert(String tableName, String keyColumn, ContentValues cv) throws Exception {
		long id = 0;
		SQLiteDatabase db = null;
		try {
			db=getWritableDatabase();
			id = db.insert(tableName, keyColumn, cv);
			// SQLiteDatabase.insert reports failure as -1 rather than throwing, so it is turned
			// into an exception here; the finally block still closes the database.
			if (id == -1) {
				throw new Exception(String.format("Error while inserting in table %s", tableName));
			}
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		return id;
	}

	/**
	 * Returns how many rows matched; a null whereClause updates every row, and bindParams fill the
	 * ? placeholders in order.
	 */
	public int update(String tableName, ContentValues cv, String whereClause, String[] bindParams) {
		int rowsAffectedCount = 0;
		SQLiteDatabase db = null;
		try {
			db=getWritableDatabase();
			rowsAffectedCount = db.update(tableName, cv, whereClause, bindParams);
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		return rowsAffectedCount;
	}

	/**
	 * Same contract as update: a null whereClause deletes every row of the table, and the count of
	 * removed rows is returned.
	 */
	public int delete(String tableName, String whereClause, String[] bindParams) {
		int rowsAffectedCount = 0;
		SQLiteDatabase db = null;
		try {
			db=getWritableDatabase();
			rowsAffectedCount = db.delete(tableName, whereClause, bindParams);
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		return rowsAffectedCount;
	}

	/**
	 * Builds the schema as table name to ordered column name to type clause; LinkedHashMap keeps
	 * entries in the order they are put, which becomes the column order in each table.
	 */
	private LinkedHashMap<String, LinkedHashMap<String, String>> getAllTables() {
		LinkedHashMap<String, LinkedHashMap<String, String>> allTables = new LinkedHashMap<String, LinkedHashMap<String, String>>();
		LinkedHashMap<String, String> propertyHash;
		LinkedHashMap<String, String> leaseHash;
		LinkedHashMap<String, String> tenantHash;
		LinkedHashMap<String, String> paymentHash;
		LinkedHashMap<String, String> maintenanceHash;
		propertyHash = new LinkedHashMap<String, String>();

		propertyHash.put("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
		propertyHash.put("name", "TEXT NOT NULL");
		propertyHash.put("address_line_1", "TEXT");
		propertyHash.put("address_line_2", "TEXT");
		propertyHash.put("city", "TEXT");
		propertyHash.put("state", "TEXT");
		propertyHash.put("zipcode", "TEXT");
		propertyHash.put("country", "TEXT");
		propertyHash.put("purchase_price", "REAL");
		propertyHash.put("down_payment", "REAL");
		propertyHash.put("monthly_mortgage", "REAL");
		propertyHash.put("monthly_insurance", "REAL");
		propertyHash.put("monthly_property_tax", "REAL");
		propertyHash.put("monthly_association_dues", "REAL");
		propertyHash.put("association_name", "TEXT");
		propertyHash.put("notes", "TEXT");
		propertyHash.put("created", "DATETIME NOT NULL");
		propertyHash.put("last_updated", "DATETIME NOT NULL");
		propertyHash.put("is_active", "BOOLEAN");

		allTables.put("property", propertyHash);

		leaseHash = new LinkedHashMap<String, String>();
		leaseHash.put("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
		leaseHash.put("property_id", "INTEGER NOT NULL");
		leaseHash.put("start_date", "DATE NOT NULL");
		leaseHash.put("end_date", "DATE NOT NULL");
		leaseHash.put("number_of_occupants", "INTEGER");
		leaseHash.put("security_deposit", "REAL");
		leaseHash.put("pet_deposit", "REAL");
		leaseHash.put("monthly_rent", "REAL");
		leaseHash.put("rent_due_day_of_the_month", "INTEGER");
		leaseHash.put("grace_no_of_days", "INTEGER");
		leaseHash.put("late_payment_fee", "REAL");
		leaseHash.put("monthly_utilities", "REAL");
		leaseHash.put("notes", "TEXT");
		leaseHash.put("created", "DATETIME NOT NULL");
		leaseHash.put("last_updated", "DATETIME NOT NULL");
		leaseHash.put("is_active", "BOOLEAN");
		// "FOREIGN" + " " + "KEY(...)" becomes a table-level foreign key constraint
		leaseHash.put("FOREIGN", "KEY(property_id) references property(_id)");
		allTables.put("lease", leaseHash);
		tenantHash = new LinkedHashMap<String, String>();
		tenantHash.put("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
		tenantHash.put("lease_id", "INTEGER NOT NULL");
		tenantHash.put("first_name", "TEXT NOT NULL");
		tenantHash.put("middle_name", "TEXT");
		tenantHash.put("last_name", "TEXT NOT NULL");
		tenantHash.put("social_security", "TEXT");
		tenantHash.put("credit_score", "INTEGER");
		tenantHash.put("monthly_income", "REAL");
		tenantHash.put("contact_number_1", "TEXT");
		tenantHash.put("contact_number_1_type", "TEXT");
		tenantHash.put("contact_number_2", "TEXT");
		tenantHash.put("contact_number_2_type", "TEXT");
		tenantHash.put("email", "TEXT");
		tenantHash.put("employer_name", "TEXT");
		tenantHash.put("employer_contact_number", "TEXT");
		tenantHash.put("employer_contact_address", "TEXT");
		tenantHash.put("emergency_contact_name", "TEXT");
		tenantHash.put("emergency_contact_number", "TEXT");
		tenantHash.put("emergency_contact_address", "TEXT");
		tenantHash.put("notes", "TEXT");
		tenantHash.put("created", "DATETIME");
		tenantHash.put("last_updated", "DATETIME");
		tenantHash.put("is_active", "BOOLEAN");
		// Map keys are unique, so each table can hold only one FOREIGN entry; a second put would
		// replace the first constraint.
		tenantHash.put("FOREIGN", "KEY(lease_id) references lease(_id)");
		allTables.put("tenant", tenantHash);
		paymentHash = new LinkedHashMap<String, String>();
		paymentHash.put("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
		paymentHash.put("lease_id", "INTEGER NOT NULL");
		paymentHash.put("date", "DATE");
		paymentHash.put("amount", "REAL NOT NULL");
		paymentHash.put("notes", "TEXT");
		paymentHash.put("created", "DATETIME");
		paymentHash.put("last_updated", "DATETIME");
		paymentHash.put("is_active", "BOOLEAN");
		paymentHash.put("FOREIGN", "KEY(lease_id) references lease(_id)");
		allTables.put("payment", paymentHash);
		maintenanceHash = new LinkedHashMap<String, String>();
		maintenanceHash.put("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
		maintenanceHash.put("property_id", "INTEGER NOT NULL");
		maintenanceHash.put("date", "DATE NOT NULL");
		maintenanceHash.put("type", "TEXT");
		maintenanceHash.put("cost", "REAL NOT NULL");
		maintenanceHash.put("performed_by_tenant", "BOOLEAN");
		maintenanceHash.put("notes", "TEXT");
		maintenanceHash.put("created", "DATETIME");
		maintenanceHash.put("last_updated", "DATETIME");
		maintenanceHash.put("is_active", "BOOLEAN");
		maintenanceHash.put("FOREIGN", "KEY(property_id) references property(_id)");
		allTables.put("maintenance", maintenanceHash);
		return allTables;
	}

	private String getCreateTableString(String tableName, LinkedHashMap<String, String> colsHash) {
		String colName;
		String colType;
		String createTableString;

		// Example: for payment the buffer ends as create table payment (_id INTEGER PRIMARY KEY
		// AUTOINCREMENT,lease_id INTEGER NOT NULL,...,FOREIGN KEY(lease_id) references
		// lease(_id));
		StringBuffer sb = new StringBuffer(String.format("create table %s (", tableName));
		int i = 0;

		Set<Entry<String, String>> colsSet = colsHash.entrySet();
		Iterator<Entry<String, String>> it = colsSet.iterator();
		while (it.hasNext()) {
			Entry<String, String> entry = it.next();
			colName = entry.getKey();
			colType = entry.getValue();
			// i counts appended entries so a comma goes before every entry but the first; an empty
			// map would yield create table name ();, which SQLite rejects and createTables only
			// logs.
			if (i > 0)
				sb.append(",");
			sb.append(colName);
			sb.append(" ");
			sb
			.append(colType);
			i++;
		}
		sb.append(");");
		createTableString = sb.toString();
		return createTableString;
	}

	/**
	 * Parameters put sortOrder before groupBy and having, while SQLiteDatabase.query takes
	 * groupBy, having, orderBy, limit; the call below reorders them, so callers must follow this
	 * method's order.
	 */
	public Cursor getCursor(String tableName, String[] columns,
			String selection, String[] selectionArgs, String sortOrder, String groupBy, String having, String limit) {
		// The connection is kept open and stored because closing it would make the returned cursor
		// unreadable.
		dbCursorConnection = getReadableDatabase();
		Cursor cursor = dbCursorConnection.query(tableName, columns, selection, selectionArgs, groupBy, having, sortOrder, limit);
		return cursor;
	} 

	public Cursor getCursor(String sql) {
		// Stored like the one above, so closeConnection closes it.
		dbCursorConnection = getReadableDatabase();
		// No bind arguments are passed, so sql must not contain ? placeholders and any values must
		// already be in the text.
		Cursor cursor = dbCursorConnection.rawQuery(sql, null);
		return cursor;
	}

	public void closeConnection() {
		// Does nothing when no cursor was ever requested or the connection is already closed; the
		// field is not cleared, so a later call just sees the closed instance.
		if (dbCursorConnection != null && dbCursorConnection.isOpen()) {
			dbCursorConnection.close();
		}
	}
}
