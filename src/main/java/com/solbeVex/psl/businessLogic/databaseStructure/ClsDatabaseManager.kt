/*
 * Opens the application's SQLite database through SQLiteOpenHelper. The helper calls onConfigure
 * on every open, onCreate when the file is missing, and onUpgrade when the stored version is below
 * DATABASE_VERSION. A new database gets the framework tables, the version 9 application tables
 * with their indexes and triggers, and starting rows in VARIABLES and STORES. The companion keeps
 * the version 8 column lists, which can build suffixed table copies and later drop the _OLD ones.
 * Every DDL step goes through executeSql so that a failure reports its source and statement, and
 * copyToExternalStorage checkpoints the log before copying the file.
 */
package com.solbeVex.psl.businessLogic.databaseStructure

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import app.android.AppHolder
import app.core.i18n.Translator
import app.error.AppException

import java.io.File

/**
 * Opens the local database. A new database is created with the layout of
 * ObjDatabaseStructure_V9; a version 8 database is converted by it on upgrade.
 */
class ClsDatabaseManager(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    private var addedImages: Boolean = false
    private var addedCloudSync: Boolean = false

    fun getBlnAddedImages(): Boolean {
        return addedImages
    }

    fun getBlnAddedCloudSync(): Boolean {
        return addedCloudSync
    }

    override fun onConfigure(db: SQLiteDatabase) {
        // The ON DELETE and ON UPDATE rules of the schema need the constraints on.
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        // VARIABLES is created here, so the VARIABLES inserts below must come after this call.
        createFrameworkTables(db)
        // An empty suffix leaves each application table under its plain name.
        ObjDatabaseStructure_V9.createApplicationTables(db, "")
        // The triggers exist before the STORES row below is inserted.
        ObjDatabaseStructure_V9.createIndexesAndTriggers(db)
        // The triggers read these variables; the sync dates stay NULL until the first sync.
        executeSql(db, "INSERT INTO VARIABLES VALUES ('B_LOG_DELETIONS', 1)", "ClsDatabaseManager.onCreate")
        executeSql(db, "INSERT INTO VARIABLES VALUES ('B_EXECUTE_UPDATE_TRIGGERS', 1)", "ClsDatabaseManager.onCreate")
        executeSql(db, "INSERT INTO VARIABLES VALUES ('S_CURRENT_ACCOUNT_ID', '')", "ClsDatabaseManager.onCreate")
        executeSql(db, "INSERT INTO VARIABLES VALUES ('D_LAST_PRIVATE_SYNC', NULL)", "ClsDatabaseManager.onCreate")
        executeSql(db, "INSERT INTO VARIABLES VALUES ('D_LAST_PUBLIC_SYNC', NULL)", "ClsDatabaseManager.onCreate")
        // The private predefined store: user '[PRIVATE]', device '[LOCAL]', id 0.
        db.execSQL("INSERT INTO STORES (S_ID_USER, S_ID_DEVICE, N_ID_STORE, S_DES_STORE) VALUES ('[PRIVATE]', '[LOCAL]', 0, ?)",
            arrayOf<Any>(Translator.translate("Private Predefined Store")))
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Every stored version below 9 goes through the same conversion; a database already at
        // version 9 runs nothing here.
        if (oldVersion < 9) {
            ObjDatabaseStructure_V9.convertFromPreviousVersion(db)
        }
    }

    /**
     * Tables of the framework: settings, database variables, id counters and the event log.
     */
    private fun createFrameworkTables(db: SQLiteDatabase) {
        // This label goes into each AppException so that a failed CREATE names this step.
        val strSource = "ClsDatabaseManager.createFrameworkTables"
        executeSql(db, "CREATE TABLE Preferences (S_Cod_Preference TEXT NOT NULL, S_Category_1 TEXT NOT NULL, S_Category_2 TEXT NOT NULL, S_Category_3 TEXT NOT NULL" +
            ", S_VALUE TEXT, F_VALUE REAL, D_VALUE TEXT)", strSource)
        executeSql(db, "CREATE TABLE User_Preferences (S_Cod_User_Preference TEXT NOT NULL, S_Cod_User TEXT, S_Category_1 TEXT NOT NULL, S_Category_2 TEXT NOT NULL" +
            ", S_Category_3 TEXT NOT NULL, S_VALUE TEXT, F_VALUE REAL, D_VALUE TEXT)", strSource)
        // V_VALUE has no declared type, so SQLite keeps each value as inserted: the integer flags,
        // the account id text and the NULL dates sit side by side.
        executeSql(db, "CREATE TABLE VARIABLES (S_NAME TEXT NOT NULL PRIMARY KEY, V_VALUE)", strSource)
        // There is one counter row for each pair of table name and B_PRIVATE value, and a second
        // insert of the same pair fails on the primary key.
        executeSql(db, "CREATE TABLE LAST_USED_IDS (S_TABLE_NAME TEXT NOT NULL, B_PRIVATE INTEGER NOT NULL, I_LAST_USED_ID INTEGER NOT NULL" +
            ", PRIMARY KEY (S_TABLE_NAME, B_PRIVATE))", strSource)
        // AUTOINCREMENT stops SQLite from handing out the id of a deleted event again;
        // EVENT_VALUES and EVENT_METRICS refer to events by this id.
        executeSql(db, "CREATE TABLE EVENTS (N_ID_EVENT INTEGER PRIMARY KEY AUTOINCREMENT, S_DES_EVENT TEXT, S_TYPE TEXT, S_ID_DEVICE TEXT, D_TIMESTAMP TEXT)", strSource)
        // Each value row is keyed by its event and a number within that event.
        executeSql(db, "CREATE TABLE EVENT_VALUES (N_ID_EVENT INTEGER NOT NULL, N_ID_EVENT_VALUE INTEGER NOT NULL, S_VALUE_NAME TEXT, S_VALUE TEXT" +
            ", PRIMARY KEY (N_ID_EVENT, N_ID_EVENT_VALUE))", strSource)
        executeSql(db, "CREATE TABLE EVENT_METRICS (N_ID_EVENT INTEGER NOT NULL, N_ID_EVENT_METRICS INTEGER NOT NULL, S_METRIC_NAME TEXT, F_VALUE REAL" +
            ", PRIMARY KEY (N_ID_EVENT, N_ID_EVENT_METRICS))", strSource)
    }

    companion object {
        private const val DATABASE_NAME = "psl.db"
        /**
         * Raising this makes SQLiteOpenHelper pass the stored number to onUpgrade as oldVersion on
         * the next open.
         */
        private const val DATABASE_VERSION = 9

        /**
         * Columns of the application tables in version 8, as ObjDatabaseStructure_V9 copies them.
         */
        private val V8_TABLES = linkedMapOf(
            "CATEGORIES" to "S_ID_USER TEXT NOT NULL, S_ID_DEVICE TEXT NOT NULL, N_ID_CATEGORY INTEGER NOT NULL, S_DES_CATEGORY TEXT NOT NULL, S_IMAGE TEXT",
            "DELETED_CATEGORIES" to "S_ID_USER TEXT NOT NULL, S_ID_DEVICE TEXT NOT NULL, N_ID_CATEGORY INTEGER NOT NULL",
            "UNITS" to "S_ID_USER TEXT NOT NULL, S_ID_DEVICE TEXT NOT NULL, N_ID_UNIT INTEGER NOT NULL, S_DES_UNIT TEXT NOT NULL",
            "DELETED_UNITS" to "S_ID_USER TEXT NOT NULL, S_ID_DEVICE TEXT NOT NULL, N_ID_UNIT INTEGER NOT NULL",
            "STORES" to "S_ID_USER TEXT NOT NULL, S_ID_DEVICE TEXT NOT NULL, N_ID_STORE INTEGER NOT NULL, S_DES_STORE TEXT NOT NULL, F_DISCOUNT REAL, S_IMAGE TEXT",
            "DELETED_STORES" to "S_ID_USER TEXT NOT NULL, S_ID_DEVICE TEXT NOT NULL, N_ID_STORE INTEGER NOT NULL",
            "ITEMS" to "S_ID_USER TEXT NOT NULL, S_ID_DEVICE TEXT NOT NULL, N_ID_ITEM INTEGER NOT NULL, S_DES_ITEM TEXT NOT NULL, S_ID_USER_UNITS TEXT" +
                ", S_ID_DEVICE_UNITS TEXT, N_ID_UNIT INTEGER, S_ID_USER_CATEGORIES TEXT, S_ID_DEVICE_CATEGORIES TEXT, N_ID_CATEGORY INTEGER" +
                ", F_TARGET_STOCK REAL, F_CURRENT_STOCK REAL, F_QUANTITY REAL, S_NOTES TEXT, S_IMAGE TEXT",
            "DELETED_ITEMS" to "S_ID_USER TEXT NOT NULL, S_ID_DEVICE TEXT NOT NULL, N_ID_ITEM INTEGER NOT NULL",
            "EXTERNAL_USERS" to "S_ID_USER TEXT NOT NULL, S_ID_DEVICE TEXT NOT NULL, I_ID_EXTERNAL_USER INTEGER NOT NULL, S_NAME TEXT NOT NULL",
            "DELETED_EXTERNAL_USERS" to "S_ID_USER TEXT NOT NULL, S_ID_DEVICE TEXT NOT NULL, I_ID_EXTERNAL_USER INTEGER NOT NULL",
            "REMOTE_USERS" to "S_ID_REMOTE_USER TEXT NOT NULL PRIMARY KEY, S_NAME TEXT NOT NULL",
            "STORES_ITEMS" to "S_ID_USER_STORES TEXT NOT NULL, S_ID_DEVICE_STORES TEXT NOT NULL, N_ID_STORE INTEGER NOT NULL, S_ID_USER_ITEMS TEXT NOT NULL" +
                ", S_ID_DEVICE_ITEMS TEXT NOT NULL, N_ID_ITEM INTEGER NOT NULL, N_STATE INTEGER NOT NULL, B_ACTIVE INTEGER NOT NULL DEFAULT 1" +
                ", S_ID_REMOTE_USER TEXT, S_ID_USER_EXTERNAL_USERS TEXT, S_ID_DEVICE_EXTERNAL_USERS TEXT, I_ID_EXTERNAL_USER INTEGER",
            "DELETED_STORES_ITEMS" to "S_ID_USER_STORES TEXT NOT NULL, S_ID_DEVICE_STORES TEXT NOT NULL, N_ID_STORE INTEGER NOT NULL" +
                ", S_ID_USER_ITEMS TEXT NOT NULL, S_ID_DEVICE_ITEMS TEXT NOT NULL, N_ID_ITEM INTEGER NOT NULL",
            "PRICES" to "S_ID_USER TEXT NOT NULL, S_ID_DEVICE TEXT NOT NULL, N_ID_PRICE INTEGER NOT NULL, F_PRICE REAL NOT NULL, F_AMOUNT REAL" +
                ", F_UNIT_PRICE REAL NOT NULL, S_DES_PRICE TEXT, D_LAST_UPDATE TEXT NOT NULL, S_ID_USER_STORES TEXT NOT NULL, S_ID_DEVICE_STORES TEXT NOT NULL" +
                ", N_ID_STORE INTEGER NOT NULL, S_ID_USER_ITEMS TEXT NOT NULL, S_ID_DEVICE_ITEMS TEXT NOT NULL, N_ID_ITEM INTEGER NOT NULL, B_SELECTED INTEGER NOT NULL",
            "DELETED_PRICES" to "S_ID_USER TEXT NOT NULL, S_ID_DEVICE TEXT NOT NULL, N_ID_PRICE INTEGER NOT NULL"
        )

        /** Path of the last copy made by copyToExternalStorage. */
        var strDatabaseCopyPath: String = ""
            /**
             * Only copyToExternalStorage writes it, so it stays empty until a copy succeeds.
             */
            private set

        /**
         * Runs one DDL or raw statement; a failure names the step that ran it.
         */
        fun executeSql(database: SQLiteDatabase, strSql: String, strSource: String) {
            try {
                database.execSQL(strSql)
            } catch (objError: Exception) {
                // The original exception is kept as the cause, and the message adds which step ran
                // which statement.
                throw AppException("Error executing a database structure statement.\nSource: $strSource\nStatement:\n$strSql", objError)
            }
        }

        /** Drops the _OLD tables that a conversion leaves behind. */
        fun deleteOldTables(database: SQLiteDatabase) {
            // For each version 8 name, such as "UNITS", this runs "DROP TABLE IF EXISTS
            // UNITS_OLD"; a missing table causes no error, so repeating the call is harmless.
            for (strTable in V8_TABLES.keys) {
                executeSql(database, "DROP TABLE IF EXISTS ${strTable}_OLD", "ClsDatabaseManager.deleteOldTables")
            }
        }

        /**
         * Creates the application tables of version 8, each with the suffix appended to its name.
         * Deleted-row tables and the others carry the same bookkeeping columns as in version 9.
         */
        fun createApplicationTables_V8(database: SQLiteDatabase, pStrTableNameSuffix: String) {
            // linkedMapOf keeps insertion order, so the tables are created in the order they are
            // listed.
            for ((strTable, strColumns) in V8_TABLES) {
                var strBookkeeping = ", D_TIMESTAMP TEXT NOT NULL, S_ID_USER_UPDATE TEXT"
                // There are three bookkeeping cases: DELETED_ tables get only a timestamp and the
                // updating user, REMOTE_USERS gets no extra columns, and every other table also
                // gets D_INSERT and B_UPDATED_FROM_SERVER, defaulting to 0.
                if (!strTable.startsWith("DELETED_") && strTable != "REMOTE_USERS") {
                    strBookkeeping = ", D_INSERT TEXT NOT NULL, D_TIMESTAMP TEXT NOT NULL, S_ID_USER_UPDATE TEXT, B_UPDATED_FROM_SERVER INTEGER NOT NULL DEFAULT 0"
                } else if (strTable == "REMOTE_USERS") {
                    strBookkeeping = ""
                }
                // For example, "DELETED_UNITS" with suffix "_OLD" gives "CREATE TABLE
                // DELETED_UNITS_OLD (S_ID_USER TEXT NOT NULL, S_ID_DEVICE TEXT NOT NULL, N_ID_UNIT
                // INTEGER NOT NULL, D_TIMESTAMP TEXT NOT NULL, S_ID_USER_UPDATE TEXT)".
                executeSql(database, "CREATE TABLE $strTable$pStrTableNameSuffix ($strColumns$strBookkeeping)", "ClsDatabaseManager.createApplicationTables_V8")
            }
        }

        /**
         * Copies the database file to the application's external files folder,
         * after the committed changes in the write-ahead log are written into it.
         */
        fun copyToExternalStorage() {
            val context: Context = AppHolder.getApplication()
            // This is a separate helper on the application context; opening it runs onCreate or
            // onUpgrade first if the file needs them.
            val objHelper = ClsDatabaseManager(context)
            try {
                // A FULL checkpoint moves the committed log pages into the main file, so copying
                // that file alone carries them. Moving to the first row makes the statement run,
                // and use closes the cursor.
                objHelper.writableDatabase.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() }
            } finally {
                // Closing in finally releases the connection even when the checkpoint throws, and
                // it happens before the file is read.
                objHelper.close()
            }
            val objCopy = File(context.getExternalFilesDir(null), DATABASE_NAME)
            // With overwrite set to true, a previous copy of the same name is replaced.
            context.getDatabasePath(DATABASE_NAME).copyTo(objCopy, true)
            // The path is set only after the copy finishes, so a failed copy leaves the earlier
            // path in place.
            strDatabaseCopyPath = objCopy.absolutePath
        }
    }
}
