/*
 * Checks that RestitutionManager runs its queued RestitutionActions last first on dispose, and
 * whether it takes more actions afterwards. The action helper builds an action that logs its name
 * and throws an IllegalStateException when that name starts with "failing". The shared log
 * therefore shows which actions ran and in what order.
 */
package app.report.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.junit.Test;

import app.error.AppException;

public class RestitutionManagerTest {

	private static RestitutionAction action(final ArrayList<String> log, final String name) {
		RestitutionAction action = new RestitutionAction();
		action.setAction(() -> {
			log.add(name);
			if (name.startsWith("failing")) {
				throw new IllegalStateException(name);
			}
		});
		return action;
	}

	@Test
	public void everythingHandedIsGivenBackLastFirstEvenWhenOneFails() {
		ArrayList<String> log = new ArrayList<String>();
		RestitutionManager manager = new RestitutionManager();
		// addAction, add and register are all expected to queue an action; the three are used
		// interchangeably here.
		manager.addAction(action(log, "constraints on"));
		manager.add(action(log, "failing triggers on"));
		manager.register(action(log, "recordset closed"));
		try {
			manager.dispose();
			fail();
		} catch (IllegalStateException e) {
			assertEquals("failing triggers on", e.getMessage());
		}
		// The failing middle action did not stop the earlier one from running, and its exception
		// still reached the caller.
		assertEquals("[recordset closed, failing triggers on, constraints on]", log.toString());
	}

	@Test
	public void onlyAReusableManagerTakesMoreOnceDisposed() {
		ArrayList<String> log = new ArrayList<String>();
		// false makes the manager reusable; the log shows "first" only once, so a dispose leaves
		// nothing queued for the next one.
		RestitutionManager reusable = new RestitutionManager(false);
		reusable.add(action(log, "first"));
		reusable.dispose();
		reusable.add(action(log, "second"));
		reusable.dispose();
		assertEquals("[first, second]", log.toString());

		RestitutionManager single = new RestitutionManager();
		single.dispose();
		try {
			single.add(action(log, "late"));
			fail();
		} catch (AppException e) {
			assertEquals("The restitution manager has already been disposed.", e.getMessage());
		}
	}
}
