/*
 * Saves stores through ClsStoreFunction and reads them back, checking how new ids are numbered per
 * user and how a discount change reaches the prices of the store's items. Each test starts from a
 * fresh ReceptorRun; store() builds the detail form that save reads, and the second test checks
 * its result through ClsPriceFunction's fillList.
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
 * Stores through the receptor: ids by privacy, and unit prices following a changed discount.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ClsStoreFunctionTest {
	private static final String STORES = ReceptorRun.FUNCTIONS + "ClsStoreFunction";
	private ReceptorRun run;

	@Before
	public void setUp() {
		run = new ReceptorRun();
	}

	/**
	 * originalDiscount goes in hdnOriginalDiscount beside the new txtDiscount; the second test
	 * gives 0 while saving 20, the change it expects save to act on.
	 */
	private StringKeyMap<Object> store(String state, String user, int id, String description, double discount, double originalDiscount) {
		return map("hdnState", state, "hdnUser", user, "hdnDevice", "DEV", "hdnId", id, "txtDescription", description,
				"txtDiscount", discount, "hdnOriginalDiscount", originalDiscount, "hdnStrImage", null);
	}

	@Test
	public void privateAndPublicStoresAreNumberedApart() {
		// All three saves are ADDs with id 0, so save picks each id; C belongs to ACCOUNT, A and B
		// to '[PRIVATE]'.
		run.run(STORES, "save", store("ADD", "[PRIVATE]", 0, "A", 0, 0), map());
		run.run(STORES, "save", store("ADD", "ACCOUNT", 0, "C", 0, 0), map());
		run.run(STORES, "save", store("ADD", "[PRIVATE]", 0, "B", 0, 0), map());
		ItemSequence list = (ItemSequence) run.run(STORES, "fillList", map(), map("strSelectedPredefinedOrder", "Privacy_Description"))
				.getFormData().get("tblList");
		// Four rows come back for three saves. ACCOUNT's store C is listed first with id 1
		// although it was saved second, since its ids count apart from the '[PRIVATE]' ones; the
		// row at index 2 carries id 2.
		assertEquals(4, list.size());
		assertEquals("ACCOUNT", list.get(0).strGet("S_User"));
		assertEquals(1, list.get(0).intGet("ID"));
		assertEquals(2, list.get(2).intGet("ID"));
	}

	@Test
	public void aChangedDiscountRecomputesTheUnitPrices() {
		run.sql("INSERT INTO STORES (S_ID_USER, S_ID_DEVICE, N_ID_STORE, S_DES_STORE) VALUES ('[PRIVATE]', 'DEV', 1, 'Market')");
		run.sql("INSERT INTO ITEMS (S_ID_USER, S_ID_DEVICE, N_ID_ITEM, S_DES_ITEM) VALUES ('[PRIVATE]', 'DEV', 1, 'Milk')");
		run.sql("INSERT INTO STORES_ITEMS (S_ID_USER_STORES, S_ID_DEVICE_STORES, N_ID_STORE, S_ID_USER_ITEMS, S_ID_DEVICE_ITEMS, N_ID_ITEM, N_STATE)"
				+ " VALUES ('[PRIVATE]', 'DEV', 1, '[PRIVATE]', 'DEV', 1, 0)");
		// Price 10 for an amount of 4 gives the stored unit price 2.5, before any discount.
		run.sql("INSERT INTO PRICES (S_ID_USER, S_ID_DEVICE, N_ID_PRICE, F_PRICE, F_AMOUNT, F_UNIT_PRICE, D_LAST_UPDATE, S_ID_USER_STORES,"
				+ " S_ID_DEVICE_STORES, N_ID_STORE, S_ID_USER_ITEMS, S_ID_DEVICE_ITEMS, N_ID_ITEM, B_SELECTED)"
				+ " VALUES ('[PRIVATE]', 'DEV', 1, 10, 4, 2.5, '2020-01-01T00:00:00.000', '[PRIVATE]', 'DEV', 1, '[PRIVATE]', 'DEV', 1, 1)");
		PageContext out = run.run(STORES, "retrieveData", map(), map("cltCurrentRow", map("S_User", "[PRIVATE]", "S_Id_Device", "DEV", "ID", 1)));
		assertEquals(null, out.getFormData().get("hdnOriginalDiscount"));
		run.run(STORES, "save", store("EDIT", "[PRIVATE]", 1, "Market", 20, 0), map());
		out = run.run(ReceptorRun.FUNCTIONS + "ClsPriceFunction", "fillList", map("hdnStrUserItems", "[PRIVATE]", "hdnStrDeviceItems", "DEV",
				"hdnIntItemId", 1, "hdnBlnFilterActiveStore", false), map("strSelectedPredefinedOrder", ""));
		// With the store at 20% off the listed unit price becomes 2.5 × 0.8 = 2.0.
		assertEquals(2.0, ((ItemSequence) out.getFormData().get("tblList")).get(0).dblGet("F_UnitPrice"), 1e-9);
	}
}
