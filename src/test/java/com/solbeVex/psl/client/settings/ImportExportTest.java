/*
 * Exports the local database to a chosen folder and imports it back. Also checks that an import
 * from a folder without the data file is refused. sql and value open the app's database directly,
 * each with its own connection closed at once, to make and read changes behind the form. open and
 * both helpers are also used by InitialDataPackTest.
 */
package com.solbeVex.psl.client.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.solbeVex.psl.R;
import com.solbeVex.psl.businessLogic.databaseStructure.ClsDatabaseManager;
import com.solbeVex.psl.client.forms.FrmImportExport;
import com.solbeVex.psl.client.forms.FrmMenu;
import com.solbeVex.psl.testing.AppTestRun;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.torsaNix.forms.folderChooser.FrmFolderChooser;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

	/** Runs SQL on the app's local database, to set up or change rows behind the app's back. */
	static void sql(String statement) {
		// A fresh connection for each call, closed right after the statement so none stays open
		// while the app uses the database.
		SQLiteDatabase database = new ClsDatabaseManager(RuntimeEnvironment.getApplication()).getWritableDatabase();
		database.execSQL(statement);
		database.close();
	}

	/** The first column of the first row a query gives. */
	static String value(String query) {
		SQLiteDatabase database = new ClsDatabaseManager(RuntimeEnvironment.getApplication()).getReadableDatabase();
		// stringForQuery returns the first column of the first row as text, so COUNT(*) comes back
		// as "1".
		String value = DatabaseUtils.stringForQuery(database, query, null);
		database.close();
		return value;
	}

	static FrmImportExport open() {
		FrmMenu root = AppTestRun.start();
		AppTestRun.action(root, "Import / Export");
		return AppTestRun.opened(root, FrmImportExport.class);
	}

	@Test
	public void exportsToAChosenFolderAndImportsItBack() {
		FrmImportExport form = open();
		// One known row, so that the import can be seen to undo a later change.
		sql("INSERT INTO UNITS (S_ID_USER, S_ID_DEVICE, N_ID_UNIT, S_DES_UNIT) VALUES ('[PRIVATE]', 'DEV', 1, 'Litre')");

		// the folder chooser starts at the location shown; a folder inside it is chosen
		TextView location = form.findViewById(R.id.LBL_FILE_LOCATION);
		// The backup folder is made inside the shown location before the chooser opens, so the
		// chooser lists it.
		File backup = new File(location.getText().toString(), "backup");
		assertTrue(backup.mkdirs());
		form.findViewById(R.id.BTN_CHANGE_FILE_LOCATION).performClick();
		FrmFolderChooser chooser = AppTestRun.opened(form, FrmFolderChooser.class);
		// Enters item 1 of the chooser's list, the backup folder. The S key then confirms it, and
		// the form's location must become that folder.
		shadowOf((ListView) chooser.findViewById(R.id.LVW_LIST)).performItemClick(1);
		chooser.onKeyDown(KeyEvent.KEYCODE_S, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S));
		assertEquals(backup.getAbsolutePath(), location.getText().toString());

		form.findViewById(R.id.BTN_EXPORT_INFORMATION).performClick();
		// The export ends with a success message that must be answered before the data file is
		// checked.
		AppTestRun.answer("All your information has been exported successfully");
		assertTrue(new File(backup, "perfect_shopping_list.dat").isFile());

		// Changed after the export, so only the import can bring back Litre.
		sql("UPDATE UNITS SET S_DES_UNIT = 'Gallon' WHERE N_ID_UNIT = 1");
		form.findViewById(R.id.BTN_IMPORT_INFORMATION).performClick();
		// The import first asks to confirm that existing data will be replaced, then reports
		// success.
		AppTestRun.answer("all previous data will be replaced");
		AppTestRun.answer("All your information has been imported successfully");
		assertEquals("Litre", value("SELECT S_DES_UNIT FROM UNITS WHERE N_ID_UNIT = 1"));
	}

	@Test
	public void aFolderWithoutADataFileIsNotImported() {
		FrmImportExport form = open();
		sql("INSERT INTO UNITS (S_ID_USER, S_ID_DEVICE, N_ID_UNIT, S_DES_UNIT) VALUES ('[PRIVATE]', 'DEV', 1, 'Litre')");

		form.findViewById(R.id.BTN_IMPORT_INFORMATION).performClick();
		// The default location holds no data file, so the import stops before touching the
		// database and the row count stays 1.
		assertTrue(AppTestRun.dialogMessage().contains("does not exist"));
		assertEquals("1", value("SELECT COUNT(*) FROM UNITS"));
	}
}
