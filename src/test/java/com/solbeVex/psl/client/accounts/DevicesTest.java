/*
 * Covers the device jobs of an account: the device manager list, renaming this device and buying
 * an extra device place. The tests set up the account and its extra devices on the server with
 * loggedIn and secondDevice. They then act through FrmAccount and its child forms, or directly
 * through the BusinessLogicDispatcher. They check both the screen and the server's DEVICES table.
 */
package com.solbeVex.psl.client.accounts;

import static com.solbeVex.psl.client.accounts.AccountRun.app;
import static com.solbeVex.psl.client.accounts.AccountRun.loggedIn;
import static com.solbeVex.psl.client.accounts.AccountRun.openRow;
import static com.solbeVex.psl.client.accounts.AccountRun.rowCount;
import static com.solbeVex.psl.client.accounts.AccountRun.rowValue;
import static com.solbeVex.psl.client.accounts.AccountRun.rows;
import static com.solbeVex.psl.client.accounts.AccountRun.secondDevice;
import static com.solbeVex.psl.client.accounts.AccountRun.start;
import static com.solbeVex.psl.testing.AppTestRun.answer;
import static com.solbeVex.psl.testing.AppTestRun.answerChoice;
import static com.solbeVex.psl.testing.AppTestRun.click;
import static com.solbeVex.psl.testing.AppTestRun.open;
import static com.solbeVex.psl.testing.AppTestRun.opened;
import static com.solbeVex.psl.testing.AppTestRun.text;
import static com.solbeVex.psl.testing.AppTestRun.type;
import static com.solbeVex.psl.testing.AppTestRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.forms.FrmAccount;
import com.solbeVex.psl.client.forms.FrmDeviceManager;
import com.solbeVex.psl.client.forms.FrmPasswordConfirmation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.torsaNix.background.BusinessLogicDispatcher;

import app.error.ValidationException;

/** The device jobs run from the account screen (FrmAccount) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

	/**
	 * Runs after every test, passed or failed.
	 */
	@After
	public void forgetThisApp() throws Exception {
		AccountRun.forgetThisApp();
	}


	/**
	 * The device manager (after the password is confirmed) lists the account's devices and their
	 * places; another device is decoupled, this one is not.
	 */
	@Test
	public void anotherDeviceIsDecoupledInTheDeviceManager() throws Exception {
		AccountRun.RootForm root = start();
		String id = loggedIn("pw123");
		// This device logs in first and OTHER joins as a second device of the same account, so the
		// manager should list two devices.
		secondDevice(id, "pw123", "OTHER");
		FrmAccount account = open(root, FrmAccount.class);

		click(account, R.id.BTN_DEVICE_MANAGER);
		FrmPasswordConfirmation confirmation = opened(account, FrmPasswordConfirmation.class);
		type(confirmation, R.id.TXT_PASSWORD, "pw123");
		click(confirmation, R.id.BTN_OK);
		FrmDeviceManager devices = opened(account, FrmDeviceManager.class);
		// Polling for two rows also makes the row indexes used below valid.
		waitFor(() -> rowCount(devices) == 2);
		assertTrue(text(devices, R.id.LBL_TOTALS).contains("Used: 2"));
		// The test does not fix the row order, so it looks for the row whose S_Id is this device.
		// If row 0 holds it, self is 0 and the other device is 1 - 0 = 1; otherwise self is 1 and
		// the other is 0.
		int self = app().getStrDeviceId().equals(rowValue(devices, 0, "S_Id")) ? 0 : 1;
		// Opening this device's row only shows a message. Opening the other device's row asks for
		// a choice, and confirming it decouples that device.
		openRow(devices, self);
		answer("In order to decouple the current device");
		openRow(devices, 1 - self);
		answerChoice("Confirm to decouple the device");

		// Afterwards one row remains, the totals read Used: 1, and the server no longer lists
		// OTHER under the account.
		waitFor(() -> rowCount(devices) == 1);
		assertTrue(text(devices, R.id.LBL_TOTALS).contains("Used: 1"));
		assertEquals(0, rows("SELECT S_ID_DEVICE FROM DEVICES WHERE S_ID_USER = :strId AND S_ID_DEVICE = 'OTHER'",
				"strId", id).size());
	}

	/** The device gets a new name, on the server too; the same name is refused. */
	@Test
	public void theDeviceIsRenamed() throws Exception {
		AccountRun.RootForm root = start();
		String id = loggedIn("pw123");
		// The old name is set on the app before FrmAccount opens, so the screen starts from it.
		app().setDeviceName("Old phone");
		FrmAccount account = open(root, FrmAccount.class);

		click(account, R.id.BTN_RENAME_DEVICE);
		// The rename dialog is the latest one shown. Its field and OK button are driven directly
		// rather than through the AppTestRun helpers.
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = dialog.findViewById(R.id.TXT_DEVICE_NAME);
		// old PHONE differs from Old phone only in letter case, and the test expects it refused as
		// the same name.
		name.setText("old PHONE");
		dialog.findViewById(R.id.BTN_OK).performClick();
		answer("Please, provide a different device name");
		// The dialog stays open after the refusal, so the same field and button are reused.
		name.setText("Kitchen tablet");
		dialog.findViewById(R.id.BTN_OK).performClick();

		// The new name must reach the label, the app and the server's DEVICES row.
		waitFor(() -> "Kitchen tablet".equals(text(account, R.id.LBL_DEVICE_NAME)));
		assertEquals("Kitchen tablet", app().getDeviceName());
		assertEquals("Kitchen tablet", rows("SELECT S_DEVICE_NAME FROM DEVICES WHERE S_ID_USER = :strId", "strId", id)
				.cltGetStringKey("0").strGet("S_DEVICE_NAME"));
	}

	/**
	 * A purchased device place (the login form's addNewDevicePlace) lets a third device in where the
	 * full account refused it.
	 */
	@Test
	public void aNewDevicePlaceLetsAnotherDeviceIn() throws Exception {
		AccountRun.RootForm root = start();
		String id = loggedIn("pw123");
		secondDevice(id, "pw123", "OTHER");
		// With this device and OTHER logged in, a third device is refused, so thirdDeviceLogsIn
		// returns false.
		assertFalse(thirdDeviceLogsIn(id));

		BusinessLogicDispatcher session = BusinessLogicDispatcher.getInstance();
		// The account name is added as pending input before execute so the job can find it.
		// Waiting until the dispatcher is no longer busy lets the job end before its outputs are
		// read.
		session.addPendingInput("strAccountName", id);
		session.execute("functions.ClsAccountLoginFunction", "addNewDevicePlace", root, "Adding the new device place...");
		waitFor(() -> !session.isBusy());

		// After the purchase the account has 3 places, 2 of them used, which leaves 3 - 2 = 1
		// free, and the third device now gets in.
		assertEquals(3, session.getInt("intTotalDevicePlaces"));
		assertEquals(1, session.getInt("intFreeDevicePlaces"));
		assertTrue(thirdDeviceLogsIn(id));
	}

	/**
	 * Tries to log device THIRD in to the account as an extra device. A ValidationException counts
	 * as a refusal and returns false; any other exception fails the test.
	 */
	private static boolean thirdDeviceLogsIn(String account) throws Exception {
		try {
			secondDevice(account, "pw123", "THIRD");
			return true;
		} catch (ValidationException refused) {
			return false;
		}
	}
}
