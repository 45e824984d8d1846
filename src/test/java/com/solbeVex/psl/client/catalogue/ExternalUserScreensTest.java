package com.solbeVex.psl.client.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.forms.FrmExternalUserDetail;
import com.solbeVex.psl.client.forms.FrmExternalUserList;
import com.solbeVex.psl.client.forms.FrmMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExternalUserScreensTest {

	@Test
	public void externalUsersAreAddedEditedAndDeleted() {
		FrmMenu menu = AppRun.start();
		// no form of the app opens this list: it is opened as the menu opens its lists
		menu.openActivity(FrmExternalUserList.class);
		FrmExternalUserList list = AppRun.opened(menu, FrmExternalUserList.class);

		AppRun.action(list, R.id.ACT_ADD);
		FrmExternalUserDetail detail = AppRun.opened(list, FrmExternalUserDetail.class);
		AppRun.action(detail, R.id.ACT_SAVE);
		assertTrue(AppRun.lastDialogMessage(), AppRun.lastDialogMessage().contains("must be completed"));
		assertFalse(detail.isFinishing());

		AppRun.type(detail, R.id.TXT_DESCRIPTION, "Grandma");
		AppRun.action(detail, R.id.ACT_SAVE);
		assertTrue(detail.isFinishing());
		assertTrue(AppRun.descriptions(list).toString(), AppRun.descriptions(list).contains("Grandma"));

		AppRun.tapRow(list, "Grandma");
		detail = AppRun.opened(list, FrmExternalUserDetail.class);
		assertEquals("Grandma", AppRun.text(detail, R.id.TXT_DESCRIPTION));
		AppRun.type(detail, R.id.TXT_DESCRIPTION, "Grandpa");
		AppRun.action(detail, R.id.ACT_SAVE);
		assertTrue(AppRun.descriptions(list).contains("Grandpa"));
		assertFalse(AppRun.descriptions(list).contains("Grandma"));

		AppRun.rowAction(list, "Grandpa", R.id.ACT_DELETE);
		AppRun.answerYes();
		assertFalse(AppRun.descriptions(list).contains("Grandpa"));
	}
}
