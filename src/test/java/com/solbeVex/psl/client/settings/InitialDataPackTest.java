/*
 * Downloads an Initial Data Pack from the app's server and checks that it replaces the local data
 * and brings item and category pictures. Also checks that the download is refused while an account
 * is logged in.
 */
package com.solbeVex.psl.client.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solbeVex.psl.R;
import com.solbeVex.psl.client.ClsAppPsl;
import com.solbeVex.psl.client.forms.FrmImportExport;
import com.solbeVex.psl.client.image.ImageManager;
import com.solbeVex.psl.testing.AppTestRun;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Initial Data Packs come from the app's server (the stand-in in stubs/ serves
 * stubs/initial_data_packs).
 */
@RunWith(RobolectricTestRunner.class)
public class InitialDataPackTest {

	@Test
	public void thePackOfTheChosenLanguageReplacesTheDataWithItsImages() throws Exception {
		FrmImportExport form = ImportExportTest.open();
		// Makes sure the app's server is running before the download is asked for.
		AppTestRun.server();
		// A Gallon unit that must be gone once the pack has replaced the data.
		ImportExportTest.sql("INSERT INTO UNITS (S_ID_USER, S_ID_DEVICE, N_ID_UNIT, S_DES_UNIT) VALUES ('[PRIVATE]', 'DEV', 1, 'Gallon')");

		form.findViewById(R.id.BTN_INITIAL_DATA_PACK).performClick();
		AppTestRun.answer("Confirm the download of the Initial Data Pack?");
		// The language is picked after the download is confirmed, and it decides which pack is
		// fetched.
		AppTestRun.choose("English");
		AppTestRun.answer("The Initial Data Pack has been downloaded successfully");

		// The pack's Milk item and its pictures for both image kinds must be in place afterwards.
		assertEquals("Milk", ImportExportTest.value("SELECT S_DES_ITEM FROM ITEMS WHERE S_IMAGE = 'Milk.png'"));
		assertEquals("0", ImportExportTest.value("SELECT COUNT(*) FROM UNITS WHERE S_DES_UNIT = 'Gallon'"));
		assertTrue(new File(new ImageManager("item").getImagePath("Milk.png")).isFile());
		assertTrue(new File(new ImageManager("category").getImagePath("Dairy.png")).isFile());
	}

	@Test
	public void noPackIsDownloadedWhileLoggedInToAnAccount() {
		FrmImportExport form = ImportExportTest.open();
		// Logging in to an account makes the button refuse the download with a message.
		ClsAppPsl.getInstance().setAccount("someone@example.com", "");

		form.findViewById(R.id.BTN_INITIAL_DATA_PACK).performClick();
		assertTrue(AppTestRun.dialogMessage().startsWith("It's not possible to download an Initial Data Pack"));
	}
}
