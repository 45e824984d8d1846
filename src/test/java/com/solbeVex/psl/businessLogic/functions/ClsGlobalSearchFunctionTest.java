/*
 * Lists items through ClsGlobalSearchFunction's fillList with ReceptorRun.list. Of three items on
 * the device, only the two private ones appear, whether or not they are in the active store,
 * sorted by description.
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

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ClsGlobalSearchFunctionTest {

	@Test
	public void searchListsEveryItemOfTheSessionPrivacyInAnyStore() {
		ReceptorRun run = new ReceptorRun();
		run.useMarket();
		run.addItem(11, "Milk", 1);
		// Bread has no store relation, category or unit, yet it must still be found.
		run.sql("INSERT INTO ITEMS (S_ID_USER, S_ID_DEVICE, N_ID_ITEM, S_DES_ITEM) VALUES ('[PRIVATE]', 'DEV', 12, 'Bread')");
		run.sql("INSERT INTO ITEMS (S_ID_USER, S_ID_DEVICE, N_ID_ITEM, S_DES_ITEM) VALUES ('ACCOUNT', 'DEV', 13, 'Salt')");
		ItemSequence list = run.list("ClsGlobalSearchFunction", map());
		assertEquals(2, list.size());
		assertEquals("Bread", list.get(0).strGet("Description"));
		assertEquals("Milk", list.get(1).strGet("Description"));
	}
}
