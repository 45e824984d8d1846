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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RelationScreensTest {

	private static FrmItemList itemList(FrmMenu menu, String item) {
		AppRun.menuEntry(menu, R.id.ACT_ITEMS);
		FrmItemList items = AppRun.opened(menu, FrmItemList.class);
		AppRun.action(items, "New");
		FrmItemDetail detail = AppRun.opened(items, FrmItemDetail.class);
		AppRun.type(detail, R.id.TXT_DESCRIPTION, item);
		AppRun.action(detail, R.id.ACT_SAVE);
		return items;
	}

	private static FrmStoreList storeList(FrmMenu menu, String store) {
		AppRun.menuEntry(menu, R.id.ACT_STORES);
		FrmStoreList stores = AppRun.opened(menu, FrmStoreList.class);
		AppRun.action(stores, R.id.ACT_ADD);
		FrmStoreDetail detail = AppRun.opened(stores, FrmStoreDetail.class);
		AppRun.type(detail, R.id.TXT_DESCRIPTION, store);
		AppRun.action(detail, R.id.ACT_SAVE);
		return stores;
	}

	@Test
	public void relationsOfThePredefinedStoreAreRefused() {
		FrmMenu menu = AppRun.start();
		AppRun.menuEntry(menu, R.id.ACT_RELATIONS);
		assertTrue(AppRun.lastDialogMessage(), AppRun.lastDialogMessage().startsWith("Item assignments for Predefined Stores cannot be edited"));
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void itemsAreRelatedAndUnrelatedToTheActiveStore() {
		FrmMenu menu = AppRun.start();
		itemList(menu, "Rice");
		FrmStoreList stores = storeList(menu, "Corner Shop");
		AppRun.rowAction(stores, "Corner Shop", "Activate");
		assertEquals("Corner Shop", ClsAppPsl.getInstance().getActiveStoreDescription());

		AppRun.menuEntry(menu, R.id.ACT_RELATIONS);
		FrmRelationsList relations = AppRun.opened(menu, FrmRelationsList.class);
		boolean related = AppRun.row(relations, "Rice").blnGet("B_Selected");
		AppRun.tapRow(relations, "Rice");
		assertEquals(!related, AppRun.row(relations, "Rice").blnGet("B_Selected"));
		AppRun.tapRow(relations, "Rice");
		assertEquals(related, AppRun.row(relations, "Rice").blnGet("B_Selected"));
	}

	@Test
	public void storesAreRelatedAndUnrelatedToAnItem() {
		FrmMenu menu = AppRun.start();
		storeList(menu, "Corner Shop");
		FrmItemList items = itemList(menu, "Rice");

		AppRun.rowAction(items, "Rice", "Manage Related Stores");
		FrmRelatedStoresList stores = AppRun.opened(items, FrmRelatedStoresList.class);
		boolean related = AppRun.row(stores, "Corner Shop").blnGet("B_Selected");
		AppRun.tapRow(stores, "Corner Shop");
		assertEquals(!related, AppRun.row(stores, "Corner Shop").blnGet("B_Selected"));
		AppRun.tapRow(stores, "Corner Shop");
		assertEquals(related, AppRun.row(stores, "Corner Shop").blnGet("B_Selected"));
	}
}
