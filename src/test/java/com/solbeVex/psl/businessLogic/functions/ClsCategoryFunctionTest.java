/*
 * Saves a new category through ClsCategoryFunction with an image still to be named, then reads it
 * back through fillList. The form gives the prefix and suffix of the image name, and the insert
 * joins them around the new id. For example, prefix DEV_categories, id 1 and suffix .png give
 * "DEV_categories_1.png".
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

import web.form.ItemSequence;
import web.form.PageContext;

/**
 * Categories through the receptor: a new category's image gets its final name from the new id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ClsCategoryFunctionTest {
	private static final String CATEGORIES = ReceptorRun.FUNCTIONS + "ClsCategoryFunction";
	private ReceptorRun run;

	@Before
	public void setUp() {
		run = new ReceptorRun();
	}

	@Test
	public void insertNamesTheNewImageAfterTheNewId() {
		// hdnId 0 with hdnState ADD asks for an insert, and hdnStrImage holds "NEW_IMAGE" rather
		// than a final name.
		PageContext out = run.run(CATEGORIES, "save", map("hdnState", "ADD", "hdnUser", "[PRIVATE]", "hdnDevice", "DEV",
				"hdnId", 0, "txtDescription", "Fruit", "hdnStrImage", "NEW_IMAGE", "hdnStrPrefixImageName", "DEV_categories",
				"hdnStrSuffixImageName", ".png"), map());
		// This is the first category in a fresh database, so the new id is 1.
		assertEquals(1, out.getExtraData().intGet("intNewId"));
		assertEquals("DEV_categories_1.png", out.getFormData().strGet("hdnStrImage"));
		ItemSequence list = (ItemSequence) run.run(CATEGORIES, "fillList", map(), map("strSelectedPredefinedOrder", ""))
				.getFormData().get("tblList");
		// The stored row carries the final image name too, not only the returned form.
		assertEquals("DEV_categories_1.png", list.get(0).strGet("S_Image"));
	}
}
