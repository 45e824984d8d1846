/*
 * Checks BaseFormActivity through a root form subclass that Robolectric builds and sets up. The
 * form should inflate its content layout into the form content area and show the title set in
 * onPostInit. The actions added in configureMenu should fire from a toolbar button, a key shortcut
 * and the menu-key overflow list. A second test ties the app's static foreground flag to the form
 * being resumed or paused.
 */
package org.torsaNix.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solbeVex.psl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.torsaNix.KeyShortcuts;
import org.torsaNix.TestApp;
import org.torsaNix.actionmenu.ActionMenuManager;
import org.torsaNix.actionmenu.MenuAction;
import org.torsaNix.guiComponents.ItfActionButton;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class BaseFormActivityTest {

	/** A root form, as the app's first form: the framework starts the application for it. */
	public static class RootForm extends BaseFormActivity {
		/**
		 * Run adds 1 and Rare adds 10, so the total shows which action fired and how often.
		 */
		int runs = 0;

		/**
		 * These fields are set in the constructor, which runs before any lifecycle method, so the
		 * base class already sees them when the activity is created.
		 */
		public RootForm() {
			isRootForm = true;
			contentLayoutId = R.layout.frm_detail;
		}

		@Override
		protected void configureMenu(ActionMenuManager menu) {
			MenuAction action = menu.addAction("Run", R.drawable.save);
			action.setShortcut(KeyShortcuts.KeyCode.KEY_R);
			action.setActionListener(e -> runs++);
			// LOW priority keeps this action off the toolbar; the test expects it only in the
			// overflow list.
			MenuAction rare = menu.addAction("Rare", R.drawable.edit);
			rare.setPriority(MenuAction.Priority.LOW);
			rare.setActionListener(e -> runs += 10);
		}

		@Override
		public void onPostInit() {
			setTitle("Root");
		}
	}

	@Test
	public void rootFormOpensWithItsLayoutAndItsActionsAct() {
		RootForm form = Robolectric.buildActivity(RootForm.class).setup().get();
		// Runs anything setup posted to the main looper before the views are inspected.
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup content = form.findViewById(R.id.LYT_FORM_CONTENT);
		assertNotNull(content.findViewById(R.id.TXT_DESCRIPTION));
		assertEquals("Root", ((TextView) form.findViewById(R.id.LBL_ACTIVITY_TITLE)).getText().toString());

		// the action's button on the bar
		ViewGroup bar = form.findViewById(R.id.TLB_HORIZONTAL);
		ItfActionButton button = null;
		// Scans the toolbar's children for the ItfActionButton whose action is titled Run. If none
		// matches, button stays null and the click below throws, which fails the test.
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (bar.getChildAt(i) instanceof ItfActionButton
					&& ((ItfActionButton) bar.getChildAt(i)).getObjAction().getTitle().equals("Run")) {
				button = (ItfActionButton) bar.getChildAt(i);
			}
		}
		button.performClick();
		assertEquals(1, form.runs);

		// its key shortcut
		assertTrue(form.onKeyDown(KeyEvent.KEYCODE_R, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_R)));
		assertEquals(2, form.runs);

		// a low priority action is only in the menu the menu key opens
		assertTrue(form.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		ListView overflow = (ListView) form.getMenu().getPopup().getCustomView();
		// A count of 1 shows that only Rare is listed, because Run is already on the bar.
		assertEquals(1, overflow.getAdapter().getCount());
		overflow.performItemClick(overflow.getAdapter().getView(0, null, overflow), 0, 0);
		// 12 = 1 from the button click + 1 from the R shortcut + 10 from Rare.
		assertEquals(12, form.runs);
	}

	@Test
	public void theAppIsInTheForegroundOnlyWhileAFormIsShown() {
		ActivityController<RootForm> controller = Robolectric.buildActivity(RootForm.class).setup();
		// itfApp is static on BaseFormActivity; it reads true once setup has resumed the form and
		// false after pause.
		assertTrue(BaseFormActivity.itfApp.isInForeground());

		controller.pause();
		assertFalse(BaseFormActivity.itfApp.isInForeground());
	}
}
