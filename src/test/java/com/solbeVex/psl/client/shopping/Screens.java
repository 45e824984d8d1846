package com.solbeVex.psl.client.shopping;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import androidx.core.content.FileProvider;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.forms.FrmMenu;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.torsaNix.forms.BaseFormActivity;
import org.torsaNix.guiComponents.ItfListView;
import org.torsaNix.h.dispatch.inheritance.SectionItem;

/**
 * Drives the app as a user does: the menu starts it, a form opens the next one, keys run the actions. The business
 * calls run in place.
 */
final class Screens {
	private Screens() {
	}

	/** Starts the app on its menu, past the welcome wizard, in the given working mode ("ADVANCED", "EASY" or "" for none). */
	static FrmMenu startMenu(String workingMode) {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		forgetFileProviderRoots();
		RuntimeEnvironment.getApplication().getSharedPreferences("Application", Context.MODE_PRIVATE).edit()
				.putBoolean("blnWelcomeShowed", true).putString("strWorkingMode", workingMode).commit();
		FrmMenu menu = open(FrmMenu.class, null);
		// the entries show at the end of their animation
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return menu;
	}

	/**
	 * FileProvider keeps the folders of its first use in a static map, which outlives the test's own temporary folders
	 * (the image managers of the forms ask it for the URI of their temporary image).
	 */
	private static void forgetFileProviderRoots() {
		try {
			Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static <T extends BaseFormActivity> T open(Class<T> form, Intent intent) {
		T result = Robolectric.buildActivity(form, intent).setup().get();
		idle();
		return result;
	}

	/** Opens the form the given one started last, as the given class. */
	static <T extends BaseFormActivity> T next(BaseFormActivity from, Class<T> form) {
		return open(form, shadowOf(from).getNextStartedActivity());
	}

	/** Taps a menu entry by its position (the entries below the screen's end included). */
	static void tapEntry(FrmMenu menu, int position) {
		ListView entries = menu.findViewById(R.id.LVW_LIST);
		entries.performItemClick(entries.getAdapter().getView(position, null, entries), position, position);
		idle();
	}

	/** Opens a menu entry by its position and returns the form it opened. */
	static <T extends BaseFormActivity> T menuEntry(FrmMenu menu, int position, Class<T> form) {
		tapEntry(menu, position);
		return next(menu, form);
	}

	static void press(BaseFormActivity form, int keyCode) {
		form.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle();
	}

	/** Taps a row of a list form. */
	static void tap(BaseFormActivity form, int position) {
		ItfListView rows = form.findViewById(R.id.LVW_LIST);
		rows.performItemClick(row(rows, position), position, position);
		idle();
	}

	/** Long-presses a row of a list form and runs the action of its context menu that has the given key. */
	static void rowAction(BaseFormActivity form, int position, int keyCode) {
		ItfListView rows = form.findViewById(R.id.LVW_LIST);
		rows.getOnItemLongClickListener().onItemLongClick(rows, row(rows, position), position, position);
		idle();
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}

	/** The view of a row, as the list makes it (the list need not be laid out). */
	private static View row(ItfListView rows, int position) {
		return rows.getAdapter().getView(position, null, rows);
	}

	/** The rows of a list form as "description" lines, section headers as "# title". */
	static String rows(BaseFormActivity form) {
		ItfListView rows = form.findViewById(R.id.LVW_LIST);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < rows.getItemAdapter().getCount(); i++) {
			Object item = rows.getItemAdapter().getListItem(i);
			if (item instanceof SectionItem) {
				text.append("# ").append(((SectionItem) item).getTitle());
			} else {
				text.append(rows.getItemAdapter().getContentAt(i).strGet("Description"));
			}
			text.append('\n');
		}
		return text.toString();
	}

	/** Answers the dialog shown last. */
	static void answer(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	static final int YES = DialogInterface.BUTTON_POSITIVE;
	static final int NO = DialogInterface.BUTTON_NEGATIVE;

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
