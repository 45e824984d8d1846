package com.solbeVex.psl.testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.ClsAppPsl;
import com.solbeVex.psl.client.forms.FrmMenu;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.torsaNix.ClsAsyncTaskService;
import org.torsaNix.actionmenu.ActionEvent;
import org.torsaNix.actionmenu.MenuAction;
import org.torsaNix.background.BusinessLogicDispatcher;
import org.torsaNix.forms.BaseFormActivity;
import org.torsaNix.guiComponents.ItfActionButton;
import org.torsaNix.guiComponents.ItfListView;
import org.torsaNix.guiComponents.holder.RowHolder;
import org.torsaNix.h.dispatch.inheritance.SectionItem;
import org.torsaNix.task.TaskRunner;

import app.collection.StringKeyMap;
import app.remote.HttpTransport;
import app.report.Settings;

/**
 * Drives the running app under Robolectric: starts it at a root form as Android does, follows the
 * forms it opens, answers its dialogs and waits for the business calls (the dispatcher's background
 * work runs at once, its results on the main looper) and the background threads (TaskRunner, HTTP).
 * Starts the server stand-in (stubs/start.sh) for the tests that need it.
 */
public final class AppTestRun {

	/** The key the app's code gives its remote calls; stubs/start.sh's default. */
	public static final String KEY = "ENCRYPTION_KEY_PLACEHOLDER";
	/** Dialog buttons, for answer(int). */
	public static final int YES = DialogInterface.BUTTON_POSITIVE;
	/**
	 * The negative button, for answer(int).
	 */
	public static final int NO = DialogInterface.BUTTON_NEGATIVE;

	/** The foreground service of the run. */
	public static ClsAsyncTaskService service;

	private AppTestRun() {
	}

	// Starting the app ---------------------------------------------------------------------------

	/** The app as a user who already saw the welcome wizard finds it: FrmMenu, its root form. */
	public static FrmMenu start() {
		return start(true);
	}

	/** A first run: the menu opens the welcome wizard. */
	public static FrmMenu firstStart() {
		return start(false);
	}

	private static FrmMenu start(boolean welcomeShowed) {
		preferences().putBoolean("blnWelcomeShowed", welcomeShowed).commit();
		return start(FrmMenu.class);
	}

	/** Starts the app at the given root form as Android does and waits until it has read its start data. */
	public static <T extends Activity> T start(Class<T> root) {
		// the dispatcher's background work runs at once; its results come on the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Cleared before the build so the form creates a new dispatcher and task runner for this
		// test.
		forgetJvmWide();
		T form = Robolectric.buildActivity(root).setup().get();
		// The form returned has read its start data by now; building alone does not wait for it.
		waitFor(() -> ClsAppPsl.getInstance().isStartupDone());
		// the foreground service TaskRunner holds while it works (Android would start it)
		service = Robolectric.buildService(ClsAsyncTaskService.class, new Intent().setAction("START")).create()
				.startCommand(0, 1).get();
		return form;
	}

	/** The app's preferences ("Application"), to change before a start. */
	public static SharedPreferences.Editor preferences() {
		// The file name must be the one the app reads, or the values set before a start go unseen.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Application", Context.MODE_PRIVATE).edit();
	}

	/**
	 * What lives once per JVM although Android makes it once per app: androidx's FileProvider roots
	 * (each test has its own folders), the first dispatcher (BusinessLogicDispatcher.getInstance) and
	 * the task runner with its app. Forgotten when a test starts (and by some tests when it ends).
	 */
	public static void forgetJvmWide() {
		try {
			// A private field of androidx; a rename there fails every start with an
			// AssertionError.
			Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((Map<?, ?>) cache.get(null)).clear();
			for (Class<?> type : new Class<?>[] {BusinessLogicDispatcher.class, TaskRunner.class}) {
				Field instance = type.getDeclaredField("instance");
				instance.setAccessible(true);
				// Static fields, so the first argument is null; the next getInstance then makes a
				// new object.
				instance.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	// Waiting ------------------------------------------------------------------------------------

	public static void idle() {
		// Runs what is posted now without moving the clock; delayed messages stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background threads post their results). */
	public static void waitFor(BooleanSupplier condition) {
		// At most 600 rounds of 25 ms: about 15 s of wall time and 15 s of looper time.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			// the clock moves on too, for the background loopers' delayed messages (Picasso's batches)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One last idle so results posted during the final sleep are run before the check.
		idle();
		// The last dialog's message often tells why the app stopped short.
		if (!condition.getAsBoolean()) throw new AssertionError("timed out; the last dialog: " + lastDialogMessage());
	}

	// Forms --------------------------------------------------------------------------------------

	/** The form that {@code from} started last, brought up with the intent it was started with. */
	public static <T extends Activity> T opened(Activity from, Class<T> type) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		// Taking the intent removes it, so a second opened() from the same form waits for a new
		// start.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails on the wrong form instead of building one the app never asked for.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Built with the intent the app sent, so the form sees its extras.
		T form = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return form;
	}

	/** Opens the form from the given one, as a tap on its menu entry does. */
	public static <T extends Activity> T open(BaseFormActivity from, Class<T> type) {
		from.openActivity(type);
		return opened(from, type);
	}

	/** Opens the form of FrmMenu's entry (or menu action) of the given id, as a user does. */
	public static <T extends Activity> T open(FrmMenu menu, int actionId, Class<T> type) {
		menuEntry(menu, actionId);
		return opened(menu, type);
	}

	/** Taps FrmMenu's entry of the given action id, or runs its menu action of that id when it lists none. */
	public static void menuEntry(FrmMenu menu, int actionId) {
		// The menu lists only some actions; the rest are run as toolbar actions of the same id.
		if (!tapAction(menu.findViewById(R.id.LVW_LIST), actionId)) action(menu, actionId);
	}

	/** Taps the entry of the given action id in the action menu shown last (ActionMenus, e.g. the image options). */
	public static void menuOption(int actionId) {
		if (!tapAction(ShadowDialog.getLatestDialog().findViewById(R.id.LVW_LIST), actionId)) {
			throw new AssertionError("no option " + actionId);
		}
	}

	/** Taps the entry of the given action id in a list of actions; false when it has none. */
	private static boolean tapAction(ListView list, int actionId) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Assumes every item of the list is a MenuAction; anything else throws
			// ClassCastException.
			if (((MenuAction) adapter.getItem(i)).getId() == actionId) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				idle();
				return true;
			}
		}
		return false;
	}

