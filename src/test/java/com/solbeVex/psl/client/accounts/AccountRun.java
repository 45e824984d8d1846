package com.solbeVex.psl.client.accounts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.ClsAppPsl;
import com.solbeVex.psl.client.forms.PslBaseForm;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.torsaNix.ClsAsyncTaskService;
import org.torsaNix.actionmenu.ActionEvent;
import org.torsaNix.background.BusinessLogicDispatcher;
import org.torsaNix.forms.BaseFormActivity;
import org.torsaNix.task.TaskRunner;

import app.collection.StringKeyMap;
import app.crypto.KeyedTeaCipher;
import app.remote.HttpTransport;
import app.remote.RemoteCall;
import app.report.Settings2;

/**
 * Drives the running app under Robolectric for the account, shopping group, device and
 * synchronization tests: starts it at a root form as this device, follows the forms it opens,
 * answers its dialogs and waits for the business calls and background threads. The second device
 * of a test speaks the server protocol directly. Starts the server stand-in (stubs/start.sh) when
 * nothing answers.
 */
final class AccountRun {

	/** The key the app's code gives its remote calls; stubs/start.sh's default. */
	static final String KEY = "ENCRYPTION_KEY_PLACEHOLDER";
	static final String PRIVATE = "[PRIVATE]";

	private AccountRun() {
	}

	/** The root form of the run (FrmMenu's place). */
	public static class RootForm extends PslBaseForm {
		public RootForm() {
			isRootForm = true;
			contentLayoutId = R.layout.frm_welcome;
		}
	}

