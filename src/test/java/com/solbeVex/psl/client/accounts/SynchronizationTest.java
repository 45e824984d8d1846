package com.solbeVex.psl.client.accounts;

import static com.solbeVex.psl.client.accounts.AccountRun.PRIVATE;
import static com.solbeVex.psl.client.accounts.AccountRun.app;
import static com.solbeVex.psl.client.accounts.AccountRun.call;
import static com.solbeVex.psl.client.accounts.AccountRun.encrypted;
import static com.solbeVex.psl.client.accounts.AccountRun.local;
import static com.solbeVex.psl.client.accounts.AccountRun.localUpdate;
import static com.solbeVex.psl.client.accounts.AccountRun.loggedIn;
import static com.solbeVex.psl.client.accounts.AccountRun.newAccount;
import static com.solbeVex.psl.client.accounts.AccountRun.rows;
import static com.solbeVex.psl.client.accounts.AccountRun.secondDevice;
import static com.solbeVex.psl.client.accounts.AccountRun.start;
import static com.solbeVex.psl.client.accounts.AccountRun.unitFrom;
import static com.solbeVex.psl.testing.AppTestRun.action;
import static com.solbeVex.psl.testing.AppTestRun.answer;
import static com.solbeVex.psl.testing.AppTestRun.click;
import static com.solbeVex.psl.testing.AppTestRun.idle;
import static com.solbeVex.psl.testing.AppTestRun.open;
import static com.solbeVex.psl.testing.AppTestRun.opened;
import static com.solbeVex.psl.testing.AppTestRun.server;
import static com.solbeVex.psl.testing.AppTestRun.type;
import static com.solbeVex.psl.testing.AppTestRun.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.Identifiable;
import com.solbeVex.psl.client.forms.FrmAccount;
import com.solbeVex.psl.client.forms.FrmAccountLogin;
import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.client.image.ImageManager;
import com.solbeVex.psl.client.timer.ClientCheckTask;
import com.solbeVex.psl.client.timer.DelayedSyncTimer;
import com.solbeVex.psl.client.timer.ReadyCheckTask;
import com.solbeVex.psl.testing.AppTestRun;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.torsaNix.background.BusinessLogicDispatcher;

import app.collection.StringKeyMap;
import app.error.ValidationException;

/**
 * Synchronization between this device and another device of the same account, through the
 * server stand-in, as the app's timers and the menu's Synchronize start it; the event log and the
 * test data erasure.
 */
@RunWith(RobolectricTestRunner.class)
public class SynchronizationTest {

	/**
	 * Resolved against the working directory. The test compares the server's copy with these same
	 * bytes.
	 */
	private static final File PICTURE = new File("stubs/image_search/vegetable-tomato-red.png").getAbsoluteFile();

	@After
	public void forgetThisApp() throws Exception {
		AccountRun.forgetThisApp();
	}


	/** The other device's changes of a table since its last synchronization (it starts one: it holds the flag). */
	private static StringKeyMap<Object> downloadOn(String account, String device, String table) throws Exception {
		// Calling this starts a synchronization for the device, which then holds the flag. An
		// empty strFullCopy asks for the changes only.
		return call("retrieve-server-changes.php", "strAccountName", account, "strAccountPassword", encrypted("pw123"),
				"strDeviceId", device, "strGroupId", PRIVATE, "strFullCopy", "", "strApplicationVersion", "1.0.0",
				"datClientTime", new Date()).getOutputMap("cltToInsert").cltGetStringKey(table);
	}

	private static void addLocalUnit(int id, String description) {
		// Built by concatenation, so a description must not contain a single quote. '[PRIVATE]' is
		// PRIVATE's text.
		localUpdate("INSERT INTO UNITS (S_ID_USER, S_ID_DEVICE, N_ID_UNIT, S_DES_UNIT) VALUES ('[PRIVATE]', '"
				+ app().getStrDeviceId() + "', " + id + ", '" + description + "')");
	}

	private static void synchronizedBy(Runnable timerTask) {
		// The task runs, then idle runs its posted work, and only then is the end of the
		// synchronization awaited.
		timerTask.run();
		idle();
		waitFor(() -> !app().isSynchronizing());
	}

