/*
 * Drives FrmFolderChooser over folders made in a JUnit temporary folder. openOn starts the test
 * app and hands it the chooser's parameters as pending data before the activity is built. Chosen
 * paths are collected into a list through the result listener. The first test browses into a
 * folder, creates a subfolder through a dialog and picks the folder with key presses. The second
 * test checks that a row still gets an icon when its listed folder has turned into a file.
 */
package org.torsaNix.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.solbeVex.psl.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.torsaNix.TestApp;
import org.torsaNix.forms.folderChooser.FrmFolderChooser;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class FrmFolderChooserTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Sends only a key-down event; the result tells whether the form handled the key.
	 */
	private static boolean press(FrmFolderChooser form, int keyCode) {
		return form.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	/** Opens the chooser on the given folder; the folder the user picks is added to chosen. */
	private static FrmFolderChooser openOn(File root, List<String> chosen) {
		TestApp app = (TestApp) RuntimeEnvironment.getApplication();
		// The app is started and given the parameters before buildActivity, so they are already in
		// place when setup creates the form.
		app.start();
		FrmFolderChooser.FormParameters params = new FrmFolderChooser.FormParameters();
		params.setPath(root.getPath());
		params.setResultListener(chosen::add);
		app.setPendingData(params);
		return Robolectric.buildActivity(FrmFolderChooser.class).setup().get();
	}

	@Test
	public void browsesCreatesAFolderAndReturnsTheChosenOne() throws Exception {
		File root = temp.newFolder("root");
		new File(root, "beta").mkdir();
		new File(root, "Alpha").mkdir();
		new File(root, "notes.txt").createNewFile();
		List<String> chosen = new ArrayList<>();

		FrmFolderChooser form = openOn(root, chosen);
		ListView list = form.findViewById(R.id.LVW_LIST);
		// the parent entry, then the folders only, by name whatever the case
		assertEquals(3, list.getAdapter().getCount());
		// Row 0 is the parent entry, so index 1 holds the first folder; notes.txt is not listed.
		assertEquals("Alpha", ((File) list.getAdapter().getItem(1)).getName());

		// Clicking Alpha opens it; N then brings up the dialog that asks for a new folder name.
		shadowOf(list).performItemClick(1);
		assertTrue(press(form, KeyEvent.KEYCODE_N));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.TXT_FOLDER_NAME)).setText("Gamma");
		dialog.findViewById(R.id.BTN_OK).performClick();
		assertTrue(new File(root, "Alpha/Gamma").isDirectory());
		// Two rows are left inside Alpha: the parent entry and the new Gamma, which shows the list
		// was reloaded after the folder was created.
		assertEquals(2, list.getAdapter().getCount());

		// S picks the folder being shown, which is Alpha and not Gamma. Alpha is reported once, as
		// an absolute path, and the form then finishes.
		assertTrue(press(form, KeyEvent.KEYCODE_S));
		assertEquals(List.of(new File(root, "Alpha").getAbsolutePath()), chosen);
		assertTrue(form.isFinishing());
	}

	@Test
	public void aListedFolderThatIsNowAFileStillGetsARowWithAnIcon() throws Exception {
		File root = temp.newFolder("root");
		File folder = new File(root, "beta");
		folder.mkdir();
		FrmFolderChooser form = openOn(root, new ArrayList<>());
		ListView list = form.findViewById(R.id.LVW_LIST);

		// The folder is swapped for a plain file of the same name after the list was built, so the
		// adapter's row 1 now points at a file.
		folder.delete();
		folder.createNewFile();
		View row = list.getAdapter().getView(1, null, list);

		assertNotNull(((ImageView) row.findViewById(R.id.PCT_IMAGE)).getDrawable());
	}
}
