package app.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.collection.StringKeyMap;
import app.crypto.KeyedTeaCipher;
import app.error.AppException;
import app.error.ValidationException;
import app.report.Settings2;

/**
 * The client's remote calls (RemoteCall, HttpTransport) against the stand-in server in stubs/,
 * found through the app's settings (ApplicationServerUrl, ApplicationServerSubfolder); started
 * here with stubs/start.sh when nothing answers there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RemoteServerTest {
	/** The key the app's code gives its RemoteCall and remote database; start.sh's default. */
	private static final String KEY = "ENCRYPTION_KEY_PLACEHOLDER";
	private static String baseUrl;

	@Before
	public void findServer() throws Exception {
		if (baseUrl != null) return;
		Properties settings = new Properties();
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("settings.properties")) {
			settings.load(in);
		}
		String url = Settings2.getSetting(settings, "ApplicationServerUrl", "");
		URL server = new URL(url);
		int port = server.getPort() < 0 ? server.getDefaultPort() : server.getPort();
		if (!answers(server.getHost(), port)) {
			ProcessBuilder start = new ProcessBuilder("bash", "stubs/start.sh").inheritIO();
			start.environment().put("PSL_SERVER_PORT", Integer.toString(port));
			assertEquals("stubs/start.sh", 0, start.start().waitFor());
		}
		baseUrl = url + "/" + Settings2.getSetting(settings, "ApplicationServerSubfolder", "") + "/";
	}

	private static boolean answers(String host, int port) {
		try (Socket socket = new Socket(host, port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static StringKeyMap<Object> map(Object... keysAndValues) {
		StringKeyMap<Object> map = new StringKeyMap<>();
		for (int mI = 0; mI < keysAndValues.length; mI += 2) map.add((String) keysAndValues[mI], keysAndValues[mI + 1]);
		return map;
	}

	private static String encrypted(String text) {
		KeyedTeaCipher cipher = new KeyedTeaCipher();
		cipher.setKey(KEY);
		return cipher.encryptToString(text);
	}

	private static RemoteCall call(String page, Object... inputs) {
		RemoteCall call = new RemoteCall();
		call.setBaseUrl(baseUrl);
		call.setEncryptKey(KEY);
		call.addSessionValue("strLanguage", "en");
		for (int mI = 0; mI < inputs.length; mI += 2) call.addInput((String) inputs[mI], inputs[mI + 1]);
		call.execute(page);
		return call;
	}

	private static String newAccount(String password, String device) {
		String account = "test" + System.nanoTime();
		call("new-account.php", "strAccountName", account, "strUserName", "Tester", "strMail", account + "@example.com",
				"strPassword", encrypted(password), "intFreeCreation", 0, "strDeviceId", device, "strDeviceName", "Phone " + device);
		return account;
	}

	private static RemoteCall login(String account, String password, String device, boolean removeLeastUsed) {
		return call("validate-login.php", "strAccountName", account, "strAccountPassword", encrypted(password),
				"strDeviceId", device, "strDeviceName", "Phone " + device, "blnRemoveLeastUsedDevice", removeLeastUsed,
				"datClientTime", new Date());
	}

	private static StringKeyMap<Object> bridge(String page, StringKeyMap<Object> input) {
		HttpTransport transport = HttpTransport.create();
		transport.setEncryptKey(KEY);
		return transport.executeWithParams(baseUrl + "SqlHttpBridge/" + page, input);
	}

	private static StringKeyMap<Object> update(String sql, StringKeyMap<Object> values) {
		return map("strUpdate", sql, "cltValues", values, "blnSingleUpdate", true);
	}

	private static StringKeyMap<Object> query(String sql, StringKeyMap<Object> values) {
		return bridge("sql-http-bridge_query.php", map("strQuery", sql, "cltValues", values)).cltGetStringKey("cltResultSet");
	}

	private static void expectValidation(Runnable action) {
		try {
			action.run();
			fail("a validation message was expected");
		} catch (ValidationException expected) {
		}
	}

	@Test
	public void aNewAccountLogsInWithItsPasswordOnly() {
		String account = newAccount("pw1", "DEV-A");

		assertEquals("Phone DEV-A", login(account, "pw1", "DEV-A", false).getString("strDeviceName"));
		expectValidation(() -> login(account, "other", "DEV-A", false));
	}

	@Test
	public void theBridgeRunsTheUpdatesAndQueriesItIsSent() {
		String account = newAccount("pw", "DEV-A");
		StringKeyMap<Object> values = map("strMail", "new@example.com", "strIdUser", account);

		StringKeyMap<Object> answer = bridge("sql-http-bridge_update.php", map("cltSqlUpdates",
				map("0", update("UPDATE ACCOUNTS SET S_MAIL = :strMail WHERE S_ID_USER = :strIdUser", values))));

		assertEquals(1, answer.intGet("intLastAffectedRows"));
		StringKeyMap<Object> row = query("SELECT S_MAIL, I_MAX_DEVICES FROM ACCOUNTS WHERE S_ID_USER = :strIdUser", values)
				.cltGetStringKey("0");
		assertEquals("new@example.com", row.strGet("S_MAIL"));
		assertEquals(2, row.intGet("I_MAX_DEVICES"));
	}

	@Test
	public void anUpdateBatchIsUndoneWhenASingleRecordUpdateMisses() {
		String account = newAccount("pw", "DEV-A");
		StringKeyMap<Object> values = map("strMail", "lost@example.com", "strIdUser", account);

		StringKeyMap<Object> answer = bridge("sql-http-bridge_update.php", map("cltSqlUpdates", map(
				"0", update("UPDATE ACCOUNTS SET S_MAIL = :strMail WHERE S_ID_USER = :strIdUser", values),
				"1", update("UPDATE ACCOUNTS SET S_MAIL = :strMail WHERE S_ID_USER = 'nobody'", values))));

		assertTrue(answer.containsKey("strError"));
		assertEquals(account + "@example.com", query("SELECT S_MAIL FROM ACCOUNTS WHERE S_ID_USER = :strIdUser", values)
				.cltGetStringKey("0").strGet("S_MAIL"));
	}

	@Test
	public void aForgottenPasswordIsMailedToTheAccount() {
		String account = newAccount("s3cret", "DEV-A");

		call("send-password_sendgrid_functions.php", "strAccountName", account);

		StringKeyMap<Object> mail = query("SELECT S_TO, S_BODY FROM MAIL_OUTBOX WHERE S_ID_USER = :strIdUser",
				map("strIdUser", account)).cltGetStringKey("0");
		assertEquals(account + "@example.com", mail.strGet("S_TO"));
		assertTrue(mail.strGet("S_BODY").contains("s3cret"));
	}

	@Test
	public void aFullAccountTakesANewDeviceOnlyByDisconnectingTheLeastUsed() {
		String account = newAccount("pw", "DEV-A");
		login(account, "pw", "DEV-B", false);

		expectValidation(() -> login(account, "pw", "DEV-C", false));
		assertTrue(login(account, "pw", "DEV-C", true).getString("strFinalMessage").contains("Phone DEV-A"));
		assertEquals(2, call("get-device-places-info.php", "strAccountName", account,
				"strAccountPassword", encrypted("pw")).getInt("intUsedDevicePlaces"));
	}

	@Test
	public void aShoppingGroupTakesItsPasswordAndGoesWithItsLastDevice() {
		String account = newAccount("pw", "DEV-A");
		login(account, "pw", "DEV-B", false);
		String group = "group" + System.nanoTime();
		call("new-shopping-group.php", "strDeviceId", "DEV-A", "strAccountName", account, "strAccountPassword",
				encrypted("pw"), "strName", group, "strDescription", "Home", "strPassword", encrypted("gpw"));

		expectValidation(() -> groupLogin(account, group, "other"));
		groupLogin(account, group, "gpw");
		call("log-off-shopping-group.php", "strAccountName", account, "strDeviceId", "DEV-A", "strGroupId", group);
		StringKeyMap<Object> values = map("strGroup", group);
		String sql = "SELECT S_TITLE FROM COLABORATION_GROUPS WHERE S_ID_COLABORATION_GROUP = :strGroup";
		assertEquals(1, query(sql, values).size());
		call("log-off-shopping-group.php", "strAccountName", account, "strDeviceId", "DEV-B", "strGroupId", group);
		assertEquals(0, query(sql, values).size());
	}

	private static void groupLogin(String account, String group, String password) {
		call("validate-group-login.php", "strDeviceId", "DEV-B", "strGroupName", group, "strGroupPassword",
				encrypted(password), "strAccountName", account, "strAccountPassword", encrypted("pw"), "datClientTime", new Date());
	}

	@Test
	public void oneDevicesChangesReachTheOtherDeviceInsertsAndDeletions() {
		String account = newAccount("pw", "DEV-A");
		login(account, "pw", "DEV-B", false);
		StringKeyMap<Object> unit = map("S_ID_USER", "[PRIVATE]", "S_ID_DEVICE", "DEV-A", "N_ID_UNIT", 1, "S_DES_UNIT", "kg");

		upload(account, "DEV-A", null, map("UNITS", map("0", unit)), map());
		RemoteCall changes = download(account, "DEV-B");
		assertEquals("kg", changes.getOutputMap("cltToInsert").cltGetStringKey("UNITS").cltGetStringKey("0").strGet("S_DES_UNIT"));
		upload(account, "DEV-B", changes.getDate("datServerCurrentSync"), map(), map());

		StringKeyMap<Object> key = map("S_ID_USER", "[PRIVATE]", "S_ID_DEVICE", "DEV-A", "N_ID_UNIT", 1);
		upload(account, "DEV-A", null, map(), map("UNITS", map("0", key)));
		changes = download(account, "DEV-B");
		assertTrue(changes.getOutputMap("cltToInsert").cltGetStringKey("UNITS").isEmpty());
		assertEquals(key, changes.getOutputMap("cltToDelete").cltGetStringKey("UNITS").cltGetStringKey("0"));
	}

	private static void upload(String account, String device, Date serverSync, StringKeyMap<Object> inserts, StringKeyMap<Object> deletes) {
		call("process-client-changes.php", "strAccountName", account, "strAccountPassword", encrypted("pw"),
				"strDeviceId", device, "strGroupId", "[PRIVATE]", "datServerCurrentSync", serverSync, "cltToInsert", inserts,
				"cltToUpdate", map(), "cltToDelete", deletes, "datClientTime", new Date());
	}

	private static RemoteCall download(String account, String device) {
		return call("retrieve-server-changes.php", "strAccountName", account, "strAccountPassword", encrypted("pw"),
				"strDeviceId", device, "strGroupId", "[PRIVATE]", "strFullCopy", "", "strApplicationVersion", "1.0.0",
				"datClientTime", new Date());
	}

	@Test
	public void aSentImageIsServedAtThePathItWasSentFor() throws Exception {
		File image = File.createTempFile("item", ".png");
		Files.write(image.toPath(), new byte[] {1, 2, 3});
		String path = "../psl/images/[PRIVATE]/test" + System.nanoTime() + "/item/item_1.png";
		RemoteCall call = new RemoteCall();
		call.setBaseUrl(baseUrl);
		call.setEncryptKey(KEY);
		call.addInput("strFullPathName", path);
		call.setFile(image);

		call.execute("send-image.php");

		String url = baseUrl + URLEncoder.encode(path, "UTF-8").replace("%2F", "/");
		assertTrue(HttpTransport.checkUrlExists(url));
		try (InputStream in = new URL(url).openStream()) {
			assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
		}
	}

	@Test
	public void anInputEncryptedWithAnotherKeyIsRefused() {
		RemoteCall call = new RemoteCall();
		call.setBaseUrl(baseUrl);
		call.setEncryptKey("another key");
		call.addInput("strAccountName", "nobody");
		try {
			call.execute("send-password_sendgrid_functions.php");
			fail("the server must not read it");
		} catch (AppException expected) {
			assertTrue(expected.getMessage().contains("cannot be decrypted"));
		}
	}
}
