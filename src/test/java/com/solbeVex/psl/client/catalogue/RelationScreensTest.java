/*
 * Checks how items and stores are linked, from both sides. The helpers create an item or a store
 * through its own list screen and return that list, still open. One test shows the relations
 * screen being refused right after start-up, when the message names predefined stores. The other
 * two toggle a link twice, once from the active store's side and once from the item's side, and
 * expect it back where it began.
 */
package com.solbeVex.psl.client.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.ClsAppPsl;
import com.solbeVex.psl.client.forms.FrmItemDetail;
import com.solbeVex.psl.client.forms.FrmItemList;
import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.client.forms.FrmRelatedStoresList;
import com.solbeVex.psl.client.forms.FrmRelationsList;
import com.solbeVex.psl.client.forms.FrmStoreDetail;
import com.solbeVex.psl.client.forms.FrmStoreList;
import com.solbeVex.psl.testing.AppTestRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RelationScreensTest {

	/**
	 * Creates one item through the Items menu entry and returns the item list, which stays open
	 * for row actions.
	 */
	private static FrmItemList itemList(FrmMenu menu, String item) {
		AppTestRun.menuEntry(menu, R.id.ACT_ITEMS);
		FrmItemList items = AppTestRun.opened(menu, FrmItemList.class);
		AppTestRun.action(items, "New");
		FrmItemDetail detail = AppTestRun.opened(items, FrmItemDetail.class);
		AppTestRun.type(detail, R.id.TXT_DESCRIPTION, item);
		AppTestRun.action(detail, R.id.ACT_SAVE);
		return items;
	}

	/**
	 * Creates one store through the Stores menu entry and returns the store list, which stays open
	 * for row actions.
	 */
	private static FrmStoreList storeList(FrmMenu menu, String store) {
		AppTestRun.menuEntry(menu, R.id.ACT_STORES);
		FrmStoreList stores = AppTestRun.opened(menu, FrmStoreList.class);
		AppTestRun.action(stores, R.id.ACT_ADD);
		FrmStoreDetail detail = AppTestRun.opened(stores, FrmStoreDetail.class);
		AppTestRun.type(detail, R.id.TXT_DESCRIPTION, store);
		AppTestRun.action(detail, R.id.ACT_SAVE);
		return stores;
	}

	/**
	 * Straight after start-up, the relations entry shows a refusal about predefined stores. No
	 * form is started, which getNextStartedActivity returning null confirms.
	 */
	@Test
	public void relationsOfThePredefinedStoreAreRefused() {
		FrmMenu menu = AppTestRun.start();
		AppTestRun.menuEntry(menu, R.id.ACT_RELATIONS);
		assertTrue(AppTestRun.lastDialogMessage(), AppTestRun.lastDialogMessage().startsWith("Item assignments for Predefined Stores cannot be edited"));
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void itemsAreRelatedAndUnrelatedToTheActiveStore() {
		FrmMenu menu = AppTestRun.start();
		itemList(menu, "Rice");
		FrmStoreList stores = storeList(menu, "Corner Shop");
		// "Activate" makes Corner Shop the application's active store, and the relations screen
		// then works on that store.
		AppTestRun.rowAction(stores, "Corner Shop", "Activate");
		assertEquals("Corner Shop", ClsAppPsl.getInstance().getActiveStoreDescription());

		AppTestRun.menuEntry(menu, R.id.ACT_RELATIONS);
		FrmRelationsList relations = AppTestRun.opened(menu, FrmRelationsList.class);
		// The starting link state is read rather than assumed. One tap must flip it and a second
		// tap must restore it.
		boolean related = AppTestRun.row(relations, "Rice").blnGet("B_Selected");
		AppTestRun.tapRow(relations, "Rice");
		assertEquals(!related, AppTestRun.row(relations, "Rice").blnGet("B_Selected"));
		AppTestRun.tapRow(relations, "Rice");
		assertEquals(related, AppTestRun.row(relations, "Rice").blnGet("B_Selected"));
	}

	/**
	 * The store is created before the item so that it appears in the item's related-stores list.
	 * The same two-tap toggle is then checked from the item's side.
	 */
	@Test
	public void storesAreRelatedAndUnrelatedToAnItem() {
		FrmMenu menu = AppTestRun.start();
		storeList(menu, "Corner Shop");
		FrmItemList items = itemList(menu, "Rice");

		AppTestRun.rowAction(items, "Rice", "Manage Related Stores");
		FrmRelatedStoresList stores = AppTestRun.opened(items, FrmRelatedStoresList.class);
		boolean related = AppTestRun.row(stores, "Corner Shop").blnGet("B_Selected");
		AppTestRun.tapRow(stores, "Corner Shop");
		assertEquals(!related, AppTestRun.row(stores, "Corner Shop").blnGet("B_Selected"));
		AppTestRun.tapRow(stores, "Corner Shop");
		assertEquals(related, AppTestRun.row(stores, "Corner Shop").blnGet("B_Selected"));
	}
}
