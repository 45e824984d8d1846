package com.solbeVex.psl.client.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.collection.StringKeyMap;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.forms.FrmItemDetail;
import com.solbeVex.psl.client.forms.FrmItemList;
import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.client.forms.FrmUnitDetail;
import com.solbeVex.psl.testing.AppTestRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.torsaNix.guiComponents.ItfDropdown;

@RunWith(RobolectricTestRunner.class)
public class ItemScreensTest {

	@Test
	public void itemsAreAddedEditedAndDeletedFromTheMenu() {
		FrmMenu menu = AppTestRun.start();
		AppTestRun.menuEntry(menu, R.id.ACT_ITEMS);
		FrmItemList list = AppTestRun.opened(menu, FrmItemList.class);

		AppTestRun.action(list, "New");
		FrmItemDetail detail = AppTestRun.opened(list, FrmItemDetail.class);
		AppTestRun.action(detail, R.id.ACT_SAVE);
		assertTrue(AppTestRun.lastDialogMessage(), AppTestRun.lastDialogMessage().contains("must be completed"));
		assertFalse(detail.isFinishing());

		AppTestRun.type(detail, R.id.TXT_DESCRIPTION, "Olive Oil");
		AppTestRun.type(detail, R.id.TXT_TARGET_STOCK, "3");
		AppTestRun.type(detail, R.id.TXT_CURRENT_STOCK, "1");
		assertEquals(2.0, Double.parseDouble(AppTestRun.text(detail, R.id.TXT_QUANTITY)), 0.0);
		AppTestRun.action(detail, R.id.ACT_SAVE);
		assertTrue(detail.isFinishing());
		StringKeyMap<Object> row = AppTestRun.row(list, "Olive Oil");
		assertEquals(2.0, row.dblGet("F_Quantity"), 0.0);

		AppTestRun.rowAction(list, "Olive Oil", R.id.ACT_EDIT);
		detail = AppTestRun.opened(list, FrmItemDetail.class);
		assertEquals("Olive Oil", AppTestRun.text(detail, R.id.TXT_DESCRIPTION));
		AppTestRun.type(detail, R.id.TXT_DESCRIPTION, "Sunflower Oil");
		AppTestRun.action(detail, R.id.ACT_SAVE);
		assertTrue(AppTestRun.descriptions(list).contains("Sunflower Oil"));
		assertFalse(AppTestRun.descriptions(list).contains("Olive Oil"));

		AppTestRun.rowAction(list, "Sunflower Oil", R.id.ACT_DELETE);
		AppTestRun.answerYes();
		assertFalse(AppTestRun.descriptions(list).contains("Sunflower Oil"));
	}

	@Test
	public void aUnitAddedFromTheItemIsSelectedInIt() {
		FrmMenu menu = AppTestRun.start();
		AppTestRun.menuEntry(menu, R.id.ACT_ITEMS);
		FrmItemList list = AppTestRun.opened(menu, FrmItemList.class);
		AppTestRun.action(list, "New");
		FrmItemDetail detail = AppTestRun.opened(list, FrmItemDetail.class);

		detail.findViewById(R.id.BTN_ADD_UNIT).performClick();
		AppTestRun.idle();
		FrmUnitDetail unit = AppTestRun.opened(detail, FrmUnitDetail.class);
		AppTestRun.type(unit, R.id.TXT_DESCRIPTION, "Box");
		AppTestRun.action(unit, R.id.ACT_SAVE);

		ItfDropdown units = detail.findViewById(R.id.CMB_UNIT);
		assertEquals("Box", units.getSelectedEntry().label);
	}
}
