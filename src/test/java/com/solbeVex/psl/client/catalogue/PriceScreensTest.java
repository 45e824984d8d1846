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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PriceScreensTest {

	/** The price list of a new item "Rice", opened from the item list as the user does. */
	private static FrmPriceList pricesOfRice() {
		FrmMenu menu = AppRun.start();
		AppRun.menuEntry(menu, R.id.ACT_ITEMS);
		FrmItemList items = AppRun.opened(menu, FrmItemList.class);
		AppRun.action(items, "New");
		FrmItemDetail item = AppRun.opened(items, FrmItemDetail.class);
		AppRun.type(item, R.id.TXT_DESCRIPTION, "Rice");
		AppRun.action(item, R.id.ACT_SAVE);
		AppRun.rowAction(items, "Rice", "Prices");
		return AppRun.opened(items, FrmPriceList.class);
	}

	private static FrmPriceDetail addPrice(FrmPriceList prices, String description, String price, String packSize) {
		AppRun.action(prices, "New");
		FrmPriceDetail detail = AppRun.opened(prices, FrmPriceDetail.class);
		AppRun.type(detail, R.id.TXT_DESCRIPTION, description);
		AppRun.type(detail, R.id.TXT_PRICE, price);
		AppRun.type(detail, R.id.TXT_PACK_SIZE, packSize);
		return detail;
	}

	@Test
	public void pricesAreAddedSelectedFilteredEditedAndDeleted() {
		FrmPriceList prices = pricesOfRice();
		FrmPriceDetail detail = addPrice(prices, "Brand A", "", "4");
		AppRun.action(detail, R.id.ACT_SAVE);
		assertTrue(AppRun.lastDialogMessage(), AppRun.lastDialogMessage().contains("must be completed"));
		assertFalse(detail.isFinishing());

		AppRun.type(detail, R.id.TXT_PRICE, "12");
		assertEquals("3.00", AppRun.text(detail, R.id.LBL_UNIT_PRICE));
		AppRun.action(detail, R.id.ACT_SAVE);
		assertTrue(detail.isFinishing());
		assertEquals(3.0, AppRun.row(prices, "Brand A").dblGet("F_UnitPrice"), 0.0);

		AppRun.rowAction(prices, "Brand A", "Select Price");
		assertTrue(AppRun.row(prices, "Brand A").blnGet("B_Selected"));

		AppRun.action(prices, "Select Filter");
		AppRun.choose("Show All Stores");
		assertEquals("Showing all prices", AppRun.text(prices, R.id.LBL_STORE_HORIZONTAL));
		assertTrue(AppRun.descriptions(prices).contains("Brand A"));

		AppRun.tapRow(prices, "Brand A");
		detail = AppRun.opened(prices, FrmPriceDetail.class);
		assertEquals("Brand A", AppRun.text(detail, R.id.TXT_DESCRIPTION));
		AppRun.type(detail, R.id.TXT_DESCRIPTION, "Brand B");
		AppRun.action(detail, R.id.ACT_SAVE);
		assertTrue(AppRun.descriptions(prices).contains("Brand B"));
		assertFalse(AppRun.descriptions(prices).contains("Brand A"));

		AppRun.rowAction(prices, "Brand B", R.id.ACT_DELETE);
		AppRun.answerYes();
		assertFalse(AppRun.descriptions(prices).contains("Brand B"));
	}

	@Test
	public void aDescriptionIsChosenFromTheExistingPrices() {
		FrmPriceList prices = pricesOfRice();
		AppRun.action(addPrice(prices, "Brand A", "12", "4"), R.id.ACT_SAVE);

		FrmPriceDetail detail = addPrice(prices, "", "10", "1");
		detail.findViewById(R.id.BTN_DESCRIPTION_CHOOSER).performClick();
		AppRun.idle();
		FrmPriceDescriptionChooser chooser = AppRun.opened(detail, FrmPriceDescriptionChooser.class);
		assertEquals("[Brand A]", AppRun.descriptions(chooser).toString());
		AppRun.tapRow(chooser, "Brand A");
		assertTrue(chooser.isFinishing());
		assertEquals("Brand A", AppRun.text(detail, R.id.TXT_DESCRIPTION));
	}
}
