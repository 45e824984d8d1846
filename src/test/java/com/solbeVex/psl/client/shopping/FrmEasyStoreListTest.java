package com.solbeVex.psl.client.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import com.solbeVex.psl.client.ClsAppPsl;
import com.solbeVex.psl.client.forms.FrmEasyShoppingList;
import com.solbeVex.psl.client.forms.FrmEasyStoreList;
import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.testing.AppTestRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The store Market (10% off) needs Milk and has Bread picked up already; Salt is not needed there. */
@RunWith(RobolectricTestRunner.class)
public class FrmEasyStoreListTest {
	private FrmEasyStoreList stores;

	@Before
	public void openFromTheMenu() {
		FrmMenu menu = Screens.startMenu("EASY");
		// A discount of 10, the 10% off of the class comment.
		LocalData.sql("INSERT INTO STORES (S_ID_USER, S_ID_DEVICE, N_ID_STORE, S_DES_STORE, F_DISCOUNT) VALUES ('[PRIVATE]', 'DEV', 1, 'Market', 10)");
		LocalData.addCategoryAndUnit();
		LocalData.addItem(1, "Milk", -1);
		LocalData.addItem(2, "Bread", -1);
		LocalData.addItem(3, "Salt", -1);
		// The last value is the state in the store: Milk 1 (needed), Bread 2 (picked up), Salt 0
		// (not needed).
		LocalData.addToStore(1, "DEV", 1, 1);
		LocalData.addToStore(2, "DEV", 1, 2);
		LocalData.addToStore(3, "DEV", 1, 0);
		// the rows put here are older than the taps below, which sort the picked-up items newest first
		// (its timestamps have whole seconds: with the update trigger off, or it would stamp them now)
		LocalData.sql("UPDATE VARIABLES SET V_VALUE = 0 WHERE S_NAME = 'B_EXECUTE_UPDATE_TRIGGERS'");
		LocalData.sql("UPDATE STORES_ITEMS SET D_TIMESTAMP = '2020-01-01T00:00:00.000'");
		// Triggers on again, so the taps below stamp their rows with the current time.
		LocalData.sql("UPDATE VARIABLES SET V_VALUE = 1 WHERE S_NAME = 'B_EXECUTE_UPDATE_TRIGGERS'");
		stores = Screens.menuEntry(menu, 0, FrmEasyStoreList.class);
	}

	@Test
	public void aStoreOpensItsShoppingListWhereItemsArePickedUp() {
		// Row 1 is Market under the "# Private" header; row 2 is the predefined store.
		assertEquals("# Private\nMarket\nPrivate Predefined Store\n", Screens.rows(stores));

		Screens.tap(stores, 1);
		assertEquals("Market", ClsAppPsl.getInstance().getActiveStoreDescription());
		FrmEasyShoppingList list = AppTestRun.opened(stores, FrmEasyShoppingList.class);
		// Salt, not needed in Market, is not listed.
		assertEquals("# M\nMilk\n# Picked Up\nBread\n", Screens.rows(list));

		// picking up Milk, then putting Bread back in the list
		Screens.tap(list, 1);
		assertEquals("2", LocalData.state(1, 1));
		// Milk, stamped just now, sorts before Bread with its older timestamp.
		assertEquals("# Picked Up\nMilk\nBread\n", Screens.rows(list));
		// After the move, row 2 is Bread.
		Screens.tap(list, 2);
		assertEquals("1", LocalData.state(1, 2));
		assertEquals("# B\nBread\n# Picked Up\nMilk\n", Screens.rows(list));
	}

	@Test
	public void thePredefinedStoreIsNotEdited() {
		// Row 2 is the predefined store; E asks to edit it.
		Screens.rowAction(stores, 2, KeyEvent.KEYCODE_E);
		assertEquals("Predefined Stores cannot be edited", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(stores).getNextStartedActivity());
	}
}
