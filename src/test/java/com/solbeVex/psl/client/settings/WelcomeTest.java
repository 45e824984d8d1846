/*
 * Walks the first-run welcome wizard, from the menu through the import step, the account step and
 * the two action pages, up to Done. Each step is reached by clicking a button and fetching the
 * activity the previous one started. The first test downloads the Initial Data Pack through the
 * test server and checks that an imported item is in the database. It then checks that Done
 * finishes every wizard activity and records the welcome as shown. The second test checks that
 * Next does nothing while the app-wide busy count is raised.
 */
package com.solbeVex.psl.client.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.ClsAppPsl;
import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.client.forms.FrmWelcome;
import com.solbeVex.psl.client.forms.FrmWelcomeAccountCreation;
import com.solbeVex.psl.client.forms.FrmWelcomeActionButtons;
import com.solbeVex.psl.client.forms.FrmWelcomeContextualActions;
import com.solbeVex.psl.client.forms.FrmWelcomeImport;
import com.solbeVex.psl.testing.AppTestRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.torsaNix.ItfApplicationBase;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	/** A first run: the menu opens the wizard, whose Next leads to the import step. */
	private static FrmWelcomeImport openImportStep(FrmWelcome[] welcome) {
		// firstStart, unlike start, starts the app so that the menu opens the FrmWelcome wizard.
		FrmMenu root = AppTestRun.firstStart();
		// The one-slot array hands the wizard back to the caller, because the return value is
		// already used for the import step.
		welcome[0] = AppTestRun.opened(root, FrmWelcome.class);
		welcome[0].findViewById(R.id.BTN_NEXT).performClick();
		return AppTestRun.opened(welcome[0], FrmWelcomeImport.class);
	}

	@Test
	public void theInitialDataPackStepLeadsToTheLastPageWhoseDoneClosesTheWizard() throws Exception {
		FrmWelcome[] welcome = new FrmWelcome[1];
		FrmWelcomeImport importStep = openImportStep(welcome);
		// Prepared before the download button is clicked, so that the download started by the
		// click can be served.
		AppTestRun.server();

		importStep.findViewById(R.id.BTN_DOWNLOAD_INITIAL_DATA_PACK).performClick();
		// The language choice and then the success message are answered in the order the download
		// shows them; the query after them reads item 1 from the imported pack.
		AppTestRun.choose("English");
		AppTestRun.answer("The Initial Data Pack has been downloaded successfully");
		assertEquals("Milk", ImportExportTest.value("SELECT S_DES_ITEM FROM ITEMS WHERE N_ID_ITEM = 1"));

		// without an account the account step comes next
		FrmWelcomeAccountCreation account = AppTestRun.opened(importStep, FrmWelcomeAccountCreation.class);
		account.findViewById(R.id.BTN_NEXT).performClick();
		FrmWelcomeActionButtons buttons = AppTestRun.opened(account, FrmWelcomeActionButtons.class);
		buttons.findViewById(R.id.BTN_NEXT).performClick();
		FrmWelcomeContextualActions last = AppTestRun.opened(buttons, FrmWelcomeContextualActions.class);
		last.findViewById(R.id.BTN_DONE).performClick();

		// Done closes the whole wizard, including the first form and every step in between, not
		// only the last page.
		assertTrue(welcome[0].isFinishing() && importStep.isFinishing() && account.isFinishing());
		assertTrue(buttons.isFinishing() && last.isFinishing());
		assertTrue(ClsAppPsl.getInstance().getValues().isWelcomeShowed());
	}

	@Test
	public void nextIsIgnoredWhileTheAppIsBusy() {
		FrmWelcomeImport importStep = openImportStep(new FrmWelcome[1]);
		// The busy count is shared by the whole app, so the finally block lowers it again even if
		// the click throws, and later tests do not see a busy app.
		ItfApplicationBase.incrementBusyCount();
		try {
			importStep.findViewById(R.id.BTN_NEXT).performClick();
		} finally {
			ItfApplicationBase.decrementBusyCount();
		}
		// The click had no effect only if no activity was started and the step is not finishing,
		// so both are checked.
		assertNull(shadowOf(importStep).getNextStartedActivity());
		assertFalse(importStep.isFinishing());
	}
}
