package com.solbeVex.psl.businessLogic;

import static com.solbeVex.psl.testing.AppTestRun.map;

import org.robolectric.RuntimeEnvironment;
import org.torsaNix.TestApp;

import org.belleVio.database.recordset.IntRecordset;

import app.collection.StringKeyMap;
import web.form.ItemSequence;
import web.form.PageContext;
import web.form.ParamReader;

/**
 * Runs the business logic as the app's dispatcher does: ClsConcreteTaskReceptor.objExecute with the
 * session values of a private session on the predefined store, and the form and extra values of
 * the request.
 */
public class ReceptorRun {
	/**
	 * This is the package prefix for function classes that are run by short name.
	 */
	public static final String FUNCTIONS = "com.solbeVex.psl.businessLogic.functions.";

	public final StringKeyMap<Object> session = new StringKeyMap<>();
	public final ClsConcreteTaskReceptor receptor;

	/**
	 * The app is started before the receptor is created.
	 */
	public ReceptorRun() {
		((TestApp) RuntimeEnvironment.getApplication()).start();
		// nothing listens there: the local functions do not call the server, the start falls back to its defaults
		session.add("strApplicationServerFullUrl", "http://127.0.0.1:9/");
		session.add("strDeviceId", "DEV");
		session.add("strUser", "USER");
		session.add("strAccountId", "");
		session.add("strGroupId", "");
		session.add("blnPublicMode", false);
		// The active store is the predefined one: '[PRIVATE]', '[LOCAL]', 0.
		session.add("strActiveStoreUser", "[PRIVATE]");
		session.add("strActiveStoreDevice", "[LOCAL]");
		session.add("intActiveStoreId", 0);
		receptor = new ClsConcreteTaskReceptor();
	}

	/**
	 * Each call builds fresh input over the shared session, so session changes such as useMarket
	 * carry into later runs.
	 */
	public PageContext run(String strClass, String strMethod, StringKeyMap<Object> form, StringKeyMap<Object> extra) {
		ParamReader input = new ParamReader();
		input.setSessionData(session);
		input.setFormData(form);
		input.setExtraData(extra);
		return receptor.objExecute(strClass, strMethod, input);
	}

	public PageContext run(String strFunction, String strMethod) {
		return run(FUNCTIONS + strFunction, strMethod, new StringKeyMap<>(), new StringKeyMap<>());
	}

	/** Runs raw SQL on the local database, to set up or read back rows. */
	public void sql(String strSql) {
		receptor.getObjDatabase().executeRawStatement(strSql);
	}

	/** Makes the private store "Market" (id 1, 10% off) the active one, with the category Dairy and the unit Litre. */
	public void useMarket() {
		// set only replaces keys that already exist, and the constructor added these.
		session.set("strActiveStoreDevice", "DEV");
		session.set("intActiveStoreId", 1);
		// F_DISCOUNT 10 is the 10% taken off the item totals.
		sql("INSERT INTO STORES (S_ID_USER, S_ID_DEVICE, N_ID_STORE, S_DES_STORE, F_DISCOUNT) VALUES ('[PRIVATE]', 'DEV', 1, 'Market', 10)");
		sql("INSERT INTO CATEGORIES (S_ID_USER, S_ID_DEVICE, N_ID_CATEGORY, S_DES_CATEGORY) VALUES ('[PRIVATE]', 'DEV', 1, 'Dairy')");
		sql("INSERT INTO UNITS (S_ID_USER, S_ID_DEVICE, N_ID_UNIT, S_DES_UNIT) VALUES ('[PRIVATE]', 'DEV', 1, 'Litre')");
	}

	/** A private item of the category Dairy and the unit Litre (target 7, stock 2, 7 to buy), in the store "Market" in that state. */
	public void addItem(int id, String description, int state) {
		// Target 7, current stock 2 and quantity 7. Category and unit both point at id 1 on DEV.
		sql("INSERT INTO ITEMS (S_ID_USER, S_ID_DEVICE, N_ID_ITEM, S_DES_ITEM, S_ID_USER_CATEGORIES, S_ID_DEVICE_CATEGORIES, N_ID_CATEGORY,"
				+ " S_ID_USER_UNITS, S_ID_DEVICE_UNITS, N_ID_UNIT, F_TARGET_STOCK, F_CURRENT_STOCK, F_QUANTITY) VALUES ('[PRIVATE]', 'DEV', "
				+ id + ", '" + description + "', '[PRIVATE]', 'DEV', 1, '[PRIVATE]', 'DEV', 1, 7, 2, 7)");
		// This relates the item only to store 1, not to the predefined store 0.
		sql("INSERT INTO STORES_ITEMS (S_ID_USER_STORES, S_ID_DEVICE_STORES, N_ID_STORE, S_ID_USER_ITEMS, S_ID_DEVICE_ITEMS, N_ID_ITEM, N_STATE)"
				+ " VALUES ('[PRIVATE]', 'DEV', 1, '[PRIVATE]', 'DEV', " + id + ", " + state + ")");
	}

	/** A price of the item in the store "Market": packs of 3 at 2.0. */
	public void addPrice(int id, int item, String description, boolean selected) {
		// B_SELECTED is stored as 1 or 0.
		sql("INSERT INTO PRICES (S_ID_USER, S_ID_DEVICE, N_ID_PRICE, F_PRICE, F_AMOUNT, F_UNIT_PRICE, S_DES_PRICE, D_LAST_UPDATE, S_ID_USER_STORES,"
				+ " S_ID_DEVICE_STORES, N_ID_STORE, S_ID_USER_ITEMS, S_ID_DEVICE_ITEMS, N_ID_ITEM, B_SELECTED) VALUES ('[PRIVATE]', 'DEV', " + id
				+ ", 2, 3, 0.6, '" + description + "', '2020-01-01T00:00:00.000', '[PRIVATE]', 'DEV', 1, '[PRIVATE]', 'DEV', " + item + ", "
				+ (selected ? 1 : 0) + ")");
	}

	/** The list a list function fills for the viewer. */
	public ItemSequence list(String strFunction, StringKeyMap<Object> form) {
		// List functions expect strSelectedPredefinedOrder in extra data, and it is given empty
		// here.
		PageContext out = run(FUNCTIONS + strFunction, "fillList", form, map("strSelectedPredefinedOrder", ""));
		// A non-empty encoding reports a failure and becomes the assertion message.
		if (!out.getEncoding().equals("")) {
			throw new AssertionError(out.getEncoding());
		}
		return (ItemSequence) out.getFormData().get("tblList");
	}

	/** Reads the first column of the first row a query gives. */
	public Object value(String strSql) {
		// The value is read before the recordset is disposed.
		IntRecordset rcs = receptor.getObjDatabase().rcsExecuteQuery(strSql, true);
		Object value = rcs.objGet(0);
		rcs.dispose();
		return value;
	}
}
