/*
 * Checks the language list reached from Settings. It verifies the entries, that tapping one closes
 * the list and shows it on the settings form, and that saving stores its code. It also checks that
 * texts switch once the language is initialised again. Opened without a callback, the list ignores
 * a tap.
 */
package com.solbeVex.psl.client.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.ClsAppPsl;
import com.solbeVex.psl.client.forms.FrmLanguageSelection;
import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.client.forms.FrmSettings;
import com.solbeVex.psl.testing.AppTestRun;

import app.common.localization.Language;
import app.core.i18n.Translator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageSelectionTest {

	/**
	 * Finds an entry by its display name and fails the test if it is absent, so the tests do not
	 * depend on positions.
	 */
	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Language) list.getAdapter().getItem(i)).getName().equals(name)) {
				return i;
			}
		}
		throw new AssertionError(name + " is not listed");
	}

	@Test
	public void theChosenLanguageIsSavedAndTheAppShowsItsTexts() {
		FrmMenu root = AppTestRun.start();
		AppTestRun.action(root, "Settings");
		FrmSettings settings = AppTestRun.opened(root, FrmSettings.class);
		settings.findViewById(R.id.BTN_CHANGE_LANGUAGE).performClick();
		FrmLanguageSelection selection = AppTestRun.opened(settings, FrmLanguageSelection.class);

		ListView list = selection.findViewById(R.id.LVW_LIST);
		// the default language first, then the shipped ones by name
		assertEquals("", ((Language) list.getAdapter().getItem(0)).getCode());
		// The default entry plus the two shipped languages make 3.
		assertEquals(3, list.getAdapter().getCount());
		shadowOf(list).performItemClick(position(list, "Español"));
		assertTrue(selection.isFinishing());
		assertEquals("Español", ((TextView) settings.findViewById(R.id.LBL_LANGUAGE)).getText().toString());

		// Calls the Save action's listener directly with no event.
		settings.getMenu().getAction(R.id.ACT_SAVE).getActionListener().onAction(null);
		ClsAppPsl app = ClsAppPsl.getInstance();
		assertEquals("es", app.getSettings().getCurrentLanguage());
		// the restart that follows applies it, as every start does
		app.initLanguage();
		AppTestRun.action(root, "Settings");
		assertEquals("Configuración", AppTestRun.opened(root, FrmSettings.class).getTitle().toString());
		assertEquals("Guardar", Translator.translate("Save"));
	}

	@Test
	public void withoutACallbackATappedLanguageIsIgnored() {
		FrmMenu root = AppTestRun.start();
		// Only a language code is passed to the form as a pending parameter, with no callback to
		// report the choice to.
		ClsAppPsl.getInstance().addPendingParam("strLanguageCode", "");
		root.openActivity(FrmLanguageSelection.class);
		FrmLanguageSelection selection = AppTestRun.opened(root, FrmLanguageSelection.class);

		ListView list = selection.findViewById(R.id.LVW_LIST);
		shadowOf(list).performItemClick(position(list, "English"));
		// The tap neither closes the list nor changes the saved language, which stays empty for
		// the default.
		assertFalse(selection.isFinishing());
		assertEquals("", ClsAppPsl.getInstance().getSettings().getCurrentLanguage());
	}
}
