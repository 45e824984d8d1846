/*
 * Turns store-item relations on and off through ClsItemSelectionFunction, ClsRelationsFunction and
 * ClsRelatedStoreFunction, then reads STORES_ITEMS back with SQL. setUp builds stores and items
 * with ReceptorRun's helpers and then edits the relation rows directly. Each test passes the store
 * or item key as hidden form fields, and the rows acted on as cltCurrentRow or as a tblList.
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

/**
 * Relations between stores and items, turned on and off from the item selection, the relations
 * of a store and the related stores of an item. In the store "Market": Milk needed, Bread related
 * but inactive; Salt has no relation. A second store "Shop" has none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class RelationsTest {
	private static final String F = ReceptorRun.FUNCTIONS;
	private ReceptorRun run;

	@Before
	public void setUp() {
		run = new ReceptorRun();
		run.useMarket();
		run.sql("INSERT INTO STORES (S_ID_USER, S_ID_DEVICE, N_ID_STORE, S_DES_STORE) VALUES ('[PRIVATE]', 'DEV', 2, 'Shop')");
		run.addItem(11, "Milk", 1);
		run.addItem(12, "Bread", 0);
		run.addItem(13, "Salt", 0);
		run.sql("UPDATE STORES_ITEMS SET B_ACTIVE = 0 WHERE N_ID_ITEM = 12");
		run.sql("DELETE FROM STORES_ITEMS WHERE N_ID_ITEM = 13");
	}

	private Object relation(String column, int store, int item) {
		// MAX over no rows is NULL, so COALESCE turns a missing relation into -1, apart from an
		// inactive one at 0; rows match on store and item number only.
		return run.value("SELECT COALESCE(MAX(" + column + "), -1) FROM STORES_ITEMS WHERE N_ID_STORE = " + store + " AND N_ID_ITEM = " + item);
	}

	private static StringKeyMap<Object> storeForm(int store) {
		return map("hdnStrUserId", "[PRIVATE]", "hdnStrDeviceId", "DEV", "hdnIntStoreId", store);
	}

	@Test
	public void selectedItemsBecomeNeededInTheActiveStore() {
		// Two of the three items are listed; every row is marked needed before addSelectedItems
		// reads the table back from the form.
		ItemSequence list = run.list("ClsItemSelectionFunction", map("hdnVisibilityMode", "SHOW_ALL"));
		assertEquals(2, list.size());
		for (int i = 0; i < list.size(); i++) {
			list.get(i).set("B_Needed", true);
		}
		run.run(F + "ClsItemSelectionFunction", "addSelectedItems", map("tblList", list), map());
		// Bread's inactive relation becomes needed and active again, and Salt, which had none,
		// gets a new relation in state 1.
		assertEquals(1, relation("N_STATE", 1, 12));
		assertEquals(1, relation("B_ACTIVE", 1, 12));
		assertEquals(1, relation("N_STATE", 1, 13));
	}

	@Test
	public void anInactiveRelationCanBeAddedForAnItem() {
		run.run(F + "ClsItemSelectionFunction", "addInactiveRelation", map(),
				map("cltCurrentRow", map("S_User", "[PRIVATE]", "S_Id_Device", "DEV", "ID", 13)));
		// Salt goes from -1 to a relation row that exists but is inactive and not needed.
		assertEquals(0, relation("B_ACTIVE", 1, 13));
		assertEquals(0, relation("N_STATE", 1, 13));
	}

	@Test
	public void storeRelationsAreSelectedOneByOneOrAllAtOnce() {
		ItemSequence list = run.list("ClsRelationsFunction", storeForm(1));
		assertEquals(3, list.size());
		// Row 0 is Bread: its relation exists but is inactive, so it is not selected.
		StringKeyMap<Object> bread = list.get(0);
		assertEquals(false, bread.get("B_Selected"));
		assertEquals(true, bread.get("B_ExistRelation"));
		run.run(F + "ClsRelationsFunction", "selectItem", storeForm(1), map("cltCurrentRow", bread));
		assertEquals(1, relation("B_ACTIVE", 1, 12));
		// Row 1 is Milk; unselecting keeps its row and sets B_ACTIVE to 0.
		run.run(F + "ClsRelationsFunction", "unselectItem", storeForm(1), map("cltCurrentRow", list.get(1)));
		assertEquals(0, relation("B_ACTIVE", 1, 11));

		StringKeyMap<Object> form = storeForm(2);
		// Shop has no relations, so selectAll creates them, Salt's among them.
		form.add("tblList", run.list("ClsRelationsFunction", storeForm(2)));
		run.run(F + "ClsRelationsFunction", "selectAll", form, map());
		assertEquals(1, relation("B_ACTIVE", 2, 13));
		// The list is fetched again after selectAll, so unselectAll gets the rows as they now
		// stand.
		form.set("tblList", run.list("ClsRelationsFunction", storeForm(2)));
		run.run(F + "ClsRelationsFunction", "unselectAll", form, map());
		assertEquals(0, relation("B_ACTIVE", 2, 11));
	}

	@Test
	public void relatedStoresOfAnItemAreSelectedAndUnselected() {
		StringKeyMap<Object> form = map("hdnStrUserId", "[PRIVATE]", "hdnStrDeviceId", "DEV", "hdnIntItemId", 13);
		ItemSequence stores = run.list("ClsRelatedStoreFunction", form);
		assertEquals(2, stores.size());
		assertEquals("Market", stores.get(0).strGet("Description"));
		assertEquals(false, stores.get(0).get("B_ExistRelation"));
		run.run(F + "ClsRelatedStoreFunction", "selectStore", form, map("cltCurrentRow", stores.get(0)));
		assertEquals(1, relation("B_ACTIVE", 1, 13));
		assertEquals(true, run.list("ClsRelatedStoreFunction", form).get(0).get("B_Selected"));
		run.run(F + "ClsRelatedStoreFunction", "unselectStore", form, map("cltCurrentRow", stores.get(0)));
		// The relation stays in place with B_ACTIVE 0, since a removed row would read as -1.
		assertEquals(0, relation("B_ACTIVE", 1, 13));
	}
}
