package com.solbeVex.psl.client.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.ClsAppPsl;
import com.solbeVex.psl.client.forms.FrmMenu;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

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
import app.report.Settings2;

/**
 * Drives the running app under Robolectric for the image tests: starts it at FrmMenu, follows
 * the forms it opens, lets the business calls finish (the dispatcher's background work runs at
 * once, its results on the main looper) and waits for the background threads (TaskRunner, HTTP).
 * Starts the stand-ins in stubs/ (the app's server, the image search) when nothing answers.
 */
final class ImageRun {

	/** The key the app's code gives its remote calls; stubs/start.sh's default. */
	private static final String KEY = "ENCRYPTION_KEY_PLACEHOLDER";
	/** The image search stand-in (stubs/image_search.py) and the key it accepts by default. */
	static final String SEARCH_URL = "http://127.0.0.1:8090/customsearch/v1";
	static final String SEARCH_KEY = "stub-key";

	private ImageRun() {
	}

	/** The app as a user who already saw the welcome wizard finds it: FrmMenu, its root form. */
	static FrmMenu start() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		forgetFileProviderRoots();
		forgetSingleton(BusinessLogicDispatcher.class);
		forgetSingleton(TaskRunner.class);
		RuntimeEnvironment.getApplication().getSharedPreferences("Application", Context.MODE_PRIVATE)
				.edit().putBoolean("blnWelcomeShowed", true).commit();
		FrmMenu menu = Robolectric.buildActivity(FrmMenu.class).setup().get();
		waitFor(() -> ClsAppPsl.getInstance().isStartupDone());
		// the foreground service TaskRunner holds while it works (Android would start it)
		Robolectric.buildService(ClsAsyncTaskService.class, new Intent().setAction("START")).create()
				.startCommand(0, 1);
		return menu;
	}

	/** Opens the form of FrmMenu's entry (or menu action) of the given id, as a user does. */
	static <T extends Activity> T open(FrmMenu menu, int actionId, Class<T> type) {
		ListView list = menu.findViewById(R.id.LVW_LIST);
		ListAdapter adapter = list.getAdapter();
		boolean found = false;
		for (int i = 0; i < adapter.getCount() && !found; i++) {
			if (((MenuAction) adapter.getItem(i)).getId() == actionId) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				found = true;
			}
		}
		if (!found) menu.getMenu().getAction(actionId).getActionListener().onAction(new ActionEvent());
		idle();
		return opened(menu, type);
	}

	/**
	 * The first business dispatcher and the task runner made in a process stay its shared ones,
	 * bound to its application; each test has an application of its own, as a new process would.
	 */
	private static void forgetSingleton(Class<?> type) {
		try {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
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

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background threads post their results). */
	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			// the clock moves on too, for the background loopers' delayed messages (Picasso's batches)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
		if (!condition.getAsBoolean()) throw new AssertionError("timed out; the last dialog: " + lastDialogMessage());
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

	/** Runs the form's toolbar action of the given id. */
	static void action(BaseFormActivity form, int actionId) {
		form.getMenu().getAction(actionId).getActionListener().onAction(new ActionEvent());
		idle();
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

	/** Taps the entry of the given action id in the action menu shown last (e.g. the image options). */
	static void menuOption(int actionId) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.LVW_LIST);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((MenuAction) adapter.getItem(i)).getId() == actionId) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no option " + actionId);
	}

	/** Taps the form's action button of the given title (the button takes its action's id). */
	static void button(Activity form, String title) {
		ItfActionButton button = findButton(form.getWindow().getDecorView(), title);
		if (button == null) throw new AssertionError("no button " + title);
		button.performClick();
		idle();
	}

	private static ItfActionButton findButton(View view, String title) {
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

	static void type(Activity form, int id, String text) {
		((android.widget.EditText) form.findViewById(id)).setText(text);
	}

	/** The data of the list row whose description is given. */
	static StringKeyMap<Object> row(Activity form, String description) {
		ItfListView list = form.findViewById(R.id.LVW_LIST);
		return list.getItemAdapter().getContentAt(position(list, description));
	}

	/** Long-presses the list row whose description is given and runs its row action of the given id. */
	static void rowAction(Activity form, String description, int actionId) {
		ItfListView list = form.findViewById(R.id.LVW_LIST);
		int position = position(list, description);
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		View view = child != null ? child : list.getItemAdapter().getView(position, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, view, position, list.getItemIdAtPosition(position));
		for (MenuAction action : ((RowHolder) view.getTag()).options) {
			if (action.getId() == actionId) {
				action.getActionListener().onAction(new ActionEvent());
				idle();
				return;
			}
		}
		throw new AssertionError("no row action " + actionId);
	}

	/** The picture the list shows in the row whose description is given, once it is loaded. */
	static Drawable rowImage(Activity form, String description) {
		ItfListView list = form.findViewById(R.id.LVW_LIST);
		int position = position(list, description);
		ImageView image = ((RowHolder) list.getItemAdapter().getView(position, null, list).getTag()).image;
		// the image loader (Picasso) loads it in the background
		waitFor(() -> image.getDrawable() != null && image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
		return image.getDrawable();
	}

	private static int position(ItfListView list, String description) {
		for (int i = 0; i < list.getItemAdapter().getCount(); i++) {
			if (list.getItemAdapter().getListItem(i) instanceof SectionItem) continue;
			StringKeyMap<Object> row = list.getItemAdapter().getContentAt(i);
			if (row != null && description.equals(row.strGet("Description"))) return i;
		}
		throw new AssertionError("no row " + description);
	}

	/** The message of the dialog shown last, or null. */
	static String lastDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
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

	// The stand-ins ----------------------------------------------------------------------------

	private static String serverUrl;

	/** The app's server stand-in (stubs/start.sh), at the URL of the app's settings. */
	static String server() throws Exception {
		if (serverUrl != null) return serverUrl;
		Properties settings = new Properties();
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("settings.properties")) {
			settings.load(in);
		}
		String url = Settings2.getSetting(settings, "ApplicationServerUrl", "");
		URL server = new URL(url);
		startIfSilent(server.getPort(), "stubs/start.sh", "PSL_SERVER_PORT");
		serverUrl = url + "/" + Settings2.getSetting(settings, "ApplicationServerSubfolder", "") + "/";
		return serverUrl;
	}

	/** The image search stand-in (stubs/image_search_start.sh); the app is pointed at it. */
	static void imageSearch() throws Exception {
		startIfSilent(new URL(SEARCH_URL).getPort(), "stubs/image_search_start.sh", "IMAGE_SEARCH_PORT");
		System.setProperty("ImageSearchUrl", SEARCH_URL);
	}

	private static void startIfSilent(int port, String script, String portVariable) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return;
		} catch (Exception silent) {
			ProcessBuilder start = new ProcessBuilder("bash", script).inheritIO();
			start.environment().put(portVariable, Integer.toString(port));
			assertEquals(script, 0, start.start().waitFor());
		}
	}

	/**
	 * The image search accounts the server hands the app (SEARCH_ENGINES_ACCOUNT_DETAILS, engine
	 * GOOGLE, in order), each an API key; the saved active engine and account are cleared.
	 */
	static void searchAccounts(String... apiKeys) throws Exception {
		StringKeyMap<Object> updates = new StringKeyMap<>();
		updates.add("0", update("DELETE FROM SEARCH_ENGINES_ACCOUNT_DETAILS WHERE S_ID_ENGINE = 'GOOGLE'", map()));
		updates.add("1", update("DELETE FROM SETTINGS WHERE S_KEY IN ('strActiveEngine', 'intActiveAccount')", map()));
		for (int i = 0; i < apiKeys.length; i++) {
			updates.add(Integer.toString(i + 2), update("INSERT INTO SEARCH_ENGINES_ACCOUNT_DETAILS VALUES"
					+ " ('GOOGLE', :intOrder, :strAccount, :strKey, 'stub-engine')",
					map("intOrder", i + 1, "strAccount", "account-" + (i + 1), "strKey", apiKeys[i])));
		}
		HttpTransport transport = HttpTransport.create();
		transport.setEncryptKey(KEY);
		transport.executeWithParams(server() + "SqlHttpBridge/sql-http-bridge_update.php", map("cltSqlUpdates", updates));
	}

	private static StringKeyMap<Object> update(String sql, StringKeyMap<Object> values) {
		return map("strUpdate", sql, "cltValues", values, "blnSingleUpdate", false);
	}

	static StringKeyMap<Object> map(Object... keysAndValues) {
		StringKeyMap<Object> map = new StringKeyMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) map.add((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}
}