	/**
	 * The ready check (the app's sync timer task) synchronizes: the other device's unit comes down,
	 * then this device's new unit goes up and reaches the other device.
	 */
	@Test
	public void changesReachTheOtherDeviceWhenTheReadyCheckSynchronizes() throws Exception {
		start();
		String id = loggedIn("pw123");
		secondDevice(id, "pw123", "OTHER");
		unitFrom(id, "pw123", "OTHER", PRIVATE, 4, "Sack");

		// The first synchronization brings Sack from OTHER down.
		synchronizedBy(new ReadyCheckTask(app()));
		assertEquals("Sack", local("SELECT S_DES_UNIT FROM UNITS WHERE S_ID_DEVICE = 'OTHER' AND N_ID_UNIT = 4"));
		addLocalUnit(40, "Jar");
		synchronizedBy(new ReadyCheckTask(app()));

		// OTHER gets only Jar: Sack came from OTHER, so it is not returned to it, and the size is
		// 1.
		StringKeyMap<Object> units = downloadOn(id, "OTHER", "UNITS");
		assertEquals(1, units.size());
		assertEquals("Jar", units.cltGetStringKey("0").strGet("S_DES_UNIT"));
	}

	/** The app on its menu as a new device, logged in to a new account that the device OTHER shares. */
	private static FrmMenu menuOfTwoDevices() throws Exception {
		AccountRun.newDevice();
		FrmMenu menu = AppTestRun.start();
		// loggedIn runs after the start, so the app already has its device id.
		secondDevice(loggedIn("pw123"), "pw123", "OTHER");
		return menu;
	}

	/** A picture set on this device is uploaded by the menu's Synchronize, where the other device downloads it. */
	@Test
	public void anImageSetOnThisDeviceArrivesOnTheOther() throws Exception {
		FrmMenu menu = menuOfTwoDevices();
		localUpdate("INSERT INTO CATEGORIES (S_ID_USER, S_ID_DEVICE, N_ID_CATEGORY, S_DES_CATEGORY, S_IMAGE) VALUES ('[PRIVATE]', '"
				+ app().getStrDeviceId() + "', 40, 'Spices', 'spices.png')");
		// The file goes where ImageManager looks for category images, under the name stored in
		// S_IMAGE.
		Files.copy(PICTURE.toPath(), new File(new ImageManager("category").getImagePath("spices.png")).toPath());

		// Menu action 1 is Synchronize.
		synchronizedBy(() -> action(menu, 1));

		String id = app().getAccountId();
		assertEquals("spices.png", downloadOn(id, "OTHER", "CATEGORIES").cltGetStringKey("0").strGet("S_IMAGE"));
		// %5B and %5D are the escaped brackets of [PRIVATE]. The path is
		// images/[PRIVATE]/<account>/category/<name>.
		try (InputStream image = new URL(server() + "images/%5BPRIVATE%5D/" + id + "/category/spices.png").openStream()) {
			assertArrayEquals(Files.readAllBytes(PICTURE.toPath()), image.readAllBytes());
		}
	}

	/** The rows a Synchronize downloaded are not sent back by the next one: the server credits them to their device. */
	@Test
	public void theDownloadedRowsAreNotSentBack() throws Exception {
		FrmMenu menu = menuOfTwoDevices();
		String id = app().getAccountId();
		unitFrom(id, "pw123", "OTHER", PRIVATE, 4, "Sack");

		synchronizedBy(() -> action(menu, 1));
		// A second Synchronize would send Sack back if downloaded rows counted as this device's
		// changes.
		synchronizedBy(() -> action(menu, 1));

		// The row is still credited to OTHER, not to this device.
		assertEquals("OTHER", rows("SELECT S_ID_DEVICE_UPDATE FROM UNITS WHERE S_SYNC_ACCOUNT = :strId AND N_ID_UNIT = 4",
				"strId", id).cltGetStringKey("0").strGet("S_ID_DEVICE_UPDATE"));
	}

	/** A form's change older than five seconds is sent up when its delayed sync timer fires. */
	@Test
	public void theDelayedSyncTimerSendsAStaleChangeUp() throws Exception {
		start();
		String id = loggedIn("pw123");
		addLocalUnit(41, "Tin");
		ChangedForm form = new ChangedForm();
		// Six seconds ago, past the five seconds: now 100000 gives 94000, an age of 6000 ms.
		form.id = System.currentTimeMillis() - 6000;
		// The timer checks the form every 50 ms.
		form.timer = new DelayedSyncTimer(() -> app().refreshIfStale(form), 50);

		form.timer.start();
		// refreshIfStale clears the form's id when it sends the change up, and the test waits for
		// that.
		waitFor(() -> form.id == null);
		// Stopped before waiting on the synchronization, so the timer does not start another.
		form.timer.stop();
		waitFor(() -> !app().isSynchronizing());

		assertEquals("Tin", rows("SELECT S_DES_UNIT FROM UNITS WHERE S_SYNC_ACCOUNT = :strId AND N_ID_UNIT = 41", "strId", id)
				.cltGetStringKey("0").strGet("S_DES_UNIT"));
	}

