package com.solbeVex.psl.businessLogic.databaseStructure;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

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
		run.receptor.dispose();

		SQLiteDatabase db = new ClsDatabaseManager(RuntimeEnvironment.getApplication()).getReadableDatabase();
		assertEquals(9, db.getVersion());
		assertEquals(1, count(db, "SELECT COUNT(*) FROM UNITS"));
		assertEquals(1, count(db, "SELECT COUNT(*) FROM STORES WHERE S_ID_USER = '[PRIVATE]' AND S_ID_DEVICE = '[LOCAL]' AND N_ID_STORE = 0"));
		assertEquals(1, count(db, "SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'B_EXECUTE_UPDATE_TRIGGERS'"));
		assertEquals(1, count(db, "SELECT COUNT(*) FROM sqlite_master WHERE name = 'TR_PRICES_DELETE'"));
		db.close();
	}
}
