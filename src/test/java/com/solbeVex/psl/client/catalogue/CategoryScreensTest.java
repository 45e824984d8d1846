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

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CategoryScreensTest {

	@Test
	public void categoriesAreAddedEditedAndDeletedFromTheMenu() {
		FrmMenu menu = AppRun.start();
		AppRun.menuEntry(menu, R.id.ACT_CATEGORIES);
		FrmCategoryList list = AppRun.opened(menu, FrmCategoryList.class);

		AppRun.action(list, R.id.ACT_ADD);
		FrmCategoryDetail detail = AppRun.opened(list, FrmCategoryDetail.class);
		AppRun.action(detail, R.id.ACT_SAVE);
		assertTrue(AppRun.lastDialogMessage(), AppRun.lastDialogMessage().contains("must be completed"));
		assertFalse(detail.isFinishing());

		AppRun.type(detail, R.id.TXT_DESCRIPTION, "Dairy");
		AppRun.action(detail, R.id.ACT_SAVE);
		assertTrue(detail.isFinishing());
		assertTrue(AppRun.descriptions(list).toString(), AppRun.descriptions(list).contains("Dairy"));

		AppRun.tapRow(list, "Dairy");
		detail = AppRun.opened(list, FrmCategoryDetail.class);
		assertEquals("Dairy", AppRun.text(detail, R.id.TXT_DESCRIPTION));
		AppRun.type(detail, R.id.TXT_DESCRIPTION, "Milk and Cheese");
		AppRun.action(detail, R.id.ACT_SAVE);
		assertTrue(AppRun.descriptions(list).contains("Milk and Cheese"));
		assertFalse(AppRun.descriptions(list).contains("Dairy"));

		AppRun.rowAction(list, "Milk and Cheese", R.id.ACT_DELETE);
		AppRun.answerYes();
		assertFalse(AppRun.descriptions(list).contains("Milk and Cheese"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anImageFromTheGalleryIsKeptWithTheCategory() throws Exception {
		FrmMenu menu = AppRun.start();
		AppRun.menuEntry(menu, R.id.ACT_CATEGORIES);
		FrmCategoryList list = AppRun.opened(menu, FrmCategoryList.class);
		AppRun.action(list, R.id.ACT_ADD);
		FrmCategoryDetail detail = AppRun.opened(list, FrmCategoryDetail.class);
		AppRun.type(detail, R.id.TXT_DESCRIPTION, "Fruit");

		detail.findViewById(R.id.LYT_IMAGE).performClick();
		AppRun.dialogAction(R.id.ACT_SEARCH_IMAGE_FROM_GALLERY);
		File picture = new File(detail.getCacheDir(), "apple.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ShadowActivity.IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
		shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		AppRun.idle();
		AppRun.action(detail, R.id.ACT_SAVE);

		String image = AppRun.row(list, "Fruit").strGet("S_Image");
		assertNotNull(image);
		String path = new ImageManager("category").getImagePath(image);
		assertTrue(path, new File(path).exists());
	}
}
