/*
 * Checks the device's image files against the server's in two ways. One test runs ImageTransfer
 * directly through the forms' TaskRunner with hand-built upload, delete and download transactions.
 * It then reads the uploaded file back over HTTP and checks the local folder. The other test
 * erases all data from the import/export form and checks that an item's stored picture is gone.
 * Both use the same tomato PNG, either copied into the item image folder or handed over as a
 * gallery result.
 */
package com.solbeVex.psl.client.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.ClsAppPsl;
import com.solbeVex.psl.client.forms.FrmImportExport;
import com.solbeVex.psl.client.forms.FrmItemDetail;
import com.solbeVex.psl.client.forms.FrmItemList;
import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.testing.AppTestRun;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.torsaNix.task.ResultCallback;
import org.torsaNix.task.TaskRunner;

import app.collection.StringKeyMap;

/**
 * The device's images and the server's: ImageTransfer (run after a synchronization with the image
 * transactions the server asked for: uploads through send-image.php, downloads, deletions) against
 * the app's server stand-in, and ImageReorganizer (run when the local data is erased).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ClsAppPsl.class, shadows = ShadowFileImageDecoder.class)
public class ImageTransferTest {

	/**
	 * A real PNG from the image search stub files, so decoding and byte comparisons run on actual
	 * picture data.
	 */
	private static final File PICTURE = new File("stubs/image_search/vegetable-tomato-red.png").getAbsoluteFile();

	@Test
	public void theSynchronizedImagesAreUploadedDownloadedAndDeleted() throws Exception {
		// Makes sure the app's server is running and gives its base URL, which the uploaded file
		// is fetched from below.
		String server = AppTestRun.server();
		FrmMenu form = AppTestRun.start();
		ImageManager items = new ImageManager("item");
		// up.png must exist locally to be uploaded. The one-byte gone.png exists only so that its
		// deletion can be seen.
		Files.copy(PICTURE.toPath(), new File(items.getImagePath("up.png")).toPath());
		Files.write(new File(items.getImagePath("gone.png")).toPath(), new byte[] {1});
		// The nanoTime folder keeps this run's upload apart from earlier runs on the same server,
		// so the download below cannot succeed on a file left from before.
		String path = "images/[PRIVATE]/test" + System.nanoTime() + "/item/up.png";

		// Transactions are keyed by image kind, then by file name. The upload target is given
		// relative to the upload script, while the download reads the same server path. The
		// download can therefore only match the picture if the upload has already happened.
		StringKeyMap<Object> transactions = AppTestRun.map("cltPrivateImageTransactions", AppTestRun.map(
				"cltToUploadImages", AppTestRun.map("item", AppTestRun.map("up.png", "../psl/" + path)),
				"cltToDeleteImages", AppTestRun.map("item", AppTestRun.map("gone.png", "gone.png")),
				"cltToDownloadImages", AppTestRun.map("item", AppTestRun.map("down.png", path))));
		// as the account and shopping group forms run it after a synchronization
		AtomicBoolean done = new AtomicBoolean();
		// The singleton runner the forms use. Process, form, message, parameters and callback are
		// all set before execute is called.
		TaskRunner executor = TaskRunner.getInstance(); // the forms' executor
		executor.setProcess(new ImageTransfer());
		executor.setForm(form);
		executor.setMessage("Synchronizing images (this can take a while)...");
		executor.addParameter("cltImageTransactions", transactions);
		executor.addParameter("objHttpDispatcher", ClsAppPsl.getInstance().getHttpDispatcher());
		// The callback only flags completion; waitFor holds the checks below until it has run.
		executor.setCallback(new ResultCallback() {
			@Override
			public void onResult(StringKeyMap<Object> result) {
				done.set(true);
			}
		});
		executor.execute();
		AppTestRun.waitFor(done::get);

		byte[] picture = Files.readAllBytes(PICTURE.toPath());
		// The path holds square brackets, which must be percent-encoded to form a valid URL.
		try (InputStream uploaded = new URL(server + path.replace("[", "%5B").replace("]", "%5D")).openStream()) {
			assertArrayEquals(picture, uploaded.readAllBytes());
		}
		// down.png came from the path just uploaded, so its bytes must equal the original PNG.
		assertArrayEquals(picture, Files.readAllBytes(new File(items.getImagePath("down.png")).toPath()));
		assertFalse(new File(items.getImagePath("gone.png")).exists());
	}

	@Test
	public void erasingTheDataErasesItsImages() {
		FrmMenu menu = AppTestRun.start();
		FrmItemList list = AppTestRun.open(menu, R.id.ACT_ITEMS, FrmItemList.class);
		AppTestRun.action(list, "New");
		FrmItemDetail detail = AppTestRun.opened(list, FrmItemDetail.class);
		AppTestRun.type(detail, R.id.TXT_DESCRIPTION, "Tomatoes");
		detail.findViewById(R.id.LYT_IMAGE).performClick();
		AppTestRun.menuOption(R.id.ACT_SEARCH_IMAGE_FROM_GALLERY);
		// Answers the gallery request with the PNG's file URI, as a gallery app would.
		Intent gallery = shadowOf(detail).getNextStartedActivityForResult().intent;
		shadowOf(detail).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(PICTURE)));
		AppTestRun.action(detail, R.id.ACT_SAVE);
		// The saved item's stored picture, checked before and after erasing.
		File image = new File(new ImageManager("item").getImagePath(AppTestRun.row(list, "Tomatoes").strGet("S_Image")));
		assertTrue(image.exists());

		FrmImportExport form = AppTestRun.open(menu, R.id.ACT_IMPORT_EXPORT, FrmImportExport.class);
		form.findViewById(R.id.BTN_DELETE_ALL_DATA).performClick();
		// Lets the confirmation dialog show before its positive button is pressed.
		AppTestRun.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The success message marks the end of the erase, after which the stored picture must be
		// gone.
		AppTestRun.waitFor(() -> String.valueOf(AppTestRun.lastDialogMessage()).contains("has been deleted successfully"));

		assertFalse(image.exists());
	}
}
