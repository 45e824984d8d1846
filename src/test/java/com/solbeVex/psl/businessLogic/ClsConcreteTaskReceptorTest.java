/*
 * Drives ClsConcreteTaskReceptor through ReceptorRun, which starts the test app and sets up a
 * private session on the predefined store. Some tests go through objExecute with a method name,
 * and the others call the receptor's methods directly. setUp builds a new ReceptorRun before each
 * test, so no session values carry over between tests.
 */
package com.solbeVex.psl.businessLogic;

import static com.solbeVex.psl.testing.AppTestRun.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.torsaNix.TestApp;

import web.form.OptionList;
import web.form.PageContext;

/**
 * The receptor's own jobs: settings, ids, stores and the start of the application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ClsConcreteTaskReceptorTest {
	/**
	 * objExecute is given the receptor's own fully qualified class name, so these calls run
	 * methods of the receptor itself.
	 */
	private static final String RECEPTOR = ClsConcreteTaskReceptor.class.getName();
	private ReceptorRun run;

	@Before
	public void setUp() {
		run = new ReceptorRun();
	}

	@Test
	public void userSettingIsWrittenOnTheFirstRunAndReadOnTheNext() {
		PageContext out = run.run(RECEPTOR, "applicationData", map(), map());
		assertEquals(Boolean.TRUE, out.getExtraData().get("blnPrimeraEjecucion"));
		// The second call in the same run sees what the first one wrote, so blnPrimeraEjecucion
		// turns false.
		out = run.run(RECEPTOR, "applicationData", map(), map());
		assertEquals(Boolean.FALSE, out.getExtraData().get("blnPrimeraEjecucion"));
	}

	@Test
	public void applicationSettingsAreStoredAndReplaced() {
		// A setting that was never saved returns the given default.
		assertEquals("none", run.receptor.strLoadApplicationSetting("strTheme", "none"));
		run.receptor.saveApplicationSetting("strTheme", "DARK");
		// Saving the same name again replaces the value instead of failing as a duplicate.
		run.receptor.saveApplicationSetting("strTheme", "LIGHT");
		run.receptor.saveApplicationSetting("dblRate", 2.5);
		assertEquals("LIGHT", run.receptor.strLoadApplicationSetting("strTheme"));
		assertEquals(2.5, run.receptor.dblLoadApplicationSetting("dblRate"), 0);
	}

	@Test
	public void idsCountUpPerTableAndPrivacy() {
		// Ids are counted per table and per flag, each pair starting at 1: UNITS with true gives 1
		// then 2, UNITS with false gives 1, and STORES with true gives 1.
		assertEquals(1, run.receptor.intGetNextId("UNITS", true));
		assertEquals(2, run.receptor.intGetNextId("UNITS", true));
		assertEquals(1, run.receptor.intGetNextId("UNITS", false));
		assertEquals(1, run.receptor.intGetNextId("STORES", true));
	}

	@Test
	public void readStoresListsThemWithTheActiveOneSelected() {
		// This store joins the predefined one, so the list holds two options.
		run.sql("INSERT INTO STORES (S_ID_USER, S_ID_DEVICE, N_ID_STORE, S_DES_STORE) VALUES ('[PRIVATE]', 'DEV', 3, 'Market')");
		OptionList stores = (OptionList) run.run(RECEPTOR, "readStores", map(), map()).getExtraData().get("objStores");
		assertEquals(2, stores.getItemCount());
		// The second option is the session's active store, the predefined one, and it is the
		// selected one.
		assertEquals("Market", stores.getItem(0).label);
		assertEquals("DEV", stores.getItem(0).getAttribute("strDeviceId"));
		assertTrue(stores.isSelectedItem(stores.getItem(1)));
	}

	@Test
	public void initApplicationFindsThePredefinedAndActiveStores() {
		PageContext out = run.run(RECEPTOR, "onInitApplication", map(), map());
		// An empty encoding is how these tests recognise success; ReceptorRun.list treats anything
		// else as a failure.
		assertEquals("", out.getEncoding());
		assertEquals(Boolean.TRUE, out.getExtraData().get("blnActiveStoreFound"));
		assertEquals("Private Predefined Store", out.getExtraData().get("strPrivatePredefinedStoreDescription"));
	}
}
