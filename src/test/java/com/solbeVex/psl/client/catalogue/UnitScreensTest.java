package com.solbeVex.psl.client.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.client.forms.FrmUnitDetail;
import com.solbeVex.psl.client.forms.FrmUnitList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitScreensTest {

	@Test
	public void unitsAreAddedEditedAndDeletedFromTheMenu() {
		FrmMenu menu = AppRun.start();
		AppRun.menuEntry(menu, R.id.ACT_UNITS);
		FrmUnitList list = AppRun.opened(menu, FrmUnitList.class);

		AppRun.action(list, R.id.ACT_ADD);
		FrmUnitDetail detail = AppRun.opened(list, FrmUnitDetail.class);
		AppRun.action(detail, R.id.ACT_SAVE);
		assertTrue(AppRun.lastDialogMessage(), AppRun.lastDialogMessage().contains("must be completed"));
		assertFalse(detail.isFinishing());

		((EditText) detail.findViewById(R.id.TXT_DESCRIPTION)).setText("Bottle");
		AppRun.action(detail, R.id.ACT_SAVE);
		assertTrue(detail.isFinishing());
		assertTrue(AppRun.descriptions(list).toString(), AppRun.descriptions(list).contains("Bottle"));

		AppRun.tapRow(list, "Bottle");
		detail = AppRun.opened(list, FrmUnitDetail.class);
		assertEquals("Bottle", ((EditText) detail.findViewById(R.id.TXT_DESCRIPTION)).getText().toString());
		((EditText) detail.findViewById(R.id.TXT_DESCRIPTION)).setText("Jar");
		AppRun.action(detail, R.id.ACT_SAVE);
		assertTrue(AppRun.descriptions(list).contains("Jar"));
		assertFalse(AppRun.descriptions(list).contains("Bottle"));

		AppRun.rowAction(list, "Jar", R.id.ACT_DELETE);
		AppRun.answerYes();
		assertFalse(AppRun.descriptions(list).contains("Jar"));
	}
}