	static RootForm start() throws Exception {
		server();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		forgetJvmWide();
		// each run is a new device (its id is made from the Android id)
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				"T" + System.nanoTime());
		RootForm root = Robolectric.buildActivity(RootForm.class).setup().get();
		waitFor(() -> ClsAppPsl.getInstance().isStartupDone());
		// the foreground service the background work holds (Android would start it)
		Robolectric.buildService(ClsAsyncTaskService.class, new Intent().setAction("START")).create().startCommand(0, 1);
		return root;
	}

	/**
	 * What lives once per JVM although Android makes it once per app: androidx's FileProvider roots,
	 * the first dispatcher (BusinessLogicDispatcher.getInstance) and the task runner with its app.
	 * Forgotten when a test starts and when it ends, so that no other test meets this test's app.
	 */
	static void forgetJvmWide() throws ReflectiveOperationException {
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		for (Class<?> type : new Class<?>[] {BusinessLogicDispatcher.class, TaskRunner.class}) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	static ClsAppPsl app() {
		return ClsAppPsl.getInstance();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background threads post their results). */
	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
		if (!condition.getAsBoolean()) throw new AssertionError("timed out; last dialog: " + dialogMessage());
	}

	/** Opens the form from the given one, as a tap on its menu entry does. */
	static <T extends Activity> T open(BaseFormActivity from, Class<T> type) {
		from.openActivity(type);
		return opened(from, type);
	}

	/** The form that {@code from} started last, brought up with the intent it was started with. */
	static <T extends Activity> T opened(Activity from, Class<T> type) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T form = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return form;
	}

	static void click(Activity form, int id) {
		form.findViewById(id).performClick();
		idle();
	}

	static void type(Activity form, int id, String text) {
		((EditText) form.findViewById(id)).setText(text);
	}

	static String text(Activity form, int id) {
		return ((android.widget.TextView) form.findViewById(id)).getText().toString();
	}

	/** Runs the form's toolbar action of the given id. */
	static void action(BaseFormActivity form, int actionId) {
		form.getMenu().getAction(actionId).getActionListener().onAction(new ActionEvent());
		idle();
	}

	/** The message of the dialog shown last, or null when none is showing. */
	static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Waits for the dialog whose message holds the text and presses its positive button (OK, Yes). */
	static void answer(String text) {
		press(text, AlertDialog.BUTTON_POSITIVE);
	}

	/** Waits for the dialog whose message holds the text and presses the given button. */
	static void press(String text, int button) {
		waitFor(() -> dialogMessage() != null && dialogMessage().contains(text));
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/** Waits for the choice dialog whose question (its title) holds the text and answers Yes. */
	static void answerChoice(String text) {
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && String.valueOf(shadowOf(dialog).getTitle()).contains(text);
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Taps the list form's row of the given position (the row's default action). */
	static void openRow(Activity list, int position) {
		android.widget.ListView rows = list.findViewById(R.id.LVW_LIST);
		// laid out as a screen would, so that the row's view (its icon) exists
		int size = android.view.View.MeasureSpec.makeMeasureSpec(2000, android.view.View.MeasureSpec.EXACTLY);
		rows.measure(size, size);
		rows.layout(0, 0, 2000, 2000);
		shadowOf(rows).performItemClick(position);
		idle();
	}

	/** The rows a list form shows. */
	static int rowCount(Activity list) {
		return ((android.widget.ListView) list.findViewById(R.id.LVW_LIST)).getAdapter().getCount();
	}

	/** A row's value as the list form holds it. */
	static Object rowValue(Activity list, int position, String name) {
		return ((org.torsaNix.guiComponents.ItfListView) list.findViewById(R.id.LVW_LIST)).getItemAdapter()
				.getContentAt(position).get(name);
	}

	// The server stand-in and the second device ---------------------------------------------------

	private static String serverUrl;

	/**
	 * The app's server stand-in at the URL of the app's settings; stubs/start.sh runs once (it
	 * starts what is not running: MariaDB, the server).
	 */
	static String server() throws Exception {
		if (serverUrl != null) return serverUrl;
		Properties settings = new Properties();
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("settings.properties")) {
			settings.load(in);
		}
		String url = Settings2.getSetting(settings, "ApplicationServerUrl", "");
		ProcessBuilder start = new ProcessBuilder("bash", "stubs/start.sh").inheritIO();
		start.environment().put("PSL_SERVER_PORT", Integer.toString(new URL(url).getPort()));
		assertEquals("stubs/start.sh", 0, start.start().waitFor());
		serverUrl = url + "/" + Settings2.getSetting(settings, "ApplicationServerSubfolder", "") + "/";
		return serverUrl;
	}

	static StringKeyMap<Object> map(Object... keysAndValues) {
		StringKeyMap<Object> map = new StringKeyMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) map.add((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	static String encrypted(String text) {
		KeyedTeaCipher cipher = new KeyedTeaCipher();
		cipher.setKey(KEY);
		return cipher.encryptToString(text);
	}

	/** A page of the server called as another device would. */
	static RemoteCall call(String page, Object... inputs) throws Exception {
		RemoteCall call = new RemoteCall();
		call.setBaseUrl(server());
		call.setEncryptKey(KEY);
		call.addSessionValue("strLanguage", "en");
		for (int i = 0; i < inputs.length; i += 2) call.addInput((String) inputs[i], inputs[i + 1]);
		call.execute(page);
		return call;
	}

	/** The rows the server's database gives for the query, keyed "0", "1", ... */
	static StringKeyMap<Object> rows(String sql, Object... values) throws Exception {
		HttpTransport transport = HttpTransport.create();
		transport.setEncryptKey(KEY);
		return transport.executeWithParams(server() + "SqlHttpBridge/sql-http-bridge_query.php",
				map("strQuery", sql, "cltValues", map(values))).cltGetStringKey("cltResultSet");
	}

	/** A new account on the server with its first device, as the app creates it. */
	static String newAccount(String password, String device) throws Exception {
		String account = "acc" + System.nanoTime();
		call("new-account.php", "strAccountName", account, "strUserName", "Tester", "strMail", account + "@example.com",
				"strPassword", encrypted(password), "intFreeCreation", 0, "strDeviceId", device, "strDeviceName", "Phone " + device);
		return account;
	}

	/** A new account of this device, logged in on the app as a login leaves it. */
	static String loggedIn(String password) throws Exception {
		String account = newAccount(password, app().getStrDeviceId());
		app().setAccount(account, encrypted(password));
		return account;
	}

	/** Another device of the account takes a place (logs in). */
	static void secondDevice(String account, String password, String device) throws Exception {
		call("validate-login.php", "strAccountName", account, "strAccountPassword", encrypted(password), "strDeviceId", device,
				"strDeviceName", "Phone " + device, "blnRemoveLeastUsedDevice", false, "datClientTime", new Date());
	}

	/** A shopping group the account's device creates and joins. */
	static String newGroup(String account, String password, String device, String groupPassword) throws Exception {
		String group = "group" + System.nanoTime();
		call("new-shopping-group.php", "strDeviceId", device, "strAccountName", account, "strAccountPassword",
				encrypted(password), "strName", group, "strDescription", "Home", "strPassword", encrypted(groupPassword));
		return group;
	}

	/** The account's device joins the shopping group. */
	static void joinGroup(String account, String password, String device, String group, String groupPassword)
			throws Exception {
		call("validate-group-login.php", "strDeviceId", device, "strGroupName", group, "strGroupPassword",
				encrypted(groupPassword), "strAccountName", account, "strAccountPassword", encrypted(password),
				"datClientTime", new Date());
	}

	/** Runs updates on the server's database (a test's setup), as the SQL bridge does for the app. */
	static void serverUpdate(String sql, Object... values) throws Exception {
		HttpTransport transport = HttpTransport.create();
		transport.setEncryptKey(KEY);
		transport.executeWithParams(server() + "SqlHttpBridge/sql-http-bridge_update.php", map("cltSqlUpdates",
				map("0", map("strUpdate", sql, "cltValues", map(values), "blnSingleUpdate", false))));
	}

	/** A unit another device of the account (or group) sends up, as its synchronization does. */
	static void unitFrom(String account, String password, String device, String group, int id, String description)
			throws Exception {
		StringKeyMap<Object> unit = map("S_ID_USER", group.equals(PRIVATE) ? PRIVATE : account, "S_ID_DEVICE", device,
				"N_ID_UNIT", id, "S_DES_UNIT", description);
		call("process-client-changes.php", "strAccountName", account, "strAccountPassword", encrypted(password),
				"strDeviceId", device, "strGroupId", group, "datServerCurrentSync", null, "cltToInsert", map("UNITS", map("0", unit)),
				"cltToUpdate", map(), "cltToDelete", map(), "datClientTime", new Date());
	}

	// This device's database ---------------------------------------------------------------------

	/** The first column of the first row the app's local database gives for the query, or null. */
	static String local(String sql) {
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("psl.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
				Cursor cursor = db.rawQuery(sql, null)) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	/** Runs a statement on the app's local database, as a form's save does. */
	static void localUpdate(String sql) {
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("psl.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
			db.execSQL(sql);
		}
	}
}
