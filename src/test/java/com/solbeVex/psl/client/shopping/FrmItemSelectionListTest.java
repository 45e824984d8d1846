/*
 * Opens the shopping list of the store Market in easy mode, then its item selection with the A
 * key. It checks that the selection offers only the items not already needed there and that its
 * sections collapse and expand. Items tapped in the selection are added when S saves. The data
 * covers both kinds of item: Salt already has a relation to Market with state 0, while Rice has
 * none. This shows that saving updates an existing relation and also creates a new one. A second
 * tap on the same item takes it out of the selection again.
 */
package com.solbeVex.psl.client.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.solbeVex.psl.client.forms.FrmEasyShoppingList;
import com.solbeVex.psl.client.forms.FrmEasyStoreList;
import com.solbeVex.psl.client.forms.FrmItemSelectionList;
import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.testing.AppTestRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Milk is needed in the store Market, Salt is not needed there any more and Rice was never bought there. */
@RunWith(RobolectricTestRunner.class)
public class FrmItemSelectionListTest {
	private FrmEasyStoreList stores;
	/**
	 * Set by openSelection, so the tests can read the shopping list once the selection has closed
	 * and the list shows its new rows.
	 */
	private FrmEasyShoppingList list;

	@Before
	public void setUp() {
		FrmMenu menu = Screens.startMenu("EASY");
		// Market is a private store with id 1 and no discount; the items then get relations to it
		// through addToStore instead of the predefined store.
		LocalData.sql("INSERT INTO STORES (S_ID_USER, S_ID_DEVICE, N_ID_STORE, S_DES_STORE, F_DISCOUNT) VALUES ('[PRIVATE]', 'DEV', 1, 'Market', 0)");
		LocalData.addCategoryAndUnit();
		LocalData.addItem(1, "Milk", -1);
		LocalData.addItem(2, "Salt", -1);
		LocalData.addItem(3, "Rice", -1);
		LocalData.addToStore(1, "DEV", 1, 1);
		LocalData.addToStore(2, "DEV", 1, 0);
		stores = Screens.menuEntry(menu, 0, FrmEasyStoreList.class);
	}

	/** Opens the shopping list of Market and its item selection. */
	private FrmItemSelectionList openSelection() {
		// Row 1 is Market, because row 0 is a section header.
		Screens.tap(stores, 1);
		list = AppTestRun.opened(stores, FrmEasyShoppingList.class);
		Screens.press(list, KeyEvent.KEYCODE_A);
		return AppTestRun.opened(list, FrmItemSelectionList.class);
	}

	@Test
	public void theSelectedItemsJoinTheShoppingList() {
		FrmItemSelectionList selection = openSelection();
		// Milk is left out because it is already needed in Market; only Rice and Salt can be
		// picked.
		assertEquals("# R\nRice\n# S\nSalt\n", Screens.rows(selection));
		AppTestRun.action(selection, "Collapse All Sections");
		// With every section collapsed only the headers remain.
		assertEquals("# R\n# S\n", Screens.rows(selection));
		AppTestRun.action(selection, "Expand All Sections");
		assertEquals("# R\nRice\n# S\nSalt\n", Screens.rows(selection));

		Screens.tap(selection, 1);
		// Rows 1 and 3 are Rice and Salt, with the headers at rows 0 and 2.
		Screens.tap(selection, 3);
		Screens.press(selection, KeyEvent.KEYCODE_S);
		assertTrue(selection.isFinishing());
		assertEquals("1", LocalData.state(1, 2));
		// Salt moves from 0 to 1, and Rice, which had no relation to Market before, now has one in
		// state 1.
		assertEquals("1", LocalData.state(1, 3));
		assertEquals("# M\nMilk\n# R\nRice\n# S\nSalt\n", Screens.rows(list));
	}

	@Test
	public void anItemTappedTwiceIsNotAdded() {
		FrmItemSelectionList selection = openSelection();
		Screens.tap(selection, 3);
		// The second tap undoes the first, so nothing is selected when S saves.
		Screens.tap(selection, 3);
		Screens.press(selection, KeyEvent.KEYCODE_S);
		// Salt keeps state 0 and the list still holds only Milk.
		assertEquals("0", LocalData.state(1, 2));
		assertEquals("# M\nMilk\n", Screens.rows(list));
	}
}
