/*
 * Covers the item screens. The first test takes an item through its whole life. It also checks the
 * quantity to buy, which is worked out from target and current stock, and it checks the price list
 * reached from the item row, where selecting a price changes what that item's row shows. The
 * second test adds a unit from inside the item form and expects the form's unit dropdown to select
 * it afterwards.
 */
package com.solbeVex.psl.client.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import app.collection.StringKeyMap;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.forms.FrmItemDetail;
import com.solbeVex.psl.client.forms.FrmItemList;
import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.client.forms.FrmPriceDetail;
import com.solbeVex.psl.client.forms.FrmPriceList;
import com.solbeVex.psl.client.forms.FrmUnitDetail;
import com.solbeVex.psl.testing.AppTestRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.torsaNix.guiComponents.ItfDropdown;
import org.torsaNix.guiComponents.ItfListView;

@RunWith(RobolectricTestRunner.class)
public class ItemScreensTest {

	@Test
	public void itemsAreAddedEditedAndDeletedFromTheMenu() {
		FrmMenu menu = AppTestRun.start();
		AppTestRun.menuEntry(menu, R.id.ACT_ITEMS);
		FrmItemList list = AppTestRun.opened(menu, FrmItemList.class);

		// The list's add action is found here by its title, "New", not by an id.
		AppTestRun.action(list, "New");
		FrmItemDetail detail = AppTestRun.opened(list, FrmItemDetail.class);
		AppTestRun.action(detail, R.id.ACT_SAVE);
		assertTrue(AppTestRun.lastDialogMessage(), AppTestRun.lastDialogMessage().contains("must be completed"));
		assertFalse(detail.isFinishing());

		AppTestRun.type(detail, R.id.TXT_DESCRIPTION, "Olive Oil");
		// With a target stock of 3 and a current stock of 1, the form fills in a quantity of 3 - 1
		// = 2 as the values are typed, before any save.
		AppTestRun.type(detail, R.id.TXT_TARGET_STOCK, "3");
		AppTestRun.type(detail, R.id.TXT_CURRENT_STOCK, "1");
		assertEquals(2.0, Double.parseDouble(AppTestRun.text(detail, R.id.TXT_QUANTITY)), 0.0);
		AppTestRun.action(detail, R.id.ACT_SAVE);
		assertTrue(detail.isFinishing());
		StringKeyMap<Object> row = AppTestRun.row(list, "Olive Oil");
		// The saved row keeps the same computed quantity, F_Quantity = 2.0.
		assertEquals(2.0, row.dblGet("F_Quantity"), 0.0);

		// The "Prices" row action opens the price list of this item. A price of 10 for a pack size
		// of 2 is added to it.
		AppTestRun.rowAction(list, "Olive Oil", "Prices");
		FrmPriceList prices = AppTestRun.opened(list, FrmPriceList.class);
		AppTestRun.action(prices, "New");
		FrmPriceDetail price = AppTestRun.opened(prices, FrmPriceDetail.class);
		AppTestRun.type(price, R.id.TXT_DESCRIPTION, "Extra Virgin");
		AppTestRun.type(price, R.id.TXT_PRICE, "10");
		AppTestRun.type(price, R.id.TXT_PACK_SIZE, "2");
		AppTestRun.action(price, R.id.ACT_SAVE);
		// Selecting the price marks it for the item. The item list is then reloaded and idled so
		// that its rows reflect the selection before a row view is built.
		AppTestRun.rowAction(prices, "Extra Virgin", "Select Price");
		list.reloadList();
		AppTestRun.idle();
		ItfListView rows = list.findViewById(R.id.LVW_LIST);
		View view = rows.getItemAdapter().getView(AppTestRun.position(rows, "Olive Oil"), null, rows);
		assertEquals("Extra Virgin | Pack Size: 2.00 units | Unit Price: 10.00 $",
				((TextView) view.findViewById(R.id.LBL_LINE_4)).getText().toString());

		AppTestRun.rowAction(list, "Olive Oil", R.id.ACT_EDIT);
		detail = AppTestRun.opened(list, FrmItemDetail.class);
		assertEquals("Olive Oil", AppTestRun.text(detail, R.id.TXT_DESCRIPTION));
		// Current stock 2 against target 3 leaves 1 missing. With the selected price's pack size
		// of 2, that becomes one whole pack, so the quantity stays 2.
		AppTestRun.type(detail, R.id.TXT_CURRENT_STOCK, "2");
		assertEquals("rounded up to a whole pack", 2.0, Double.parseDouble(AppTestRun.text(detail, R.id.TXT_QUANTITY)), 0.0);
		AppTestRun.type(detail, R.id.TXT_DESCRIPTION, "Sunflower Oil");
		AppTestRun.action(detail, R.id.ACT_SAVE);
		assertTrue(AppTestRun.descriptions(list).contains("Sunflower Oil"));
		assertFalse(AppTestRun.descriptions(list).contains("Olive Oil"));

		AppTestRun.rowAction(list, "Sunflower Oil", R.id.ACT_DELETE);
		AppTestRun.answerYes();
		assertFalse(AppTestRun.descriptions(list).contains("Sunflower Oil"));
	}

	/**
	 * BTN_ADD_UNIT opens the unit form from inside the item form. After that form saves, the new
	 * unit "Box" must be the dropdown's selected entry.
	 */
	@Test
	public void aUnitAddedFromTheItemIsSelectedInIt() {
		FrmMenu menu = AppTestRun.start();
		AppTestRun.menuEntry(menu, R.id.ACT_ITEMS);
		FrmItemList list = AppTestRun.opened(menu, FrmItemList.class);
		AppTestRun.action(list, "New");
		FrmItemDetail detail = AppTestRun.opened(list, FrmItemDetail.class);

		detail.findViewById(R.id.BTN_ADD_UNIT).performClick();
		// Lets the click's queued work run so that the unit form has been started when opened()
		// looks for it.
		AppTestRun.idle();
		FrmUnitDetail unit = AppTestRun.opened(detail, FrmUnitDetail.class);
		AppTestRun.type(unit, R.id.TXT_DESCRIPTION, "Box");
		AppTestRun.action(unit, R.id.ACT_SAVE);

		ItfDropdown units = detail.findViewById(R.id.CMB_UNIT);
		assertEquals("Box", units.getSelectedEntry().label);
	}
}
