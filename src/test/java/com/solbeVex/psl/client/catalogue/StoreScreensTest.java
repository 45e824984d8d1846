/*
 * Takes a store through its whole life from the menu: a refused empty save, creation with a
 * discount, a rename and a deletion. The list stays open while each detail form saves and
 * finishes. It also checks how a private store is shown, both in its row and in the list's
 * sections.
 */
package com.solbeVex.psl.client.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.collection.StringKeyMap;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.client.forms.FrmStoreDetail;
import com.solbeVex.psl.client.forms.FrmStoreList;
import com.solbeVex.psl.testing.AppTestRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreScreensTest {

	@Test
	public void storesAreAddedEditedAndDeletedFromTheMenu() {
		FrmMenu menu = AppTestRun.start();
		AppTestRun.menuEntry(menu, R.id.ACT_STORES);
		FrmStoreList list = AppTestRun.opened(menu, FrmStoreList.class);

		AppTestRun.action(list, R.id.ACT_ADD);
		FrmStoreDetail detail = AppTestRun.opened(list, FrmStoreDetail.class);
		// Saving with no description is refused with a "must be completed" dialog, and the form
		// stays open.
		AppTestRun.action(detail, R.id.ACT_SAVE);
		assertTrue(AppTestRun.lastDialogMessage(), AppTestRun.lastDialogMessage().contains("must be completed"));
		assertFalse(detail.isFinishing());

		// with no shopping group a new store can only be private
		assertFalse(detail.findViewById(R.id.RDB_PUBLIC).isEnabled());
		AppTestRun.type(detail, R.id.TXT_DESCRIPTION, "Corner Shop");
		// A discount of 5 is stored in the row as F_Discount = 5.0.
		AppTestRun.type(detail, R.id.TXT_DISCOUNT, "5");
		AppTestRun.action(detail, R.id.ACT_SAVE);
		assertTrue(detail.isFinishing());
		StringKeyMap<Object> row = AppTestRun.row(list, "Corner Shop");
		// A private store's S_User reads "[PRIVATE]", and the list files it under a "Private"
		// section.
		assertEquals("[PRIVATE]", row.strGet("S_User"));
		assertEquals(5.0, row.dblGet("F_Discount"), 0.0);
		assertTrue(AppTestRun.sections(list).toString(), AppTestRun.sections(list).contains("Private"));

		// Tapping the row reopens the stored description. The rename must replace the old row, not
		// add a new one.
		AppTestRun.tapRow(list, "Corner Shop");
		detail = AppTestRun.opened(list, FrmStoreDetail.class);
		assertEquals("Corner Shop", AppTestRun.text(detail, R.id.TXT_DESCRIPTION));
		AppTestRun.type(detail, R.id.TXT_DESCRIPTION, "Corner Market");
		AppTestRun.action(detail, R.id.ACT_SAVE);
		assertTrue(AppTestRun.descriptions(list).contains("Corner Market"));
		assertFalse(AppTestRun.descriptions(list).contains("Corner Shop"));

		// The store is removed only after answerYes confirms the delete.
		AppTestRun.rowAction(list, "Corner Market", R.id.ACT_DELETE);
		AppTestRun.answerYes();
		assertFalse(AppTestRun.descriptions(list).contains("Corner Market"));
	}
}
