/*
 * Exercises the price list of an item. Each test first creates a new item, "Rice", and opens its
 * prices from the item list. addPrice fills a new price form but leaves saving to the caller, so a
 * test can check refused input as well as accepted input. The first test covers validation, unit
 * price, selection, the store filter, renaming and deletion. The second test covers picking a
 * description from those already used.
 */
package com.solbeVex.psl.client.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.forms.FrmItemDetail;
import com.solbeVex.psl.client.forms.FrmItemList;
import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.client.forms.FrmPriceDescriptionChooser;
import com.solbeVex.psl.client.forms.FrmPriceDetail;
import com.solbeVex.psl.client.forms.FrmPriceList;
import com.solbeVex.psl.testing.AppTestRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PriceScreensTest {

	/** The price list of a new item "Rice", opened from the item list as the user does. */
	private static FrmPriceList pricesOfRice() {
		FrmMenu menu = AppTestRun.start();
		AppTestRun.menuEntry(menu, R.id.ACT_ITEMS);
		FrmItemList items = AppTestRun.opened(menu, FrmItemList.class);
		AppTestRun.action(items, "New");
		FrmItemDetail item = AppTestRun.opened(items, FrmItemDetail.class);
		AppTestRun.type(item, R.id.TXT_DESCRIPTION, "Rice");
		// The item is saved first so that it becomes a row whose "Prices" action can be invoked.
		AppTestRun.action(item, R.id.ACT_SAVE);
		AppTestRun.rowAction(items, "Rice", "Prices");
		return AppTestRun.opened(items, FrmPriceList.class);
	}

	/**
	 * Opens a new price form and types the three fields. The form is returned open and unsaved,
	 * with strings passed as typed, so an empty string leaves a field blank.
	 */
	private static FrmPriceDetail addPrice(FrmPriceList prices, String description, String price, String packSize) {
		AppTestRun.action(prices, "New");
		FrmPriceDetail detail = AppTestRun.opened(prices, FrmPriceDetail.class);
		AppTestRun.type(detail, R.id.TXT_DESCRIPTION, description);
		AppTestRun.type(detail, R.id.TXT_PRICE, price);
		AppTestRun.type(detail, R.id.TXT_PACK_SIZE, packSize);
		return detail;
	}

	@Test
	public void pricesAreAddedSelectedFilteredEditedAndDeleted() {
		FrmPriceList prices = pricesOfRice();
		// The price is left empty, so Save is refused with a "must be completed" dialog and the
		// form stays open.
		FrmPriceDetail detail = addPrice(prices, "Brand A", "", "4");
		AppTestRun.action(detail, R.id.ACT_SAVE);
		assertTrue(AppTestRun.lastDialogMessage(), AppTestRun.lastDialogMessage().contains("must be completed"));
		assertFalse(detail.isFinishing());

		// Typing the price updates the unit price label at once: 12 / 4 (pack size) = 3.00.
		AppTestRun.type(detail, R.id.TXT_PRICE, "12");
		assertEquals("3.00", AppTestRun.text(detail, R.id.LBL_UNIT_PRICE));
		AppTestRun.action(detail, R.id.ACT_SAVE);
		assertTrue(detail.isFinishing());
		// The saved row keeps the same unit price as a number, F_UnitPrice = 3.0.
		assertEquals(3.0, AppTestRun.row(prices, "Brand A").dblGet("F_UnitPrice"), 0.0);

		// The "Select Price" row action sets B_Selected on that price's row.
		AppTestRun.rowAction(prices, "Brand A", "Select Price");
		assertTrue(AppTestRun.row(prices, "Brand A").blnGet("B_Selected"));

		// Choosing "Show All Stores" in the filter changes the header to "Showing all prices", and
		// Brand A is still listed.
		AppTestRun.action(prices, "Select Filter");
		AppTestRun.choose("Show All Stores");
		assertEquals("Showing all prices", AppTestRun.text(prices, R.id.LBL_STORE_HORIZONTAL));
		assertTrue(AppTestRun.descriptions(prices).contains("Brand A"));

		AppTestRun.tapRow(prices, "Brand A");
		detail = AppTestRun.opened(prices, FrmPriceDetail.class);
		assertEquals("Brand A", AppTestRun.text(detail, R.id.TXT_DESCRIPTION));
		AppTestRun.type(detail, R.id.TXT_DESCRIPTION, "Brand B");
		AppTestRun.action(detail, R.id.ACT_SAVE);
		assertTrue(AppTestRun.descriptions(prices).contains("Brand B"));
		assertFalse(AppTestRun.descriptions(prices).contains("Brand A"));

		// Deleting the renamed price needs answerYes to confirm it.
		AppTestRun.rowAction(prices, "Brand B", R.id.ACT_DELETE);
		AppTestRun.answerYes();
		assertFalse(AppTestRun.descriptions(prices).contains("Brand B"));
	}

	@Test
	public void aDescriptionIsChosenFromTheExistingPrices() {
		FrmPriceList prices = pricesOfRice();
		AppTestRun.action(addPrice(prices, "Brand A", "12", "4"), R.id.ACT_SAVE);

		// The second price starts with an empty description, which is then filled from the
		// chooser.
		FrmPriceDetail detail = addPrice(prices, "", "10", "1");
		detail.findViewById(R.id.BTN_DESCRIPTION_CHOOSER).performClick();
		AppTestRun.idle();
		FrmPriceDescriptionChooser chooser = AppTestRun.opened(detail, FrmPriceDescriptionChooser.class);
		// The chooser lists the descriptions of the item's existing prices, only "Brand A" here.
		// Tapping one closes the chooser and copies it into the price form.
		assertEquals("[Brand A]", AppTestRun.descriptions(chooser).toString());
		AppTestRun.tapRow(chooser, "Brand A");
		assertTrue(chooser.isFinishing());
		assertEquals("Brand A", AppTestRun.text(detail, R.id.TXT_DESCRIPTION));
	}
}
