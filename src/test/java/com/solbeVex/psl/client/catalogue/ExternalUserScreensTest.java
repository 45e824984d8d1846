/*
 * Takes external users through their whole life from the menu: a refused empty save, creation of
 * two users, a rename and a deletion. AppTestRun.open clicks the menu entry and returns the opened
 * list in one call. The list stays open while each detail form saves and finishes.
 */
package com.solbeVex.psl.client.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.forms.FrmExternalUserDetail;
import com.solbeVex.psl.client.forms.FrmExternalUserList;
import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.testing.AppTestRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExternalUserScreensTest {

	@Test
	public void externalUsersAreAddedEditedAndDeletedFromTheMenu() {
		FrmMenu menu = AppTestRun.start();
		FrmExternalUserList list = AppTestRun.open(menu, R.id.ACT_EXTERNAL_USERS, FrmExternalUserList.class);

		AppTestRun.action(list, R.id.ACT_ADD);
		FrmExternalUserDetail detail = AppTestRun.opened(list, FrmExternalUserDetail.class);
		// An empty description is refused with a "must be completed" dialog, and the detail form
		// stays open.
		AppTestRun.action(detail, R.id.ACT_SAVE);
		assertTrue(AppTestRun.lastDialogMessage(), AppTestRun.lastDialogMessage().contains("must be completed"));
		assertFalse(detail.isFinishing());

		AppTestRun.type(detail, R.id.TXT_DESCRIPTION, "Grandma");
		AppTestRun.action(detail, R.id.ACT_SAVE);
		assertTrue(detail.isFinishing());
		// A second user is added so the list holds two rows. The full-list check below expects
		// exactly these two descriptions, in this order.
		AppTestRun.action(list, R.id.ACT_ADD);
		detail = AppTestRun.opened(list, FrmExternalUserDetail.class);
		AppTestRun.type(detail, R.id.TXT_DESCRIPTION, "Neighbour");
		AppTestRun.action(detail, R.id.ACT_SAVE);
		assertEquals("[Grandma, Neighbour]", AppTestRun.descriptions(list).toString());

		// Tapping a row reopens the stored description. Saving under a new name replaces the row
		// instead of adding one.
		AppTestRun.tapRow(list, "Grandma");
		detail = AppTestRun.opened(list, FrmExternalUserDetail.class);
		assertEquals("Grandma", AppTestRun.text(detail, R.id.TXT_DESCRIPTION));
		AppTestRun.type(detail, R.id.TXT_DESCRIPTION, "Grandpa");
		AppTestRun.action(detail, R.id.ACT_SAVE);
		assertTrue(AppTestRun.descriptions(list).contains("Grandpa"));
		assertFalse(AppTestRun.descriptions(list).contains("Grandma"));

		// The deletion takes effect only once answerYes confirms it.
		AppTestRun.rowAction(list, "Grandpa", R.id.ACT_DELETE);
		AppTestRun.answerYes();
		assertFalse(AppTestRun.descriptions(list).contains("Grandpa"));
	}
}
