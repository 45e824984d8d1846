/*
 * Takes a unit through its whole life from the menu: a refused empty save, creation, rename and
 * deletion. The description is set directly on the EditText instead of through AppTestRun.type.
 * The list stays open while each detail form saves and finishes.
 */
package com.solbeVex.psl.client.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.client.forms.FrmUnitDetail;
import com.solbeVex.psl.client.forms.FrmUnitList;
import com.solbeVex.psl.testing.AppTestRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitScreensTest {

	@Test
	public void unitsAreAddedEditedAndDeletedFromTheMenu() {
		FrmMenu menu = AppTestRun.start();
		AppTestRun.menuEntry(menu, R.id.ACT_UNITS);
		FrmUnitList list = AppTestRun.opened(menu, FrmUnitList.class);

		AppTestRun.action(list, R.id.ACT_ADD);
		FrmUnitDetail detail = AppTestRun.opened(list, FrmUnitDetail.class);
		// An empty description is refused with a "must be completed" dialog, and the detail form
		// stays open.
		AppTestRun.action(detail, R.id.ACT_SAVE);
		assertTrue(AppTestRun.lastDialogMessage(), AppTestRun.lastDialogMessage().contains("must be completed"));
		assertFalse(detail.isFinishing());

		((EditText) detail.findViewById(R.id.TXT_DESCRIPTION)).setText("Bottle");
		// The description set just above is what this save stores. It finishes the form and adds
		// "Bottle" to the list.
		AppTestRun.action(detail, R.id.ACT_SAVE);
		assertTrue(detail.isFinishing());
		assertTrue(AppTestRun.descriptions(list).toString(), AppTestRun.descriptions(list).contains("Bottle"));

		// The reopened form shows the stored "Bottle". Saving "Jar" replaces that row rather than
		// adding one.
		AppTestRun.tapRow(list, "Bottle");
		detail = AppTestRun.opened(list, FrmUnitDetail.class);
		assertEquals("Bottle", ((EditText) detail.findViewById(R.id.TXT_DESCRIPTION)).getText().toString());
		((EditText) detail.findViewById(R.id.TXT_DESCRIPTION)).setText("Jar");
		AppTestRun.action(detail, R.id.ACT_SAVE);
		assertTrue(AppTestRun.descriptions(list).contains("Jar"));
		assertFalse(AppTestRun.descriptions(list).contains("Bottle"));

		// The unit is deleted only after answerYes confirms it.
		AppTestRun.rowAction(list, "Jar", R.id.ACT_DELETE);
		AppTestRun.answerYes();
		assertFalse(AppTestRun.descriptions(list).contains("Jar"));
	}
}
