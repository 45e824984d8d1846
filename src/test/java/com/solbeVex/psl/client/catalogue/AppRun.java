package com.solbeVex.psl.client.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.collection.StringKeyMap;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.forms.FrmMenu;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.torsaNix.actionmenu.ActionEvent;
import org.torsaNix.actionmenu.MenuAction;
import org.torsaNix.forms.BaseFormActivity;
import org.torsaNix.guiComponents.ItfListView;
import org.torsaNix.guiComponents.holder.RowHolder;
import org.torsaNix.h.dispatch.inheritance.SectionItem;

/**
 * Drives the running app under Robolectric: starts it at its root form FrmMenu, follows the forms
 * it opens, and lets the business calls finish (the background work of the dispatcher runs at
 * once, its results on the main looper).
 */
final class AppRun {

	private AppRun() {
	}

	/** The app as a user who already saw the welcome wizard finds it: FrmMenu with its entries. */
	static FrmMenu start() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		forgetFileProviderRoots();
		RuntimeEnvironment.getApplication().getSharedPreferences("Application", Context.MODE_PRIVATE)
				.edit().putBoolean("blnWelcomeShowed", true).commit();
		FrmMenu menu = Robolectric.buildActivity(FrmMenu.class).setup().get();
		idle();
		return menu;
	}

	/**
	 * androidx's FileProvider keeps the storage roots it read first for the whole JVM, while every
	 * Robolectric test has a storage folder of its own: forgotten, they are read again for this test.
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

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The form that {@code from} started last, brought up with the intent it was started with. */
	static <T extends Activity> T opened(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no form was opened", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T form = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return form;
	}

	/** Taps FrmMenu's entry of the given action id. */
	static void menuEntry(FrmMenu menu, int actionId) {
		ListView list = menu.findViewById(R.id.LVW_LIST);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((MenuAction) adapter.getItem(i)).getId() == actionId) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("FrmMenu has no entry " + actionId);
	}

	/** Runs the form's toolbar action of the given title (for actions added without an id). */
	static void action(BaseFormActivity form, String title) {
		for (MenuAction action : form.getMenu().getActions().values()) {
			if (title.equals(action.getTitle())) {
				action.getActionListener().onAction(new ActionEvent());
				idle();
				return;
			}
		}
		throw new AssertionError("no action " + title);
	}

	/** Runs the form's toolbar action of the given id. */
	static void action(BaseFormActivity form, int actionId) {
		form.getMenu().getAction(actionId).getActionListener().onAction(new ActionEvent());
		idle();
	}

	/** Types the text into the form's text box of the given id. */
	static void type(Activity form, int id, String text) {
		((android.widget.EditText) form.findViewById(id)).setText(text);
	}

	static String text(Activity form, int id) {
		return ((TextView) form.findViewById(id)).getText().toString();
	}

	/** The rows a list form shows (its list's data), in order. */
	static List<StringKeyMap<Object>> rows(Activity form) {
		ItfListView list = form.findViewById(R.id.LVW_LIST);
		List<StringKeyMap<Object>> rows = new ArrayList<>();
		for (int i = 0; i < list.getItemAdapter().getCount(); i++) {
			rows.add(row(list, i));
		}
		rows.remove(null);
		return rows;
	}

	/** The data of the list position, or null for a section header. */
	private static StringKeyMap<Object> row(ItfListView list, int position) {
		if (list.getItemAdapter().getListItem(position) instanceof SectionItem) return null;
		return list.getItemAdapter().getContentAt(position);
	}

	/** The titles of the sections the list shows its rows under. */
	static List<String> sections(Activity form) {
		ItfListView list = form.findViewById(R.id.LVW_LIST);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getItemAdapter().getCount(); i++) {
			if (list.getItemAdapter().getListItem(i) instanceof SectionItem) {
				titles.add(((SectionItem) list.getItemAdapter().getListItem(i)).getTitle());
			}
		}
		return titles;
	}

	static List<String> descriptions(Activity form) {
		List<String> result = new ArrayList<>();
		for (StringKeyMap<Object> row : rows(form)) result.add(row.strGet("Description"));
		return result;
	}

	/** The data of the row whose description is given. */
	static StringKeyMap<Object> row(Activity form, String description) {
		for (StringKeyMap<Object> row : rows(form)) {
			if (description.equals(row.strGet("Description"))) return row;
		}
		throw new AssertionError("no row " + description);
	}

	/** Taps the list row whose description is given (as a user opens it). */
	static void tapRow(Activity form, String description) {
		ItfListView list = form.findViewById(R.id.LVW_LIST);
		int position = position(list, description);
		list.performItemClick(view(list, position), position, list.getItemIdAtPosition(position));
		idle();
	}

	/** The list position of the row whose description is given. */
	private static int position(ItfListView list, String description) {
		for (int i = 0; i < list.getItemAdapter().getCount(); i++) {
			StringKeyMap<Object> row = row(list, i);
			if (row != null && description.equals(row.strGet("Description"))) return i;
		}
		throw new AssertionError("no row " + description);
	}

	/** The view the list shows at the position (made by its adapter when not on screen). */
	private static View view(ItfListView list, int position) {
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		return child != null ? child : list.getItemAdapter().getView(position, null, list);
	}

	/** Long-presses the row and runs the row action of the given id (the row's context menu). */
	static void rowAction(Activity form, String description, int actionId) {
		rowAction(form, description, action -> action.getId() == actionId);
	}

	/** Long-presses the row and runs the row action of the given title. */
	static void rowAction(Activity form, String description, String title) {
		rowAction(form, description, action -> title.equals(action.getTitle()));
	}

	private static void rowAction(Activity form, String description, Predicate<MenuAction> which) {
		ItfListView list = form.findViewById(R.id.LVW_LIST);
		int position = position(list, description);
		View view = view(list, position);
		list.getOnItemLongClickListener().onItemLongClick(list, view, position, list.getItemIdAtPosition(position));
		for (MenuAction action : ((RowHolder) view.getTag()).options) {
			if (which.test(action)) {
				action.getActionListener().onAction(new ActionEvent());
				idle();
				return;
			}
		}
		throw new AssertionError("no such row action");
	}

	/** Picks the action of the given id in the action menu shown last (ActionMenus). */
	static void dialogAction(int actionId) {
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.LVW_LIST);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((MenuAction) adapter.getItem(i)).getId() == actionId) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("the menu has no action " + actionId);
	}

	/** Answers the question shown last with its first (yes) button. */
	static void answerYes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Picks the entry of the given label in the choice dialog shown last. */
	static void choose(String label) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] labels = shadowOf(dialog).getItems();
		for (int i = 0; i < labels.length; i++) {
			if (label.contentEquals(labels[i])) {
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no choice " + label);
	}

	/** The message of the dialog shown last, or null. */
	static String lastDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}
}
