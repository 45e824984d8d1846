package com.solbeVex.psl.client.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solbeVex.psl.client.ClsAppPsl;
import com.solbeVex.psl.client.forms.FrmMenu;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.util.Map;
import java.util.function.BooleanSupplier;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.torsaNix.ClsAsyncTaskService;
import org.torsaNix.actionmenu.ActionEvent;
import org.torsaNix.actionmenu.MenuAction;
import org.torsaNix.forms.BaseFormActivity;

/**
 * Starts ClsAppPsl as Android does (its launcher form), follows the forms the app opens, and waits
 * for the business logic, which answers on the main thread.
 */
final class AppRun {

	/** The foreground service of the run. */
	static ClsAsyncTaskService service;

	/** Starts the app at its launcher form, FrmMenu, for a user who has been through the welcome wizard. */
	static FrmMenu start() {
		return start(true);
	}

	/** A first run: the menu opens the welcome wizard. */
	static FrmMenu firstStart() {
		return start(false);
	}

	private static FrmMenu start(boolean welcomeShowed) {
		// the dispatcher's background work runs at once; its results come on the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		forgetFileProviderRoots();
		RuntimeEnvironment.getApplication().getSharedPreferences("Application", Context.MODE_PRIVATE).edit()
				.putBoolean("blnWelcomeShowed", welcomeShowed).commit();
		FrmMenu root = Robolectric.buildActivity(FrmMenu.class).setup().get();
		waitFor(() -> ClsAppPsl.getInstance().isStartupDone());
		// the foreground service TaskRunner holds while it works (Android would start it)
		service = Robolectric.buildService(ClsAsyncTaskService.class, new Intent().setAction("START")).create().startCommand(0, 1).get();
		return root;
	}

	/** Runs the form's menu action of the given title, as tapping it does. */
	static void menu(BaseFormActivity form, String title) {
		for (MenuAction action : form.getMenu().getActions().values()) {
			if (title.equals(action.getTitle())) {
				action.getActionListener().onAction(new ActionEvent());
				return;
			}
		}
		throw new AssertionError("No action " + title);
	}

	/** androidx's FileProvider keeps the roots it read first for the JVM; each test has its own. */
	private static void forgetFileProviderRoots() {
		try {
			Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The app's server stand-in (stubs/start.sh) at the URL of the app's settings, started when silent. */
	static void server() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", new URL(ClsAppPsl.getInstance().getServerFullUrl()).getPort())) {
			return;
		} catch (IOException silent) {
			assertEquals(0, new ProcessBuilder("bash", "stubs/start.sh").inheritIO().start().waitFor());
		}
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
		CharSequence message = dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage();
		return message == null ? null : message.toString();
	}

	/** Waits for the dialog whose message holds the text and presses its positive button (OK, Yes). */
	static void answer(String text) {
		waitFor(() -> dialogMessage() != null && dialogMessage().contains(text));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the entry of the given label in the choice dialog shown last. */
	static void choose(String label) {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] labels = shadowOf(dialog).getItems();
		for (int i = 0; i < labels.length; i++) {
			if (label.contentEquals(labels[i])) {
				shadowOf(dialog).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("No choice " + label);
	}

	private AppRun() {
	}
}
