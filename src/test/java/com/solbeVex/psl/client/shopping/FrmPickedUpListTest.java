package com.solbeVex.psl.client.shopping;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.widget.TextView;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.client.forms.FrmPickedUpList;
import com.solbeVex.psl.testing.AppTestRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * In the predefined store Milk (packs of 3 at 2.00: 2 packs for the 5 to buy), Bread and Salt are picked up already;
 * Rice is still needed.
 */
@RunWith(RobolectricTestRunner.class)
public class FrmPickedUpListTest {
	private FrmPickedUpList list;

	@Before
	public void openFromTheMenu() {
		FrmMenu menu = Screens.startMenu("ADVANCED");
		LocalData.addCategoryAndUnit();
		LocalData.addItem(1, "Milk", 2);
		LocalData.addItem(2, "Bread", 2);
		LocalData.addItem(3, "Salt", 2);
		LocalData.addItem(4, "Rice", 1);
		// Milk costs 2.00 for a pack of 3.
		LocalData.addPrice(1, 1, 2.0, 3.0);
		list = Screens.menuEntry(menu, 2, FrmPickedUpList.class);
	}

	@Test
	public void anItemGoesBackToTheListAndTheShoppingIsFinished() {
		assertEquals("# B\nBread\n# M\nMilk\n# S\nSalt\n", Screens.rows(list));
		// Only Milk has a price: 5 to buy needs 2 packs of 3, and 2 × 2.00 = 4.00.
		assertEquals("4.00", ((TextView) list.findViewById(R.id.LBL_PRICE_STATUS)).getText().toString());

		// Milk was picked up by mistake: it is needed again
		Screens.tap(list, 3);
		assertEquals("# B\nBread\n# S\nSalt\n", Screens.rows(list));
		// Back in the list, Milk is needed again (1).
		assertEquals("1", LocalData.state(1));

		// U finishes the shopping: what was picked up is not needed any more
		Screens.press(list, KeyEvent.KEYCODE_U);
		AppTestRun.answer(AppTestRun.YES);
		// Every picked-up item leaves the list.
		assertEquals("", Screens.rows(list));
		assertEquals("0", LocalData.state(2));
		assertEquals("0", LocalData.state(3));
		// Rice, needed but not picked up, is left as it was.
		assertEquals("1", LocalData.state(4));
	}

	@Test
	public void noKeepsThePickedUpItems() {
		Screens.press(list, KeyEvent.KEYCODE_U);
		AppTestRun.answer(AppTestRun.NO);
		assertEquals("# B\nBread\n# M\nMilk\n# S\nSalt\n", Screens.rows(list));
		// Bread is still picked up (2).
		assertEquals("2", LocalData.state(2));
	}
}
