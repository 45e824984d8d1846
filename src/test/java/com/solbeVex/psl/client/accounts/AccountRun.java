package com.solbeVex.psl.client.accounts;

import static com.solbeVex.psl.testing.AppTestRun.KEY;
import static com.solbeVex.psl.testing.AppTestRun.idle;
import static com.solbeVex.psl.testing.AppTestRun.map;
import static com.solbeVex.psl.testing.AppTestRun.server;
import static com.solbeVex.psl.testing.AppTestRun.sqlBridge;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.ClsAppPsl;
import com.solbeVex.psl.client.forms.PslBaseForm;
import com.solbeVex.psl.testing.AppTestRun;

import java.util.Date;

import org.robolectric.RuntimeEnvironment;

import app.collection.StringKeyMap;
import app.crypto.KeyedTeaCipher;
import app.remote.RemoteCall;

/**
 * What the account, shopping group, device and synchronization tests add to AppTestRun: the app
 * started at a root form as a new device, with the server stand-in (stubs/start.sh) running; the
 * rows of the lists by position; the second device of a test, which speaks the server protocol
 * directly; and this device's database.
 */
final class AccountRun {

	/**
	 * One literal for two uses: the group id a device sends for its own data, and S_ID_USER of
	 * private rows. SynchronizationTest writes the same text into its local inserts.
	 */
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
		// newDevice comes first, so the app reads the new Android id when it starts.
		newDevice();
		return AppTestRun.start(RootForm.class);
	}

	/** The server stand-in runs, and the next start is a new device (its id is made from the Android id). */
	static void newDevice() throws Exception {
		server();
		// "T" plus System.nanoTime() differs on every call, so each start is a device the server
		// has not seen.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				"T" + System.nanoTime());
	}

	static ClsAppPsl app() {
		return ClsAppPsl.getInstance();
	}

	/** Ends a test once the synchronization that a list form starts when it opens (logged in) is over. */
	static void forgetThisApp() {
		// The wait comes first, so no synchronization is still running when the JVM-wide state is
		// forgotten.
		AppTestRun.waitFor(() -> !app().isSynchronizing());
		AppTestRun.forgetJvmWide();
	}

	/** Taps the list form's row of the given position (the row's default action). */
	static void openRow(Activity list, int position) {
		android.widget.ListView rows = list.findViewById(R.id.LVW_LIST);
		// laid out as a screen would, so that the row's view (its icon) exists
		int size = android.view.View.MeasureSpec.makeMeasureSpec(2000, android.view.View.MeasureSpec.EXACTLY);
		rows.measure(size, size);
		rows.layout(0, 0, 2000, 2000);
		// The position is the adapter's, as rowValue reads it, not a child index.
		shadowOf(rows).performItemClick(position);
		// Runs the work the click posted, so the dialog or form it opens is there for the caller.
		idle();
	}

	/** The rows a list form shows. */
	static int rowCount(Activity list) {
		return ((android.widget.ListView) list.findViewById(R.id.LVW_LIST)).getAdapter().getCount();
	}

	/** A row's value as the list form holds it. */
	static Object rowValue(Activity list, int position, String name) {
		// Reads the adapter's content map, not the row's text, so name is a column key such as
		// "S_Id" or "ID".
		return ((org.torsaNix.guiComponents.ItfListView) list.findViewById(R.id.LVW_LIST)).getItemAdapter()
				.getContentAt(position).get(name);
	}

	// The second device --------------------------------------------------------------------------

	static String encrypted(String text) {
		KeyedTeaCipher cipher = new KeyedTeaCipher();
		// KEY is also RemoteCall's encrypt key in call, and the app is set up with text from here,
		// so the password text matches on both sides.
		cipher.setKey(KEY);
		return cipher.encryptToString(text);
	}

	/** A page of the server called as another device would. */
	static RemoteCall call(String page, Object... inputs) throws Exception {
		RemoteCall call = new RemoteCall();
		call.setBaseUrl(server());
		call.setEncryptKey(KEY);
		// The tests match the server's English messages.
		call.addSessionValue("strLanguage", "en");
		// inputs are name and value pairs. An odd count fails on the last name, and a name that is
		// not a String fails the cast.
		for (int i = 0; i < inputs.length; i += 2) call.addInput((String) inputs[i], inputs[i + 1]);
		// A refused call throws: DevicesTest counts on ValidationException from
		// validate-login.php.
		call.execute(page);
		return call;
	}

	/** The rows the server's database gives for the query, keyed "0", "1", ... */
	static StringKeyMap<Object> rows(String sql, Object... values) throws Exception {
		// An empty result gives an empty map (size 0), which the tests use to show a row is gone.
		return sqlBridge("sql-http-bridge_query.php", map("strQuery", sql, "cltValues", map(values))).cltGetStringKey("cltResultSet");
	}

	/** A new account on the server with its first device, as the app creates it. */
	static String newAccount(String password, String device) throws Exception {
		// System.nanoTime() keeps names apart across tests that share the server's database, e.g.
		// "acc123456789".
		String account = "acc" + System.nanoTime();
		call("new-account.php", "strAccountName", account, "strUserName", "Tester", "strMail", account + "@example.com",
				"strPassword", encrypted(password), "intFreeCreation", 0, "strDeviceId", device, "strDeviceName", "Phone " + device);
		return account;
	}

	/** A new account of this device, logged in on the app as a login leaves it. */
	static String loggedIn(String password) throws Exception {
		String account = newAccount(password, app().getStrDeviceId());
		// Sets the account on the app directly, without the login form, with the password
		// encrypted as a login stores it.
		app().setAccount(account, encrypted(password));
		return account;
	}

	/** Another device of the account takes a place (logs in). */
	static void secondDevice(String account, String password, String device) throws Exception {
		// Takes a device place. When the account has no free place the call throws.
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
		// A single update keyed "0", sent as part of a batch (blnSingleUpdate false).
		sqlBridge("sql-http-bridge_update.php", map("cltSqlUpdates",
				map("0", map("strUpdate", sql, "cltValues", map(values), "blnSingleUpdate", false))));
	}

	/** A unit another device of the account (or group) sends up, as its synchronization does. */
	static void unitFrom(String account, String password, String device, String group, int id, String description)
			throws Exception {
		// A private unit carries PRIVATE as its user; a group unit carries the sending account.
		StringKeyMap<Object> unit = map("S_ID_USER", group.equals(PRIVATE) ? PRIVATE : account, "S_ID_DEVICE", device,
				"N_ID_UNIT", id, "S_DES_UNIT", description);
		// No earlier sync time and no updates or deletes: the server gets one insert into UNITS.
		call("process-client-changes.php", "strAccountName", account, "strAccountPassword", encrypted(password),
				"strDeviceId", device, "strGroupId", group, "datServerCurrentSync", null, "cltToInsert", map("UNITS", map("0", unit)),
				"cltToUpdate", map(), "cltToDelete", map(), "datClientTime", new Date());
	}

	// This device's database ---------------------------------------------------------------------

	/** The first column of the first row the app's local database gives for the query, or null. */
	static String local(String sql) {
		// Opens the app's psl.db on its own connection, closed with the cursor when the block
		// ends.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("psl.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
				Cursor cursor = db.rawQuery(sql, null)) {
			// Only the first column of the first row, as text; null when no row matches.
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
