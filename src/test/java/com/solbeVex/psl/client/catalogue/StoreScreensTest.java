package com.solbeVex.psl.client.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.collection.StringKeyMap;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.client.forms.FrmStoreDetail;
import com.solbeVex.psl.client.forms.FrmStoreList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreScreensTest {

	@Test
	public void storesAreAddedEditedAndDeletedFromTheMenu() {
		FrmMenu menu = AppRun.start();
		AppRun.menuEntry(menu, R.id.ACT_STORES);
		FrmStoreList list = AppRun.opened(menu, FrmStoreList.class);

		AppRun.action(list, R.id.ACT_ADD);
		FrmStoreDetail detail = AppRun.opened(list, FrmStoreDetail.class);
		AppRun.action(detail, R.id.ACT_SAVE);
		assertTrue(AppRun.lastDialogMessage(), AppRun.lastDialogMessage().contains("must be completed"));
		assertFalse(detail.isFinishing());

		// with no shopping group a new store can only be private
		assertFalse(detail.findViewById(R.id.RDB_PUBLIC).isEnabled());
		AppRun.type(detail, R.id.TXT_DESCRIPTION, "Corner Shop");
		AppRun.type(detail, R.id.TXT_DISCOUNT, "5");
		AppRun.action(detail, R.id.ACT_SAVE);
		assertTrue(detail.isFinishing());
		StringKeyMap<Object> row = AppRun.row(list, "Corner Shop");
		assertEquals("[PRIVATE]", row.strGet("S_User"));
		assertEquals(5.0, row.dblGet("F_Discount"), 0.0);
		assertTrue(AppRun.sections(list).toString(), AppRun.sections(list).contains("Private"));

		AppRun.tapRow(list, "Corner Shop");
		detail = AppRun.opened(list, FrmStoreDetail.class);
		assertEquals("Corner Shop", AppRun.text(detail, R.id.TXT_DESCRIPTION));
		AppRun.type(detail, R.id.TXT_DESCRIPTION, "Corner Market");
		AppRun.action(detail, R.id.ACT_SAVE);
		assertTrue(AppRun.descriptions(list).contains("Corner Market"));
		assertFalse(AppRun.descriptions(list).contains("Corner Shop"));

		AppRun.rowAction(list, "Corner Market", R.id.ACT_DELETE);
		AppRun.answerYes();
		assertFalse(AppRun.descriptions(list).contains("Corner Market"));
	}
}
