/*
 * Upgrades an SQLite database to a new structure by rebuilding fifteen tables in place. The
 * current tables are renamed with an _OLD suffix, new empty tables are created under the base
 * names, and rows are copied across with explicit column lists. convertFromPreviousVersion drives
 * the whole sequence, and its order matters because each step expects the tables the previous step
 * left behind. The indexes and triggers added last read flags, the current account and two sync
 * dates from VARIABLES each time they fire, and arrangeVariables puts those sync dates in place.
 */
package com.solbeVex.psl.businessLogic.databaseStructure

import android.database.sqlite.SQLiteDatabase

/**
 * Holds no fields: every method works only on the SQLiteDatabase passed in, and every statement
 * goes through ClsDatabaseManager.executeSql with a label naming the calling method, so a failing
 * statement can be traced to its step.
 */
object ObjDatabaseStructure_V9 {

    /**
     * Splits the single D_LAST_SYNC row of VARIABLES into D_LAST_PRIVATE_SYNC and
     * D_LAST_PUBLIC_SYNC, both starting with the old value. The INSERTs give no column list, so
     * they depend on VARIABLES having exactly two columns, name first and value second; with any
     * other column count SQLite rejects the statement. The delete triggers created later compare
     * each deleted row's insert time against one of these two rows.
     */
    private fun arrangeVariables(database: SQLiteDatabase) {
        // prepare the Variables table keeping the same last sync date for private and public accounts, but renaming the variable
        ClsDatabaseManager.executeSql(database, "INSERT INTO VARIABLES VALUES ('D_LAST_PRIVATE_SYNC', (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'D_LAST_SYNC'))", "ClsDatabaseStructure_V9.arrangeVariables")
        // The scalar subquery runs once per statement. If no D_LAST_SYNC row exists it yields
        // NULL, and the new row stores NULL; if several exist, SQLite takes the first row it
        // finds. A NULL sync date later turns every delete-trigger comparison for that side into
        // NULL, so no deletions get logged for it.
        ClsDatabaseManager.executeSql(database, "INSERT INTO VARIABLES VALUES ('D_LAST_PUBLIC_SYNC', (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'D_LAST_SYNC'))", "ClsDatabaseStructure_V9.arrangeVariables")
        // Must come after both inserts, because each insert reads D_LAST_SYNC; run first, it would
        // leave both new rows holding NULL.
        ClsDatabaseManager.executeSql(database, "DELETE FROM VARIABLES WHERE S_NAME = 'D_LAST_SYNC'", "ClsDatabaseStructure_V9.arrangeVariables")
    }

    /**
     * Moves every table that the new structure rebuilds out of the way under an _OLD name, keeping
     * its rows so that copyFromPreviousVersion can read them. SQLite's ALTER TABLE ... RENAME TO
     * fails if the target name is already taken. Indexes and triggers defined on a table stay
     * attached to it under its new name, so the base names are left entirely free for
     * createApplicationTables.
     */
    private fun renameTablesAsOld(database: SQLiteDatabase) {

        // move the tables that will be affected to old tables
        ClsDatabaseManager.executeSql(database, "ALTER TABLE UNITS RENAME TO UNITS_OLD;", "ClsDatabaseStructure_V9.renameTablesAsOld")
        // Each deleted-row table moves together with its main table, so every pair is rebuilt and
        // refilled together.
        ClsDatabaseManager.executeSql(database, "ALTER TABLE DELETED_UNITS RENAME TO DELETED_UNITS_OLD;", "ClsDatabaseStructure_V9.renameTablesAsOld")
        ClsDatabaseManager.executeSql(database, "ALTER TABLE CATEGORIES RENAME TO CATEGORIES_OLD;", "ClsDatabaseStructure_V9.renameTablesAsOld")
        ClsDatabaseManager.executeSql(database, "ALTER TABLE DELETED_CATEGORIES RENAME TO DELETED_CATEGORIES_OLD;", "ClsDatabaseStructure_V9.renameTablesAsOld")
        ClsDatabaseManager.executeSql(database, "ALTER TABLE EXTERNAL_USERS RENAME TO EXTERNAL_USERS_OLD;", "ClsDatabaseStructure_V9.renameTablesAsOld")
        ClsDatabaseManager.executeSql(database, "ALTER TABLE DELETED_EXTERNAL_USERS RENAME TO DELETED_EXTERNAL_USERS_OLD;", "ClsDatabaseStructure_V9.renameTablesAsOld")
        // REMOTE_USERS has no deleted-row partner and is renamed on its own.
        ClsDatabaseManager.executeSql(database, "ALTER TABLE REMOTE_USERS RENAME TO REMOTE_USERS_OLD;", "ClsDatabaseStructure_V9.renameTablesAsOld")
        ClsDatabaseManager.executeSql(database, "ALTER TABLE STORES RENAME TO STORES_OLD;", "ClsDatabaseStructure_V9.renameTablesAsOld")
        ClsDatabaseManager.executeSql(database, "ALTER TABLE DELETED_STORES RENAME TO DELETED_STORES_OLD;", "ClsDatabaseStructure_V9.renameTablesAsOld")
        ClsDatabaseManager.executeSql(database, "ALTER TABLE ITEMS RENAME TO ITEMS_OLD;", "ClsDatabaseStructure_V9.renameTablesAsOld")
        ClsDatabaseManager.executeSql(database, "ALTER TABLE DELETED_ITEMS RENAME TO DELETED_ITEMS_OLD;", "ClsDatabaseStructure_V9.renameTablesAsOld")
        ClsDatabaseManager.executeSql(database, "ALTER TABLE STORES_ITEMS RENAME TO STORES_ITEMS_OLD;", "ClsDatabaseStructure_V9.renameTablesAsOld")
        ClsDatabaseManager.executeSql(database, "ALTER TABLE DELETED_STORES_ITEMS RENAME TO DELETED_STORES_ITEMS_OLD;", "ClsDatabaseStructure_V9.renameTablesAsOld")
        ClsDatabaseManager.executeSql(database, "ALTER TABLE PRICES RENAME TO PRICES_OLD;", "ClsDatabaseStructure_V9.renameTablesAsOld")
        ClsDatabaseManager.executeSql(database, "ALTER TABLE DELETED_PRICES RENAME TO DELETED_PRICES_OLD;", "ClsDatabaseStructure_V9.renameTablesAsOld")
    }

    /**
     * Runs the upgrade in a fixed order: ClsDatabaseManager.deleteOldTables, rename, create the
     * new tables, copy the rows, move the sync variables, deleteOldTables again,
     * createApplicationTables_V8 with the _OLD suffix, and finally add indexes and triggers. No
     * transaction is opened here, so whether a failure midway leaves a half-converted database
     * depends on how the caller invokes this method.
     */
    fun convertFromPreviousVersion(pDbfDatabase: SQLiteDatabase) {

        // Runs before the renames; a table already holding any of the _OLD names would make the
        // matching ALTER TABLE below fail.
        ClsDatabaseManager.deleteOldTables(pDbfDatabase)
        // After this call the base names are unused, which the plain CREATE TABLE statements that
        // follow require.
        renameTablesAsOld(pDbfDatabase)
        // The new empty tables must exist before copyFromPreviousVersion inserts into them.
        createApplicationTables(pDbfDatabase, "")
        // Reads from the _OLD tables and writes to the new ones; both sets exist together only
        // between the rename above and the cleanup below.
        copyFromPreviousVersion(pDbfDatabase)
        // Independent of the table copy, but it runs before the triggers are created, so
        // D_LAST_PRIVATE_SYNC and D_LAST_PUBLIC_SYNC already exist by the time any delete trigger
        // can fire.
        arrangeVariables(pDbfDatabase)
        // Second call, made after every _OLD table has been read by the copy step.
        ClsDatabaseManager.deleteOldTables(pDbfDatabase)
        // Receives the same kind of suffix that createApplicationTables in this object appends to
        // each table and REFERENCES name. It runs before the indexes and triggers are added, and
        // those are created on the base-named tables only.
        ClsDatabaseManager.createApplicationTables_V8(pDbfDatabase, "_OLD")

        // create indexes and triggers
        this.createIndexesAndTriggers(pDbfDatabase)
    }

