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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.torsaNix.guiComponents.ItfDropdown;

@RunWith(RobolectricTestRunner.class)
public class ItemScreensTest {

	@Test
	public void itemsAreAddedEditedAndDeletedFromTheMenu() {
		FrmMenu menu = AppRun.start();
		AppRun.menuEntry(menu, R.id.ACT_ITEMS);
		FrmItemList list = AppRun.opened(menu, FrmItemList.class);

		AppRun.action(list, "New");
		FrmItemDetail detail = AppRun.opened(list, FrmItemDetail.class);
		AppRun.action(detail, R.id.ACT_SAVE);
		assertTrue(AppRun.lastDialogMessage(), AppRun.lastDialogMessage().contains("must be completed"));
		assertFalse(detail.isFinishing());

		AppRun.type(detail, R.id.TXT_DESCRIPTION, "Olive Oil");
		AppRun.type(detail, R.id.TXT_TARGET_STOCK, "3");
		AppRun.type(detail, R.id.TXT_CURRENT_STOCK, "1");
		assertEquals(2.0, Double.parseDouble(AppRun.text(detail, R.id.TXT_QUANTITY)), 0.0);
		AppRun.action(detail, R.id.ACT_SAVE);
		assertTrue(detail.isFinishing());
		StringKeyMap<Object> row = AppRun.row(list, "Olive Oil");
		assertEquals(2.0, row.dblGet("F_Quantity"), 0.0);

		AppRun.rowAction(list, "Olive Oil", R.id.ACT_EDIT);
		detail = AppRun.opened(list, FrmItemDetail.class);
		assertEquals("Olive Oil", AppRun.text(detail, R.id.TXT_DESCRIPTION));
		AppRun.type(detail, R.id.TXT_DESCRIPTION, "Sunflower Oil");
		AppRun.action(detail, R.id.ACT_SAVE);
		assertTrue(AppRun.descriptions(list).contains("Sunflower Oil"));
		assertFalse(AppRun.descriptions(list).contains("Olive Oil"));

		AppRun.rowAction(list, "Sunflower Oil", R.id.ACT_DELETE);
		AppRun.answerYes();
		assertFalse(AppRun.descriptions(list).contains("Sunflower Oil"));
	}

	@Test
	public void aUnitAddedFromTheItemIsSelectedInIt() {
		FrmMenu menu = AppRun.start();
		AppRun.menuEntry(menu, R.id.ACT_ITEMS);
		FrmItemList list = AppRun.opened(menu, FrmItemList.class);
		AppRun.action(list, "New");
		FrmItemDetail detail = AppRun.opened(list, FrmItemDetail.class);

		detail.findViewById(R.id.BTN_ADD_UNIT).performClick();
		AppRun.idle();
		FrmUnitDetail unit = AppRun.opened(detail, FrmUnitDetail.class);
		AppRun.type(unit, R.id.TXT_DESCRIPTION, "Box");
		AppRun.action(unit, R.id.ACT_SAVE);

		ItfDropdown units = detail.findViewById(R.id.CMB_UNIT);
		assertEquals("Box", units.getSelectedEntry().label);
	}
}
