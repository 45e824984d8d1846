/*
 * Checks the shopping, picked-up and easy-shopping lists of the active store, each built from the
 * item states that setUp gives: Milk 1, Bread 2, Salt 0. Milk also has one selected price.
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

import web.form.ItemSequence;
import web.form.PageContext;

/**
 * The lists of the active store "Market" (10% off) by state: Milk needed (packs of 3 at 2.0, 7 to
 * buy), Bread picked up, Salt not needed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ShoppingListsTest {
	private ReceptorRun run;

	@Before
	public void setUp() {
		run = new ReceptorRun();
		run.useMarket();
		run.addItem(11, "Milk", 1);
		run.addItem(12, "Bread", 2);
		run.addItem(13, "Salt", 0);
		run.addPrice(21, 11, "Pack", true);
	}

	@Test
	public void shoppingListHasTheNeededItemsAndTheirDiscountedTotal() {
		PageContext out = run.run(ReceptorRun.FUNCTIONS + "ClsShoppingFunction", "fillList", map(), map("strSelectedPredefinedOrder", ""));
		ItemSequence list = (ItemSequence) out.getFormData().get("tblList");
		assertEquals(1, list.size());
		// Only Milk is listed; 3.0 units at the pack price 2.0 make 6.0, and Market's 10% off
		// leaves 5.4 in the extra data.
		assertEquals(3.0, list.get(0).dblGet("F_Units"), 0);
		assertEquals(5.4, out.getExtraData().dblGet("dblTotalPrice"), 1e-9);
	}

	@Test
	public void pickedUpListHasThePickedUpItems() {
		ItemSequence list = run.list("ClsPickedUpFunction", map());
		assertEquals(1, list.size());
		// Bread, the item in state 2, is the one row.
		assertEquals("Bread", list.get(0).strGet("Description"));
	}

	@Test
	public void easyShoppingListsNeededAndPickedUpItemsWithTheStoreImage() {
		run.sql("UPDATE STORES SET S_IMAGE = 'market.png' WHERE N_ID_STORE = 1");
		// Milk and Bread, the needed and picked-up items, make two rows; initList, called by bare
		// name, returns the image set on store 1.
		assertEquals(2, run.list("ClsEasyShoppingFunction", map()).size());
		PageContext out = run.run("ClsEasyShoppingFunction", "initList");
		assertEquals("", out.getEncoding());
		assertEquals("market.png", out.getExtraData().strGet("strImage"));
	}
}
