/*
 * Adds an external user through ClsExternalUserFunction's save and lists the users with
 * ReceptorRun.list. A row owned by another user already exists on the device, but the list keeps
 * to the session's private users, so only the new one shows.
 */
package com.solbeVex.psl.businessLogic.functions;

import static com.solbeVex.psl.testing.AppTestRun.map;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.torsaNix.TestApp;

import com.solbeVex.psl.businessLogic.ReceptorRun;

import web.form.ItemSequence;
import web.form.PageContext;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ClsExternalUserFunctionTest {
	private static final String USERS = ReceptorRun.FUNCTIONS + "ClsExternalUserFunction";

	@Test
	public void externalUsersAreAddedWithNewIdsAndListedByPrivacy() {
		ReceptorRun run = new ReceptorRun();
		// This row belongs to 'ACCOUNT', not to the private user, so it must not appear in the
		// list.
		run.sql("INSERT INTO EXTERNAL_USERS (S_ID_USER, S_ID_DEVICE, I_ID_EXTERNAL_USER, S_NAME) VALUES ('ACCOUNT', 'DEV', 1, 'Ann')");
		PageContext out = run.run(USERS, "save", map("hdnState", "ADD", "hdnUser", "[PRIVATE]", "hdnDevice", "DEV", "hdnId", 0,
				"txtDescription", "Bob"), map());
		assertEquals("", out.getEncoding());
		ItemSequence list = run.list("ClsExternalUserFunction", map());
		assertEquals(1, list.size());
		assertEquals("Bob", list.get(0).strGet("Description"));
		// The new id is 1 even though the other user's row already holds I_ID_EXTERNAL_USER 1.
		assertEquals(1, list.get(0).intGet("ID"));
	}
}
