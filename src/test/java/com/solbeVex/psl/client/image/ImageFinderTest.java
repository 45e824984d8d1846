/*
 * Before each test the server is brought up, the app is started and the item list is opened. A
 * test creates items through that list, starts the finder from Import / Export and answers the
 * language choice. It then reads the dialog that reports the result. ShadowFileImageDecoder is
 * installed for every test through @Config.
 */
package com.solbeVex.psl.client.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.ClsAppPsl;
import com.solbeVex.psl.client.forms.FrmImportExport;
import com.solbeVex.psl.client.forms.FrmItemDetail;
import com.solbeVex.psl.client.forms.FrmItemList;
import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.testing.AppTestRun;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The image finder (ImageFinder, from Import / Export's "find images"): for the elements without an
 * image it downloads the image of their description in the chosen language from the server's
 * initial data pack images (stubs/initial_data_packs/images/en/item/Apples.png) and saves it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ClsAppPsl.class, shadows = ShadowFileImageDecoder.class)
public class ImageFinderTest {

	/**
	 * Shared by the helpers. items is replaced when a test reopens the list to read its refreshed
	 * rows.
	 */
	private FrmMenu menu;
	private FrmItemList items;

	/**
	 * The server is started before the app, and the item list is opened here so that newItem can
	 * add rows to it.
	 */
	@Before
	public void server() throws Exception {
		AppTestRun.server();
		menu = AppTestRun.start();
		items = AppTestRun.open(menu, R.id.ACT_ITEMS, FrmItemList.class);
	}

	/**
	 * Creates and saves one item with the given description through the item list's "New" action.
	 */
	private void newItem(String description) {
		AppTestRun.action(items, "New");
		FrmItemDetail detail = AppTestRun.opened(items, FrmItemDetail.class);
		AppTestRun.type(detail, R.id.TXT_DESCRIPTION, description);
		AppTestRun.action(detail, R.id.ACT_SAVE);
	}

	/**
	 * Opens Import / Export and clicks "find images". idle lets the click's work run, and the
	 * caller answers the language chooser that may follow.
	 */
	private void findImages() {
		FrmImportExport form = AppTestRun.open(menu, R.id.ACT_IMPORT_EXPORT, FrmImportExport.class);
		form.findViewById(R.id.BTN_FIND_IMAGES).performClick();
		AppTestRun.idle();
	}

	@Test
	public void theFinderSetsTheImagesFoundForElementsWithoutOne() {
		newItem("Apples");
		newItem("Caviar");
		findImages();
		AppTestRun.choose("English");
		// The result comes only after the downloads, so the test waits for the final dialog.
		// String.valueOf keeps the check working while no message has been shown yet.
		AppTestRun.waitFor(() -> String.valueOf(AppTestRun.lastDialogMessage()).startsWith("Total images found: "));

		// Only Apples has an image in the server's English pack. One image is found, it is saved
		// as Apples.png, and Caviar keeps a null S_Image.
		assertEquals("Total images found: 1", AppTestRun.lastDialogMessage());
		assertTrue(new File(new ImageManager("item").getImagePath("Apples.png")).length() > 0);
		// The item list is reopened so that its rows are read again after the finder has updated
		// them.
		items = AppTestRun.open(menu, R.id.ACT_ITEMS, FrmItemList.class);
		assertEquals("Apples.png", AppTestRun.row(items, "Apples").strGet("S_Image"));
		assertNull(AppTestRun.row(items, "Caviar").strGet("S_Image"));
	}

	@Test
	public void withoutElementsLackingAnImageThereIsNothingToFind() {
		findImages();
		AppTestRun.choose("English");
		assertEquals("All the elements already have an image set", AppTestRun.lastDialogMessage());
	}

	@Test
	public void whenTheServerHasNoImageForThemNoneIsFound() {
		newItem("Caviar");
		findImages();
		AppTestRun.choose("English");
		AppTestRun.waitFor(() -> "No image found".equals(AppTestRun.lastDialogMessage()));
	}

	@Test
	public void withoutANetworkTheFinderDoesNotStart() {
		// Clearing the active network info makes the app see no connection. The finder refuses
		// right after the click, before any language is chosen.
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(null);
		findImages();
		assertEquals("You need to be connected to Internet in order to find new images", AppTestRun.lastDialogMessage());
	}
}
