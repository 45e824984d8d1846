/*
 * Checks that Dialogs.showQuestion passes its listener the answer of the button clicked, for two
 * button sets in turn, on a plain Robolectric activity.
 */
package org.torsaNix.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	@Test
	public void questionReturnsTheAnswerClicked() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Dialogs.Answer> answers = new ArrayList<>();

		// NEGATIVE on the YES_NO set should come back as NO and POSITIVE on the OK_CANCEL set as
		// OK, so the expected list is NO then OK, in click order.
		Dialogs.showQuestion(activity, answers::add, "Delete it?", Dialogs.ButtonSet.YES_NO, "Question");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Dialogs.showQuestion(activity, answers::add, "Send it?", Dialogs.ButtonSet.OK_CANCEL, "Question");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the clicks posted to the main looper, so answers delivered there are in the
		// list before the check.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of(Dialogs.Answer.NO, Dialogs.Answer.OK), answers);
	}
}
