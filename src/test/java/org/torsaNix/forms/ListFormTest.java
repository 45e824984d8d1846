/*
 * Runs a list form and its detail form against the units' business function under TestApp: the
 * list starts empty, New opens a detail whose save adds a row, and a tapped row opens a detail
 * whose save changes it. UnitListForm ties the list to the function and to its detail class, and
 * UnitDetail adds hidden owner and device fields. The setup makes the dispatcher's background work
 * run at once, so each idle of the main looper delivers the business results.
 */
package org.torsaNix.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.solbeVex.psl.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.torsaNix.TestApp;
import org.torsaNix.guiComponents.HiddenField;
import org.torsaNix.guiComponents.ItfListView;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ListFormTest {

	/** The units, through their business function. */
	public static class UnitListForm extends ListForm {
		/**
		 * The list loads its rows through this function and opens this class both for New and for
		 * a tapped row, as the test shows.
		 */
		public UnitListForm() {
			serviceName = "functions.ClsUnitFunction";
			detailFormClass = UnitDetail.class;
		}
	}

	/** A unit also carries its owner (in private mode, "[PRIVATE]") and device, given to a new one. */
	public static class UnitDetail extends FrmDetail {
		@Override
		protected void setInitialState() {
			HiddenField user = createPanel("hdnUser");
			HiddenField device = createPanel("hdnDevice");
			// Only a new unit gets these values; in other states the fields are created without
			// values set here.
			if (state == FormState.ADD) {
				user.setValue("[PRIVATE]");
				device.setValue(itfApp.getStrDeviceId());
			}
			super.setInitialState();
		}
	}

	@Before
	public void runBusinessCallsInPlace() {
		// Set before start so the business calls the start makes also run in place.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		((TestApp) RuntimeEnvironment.getApplication()).start();
	}

	private static <T extends BaseFormActivity> T open(Class<T> form, Intent intent) {
		T result = Robolectric.buildActivity(form, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	private static void press(BaseFormActivity form, int keyCode) {
		form.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void rowsComeFromTheFunctionAndTheDetailFormSavesThem() {
		UnitListForm list = open(UnitListForm.class, null);
		// the function's list description names the form
		assertTrue(list.getTitle().toString().endsWith(" - List"));
		ItfListView rows = list.findViewById(R.id.LVW_LIST);
		// No unit has been saved yet, so the list shows no rows.
		assertEquals(0, rows.getAdapter().getCount());

		// New (N) opens the detail form for a new unit
		press(list, KeyEvent.KEYCODE_N);
		// The key press only records the intent; the test builds the detail form from it, as
		// Android would.
		Intent next = shadowOf(list).getNextStartedActivity();
		FrmDetail detail = open(UnitDetail.class, next);
		((EditText) detail.findViewById(R.id.TXT_DESCRIPTION)).setText("Kilogram");
		press(detail, KeyEvent.KEYCODE_S);
		// Saving finishes the detail, and the same list object already holds the new row, without
		// the list form being rebuilt.
		assertTrue(detail.isFinishing());
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("Kilogram", rows.getItemAdapter().getContentAt(0).strGet("Description"));

		// a row opens its detail, which saves the change
		shadowOf(rows).performItemClick(0);
		// The tapped row's intent brings the detail up filled with that row's data, as the next
		// assertion shows.
		detail = open(UnitDetail.class, shadowOf(list).getNextStartedActivity());
		EditText text = detail.findViewById(R.id.TXT_DESCRIPTION);
		assertEquals("Kilogram", text.getText().toString());
		text.setText("Gram");
		press(detail, KeyEvent.KEYCODE_S);
		// The changed description shows in row 0 of the same list after the save.
		assertEquals("Gram", rows.getItemAdapter().getContentAt(0).strGet("Description"));
	}
}
