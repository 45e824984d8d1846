/*
 * Drives a category's image search from start to end under Robolectric. Each test first sets the
 * search accounts the server returns, then creates a category through the list form and opens the
 * image search from the image options menu. It then watches the result grid fill. The @Before step
 * starts the local image search service if it is not answering and points the app at it through
 * the ImageSearchUrl system property. @After clears that property so it does not carry over into
 * other test classes.
 */
package com.solbeVex.psl.client.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.ClsAppPsl;
import com.solbeVex.psl.client.forms.FrmCategoryDetail;
import com.solbeVex.psl.client.forms.FrmCategoryList;
import com.solbeVex.psl.client.forms.FrmImageSearch;
import com.solbeVex.psl.testing.AppTestRun;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.torsaNix.guiComponents.HiddenField;

/**
 * The image search (FrmImageSearch, ImageSearchManager, GoogleSearchEngine) from a category's image
 * options, against the image search stand-in (stubs/image_search.py), with the accounts the app's
 * server stand-in hands out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ClsAppPsl.class, shadows = ShadowFileImageDecoder.class)
public class ImageSearchTest {

	/**
	 * Runs before every test, so each search in this class goes to the service at
	 * ImageRun.SEARCH_URL.
	 */
	@Before
	public void stubs() throws Exception {
		ImageRun.imageSearch();
	}

	@After
	public void clearSearchUrl() {
		System.clearProperty("ImageSearchUrl");
	}

	/**
	 * Set by newCategory and read after saving, to find the saved row in the category list that
	 * the detail form returns to.
	 */
	private FrmCategoryList list;

	/**
	 * Starts the app, opens the category list, adds a category and types its description. The
	 * search form opens with that description as its text: the first two tests search without
	 * typing anything.
	 */
	private FrmCategoryDetail newCategory(String description) {
		list = AppTestRun.open(AppTestRun.start(), R.id.ACT_CATEGORIES, FrmCategoryList.class);
		AppTestRun.action(list, R.id.ACT_ADD);
		FrmCategoryDetail detail = AppTestRun.opened(list, FrmCategoryDetail.class);
		AppTestRun.type(detail, R.id.TXT_DESCRIPTION, description);
		return detail;
	}

	/**
	 * Tapping the image area opens the image options menu; the internet search option then starts
	 * FrmImageSearch over the detail form.
	 */
	private static FrmImageSearch openSearch(FrmCategoryDetail detail) {
		detail.findViewById(R.id.LYT_IMAGE).performClick();
		AppTestRun.menuOption(R.id.ACT_SEARCH_IMAGE_ON_INTERNET);
		return AppTestRun.opened(detail, FrmImageSearch.class);
	}

	@Test
	public void imagesFoundForTheTextArePagedAndThePickedOneIsSet() throws Exception {
		ImageRun.searchAccounts(ImageRun.SEARCH_KEY);
		FrmCategoryDetail detail = newCategory("fruit");
		FrmImageSearch search = openSearch(detail);
		GridView grid = search.findViewById(R.id.GRD_GRID);

		// The first page holds 10 results. Fetching more adds a second page, and the count
		// reaching 12 shows that page brought 2 more for this text.
		AppTestRun.waitFor(() -> grid.getAdapter().getCount() == 10);
		AppTestRun.button(search, "Fetch More Results");
		AppTestRun.waitFor(() -> grid.getAdapter().getCount() == 12);

		// Picks the last result, position 11 of 0..11. The search form closes, and the detail
		// form's hidden field turns to NEW_IMAGE once the picture has been fetched and set.
		grid.performItemClick(grid.getAdapter().getView(11, null, grid), 11, 11);
		assertTrue(search.isFinishing());
		AppTestRun.waitFor(() -> "NEW_IMAGE".equals(hiddenImage(detail)));
		AppTestRun.action(detail, R.id.ACT_SAVE);

		// The saved row's S_Image names the stored file. A length above zero shows the picture was
		// written, and the row picture decodes as a bitmap.
		String image = AppTestRun.row(list, "fruit").strGet("S_Image");
		assertTrue(image, new File(new ImageManager("category").getImagePath(image)).length() > 0);
		assertTrue(ImageRun.rowImage(list, "fruit") instanceof BitmapDrawable);
	}

	@Test
	public void anAccountRefusedWith403GivesWayToTheNextAccount() throws Exception {
		// The first key is refused, so the search must move on to the second account's key; the 2
		// results for "apple" show that it did.
		ImageRun.searchAccounts("used-up-key", ImageRun.SEARCH_KEY);
		FrmImageSearch search = openSearch(newCategory("apple"));
		GridView grid = search.findViewById(R.id.GRD_GRID);

		AppTestRun.waitFor(() -> grid.getAdapter().getCount() == 2);
	}

	@Test
	public void whenEveryAccountIsRefusedTheSearchEndsWithItsError() throws Exception {
		ImageRun.searchAccounts("used-up-key", "unknown-key");
		// An empty description leaves the search text empty, and pressing Search then must not
		// show the searching message.
		FrmImageSearch search = openSearch(newCategory(""));
		AppTestRun.button(search, "Search");
		assertNotEquals("an empty text is not searched", "Searching images...", AppTestRun.lastDialogMessage());

		AppTestRun.type(search, R.id.TXT_SEARCH, "fruit");
		AppTestRun.button(search, "Search");
		// Both keys are refused, so the search ends with its error message and the grid stays
		// empty.
		AppTestRun.waitFor(() -> String.valueOf(AppTestRun.lastDialogMessage()).startsWith("Error found while searching images."));
		assertEquals(0, ((GridView) search.findViewById(R.id.GRD_GRID)).getAdapter().getCount());
	}

	/**
	 * The detail form's hidden hdnStrImage field holds the picture's state; NEW_IMAGE there means
	 * a picked picture is waiting to be saved.
	 */
	private static String hiddenImage(FrmCategoryDetail detail) {
		return ((HiddenField) detail.getComponents().get("hdnStrImage")).getStringValue();
	}
}
