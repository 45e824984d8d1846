/*
 * Opens the current stock of an item from the item list with the C key and checks the quantity to
 * buy that the form derives from it. It also checks what Save with the S key writes to the ITEMS
 * row and to the item's state. The item list shows a header per initial letter, so row 1 is Bread
 * and row 3 is Milk. Each item starts, through LocalData.addItem, with a target of 7 and a current
 * stock of 2, so the quantity to buy is 5. Each saved result is read back as one string made of
 * current stock, quantity and state.
 */
package com.solbeVex.psl.client.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.forms.FrmCurrentStockEdition;
import com.solbeVex.psl.client.forms.FrmItemList;
import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.testing.AppTestRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Bread and Milk, not needed, each with a target stock of 7 and 2 in stock. */
@RunWith(RobolectricTestRunner.class)
public class FrmCurrentStockEditionTest {
	/**
	 * The list that the C key acts on; edit reads the stock forms it starts.
	 */
	private FrmItemList items;

	@Before
	public void openTheItems() {
		FrmMenu menu = Screens.startMenu("ADVANCED");
		// The rows are inserted after the menu is up but before the item list opens, so the list
		// loads them.
		LocalData.addCategoryAndUnit();
		LocalData.addItem(1, "Milk", 0);
		LocalData.addItem(2, "Bread", 0);
		items = Screens.menuEntry(menu, 0, FrmItemList.class);
	}

	/** C on the row of the item list opens the current stock of its item. */
	private FrmCurrentStockEdition edit(int row) {
		Screens.rowAction(items, row, KeyEvent.KEYCODE_C);
		return AppTestRun.opened(items, FrmCurrentStockEdition.class);
	}

	/**
	 * Reads any label or text field of the form as plain text, for comparing with the expected
	 * formatted numbers.
	 */
	private static String text(FrmCurrentStockEdition edition, int id) {
		return ((TextView) edition.findViewById(id)).getText().toString();
	}

	@Test
	public void theStockIsSavedWithTheQuantityToBuy() {
		// Row 1 is Bread, because row 0 is the header B.
		FrmCurrentStockEdition edition = edit(1);
		assertEquals("Bread", text(edition, R.id.LBL_DESCRIPTION));
		assertEquals("7.00", text(edition, R.id.LBL_TARGET_STOCK));
		// Target 7 minus the current stock 2 gives 5.00 to buy.
		assertEquals("5.00", text(edition, R.id.LBL_QUANTITY));
		((EditText) edition.findViewById(R.id.TXT_CURRENT_STOCK)).setText("6");
		// The quantity follows the typed stock at once: 7 minus 6 is 1.00.
		assertEquals("1.00", text(edition, R.id.LBL_QUANTITY));
		Screens.press(edition, KeyEvent.KEYCODE_S);
		assertTrue(edition.isFinishing());
		// below the target the item is needed
		assertEquals("6.0 1.0 1", stock(2));

		edition = edit(3);
		assertEquals("Milk", text(edition, R.id.LBL_DESCRIPTION));
		((EditText) edition.findViewById(R.id.TXT_CURRENT_STOCK)).setText("9");
		// A stock of 9 is above the target of 7, so the quantity to buy stops at 0.00 and does not
		// go negative.
		assertEquals("0.00", text(edition, R.id.LBL_QUANTITY));
		Screens.press(edition, KeyEvent.KEYCODE_S);
		// Milk, now with nothing to buy, is saved as not needed (state 0).
		assertEquals("9.0 0.0 0", stock(1));
	}

	@Test
	public void theQuantityToBuyIsRoundedUpToWholePacks() {
		// Gives Bread (item 2) a selected price of 6 for packs of 4.
		LocalData.addPrice(1, 2, 6, 4);
		FrmCurrentStockEdition edition = edit(1);
		((EditText) edition.findViewById(R.id.TXT_CURRENT_STOCK)).setText("6");
		// Only 1 is missing (7 minus 6), but it is rounded up to one whole pack of 4.
		assertEquals("4.00", text(edition, R.id.LBL_QUANTITY));
		Screens.press(edition, KeyEvent.KEYCODE_S);
		// The rounded quantity 4 is what gets stored.
		assertEquals("6.0 4.0 1", stock(2));
	}

	@Test
	public void anEmptyStockIsNotSaved() {
		FrmCurrentStockEdition edition = edit(1);
		((EditText) edition.findViewById(R.id.TXT_CURRENT_STOCK)).setText("");
		Screens.press(edition, KeyEvent.KEYCODE_S);
		// An empty field is refused with a dialog, and the form stays open.
		assertEquals("The field 'Current Stock' must be completed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(edition.isFinishing());
		// The row still has the values of addItem: stock 2, quantity 5, not needed.
		assertEquals("2.0 5.0 0", stock(2));
	}

	/** Current stock, quantity to buy and state of the item. */
	private static String stock(int item) {
		// SQLite's || joins the two columns into one string, so one assertEquals checks both the
		// stock and the quantity, for example "6.0 1.0".
		return LocalData.value("SELECT F_CURRENT_STOCK || ' ' || F_QUANTITY FROM ITEMS WHERE N_ID_ITEM = ?", String.valueOf(item)) + " "
				+ LocalData.state(item);
	}
}
