/*
 * Checks the main menu in both working modes. The tests cover which screen each entry starts and
 * the refusal for relations of the predefined store. They also cover the M key switching between
 * list and grid, and the C key switching the privacy mode in easy mode. The last test covers the
 * prompt shown when no working mode is saved. The layout, the group id and the working mode are
 * kept in the shared preferences file Application, which the helper preferences opens for checking
 * and setting. The helper switcher finds the privacy action by its title, because its id is not
 * used.
 */
package com.solbeVex.psl.client.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.ClsAppPsl;
import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.testing.AppTestRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.torsaNix.actionmenu.MenuAction;

@RunWith(RobolectricTestRunner.class)
public class FrmMenuTest {

	@Test
	public void eachEntryOpensItsScreen() {
		FrmMenu menu = Screens.startMenu("ADVANCED");
		// Entries 0 to 5 of the advanced menu in order; each tap is followed by reading the
		// activity it started.
		String[] screens = { "FrmItemList", "FrmShoppingList", "FrmPickedUpList", "FrmUnitList", "FrmCategoryList", "FrmStoreList" };
		for (int i = 0; i < screens.length; i++) {
			Screens.tapEntry(menu, i);
			assertEquals("com.solbeVex.psl.client.forms." + screens[i], shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void theRelationsOfThePredefinedStoreAreNotOpened() {
		FrmMenu menu = Screens.startMenu("ADVANCED");
		// Entry 7 is refused with a dialog, and no activity is started.
		Screens.tapEntry(menu, 7);
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Item assignments for Predefined Stores"));
		// the refusal leaves the menu free to open the next screen
		Screens.tapEntry(menu, 0);
		assertEquals("com.solbeVex.psl.client.forms.FrmItemList", shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theLayoutSwitchesBetweenListAndGrid() {
		FrmMenu menu = Screens.startMenu("ADVANCED");
		View list = menu.findViewById(R.id.LVW_LIST);
		View grid = menu.findViewById(R.id.GRD_GRID);

		Screens.press(menu, KeyEvent.KEYCODE_M);
		// One second of looper time lets the switch finish before the views are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		// The chosen layout is saved as blnShowGridMenu; the default passed to each read is the
		// opposite of the expected value, so a missing key fails the check.
		assertTrue(preferences().getBoolean("blnShowGridMenu", false));

		Screens.press(menu, KeyEvent.KEYCODE_M);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, grid.getVisibility());
		assertFalse(preferences().getBoolean("blnShowGridMenu", true));
	}

	@Test
	public void inEasyModeThePrivacyModeSwitchesAndTheIndicatorFollows() {
		// A group id is saved before the menu starts, so it is in place when the menu builds its
		// actions; the privacy switcher is then looked up among them.
		preferences().edit().putString("strGroupId", "GROUP").commit();
		FrmMenu menu = Screens.startMenu("EASY");
		ClsAppPsl app = ClsAppPsl.getInstance();
		ImageView indicator = menu.findViewById(R.id.PCT_PRIVACY_INDICATOR);
		// The title names the mode that a press switches to, so in private mode it reads "View
		// Public Data".
		assertEquals("View Public Data", switcher(menu).getTitle());

		Screens.press(menu, KeyEvent.KEYCODE_C);
		assertTrue(app.isPublicMode());
		// assertSame checks that the indicator shows the very drawable object the app returns for
		// public data, not just an equal image.
		assertSame(app.getPublicDataImage(), indicator.getDrawable());
		assertEquals("View Private Data", switcher(menu).getTitle());

		Screens.press(menu, KeyEvent.KEYCODE_C);
		assertFalse(app.isPublicMode());
		assertSame(app.getPrivateDataImage(), indicator.getDrawable());

		// easy mode has one entry for the shopping lists by store
		Screens.tapEntry(menu, 0);
		assertEquals("com.solbeVex.psl.client.forms.FrmEasyStoreList", shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theEasyModePromptSwitchesToEasyModeOnYes() {
		// an update that brings the easy mode finds no working mode saved
		FrmMenu menu = Screens.startMenu("");
		assertEquals("Easy Mode", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		AppTestRun.answer(AppTestRun.YES);
		assertTrue(ClsAppPsl.getInstance().isEasyMode());
		// Yes both turns easy mode on and saves EASY as the working mode.
		assertEquals("EASY", preferences().getString("strWorkingMode", ""));
	}

	/**
	 * Matches by the "View " prefix, because the title alternates between public and private;
	 * throws AssertionError so a missing action fails the test.
	 */
	private static MenuAction switcher(FrmMenu menu) {
		for (MenuAction action : menu.getMenu().getActions().values()) {
			if (action.getTitle() != null && action.getTitle().startsWith("View ")) {
				return action;
			}
		}
		throw new AssertionError("no privacy switcher");
	}

	/**
	 * The private preferences file Application, read through the Robolectric application so the
	 * test sees what the menu saved.
	 */
	private static android.content.SharedPreferences preferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Application", Context.MODE_PRIVATE);
	}
}
