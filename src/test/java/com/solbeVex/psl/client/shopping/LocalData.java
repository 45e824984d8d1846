package com.solbeVex.psl.client.shopping;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

/**
 * The app's local database (psl.db), for the rows a test starts from and to read back what a screen saved. Items are
 * private ("[PRIVATE]", device "DEV"), of the category Dairy and the unit Litre, in the private predefined store (the
 * active store of a new install).
 */
final class LocalData {
	private LocalData() {
	}

	/**
	 * Each call opens and closes its own connection, so nothing stays open between a test's steps.
	 */
	static void sql(String statement, Object... args) {
		SQLiteDatabase db = open();
		db.execSQL(statement, args);
		db.close();
	}

	static String value(String query, String... args) {
		SQLiteDatabase db = open();
		Cursor cursor = db.rawQuery(query, args);
		// Only the first column of the first row is read; null when the query finds nothing.
		String result = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		db.close();
		return result;
	}

	/** The category Dairy and the unit Litre, which the items use. */
	static void addCategoryAndUnit() {
		sql("INSERT INTO CATEGORIES (S_ID_USER, S_ID_DEVICE, N_ID_CATEGORY, S_DES_CATEGORY) VALUES ('[PRIVATE]', 'DEV', 1, 'Dairy')");
		sql("INSERT INTO UNITS (S_ID_USER, S_ID_DEVICE, N_ID_UNIT, S_DES_UNIT) VALUES ('[PRIVATE]', 'DEV', 1, 'Litre')");
	}

	/** An item (target stock 7, current stock 2, 5 to buy) in the given state in the predefined store (-1: not in it). */
	static void addItem(int id, String description, int state) {
		sql("INSERT INTO ITEMS (S_ID_USER, S_ID_DEVICE, N_ID_ITEM, S_DES_ITEM, S_ID_USER_CATEGORIES, S_ID_DEVICE_CATEGORIES, N_ID_CATEGORY,"
				+ " S_ID_USER_UNITS, S_ID_DEVICE_UNITS, N_ID_UNIT, F_TARGET_STOCK, F_CURRENT_STOCK, F_QUANTITY)"
				+ " VALUES ('[PRIVATE]', 'DEV', ?, ?, '[PRIVATE]', 'DEV', 1, '[PRIVATE]', 'DEV', 1, 7, 2, 5)", id, description);
		// A negative state leaves the item out of every store, so it never shows in the list.
		if (state >= 0) {
			// Device "[LOCAL]" with store number 0 is the predefined store.
			addToStore(id, "[LOCAL]", 0, state);
		}
	}

	/** Relates the item to a private store, in the given state. */
	static void addToStore(int item, String storeDevice, int store, int state) {
		sql("INSERT INTO STORES_ITEMS (S_ID_USER_STORES, S_ID_DEVICE_STORES, N_ID_STORE, S_ID_USER_ITEMS, S_ID_DEVICE_ITEMS, N_ID_ITEM, N_STATE)"
				+ " VALUES ('[PRIVATE]', ?, ?, '[PRIVATE]', 'DEV', ?, ?)", storeDevice, store, item, state);
	}

	/** The selected price of the item in the predefined store: packs of the given size at the given price. */
	static void addPrice(int id, int item, double price, double packSize) {
		// F_UNIT_PRICE is price over pack size: 2.00 for a pack of 3 gives about 0.667.
		sql("INSERT INTO PRICES (S_ID_USER, S_ID_DEVICE, N_ID_PRICE, F_PRICE, F_AMOUNT, F_UNIT_PRICE, S_DES_PRICE, D_LAST_UPDATE, S_ID_USER_STORES,"
				+ " S_ID_DEVICE_STORES, N_ID_STORE, S_ID_USER_ITEMS, S_ID_DEVICE_ITEMS, N_ID_ITEM, B_SELECTED)"
				+ " VALUES ('[PRIVATE]', 'DEV', ?, ?, ?, ?, 'Pack', '2020-01-01 00:00:00', '[PRIVATE]', '[LOCAL]', 0, '[PRIVATE]', 'DEV', ?, 1)",
				id, price, packSize, price / packSize, item);
	}

	/** The state of the item in the predefined store. */
	static String state(int item) {
		return state(0, item);
	}

	/** The state of the item in a private store (null: not related to it). */
	static String state(int store, int item) {
		// The ids go in as strings because rawQuery takes only String arguments.
		return value("SELECT N_STATE FROM STORES_ITEMS WHERE N_ID_STORE = ? AND N_ID_ITEM = ?", String.valueOf(store), String.valueOf(item));
	}

	private static SQLiteDatabase open() {
		String path = RuntimeEnvironment.getApplication().getDatabasePath("psl.db").getPath();
		// OPEN_READWRITE without CREATE_IF_NECESSARY: the file must already exist, so the app has
		// to be started first.
		return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
	}
}