	/** A list form as the timer sees it: the time of its last change and its timer. */
	private static class ChangedForm implements Identifiable {
		Long id;
		DelayedSyncTimer timer;

		@Override
		public Long getId() {
			return id;
		}

		@Override
		public void setId(Long id) {
			this.id = id;
		}

		@Override
		public DelayedSyncTimer getFilter() {
			return timer;
		}
	}

	/** While another device of the account synchronizes (holds the flag), the login's full copy is refused. */
	@Test
	public void theFullCopyIsRefusedWhileAnotherDeviceSynchronizes() throws Exception {
		FrmAccount account = open(start(), FrmAccount.class);
		String id = newAccount("pw123", "OTHER");
		// OTHER's download leaves OTHER holding the flag for the account.
		downloadOn(id, "OTHER", "UNITS");

		click(account, R.id.BTN_LOGIN_ACCOUNT);
		answer("all local data will be replaced");
		FrmAccountLogin login = opened(account, FrmAccountLogin.class);
		type(login, R.id.TXT_ACCOUNT_NAME, id);
		type(login, R.id.TXT_PASSWORD, "pw123");
		click(login, R.id.BTN_OK);
		// The login itself succeeds; only the full copy after it is refused.
		answer("You have successfully logged in as " + id);

		answer("Another device is synchronizing the same information");
	}

	/** The client check (the app's log timer task) sends the reported events to the server's log. */
	@Test
	public void theClientCheckSavesTheReportedEvents() throws Exception {
		start();
		String event = "Test event " + System.nanoTime();
		// An error queued for the next client check.
		app().reportError(event, "details");

		new ClientCheckTask(app()).run();
		idle();
		// The log goes up in the background; isPersistingLog is true until it is done.
		waitFor(() -> !app().isPersistingLog());

		assertEquals("ERROR", rows("SELECT S_TYPE FROM EVENTS WHERE S_DESCRIPTION = :strEvent", "strEvent", event)
				.cltGetStringKey("0").strGet("S_TYPE"));
	}

	/** With no error queued, the client check sends the start event that the app saved locally. */
	@Test
	public void theClientCheckSendsTheSavedStartEvent() throws Exception {
		// No error is queued, so the saved start event is what gets sent.
		start();
		new ClientCheckTask(app()).run();
		idle();
		waitFor(() -> !app().isPersistingLog());

		assertEquals("INFORMATION", rows("SELECT S_TYPE FROM EVENTS WHERE S_DESCRIPTION = 'Application Execution' AND S_DEVICE = :strDevice",
				"strDevice", app().getStrDeviceId()).cltGetStringKey("0").strGet("S_TYPE"));
	}

	/** The receptor's test data reset erases the test account's synchronized data on the server. */
	@Test
	public void theTestDataIsErased() throws Exception {
		AccountRun.RootForm root = start();
		try {
			// USER_TEST may be left on the shared server database by an earlier run, so a refused
			// creation is ignored.
			call("new-account.php", "strAccountName", "USER_TEST", "strUserName", "Tester", "strMail", "test@example.com",
					"strPassword", encrypted("pw123"), "intFreeCreation", 0, "strDeviceId", "TESTDEV", "strDeviceName", "Test");
		} catch (ValidationException alreadyThere) {
		}
		unitFrom("USER_TEST", "pw123", "TESTDEV", PRIVATE, 1, "Bag");
		String units = "SELECT S_DES_UNIT FROM UNITS WHERE S_SYNC_ACCOUNT = 'USER_TEST'";
		// Exactly one unit, since the reset clears it at the end of each run.
		assertEquals(1, rows(units).size());

		BusinessLogicDispatcher session = BusinessLogicDispatcher.getInstance();
		session.execute("ClsConcreteTaskReceptor", "resetRemoteTestData", root, "Erasing...");
		waitFor(() -> !session.isBusy());

		assertEquals(0, rows(units).size());
	}
}
