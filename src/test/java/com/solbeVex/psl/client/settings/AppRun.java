package com.solbeVex.psl.client.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.ClsAppPsl;
import com.solbeVex.psl.client.forms.PslBaseForm;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts ClsAppPsl as Android does (its root form), follows the forms the app opens, and waits
 * for the business logic, which answers on the main thread.
 */
final class AppRun {

	/** A root form like FrmMenu: the first form of a run starts the application. */
	public static class RootForm extends PslBaseForm {
		public RootForm() {
			isRootForm = true;
			contentLayoutId = R.layout.frm_welcome;
		}
	}

	static RootForm start() {
		RootForm root = Robolectric.buildActivity(RootForm.class).setup().get();
		waitFor(() -> ClsAppPsl.getInstance().isStartupDone());
		return root;
	}

	/** The form the given one opened last, set up as Android would. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (!condition.getAsBoolean()) {
			throw new AssertionError("Timed out waiting");
		}
	}

	/** The message of the dialog shown last (null when none is shown). */
	static String dialogMessage() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Waits for a dialog and presses its positive button (OK, Yes). */
	static void confirm() {
		waitFor(() -> dialogMessage() != null);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AppRun() {
	}
}