	/** Runs the form's toolbar action of the given id. */
	public static void action(BaseFormActivity form, int actionId) {
		form.getMenu().getAction(actionId).getActionListener().onAction(new ActionEvent());
		idle();
	}

	/** Runs the form's toolbar action of the given title (for actions added without an id). */
	public static void action(BaseFormActivity form, String title) {
		for (MenuAction action : form.getMenu().getActions().values()) {
			if (title.equals(action.getTitle())) {
				action.getActionListener().onAction(new ActionEvent());
				idle();
				return;
			}
		}
		throw new AssertionError("no action " + title);
	}

	/** Taps the form's action button of the given title (the button takes its action's id). */
	public static void button(Activity form, String title) {
		ItfActionButton button = findButton(form.getWindow().getDecorView(), title);
		if (button == null) throw new AssertionError("no button " + title);
		button.performClick();
		idle();
	}

	private static ItfActionButton findButton(View view, String title) {
		// Depth-first through the view tree; the first button with the title wins.
		if (view instanceof ItfActionButton && title.equals(((ItfActionButton) view).getObjAction().getTitle())) {
			return (ItfActionButton) view;
		}
		if (!(view instanceof ViewGroup)) return null;
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			ItfActionButton found = findButton(((ViewGroup) view).getChildAt(i), title);
			if (found != null) return found;
		}
		return null;
	}

	public static void click(Activity form, int id) {
		form.findViewById(id).performClick();
		idle();
	}

	/** Types the text into the form's text box of the given id. */
	public static void type(Activity form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	public static String text(Activity form, int id) {
		return ((TextView) form.findViewById(id)).getText().toString();
	}

	// The rows of a list form, by description ----------------------------------------------------

	/** The rows a list form shows (its list's data), in order. */
	public static List<StringKeyMap<Object>> rows(Activity form) {
		ItfListView list = form.findViewById(R.id.LVW_LIST);
		List<StringKeyMap<Object>> rows = new ArrayList<>();
		for (int i = 0; i < list.getItemAdapter().getCount(); i++) {
			if (!(list.getItemAdapter().getListItem(i) instanceof SectionItem)) rows.add(list.getItemAdapter().getContentAt(i));
		}
		return rows;
	}

	/** The titles of the sections the list shows its rows under. */
	public static List<String> sections(Activity form) {
		ItfListView list = form.findViewById(R.id.LVW_LIST);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getItemAdapter().getCount(); i++) {
			if (list.getItemAdapter().getListItem(i) instanceof SectionItem) {
				titles.add(((SectionItem) list.getItemAdapter().getListItem(i)).getTitle());
			}
		}
		return titles;
	}

	public static List<String> descriptions(Activity form) {
		List<String> result = new ArrayList<>();
		for (StringKeyMap<Object> row : rows(form)) result.add(row.strGet("Description"));
		return result;
	}

	/** The data of the list row whose description is given. */
	public static StringKeyMap<Object> row(Activity form, String description) {
		ItfListView list = form.findViewById(R.id.LVW_LIST);
		return list.getItemAdapter().getContentAt(position(list, description));
	}

	/** The list position of the row whose description is given. */
	public static int position(ItfListView list, String description) {
		for (int i = 0; i < list.getItemAdapter().getCount(); i++) {
			if (list.getItemAdapter().getListItem(i) instanceof SectionItem) continue;
			StringKeyMap<Object> row = list.getItemAdapter().getContentAt(i);
			if (row != null && description.equals(row.strGet("Description"))) return i;
		}
		throw new AssertionError("no row " + description);
	}

	/** The view the list shows at the position (made by its adapter when not on screen). */
	private static View view(ItfListView list, int position) {
		// Child indexes start at the first visible row, so the position is shifted by it.
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		// A row scrolled off screen has no child, so the adapter makes a view for it.
		return child != null ? child : list.getItemAdapter().getView(position, null, list);
	}

	/** Taps the list row whose description is given (as a user opens it). */
	public static void tapRow(Activity form, String description) {
		ItfListView list = form.findViewById(R.id.LVW_LIST);
		int position = position(list, description);
		list.performItemClick(view(list, position), position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Long-presses the row and runs the row action of the given id (the row's context menu). */
	public static void rowAction(Activity form, String description, int actionId) {
		rowAction(form, description, action -> action.getId() == actionId);
	}

	/** Long-presses the row and runs the row action of the given title. */
	public static void rowAction(Activity form, String description, String title) {
		rowAction(form, description, action -> title.equals(action.getTitle()));
	}

	private static void rowAction(Activity form, String description, Predicate<MenuAction> which) {
		ItfListView list = form.findViewById(R.id.LVW_LIST);
		int position = position(list, description);
		View view = view(list, position);
		list.getOnItemLongClickListener().onItemLongClick(list, view, position, list.getItemIdAtPosition(position));
		// The options are read from the row's holder after the long click, which fills them.
		for (MenuAction action : ((RowHolder) view.getTag()).options) {
			if (which.test(action)) {
				action.getActionListener().onAction(new ActionEvent());
				idle();
				return;
			}
		}
		throw new AssertionError("no such row action");
	}

	// Dialogs ------------------------------------------------------------------------------------

	/** The message of the dialog shown last, showing or not, or null. */
	public static String lastDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog that has no message gives the text "null".
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** The message of the dialog shown last, or null when none is showing. */
	public static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog already dismissed counts as none.
		CharSequence message = dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage();
		return message == null ? null : message.toString();
	}

	/** Waits for the dialog whose message holds the text and presses its positive button (OK, Yes). */
	public static void answer(String text) {
		press(text, AlertDialog.BUTTON_POSITIVE);
	}

	/** Waits for the dialog whose message holds the text and presses the given button. */
	public static void press(String text, int button) {
		// Waits up to about 15 s for the dialog before pressing.
		waitFor(() -> dialogMessage() != null && dialogMessage().contains(text));
		answer(button);
	}

	/** Waits for the choice dialog whose question (its title) holds the text and answers Yes. */
	public static void answerChoice(String text) {
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && String.valueOf(shadowOf(dialog).getTitle()).contains(text);
		});
		answer(YES);
	}

	/** Presses the given button (YES, NO) of the dialog shown last. */
	public static void answer(int button) {
		// Throws NullPointerException when no alert dialog was shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/** Answers the question shown last with its first (yes) button. */
	public static void answerYes() {
		answer(YES);
	}

	/** Picks the entry of the given label in the choice dialog shown last. */
	public static void choose(String label) {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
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

	// The server stand-in ------------------------------------------------------------------------

	private static String serverUrl;

	/**
	 * The app's server stand-in at the URL of the app's settings; stubs/start.sh runs once (it starts
	 * what is not running: MariaDB, the server).
	 */
	public static String server() throws Exception {
		// Cached for the JVM, so the script runs once however many tests call this.
		if (serverUrl != null) return serverUrl;
		Properties settings = new Properties();
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("settings.properties")) {
			settings.load(in);
		}
		String url = Settings.getSetting(settings, "ApplicationServerUrl", "");
		ProcessBuilder start = new ProcessBuilder("bash", "stubs/start.sh").inheritIO();
		// The script is told the port from the app's own server URL, so both agree.
		start.environment().put("PSL_SERVER_PORT", Integer.toString(new URL(url).getPort()));
		// A nonzero exit of the script fails the test that asked for the server.
		assertEquals("stubs/start.sh", 0, start.start().waitFor());
		serverUrl = url + "/" + Settings.getSetting(settings, "ApplicationServerSubfolder", "") + "/";
		return serverUrl;
	}

	/** Runs the stand-in's start script (told its port) when nothing answers on the port. */
	public static void startIfSilent(int port, String script, String portVariable) throws Exception {
		// A connection that opens means something already listens there, so nothing is started.
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return;
		} catch (Exception silent) {
			ProcessBuilder start = new ProcessBuilder("bash", script).inheritIO();
			start.environment().put(portVariable, Integer.toString(port));
			assertEquals(script, 0, start.start().waitFor());
		}
	}

	/** Calls a page of the server's SQL bridge (SqlHttpBridge/), as the app does. */
	public static StringKeyMap<Object> sqlBridge(String page, StringKeyMap<Object> parameters) throws Exception {
		HttpTransport transport = HttpTransport.create();
		transport.setEncryptKey(KEY);
		return transport.executeWithParams(server() + "SqlHttpBridge/" + page, parameters);
	}

	public static StringKeyMap<Object> map(Object... keysAndValues) {
		StringKeyMap<Object> map = new StringKeyMap<>();
		// Keys and values alternate; an odd count fails with an index error on the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) map.add((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}
}
