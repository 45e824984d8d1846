/*
 * Drives the account jobs of the app under Robolectric. Each test opens a form from the root that
 * start() returns, types into its fields and clicks its buttons, then answers the dialogs in the
 * order they appear. It then checks the app's state, the screen labels and the server's tables
 * through rows(). Accounts set up with newAccount or loggedIn give a test a ready account without
 * going through the forms. Ids built from System.nanoTime keep one run's accounts apart from those
 * an earlier run left on the server.
 */
package com.solbeVex.psl.client.accounts;

import static com.solbeVex.psl.client.accounts.AccountRun.app;
import static com.solbeVex.psl.client.accounts.AccountRun.PRIVATE;
import static com.solbeVex.psl.client.accounts.AccountRun.local;
import static com.solbeVex.psl.client.accounts.AccountRun.loggedIn;
import static com.solbeVex.psl.client.accounts.AccountRun.newAccount;
import static com.solbeVex.psl.client.accounts.AccountRun.rows;
import static com.solbeVex.psl.client.accounts.AccountRun.start;
import static com.solbeVex.psl.client.accounts.AccountRun.unitFrom;
import static com.solbeVex.psl.testing.AppTestRun.action;
import static com.solbeVex.psl.testing.AppTestRun.answer;
import static com.solbeVex.psl.testing.AppTestRun.click;
import static com.solbeVex.psl.testing.AppTestRun.open;
import static com.solbeVex.psl.testing.AppTestRun.opened;
import static com.solbeVex.psl.testing.AppTestRun.press;
import static com.solbeVex.psl.testing.AppTestRun.text;
import static com.solbeVex.psl.testing.AppTestRun.type;
import static com.solbeVex.psl.testing.AppTestRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.forms.FrmAccount;
import com.solbeVex.psl.client.forms.FrmAccountDetail;
import com.solbeVex.psl.client.forms.FrmAccountLogin;
import com.solbeVex.psl.client.forms.FrmPasswordConfirmation;
import com.solbeVex.psl.client.forms.FrmWelcomeAccountCreation;
import com.solbeVex.psl.client.forms.FrmWelcomeActionButtons;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account jobs run from the account screen (FrmAccount) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	/**
	 * Runs after every test, passed or failed, so AccountRun.forgetThisApp also clears up after a
	 * failing test.
	 */
	@After
	public void forgetThisApp() throws Exception {
		AccountRun.forgetThisApp();
	}


	/**
	 * Opens the detail form with the given button on the given screen and saves it filled in for a
	 * new account. The email is built from the id, and both password fields hold the same value.
	 * It types only once the app is no longer busy after the form opens. It returns the form, and
	 * the caller answers the dialog that the save raises.
	 */
	private static FrmAccountDetail newAccountForm(Activity from, int button, String id) {
		click(from, button);
		FrmAccountDetail detail = opened(from, FrmAccountDetail.class);
		waitFor(() -> !app().isBusy());
		type(detail, R.id.TXT_IDENTIFICATION, id);
		type(detail, R.id.TXT_USER_NAME, "Tester");
		type(detail, R.id.TXT_EMAIL, id + "@example.com");
		type(detail, R.id.TXT_PASSWORD, "secret1");
		type(detail, R.id.TXT_REPEAT_PASSWORD, "secret1");
		action(detail, R.id.ACT_SAVE);
		return detail;
	}

	/** A new (free) account is created on the server, and this device is logged in with it. */
	@Test
	public void aNewAccountIsCreatedAndLoggedIn() throws Exception {
		FrmAccount account = open(start(), FrmAccount.class);
		// The suffix gives an id such as new123456789, which differs from any id an earlier run
		// used.
		String id = "new" + System.nanoTime();

		newAccountForm(account, R.id.BTN_NEW_ACCOUNT, id);
		answer("The new account has been created successfully");

		// The app must hold the new id and the screen must show it as the user name. The server's
		// DEVICES table must list this device under the account; cltGetStringKey("0") takes the
		// first returned row.
		assertEquals(id, app().getAccountId());
		assertEquals(id, text(account, R.id.LBL_USER_NAME));
		assertEquals(app().getStrDeviceId(), rows("SELECT S_ID_DEVICE FROM DEVICES WHERE S_ID_USER = :strId", "strId", id)
				.cltGetStringKey("0").strGet("S_ID_DEVICE"));
	}

	/** The welcome wizard's account step creates the account, then offers the shopping group and moves on. */
	@Test
	public void theWelcomeWizardCreatesAnAccount() throws Exception {
		AccountRun.RootForm root = start();
		// The wizard step reads its parameters from the app's pending data, so they are set before
		// the form is opened. The root form serves as both the welcome and the welcome-import
		// form.
		FrmWelcomeAccountCreation.AccountCreationParameters wizard = new FrmWelcomeAccountCreation.AccountCreationParameters();
		wizard.ifrWelcome = root;
		wizard.ifrWelcomeImport = root;
		app().setPendingData(wizard);
		FrmWelcomeAccountCreation step = open(root, FrmWelcomeAccountCreation.class);
		String id = "new" + System.nanoTime();

		newAccountForm(step, R.id.BTN_CREATE_NEW_ACCOUNT, id);
		answer("The new account has been created successfully");
		// Declining the group offer with the negative button lets the wizard go on to the
		// action-buttons step, which opened() then requires.
		press("Do you want to create a new shopping group now?", AlertDialog.BUTTON_NEGATIVE);

		assertEquals(id, app().getAccountId());
		opened(step, FrmWelcomeActionButtons.class);
	}

	/**
	 * The id is first registered on the server for the device OTHER. Submitting the same id
	 * through the form must therefore be refused and leave this app with an empty account id.
	 */
	@Test
	public void anAccountIdInUseIsRefused() throws Exception {
		FrmAccount account = open(start(), FrmAccount.class);
		String id = newAccount("pw123", "OTHER");

		newAccountForm(account, R.id.BTN_NEW_ACCOUNT, id);
		answer("The account ID already exist");

		assertEquals("", app().getAccountId());
	}

	/**
	 * The login confirms the data replacement, refuses a wrong password with the server's message,
	 * then copies the account's data from the server (a unit another device sent up).
	 */
	@Test
	public void aLoginCopiesTheAccountsDataAndAWrongPasswordIsRefused() throws Exception {
		FrmAccount account = open(start(), FrmAccount.class);
		String id = newAccount("pw123", "OTHER");
		// Device OTHER uploads unit 7 with the description Dozen into the account's private data,
		// and the login must bring it into the local UNITS table.
		unitFrom(id, "pw123", "OTHER", PRIVATE, 7, "Dozen");

		// The login button first asks to confirm that local data will be replaced, and only after
		// that answer is the login form expected open.
		click(account, R.id.BTN_LOGIN_ACCOUNT);
		answer("all local data will be replaced");
		FrmAccountLogin login = opened(account, FrmAccountLogin.class);
		type(login, R.id.TXT_ACCOUNT_NAME, id);
		type(login, R.id.TXT_PASSWORD, "wrong");
		click(login, R.id.BTN_OK);
		// The form stays open after the refusal, so the same form is retyped with the right
		// password.
		answer("The account name or the password is not correct.");
		type(login, R.id.TXT_PASSWORD, "pw123");
		click(login, R.id.BTN_OK);
		answer("You have successfully logged in as " + id);

		// The label is polled rather than read at once, so the checks below run only after it
		// shows the id.
		waitFor(() -> id.equals(text(account, R.id.LBL_USER_NAME)));
		assertEquals(id, app().getAccountId());
		assertEquals("Dozen", local("SELECT S_DES_UNIT FROM UNITS WHERE S_ID_DEVICE = 'OTHER' AND N_ID_UNIT = 7"));
	}

	/** The forgotten password is mailed to the account's address. */
	@Test
	public void aForgottenPasswordIsMailed() throws Exception {
		FrmAccount account = open(start(), FrmAccount.class);
		String id = newAccount("pw123", "OTHER");
		click(account, R.id.BTN_LOGIN_ACCOUNT);
		answer("all local data will be replaced");
		FrmAccountLogin login = opened(account, FrmAccountLogin.class);

		// Only the account name is typed. The forgot-password button needs a confirmation and then
		// reports the sending.
		type(login, R.id.TXT_ACCOUNT_NAME, id);
		click(login, R.id.BTN_FORGOT_PASSWORD);
		answer("Confirm the sending?");
		answer("An email with the password has been sent");

		// The first outbox row for the account must be addressed to the id followed by
		// @example.com.
		assertEquals(id + "@example.com", rows("SELECT S_TO FROM MAIL_OUTBOX WHERE S_ID_USER = :strId", "strId", id)
				.cltGetStringKey("0").strGet("S_TO"));
	}

	/** Logging off keeps the private data on the device and frees the device's place on the server. */
	@Test
	public void logOffLeavesTheAccount() throws Exception {
		FrmAccount account = open(start(), FrmAccount.class);
		String id = loggedIn("pw123");
		// loggedIn logs this device in without the form. The screen is refreshed before the
		// log-off button is clicked.
		account.refreshView();

		click(account, R.id.BTN_LOGOFF_ACCOUNT);
		answer("Confirm to log off from the current account?");

		// With only this device logged in, the server's DEVICES count for the account must drop to
		// 0 once the app's account id is empty.
		waitFor(() -> "".equals(app().getAccountId()));
		assertEquals(0, rows("SELECT S_ID_DEVICE FROM DEVICES WHERE S_ID_USER = :strId", "strId", id).size());
	}

	/** Re-entering the password checks it with the server: a wrong one is refused. */
	@Test
	public void theReenteredPasswordIsChecked() throws Exception {
		FrmAccount account = open(start(), FrmAccount.class);
		loggedIn("pw123");
		click(account, R.id.BTN_REENTER_PASSWORD);
		FrmPasswordConfirmation confirmation = opened(account, FrmPasswordConfirmation.class);

		type(confirmation, R.id.TXT_PASSWORD, "wrong");
		click(confirmation, R.id.BTN_OK);
		// The same confirmation form takes the second, correct password after the refusal.
		answer("The password is not correct.");
		type(confirmation, R.id.TXT_PASSWORD, "pw123");
		click(confirmation, R.id.BTN_OK);

		answer("Password re-entered correctly");
		// A correct re-entry must leave the app able to reauthenticate.
		assertTrue(app().canReauthenticate());
	}

	/** Editing the account (after confirming the password) shows its details and saves the changes. */
	@Test
	public void theAccountDetailsAreEdited() throws Exception {
		FrmAccount account = open(start(), FrmAccount.class);
		String id = loggedIn("pw123");
		// Editing asks for the password confirmation first; only then is the detail form expected
		// open.
		click(account, R.id.BTN_EDIT_ACCOUNT);
		FrmPasswordConfirmation confirmation = opened(account, FrmPasswordConfirmation.class);
		type(confirmation, R.id.TXT_PASSWORD, "pw123");
		click(confirmation, R.id.BTN_OK);
		FrmAccountDetail detail = opened(account, FrmAccountDetail.class);

		// Waits until the name field shows Tester, so that the rename is typed only once the field
		// has its value.
		waitFor(() -> "Tester".equals(text(detail, R.id.TXT_USER_NAME)));
		type(detail, R.id.TXT_USER_NAME, "Renamed Tester");
		action(detail, R.id.ACT_SAVE);

		// Waiting for the form to finish lets the save end before the server's ACCOUNTS row is
		// read.
		waitFor(detail::isFinishing);
		assertEquals("Renamed Tester", rows("SELECT S_USER_NAME FROM ACCOUNTS WHERE S_ID_USER = :strId", "strId", id)
				.cltGetStringKey("0").strGet("S_USER_NAME"));
	}
}
