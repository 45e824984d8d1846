package com.solbeVex.psl.client.shopping;

import static com.solbeVex.psl.testing.AppTestRun.idle;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.testing.AppTestRun;

import org.robolectric.shadows.ShadowDialog;
import org.torsaNix.forms.BaseFormActivity;
import org.torsaNix.guiComponents.ItfListView;
import org.torsaNix.h.dispatch.inheritance.SectionItem;

/**
 * Drives the shopping screens as a user does (AppTestRun starts the app and opens the forms): menu entries and rows by
 * their position, keys run the actions. The business calls run in place.
 */
final class Screens {
	private Screens() {
	}

	/** Starts the app on its menu, past the welcome wizard, in the given working mode ("ADVANCED", "EASY" or "" for none). */
	static FrmMenu startMenu(String workingMode) {
		// Committed before the start so the menu reads this mode when it builds its entries.
		AppTestRun.preferences().putString("strWorkingMode", workingMode).commit();
		FrmMenu menu = AppTestRun.start();
		// the entries show at the end of their animation
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return menu;
	}

	/** Taps a menu entry by its position (the entries below the screen's end included). */
	static void tapEntry(FrmMenu menu, int position) {
		ListView entries = menu.findViewById(R.id.LVW_LIST);
		// The view comes from the adapter, so entries not laid out on screen can be tapped as
		// well.
		entries.performItemClick(entries.getAdapter().getView(position, null, entries), position, position);
		idle();
	}

	/** Opens a menu entry by its position and returns the form it opened. */
	static <T extends BaseFormActivity> T menuEntry(FrmMenu menu, int position, Class<T> form) {
		tapEntry(menu, position);
		return AppTestRun.opened(menu, form);
	}

	static void press(BaseFormActivity form, int keyCode) {
		// Only the key-down is sent, straight to the form's handler, as its actions react to it.
		form.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle();
	}

	/** Taps a row of a list form. */
	static void tap(BaseFormActivity form, int position) {
		ItfListView rows = form.findViewById(R.id.LVW_LIST);
		// The position counts section headers, as the list does.
		rows.performItemClick(row(rows, position), position, position);
		idle();
	}

	/** Long-presses a row of a list form and runs the action of its context menu that has the given key. */
	static void rowAction(BaseFormActivity form, int position, int keyCode) {
		ItfListView rows = form.findViewById(R.id.LVW_LIST);
		rows.getOnItemLongClickListener().onItemLongClick(rows, row(rows, position), position, position);
		idle();
		// The context menu's action is picked by sending its key to the dialog shown last.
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
				// A header shows its title alone; a row shows only its "Description" value.
				text.append("# ").append(((SectionItem) item).getTitle());
			} else {
				text.append(rows.getItemAdapter().getContentAt(i).strGet("Description"));
			}
			text.append('\n');
		}
		return text.toString();
	}
}
