package com.solbeVex.psl.client.shopping;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.client.forms.FrmShoppingList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The predefined store needs Milk (packs of 3 at 2.00: 2 packs for the 5 to buy) and Bread (1.50 a litre: 5 litres);
 * Salt is picked up already and Rice is not needed.
 */
@RunWith(RobolectricTestRunner.class)
public class FrmShoppingListTest {
	/**
	 * Built anew before each test by openFromTheMenu, so every test starts from the same five
	 * rows.
	 */
	private FrmShoppingList list;

	@Before
	public void openFromTheMenu() {
		FrmMenu menu = Screens.startMenu("ADVANCED");
		// The rows go in after the app has started, since LocalData opens psl.db without creating
		// it.
		LocalData.addCategoryAndUnit();
		LocalData.addItem(1, "Milk", 1);
		LocalData.addItem(2, "Bread", 1);
		LocalData.addItem(3, "Salt", 2);
		LocalData.addItem(4, "Rice", 0);
		// Milk: 5 to buy in packs of 3 means 2 packs, 2 × 2.00 = 4.00.
		LocalData.addPrice(1, 1, 2.0, 3.0);
		// Bread is priced by the litre: 5 × 1.50 = 7.50, so both together come to 11.50.
		LocalData.addPrice(2, 2, 1.5, 0.0);
		// Entry 1 of the ADVANCED menu opens the shopping list.
		list = Screens.menuEntry(menu, 1, FrmShoppingList.class);
	}

	@Test
	public void theNeededItemsAreGroupedAndTotalledAndPickedUpOneByOne() {
		// Section headers take list positions too: 0 "# B", 1 Bread, 2 "# M", 3 Milk.
		assertEquals("# B\nBread\n# M\nMilk\n", Screens.rows(list));
		assertEquals("11.50", total());

		// Position 3 is Milk; picking it up leaves only Bread's 7.50 and sets its state to 2.
		Screens.tap(list, 3);
		assertEquals("# B\nBread\n", Screens.rows(list));
		assertEquals("7.50", total());
		assertEquals("2", LocalData.state(1));

		// Z undoes the last pick up: Milk is needed again
		Screens.press(list, KeyEvent.KEYCODE_Z);
		assertEquals("1", LocalData.state(1));
		assertEquals("# B\nBread\n# M\nMilk\n", Screens.rows(list));

		// After the first tap Bread is gone, so position 1 is then Milk.
		Screens.tap(list, 1);
		Screens.tap(list, 1);
		assertEquals("", Screens.rows(list));
		// with nothing left to buy the total is hidden
		assertEquals(View.GONE, ((View) list.findViewById(R.id.LBL_PRICE_STATUS).getParent()).getVisibility());
		assertEquals("2", LocalData.state(2));
	}

	@Test
	public void thereIsNothingToUndoBeforeAPickUp() {
		Screens.press(list, KeyEvent.KEYCODE_Z);
		// The list stays as it was when the undo has nothing to act on.
		assertEquals("There is no action to undo", ShadowToast.getTextOfLatestToast());
		assertEquals("# B\nBread\n# M\nMilk\n", Screens.rows(list));
	}

	private String total() {
		return ((TextView) list.findViewById(R.id.LBL_PRICE_STATUS)).getText().toString();
	}
}
