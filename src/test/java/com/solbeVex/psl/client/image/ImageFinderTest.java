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

	private FrmMenu menu;
	private FrmItemList items;

	@Before
	public void server() throws Exception {
		ImageRun.server();
		menu = ImageRun.start();
		items = ImageRun.open(menu, R.id.ACT_ITEMS, FrmItemList.class);
	}

	private void newItem(String description) {
		ImageRun.action(items, "New");
		FrmItemDetail detail = ImageRun.opened(items, FrmItemDetail.class);
		ImageRun.type(detail, R.id.TXT_DESCRIPTION, description);
		ImageRun.action(detail, R.id.ACT_SAVE);
	}

	private void findImages() {
		FrmImportExport form = ImageRun.open(menu, R.id.ACT_IMPORT_EXPORT, FrmImportExport.class);
		form.findViewById(R.id.BTN_FIND_IMAGES).performClick();
		ImageRun.idle();
	}

	@Test
	public void theFinderSetsTheImagesFoundForElementsWithoutOne() {
		newItem("Apples");
		newItem("Caviar");
		findImages();
		ImageRun.choose("English");
		ImageRun.waitFor(() -> String.valueOf(ImageRun.lastDialogMessage()).startsWith("Total images found: "));

		assertEquals("Total images found: 1", ImageRun.lastDialogMessage());
		assertTrue(new File(new ImageManager("item").getImagePath("Apples.png")).length() > 0);
		items = ImageRun.open(menu, R.id.ACT_ITEMS, FrmItemList.class);
		assertEquals("Apples.png", ImageRun.row(items, "Apples").strGet("S_Image"));
		assertNull(ImageRun.row(items, "Caviar").strGet("S_Image"));
	}

	@Test
	public void withoutElementsLackingAnImageThereIsNothingToFind() {
		findImages();
		ImageRun.choose("English");
		assertEquals("All the elements already have an image set", ImageRun.lastDialogMessage());
	}

	@Test
	public void whenTheServerHasNoImageForThemNoneIsFound() {
		newItem("Caviar");
		findImages();
		ImageRun.choose("English");
		ImageRun.waitFor(() -> "No image found".equals(ImageRun.lastDialogMessage()));
	}

	@Test
	public void withoutANetworkTheFinderDoesNotStart() {
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(null);
		findImages();
		assertEquals("You need to be connected to Internet in order to find new images", ImageRun.lastDialogMessage());
	}
}
