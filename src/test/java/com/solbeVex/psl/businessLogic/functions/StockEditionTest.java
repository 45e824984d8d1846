/*
 * Drives the two editors of Milk, one for the quantity to buy and one for the current stock,
 * through ReceptorRun. Both read the item through the cltCurrentRow key built by milk(). Their
 * saves write ITEMS and, when hdnBlnUpdateState is true, the N_STATE of Milk's relation with store
 * 1; item() and state() read these back.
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
import web.form.PageContext;

/**
 * The quantity to buy and current stock editors of Milk (target 7, stock 2, 7 to buy, not needed in
 * the active store "Market", packs of 3).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class StockEditionTest {
	private static final String QUANTITY = ReceptorRun.FUNCTIONS + "ClsQuantityToBuyEditionFunction";
	private static final String STOCK = ReceptorRun.FUNCTIONS + "ClsCurrentStockEditionFunction";
	private ReceptorRun run;

	@Before
	public void setUp() {
		run = new ReceptorRun();
		run.useMarket();
		run.addItem(11, "Milk", 0);
		run.addPrice(21, 11, "Pack", true);
	}

	private static StringKeyMap<Object> milk() {
		return map("cltCurrentRow", map("S_User", "[PRIVATE]", "S_Id_Device", "DEV", "ID", 11));
	}

	private Object item(String column) {
		return run.value("SELECT " + column + " FROM ITEMS WHERE N_ID_ITEM = 11");
	}

	private Object state() {
		// State of Milk's relation with the active store Market, which setUp leaves at 0.
		return run.value("SELECT N_STATE FROM STORES_ITEMS WHERE N_ID_STORE = 1 AND N_ID_ITEM = 11");
	}

	@Test
	public void quantityEditorShowsTheItem() {
		PageContext out = run.run(QUANTITY, "retrieveData", map(), milk());
		assertEquals("Dairy", out.getFormData().strGet("lblCategory"));
		// txtQuantity shows the quantity to buy, 7.
		assertEquals(7.0, out.getFormData().dblGet("txtQuantity"), 0);
	}

	@Test
	public void aSavedQuantityMakesTheItemNeededWhenAsked() {
		run.run(QUANTITY, "save", map("txtQuantity", 4.0, "hdnBlnUpdateState", false), milk());
		assertEquals(4.0, item("F_QUANTITY"));
		// Without hdnBlnUpdateState the quantity is written but the relation keeps state 0; with
		// it, the item becomes needed.
		assertEquals(0, state());
		PageContext out = run.run(QUANTITY, "save", map("txtQuantity", 5.0, "hdnBlnUpdateState", true), milk());
		assertEquals("The current stock has been saved successful", out.getExtraData().strGet("strMessage"));
		assertEquals(1, state());
	}

	@Test
	public void stockEditorShowsTheStockTargetAndPack() {
		PageContext out = run.run(STOCK, "retrieveData", map(), milk());
		assertEquals(2.0, out.getFormData().dblGet("txtCurrentStock"), 0);
		// The current stock goes in the form data; the target and the pack size go in the extra
		// data.
		assertEquals(7.0, out.getExtraData().dblGet("dblTargetStock"), 0);
		assertEquals(3.0, out.getExtraData().dblGet("dblPackSize"), 0);
	}

	@Test
	public void aSavedStockStoresTheQuantityAndTheChosenState() {
		// The quantity is taken from hdnQuantity, and hdnIntState chooses the new state, here 1.
		run.run(STOCK, "save", map("txtCurrentStock", 5.0, "hdnQuantity", 2.0, "hdnBlnUpdateState", true, "hdnIntState", 1), milk());
		assertEquals(5.0, item("F_CURRENT_STOCK"));
		assertEquals(2.0, item("F_QUANTITY"));
		assertEquals(1, state());
	}
}
