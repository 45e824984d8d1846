/*
 * Drives the shopping group jobs of FrmAccount: creating a group, refusing a taken name, joining,
 * excluding members and leaving. Each test logs this device in with loggedIn and sets up other
 * accounts and groups on the server with newAccount, newGroup and joinGroup. It then works through
 * the group forms and answers their dialogs in order. Results are checked in the app's group id,
 * the screen labels and the local UNITS table, and in the server's tables through rows.
 */
package com.solbeVex.psl.client.accounts;

import static com.solbeVex.psl.client.accounts.AccountRun.app;
import static com.solbeVex.psl.client.accounts.AccountRun.joinGroup;
import static com.solbeVex.psl.client.accounts.AccountRun.local;
import static com.solbeVex.psl.client.accounts.AccountRun.loggedIn;
import static com.solbeVex.psl.client.accounts.AccountRun.newAccount;
import static com.solbeVex.psl.client.accounts.AccountRun.newGroup;
import static com.solbeVex.psl.client.accounts.AccountRun.openRow;
import static com.solbeVex.psl.client.accounts.AccountRun.rowCount;
import static com.solbeVex.psl.client.accounts.AccountRun.rowValue;
import static com.solbeVex.psl.client.accounts.AccountRun.rows;
import static com.solbeVex.psl.client.accounts.AccountRun.serverUpdate;
import static com.solbeVex.psl.client.accounts.AccountRun.start;
import static com.solbeVex.psl.client.accounts.AccountRun.unitFrom;
import static com.solbeVex.psl.testing.AppTestRun.action;
import static com.solbeVex.psl.testing.AppTestRun.answer;
import static com.solbeVex.psl.testing.AppTestRun.answerChoice;
import static com.solbeVex.psl.testing.AppTestRun.click;
import static com.solbeVex.psl.testing.AppTestRun.open;
import static com.solbeVex.psl.testing.AppTestRun.opened;
import static com.solbeVex.psl.testing.AppTestRun.text;
import static com.solbeVex.psl.testing.AppTestRun.type;
import static com.solbeVex.psl.testing.AppTestRun.waitFor;
import static org.junit.Assert.assertEquals;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.forms.FrmAccount;
import com.solbeVex.psl.client.forms.FrmShoppingGroupDetail;
import com.solbeVex.psl.client.forms.FrmShoppingGroupLogin;
import com.solbeVex.psl.client.forms.FrmShoppingGroupMembers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shopping group jobs run from the account screen (FrmAccount) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingGroupsTest {

	/**
	 * Runs after every test, passed or failed.
	 */
	@After
	public void forgetThisApp() throws Exception {
		AccountRun.forgetThisApp();
	}


	/**
	 * Opens the group detail form and saves it filled with the given name, the description Our
	 * home and two matching passwords. The caller answers whatever the save shows. Unlike the
	 * account form helper, it does not wait for the app to be idle before typing.
	 */
	private static FrmShoppingGroupDetail newGroupForm(FrmAccount account, String name) {
		click(account, R.id.BTN_NEW_SHOPPING_GROUP);
		FrmShoppingGroupDetail detail = opened(account, FrmShoppingGroupDetail.class);
		type(detail, R.id.TXT_NAME, name);
		type(detail, R.id.TXT_DESCRIPTION, "Our home");
		type(detail, R.id.TXT_PASSWORD, "group1");
		type(detail, R.id.TXT_REPEAT_PASSWORD, "group1");
		action(detail, R.id.ACT_SAVE);
		return detail;
	}

	/** A new shopping group is created on the server and this device joins it. */
	@Test
	public void aNewGroupIsCreatedAndJoined() throws Exception {
		AccountRun.RootForm root = start();
		String id = loggedIn("pw123");
		FrmAccount account = open(root, FrmAccount.class);
		// The nanoTime suffix keeps the name apart from groups that earlier runs left on the
		// server.
		String name = "group" + System.nanoTime();

		newGroupForm(account, name);
		answer("The new shopping group has been created successfully");

		// The label is polled until it shows the name. The server's group owned by this account
		// must then hold the description as its title.
		waitFor(() -> name.equals(text(account, R.id.LBL_SHOPPING_GROUP_NAME)));
		assertEquals(name, app().getGroupId());
		assertEquals("Our home", rows("SELECT S_TITLE FROM COLABORATION_GROUPS WHERE S_ID_USER_OWNER = :strId", "strId", id)
				.cltGetStringKey("0").strGet("S_TITLE"));
	}

	@Test
	public void aGroupNameInUseIsRefused() throws Exception {
		AccountRun.RootForm root = start();
		loggedIn("pw123");
		String other = newAccount("pw123", "OTHER");
		// Another account's device takes the name first, so saving the form is refused and this
		// app keeps an empty group id.
		String taken = newGroup(other, "pw123", "OTHER", "gpw12");
		FrmAccount account = open(root, FrmAccount.class);

		newGroupForm(account, taken);

		answer("The shopping group already exists");
		assertEquals("", app().getGroupId());
	}

	/** Joining takes the group's password only, then brings the group's data to the device. */
	@Test
	public void joiningAGroupBringsItsData() throws Exception {
		AccountRun.RootForm root = start();
		loggedIn("pw123");
		String other = newAccount("pw123", "OTHER");
		String group = newGroup(other, "pw123", "OTHER", "gpw12");
		// OTHER's account owns the group and uploads unit 5 into it, so joining must bring that
		// unit down to this device.
		unitFrom(other, "pw123", "OTHER", group, 5, "Crate");
		FrmAccount account = open(root, FrmAccount.class);

		// The login form asks for the group name and password only. After a refusal the same form
		// is retyped with the right password.
		click(account, R.id.BTN_LOGIN_SHOPPING_GROUP);
		FrmShoppingGroupLogin login = opened(account, FrmShoppingGroupLogin.class);
		type(login, R.id.TXT_GROUP_NAME, group);
		type(login, R.id.TXT_PASSWORD, "wrong");
		click(login, R.id.BTN_OK);
		answer("The shopping group name or its password is not correct.");
		type(login, R.id.TXT_PASSWORD, "gpw12");
		click(login, R.id.BTN_OK);
		answer("You have successfully logged in to the shopping group");

		assertEquals(group, app().getGroupId());
		// The local table is polled, since the unit may land after the login's message.
		waitFor(() -> "Crate".equals(local("SELECT S_DES_UNIT FROM UNITS WHERE S_ID_DEVICE = 'OTHER' AND N_ID_UNIT = 5")));
	}

	/**
	 * The member list shows the group's accounts; only an inactive member other than oneself can be
	 * excluded.
	 */
	@Test
	public void onlyAnInactiveMemberIsExcluded() throws Exception {
		AccountRun.RootForm root = start();
		String id = loggedIn("pw123");
		// Three members take part: OWNER's account, which made the group; IDLE's account, whose
		// device the server marks inactive; and this device's account.
		String owner = newAccount("pw123", "OWNER");
		String group = newGroup(owner, "pw123", "OWNER", "gpw12");
		String idle = newAccount("pw123", "IDLE");
		joinGroup(idle, "pw123", "IDLE", group, "gpw12");
		// Setting B_INACTIVE to 1 on IDLE's devices makes that account the only inactive member.
		serverUpdate("UPDATE DEVICES SET B_INACTIVE = 1 WHERE S_ID_USER = :strId", "strId", idle);
		joinGroup(id, "pw123", app().getStrDeviceId(), group, "gpw12");
		app().setGroupId(group);
		// The app is given its group and a confirmed password, and the members form is expected
		// open straight after the click.
		app().setPasswordConfirmed(true);
		FrmAccount account = open(root, FrmAccount.class);

		click(account, R.id.BTN_SHOPPING_GROUP_MEMBERS);
		FrmShoppingGroupMembers members = opened(account, FrmShoppingGroupMembers.class);
		waitFor(() -> rowCount(members) == 3);
		// Members are found by their ID column, since the test does not fix the list order.
		int self = position(members, id), active = position(members, owner), inactive = position(members, idle);
		// Each case gets its own answer: excluding oneself is refused, the active owner is
		// refused, and only the inactive member is offered the exclusion.
		openRow(members, self);
		answer("In order to exclude yourself");
		openRow(members, active);
		answer("Only inactive accounts can be excluded");
		openRow(members, inactive);
		answerChoice("Confirm to exclude the inactive user");

		// Two members remain, and IDLE's device row on the server has a null group column.
		waitFor(() -> rowCount(members) == 2);
		assertEquals(null, rows("SELECT S_ID_COLABORATION_GROUP FROM DEVICES WHERE S_ID_USER = :strId", "strId", idle)
				.cltGetStringKey("0").get("S_ID_COLABORATION_GROUP"));
	}

	/**
	 * Scans the rows from 0 and returns the first index whose ID column equals the account. If
	 * none matches, it throws an AssertionError naming the missing account, which fails the test.
	 */
	private static int position(FrmShoppingGroupMembers members, String account) {
		for (int i = 0; i < rowCount(members); i++) {
			if (account.equals(rowValue(members, i, "ID"))) return i;
		}
		throw new AssertionError("no member " + account);
	}

	/** Leaving the group as its last device deletes the group on the server. */
	@Test
	public void theLastDeviceLeavingDeletesTheGroup() throws Exception {
		AccountRun.RootForm root = start();
		String id = loggedIn("pw123");
		// This device makes the group and the app is set to it, so it is the group's only device.
		String group = newGroup(id, "pw123", app().getStrDeviceId(), "gpw12");
		app().setGroupId(group);
		FrmAccount account = open(root, FrmAccount.class);

		click(account, R.id.BTN_LOGOFF_SHOPPING_GROUP);
		// The log-off warns that this is the only device logged in to the group, and answering it
		// goes on with leaving.
		answer("you are the only one logged in " + group);

		// Once the app's group id is empty, the server must return 0 rows for the group.
		waitFor(() -> "".equals(app().getGroupId()));
		assertEquals(0, rows("SELECT S_TITLE FROM COLABORATION_GROUPS WHERE S_ID_COLABORATION_GROUP = :strGroup",
				"strGroup", group).size());
	}
}
