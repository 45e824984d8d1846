/*
 * Drives the price functions through ReceptorRun for one item, Milk, priced once in the active
 * store Market and once in a store of device '[LOCAL]'. setUp writes the store, unit, item, two
 * store-item relations and two prices straight into the tables. Each test calls one function by
 * name with a form map and a second map. It then checks the returned PageContext or the rows read
 * back with SQL, and an empty encoding is what every run here must leave.
 */
package com.solbeVex.psl.businessLogic.functions;

import static com.solbeVex.psl.testing.AppTestRun.map;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.torsaNix.TestApp;

import com.solbeVex.psl.businessLogic.ReceptorRun;

import app.collection.StringKeyMap;
import web.form.ItemSequence;
import web.form.PageContext;

/**
 * Prices of the item Milk in the stores "Market" (active, 10% off, price "Pack" selected) and the
 * predefined store (price "Bottle").
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ClsPriceFunctionTest {
	private static final String PRICES = ReceptorRun.FUNCTIONS + "ClsPriceFunction";
	private ReceptorRun run;

	@Before
	public void setUp() {
		run = new ReceptorRun();
		run.session.set("strActiveStoreDevice", "DEV");
		run.session.set("intActiveStoreId", 1);
		run.sql("INSERT INTO STORES (S_ID_USER, S_ID_DEVICE, N_ID_STORE, S_DES_STORE, F_DISCOUNT) VALUES ('[PRIVATE]', 'DEV', 1, 'Market', 10)");
		run.sql("INSERT INTO UNITS (S_ID_USER, S_ID_DEVICE, N_ID_UNIT, S_DES_UNIT) VALUES ('[PRIVATE]', 'DEV', 1, 'Litre')");
		run.sql("INSERT INTO ITEMS (S_ID_USER, S_ID_DEVICE, N_ID_ITEM, S_DES_ITEM, S_ID_USER_UNITS, S_ID_DEVICE_UNITS, N_ID_UNIT)"
				+ " VALUES ('[PRIVATE]', 'DEV', 11, 'Milk', '[PRIVATE]', 'DEV', 1)");
		// Milk is related to Market in state 1 and to store 0 of '[LOCAL]' in state 0, and each
		// price below points at one of these two stores.
		run.sql("INSERT INTO STORES_ITEMS (S_ID_USER_STORES, S_ID_DEVICE_STORES, N_ID_STORE, S_ID_USER_ITEMS, S_ID_DEVICE_ITEMS, N_ID_ITEM, N_STATE)"
				+ " VALUES ('[PRIVATE]', 'DEV', 1, '[PRIVATE]', 'DEV', 11, 1), ('[PRIVATE]', '[LOCAL]', 0, '[PRIVATE]', 'DEV', 11, 0)");
		price(21, "'DEV', 1", "Pack", 1);
		price(22, "'[LOCAL]', 0", "Bottle", 0);
	}

	/**
	 * store is spliced in as raw SQL for the store's device and number columns, so it must carry
	 * its own quotes, as in "'DEV', 1". Every price is 2 for an amount of 1, a unit price of 2.
	 */
	private void price(int id, String store, String description, int selected) {
		run.sql("INSERT INTO PRICES (S_ID_USER, S_ID_DEVICE, N_ID_PRICE, F_PRICE, F_AMOUNT, F_UNIT_PRICE, S_DES_PRICE, D_LAST_UPDATE, S_ID_USER_STORES,"
				+ " S_ID_DEVICE_STORES, N_ID_STORE, S_ID_USER_ITEMS, S_ID_DEVICE_ITEMS, N_ID_ITEM, B_SELECTED) VALUES ('[PRIVATE]', 'DEV', " + id
				+ ", 2, 1, 2, '" + description + "', '2020-01-01T00:00:00.000', '[PRIVATE]', " + store + ", '[PRIVATE]', 'DEV', 11, " + selected + ")");
	}

	private StringKeyMap<Object> itemForm(boolean activeStoreOnly) {
		return map("hdnStrUserItems", "[PRIVATE]", "hdnStrDeviceItems", "DEV", "hdnIntItemId", 11, "hdnBlnFilterActiveStore", activeStoreOnly);
	}

	/**
	 * Fails the calling test at once if fillList left an encoding.
	 */
	private ItemSequence list(boolean activeStoreOnly) {
		PageContext out = run.run(PRICES, "fillList", itemForm(activeStoreOnly), map("strSelectedPredefinedOrder", ""));
		assertEquals("", out.getEncoding());
		return (ItemSequence) out.getFormData().get("tblList");
	}

	private Object selected(int id) {
		return run.value("SELECT B_SELECTED FROM PRICES WHERE N_ID_PRICE = " + id);
	}

	@Test
	public void listShowsThePricesOfTheActiveStoreOrOfEveryStore() {
		// With the filter only price 21 of Market remains; without it price 22 of the '[LOCAL]'
		// store comes back too, two rows.
		ItemSequence list = list(true);
		assertEquals(1, list.size());
		assertEquals("Market", list.get(0).strGet("S_StoreDescription"));
		assertEquals("Litre", list.get(0).strGet("S_UnitDescription"));
		assertEquals(2, list(false).size());
	}

	@Test
	public void aSelectedNewPriceUnselectsTheStoresOtherPrice() {
		StringKeyMap<Object> form = itemForm(true);
		form.add("hdnState", "ADD");
		// 3.0 for a pack of 2.0 gives hdnUnitPrice 1.5; chkSelected asks for it to become Market's
		// selected price.
		form.putAll(map("hdnUser", "[PRIVATE]", "hdnDevice", "DEV", "hdnId", 0, "hdnStrUserStores", "[PRIVATE]", "hdnStrDeviceStores", "DEV",
				"hdnIntStoreId", 1, "txtPrice", 3.0, "hdnUnitPrice", 1.5, "txtDescription", "Offer", "txtPackSize", 2.0, "chkSelected", true));
		PageContext out = run.run(PRICES, "save", form, map());
		assertEquals("", out.getEncoding());
		// hdnId 0 yields the new price id 1 although 21 and 22 exist; 21, Market's former selected
		// price, drops to 0, and 22 in the other store stays at 0.
		assertEquals(1, selected(1));
		assertEquals(0, selected(21));
		assertEquals(0, selected(22));
	}

	@Test
	public void retrieveShowsTheUnitAndTheStoreDiscount() {
		StringKeyMap<Object> form = itemForm(true);
		form.putAll(map("hdnState", "EDIT", "hdnStrUserStores", "[PRIVATE]", "hdnStrDeviceStores", "DEV", "hdnIntStoreId", 1));
		// The current row is price 21 as fillList lists it; lblStoreDiscount comes from Market's
		// F_DISCOUNT of 10.
		PageContext out = run.run(PRICES, "retrieveData", form, map("cltCurrentRow", list(true).get(0)));
		assertEquals("", out.getEncoding());
		assertEquals("Pack", out.getFormData().strGet("txtDescription"));
		assertEquals("Litre", out.getFormData().strGet("lblUnitDescription"));
		assertEquals(10.0, out.getFormData().dblGet("lblStoreDiscount"), 0);
	}

	@Test
	public void selectPriceMovesTheSelection() {
		run.sql("UPDATE PRICES SET N_ID_STORE = 1, S_ID_DEVICE_STORES = 'DEV', B_SELECTED = 0 WHERE N_ID_PRICE = 22");
		selectPrice22In("DEV", 1);
	}

	@Test
	public void selectPriceMovesTheSelectionInAStoreOfAnotherDevice() {
		// Price 21 moves into the '[LOCAL]' store as its selected price, so the selection changes
		// in a store whose device is not the session's DEV.
		run.sql("UPDATE PRICES SET N_ID_STORE = 0, S_ID_DEVICE_STORES = '[LOCAL]', B_SELECTED = 1 WHERE N_ID_PRICE = 21");
		selectPrice22In("[LOCAL]", 0);
	}

	/** Selects the price 22 of Milk in the store: the price 21 there is no longer the selected one. */
	private void selectPrice22In(String storeDevice, int store) {
		// Only the current row is passed, no form: it names price 22 with its item and store keys,
		// and the store keys decide in which store the selection moves.
		run.run(PRICES, "selectPrice", map(), map("cltCurrentRow", map("S_User", "[PRIVATE]", "S_Id_Device", "DEV", "ID", 22,
				"S_User_Items", "[PRIVATE]", "S_Device_Items", "DEV", "N_Item", 11, "S_User_Stores", "[PRIVATE]", "S_Device_Stores", storeDevice,
				"N_Store", store)));
		assertEquals(0, selected(21));
		assertEquals(1, selected(22));
	}

	@Test
	public void priceDescriptionsAreListedOnceEach() {
		// A second Pack price; Pack is still counted once, so two entries come back, Bottle ahead
		// of Pack.
		price(23, "'DEV', 1", "Pack", 0);
		PageContext out = run.run("ClsPriceFunction", "retrievePriceDescriptions");
		assertEquals("", out.getEncoding());
		ItemSequence descriptions = (ItemSequence) out.getFormData().get("lvwList");
		assertEquals(2, descriptions.size());
		assertEquals("Bottle", descriptions.get(0).strGet("Description"));
	}

	@Test
	public void deleteRemovesThePrice() {
		// Deletes price 21, the only row of the active store, leaving price 22 as the single row
		// over every store.
		assertEquals("", run.run(PRICES, "delete", map(), map("cltCurrentRow", list(true).get(0))).getEncoding());
		assertEquals(1, list(false).size());
	}
}
