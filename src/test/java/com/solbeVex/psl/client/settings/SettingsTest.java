/*
 * Drives the Settings form from the main menu, saves it through its save action and checks where
 * each field ends up: the app values, the app settings and the mode flags. The first test saves
 * valid input, checks that the app restarts at the menu and then reopens the form to confirm it
 * shows the saved values. The second test checks that an out-of-range sync frequency is refused
 * without changing anything. The helper open starts the app at most once per test and reuses the
 * same menu for later openings.
 */
package com.solbeVex.psl.client.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.ClsAppPsl;
import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.client.forms.FrmSettings;
import com.solbeVex.psl.testing.AppTestRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.torsaNix.guiComponents.ItfCheckBox;
import org.torsaNix.guiComponents.ItfRadioButton;
import org.torsaNix.guiComponents.ItfTextBox;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Set by the first call to open and reused after that, so a second open triggers Settings
	 * again from the same menu instead of starting the app anew.
	 */
	private FrmMenu root;

	private FrmSettings open() {
		if (root == null) {
			root = AppTestRun.start();
		}
		AppTestRun.action(root, "Settings");
		return AppTestRun.opened(root, FrmSettings.class);
	}

	private static void save(FrmSettings form) {
		// Runs the listener of the ACT_SAVE menu action directly, passing null, so no menu item
		// has to be shown or clicked.
		form.getMenu().getAction(R.id.ACT_SAVE).getActionListener().onAction(null);
	}

	@Test
	public void savedSettingsAreReadBackAndAppliedThenTheAppRestarts() {
		FrmSettings form = open();
		ClsAppPsl app = ClsAppPsl.getInstance();
		((ItfTextBox) form.findViewById(R.id.TXT_SYNC_FREQUENCY)).setText("5");
		((ItfCheckBox) form.findViewById(R.id.CHK_DISABLE_TIMEOUT)).setChecked(true);
		((ItfRadioButton) form.findViewById(R.id.RDB_ADVANCED_MODE)).setChecked(true);
		save(form);

		// One save fans out to several places: the frequency goes to the values, and the checkbox
		// both disables the timeout in the settings and turns offline on.
		assertEquals(5, app.getValues().getSyncFrequency());
		assertTrue(app.getSettings().isTimeoutDisabled());
		assertTrue(app.isOfflineEnabled());
		// The advanced radio button is stored as the working mode string ADVANCED, which also
		// turns easy mode off.
		assertEquals("ADVANCED", app.getValues().getWorkingMode());
		assertFalse(app.isEasyMode());
		Intent restart = shadowOf(form).getNextStartedActivity();
		assertEquals(FrmMenu.class.getName(), restart.getComponent().getClassName());
		// The restart goes back to FrmMenu with CLEAR_TOP, which drops the activities above the
		// menu, including this form.
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// opened again, the form shows what was saved
		form = open();
		assertEquals("5", ((ItfTextBox) form.findViewById(R.id.TXT_SYNC_FREQUENCY)).getText().toString());
		assertTrue(((ItfCheckBox) form.findViewById(R.id.CHK_DISABLE_TIMEOUT)).isChecked());
		assertTrue(((ItfRadioButton) form.findViewById(R.id.RDB_ADVANCED_MODE)).isChecked());
	}

	@Test
	public void aSyncFrequencyOverThirtyMinutesIsRefused() {
		FrmSettings form = open();
		((ItfTextBox) form.findViewById(R.id.TXT_SYNC_FREQUENCY)).setText("45");
		save(form);

		// A value of 45 is over the 30 minute limit, so the dialog names the limit, the stored
		// frequency keeps the 1 it had after start, and the form stays open.
		assertTrue(AppTestRun.dialogMessage().contains("30"));
		assertEquals(1, ClsAppPsl.getInstance().getValues().getSyncFrequency());
		assertFalse(form.isFinishing());
	}
}
