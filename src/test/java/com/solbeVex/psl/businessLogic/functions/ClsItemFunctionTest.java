/*
 * Runs ClsItemFunction's methods through the receptor on the fixture from setUp, then checks the
 * rows left in STORES_ITEMS, ITEMS and PRICES. The row helper builds the current-row map passed
 * for an item, list runs fillList and requires an empty encoding, and state reads an item's
 * N_STATE in store 1. Each method takes its input from the form map, the extra map, or both, as
 * each call shows.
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
import web.form.OptionList;
import web.form.PageContext;

/**
 * Items through the receptor, in the active store "Market" (10% off): Milk (needed, packs of 3 at
 * 2.0) and Bread: the list with its total, the detail, the states of the items in the store and
 * the stocks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ClsItemFunctionTest {
	private static final String ITEMS = ReceptorRun.FUNCTIONS + "ClsItemFunction";
	private ReceptorRun run;

	@Before
	public void setUp() {
		// The order matters: useMarket creates the store, category and unit that addItem refers
		// to, and addPrice refers to item 11.
		run = new ReceptorRun();
		run.useMarket();
		run.addItem(11, "Milk", 1);
		run.addItem(12, "Bread", 0);
		run.addPrice(21, 11, "Pack", true);
	}

	private static StringKeyMap<Object> row(int id, int state) {
		// Target stock 7 and pack size 3 repeat what addItem and addPrice stored, as a viewer row
		// would carry them.
		return map("S_User", "[PRIVATE]", "S_Id_Device", "DEV", "ID", id, "N_State", state, "TargetStock", 7.0, "F_PackSize", 3.0);
	}

	private PageContext list() {
		PageContext out = run.run(ITEMS, "fillList", map(), map("strSelectedPredefinedOrder", ""));
		assertEquals("", out.getEncoding());
		return out;
	}

	/**
	 * Milk starts in state 1 and Bread in state 0; state 2 is written by setItemState below.
	 */
	private Object state(int id) {
		return run.value("SELECT N_STATE FROM STORES_ITEMS WHERE N_ID_STORE = 1 AND N_ID_ITEM = " + id);
	}

	@Test
	public void listShowsTheStoreItemsAndTotalsTheNeededOnes() {
		PageContext out = list();
		ItemSequence list = (ItemSequence) out.getFormData().get("tblList");
		assertEquals(2, list.size());
		// Bread comes first even though it was added after Milk.
		assertEquals("Bread", list.get(0).strGet("Description"));
		assertEquals("Dairy", list.get(1).strGet("CategoryDescription"));
		// 7 wanted in packs of 3: 3 packs at 2.0, less 10%
		assertEquals(5.4, out.getExtraData().dblGet("dblTotalPrice"), 1e-9);
		// The store's discount is reported as the percentage 10, not as 0.1.
		assertEquals(10.0, out.getExtraData().dblGet("dblActiveStoreDiscount"), 0);
	}

	@Test
	public void insertRelatesTheItemToThePredefinedAndTheActiveStore() {
		OptionList category = new OptionList();
		OptionList unit = new OptionList();
		// Only the unit is chosen, unit 1, which is Litre; the empty category list leaves the item
		// without a category.
		unit.selectedValue = 1;
		PageContext out = run.run(ITEMS, "save", map("hdnState", "ADD", "hdnUser", "[PRIVATE]", "hdnDevice", "DEV", "hdnId", 0,
				"hdnStrImage", null, "txtDescription", "Eggs", "hdnStrUserCategories", null, "hdnStrDeviceCategories", null,
				"cmbCategory", category, "txtTargetStock", 12.0, "txtCurrentStock", 0.0, "txtQuantity", 12.0,
				"hdnStrUserUnits", "[PRIVATE]", "hdnStrDeviceUnits", "DEV", "cmbUnit", unit, "txaNotes", "", "hdnIntState", 1), map());
		assertEquals("", out.getEncoding());
		// The new item gets id 1 and takes hdnIntState 1 in the active store, while its relation
		// to the predefined store 0 starts at 0.
		assertEquals(1, state(1));
		assertEquals(0, run.value("SELECT N_STATE FROM STORES_ITEMS WHERE N_ID_STORE = 0 AND N_ID_ITEM = 1"));
		// Sorted by description, Eggs falls between Bread and Milk, at index 1.
		assertEquals("Litre", ((ItemSequence) list().getFormData().get("tblList")).get(1).strGet("UnitDescription"));
	}

	@Test
	public void retrieveReportsTheStateAndTheSelectedPrice() {
		// retrieveData takes the item from cltCurrentRow in the extra values, with hdnState EDIT.
		PageContext out = run.run(ITEMS, "retrieveData", map("hdnState", "EDIT"), map("cltCurrentRow", row(11, 1)));
		assertEquals("", out.getEncoding());
		assertEquals("Milk", out.getFormData().strGet("txtDescription"));
		assertEquals(1, out.getFormData().intGet("hdnIntState"));
		// Milk's selected price (B_SELECTED 1) supplies both the price label and the pack size of
		// 3.
		assertEquals("Pack", out.getFormData().strGet("lblPriceDescription"));
		assertEquals(3.0, out.getExtraData().dblGet("dblPackSize"), 0);
	}

	@Test
	public void statesChangeForOneItemOrTheWholeList() {
		// setItemState changes one item, chosen by its user, device and id.
		run.run(ITEMS, "setItemState", map(), map("strUser", "[PRIVATE]", "strDeviceId", "DEV", "intItemId", 12, "intState", 2));
		assertEquals(2, state(12));
		ItemSequence table = new ItemSequence();
		table.add(row(11, 1));
		table.add(row(12, 2));
		// Milk, in state 1 like intState, goes to 0; Bread, at 2, keeps its state.
		run.run(ITEMS, "setAllAsUnneeded", map("tblList", table), map("intState", 1));
		assertEquals(0, state(11));
		assertEquals(2, state(12));
	}

	@Test
	public void anUnselectedItemLeavesTheStoreAndComesBackAsNeeded() {
		// Unselecting Bread drops its relation to the active store, so the list keeps only Milk.
		run.run(ITEMS, "unselectItem", map(), map("cltCurrentRow", row(12, 0)));
		assertEquals(1, ((ItemSequence) list().getFormData().get("tblList")).size());
		PageContext out = run.run(ITEMS, "addExistingItem", map(), map("strUser", "[PRIVATE]", "strDeviceId", "DEV", "intItemId", 12,
				"intState", 0, "blnActive", false));
		assertEquals("The item has been related to the active store and set as 'Needed'", out.getExtraData().strGet("strMessage"));
		// Adding Bread back relates it again with state 1, although intState was 0.
		assertEquals(1, state(12));
	}

	@Test
	public void resetCurrentStocksBuysTheTargetInWholePacks() {
		ItemSequence table = new ItemSequence();
		table.add(row(11, 1));
		// Current stock is set to 0, so all 7 are needed; in packs of 3 that is 3 whole packs, so
		// 9 to buy.
		run.run(ITEMS, "resetCurrentStocks", map("tblList", table), map());
		assertEquals(0.0, run.value("SELECT F_CURRENT_STOCK FROM ITEMS WHERE N_ID_ITEM = 11"));
		assertEquals(9.0, run.value("SELECT F_QUANTITY FROM ITEMS WHERE N_ID_ITEM = 11"));
	}

	@Test
	public void categoriesAreOfferedWithTheCurrentOneSelected() {
		OptionList categories = (OptionList) run.run(ITEMS, "retrieveCategories", map(), map("intCode", 1,
				"cltExtraPKValues", map("strUser", "[PRIVATE]", "strDeviceId", "DEV"))).getFormData().get("cmbCategory");
		// There is one Dairy category, so the list holds one other entry besides it, and intCode 1
		// selects Dairy.
		assertEquals(2, categories.getItemCount());
		assertEquals("Dairy", categories.findSelectedItem().label);
	}

	@Test
	public void deleteTakesTheStoreRelationsAndPricesAlong() {
		run.run(ITEMS, "delete", map(), map("cltCurrentRow", row(11, 1)));
		// Deleting Milk removes its store relations and also its only price, which leaves PRICES
		// empty.
		assertEquals(0, run.value("SELECT COUNT(*) FROM STORES_ITEMS WHERE N_ID_ITEM = 11"));
		assertEquals(0, run.value("SELECT COUNT(*) FROM PRICES"));
	}
}
