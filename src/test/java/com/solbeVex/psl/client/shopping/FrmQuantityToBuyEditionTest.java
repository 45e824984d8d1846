/*
 * Opens the quantity to buy of an item from the item list with the Q key, types a value and saves
 * with the S key. It then reads the stored quantity and the item's state back from the database.
 * The list shows a header per initial letter, so row 1 is Bread and row 3 is Milk. Each item
 * starts, through LocalData.addItem, with 5 to buy and state 0 (not needed). A valid quantity is
 * saved and marks the item as needed, while text that is not a number leaves both unchanged.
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
import com.solbeVex.psl.client.forms.FrmItemList;
import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.client.forms.FrmQuantityToBuyEdition;
import com.solbeVex.psl.testing.AppTestRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Bread and Milk, not needed, with 5 of each to buy. */
@RunWith(RobolectricTestRunner.class)
public class FrmQuantityToBuyEditionTest {
	/**
	 * The list that the Q key acts on; edit reads the quantity forms it starts.
	 */
	private FrmItemList items;

	@Before
	public void openTheItems() {
		FrmMenu menu = Screens.startMenu("ADVANCED");
		LocalData.addCategoryAndUnit();
		LocalData.addItem(1, "Milk", 0);
		LocalData.addItem(2, "Bread", 0);
		items = Screens.menuEntry(menu, 0, FrmItemList.class);
	}

	/** Q on the row of the item list opens the quantity to buy of its item. */
	private FrmQuantityToBuyEdition edit(int row, String quantity) {
		Screens.rowAction(items, row, KeyEvent.KEYCODE_Q);
		FrmQuantityToBuyEdition edition = AppTestRun.opened(items, FrmQuantityToBuyEdition.class);
		((EditText) edition.findViewById(R.id.TXT_QUANTITY)).setText(quantity);
		Screens.press(edition, KeyEvent.KEYCODE_S);
		return edition;
	}

	@Test
	public void theQuantityIsSavedAndTheItemIsNeeded() {
		FrmQuantityToBuyEdition edition = edit(1, "3");
		assertEquals("Bread", ((TextView) edition.findViewById(R.id.LBL_DESCRIPTION)).getText().toString());
		assertTrue(edition.isFinishing());
		// The quantity 3 is stored, and Bread (item 2) goes from state 0 to 1, needed.
		assertEquals("3 1", quantity(2));

		edit(3, "0.5");
		// Row 3 is Milk (item 1); a fractional quantity such as 0.5 is accepted.
		assertEquals("0.5 1", quantity(1));
	}

	@Test
	public void aQuantityThatIsNoNumberIsNotSaved() {
		FrmQuantityToBuyEdition edition = edit(1, "abc");
		assertEquals("The field 'Quantity to Buy' must be a valid number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(edition.isFinishing());
		// The row keeps the values of addItem: 5 to buy, not needed.
		assertEquals("5 0", quantity(2));
	}

	/** Quantity to buy and state of the item. */
	private static String quantity(int item) {
		// Joins the quantity and the state into one string, so one assertEquals checks both.
		return LocalData.value("SELECT F_QUANTITY FROM ITEMS WHERE N_ID_ITEM = ?", String.valueOf(item)) + " " + LocalData.state(item);
	}
}
