/*
 * Runs the functions of ClsUnitFunction through ReceptorRun on a database seeded with two units,
 * Litre of '[PRIVATE]' and Box of ACCOUNT, both on device DEV. The list is filtered by the
 * session's privacy. save, retrieveData and delete are each checked by reading the list or the
 * form data back.
 */
package com.solbeVex.psl.businessLogic.functions;

import static com.solbeVex.psl.testing.AppTestRun.map;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.torsaNix.TestApp;

import com.solbeVex.psl.businessLogic.ReceptorRun;

import app.collection.StringKeyMap;
import web.form.ItemSequence;
import web.form.PageContext;

/**
 * Units through the receptor: the list, the detail and its save and delete, on the real schema.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ClsUnitFunctionTest {
	private static final String UNITS = ReceptorRun.FUNCTIONS + "ClsUnitFunction";
	private ReceptorRun run;

	@Before
	public void setUp() {
		run = new ReceptorRun();
		run.sql("INSERT INTO UNITS (S_ID_USER, S_ID_DEVICE, N_ID_UNIT, S_DES_UNIT) VALUES ('[PRIVATE]', 'DEV', 7, 'Litre')");
		run.sql("INSERT INTO UNITS (S_ID_USER, S_ID_DEVICE, N_ID_UNIT, S_DES_UNIT) VALUES ('ACCOUNT', 'DEV', 8, 'Box')");
	}

	private ItemSequence list() {
		PageContext out = run.run(UNITS, "fillList", map(), map("strSelectedPredefinedOrder", ""));
		assertEquals("", out.getEncoding());
		return (ItemSequence) out.getFormData().get("tblList");
	}

	private StringKeyMap<Object> row(int id) {
		// The key of a '[PRIVATE]' unit as a list row holds it; retrieveData and delete take it as
		// the current row.
		return map("S_User", "[PRIVATE]", "S_Id_Device", "DEV", "ID", id);
	}

	@Test
	public void listShowsOnlyTheUnitsOfTheSessionPrivacy() {
		ItemSequence list = list();
		assertEquals(1, list.size());
		assertEquals("Litre", list.get(0).strGet("Description"));
		// In public mode the same list shows ACCOUNT's Box instead of the '[PRIVATE]' Litre.
		run.session.set("blnPublicMode", true);
		list = list();
		assertEquals(1, list.size());
		assertEquals("Box", list.get(0).strGet("Description"));
	}

	@Test
	public void insertTakesItsIdFromLastUsedIds() {
		PageContext out = run.run(UNITS, "save", map("hdnState", "ADD", "hdnUser", "[PRIVATE]", "hdnDevice", "DEV",
				"hdnId", 0, "txtDescription", "Kg"), map());
		assertEquals("", out.getEncoding());
		// The new id is 1, not the next after 7 and 8, and the list now holds Litre and Kg.
		assertEquals(1, out.getExtraData().intGet("intNewId"));
		assertEquals(2, list().size());
	}

	@Test
	public void retrieveFillsTheForm() {
		PageContext out = run.run(UNITS, "retrieveData", map(), map("cltCurrentRow", row(7)));
		assertEquals("Litre", out.getFormData().strGet("txtDescription"));
		assertEquals(7, out.getFormData().intGet("hdnId"));
	}

	@Test
	public void updateAndDeleteChangeTheRow() {
		run.run(UNITS, "save", map("hdnState", "EDIT", "hdnUser", "[PRIVATE]", "hdnDevice", "DEV", "hdnId", 7,
				"txtDescription", "Millilitre"), map());
		assertEquals("Millilitre", list().get(0).strGet("Description"));
		// Deleting unit 7 empties the '[PRIVATE]' list, since Box is not shown in this mode.
		run.run(UNITS, "delete", map(), map("cltCurrentRow", row(7)));
		assertEquals(0, list().size());
	}

	@Test
	public void insertOfAnExistingKeyIsRefused() {
		PageContext out = run.run(UNITS, "save", map("hdnState", "ADD", "hdnUser", "[PRIVATE]", "hdnDevice", "DEV",
				"hdnId", 7, "txtDescription", "Other"), map());
		// The refusal comes back in the url field of the PageContext, and Litre keeps its
		// description.
		assertEquals("Item already exist.", out.getUrl());
		assertEquals("Litre", list().get(0).strGet("Description"));
	}
}