    /**
     * Copies every row of each _OLD table into its new counterpart with INSERT ... SELECT, naming
     * both column lists so the copy does not depend on column order. Tables are filled parents
     * first: units, categories, stores, items, external and remote users, then store items, then
     * prices. When SQLite enforces foreign keys, each reference therefore finds its parent row
     * already copied. A NULL copied into a NOT NULL column fails even if the column has a DEFAULT,
     * because a default applies only when the column is left out of the insert.
     */
    fun copyFromPreviousVersion(pDbfDatabase: SQLiteDatabase) {

        // -- UNITS
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "INSERT INTO UNITS (\n" +
                "    S_ID_USER,\n" +
                "    S_ID_DEVICE,\n" +
                "    N_ID_UNIT,\n" +
                "    S_DES_UNIT,\n" +
                "    D_INSERT,\n" +
                "    D_TIMESTAMP,\n" +
                "    S_ID_USER_UPDATE,\n" +
                "    B_UPDATED_FROM_SERVER\n" +
                ")\n" +
                "SELECT \n" +
                "    S_ID_USER,\n" +
                "    S_ID_DEVICE,\n" +
                "    N_ID_UNIT,\n" +
                "    S_DES_UNIT,\n" +
                "    D_INSERT,\n" +
                "    D_TIMESTAMP,\n" +
                "    S_ID_USER_UPDATE,\n" +
                "    B_UPDATED_FROM_SERVER\n" +
                "FROM UNITS_OLD;"
            , "ClsDatabaseStructure_V9.copyFromPreviousVersion")
        // Deleted-row tables carry only the key, the deletion time in D_TIMESTAMP and the account
        // in S_ID_USER_UPDATE. The times are copied unchanged, so entries logged before the
        // upgrade keep their original deletion times.
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "INSERT INTO DELETED_UNITS (\n" +
                "    S_ID_USER,\n" +
                "    S_ID_DEVICE,\n" +
                "    N_ID_UNIT,\n" +
                "    D_TIMESTAMP,\n" +
                "    S_ID_USER_UPDATE\n" +
                ")\n" +
                "SELECT\n" +
                "    S_ID_USER,\n" +
                "        S_ID_DEVICE,\n" +
                "        N_ID_UNIT,\n" +
                "        D_TIMESTAMP,\n" +
                "        S_ID_USER_UPDATE\n" +
                "FROM DELETED_UNITS_OLD;"
            , "ClsDatabaseStructure_V9.copyFromPreviousVersion")

        // -- CATEGORIES
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "INSERT INTO CATEGORIES (\n" +
                "    S_ID_USER,\n" +
                "    S_ID_DEVICE,\n" +
                "    N_ID_CATEGORY,\n" +
                "    S_DES_CATEGORY,\n" +
                "    S_IMAGE,\n" +
                "    D_INSERT,\n" +
                "    D_TIMESTAMP,\n" +
                "    S_ID_USER_UPDATE,\n" +
                "    B_UPDATED_FROM_SERVER\n" +
                ")\n" +
                "SELECT\n" +
                "    S_ID_USER,\n" +
                "    S_ID_DEVICE,\n" +
                "    N_ID_CATEGORY,\n" +
                "    S_DES_CATEGORY,\n" +
                "    S_IMAGE,\n" +
                "    D_INSERT,\n" +
                "    D_TIMESTAMP,\n" +
                "    S_ID_USER_UPDATE,\n" +
                "    B_UPDATED_FROM_SERVER\n" +
                "FROM CATEGORIES_OLD;"
            , "ClsDatabaseStructure_V9.copyFromPreviousVersion")
        // Deleted-row tables declare no foreign keys, so this copy does not depend on CATEGORIES
        // and a logged key may name a category that no longer exists. The new primary key
        // (N_ID_CATEGORY, S_ID_USER, S_ID_DEVICE) rejects a second entry with the same key, and
        // that would fail the whole statement.
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "INSERT INTO DELETED_CATEGORIES (\n" +
                "    S_ID_USER,\n" +
                "    S_ID_DEVICE,\n" +
                "    N_ID_CATEGORY,\n" +
                "    D_TIMESTAMP,\n" +
                "    S_ID_USER_UPDATE\n" +
                ")\n" +
                "SELECT\n" +
                "    S_ID_USER,\n" +
                "        S_ID_DEVICE,\n" +
                "        N_ID_CATEGORY,\n" +
                "        D_TIMESTAMP,\n" +
                "        S_ID_USER_UPDATE\n" +
                "FROM DELETED_CATEGORIES_OLD;"
            , "ClsDatabaseStructure_V9.copyFromPreviousVersion")

        // -- STORES
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "INSERT INTO STORES (\n" +
                "    S_ID_USER,\n" +
                "    S_ID_DEVICE,\n" +
                "    N_ID_STORE,\n" +
                "    S_DES_STORE,\n" +
                "    F_DISCOUNT,\n" +
                "    S_IMAGE,\n" +
                "    D_INSERT,\n" +
                "    D_TIMESTAMP,\n" +
                "    S_ID_USER_UPDATE,\n" +
                "    B_UPDATED_FROM_SERVER\n" +
                ")\n" +
                "SELECT\n" +
                "    S_ID_USER,\n" +
                "    S_ID_DEVICE,\n" +
                "    N_ID_STORE,\n" +
                "    S_DES_STORE,\n" +
                "    F_DISCOUNT,\n" +
                "    S_IMAGE,\n" +
                "    D_INSERT,\n" +
                "    D_TIMESTAMP,\n" +
                "    S_ID_USER_UPDATE,\n" +
                "    B_UPDATED_FROM_SERVER\n" +
                "FROM STORES_OLD;"
            , "ClsDatabaseStructure_V9.copyFromPreviousVersion")
        // D_TIMESTAMP is NOT NULL without a default in every new deleted-row table, so an _OLD row
        // with a NULL time makes its copy statement fail instead of taking the current time.
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "INSERT INTO DELETED_STORES (\n" +
                "    S_ID_USER,\n" +
                "    S_ID_DEVICE,\n" +
                "    N_ID_STORE,\n" +
                "    D_TIMESTAMP,\n" +
                "    S_ID_USER_UPDATE\n" +
                ")\n" +
                "SELECT\n" +
                "    S_ID_USER,\n" +
                "    S_ID_DEVICE,\n" +
                "    N_ID_STORE,\n" +
                "    D_TIMESTAMP,\n" +
                "    S_ID_USER_UPDATE\n" +
                "FROM DELETED_STORES_OLD;"
            , "ClsDatabaseStructure_V9.copyFromPreviousVersion")

        // -- ITEMS
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "INSERT INTO ITEMS (\n" +
                "    S_ID_USER,\n" +
                "    S_ID_DEVICE,\n" +
                "    N_ID_ITEM,\n" +
                "    S_DES_ITEM,\n" +
                "    S_ID_USER_UNITS,\n" +
                "    S_ID_DEVICE_UNITS,\n" +
                "    N_ID_UNIT,\n" +
                "    S_ID_USER_CATEGORIES,\n" +
                "    S_ID_DEVICE_CATEGORIES,\n" +
                "    N_ID_CATEGORY,\n" +
                "    F_TARGET_STOCK,\n" +
                "    F_CURRENT_STOCK,\n" +
                "    F_QUANTITY,\n" +
                "    S_NOTES,\n" +
                "    S_IMAGE,\n" +
                "    D_INSERT,\n" +
                "    D_TIMESTAMP,\n" +
                "    S_ID_USER_UPDATE,\n" +
                "    B_UPDATED_FROM_SERVER\n" +
                ")\n" +
                "SELECT\n" +
                "    S_ID_USER,\n" +
                "    S_ID_DEVICE,\n" +
                "    N_ID_ITEM,\n" +
                "    S_DES_ITEM,\n" +
                "    S_ID_USER_UNITS,\n" +
                "    S_ID_DEVICE_UNITS,\n" +
                "    N_ID_UNIT,\n" +
                "    S_ID_USER_CATEGORIES,\n" +
                "    S_ID_DEVICE_CATEGORIES,\n" +
                "    N_ID_CATEGORY,\n" +
                "    F_TARGET_STOCK,\n" +
                "    F_CURRENT_STOCK,\n" +
                "    F_QUANTITY,\n" +
                "    S_NOTES,\n" +
                "    S_IMAGE,\n" +
                "    D_INSERT,\n" +
                "    D_TIMESTAMP,\n" +
                "    S_ID_USER_UPDATE,\n" +
                "    B_UPDATED_FROM_SERVER\n" +
                "FROM ITEMS_OLD;"
            , "ClsDatabaseStructure_V9.copyFromPreviousVersion")
        // ITEMS, copied just above, references UNITS and CATEGORIES through nullable three-part
        // keys. Under SQLite's foreign-key rules, a reference with any NULL column is not checked;
        // one with all three set needs the matching parent row copied earlier.
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "INSERT INTO DELETED_ITEMS (\n" +
                "    S_ID_USER,\n" +
                "    S_ID_DEVICE,\n" +
                "    N_ID_ITEM,\n" +
                "    D_TIMESTAMP,\n" +
                "    S_ID_USER_UPDATE\n" +
                ")\n" +
                "SELECT\n" +
                "    S_ID_USER,\n" +
                "    S_ID_DEVICE,\n" +
                "    N_ID_ITEM,\n" +
                "    D_TIMESTAMP,\n" +
                "    S_ID_USER_UPDATE\n" +
                "FROM DELETED_ITEMS_OLD;"
            , "ClsDatabaseStructure_V9.copyFromPreviousVersion")

        // -- EXTERNAL_USERS
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "INSERT INTO EXTERNAL_USERS (\n" +
                "    S_ID_USER,\n" +
                "    S_ID_DEVICE,\n" +
                "    I_ID_EXTERNAL_USER,\n" +
                "    S_NAME,\n" +
                "    D_INSERT,\n" +
                "    D_TIMESTAMP,\n" +
                "    S_ID_USER_UPDATE,\n" +
                "    B_UPDATED_FROM_SERVER\n" +
                ")\n" +
                "SELECT\n" +
                "    S_ID_USER,\n" +
                "    S_ID_DEVICE,\n" +
                "    I_ID_EXTERNAL_USER,\n" +
                "    S_NAME,\n" +
                "    D_INSERT,\n" +
                "    D_TIMESTAMP,\n" +
                "    S_ID_USER_UPDATE,\n" +
                "    B_UPDATED_FROM_SERVER\n" +
                "FROM EXTERNAL_USERS_OLD;"
            , "ClsDatabaseStructure_V9.copyFromPreviousVersion")
        // REMOTE_USERS, copied next, holds only an ID and a name. It has no timestamps, no update
        // stamp and no deleted-row table, so none of the sync columns apply to it.
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "INSERT INTO DELETED_EXTERNAL_USERS (\n" +
                "    S_ID_USER,\n" +
                "    S_ID_DEVICE,\n" +
                "    I_ID_EXTERNAL_USER,\n" +
                "    D_TIMESTAMP,\n" +
                "    S_ID_USER_UPDATE\n" +
                ")\n" +
                "SELECT\n" +
                "    S_ID_USER,\n" +
                "    S_ID_DEVICE,\n" +
                "    I_ID_EXTERNAL_USER,\n" +
                "    D_TIMESTAMP,\n" +
                "    S_ID_USER_UPDATE\n" +
                "FROM DELETED_EXTERNAL_USERS_OLD;"
            , "ClsDatabaseStructure_V9.copyFromPreviousVersion")

        // -- REMOTE_USERS
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "INSERT INTO REMOTE_USERS (\n" +
                "    S_ID_REMOTE_USER,\n" +
                "    S_NAME\n" +
                ")\n" +
                "SELECT\n" +
                "    S_ID_REMOTE_USER,\n" +
                "    S_NAME\n" +
                "FROM REMOTE_USERS_OLD;"
            , "ClsDatabaseStructure_V9.copyFromPreviousVersion")

        // -- STORES_ITEMS
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "INSERT INTO STORES_ITEMS (\n" +
                "    S_ID_USER_STORES,\n" +
                "    S_ID_DEVICE_STORES,\n" +
                "    N_ID_STORE,\n" +
                "    S_ID_USER_ITEMS,\n" +
                "    S_ID_DEVICE_ITEMS,\n" +
                "    N_ID_ITEM,\n" +
                "    N_STATE,\n" +
                "    B_ACTIVE,\n" +
                "    S_ID_REMOTE_USER,\n" +
                "    S_ID_USER_EXTERNAL_USERS,\n" +
                "    S_ID_DEVICE_EXTERNAL_USERS,\n" +
                "    I_ID_EXTERNAL_USER,\n" +
                "    D_INSERT,\n" +
                "    D_TIMESTAMP,\n" +
                "    S_ID_USER_UPDATE,\n" +
                "    B_UPDATED_FROM_SERVER\n" +
                ")\n" +
                "SELECT\n" +
                "    S_ID_USER_STORES,\n" +
                "    S_ID_DEVICE_STORES,\n" +
                "    N_ID_STORE,\n" +
                "    S_ID_USER_ITEMS,\n" +
                "    S_ID_DEVICE_ITEMS,\n" +
                "    N_ID_ITEM,\n" +
                "    N_STATE,\n" +
                "    B_ACTIVE,\n" +
                "    S_ID_REMOTE_USER,\n" +
                "    S_ID_USER_EXTERNAL_USERS,\n" +
                "    S_ID_DEVICE_EXTERNAL_USERS,\n" +
                "    I_ID_EXTERNAL_USER,\n" +
                "    D_INSERT,\n" +
                "    D_TIMESTAMP,\n" +
                "    S_ID_USER_UPDATE,\n" +
                "    B_UPDATED_FROM_SERVER\n" +
                "FROM STORES_ITEMS_OLD;"
            , "ClsDatabaseStructure_V9.copyFromPreviousVersion")
        // STORES_ITEMS is copied only after STORES, ITEMS, EXTERNAL_USERS and REMOTE_USERS, the
        // four tables its foreign keys name. Its deleted-row table keeps the full six-column key,
        // because a store-item row is identified by the store's three key parts plus the item's
        // three.
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "INSERT INTO DELETED_STORES_ITEMS (\n" +
                "    S_ID_USER_STORES,\n" +
                "    S_ID_DEVICE_STORES,\n" +
                "    N_ID_STORE,\n" +
                "    S_ID_USER_ITEMS,\n" +
                "    S_ID_DEVICE_ITEMS,\n" +
                "    N_ID_ITEM,\n" +
                "    D_TIMESTAMP,\n" +
                "    S_ID_USER_UPDATE\n" +
                ")\n" +
                "SELECT\n" +
                "    S_ID_USER_STORES,\n" +
                "    S_ID_DEVICE_STORES,\n" +
                "    N_ID_STORE,\n" +
                "    S_ID_USER_ITEMS,\n" +
                "    S_ID_DEVICE_ITEMS,\n" +
                "    N_ID_ITEM,\n" +
                "    D_TIMESTAMP,\n" +
                "    S_ID_USER_UPDATE\n" +
                "FROM DELETED_STORES_ITEMS_OLD;"
            , "ClsDatabaseStructure_V9.copyFromPreviousVersion")

        // -- PRICES
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "INSERT INTO PRICES (\n" +
                "    S_ID_USER,\n" +
                "    S_ID_DEVICE,\n" +
                "    N_ID_PRICE,\n" +
                "    F_PRICE,\n" +
                "    F_AMOUNT,\n" +
                "    F_UNIT_PRICE,\n" +
                "    S_DES_PRICE,\n" +
                "    D_LAST_UPDATE,\n" +
                "    S_ID_USER_STORES,\n" +
                "    S_ID_DEVICE_STORES,\n" +
                "    N_ID_STORE,\n" +
                "    S_ID_USER_ITEMS,\n" +
                "    S_ID_DEVICE_ITEMS,\n" +
                "    N_ID_ITEM,\n" +
                "    B_SELECTED,\n" +
                "    D_INSERT,\n" +
                "    D_TIMESTAMP,\n" +
                "    S_ID_USER_UPDATE,\n" +
                "    B_UPDATED_FROM_SERVER\n" +
                ")\n" +
                "SELECT\n" +
                "    S_ID_USER,\n" +
                "    S_ID_DEVICE,\n" +
                "    N_ID_PRICE,\n" +
                "    F_PRICE,\n" +
                "    F_AMOUNT,\n" +
                "    F_UNIT_PRICE,\n" +
                "    S_DES_PRICE,\n" +
                "    D_LAST_UPDATE,\n" +
                "    S_ID_USER_STORES,\n" +
                "    S_ID_DEVICE_STORES,\n" +
                "    N_ID_STORE,\n" +
                "    S_ID_USER_ITEMS,\n" +
                "    S_ID_DEVICE_ITEMS,\n" +
                "    N_ID_ITEM,\n" +
                "    B_SELECTED,\n" +
                "    D_INSERT,\n" +
                "    D_TIMESTAMP,\n" +
                "    S_ID_USER_UPDATE,\n" +
                "    B_UPDATED_FROM_SERVER\n" +
                "FROM PRICES_OLD;"
            , "ClsDatabaseStructure_V9.copyFromPreviousVersion")
        // PRICES comes after STORES_ITEMS because its single foreign key spans all six store-item
        // key columns. Each price keeps its own S_ID_USER and S_ID_DEVICE beside the store and
        // item owners, so the schema lets a price belong to a different user or device than its
        // store item.
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "INSERT INTO DELETED_PRICES (\n" +
                "    S_ID_USER,\n" +
                "    S_ID_DEVICE,\n" +
                "    N_ID_PRICE,\n" +
                "    D_TIMESTAMP,\n" +
                "    S_ID_USER_UPDATE\n" +
                ")\n" +
                "SELECT\n" +
                "    S_ID_USER,\n" +
                "    S_ID_DEVICE,\n" +
                "    N_ID_PRICE,\n" +
                "    D_TIMESTAMP,\n" +
                "    S_ID_USER_UPDATE\n" +
                "FROM DELETED_PRICES_OLD;"
            , "ClsDatabaseStructure_V9.copyFromPreviousVersion")
    }

    /**
     * Creates the fifteen tables, appending pStrTableNameSuffix to each table name and to every
     * REFERENCES target so that foreign keys stay inside one suffixed set. With the suffix _OLD,
     * for example, ITEMS_OLD would reference CATEGORIES_OLD and UNITS_OLD. Plain CREATE TABLE is
     * used, so each name must be free beforehand. Most main tables share one shape: a numeric ID
     * with user and device as key, D_INSERT and D_TIMESTAMP defaulting to the current UTC time as
     * text, S_ID_USER_UPDATE, and B_UPDATED_FROM_SERVER defaulting to 0.
     */
    fun createApplicationTables(pDbfDatabase: SQLiteDatabase, pStrTableNameSuffix: String) {
        // The STRFTIME default writes year, month and day, a literal T, then hours, minutes and
        // seconds with three fractional digits. Every part is zero-padded and ordered from the
        // largest unit to the smallest, so plain text comparison orders these values in time,
        // which the delete triggers rely on.
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "CREATE TABLE CATEGORIES" + pStrTableNameSuffix + "\n" +
                "(\n" +
                "  S_ID_USER TEXT NOT NULL,\n" +
                "  S_ID_DEVICE TEXT NOT NULL,\n" +
                "  N_ID_CATEGORY INTEGER NOT NULL,\n" +
                "  S_DES_CATEGORY TEXT NOT NULL,\n" +
                "  S_IMAGE TEXT,\n" +
                "  D_INSERT TEXT NOT NULL DEFAULT (STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP)),\n" +
                "  D_TIMESTAMP TEXT NOT NULL DEFAULT (STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP)),\n" +
                "  S_ID_USER_UPDATE TEXT,\n" +
                "  B_UPDATED_FROM_SERVER INTEGER NOT NULL DEFAULT 0,\n" +
                "  CONSTRAINT pk_CATEGORIES PRIMARY KEY (N_ID_CATEGORY,S_ID_USER,S_ID_DEVICE)\n" +
                ");"
            , "ClsDatabaseStructure_V9.createApplicationTables")
        // Deleted-row tables have no D_INSERT and no defaults. D_TIMESTAMP is NOT NULL, so every
        // insert must supply it, as the delete triggers and the copy step do.
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "CREATE TABLE DELETED_CATEGORIES" + pStrTableNameSuffix + "\n" +
                "(\n" +
                "  S_ID_USER TEXT NOT NULL,\n" +
                "  S_ID_DEVICE TEXT NOT NULL,\n" +
                "  N_ID_CATEGORY INTEGER NOT NULL,\n" +
                "  D_TIMESTAMP TEXT NOT NULL,\n" +
                "  S_ID_USER_UPDATE TEXT,\n" +
                "  CONSTRAINT pk_CATEGORIES PRIMARY KEY (N_ID_CATEGORY,S_ID_USER,S_ID_DEVICE)\n" +
                ");"
            , "ClsDatabaseStructure_V9.createApplicationTables")
        // The primary key lists N_ID_UNIT first. SQLite builds the automatic unique index in that
        // column order, so lookups by N_ID_UNIT alone can use it.
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "CREATE TABLE UNITS" + pStrTableNameSuffix + "\n" +
                "(\n" +
                "  S_ID_USER TEXT NOT NULL,\n" +
                "  S_ID_DEVICE TEXT NOT NULL,\n" +
                "  N_ID_UNIT INTEGER NOT NULL,\n" +
                "  S_DES_UNIT TEXT NOT NULL,\n" +
                "  D_INSERT TEXT NOT NULL DEFAULT (STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP)),\n" +
                "  D_TIMESTAMP TEXT NOT NULL DEFAULT (STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP)),\n" +
                "  S_ID_USER_UPDATE TEXT,\n" +
                "  B_UPDATED_FROM_SERVER INTEGER NOT NULL DEFAULT 0,\n" +
                "  CONSTRAINT pk_UNITS PRIMARY KEY (N_ID_UNIT,S_ID_USER,S_ID_DEVICE)\n" +
                ");"
            , "ClsDatabaseStructure_V9.createApplicationTables")
        // This key starts with S_ID_USER instead, so its automatic index serves lookups by user
        // and device rather than by unit ID alone.
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "CREATE TABLE DELETED_UNITS" + pStrTableNameSuffix + "\n" +
                "(\n" +
                "  S_ID_USER TEXT NOT NULL,\n" +
                "  S_ID_DEVICE TEXT NOT NULL,\n" +
                "  N_ID_UNIT INTEGER NOT NULL,\n" +
                "  D_TIMESTAMP TEXT NOT NULL,\n" +
                "  S_ID_USER_UPDATE TEXT,\n" +
                "  CONSTRAINT Key3 PRIMARY KEY (S_ID_USER,S_ID_DEVICE,N_ID_UNIT)\n" +
                ");"
            , "ClsDatabaseStructure_V9.createApplicationTables")
        // F_DISCOUNT and S_IMAGE are the only nullable data columns; S_DES_STORE must always be
        // given.
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "CREATE TABLE STORES" + pStrTableNameSuffix + "\n" +
                "(\n" +
                "  S_ID_USER TEXT NOT NULL,\n" +
                "  S_ID_DEVICE TEXT NOT NULL,\n" +
                "  N_ID_STORE INTEGER NOT NULL,\n" +
                "  S_DES_STORE TEXT NOT NULL,\n" +
                "  F_DISCOUNT REAL,\n" +
                "  S_IMAGE TEXT,\n" +
                "  D_INSERT TEXT NOT NULL DEFAULT (STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP)),\n" +
                "  D_TIMESTAMP TEXT NOT NULL DEFAULT (STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP)),\n" +
                "  S_ID_USER_UPDATE TEXT,\n" +
                "  B_UPDATED_FROM_SERVER INTEGER NOT NULL DEFAULT 0,\n" +
                "  CONSTRAINT pk_STORES PRIMARY KEY (N_ID_STORE,S_ID_USER,S_ID_DEVICE)\n" +
                ");"
            , "ClsDatabaseStructure_V9.createApplicationTables")
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "CREATE TABLE DELETED_STORES" + pStrTableNameSuffix + "\n" +
                "(\n" +
                "  S_ID_USER TEXT NOT NULL,\n" +
                "  S_ID_DEVICE TEXT NOT NULL,\n" +
                "  N_ID_STORE INTEGER NOT NULL,\n" +
                "  D_TIMESTAMP TEXT NOT NULL,\n" +
                "  S_ID_USER_UPDATE TEXT,\n" +
                "  CONSTRAINT pk_CATEGORIES PRIMARY KEY (N_ID_STORE,S_ID_USER,S_ID_DEVICE)\n" +
                ");"
            , "ClsDatabaseStructure_V9.createApplicationTables")
        // The unit and category links are three nullable columns each. ON DELETE SET NULL clears
        // all three when the parent row is deleted, so an item survives losing its unit or
        // category, and ON UPDATE CASCADE rewrites them when a parent's key changes. Both actions
        // run only while foreign-key enforcement is enabled on the connection.
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "CREATE TABLE ITEMS" + pStrTableNameSuffix + "\n" +
                "(\n" +
                "  S_ID_USER TEXT NOT NULL,\n" +
                "  S_ID_DEVICE TEXT NOT NULL,\n" +
                "  N_ID_ITEM INTEGER NOT NULL,\n" +
                "  S_DES_ITEM TEXT NOT NULL,\n" +
                "  S_ID_USER_UNITS TEXT,\n" +
                "  S_ID_DEVICE_UNITS TEXT,\n" +
                "  N_ID_UNIT INTEGER,\n" +
                "  S_ID_USER_CATEGORIES TEXT,\n" +
                "  S_ID_DEVICE_CATEGORIES TEXT,\n" +
                "  N_ID_CATEGORY INTEGER,\n" +
                "  F_TARGET_STOCK REAL,\n" +
                "  F_CURRENT_STOCK REAL,\n" +
                "  F_QUANTITY REAL,\n" +
                "  S_NOTES TEXT,\n" +
                "  S_IMAGE TEXT,\n" +
                "  D_INSERT TEXT NOT NULL DEFAULT (STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP)),\n" +
                "  D_TIMESTAMP TEXT NOT NULL DEFAULT (STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP)),\n" +
                "  S_ID_USER_UPDATE TEXT,\n" +
                "  B_UPDATED_FROM_SERVER INTEGER NOT NULL DEFAULT 0,\n" +
                "  CONSTRAINT pk_ITEMS PRIMARY KEY (N_ID_ITEM,S_ID_USER,S_ID_DEVICE),\n" +
                "  CONSTRAINT Relationship2 FOREIGN KEY (N_ID_CATEGORY, S_ID_USER_CATEGORIES, S_ID_DEVICE_CATEGORIES) REFERENCES CATEGORIES" + pStrTableNameSuffix + " (N_ID_CATEGORY, S_ID_USER, S_ID_DEVICE) ON DELETE SET NULL ON UPDATE CASCADE,\n" +
                "  CONSTRAINT Relationship3 FOREIGN KEY (N_ID_UNIT, S_ID_USER_UNITS, S_ID_DEVICE_UNITS) REFERENCES UNITS" + pStrTableNameSuffix + " (N_ID_UNIT, S_ID_USER, S_ID_DEVICE) ON DELETE SET NULL ON UPDATE CASCADE\n" +
                ");"
            , "ClsDatabaseStructure_V9.createApplicationTables")
        // Keeps only the item's own key; no unit or category link is logged.
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "CREATE TABLE DELETED_ITEMS" + pStrTableNameSuffix + "\n" +
                "(\n" +
                "  S_ID_USER TEXT NOT NULL,\n" +
                "  S_ID_DEVICE TEXT NOT NULL,\n" +
                "  N_ID_ITEM INTEGER NOT NULL,\n" +
                "  D_TIMESTAMP TEXT NOT NULL,\n" +
                "  S_ID_USER_UPDATE TEXT,\n" +
                "  CONSTRAINT pk_CATEGORIES PRIMARY KEY (N_ID_ITEM,S_ID_USER,S_ID_DEVICE)\n" +
                ");"
            , "ClsDatabaseStructure_V9.createApplicationTables")
        // Keyed by I_ID_EXTERNAL_USER with user and device. STORES_ITEMS may point here through
        // three nullable columns, so the key must stay consistent with those.
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "CREATE TABLE EXTERNAL_USERS" + pStrTableNameSuffix + "\n" +
                "(\n" +
                "  S_ID_USER TEXT NOT NULL,\n" +
                "  S_ID_DEVICE TEXT NOT NULL,\n" +
                "  I_ID_EXTERNAL_USER INTEGER NOT NULL,\n" +
                "  S_NAME TEXT NOT NULL,\n" +
                "  D_INSERT TEXT NOT NULL DEFAULT (STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP)),\n" +
                "  D_TIMESTAMP TEXT NOT NULL DEFAULT (STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP)),\n" +
                "  S_ID_USER_UPDATE TEXT,\n" +
                "  B_UPDATED_FROM_SERVER INTEGER NOT NULL DEFAULT 0,\n" +
                "  CONSTRAINT Key3 PRIMARY KEY (I_ID_EXTERNAL_USER,S_ID_USER,S_ID_DEVICE)\n" +
                ");"
            , "ClsDatabaseStructure_V9.createApplicationTables")
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "CREATE TABLE DELETED_EXTERNAL_USERS" + pStrTableNameSuffix + "\n" +
                "(\n" +
                "  S_ID_USER TEXT NOT NULL,\n" +
                "  S_ID_DEVICE TEXT NOT NULL,\n" +
                "  I_ID_EXTERNAL_USER INTEGER NOT NULL,\n" +
                "  D_TIMESTAMP TEXT NOT NULL,\n" +
                "  S_ID_USER_UPDATE TEXT,\n" +
                "  CONSTRAINT PK_DELETED_EXTERNAL_USERS PRIMARY KEY (I_ID_EXTERNAL_USER,S_ID_USER,S_ID_DEVICE)\n" +
                ");"
            , "ClsDatabaseStructure_V9.createApplicationTables")
        // A single text key and no sync columns, so the update and delete triggers created later
        // do not cover this table and no deleted-row table exists for it. The suffix is still
        // applied so that a STORES_ITEMS table with the same suffix can reference it.
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "CREATE TABLE REMOTE_USERS" + pStrTableNameSuffix + "\n" +
                "(\n" +
                "  S_ID_REMOTE_USER TEXT NOT NULL,\n" +
                "  S_NAME TEXT NOT NULL,\n" +
                "  CONSTRAINT PK_REMOTE_USERS PRIMARY KEY (S_ID_REMOTE_USER)\n" +
                ");"
            , "ClsDatabaseStructure_V9.createApplicationTables")
        // Links one store to one item; the six-column primary key is the store's key plus the
        // item's key, item ID first. Deleting or rekeying a store or item cascades to its rows
        // here, while removing an external or remote user only sets the reference to NULL. N_STATE
        // has no default and must be supplied; B_ACTIVE defaults to 1.
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "CREATE TABLE STORES_ITEMS" + pStrTableNameSuffix + "\n" +
                "(\n" +
                "  S_ID_USER_STORES TEXT NOT NULL,\n" +
                "  S_ID_DEVICE_STORES TEXT NOT NULL,\n" +
                "  N_ID_STORE INTEGER NOT NULL,\n" +
                "  S_ID_USER_ITEMS TEXT NOT NULL,\n" +
                "  S_ID_DEVICE_ITEMS TEXT NOT NULL,\n" +
                "  N_ID_ITEM INTEGER NOT NULL,\n" +
                "  N_STATE INTEGER NOT NULL,\n" +
                "  B_ACTIVE INTEGER NOT NULL DEFAULT 1,\n" +
                "  S_ID_REMOTE_USER TEXT,\n" +
                "  S_ID_USER_EXTERNAL_USERS TEXT,\n" +
                "  S_ID_DEVICE_EXTERNAL_USERS TEXT,\n" +
                "  I_ID_EXTERNAL_USER INTEGER,\n" +
                "  D_INSERT TEXT NOT NULL DEFAULT (STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP)),\n" +
                "  D_TIMESTAMP TEXT NOT NULL DEFAULT (STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP)),\n" +
                "  S_ID_USER_UPDATE TEXT,\n" +
                "  B_UPDATED_FROM_SERVER INTEGER NOT NULL DEFAULT 0,\n" +
                "  CONSTRAINT pk_STORES_ITEMS PRIMARY KEY (N_ID_ITEM,N_ID_STORE,S_ID_USER_STORES,S_ID_DEVICE_STORES,S_ID_USER_ITEMS,S_ID_DEVICE_ITEMS),\n" +
                "  CONSTRAINT Relationship5 FOREIGN KEY (N_ID_ITEM, S_ID_USER_ITEMS, S_ID_DEVICE_ITEMS) REFERENCES ITEMS" + pStrTableNameSuffix + " (N_ID_ITEM, S_ID_USER, S_ID_DEVICE) ON DELETE CASCADE ON UPDATE CASCADE,\n" +
                "  CONSTRAINT Relationship56 FOREIGN KEY (N_ID_STORE, S_ID_USER_STORES, S_ID_DEVICE_STORES) REFERENCES STORES" + pStrTableNameSuffix + " (N_ID_STORE, S_ID_USER, S_ID_DEVICE) ON DELETE CASCADE ON UPDATE CASCADE,\n" +
                "  CONSTRAINT Relationship59 FOREIGN KEY (I_ID_EXTERNAL_USER, S_ID_USER_EXTERNAL_USERS, S_ID_DEVICE_EXTERNAL_USERS) REFERENCES EXTERNAL_USERS" + pStrTableNameSuffix + " (I_ID_EXTERNAL_USER, S_ID_USER, S_ID_DEVICE) ON DELETE SET NULL ON UPDATE CASCADE,\n" +
                "  CONSTRAINT Relationship60 FOREIGN KEY (S_ID_REMOTE_USER) REFERENCES REMOTE_USERS" + pStrTableNameSuffix + " (S_ID_REMOTE_USER) ON DELETE SET NULL ON UPDATE CASCADE\n" +
                ");"
            , "ClsDatabaseStructure_V9.createApplicationTables")
        // Uses the same six columns as the STORES_ITEMS key but in a different order, starting
        // with the store's user, so its automatic index suits lookups by store owner.
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "CREATE TABLE DELETED_STORES_ITEMS" + pStrTableNameSuffix + "\n" +
                "(\n" +
                "  S_ID_USER_STORES TEXT NOT NULL,\n" +
                "  S_ID_DEVICE_STORES TEXT NOT NULL,\n" +
                "  N_ID_STORE INTEGER NOT NULL,\n" +
                "  S_ID_USER_ITEMS TEXT NOT NULL,\n" +
                "  S_ID_DEVICE_ITEMS TEXT NOT NULL,\n" +
                "  N_ID_ITEM INTEGER NOT NULL,\n" +
                "  D_TIMESTAMP TEXT NOT NULL,\n" +
                "  S_ID_USER_UPDATE TEXT,\n" +
                "  CONSTRAINT Key3 PRIMARY KEY (S_ID_USER_STORES,S_ID_DEVICE_STORES,N_ID_STORE,S_ID_USER_ITEMS,S_ID_DEVICE_ITEMS,N_ID_ITEM)\n" +
                ");"
            , "ClsDatabaseStructure_V9.createApplicationTables")
        // One price per N_ID_PRICE, user and device, tied to exactly one store-item row through
        // Relationship54. When foreign keys are enforced, deleting that store-item row deletes its
        // prices, whether the row is deleted directly or by a cascade from its store or item.
        // F_UNIT_PRICE, D_LAST_UPDATE and B_SELECTED are NOT NULL without defaults, so every
        // insert must provide them.
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "CREATE TABLE PRICES" + pStrTableNameSuffix + "\n" +
                "(\n" +
                "  S_ID_USER TEXT NOT NULL,\n" +
                "  S_ID_DEVICE TEXT NOT NULL,\n" +
                "  N_ID_PRICE INTEGER NOT NULL,\n" +
                "  F_PRICE REAL NOT NULL,\n" +
                "  F_AMOUNT REAL,\n" +
                "  F_UNIT_PRICE REAL NOT NULL,\n" +
                "  S_DES_PRICE TEXT,\n" +
                "  D_LAST_UPDATE TEXT NOT NULL,\n" +
                "  S_ID_USER_STORES TEXT NOT NULL,\n" +
                "  S_ID_DEVICE_STORES TEXT NOT NULL,\n" +
                "  N_ID_STORE INTEGER NOT NULL,\n" +
                "  S_ID_USER_ITEMS TEXT NOT NULL,\n" +
                "  S_ID_DEVICE_ITEMS TEXT NOT NULL,\n" +
                "  N_ID_ITEM INTEGER NOT NULL,\n" +
                "  B_SELECTED INTEGER NOT NULL,\n" +
                "  D_INSERT TEXT NOT NULL DEFAULT (STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP)),\n" +
                "  D_TIMESTAMP TEXT NOT NULL DEFAULT (STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP)),\n" +
                "  S_ID_USER_UPDATE TEXT,\n" +
                "  B_UPDATED_FROM_SERVER INTEGER NOT NULL DEFAULT 0,\n" +
                "  CONSTRAINT Key1 PRIMARY KEY (N_ID_PRICE,S_ID_USER,S_ID_DEVICE),\n" +
                "  CONSTRAINT Relationship54 FOREIGN KEY (N_ID_ITEM, N_ID_STORE, S_ID_USER_STORES, S_ID_DEVICE_STORES, S_ID_USER_ITEMS, S_ID_DEVICE_ITEMS) REFERENCES STORES_ITEMS" + pStrTableNameSuffix + " (N_ID_ITEM, N_ID_STORE, S_ID_USER_STORES, S_ID_DEVICE_STORES, S_ID_USER_ITEMS, S_ID_DEVICE_ITEMS) ON DELETE CASCADE ON UPDATE CASCADE\n" +
                ");"
            , "ClsDatabaseStructure_V9.createApplicationTables")
        // Logs only the price's own three-part key; the store item the price belonged to is not
        // kept.
        ClsDatabaseManager.executeSql(pDbfDatabase
            , "CREATE TABLE DELETED_PRICES" + pStrTableNameSuffix + "\n" +
                "(\n" +
                "  S_ID_USER TEXT NOT NULL,\n" +
                "  S_ID_DEVICE TEXT NOT NULL,\n" +
                "  N_ID_PRICE INTEGER NOT NULL,\n" +
                "  D_TIMESTAMP TEXT NOT NULL,\n" +
                "  S_ID_USER_UPDATE TEXT,\n" +
                "  CONSTRAINT Key5 PRIMARY KEY (S_ID_USER,S_ID_DEVICE,N_ID_PRICE)\n" +
                ");"
            , "ClsDatabaseStructure_V9.createApplicationTables")
    }

    /**
     * Adds, for each rebuilt main table except REMOTE_USERS, indexes on D_INSERT and D_TIMESTAMP.
     * It also adds an AFTER UPDATE trigger that stamps the changed row and an AFTER DELETE trigger
     * that logs the key into the matching deleted-row table, plus a D_TIMESTAMP index on that
     * table. No IF NOT EXISTS is used, so any existing object with one of these names stops the
     * run at the first clash. Triggers read VARIABLES each time they fire, so changing a flag
     * takes effect at once.
     */
    fun createIndexesAndTriggers(pDbfDatabase: SQLiteDatabase) {

        // -- CATEGORIES
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_CATEGORIES_INSERT ON CATEGORIES (D_INSERT)", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        // The update trigger moves D_TIMESTAMP but leaves D_INSERT alone, so each column gets its
        // own index for queries that filter or order by it.
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_CATEGORIES_TIMESTAMP ON CATEGORIES (D_TIMESTAMP);", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        // After a row changes, and only while B_EXECUTE_UPDATE_TRIGGERS reads 1, a second UPDATE
        // sets D_TIMESTAMP to now and S_ID_USER_UPDATE to the current account. Matching on NEW's
        // key finds the row even when the update changed that key. The inner UPDATE does not fire
        // this trigger again while SQLite's recursive_triggers setting is off, which is its
        // default. If the flag row is missing, the comparison is NULL and the trigger does
        // nothing.
        ClsDatabaseManager.executeSql(pDbfDatabase,
            "CREATE TRIGGER TR_CATEGORIES_UPDATE AFTER UPDATE\n" +
                " ON CATEGORIES\n" +
                " FOR EACH ROW\n" +
                " WHEN (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'B_EXECUTE_UPDATE_TRIGGERS') = 1\n" +
                "BEGIN\n" +
                "    UPDATE CATEGORIES\n" +
                "       SET D_TIMESTAMP = STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP)\n" +
                "       , S_ID_USER_UPDATE = (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'S_CURRENT_ACCOUNT_ID')\n" +
                "     WHERE S_ID_USER = NEW.S_ID_USER\n" +
                "           AND S_ID_DEVICE = NEW.S_ID_DEVICE\n" +
                "           AND N_ID_CATEGORY = NEW.N_ID_CATEGORY;\n" +
                "END;", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        // Logs a deleted category only when B_LOG_DELETIONS reads 1 and the row's insert time is
        // no later than the last sync for its side. Rows whose S_ID_USER is '[PRIVATE]' are
        // checked against D_LAST_PRIVATE_SYNC, and all others against D_LAST_PUBLIC_SYNC. Example:
        // with the private sync value at time S, a private row inserted at or before S is logged,
        // but one inserted after S is not. A NULL sync value makes the test NULL, so nothing is
        // logged for that side.
        ClsDatabaseManager.executeSql(pDbfDatabase,
            "CREATE TRIGGER TR_CATEGORIES_DELETE AFTER DELETE\n" +
                " ON CATEGORIES\n" +
                " FOR EACH ROW\n" +
                " WHEN (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'B_LOG_DELETIONS') = 1 AND ((OLD.S_ID_USER = '[PRIVATE]' AND (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'D_LAST_PRIVATE_SYNC') >= OLD.D_INSERT) OR (OLD.S_ID_USER <> '[PRIVATE]' AND (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'D_LAST_PUBLIC_SYNC') >= OLD.D_INSERT)) -- only log those records that have been already synchronized\n" +
                "BEGIN\n" +
                "    INSERT INTO DELETED_CATEGORIES (\n" +
                "           S_ID_USER,\n" +
                "           S_ID_DEVICE,\n" +
                "           N_ID_CATEGORY,\n" +
                "           D_TIMESTAMP,\n" +
                "           S_ID_USER_UPDATE\n" +
                "       )\n" +
                "       VALUES (\n" +
                "           OLD.S_ID_USER,\n" +
                "           OLD.S_ID_DEVICE,\n" +
                "           OLD.N_ID_CATEGORY,\n" +
                "           STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP),\n" +
                "           (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'S_CURRENT_ACCOUNT_ID')\n" +
                "       );\n" +
                "END;", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        // Indexes the deletion time that the trigger writes, the only column of a deleted-row
        // table indexed besides its key.
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_DELETED_CATEGORIES_TIMESTAMP ON DELETED_CATEGORIES (D_TIMESTAMP)", "ClsDatabaseStructure_V9.createIndexesAndTriggers")

        // -- UNITS
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_UNITS_INSERT ON UNITS (D_INSERT)", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_UNITS_TIMESTAMP ON UNITS (D_TIMESTAMP);", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        // The WHERE clause names all three primary-key columns, so the stamp lands on exactly the
        // updated row; leaving one out could stamp several units at once.
        ClsDatabaseManager.executeSql(pDbfDatabase,
            "CREATE TRIGGER TR_UNITS_UPDATE AFTER UPDATE\n" +
                " ON UNITS\n" +
                " FOR EACH ROW\n" +
                " WHEN (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'B_EXECUTE_UPDATE_TRIGGERS') = 1\n" +
                "BEGIN\n" +
                "    UPDATE UNITS\n" +
                "       SET D_TIMESTAMP = STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP)\n" +
                "       , S_ID_USER_UPDATE = (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'S_CURRENT_ACCOUNT_ID')\n" +
                "     WHERE S_ID_USER = NEW.S_ID_USER\n" +
                "           AND S_ID_DEVICE = NEW.S_ID_DEVICE\n" +
                "           AND N_ID_UNIT = NEW.N_ID_UNIT;\n" +
                "END;", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        // FOR EACH ROW makes one DELETE of many units write one DELETED_UNITS entry per qualifying
        // unit. If DELETED_UNITS already holds an entry with the same key, the trigger's INSERT
        // violates that table's primary key, and the error aborts the DELETE that fired it.
        ClsDatabaseManager.executeSql(pDbfDatabase,
            "CREATE TRIGGER TR_UNITS_DELETE AFTER DELETE\n" +
                " ON UNITS\n" +
                " FOR EACH ROW\n" +
                " WHEN (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'B_LOG_DELETIONS') = 1 AND ((OLD.S_ID_USER = '[PRIVATE]' AND (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'D_LAST_PRIVATE_SYNC') >= OLD.D_INSERT) OR (OLD.S_ID_USER <> '[PRIVATE]' AND (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'D_LAST_PUBLIC_SYNC') >= OLD.D_INSERT)) -- only log those records that have been already synchronized\n" +
                "BEGIN\n" +
                "    INSERT INTO DELETED_UNITS (\n" +
                "           S_ID_USER,\n" +
                "           S_ID_DEVICE,\n" +
                "           N_ID_UNIT,\n" +
                "           D_TIMESTAMP,\n" +
                "           S_ID_USER_UPDATE\n" +
                "       )\n" +
                "       VALUES (\n" +
                "           OLD.S_ID_USER,\n" +
                "           OLD.S_ID_DEVICE,\n" +
                "           OLD.N_ID_UNIT,\n" +
                "           STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP),\n" +
                "           (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'S_CURRENT_ACCOUNT_ID')\n" +
                "       );\n" +
                "END;", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_DELETED_UNITS_TIMESTAMP ON DELETED_UNITS (D_TIMESTAMP);", "ClsDatabaseStructure_V9.createIndexesAndTriggers")

        // -- STORES
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_STORES_INSERT ON STORES (D_INSERT)", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_STORES_TIMESTAMP ON STORES (D_TIMESTAMP)", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        // Only D_TIMESTAMP and S_ID_USER_UPDATE are stamped. B_UPDATED_FROM_SERVER keeps whatever
        // value the triggering UPDATE gave it.
        ClsDatabaseManager.executeSql(pDbfDatabase,
            "CREATE TRIGGER TR_STORES_UPDATE AFTER UPDATE\n" +
                " ON STORES\n" +
                " FOR EACH ROW\n" +
                " WHEN (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'B_EXECUTE_UPDATE_TRIGGERS') = 1\n" +
                "BEGIN\n" +
                "    UPDATE STORES\n" +
                "       SET D_TIMESTAMP = STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP)\n" +
                "       , S_ID_USER_UPDATE = (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'S_CURRENT_ACCOUNT_ID')\n" +
                "     WHERE S_ID_USER = NEW.S_ID_USER\n" +
                "           AND S_ID_DEVICE = NEW.S_ID_DEVICE\n" +
                "           AND N_ID_STORE = NEW.N_ID_STORE;\n" +
                "END;", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        // When foreign keys are enforced, deleting a store also deletes its STORES_ITEMS rows
        // through ON DELETE CASCADE; this trigger logs only the store's own key.
        ClsDatabaseManager.executeSql(pDbfDatabase,
            "CREATE TRIGGER TR_STORES_DELETE AFTER DELETE\n" +
                " ON STORES\n" +
                " FOR EACH ROW\n" +
                " WHEN (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'B_LOG_DELETIONS') = 1 AND ((OLD.S_ID_USER = '[PRIVATE]' AND (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'D_LAST_PRIVATE_SYNC') >= OLD.D_INSERT) OR (OLD.S_ID_USER <> '[PRIVATE]' AND (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'D_LAST_PUBLIC_SYNC') >= OLD.D_INSERT)) -- only log those records that have been already synchronized\n" +
                "BEGIN\n" +
                "    INSERT INTO DELETED_STORES (\n" +
                "           S_ID_USER,\n" +
                "           S_ID_DEVICE,\n" +
                "           N_ID_STORE,\n" +
                "           D_TIMESTAMP,\n" +
                "           S_ID_USER_UPDATE\n" +
                "       )\n" +
                "       VALUES (\n" +
                "           OLD.S_ID_USER,\n" +
                "           OLD.S_ID_DEVICE,\n" +
                "           OLD.N_ID_STORE,\n" +
                "           STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP),\n" +
                "           (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'S_CURRENT_ACCOUNT_ID')\n" +
                "       );\n" +
                "END;", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_DELETED_STORES_TIMESTAMP ON DELETED_STORES (D_TIMESTAMP);", "ClsDatabaseStructure_V9.createIndexesAndTriggers")

        // -- ITEMS
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_ITEMS_UNITS ON ITEMS (N_ID_UNIT,S_ID_USER_UNITS,S_ID_DEVICE_UNITS)", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        // Indexes on the child columns of the unit and category foreign keys let SQLite find
        // dependent items without a full scan when a parent is deleted or rekeyed; they also serve
        // joins on those keys.
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_ITEMS_CATEGORIES ON ITEMS (N_ID_CATEGORY,S_ID_USER_CATEGORIES,S_ID_DEVICE_CATEGORIES)", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_ITEMS_INSERT ON ITEMS (D_INSERT)", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_ITEMS_TIMESTAMP ON ITEMS (D_TIMESTAMP)", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        // S_ID_USER_UPDATE is read from VARIABLES rather than from the updated row, so it records
        // whichever account S_CURRENT_ACCOUNT_ID names when the change happens.
        ClsDatabaseManager.executeSql(pDbfDatabase,
            "CREATE TRIGGER TR_ITEMS_UPDATE AFTER UPDATE\n" +
                " ON ITEMS\n" +
                " FOR EACH ROW\n" +
                " WHEN (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'B_EXECUTE_UPDATE_TRIGGERS') = 1\n" +
                "BEGIN\n" +
                "    UPDATE ITEMS\n" +
                "       SET D_TIMESTAMP = STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP)\n" +
                "       , S_ID_USER_UPDATE = (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'S_CURRENT_ACCOUNT_ID')\n" +
                "     WHERE S_ID_USER = NEW.S_ID_USER\n" +
                "           AND S_ID_DEVICE = NEW.S_ID_DEVICE\n" +
                "           AND N_ID_ITEM = NEW.N_ID_ITEM;\n" +
                "END;", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        // The check uses OLD.D_INSERT, the item's insert time, so an item that was inserted and
        // deleted between two syncs leaves no entry.
        ClsDatabaseManager.executeSql(pDbfDatabase,
            "CREATE TRIGGER TR_ITEMS_DELETE AFTER DELETE\n" +
                " ON ITEMS\n" +
                " FOR EACH ROW\n" +
                " WHEN (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'B_LOG_DELETIONS') = 1 AND ((OLD.S_ID_USER = '[PRIVATE]' AND (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'D_LAST_PRIVATE_SYNC') >= OLD.D_INSERT) OR (OLD.S_ID_USER <> '[PRIVATE]' AND (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'D_LAST_PUBLIC_SYNC') >= OLD.D_INSERT)) -- only log those records that have been already synchronized\n" +
                "BEGIN\n" +
                "    INSERT INTO DELETED_ITEMS (\n" +
                "           S_ID_USER,\n" +
                "           S_ID_DEVICE,\n" +
                "           N_ID_ITEM,\n" +
                "           D_TIMESTAMP,\n" +
                "           S_ID_USER_UPDATE\n" +
                "       )\n" +
                "       VALUES (\n" +
                "           OLD.S_ID_USER,\n" +
                "           OLD.S_ID_DEVICE,\n" +
                "           OLD.N_ID_ITEM,\n" +
                "           STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP),\n" +
                "           (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'S_CURRENT_ACCOUNT_ID')\n" +
                "       );\n" +
                "END;", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_DELETED_ITEMS_TIMESTAMP ON DELETED_ITEMS (D_TIMESTAMP)", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        // -- EXTERNAL_USERS
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_EXTERNAL_USERS_INSERT ON EXTERNAL_USERS (D_INSERT)", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_EXTERNAL_USERS_TIMESTAMP ON EXTERNAL_USERS (D_TIMESTAMP)", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        // Matches on I_ID_EXTERNAL_USER, the numeric key column this table uses in place of an
        // N_ID_ column.
        ClsDatabaseManager.executeSql(pDbfDatabase,
            "CREATE TRIGGER TR_EXTERNAL_USERS_UPDATE AFTER UPDATE\n" +
                " ON EXTERNAL_USERS\n" +
                " FOR EACH ROW\n" +
                " WHEN (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'B_EXECUTE_UPDATE_TRIGGERS') = 1\n" +
                "BEGIN\n" +
                "    UPDATE EXTERNAL_USERS\n" +
                "       SET D_TIMESTAMP = STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP)\n" +
                "       , S_ID_USER_UPDATE = (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'S_CURRENT_ACCOUNT_ID')\n" +
                "     WHERE S_ID_USER = NEW.S_ID_USER\n" +
                "           AND S_ID_DEVICE = NEW.S_ID_DEVICE\n" +
                "           AND I_ID_EXTERNAL_USER = NEW.I_ID_EXTERNAL_USER;\n" +
                "END;", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        // When foreign keys are enforced, deleting an external user sets the three referencing
        // columns in STORES_ITEMS to NULL. Those store-item rows are changed, not deleted, so they
        // get no DELETED_STORES_ITEMS entry.
        ClsDatabaseManager.executeSql(pDbfDatabase,
            "CREATE TRIGGER TR_EXTERNAL_USERS_DELETE AFTER DELETE\n" +
                " ON EXTERNAL_USERS\n" +
                " FOR EACH ROW\n" +
                " WHEN (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'B_LOG_DELETIONS') = 1 AND ((OLD.S_ID_USER = '[PRIVATE]' AND (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'D_LAST_PRIVATE_SYNC') >= OLD.D_INSERT) OR (OLD.S_ID_USER <> '[PRIVATE]' AND (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'D_LAST_PUBLIC_SYNC') >= OLD.D_INSERT)) -- only log those records that have been already synchronized\n" +
                "BEGIN\n" +
                "    INSERT INTO DELETED_EXTERNAL_USERS (\n" +
                "           S_ID_USER,\n" +
                "           S_ID_DEVICE,\n" +
                "           I_ID_EXTERNAL_USER,\n" +
                "           D_TIMESTAMP,\n" +
                "           S_ID_USER_UPDATE\n" +
                "       )\n" +
                "       VALUES (\n" +
                "           OLD.S_ID_USER,\n" +
                "           OLD.S_ID_DEVICE,\n" +
                "           OLD.I_ID_EXTERNAL_USER,\n" +
                "           STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP),\n" +
                "           (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'S_CURRENT_ACCOUNT_ID')\n" +
                "       );\n" +
                "END;", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_DELETED_EXTERNAL_USERS_TIMESTAMP ON DELETED_EXTERNAL_USERS (D_TIMESTAMP)", "ClsDatabaseStructure_V9.createIndexesAndTriggers")

        // -- STORES_ITEMS
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_STORES_ITEMS_STORES ON STORES_ITEMS (S_ID_USER_STORES,S_ID_DEVICE_STORES,N_ID_STORE);", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        // Together with the store index above, this gives each of the four foreign keys of
        // STORES_ITEMS a matching index. The columns are listed user, device, then ID, which still
        // serves equality lookups on all three.
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_STORES_ITEMS_ITEMS ON STORES_ITEMS (S_ID_USER_ITEMS,S_ID_DEVICE_ITEMS,N_ID_ITEM);", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_STORES_ITEMS_INSERT ON STORES_ITEMS (D_INSERT);", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_STORES_ITEMS_TIMESTAMP ON STORES_ITEMS (D_TIMESTAMP);", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_STORES_ITEMS_EXTERNAL_USERS ON STORES_ITEMS (S_ID_USER_EXTERNAL_USERS,S_ID_DEVICE_EXTERNAL_USERS,I_ID_EXTERNAL_USER);", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_STORES_ITEMS_REMOTE_USERS ON STORES_ITEMS (S_ID_REMOTE_USER);", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        // All six key columns must appear in the WHERE clause; matching only the store part would
        // stamp every item of that store.
        ClsDatabaseManager.executeSql(pDbfDatabase,
            "CREATE TRIGGER TR_STORES_ITEMS_UPDATE AFTER UPDATE\n" +
                " ON STORES_ITEMS\n" +
                " FOR EACH ROW\n" +
                " WHEN (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'B_EXECUTE_UPDATE_TRIGGERS') = 1\n" +
                "BEGIN\n" +
                "    UPDATE STORES_ITEMS\n" +
                "       SET D_TIMESTAMP = STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP)\n" +
                "       , S_ID_USER_UPDATE = (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'S_CURRENT_ACCOUNT_ID')\n" +
                "     WHERE S_ID_USER_STORES = NEW.S_ID_USER_STORES\n" +
                "           AND S_ID_DEVICE_STORES = NEW.S_ID_DEVICE_STORES\n" +
                "           AND N_ID_STORE = NEW.N_ID_STORE\n" +
                "           AND S_ID_USER_ITEMS = NEW.S_ID_USER_ITEMS\n" +
                "           AND S_ID_DEVICE_ITEMS = NEW.S_ID_DEVICE_ITEMS\n" +
                "           AND N_ID_ITEM = NEW.N_ID_ITEM;\n" +
                "END;", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        // The private-or-public choice uses S_ID_USER_STORES, the store owner's column, because
        // this table has no S_ID_USER of its own; the item owner's column plays no part in the
        // choice.
        ClsDatabaseManager.executeSql(pDbfDatabase,
            "CREATE TRIGGER TR_STORES_ITEMS_DELETE AFTER DELETE\n" +
                " ON STORES_ITEMS\n" +
                " FOR EACH ROW\n" +
                " WHEN (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'B_LOG_DELETIONS') = 1 AND ((OLD.S_ID_USER_STORES = '[PRIVATE]' AND (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'D_LAST_PRIVATE_SYNC') >= OLD.D_INSERT) OR (OLD.S_ID_USER_STORES <> '[PRIVATE]' AND (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'D_LAST_PUBLIC_SYNC') >= OLD.D_INSERT)) -- only log those records that have been already synchronized\n" +
                "BEGIN\n" +
                "    INSERT INTO DELETED_STORES_ITEMS (\n" +
                "           S_ID_USER_STORES,\n" +
                "           S_ID_DEVICE_STORES,\n" +
                "           N_ID_STORE,\n" +
                "           S_ID_USER_ITEMS,\n" +
                "           S_ID_DEVICE_ITEMS,\n" +
                "           N_ID_ITEM,\n" +
                "           D_TIMESTAMP,\n" +
                "           S_ID_USER_UPDATE\n" +
                "       )\n" +
                "       VALUES (\n" +
                "           OLD.S_ID_USER_STORES,\n" +
                "           OLD.S_ID_DEVICE_STORES,\n" +
                "           OLD.N_ID_STORE,\n" +
                "           OLD.S_ID_USER_ITEMS,\n" +
                "           OLD.S_ID_DEVICE_ITEMS,\n" +
                "           OLD.N_ID_ITEM,\n" +
                "           STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP),\n" +
                "           (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'S_CURRENT_ACCOUNT_ID')\n" +
                "       );\n" +
                "END;", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_DELETED_STORES_ITEMS_TIMESTAMP ON DELETED_STORES_ITEMS (D_TIMESTAMP)", "ClsDatabaseStructure_V9.createIndexesAndTriggers")

        // -- PRICES
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_PRICES_INSERT ON PRICES (D_INSERT);", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_PRICES_TIMESTAMP ON PRICES (D_TIMESTAMP);", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        // Covers the six columns of the reference to STORES_ITEMS, so a store-item delete that
        // cascades to its prices can find them through this index.
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_PRICES_STORES_ITEMS ON PRICES (S_ID_USER_STORES,S_ID_DEVICE_STORES,N_ID_STORE,S_ID_USER_ITEMS,S_ID_DEVICE_ITEMS,N_ID_ITEM);", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        // D_LAST_UPDATE is left untouched here, so it changes only when an UPDATE sets it
        // explicitly, while D_TIMESTAMP moves on every stamped change.
        ClsDatabaseManager.executeSql(pDbfDatabase,
            "CREATE TRIGGER TR_PRICES_UPDATE AFTER UPDATE\n" +
                " ON PRICES\n" +
                " FOR EACH ROW\n" +
                " WHEN (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'B_EXECUTE_UPDATE_TRIGGERS') = 1\n" +
                "BEGIN\n" +
                "    UPDATE PRICES\n" +
                "       SET D_TIMESTAMP = STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP)\n" +
                "       , S_ID_USER_UPDATE = (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'S_CURRENT_ACCOUNT_ID')\n" +
                "     WHERE S_ID_USER = NEW.S_ID_USER\n" +
                "           AND S_ID_DEVICE = NEW.S_ID_DEVICE\n" +
                "           AND N_ID_PRICE = NEW.N_ID_PRICE;\n" +
                "END;", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        // Uses the same private or public test as the other delete triggers, keyed on the price's
        // own S_ID_USER rather than the store owner's.
        ClsDatabaseManager.executeSql(pDbfDatabase,
            "CREATE TRIGGER TR_PRICES_DELETE AFTER DELETE\n" +
                " ON PRICES\n" +
                " FOR EACH ROW\n" +
                " WHEN (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'B_LOG_DELETIONS') = 1 AND ((OLD.S_ID_USER = '[PRIVATE]' AND (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'D_LAST_PRIVATE_SYNC') >= OLD.D_INSERT) OR (OLD.S_ID_USER <> '[PRIVATE]' AND (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'D_LAST_PUBLIC_SYNC') >= OLD.D_INSERT)) -- only log those records that have been already synchronized\n" +
                "BEGIN\n" +
                "    INSERT INTO DELETED_PRICES (\n" +
                "           S_ID_USER,\n" +
                "           S_ID_DEVICE,\n" +
                "           N_ID_PRICE,\n" +
                "           D_TIMESTAMP,\n" +
                "           S_ID_USER_UPDATE\n" +
                "       )\n" +
                "       VALUES (\n" +
                "           OLD.S_ID_USER,\n" +
                "           OLD.S_ID_DEVICE,\n" +
                "           OLD.N_ID_PRICE,\n" +
                "           STRFTIME('%Y-%m-%dT%H:%M:%f', CURRENT_TIMESTAMP),\n" +
                "           (SELECT V_VALUE FROM VARIABLES WHERE S_NAME = 'S_CURRENT_ACCOUNT_ID')\n" +
                "       );\n" +
                "END;", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
        // Last statement of the upgrade: after it, every rebuilt main table except REMOTE_USERS
        // has its stamping and logging triggers, and every deleted-row table has its timestamp
        // index.
        ClsDatabaseManager.executeSql(pDbfDatabase, "CREATE INDEX IX_DELETED_PRICES_TIMESTAMP ON DELETED_PRICES (D_TIMESTAMP);", "ClsDatabaseStructure_V9.createIndexesAndTriggers")
    }
}
