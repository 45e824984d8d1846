/*
 * Covers an item's picture on the detail form: chosen from the gallery, taken with the camera and
 * then cropped, removed on save, and found missing when the item is reopened. Each test creates an
 * item through the list form and opens the image options. It then answers the activity the form
 * started for a result, as the gallery, camera or crop screen would. Finally it checks the hidden
 * hdnStrImage field, the saved row's S_Image and the file in the item image folder.
 */
package com.solbeVex.psl.client.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.ClsAppPsl;
import com.solbeVex.psl.client.forms.FrmItemDetail;
import com.solbeVex.psl.client.forms.FrmItemList;
import com.solbeVex.psl.testing.AppTestRun;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.torsaNix.guiComponents.HiddenField;

/**
 * An item's picture (ImageManager from FrmItemDetail): chosen from the gallery or taken with the
 * camera and cropped, kept in the app's storage under the item's image name and shown in the item
 * list (PicassoImageLoader).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ClsAppPsl.class, shadows = ShadowFileImageDecoder.class)
public class ItemImageTest {

	/** A picture the gallery or the camera hands over: one of the stand-in search's PNGs. */
	private static final File PICTURE = new File("stubs/image_search/vegetable-tomato-red.png").getAbsoluteFile();

	/**
	 * Set by newItem; saved rows are read from this list.
	 */
	private FrmItemList list;

	/**
	 * Starts the app, opens the item list, adds an item and types its description, leaving the
	 * detail form open.
	 */
	private FrmItemDetail newItem(String description) {
		list = AppTestRun.open(AppTestRun.start(), R.id.ACT_ITEMS, FrmItemList.class);
		AppTestRun.action(list, "New");
		FrmItemDetail detail = AppTestRun.opened(list, FrmItemDetail.class);
		AppTestRun.type(detail, R.id.TXT_DESCRIPTION, description);
		return detail;
	}

	/**
	 * Tapping the image area opens the image menu, and actionId picks the option from it.
	 */
	private static void imageOption(Activity detail, int actionId) {
		detail.findViewById(R.id.LYT_IMAGE).performClick();
		AppTestRun.menuOption(actionId);
	}

	/** Answers the activity the form started last for a result (as the gallery, camera or crop would). */
	private static Intent answer(Activity form, Intent data) {
		// Takes the newest start for a result, failing if the form started nothing.
		ShadowActivity.IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
		assertNotNull("nothing was started for a result", started);
		shadowOf(form).getNextStartedActivity(); // the same start, off the list of started activities
		shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, data);
		// Runs the form's handling of the result, which may start the next screen (the crop after
		// the camera) or set the picture.
		AppTestRun.idle();
		return started.intent;
	}

	private static String hiddenImage(Activity detail) {
		return ((HiddenField) ((FrmItemDetail) detail).getComponents().get("hdnStrImage")).getStringValue();
	}

	/**
	 * Maps an image name from S_Image or the hidden field to its file in the item image folder.
	 */
	private static File stored(String image) {
		return new File(new ImageManager("item").getImagePath(image));
	}

	@Test
	public void aPictureFromTheGalleryIsSetOnTheItemAndShownInTheItemList() {
		FrmItemDetail detail = newItem("Tomatoes");
		imageOption(detail, R.id.ACT_SEARCH_IMAGE_FROM_GALLERY);
		answer(detail, new Intent().setData(Uri.fromFile(PICTURE)));
		// The picture is only marked NEW_IMAGE here; its stored name appears in the row after
		// saving.
		assertEquals("NEW_IMAGE", hiddenImage(detail));
		AppTestRun.action(detail, R.id.ACT_SAVE);

		String image = AppTestRun.row(list, "Tomatoes").strGet("S_Image");
		assertTrue(image, stored(image).length() > 0);
		assertTrue(ImageRun.rowImage(list, "Tomatoes") instanceof BitmapDrawable);
	}

	@Test
	public void aPhotoFromTheCameraIsCroppedBeforeItIsSet() throws Exception {
		// Robolectric resolves no activity for ACTION_IMAGE_CAPTURE on its own, so a camera is
		// registered for the form to find.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new android.content.pm.ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "Camera";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		FrmItemDetail detail = newItem("Tomatoes");
		imageOption(detail, R.id.ACT_CREATE_NEW_IMAGE_FROM_CAMERA);

		// the camera writes the photo where it is told (the file provider's URI)
		Intent capture = shadowOf(detail).peekNextStartedActivityForResult().intent;
		// EXTRA_OUTPUT is where the photo must be written. Writing the PNG there before answering
		// does the camera's part.
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream out = detail.getContentResolver().openOutputStream(output)) {
			out.write(Files.readAllBytes(PICTURE.toPath()));
		}
		// The camera answers with no data, since the photo is already at the output URI. The form
		// starts the crop next and sets nothing yet.
		answer(detail, null);
		assertNull("not set before it is cropped", hiddenImage(detail));

		// Answering the crop finishes the flow. The start it answered must be uCrop's activity,
		// and the picture is then set and shown.
		Intent crop = answer(detail, new Intent());
		assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
		assertEquals("NEW_IMAGE", hiddenImage(detail));
		assertNotNull(((ImageView) detail.findViewById(R.id.PCT_IMAGE)).getDrawable());
	}

	@Test
	public void aDeletedPictureIsRemovedFromTheStorageWhenTheItemIsSaved() {
		FrmItemDetail detail = newItem("Tomatoes");
		imageOption(detail, R.id.ACT_SEARCH_IMAGE_FROM_GALLERY);
		answer(detail, new Intent().setData(Uri.fromFile(PICTURE)));
		AppTestRun.action(detail, R.id.ACT_SAVE);
		File file = stored(AppTestRun.row(list, "Tomatoes").strGet("S_Image"));

		// Reopens the saved item and deletes its picture; S_Image is cleared and the file removed
		// only when the item is saved.
		AppTestRun.rowAction(list, "Tomatoes", R.id.ACT_EDIT);
		detail = AppTestRun.opened(list, FrmItemDetail.class);
		imageOption(detail, R.id.ACT_DELETE_IMAGE);
		AppTestRun.action(detail, R.id.ACT_SAVE);

		assertNull(AppTestRun.row(list, "Tomatoes").strGet("S_Image"));
		assertFalse(file.exists());
	}

	@Test
	public void aPictureMissingFromTheStorageIsReportedAndItsReferenceCleared() {
		FrmItemDetail detail = newItem("Tomatoes");
		imageOption(detail, R.id.ACT_SEARCH_IMAGE_FROM_GALLERY);
		answer(detail, new Intent().setData(Uri.fromFile(PICTURE)));
		AppTestRun.action(detail, R.id.ACT_SAVE);
		// Removes the stored file behind the app's back; delete returning true confirms the file
		// was there.
		assertTrue(stored(AppTestRun.row(list, "Tomatoes").strGet("S_Image")).delete());

		AppTestRun.rowAction(list, "Tomatoes", R.id.ACT_EDIT);
		detail = AppTestRun.opened(list, FrmItemDetail.class);

		// Opening the item for editing notices the missing file, warns about it and leaves the
		// hidden field empty.
		assertTrue(AppTestRun.lastDialogMessage(), AppTestRun.lastDialogMessage().contains("The image does not exist anymore"));
		assertNull(hiddenImage(detail));
	}
}
