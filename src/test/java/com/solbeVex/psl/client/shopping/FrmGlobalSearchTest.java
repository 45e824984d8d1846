/*
 * Opens the global search from the item list with the G key and checks that typed text finds items
 * regardless of letter case. Tapping a result adds the item to the shopping list and closes the
 * search. The Q action adds the item and opens the quantity to buy, which the item list starts. A
 * search that finds nothing offers a new item, whose detail form starts with the searched text.
 * Milk and Bread start as not needed, so each added item is seen as its state changing from 0 to
 * 1.
 */
package com.solbeVex.psl.client.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.forms.FrmGlobalSearch;
import com.solbeVex.psl.client.forms.FrmItemDetail;
import com.solbeVex.psl.client.forms.FrmItemList;
import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.testing.AppTestRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Milk and Bread are not needed in the predefined store, Salt is. */
@RunWith(RobolectricTestRunner.class)
public class FrmGlobalSearchTest {
	private FrmItemList items;

	@Before
	public void openTheItems() {
		FrmMenu menu = Screens.startMenu("ADVANCED");
		LocalData.addCategoryAndUnit();
		LocalData.addItem(1, "Milk", 0);
		LocalData.addItem(2, "Bread", 0);
		// Salt is already needed (state 1), which leaves Milk and Bread to be added.
		LocalData.addItem(3, "Salt", 1);
		items = Screens.menuEntry(menu, 0, FrmItemList.class);
	}

	/** G on the item list opens the search, which finds the items by the text typed. */
	private FrmGlobalSearch search(String text) {
		// The search is started from the item list, so each call opens a new search form on top of
		// it.
		Screens.press(items, KeyEvent.KEYCODE_G);
		FrmGlobalSearch search = AppTestRun.opened(items, FrmGlobalSearch.class);
		((EditText) search.findViewById(R.id.TXT_SEARCH)).setText(text);
		// Runs the pending main-looper work, so the results for the typed text are in place before
		// the rows are read.
		AppTestRun.idle();
		return search;
	}

	@Test
	public void theItemFoundIsAddedToTheList() {
		// The lower-case "mil" finds Milk, and the upper-case "BRE" below finds Bread, so matching
		// ignores case.
		FrmGlobalSearch search = search("mil");
		assertEquals("# M\nMilk\n", Screens.rows(search));
		Screens.tap(search, 1);
		assertTrue(search.isFinishing());
		// The tap adds Milk to the predefined store as needed.
		assertEquals("1", LocalData.state(1));

		// Q adds the item found and opens its quantity to buy
		search = search("BRE");
		assertEquals("# B\nBread\n", Screens.rows(search));
		Screens.rowAction(search, 1, KeyEvent.KEYCODE_Q);
		assertEquals("1", LocalData.state(2));
		// The quantity form is started by the item list under the search, so it is read from the
		// item list's started activities.
		assertEquals("com.solbeVex.psl.client.forms.FrmQuantityToBuyEdition", shadowOf(items).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aTextThatFindsNothingOffersANewItem() {
		FrmGlobalSearch search = search("rice");
		// No rows at all, not even a header, when nothing matches.
		assertEquals("", Screens.rows(search));
		assertEquals("The searched text does not match with any existing item", ((TextView) search.findViewById(R.id.LBL_EMPTY)).getText().toString());
		search.findViewById(R.id.BTN_CREATE_NEW_ITEM).performClick();
		AppTestRun.idle();
		// The detail form is also started by the item list, so it is fetched from there rather
		// than from the search.
		FrmItemDetail detail = AppTestRun.opened(items, FrmItemDetail.class);
		// The searched text "rice" becomes the description "Rice", with its first letter
		// capitalized.
		assertEquals("Rice", ((TextView) detail.findViewById(R.id.TXT_DESCRIPTION)).getText().toString());
	}
}
