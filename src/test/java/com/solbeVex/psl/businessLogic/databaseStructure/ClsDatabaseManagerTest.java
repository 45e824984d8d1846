/*
 * Checks ClsDatabaseManager against the app's SQLite file in two cases. In the first, a database
 * is created through the receptor, then reopened at version 9 with its seed rows and triggers. In
 * the second, a version 8 file is built by hand and upgraded when opened. The count helper reads
 * the first column of the first row as an int, both for counts and for a single stored value.
 */
package com.solbeVex.psl.businessLogic.databaseStructure;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.torsaNix.TestApp;

import com.solbeVex.psl.businessLogic.ReceptorRun;

/**
 * The local database: made from ObjDatabaseStructure_V9 on first use, opened again afterwards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ClsDatabaseManagerTest {

	/**
	 * The query must return at least one row, since the result of moveToFirst is not checked.
	 */
	private static int count(SQLiteDatabase db, String sql) {
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		int result = cursor.getInt(0);
		cursor.close();
		return result;
	}

	@Test
	public void firstUseCreatesTheSchemaAndTheNextOpensIt() {
		ReceptorRun run = new ReceptorRun();
		run.sql("INSERT INTO UNITS (S_ID_USER, S_ID_DEVICE, N_ID_UNIT, S_DES_UNIT) VALUES ('[PRIVATE]', 'DEV', 1, 'Kg')");
		// The receptor is disposed before a separate ClsDatabaseManager opens the same database.
		run.receptor.dispose();

		SQLiteDatabase db = new ClsDatabaseManager(RuntimeEnvironment.getApplication()).getReadableDatabase();
		assertEquals(9, db.getVersion());
		assertEquals(1, count(db, "SELECT COUNT(*) FROM UNITS"));
		// This row is the one PredefinedStores.objPrivatePredefinedStore describes: [PRIVATE],
		// [LOCAL], 0.
		assertEquals(1, count(db, "SELECT COUNT(*) FROM STORES WHERE S_ID_USER = '[PRIVATE]' AND S_ID_DEVICE = '[LOCAL]' AND N_ID_STORE = 0"));
		// This reads a stored value, not a count: the update-triggers flag is expected to be 1.
		assertEquals(1, count(db, "SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'B_EXECUTE_UPDATE_TRIGGERS'"));
		assertEquals(1, count(db, "SELECT COUNT(*) FROM sqlite_master WHERE name = 'TR_PRICES_DELETE'"));
		db.close();
	}

	@Test
	public void anUpgradeFromVersion8KeepsTheExternalAndRemoteUsers() {
		// The hand-built file has to sit at psl.db for the manager below to open and upgrade it.
		String path = RuntimeEnvironment.getApplication().getDatabasePath("psl.db").getPath();
		new File(path).getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		// The version 8 layout is built by hand: VARIABLES first, then the application tables
		// through the companion's createApplicationTables_V8.
		old.execSQL("CREATE TABLE VARIABLES (S_NAME TEXT NOT NULL PRIMARY KEY, V_VALUE)");
		ClsDatabaseManager.Companion.createApplicationTables_V8(old, "");
		old.execSQL("INSERT INTO EXTERNAL_USERS (S_ID_USER, S_ID_DEVICE, I_ID_EXTERNAL_USER, S_NAME, D_INSERT, D_TIMESTAMP)"
				+ " VALUES ('[PRIVATE]', 'DEV', 1, 'Ann', '2020-01-01T00:00:00.000', '2020-01-01T00:00:00.000')");
		old.execSQL("INSERT INTO REMOTE_USERS (S_ID_REMOTE_USER, S_NAME) VALUES ('bob', 'Bob')");
		// Version 8 on the file is what makes the next open upgrade it to 9 rather than create it
		// fresh.
		old.setVersion(8);
		old.close();

		SQLiteDatabase db = new ClsDatabaseManager(RuntimeEnvironment.getApplication()).getReadableDatabase();
		assertEquals(9, db.getVersion());
		// Rows of both user tables must survive the upgrade.
		assertEquals(1, count(db, "SELECT COUNT(*) FROM EXTERNAL_USERS WHERE S_NAME = 'Ann'"));
		assertEquals(1, count(db, "SELECT COUNT(*) FROM REMOTE_USERS WHERE S_NAME = 'Bob'"));
		db.close();
	}
}
