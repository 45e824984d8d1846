/*
 * Drives the category screens the way a user does: from the menu into the list, and from the list
 * into a detail form, using AppTestRun helpers. The list form stays open while each detail form
 * saves and finishes, so the later assertions read the list's rows as they stand after each
 * change. The second test goes through the gallery-pick path and checks that the picked picture is
 * stored as a file linked to the category row.
 */
package com.solbeVex.psl.client.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.forms.FrmCategoryDetail;
import com.solbeVex.psl.client.forms.FrmCategoryList;
import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.client.image.ImageManager;
import com.solbeVex.psl.testing.AppTestRun;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CategoryScreensTest {

	/**
	 * One category goes through its whole life in order: a refused empty save, creation, rename
	 * and deletion. Each step finds the row by the description set in the step before it.
	 */
	@Test
	public void categoriesAreAddedEditedAndDeletedFromTheMenu() {
		FrmMenu menu = AppTestRun.start();
		AppTestRun.menuEntry(menu, R.id.ACT_CATEGORIES);
		FrmCategoryList list = AppTestRun.opened(menu, FrmCategoryList.class);

		AppTestRun.action(list, R.id.ACT_ADD);
		FrmCategoryDetail detail = AppTestRun.opened(list, FrmCategoryDetail.class);
		// Saving with no description is refused with a dialog saying a field must be completed.
		// The detail form stays open so the user can fix it.
		AppTestRun.action(detail, R.id.ACT_SAVE);
		assertTrue(AppTestRun.lastDialogMessage(), AppTestRun.lastDialogMessage().contains("must be completed"));
		assertFalse(detail.isFinishing());

		AppTestRun.type(detail, R.id.TXT_DESCRIPTION, "Dairy");
		AppTestRun.action(detail, R.id.ACT_SAVE);
		// A good save finishes the detail form, and the list already holds the new row without the
		// test reloading it.
		assertTrue(detail.isFinishing());
		assertTrue(AppTestRun.descriptions(list).toString(), AppTestRun.descriptions(list).contains("Dairy"));

		// Tapping the row reopens the saved values. The rename must replace the old row rather
		// than add a second one.
		AppTestRun.tapRow(list, "Dairy");
		detail = AppTestRun.opened(list, FrmCategoryDetail.class);
		assertEquals("Dairy", AppTestRun.text(detail, R.id.TXT_DESCRIPTION));
		AppTestRun.type(detail, R.id.TXT_DESCRIPTION, "Milk and Cheese");
		AppTestRun.action(detail, R.id.ACT_SAVE);
		assertTrue(AppTestRun.descriptions(list).contains("Milk and Cheese"));
		assertFalse(AppTestRun.descriptions(list).contains("Dairy"));

		// Delete first asks for confirmation. The row goes away only after answerYes accepts it.
		AppTestRun.rowAction(list, "Milk and Cheese", R.id.ACT_DELETE);
		AppTestRun.answerYes();
		assertFalse(AppTestRun.descriptions(list).contains("Milk and Cheese"));
	}

	/**
	 * Native graphics mode makes Bitmap.createBitmap and compress produce real PNG data that the
	 * app can later read back.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anImageFromTheGalleryIsKeptWithTheCategory() throws Exception {
		FrmMenu menu = AppTestRun.start();
		AppTestRun.menuEntry(menu, R.id.ACT_CATEGORIES);
		FrmCategoryList list = AppTestRun.opened(menu, FrmCategoryList.class);
		AppTestRun.action(list, R.id.ACT_ADD);
		FrmCategoryDetail detail = AppTestRun.opened(list, FrmCategoryDetail.class);
		AppTestRun.type(detail, R.id.TXT_DESCRIPTION, "Fruit");

		// Tapping the image area shows an options menu. Its gallery entry starts an activity for a
		// result, which the test answers below.
		detail.findViewById(R.id.LYT_IMAGE).performClick();
		AppTestRun.menuOption(R.id.ACT_SEARCH_IMAGE_FROM_GALLERY);
		// Writes a 16x16 ARGB_8888 PNG into the cache directory. The file only has to exist by the
		// time its Uri is handed back.
		File picture = new File(detail.getCacheDir(), "apple.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Takes the pending pick request and returns RESULT_OK with the file's Uri, as a gallery
		// app would.
		ShadowActivity.IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
		shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// Lets queued work on the picked image finish before Save, so that the image goes in with
		// the category.
		AppTestRun.idle();
		AppTestRun.action(detail, R.id.ACT_SAVE);

		// The row keeps an image name in S_Image. The ImageManager for "category" turns that name
		// into a path, and the file must exist there.
		String image = AppTestRun.row(list, "Fruit").strGet("S_Image");
		assertNotNull(image);
		String path = new ImageManager("category").getImagePath(image);
		assertTrue(path, new File(path).exists());
	}
}
