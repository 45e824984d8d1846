/*
 * Synchronizes a local database with a server over HTTP, keeping private rows (user column
 * '[PRIVATE]') apart from public, group-shared rows. A metadata map built at construction lists
 * each synchronized table's fields and flags. Every SQL statement is assembled from that map, and
 * table and field names arriving from the server are checked against it. synchronize picks a mode
 * from strSynchronizationType: upload local changes, erase local data and download a full server
 * copy, or download then upload. Other public methods copy data between the private and public
 * scopes, erase local data and hand collected image work to the output.
 */
package com.solbeVex.psl.businessLogic

import app.report.Report
import app.android.AppInfo
import app.callback.ResultHolder
import app.collection.ReverseIterable
import app.collection.StringKeyMap
import app.error.NetworkException
import app.report.resources.RestitutionManager
import app.core.text.StringUtil
import app.report.util.time.TimeUtil
import java.util.Date
import org.belleVio.database.ClsUpdateMaker
import org.belleVio.database.preparedStatement.ClsSqlParameters
import org.belleVio.database.preparedStatement.IntPreparedStatement
import org.belleVio.database.recordset.IntRecordset
import org.belleVio.exceptions.ItfSqlException
import org.belleVio.functions.ClsBasicFunction

/**
 * Callers must assign blnPrivateData, strAccountId and strAccountPassword before synchronizing,
 * because the privacy operator and the three image transaction maps are only created in the
 * blnPrivateData setter. In CLIENT mode datCurrentSync and datLastSync are read as the caller left
 * them, since only the download path assigns them. database, httpDispatcher, inpDTO and outDTO are
 * used here but not declared in this class.
 */
class ClsSynchronization : ClsBasicFunction() {
    // files and folders to be modified during synchronization
    private lateinit var imagesToUpload: StringKeyMap<StringKeyMap<String>>
    /**
     * imagesToDelete maps an image sub folder to old image names, each mapped to itself.
     * imagesToDownload maps a sub folder to new image names and their server paths. Both are
     * filled while downloading and recreated only when blnPrivateData is assigned.
     */
    private lateinit var imagesToDelete: StringKeyMap<StringKeyMap<String>>
    private lateinit var imagesToDownload: StringKeyMap<StringKeyMap<String>>

    /**
     * Sub folder names whose images must be copied between scopes, added by recordImageCopy for
     * each image table that copyData touches; key and value are the same name.
     */
    private lateinit var copyPrivateToPublicImages: StringKeyMap<String>
    private lateinit var copyPublicToPrivateImages: StringKeyMap<String>

    /**
     * Sub folder names whose private or public images must be removed, added by
     * recordImageDeletion as eraseLocalData walks the tables.
     */
    private lateinit var deletePrivateImages: StringKeyMap<String>
    private lateinit var deletePublicImages: StringKeyMap<String>

    // synchronization control
    var datLastSync: Date? = null
    /**
     * Server time returned by the download call; sent back with the upload and finishFullCopy
     * calls, and cleared to null in CLIENT mode, where no download happens first.
     */
    private var datServerCurrentSync: Date? = null
    /**
     * Upper end of the change window: local rows are sent when their dates fall at or before it,
     * and rows written from the server get it as D_INSERT and D_TIMESTAMP. Assigned, cut to whole
     * seconds, in downloadServerChanges and saved as the last sync time at the end of synchronize.
     */
    lateinit var datCurrentSync: Date
    /**
     * Record maps keyed by table name; filled from the server response when downloading and
     * rebuilt from local queries when uploading, so their contents change meaning between the two
     * steps.
     */
    private lateinit var recordsToInsert: StringKeyMap<Any>
    private lateinit var recordsToUpdate: StringKeyMap<Any>
    private lateinit var recordsToDelete: StringKeyMap<Any>

    // control of private and public information
    private lateinit var privacyCondition: String
    /**
     * Assigning this, even with the same value, recreates the image transaction maps and sets the
     * operator used by buildPrivacyCondition. Switching scope between runs therefore drops image
     * work not yet passed to setImageTransactionOutput.
     */
    var blnPrivateData = false
        set(value) {
            field = value

            initImageTransactionSets()
            // With true, conditions read S_ID_USER = '[PRIVATE]' and select private rows; with
            // false they read S_ID_USER <> '[PRIVATE]' and select every other row.
            privacyCondition = if (field) "=" else "<>"
        }

    // account credentials
    lateinit var strAccountId: String
    lateinit var strAccountPassword: String

    // group id
    var strGroupId: String? = null

    // metadata
    private lateinit var tables: StringKeyMap<StringKeyMap<ClsSyncField>>
    /**
     * Snapshot list of the entries of tables, taken at the end of initTables; used for the delete
     * fetches and the reversed walk in eraseLocalData.
     */
    private lateinit var tableEntries: ArrayList<MutableMap.MutableEntry<String, StringKeyMap<ClsSyncField>>>
    private lateinit var imageSubFolders: StringKeyMap<String>
    /**
     * Relations registered while building ITEMS metadata; each gets ensureIntegrity called once a
     * download has applied its inserts, updates and deletes.
     */
    private lateinit var nullableRelations: ArrayList<ClsNullableRelation>

    // cache fields
    private val userIdFieldNames = StringKeyMap<String>()
    /**
     * Per-table caches of lookups over the metadata. A table without an auto-increment field is
     * cached with a null value, so containsKey, not the value, tells whether the lookup has
     * already run.
     */
    private val autoIncrementFields = StringKeyMap<ClsSyncField>()

    // auxiliar fields
    var strSynchronizationType = ""

    // project specific data
    private var receptor: ClsConcreteTaskReceptor

    /**
     * Builds the table metadata, the image sub folder map and the image copy and deletion sets
     * once per instance; the image transaction maps and the privacy operator are left to the
     * blnPrivateData setter. receptor supplies logging, last sync dates and the constraint,
     * trigger and log switches.
     */
    init {
        init()
        receptor = ClsConcreteTaskReceptor.getObjInstance()
        initTables()
        initImageSubFolders()
        initImageCopySets()
    }

    /**
     * Sends a SYNC_ERROR report to the receptor's server logger instead of failing the run; used
     * wherever a table, field or single record from the server is skipped. A null group id is
     * reported as an empty string.
     */
    private fun logSyncError(description: String, technicalError: String) {
        val report = Report()

        report.updateTimestamp()
        report.description = description
        report.type = "SYNC_ERROR"
        report.device = inpDTO.getSessionString("strDeviceId")
        report.addValue("TECHNICAL_ERROR", technicalError)
        report.addValue("SOURCE", "SERVER")
        report.addValue("ACCOUNT_ID", strAccountId)
        report.addValue("GROUP_ID", strGroupId ?: "")

        receptor.objServerLogger.addEvent(report)
    }

    /**
     * Returns the first field flagged blnAutoincrement in the table's metadata and caches the
     * outcome. In the metadata built here STORES_ITEMS has none and yields null; every other table
     * yields its numeric id, such as N_ID_STORE for STORES.
     */
    private fun findAutoIncrementField(tableName: String): ClsSyncField? {
        // Verify cache
        if (autoIncrementFields.containsKey(tableName)) {
            // The cached value may be null, meaning the table was already searched and has no
            // auto-increment field.
            return autoIncrementFields.get(tableName)
        }

        // Retrieve table fields
        val tableFields = tables.objSafeGet(tableName) as StringKeyMap<ClsSyncField>

        // Find field
        for (field in tableFields.values) {
            if (field.blnAutoincrement) {
                autoIncrementFields.add(tableName, field)

                return field
            }
        }

        // Store a null value in cache
        autoIncrementFields.add(tableName, null)

        return null
    }

    /**
     * Fills the copy value for a store device column with an SQL CASE: rows pointing at store 0
     * get '[LOCAL]', others keep S_ID_DEVICE_STORES, and public-to-private copies append '_' and
     * S_ID_USER_STORES. Example: store 7 with device d1 and user acc, copied to private, becomes
     * d1_acc; store 0 becomes [LOCAL].
     */
    private fun resolveStoreIdValue(value: ClsOnResolveCopyValue) {
        val strLocal = "[LOCAL]"

        value.strValue = "CASE" +
                " WHEN N_ID_STORE = 0 THEN '$strLocal'" +
                " ELSE S_ID_DEVICE_STORES" + (if (value.ienCopyType == EnmCopyType.PUBLIC_TO_PRIVATE) " || '_' || S_ID_USER_STORES" else "") +
                " END"
    }

    /**
     * Fills the copy value for a store user column with an SQL CASE. Private-to-public copies map
     * store 0 to '[PUBLIC]' and other stores to the account id; public-to-private copies map both
     * cases to '[PRIVATE]'. The account id is written into the SQL text as a literal.
     */
    private fun resolveStoreTypeValue(value: ClsOnResolveCopyValue) {
        val strPrivate = "[PRIVATE]"

        var strValue = strPrivate
        var strPublic = strPrivate

        if (value.ienCopyType == EnmCopyType.PRIVATE_TO_PUBLIC) {
            strValue = strAccountId
            strPublic = "[PUBLIC]"
        }

        value.strValue = "CASE" +
                " WHEN N_ID_STORE = 0 THEN '$strPublic'" +
                " ELSE '$strValue'" +
                " END"

    }

    /**
     * Reads the highest auto-increment id that this account and device own in the table and stores
     * it as a new LAST_USED_IDS row tagged with blnPrivate and the table name. A table without an
     * auto-increment field, or a maximum of 0, stores nothing. Only tables built from
     * createUserDeviceKeyFields have an auto-increment field here, so the S_ID_USER and
     * S_ID_DEVICE columns in the query exist for every table that reaches it.
     */
    private fun updateLastUsedId(blnPrivate: Boolean, tableName: String) {
        // Restitution
        val restitution = RestitutionManager()

        val strPrivate = "[PRIVATE]"

        val field = findAutoIncrementField(tableName)

        // If there is no auto increment fields, there is no last used ID
        if (field == null) {
            restitution.dispose()

            return
        }

        // Read last used id value
        val strSql = ("SELECT MAX(" + field.strName + ") AS N_MAX_ID"
                + " FROM " + tableName + " WHERE S_ID_USER = :strAccountId"
                + " AND S_ID_DEVICE = :strDeviceId")

        val query = database.objGetPreparedQuery(strSql)

        // Private rows carry '[PRIVATE]' as their user id, so the private maximum is looked up
        // under that value instead of the account id.
        if (blnPrivate) {
            query.setString("strAccountId", strPrivate)
        } else {
            query.setString("strAccountId", strAccountId)
        }

        val strDeviceId = inpDTO.getSessionString("strDeviceId")

        query.setString("strDeviceId", strDeviceId)

        val rcsLastUsedId = database.rcsExecuteQuery(query, true, restitution)
        val nLastUsedId = rcsLastUsedId.intGet("N_MAX_ID")

        // If the maximum ID is 0, this means that there is no last used ID value to be stored
        if (nLastUsedId == 0) {
            restitution.dispose()

            return
        }

        // Save to database
        val clsMaker = ClsUpdateMaker()

        clsMaker.addField("B_PRIVATE", blnPrivate)
        clsMaker.addField("S_TABLE_NAME", tableName)
        clsMaker.addField("I_LAST_USED_ID", nLastUsedId)

        // The table name is prefixed with database.strOwner here, unlike the unprefixed name used
        // by deleteLastUsedIds.
        val insertUsedIdsStatement = clsMaker.objGetInsert(database.strOwner + "LAST_USED_IDS")

        database.executeUpdate(insertUsedIdsStatement)

        // Restitution
        restitution.dispose()
    }

    /**
     * Fetches server changes and applies them locally. The current time is cut to whole seconds,
     * so a millisecond value ending in 5789 becomes one ending in 5000. A failed server call
     * clears the server sync flag and rethrows. After that the last sync date and server time are
     * read, constraints and sync triggers are switched off through the restitution, flags from the
     * previous download are cleared, and the received inserts, updates and deletes are applied in
     * that order.
     */
    private fun downloadServerChanges() {
        // Restitution
        val restitution = RestitutionManager()

        // If information is private, the reference group will be "[PRIVATE]"
        val deviceId = inpDTO.getSessionString("strDeviceId")
        val strGroup = if (blnPrivateData) "[PRIVATE]" else strGroupId

        // Read current time, to the second: the last sync date saved from it keeps whole seconds,
        // and the rows stamped with it must not come out newer than that date at the next sync.
        datCurrentSync = Date(TimeUtil.now().time / 1000 * 1000)

        // Add input values
        httpDispatcher.addInput("strAccountName", strAccountId)
        httpDispatcher.addInput("strAccountPassword", strAccountPassword)
        httpDispatcher.addInput("strDeviceId", deviceId)
        httpDispatcher.addInput("strGroupId", strGroup)
        // The sync type string itself is sent as strFullCopy, so the server receives CLIENT,
        // SERVER or any other value unchanged.
        httpDispatcher.addInput("strFullCopy", strSynchronizationType)
        httpDispatcher.addInput("strApplicationVersion", AppInfo.versionName)

        val clientTime = java.util.Date()

        httpDispatcher.addInput("datClientTime", clientTime)

        // Ask server for information
        try {
            // On a failed call resetSyncFlag runs before the exception propagates; this method has
            // not written to the database yet at that point.
            httpDispatcher.executeWithTimeouts("retrieve-server-changes.php", 0, 0)
        } catch (exception: Exception) {
            // Reset sync flag
            resetSyncFlag()

            // Throw exception to end processing
            throw exception
        }

        // Initialize last sync time
        datLastSync = receptor.datGetLastSync(blnPrivateData)

        // Read server time
        datServerCurrentSync = httpDispatcher.getDate("datServerCurrentSync")

        // Disable foreign key constraints
        receptor.disableForeignKeyConstraints(restitution)

        // Disable sync triggers
        receptor.disableSyncTriggers(restitution)

        // Reset update from server flags
        resetUpdatedFromServerFlags()

        // Read record sets that the server sends to the client
        recordsToInsert = httpDispatcher.getOutputMap("cltToInsert")
        recordsToUpdate = httpDispatcher.getOutputMap("cltToUpdate")
        recordsToDelete = httpDispatcher.getOutputMap("cltToDelete")

        // Update database
        applyInserts()
        // Updates run after inserts and before deletes, all with constraints and sync triggers
        // off; each failing table or record is logged and skipped rather than stopping the others.
        applyUpdatedRecords()
        applyDeletes()

        ensureNullableRelations()

        // Restitution
        restitution.dispose()
    }

    /**
     * Builds the metadata for every synchronized table: EXTERNAL_USERS, UNITS, CATEGORIES, STORES,
     * ITEMS, STORES_ITEMS and PRICES. The flags decide key columns, the privacy column, id
     * filtering and image handling. Every loop over tables picks up a table added here; it needs a
     * blnUserId field, or findUserIdFieldName throws when its privacy condition is built, and an
     * image table also needs an entry in initImageSubFolders.
     */
    private fun initTables() {
        tables = StringKeyMap()
        nullableRelations = ArrayList()

        // Field types
        val inmInteger = IntRecordset.EnmFieldType.INTEGER
        val inmString = IntRecordset.EnmFieldType.STRING
        val inmDouble = IntRecordset.EnmFieldType.DOUBLE

        // External users
        var group = createUserDeviceKeyFields()

        // Auto-increment primary key; together with S_ID_USER and S_ID_DEVICE from
        // createUserDeviceKeyFields it forms the key used in update and delete WHERE clauses.
        var field = ClsSyncField("I_ID_EXTERNAL_USER")

        field.inmType = inmInteger
        field.blnPk = true
        field.blnAutoincrement = true

        group.add(field.strName, field)

        field = ClsSyncField("S_NAME")
        field.inmType = inmString

        group.add(field.strName, field)

        tables.add("EXTERNAL_USERS", group)

        // Units
        group = createUserDeviceKeyFields()

        field = ClsSyncField("N_ID_UNIT")

        field.inmType = inmInteger
        field.blnPk = true
        field.blnAutoincrement = true

        group.add(field.strName, field)

        field = ClsSyncField("S_DES_UNIT")
        field.inmType = inmString

        group.add(field.strName, field)

        tables.add("UNITS", group)

        // Categories
        group = createUserDeviceKeyFields()

        field = ClsSyncField("N_ID_CATEGORY")

        field.inmType = inmInteger
        field.blnPk = true
        field.blnAutoincrement = true

        group.add(field.strName, field)

        field = ClsSyncField("S_DES_CATEGORY")
        field.inmType = inmString
        group.add(field.strName, field)

        field = ClsSyncField("S_IMAGE")
        field.blnImage = true
        field.inmType = inmString
        group.add(field.strName, field)

        tables.add("CATEGORIES", group)

        // Stores
        group = createUserDeviceKeyFields()

        field = ClsSyncField("N_ID_STORE")

        field.inmType = inmInteger
        field.blnPk = true
        field.blnAutoincrement = true

        group.add(field.strName, field)

        field = ClsSyncField("S_DES_STORE")
        field.inmType = inmString
        group.add(field.strName, field)

        field = ClsSyncField("F_DISCOUNT")
        field.inmType = inmDouble
        group.add(field.strName, field)

        field = ClsSyncField("S_IMAGE")
        field.blnImage = true
        field.inmType = inmString
        group.add(field.strName, field)

        tables.add("STORES", group)

        // Item
        group = createUserDeviceKeyFields()

        field = ClsSyncField("N_ID_ITEM")

        field.inmType = inmInteger
        field.blnPk = true
        field.blnAutoincrement = true

        group.add(field.strName, field)

        field = ClsSyncField("S_DES_ITEM")
        field.inmType = inmString
        group.add(field.strName, field)

        field = ClsSyncField("S_ID_USER_UNITS")
        field.inmType = inmString
        group.add(field.strName, field)

        field = ClsSyncField("S_ID_DEVICE_UNITS")
        field.inmType = inmString
        group.add(field.strName, field)

        field = ClsSyncField("N_ID_UNIT")
        field.inmType = inmInteger
        group.add(field.strName, field)

        nullableRelations.add(ClsNullableRelation("Unit", "Item"))

        field = ClsSyncField("S_ID_USER_CATEGORIES")
        field.inmType = inmString
        group.add(field.strName, field)

        nullableRelations.add(ClsNullableRelation("Category", "Item"))

        field = ClsSyncField("S_ID_DEVICE_CATEGORIES")
        field.inmType = inmString
        group.add(field.strName, field)

        field = ClsSyncField("N_ID_CATEGORY")
        field.inmType = inmInteger
        group.add(field.strName, field)

        field = ClsSyncField("F_TARGET_STOCK")
        field.inmType = inmDouble
        group.add(field.strName, field)

        field = ClsSyncField("F_CURRENT_STOCK")
        field.inmType = inmDouble
        group.add(field.strName, field)

        field = ClsSyncField("F_QUANTITY")
        field.inmType = inmDouble
        group.add(field.strName, field)

        field = ClsSyncField("S_NOTES")
        field.inmType = inmString
        group.add(field.strName, field)

        field = ClsSyncField("S_IMAGE")
        field.blnImage = true
        field.inmType = inmString
        group.add(field.strName, field)

        tables.add("ITEMS", group)

        // Store items
        group = StringKeyMap()

        // STORES_ITEMS is built without createUserDeviceKeyFields: its key combines the store and
        // item keys, and S_ID_USER_STORES is the user id column its privacy conditions test. It
        // has no auto-increment field, so no '> 0' filter or last used id applies to it.
        field = ClsSyncField("S_ID_USER_STORES")
        field.inmType = inmString
        field.blnPk = true
        field.blnUserId = true
        // During copyData this column takes the CASE expression from resolveStoreTypeValue instead
        // of the generic S_ID_USER handling.
        field.objOnResolveCopyValue = ResultHolder<ClsOnResolveCopyValue> { value -> resolveStoreTypeValue(value) }

        group.add(field.strName, field)

        field = ClsSyncField("S_ID_DEVICE_STORES")
        field.inmType = inmString
        field.blnPk = true
        field.objOnResolveCopyValue = ResultHolder<ClsOnResolveCopyValue> { value -> resolveStoreIdValue(value) }

        group.add(field.strName, field)

        // Part of the key but not auto-increment, so copies and erasures of this table include
        // rows pointing at store 0.
        field = ClsSyncField("N_ID_STORE")
        field.inmType = inmInteger
        field.blnPk = true

        group.add(field.strName, field)

        field = ClsSyncField("S_ID_USER_ITEMS")
        field.inmType = inmString
        field.blnPk = true

        group.add(field.strName, field)

        field = ClsSyncField("S_ID_DEVICE_ITEMS")
        field.inmType = inmString
        field.blnPk = true

        group.add(field.strName, field)

        field = ClsSyncField("N_ID_ITEM")
        field.inmType = inmInteger
        field.blnPk = true

        group.add(field.strName, field)

        field = ClsSyncField("N_STATE")
        field.inmType = inmInteger

        group.add(field.strName, field)

        field = ClsSyncField("B_ACTIVE")
        field.inmType = inmInteger

        group.add(field.strName, field)

        field = ClsSyncField("S_ID_REMOTE_USER")
        field.inmType = inmString

        group.add(field.strName, field)

        field = ClsSyncField("S_ID_USER_EXTERNAL_USERS")
        field.inmType = inmString

        group.add(field.strName, field)

        field = ClsSyncField("S_ID_DEVICE_EXTERNAL_USERS")
        field.inmType = inmString

        group.add(field.strName, field)

        field = ClsSyncField("I_ID_EXTERNAL_USER")
        field.inmType = inmInteger

        group.add(field.strName, field)

        tables.add("STORES_ITEMS", group)

        // Price
        group = createUserDeviceKeyFields()

        field = ClsSyncField("N_ID_PRICE")

        field.inmType = inmInteger
        field.blnPk = true
        field.blnAutoincrement = true

        group.add(field.strName, field)

        field = ClsSyncField("F_PRICE")
        field.inmType = inmDouble
        group.add(field.strName, field)

        field = ClsSyncField("F_AMOUNT")
        field.inmType = inmDouble
        group.add(field.strName, field)

        field = ClsSyncField("F_UNIT_PRICE")
        field.inmType = inmDouble
        group.add(field.strName, field)

        field = ClsSyncField("S_DES_PRICE")
        field.inmType = inmString
        group.add(field.strName, field)

        field = ClsSyncField("D_LAST_UPDATE")
        field.inmType = IntRecordset.EnmFieldType.DATE
        group.add(field.strName, field)

        // PRICES references stores through the same resolvers, so copied prices follow their
        // stores' rewritten user and device values.
        field = ClsSyncField("S_ID_USER_STORES")
        field.inmType = inmString
        field.objOnResolveCopyValue = ResultHolder<ClsOnResolveCopyValue> { value -> resolveStoreTypeValue(value) }

        group.add(field.strName, field)

        field = ClsSyncField("S_ID_DEVICE_STORES")
        field.inmType = inmString
        field.objOnResolveCopyValue = ResultHolder<ClsOnResolveCopyValue> { value -> resolveStoreIdValue(value) }

        group.add(field.strName, field)

        field = ClsSyncField("N_ID_STORE")
        field.inmType = inmInteger

        group.add(field.strName, field)

        field = ClsSyncField("S_ID_USER_ITEMS")
        field.inmType = inmString

        group.add(field.strName, field)

        field = ClsSyncField("S_ID_DEVICE_ITEMS")
        field.inmType = inmString

        group.add(field.strName, field)

        field = ClsSyncField("N_ID_ITEM")
        field.inmType = inmInteger

        group.add(field.strName, field)

        field = ClsSyncField("B_SELECTED")
        field.inmType = IntRecordset.EnmFieldType.BOOLEAN

        group.add(field.strName, field)

        tables.add("PRICES", group)

        // Entries
        tableEntries = ArrayList(tables.entries)
    }

    /**
     * Only tables listed here collect image copy and image deletion entries; the value is the sub
     * folder name used in image paths and output maps.
     */
    private fun initImageSubFolders() {
        imageSubFolders = StringKeyMap()

        imageSubFolders.add("CATEGORIES", "category")
        imageSubFolders.add("ITEMS", "item")
        imageSubFolders.add("STORES", "store")
    }

    /**
     * Asks the server to set the sync flag to 0 for this account, group and device; called when a
     * download or full-copy call fails.
     */
    private fun resetSyncFlag() {
        // Call server
        val deviceId = inpDTO.getSessionString("strDeviceId")

        httpDispatcher.addInput("strAccountName", strAccountId)
        httpDispatcher.addInput("strGroupId", strGroupId)
        httpDispatcher.addInput("strDeviceId", deviceId)
        httpDispatcher.addInput("intFlagValue", 0)

        httpDispatcher.execute("set-sync-flag.php")
    }

    /**
     * Sends every local insert, update and delete within the change window to the server, then
     * keeps the server's list of images to upload. Private data is sent under group '[PRIVATE]'.
     * The three record maps are recreated first, replacing whatever a preceding download stored in
     * them.
     */
    private fun uploadClientChanges() {
        // Reference group to be used by the server
        val deviceId = inpDTO.getSessionString("strDeviceId")
        val group = if (blnPrivateData) "[PRIVATE]" else strGroupId

        // Prepare records to be uploaded to the server
        recordsToInsert = StringKeyMap()
        recordsToUpdate = StringKeyMap()
        recordsToDelete = StringKeyMap()

        buildSyncRecords()

        // Upload information to the server

        // Input values
        httpDispatcher.addInput("strAccountName", strAccountId)
        httpDispatcher.addInput("strAccountPassword", strAccountPassword)
        httpDispatcher.addInput("strDeviceId", deviceId)
        httpDispatcher.addInput("strGroupId", group)
        // Null in CLIENT mode; after a download it is the server time read from that response.
        httpDispatcher.addInput("datServerCurrentSync", datServerCurrentSync)
        httpDispatcher.addInput("cltToInsert", recordsToInsert)
        httpDispatcher.addInput("cltToUpdate", recordsToUpdate)
        httpDispatcher.addInput("cltToDelete", recordsToDelete)

        val clientTime = java.util.Date()
        httpDispatcher.addInput("datClientTime", clientTime)

        // Execution
        httpDispatcher.executeWithTimeouts("process-client-changes.php", 0, 0)

        // Images to be uploaded
        imagesToUpload = httpDispatcher.getObject("cltToUploadImages") as StringKeyMap<StringKeyMap<String>>
    }

    /**
     * Collects local changes per table. Inserts are always gathered; updates and deletes only when
     * a previous sync date exists, so the first sync sends every qualifying row as an insert.
     */
    private fun buildSyncRecords() {
        // Add data to "insert" and "update" record sets
        for (entry in tables.entries) {
            // Retrieve entry values
            val strTableName = entry.key
            val tableFields = entry.value

            // Insert records
            val tableInserts = fetchNewRecords(strTableName, tableFields)

            recordsToInsert.add(strTableName, tableInserts)

            // Update records
            if (datLastSync != null) {
                val tableUpdates = fetchUpdatedRecords(strTableName, tableFields)

                recordsToUpdate.add(strTableName, tableUpdates)
            }
        }

        // Add data to "delete" record set
        if (datLastSync != null) {
            // Deletes come from the DELETED_ log tables and carry primary key values only.
            for (entry in tableEntries) {
                // Retrieve entry values
                val strTableName = entry.key
                val tableFields = entry.value

                // Delete records
                val tableDeletes = fetchDeletedRecords(strTableName, tableFields)

                recordsToDelete.add(strTableName, tableDeletes)
            }
        }
    }

    /**
     * Binds each map entry to the statement parameter of the same name, so map keys must equal the
     * placeholder names built from the same field names.
     */
    private fun bindValues(statement: IntPreparedStatement, values: StringKeyMap<Any?>) {
        for (entry in values.entries) {
            statement.setObject(entry.key, entry.value)
        }
    }

    /**
     * True only when the table is in the metadata and every given name is one of its fields. Names
     * from the server are concatenated into SQL text, so this check runs before any statement is
     * built from them.
     */
    private fun hasKnownFields(tableName: String, fieldNames: Collection<String>): Boolean {
        if (!tables.containsKey(tableName)) {
            return false
        }

        val tableFields = tables.objSafeGet(tableName) as StringKeyMap<ClsSyncField>

        return fieldNames.all { tableFields.containsKey(it) }
    }

    /**
     * Returns the first field flagged blnImage, or null; here only CATEGORIES, STORES and ITEMS
     * have one, S_IMAGE.
     */
    private fun findImageField(tableName: String): String? {
        // Retrieve table fields
        val tableFields = tables.objSafeGet(tableName) as StringKeyMap<ClsSyncField>

        // Find image field
        for (field in tableFields.values) {
            if (field.blnImage) {
                return field.strName
            }
        }

        return null
    }

    /**
     * Example: for STORES_ITEMS in public mode this yields S_ID_USER_STORES <> '[PRIVATE]'. Throws
     * when the table has no user id field.
     */
    private fun buildPrivacyCondition(tableName: String): String {
        // Retrieve user ID field name
        val strUserIdFieldName = findUserIdFieldName(tableName)

        // Verify private/public data using the user ID field
        return "$strUserIdFieldName $privacyCondition '[PRIVATE]'"
    }

    /**
     * Returns the column expression to select for a field. In private mode the S_ID_USER_UPDATE
     * column becomes a CASE that keeps NULL and otherwise yields the account id, aliased back to
     * S_ID_USER_UPDATE so readRecord still finds the column by name; every other name is returned
     * unchanged.
     */
    private fun qualifyUserUpdateField(fieldName: String): String {
        // By default, no transformation
        var strFieldName = fieldName

        // The S_ID_USER_UPDATE field requires special attention whenever the current field is S_ID_USER
        val strIdUserUpdate = "S_ID_USER_UPDATE"

        if (blnPrivateData && StringUtil.isEqual(strFieldName, strIdUserUpdate) && strFieldName.startsWith("S_ID_USER")) {

            strFieldName = ("CASE WHEN " + strFieldName + " IS NULL THEN NULL"
                    + " ELSE '" + strAccountId + "'"
                    + " END"
                    + " AS " + strFieldName)
        }

        return strFieldName
    }

    /**
     * Example: public mode with group g1 and sub folder item gives ../psl/images/g1/item; private
     * mode with account acc gives ../psl/images/[PRIVATE]/acc/item.
     */
    private fun buildImagePath(subFolder: String): String {
        return if (blnPrivateData) {
            "../psl/images/[PRIVATE]/" + strAccountId + "/" + subFolder
        } else {
            "../psl/images/$strGroupId/$subFolder"
        }
    }

    /**
     * Returns the field flagged blnUserId, cached per table; throws NetworkException when the
     * table has none.
     */
    private fun findUserIdFieldName(tableName: String): String {
        // Verify cache
        if (userIdFieldNames.containsKey(tableName)) {
            return userIdFieldNames.strGet(tableName)
        }

        // Retrieve table fields
        val tableFields = tables.objSafeGet(tableName) as StringKeyMap<ClsSyncField>

        // Find field
        for (field in tableFields.values) {
            if (field.blnUserId) {
                userIdFieldNames.add(tableName, field.strName)

                return field.strName
            }
        }

        // Throw exception
        val strMessage = "Error finding a user ID field name\nTable name: $tableName"

        throw NetworkException(strMessage)
    }

    /**
     * Applies each table's updates from the server; tables not in the metadata are logged and
     * skipped.
     */
    private fun applyUpdatedRecords() {
        for (entry in recordsToUpdate.entries) {
            // Retrieve entry values
            val tableName = entry.key
            val clsGroup = entry.value as StringKeyMap<Any?>

            if (!tables.containsKey(tableName)) {
                logSyncError("Unknown table received in a synchronization", tableName)

                continue
            }

            updateRecords(tableName, clsGroup)
        }
    }

    /**
     * Updates records whose primary keys come in cltPk and new values in cltNormal. The first
     * record fixes the column list, so all records of a table must carry the same field names.
     * Each update also sets D_TIMESTAMP to datCurrentSync and B_UPDATED_FROM_SERVER to 1. For
     * image tables the stored image name is read before the update and compared with the new one
     * to queue downloads and deletions.
     */
    private fun updateRecords(tableName: String, records: StringKeyMap<Any?>) {
        // Restitution
        val restitution = RestitutionManager()

        // Don't continue if no records have to be updated
        if (records.size == 0) {
            return
        }

        // Image management
        var strImageField: String?

        strImageField = findImageField(tableName)

        var strSubFolder: String? = null
        var strImagePath: String? = null
        var imagesToDownload: StringKeyMap<String>? = null
        var imagesToDelete: StringKeyMap<String>? = null
        var strImageSql: String? = null

        if (strImageField != null) {
            strSubFolder = imageSubFolders.strGet(tableName)
            // The local maps shadow the class fields of the same names; this. reaches the class
            // maps, and the locals hold their entries for this table's sub folder.
            imagesToDownload = getOrCreateFolder(this.imagesToDownload, strSubFolder)
            imagesToDelete = getOrCreateFolder(this.imagesToDelete, strSubFolder)
            strImagePath = buildImagePath(strSubFolder)
            strImageSql = "SELECT $strImageField FROM $tableName"
        }

        // Read single record
        val mapRecord = records.getFirst() as StringKeyMap<Any>?

        val mapPk = mapRecord!!.cltGetStringKey("cltPk") as StringKeyMap<Any?>
        val mapNormalValues = mapRecord.cltGetStringKey("cltNormal") as StringKeyMap<Any?>

        // A single unknown name skips the whole table, not just one record.
        if (!hasKnownFields(tableName, mapPk.keys) || !hasKnownFields(tableName, mapNormalValues.keys)) {
            logSyncError("Unknown field received in a synchronization", tableName)
            restitution.dispose()

            return
        }

        // Create SQL statement
        val clsMaker = ClsUpdateMaker()

        // Normal fields are added without values and bound per record by name through bindValues;
        // only the timestamp and the flag get fixed values.
        for (entry in mapNormalValues.entries) {
            clsMaker.addField(entry.key as String, null)
        }

        clsMaker.addField("D_TIMESTAMP", datCurrentSync)
        clsMaker.addField("B_UPDATED_FROM_SERVER", 1)

        // Statement
        var strWhereClause = ""
        var strFieldOperator = ""
        val clsParameters = ClsSqlParameters()

        // Example: keys S_ID_USER, S_ID_DEVICE and N_ID_UNIT give S_ID_USER = :S_ID_USER AND
        // S_ID_DEVICE = :S_ID_DEVICE AND N_ID_UNIT = :N_ID_UNIT. The operator starts empty so no
        // leading AND appears.
        for (entry in mapPk.entries) {
            val fieldName = entry.key as String
            strWhereClause += "$strFieldOperator$fieldName = :$fieldName"
            clsParameters.add(fieldName, null)
            strFieldOperator = " AND "
        }

        // Image query
        var imageQuery: IntPreparedStatement? = null

        if (strImageField != null) {
            // The image query reuses the same WHERE clause and parameter set, so binding the cltPk
            // values fits both statements.
            imageQuery = database.objGetPreparedQuery("$strImageSql WHERE $strWhereClause", clsParameters)
        }

        // Update query
        val updateQuery = clsMaker.objGetUpdate(tableName, strWhereClause, clsParameters)

        // Iterate over each entry in map
        for (aRecord in records.values) {
            // Read data
            val valuesRecord = aRecord as StringKeyMap<Any>

            val map_pk = valuesRecord.cltGetStringKey("cltPk") as StringKeyMap<Any?>
            val mapNormal = valuesRecord.cltGetStringKey("cltNormal") as StringKeyMap<Any?>

            if (strImageField != null) {
                bindValues(imageQuery!!, map_pk)

                // Submit query
                val rcsImage: IntRecordset
                // If the old image cannot be read, the record is logged and skipped without being
                // updated.
                try {
                    rcsImage = database.rcsExecuteQuery(imageQuery, true, restitution)
                } catch (ex: ItfSqlException) {
                    logSyncError("Error retrieving a record that is about to be updated in a synchronization", ex.message ?: "")

                    continue
                }

                // Read old and new image values
                val strOldValue = rcsImage.strGet(strImageField)
                val strNewValue = mapNormal.strGet(strImageField)

                val strImageName: String

                // Determine if the image must be downloaded or deleted
                if (strOldValue == null) {
                    // No old and a new name queues a download; an old and no new name queues a
                    // deletion; two different names queue both; equal names or two nulls queue
                    // nothing. Downloads map the image name to its server path, deletions map the
                    // old name to itself.
                    if (strNewValue != null) {
                        strImageName = "$strImagePath/$strNewValue"

                        imagesToDownload!!.add(strNewValue, strImageName)
                    }
                    // Old value does not exist
                } else if (strNewValue == null) {
                    // Must be deleted
                    imagesToDelete!!.add(strOldValue, strOldValue)
                } else if (!StringUtil.isEqual(strOldValue, strNewValue)) {
                    // Must be deleted, and then downloaded
                    strImageName = "$strImagePath/$strNewValue"

                    imagesToDownload!!.add(strNewValue, strImageName)
                    imagesToDelete!!.add(strOldValue, strOldValue)
                }
            }

            // Update information in the database
            bindValues(updateQuery, map_pk)

            // Binding both maps fills every placeholder: keys for the WHERE clause, normal values
            // for the SET list.
            bindValues(updateQuery, mapNormal)

            try {
                // A failed update is logged and the loop goes on with the next record; image
                // changes queued above for that record stay queued.
                database.executeUpdate(updateQuery, true)
            } catch (ex: ItfSqlException) {
                // Log error
                logSyncError("Error updating information in a synchronization", ex.message ?: "")
            }
        }

        // Restitution
        restitution.dispose()
    }

    /**
     * Empties, for the current scope only, the DELETED_ log table of each synchronized table;
     * synchronize calls it last, after saving the sync date.
     */
    private fun purgeDeletionLog() {
        for (tableName in tables.keys) {
            // SQL
            val deletedTableName = "DELETED_$tableName"

            val strSql = ("DELETE FROM " + deletedTableName
                    + " WHERE " + buildPrivacyCondition(tableName))

            // Execution
            database.executeRawStatement(strSql)
        }
    }

    /**
     * Clears B_UPDATED_FROM_SERVER in the current scope before new server rows are applied, so
     * afterwards the flag marks only rows written by this download. fetchNewRecords and
     * fetchUpdatedRecords skip flagged rows, which keeps an upload that follows the download from
     * sending those rows back.
     */
    private fun resetUpdatedFromServerFlags() {
        // Partial SQL statement
        val strUpdateFlagStatement = (" SET B_UPDATED_FROM_SERVER = 0"
                + " WHERE B_UPDATED_FROM_SERVER = 1")

        // Update all tables
        for (strTableName in tables.keys) {
            // Complete the UPDATE statement
            var strSql = "UPDATE $strTableName$strUpdateFlagStatement"

            strSql += " AND " + buildPrivacyCondition(strTableName)

            // Update flag
            database.executeRawStatement(strSql)
        }
    }

    /**
     * Starts a field group with the S_ID_USER and S_ID_DEVICE key columns; S_ID_USER becomes the
     * table's user id column for privacy conditions.
     */
    private fun createUserDeviceKeyFields(): StringKeyMap<ClsSyncField> {
        // Output value
        val clsOutput = StringKeyMap<ClsSyncField>()

        // Field types
        val inmString = IntRecordset.EnmFieldType.STRING

        // Fields to be added
        val clsUserId = ClsSyncField("S_ID_USER")
        clsUserId.inmType = inmString
        clsUserId.blnPk = true
        clsUserId.blnUserId = true

        clsOutput.add(clsUserId.strName, clsUserId)

        val clsDeviceId = ClsSyncField("S_ID_DEVICE")
        clsDeviceId.inmType = inmString
        clsDeviceId.blnPk = true

        clsOutput.add(clsDeviceId.strName, clsDeviceId)

        // Return statement
        return clsOutput
    }

    /**
     * Returns the map for the sub folder, creating and registering an empty one on first use so
     * later calls add to the same map.
     */
    private fun getOrCreateFolder(folders: StringKeyMap<StringKeyMap<String>>, subFolder: String): StringKeyMap<String> {
        if (folders.containsKey(subFolder)) {
            return folders.objSafeGet(subFolder) as StringKeyMap<String>
        }
        // Must be created
        val folder = StringKeyMap<String>()

        folders.add(subFolder, folder)

        return folder
    }

    /**
     * Reads the listed fields of the current row into a flat name-to-value map, using each field's
     * declared type.
     */
    private fun readRecord(recordsSet: IntRecordset, fields: StringKeyMap<ClsSyncField>): StringKeyMap<Any> {
        val clsOutput = StringKeyMap<Any>()

        for (mapEntry in fields.entries) {
            val clsObjVal = recordsSet.objGet(mapEntry.key, mapEntry.value.inmType)
            clsOutput.add(mapEntry.key, clsObjVal)
        }

        return clsOutput
    }

    /**
     * Splits the current row into cltPk for key fields and cltNormal for the rest, the shape
     * updateRecords reads from the server.
     */
    private fun readKeyedRecord(recordsSet: IntRecordset, fields: StringKeyMap<ClsSyncField>): StringKeyMap<Any> {
        // Primary key and other fields
        val clsPkFields = StringKeyMap<Any>()
        val clsNormalFields = StringKeyMap<Any>()

        // Iterate through each selected field
        for (mapEntry in fields.entries) {
            val strFieldName = mapEntry.key
            val clsField = mapEntry.value

            // Retrieve value
            val clsObjVal = recordsSet.objGet(strFieldName, clsField.inmType)

            // Determine where to put the value
            if (clsField.blnPk) {
                clsPkFields.add(strFieldName, clsObjVal)
            } else {
                clsNormalFields.add(strFieldName, clsObjVal)
            }
        }

        // Organize groups in a single map and return
        val clsOutput = StringKeyMap<Any>()

        clsOutput.add("cltPk", clsPkFields)
        clsOutput.add("cltNormal", clsNormalFields)

        return clsOutput
    }

    /**
     * Reads all remaining rows, keyed by position as strings: the first row under 0, the next
     * under 1 and so on. An empty result gives an empty map.
     */
    private fun readRecordSet(
            recordsSet: IntRecordset,
            fields: StringKeyMap<ClsSyncField>,
            blnSeparateFields: Boolean
    ): StringKeyMap<StringKeyMap<Any>> {
        // Output value
        val clsOutput = StringKeyMap<StringKeyMap<Any>>()

        // Iterate through each record
        var i = 0

        while (recordsSet.blnNext()) {
            // Read record's fields as a map
            val clsMap = (if (blnSeparateFields) readKeyedRecord(recordsSet, fields) else readRecord(recordsSet, fields))

            // Add to output
            clsOutput.add(i.toString(), clsMap)

            // Increase counter
            i++
        }

        // Return statement
        return clsOutput
    }

    /**
     * Selects the key fields of rows logged in DELETED_ plus the table name, for the current
     * scope, with D_TIMESTAMP after datLastSync and up to datCurrentSync. The result maps
     * positions to flat key maps, the shape deleteTableRecords reads.
     */
    private fun fetchDeletedRecords(
            tableName: String, fields: StringKeyMap<ClsSyncField>): StringKeyMap<StringKeyMap<Any>> {
        // Restitution
        val restitution = RestitutionManager()

        // Primary key selection
        var strSql = "SELECT "
        val pkFields = StringKeyMap<ClsSyncField>()

        for (field in fields.values) {
            if (field.blnPk) {
                strSql += qualifyUserUpdateField(field.strName) + ", "

                pkFields.add(field.strName, field)
            }
        }

        // Remove last comma and complete SQL statement
        strSql = StringUtil.removeLastCharacters(strSql, 2)
        // Removing two characters drops the trailing comma and space, so SELECT A, B, followed by
        // a space becomes SELECT A, B.
        strSql += " FROM DELETED_$tableName"

        // Apply where clause
        strSql += (" WHERE " + buildPrivacyCondition(tableName)
                + " AND D_TIMESTAMP > :datLastSync"
                + " AND D_TIMESTAMP <= :datCurrentSync")

        // Prepare SQL query
        val query = database.objGetPreparedQuery(strSql)

        query.setDate("datLastSync", datLastSync)
        query.setDate("datCurrentSync", datCurrentSync)

        // Execute query
        val resultSet = database.rcsExecuteQuery(query, restitution)

        // Iterate through each record
        val clsOutput = readRecordSet(resultSet, pkFields, false)

        // Restitution
        restitution.dispose()

        // Return statement
        return clsOutput
    }

    /**
     * Selects every field of rows inserted in the current scope within the change window and not
     * written by a server download. Rows with an auto-increment value of 0 or less, such as the
     * default store with N_ID_STORE 0, are left out.
     */
    private fun fetchNewRecords(tableName: String, fields: StringKeyMap<ClsSyncField>): StringKeyMap<StringKeyMap<Any>> {
        // Restitution
        val restitution = RestitutionManager()

        // Fields selection
        var strSql = "SELECT "

        for (field in fields.values) {
            strSql += qualifyUserUpdateField(field.strName) + ", "
        }

        // Remove last comma and complete SQL statement
        strSql = StringUtil.removeLastCharacters(strSql, 2)
        strSql += " FROM $tableName"

        // Apply where clause
        strSql += " WHERE " + buildPrivacyCondition(tableName)

        // Filter first sync records
        if (datLastSync != null) {
            // With no previous sync the lower bound is dropped, so the first upload sends every
            // qualifying row inserted up to datCurrentSync.
            strSql += " AND D_INSERT > :datLastSync"
        }

        // Add missing where clauses
        strSql += (" AND D_INSERT <= :datCurrentSync"
                + " AND B_UPDATED_FROM_SERVER = 0")

        // Filter auto increment fields
        val autoIncrementField = findAutoIncrementField(tableName)

        if (autoIncrementField != null) {
            strSql += " AND " + autoIncrementField.strName + " > 0"
        }

        // Prepare SQL query
        val query = database.objGetPreparedQuery(strSql)

        if (datLastSync != null) {
            query.setDate("datLastSync", datLastSync)
        }

        query.setDate("datCurrentSync", datCurrentSync)

        // Execute query
        val resultSet = database.rcsExecuteQuery(query, restitution)

        // Iterate through each record
        val clsOutput = readRecordSet(resultSet, fields, false)

        // Restitution
        restitution.dispose()

        // Return statement
        return clsOutput
    }

    /**
     * Selects rows changed in the window but not inserted in it, so a row both inserted and edited
     * since the last sync goes out once, as an insert. Rows are split into key and normal fields.
     * buildSyncRecords calls it only when datLastSync is set, since the query binds it
     * unconditionally.
     */
    private fun fetchUpdatedRecords(tableName: String, fields: StringKeyMap<ClsSyncField>): StringKeyMap<StringKeyMap<Any>> {
        // Restitution
        val restitution = RestitutionManager()

        // Fields selection
        var strSql = "SELECT "

        for (field in fields.values) {
            strSql += qualifyUserUpdateField(field.strName) + ", "
        }

        // Remove last comma and complete SQL statement
        strSql = StringUtil.removeLastCharacters(strSql, 2)
        strSql += " FROM $tableName"

        // Apply where clause
        strSql += (" WHERE " + buildPrivacyCondition(tableName)
                + " AND B_UPDATED_FROM_SERVER = 0"
                + " AND D_TIMESTAMP > :datLastSync"
                + " AND D_TIMESTAMP <= :datCurrentSync"
                + " AND (D_INSERT <= :datLastSync OR D_INSERT > :datCurrentSync)")

        // Filter auto increment fields
        val autoIncrementField = findAutoIncrementField(tableName)

        if (autoIncrementField != null) {
            strSql += " AND " + autoIncrementField.strName + " > 0"
        }

        // Prepare SQL query
        val query = database.objGetPreparedQuery(strSql)

        query.setDate("datLastSync", datLastSync)
        query.setDate("datCurrentSync", datCurrentSync)

        // Execute query
        val resultSet = database.rcsExecuteQuery(query, restitution)

        // Iterate through each record
        val clsOutput = readRecordSet(resultSet, fields, true)

        // Restitution
        restitution.dispose()

        // Return statement
        return clsOutput
    }

    /**
     * Notes the table's image sub folder in the copy set for the given direction; tables without
     * images are ignored.
     */
    private fun recordImageCopy(type: EnmCopyType, tableName: String) {
        // Skip table if it doesn't manage images
        if (!imageSubFolders.containsKey(tableName)) {
            return
        }

        // Prepare image folders
        val copyImages: StringKeyMap<String>

        copyImages = (if (type == EnmCopyType.PRIVATE_TO_PUBLIC)
            copyPrivateToPublicImages
        else
            copyPublicToPrivateImages)

        val strSubFolder = imageSubFolders.strGet(tableName)

        copyImages.add(strSubFolder, strSubFolder)
    }

    /**
     * Duplicates the table's rows of one scope into the other with one INSERT ... SELECT from the
     * same table. Key columns are rewritten per field so copies get the target scope's user and
     * device values; D_INSERT and D_TIMESTAMP become now and B_UPDATED_FROM_SERVER becomes 0.
     * Source rows stay in place; publishData erases them afterwards.
     */
    private fun copyTableRecords(type: EnmCopyType, tableName: String, fields: StringKeyMap<ClsSyncField>) {
        // On resolve copy value object
        val resolveValue = ClsOnResolveCopyValue()

        resolveValue.ienCopyType = type

        // Build selection and insertion fields statement
        var strFields = ""
        var strValues = ""
        var strAdditionalCondition = ""

        for (field in fields.values) {
            // The auto-increment field adds a '> 0' filter, keeping rows with id 0, such as the
            // default store, out of the copy.
            if (field.blnAutoincrement) {
                strAdditionalCondition = " AND " + field.strName + " > 0"
            }

            strFields += field.strName + ", "

            // If there is a callback, use it
            if (field.objOnResolveCopyValue != null) {
                // Callbacks are checked first, so store reference columns use their resolvers even
                // though their names start with S_ID_USER or S_ID_DEVICE.
                resolveValue.strValue = ""

                field.objOnResolveCopyValue!!.resolve(resolveValue)

                strValues += resolveValue.strValue
            } else if (field.strName == "S_ID_USER_UPDATE") {
                // S_ID_USER_UPDATE is tested before the S_ID_USER prefix, which it would also
                // match; it receives a quoted note such as 'Copied from private data'.
                var strUpdate = "Copied from"

                if (type == EnmCopyType.PRIVATE_TO_PUBLIC) {
                    strUpdate += " private data"
                } else {
                    strUpdate += " public data"
                }

                strUpdate = "'$strUpdate'"

                strValues += strUpdate
            } else if (field.strName.startsWith("S_ID_USER")) {
                val strValue: String

                // User columns become the bound account id when publishing, or the literal
                // '[PRIVATE]' when copying into private data.
                strValue = if (type == EnmCopyType.PRIVATE_TO_PUBLIC) {
                    // Use the account id
                    ":strAccountId"
                } else {
                    // Use the "[PRIVATE]"
                    "'[PRIVATE]'"
                }

                strValues += strValue
            } else if (field.strName.startsWith("S_ID_DEVICE")) {
                val strValue: String

                // Device columns are kept when publishing; when copying to private data they
                // become an SQL concatenation of the column, '_' and a user column whose name the
                // next lines derive from the device column name.
                if (type == EnmCopyType.PRIVATE_TO_PUBLIC) {
                    // Keep the original value
                    strValue = field.strName
                } else {
                    // Get the full user name
                    val numStartUserFrom = field.strName.length - "S_ID_DEVICE".length

                    val strFullUserName = "S_ID_USER" + StringUtil.substringFrom(field.strName, numStartUserFrom)

                    // Combine the device with the user
                    strValue = field.strName + " || '_' || " + strFullUserName
                }

                strValues += strValue
            } else {
                strValues += field.strName
            }

            strValues += ", "
        }

        // Build update statement
        val clsParameters = ClsSqlParameters()
        val strPrivacyOperator: String

        // Publishing reads rows whose user id is '[PRIVATE]' and binds strAccountId; copying to
        // private reads all other rows.
        if (type == EnmCopyType.PRIVATE_TO_PUBLIC) {
            clsParameters.add("strAccountId", strAccountId)
            strPrivacyOperator = "="
        } else {
            strPrivacyOperator = "<>"
        }

        val strWhereClause = " " + findUserIdFieldName(tableName) + " " + strPrivacyOperator + " '[PRIVATE]'" + strAdditionalCondition

        strFields += "D_INSERT"
        strValues += ":datNow"

        val datNow = TimeUtil.now()

        strFields += ", D_TIMESTAMP"
        strValues += ", :datNow"
        clsParameters.add("datNow", datNow)

        strFields += ", B_UPDATED_FROM_SERVER"
        strValues += ", 0"

        // Example for UNITS when publishing, fields in metadata order: INSERT INTO UNITS
        // (S_ID_USER, S_ID_DEVICE, N_ID_UNIT, S_DES_UNIT, D_INSERT, D_TIMESTAMP,
        // B_UPDATED_FROM_SERVER) SELECT :strAccountId, S_ID_DEVICE, N_ID_UNIT, S_DES_UNIT,
        // :datNow, :datNow, 0 FROM UNITS WHERE S_ID_USER = '[PRIVATE]' AND N_ID_UNIT > 0.
        var strSql = "INSERT INTO $tableName ($strFields)"

        strSql += (" SELECT " + strValues
                + " FROM " + tableName
                + " WHERE " + strWhereClause)

        // Execute statement
        val clsQuery = database.objGetPreparedUpdate(strSql, clsParameters)

        database.executeUpdate(clsQuery)

        // Record image folder names
        recordImageCopy(type, tableName)
    }

    /**
     * Inserts the public default store: user '[PUBLIC]', device '[LOCAL]', id 0, and the
     * receptor's description written into the SQL as a literal. With id 0 the '> 0' filters keep
     * it out of uploads, copies and erasures; deleteDefaultStore removes it.
     */
    private fun insertDefaultStores() {
        // Fields and values
        val strIdUser = "[PUBLIC]"
        val strIdDevice = "[LOCAL]"
        val nStore = 0

        // Create SQL statement
        var strFields = "S_ID_USER"
        var strValues = "'$strIdUser'"

        strFields += ", S_ID_DEVICE"
        strValues += ", '$strIdDevice'"

        strFields += ", N_ID_STORE"
        strValues += ", $nStore"

        strFields += ", S_DES_STORE"
        strValues += ", '" + receptor.getStrPublicPredefinedStoreDesc() + "'"

        strFields += ", D_INSERT"
        strValues += ", :datNow"

        strFields += ", D_TIMESTAMP"
        strValues += ", :datNow"

        strFields += ", B_UPDATED_FROM_SERVER"
        strValues += ", 0"

        val strSql = "INSERT INTO STORES ($strFields) VALUES ($strValues)"

        // Statement
        val query = database.objGetPreparedUpdate(strSql)

        query.setDate("datNow", TimeUtil.now())

        // Execute statement
        database.executeUpdate(query)
    }

    /**
     * Applies each table's deletions from the server; tables not in the metadata are logged and
     * skipped.
     */
    private fun applyDeletes() {
        for (entry in recordsToDelete.entries) {
            // Retrieve entry values
            val strTableName = entry.key
            val clsGroup = entry.value as StringKeyMap<Any>

            if (!tables.containsKey(strTableName)) {
                logSyncError("Unknown table received in a synchronization", strTableName)

                continue
            }

            deleteTableRecords(strTableName, clsGroup)
        }
    }

    /**
     * Deletes rows by the key fields each server record carries; the first record fixes the key
     * column list. For image tables the stored image name is read first and queued for deletion
     * only if the delete succeeds. Failures per record are logged and the loop continues.
     */
    private fun deleteTableRecords(tableName: String, records: StringKeyMap<Any>) {
        // Restitution
        val restitution = RestitutionManager()

        // Don't continue if no records have to be deleted
        if (records.size == 0) {
            return
        }

        // Image management
        var strImageField: String?

        strImageField = findImageField(tableName)

        var strSubFolder: String? = null
        var imagesToDelete: StringKeyMap<String>? = null
        var strImageSql: String? = null

        if (strImageField != null) {
            strSubFolder = imageSubFolders.strGet(tableName)
            imagesToDelete = getOrCreateFolder(this.imagesToDelete, strSubFolder)
            strImageSql = "SELECT $strImageField FROM $tableName"
        }

        // Read single record
        val mapPk = records.getFirst() as StringKeyMap<Any?>

        if (!hasKnownFields(tableName, mapPk.keys)) {
            logSyncError("Unknown field received in a synchronization", tableName)
            restitution.dispose()

            return
        }

        // Create SQL statement
        val clsParameters = ClsSqlParameters()

        var strSql = "DELETE FROM $tableName"

        var strWhereClause = ""

        for (entry in mapPk.entries) {
            val strFieldName = entry.key as String
            strWhereClause += strFieldName + " = :" + strFieldName + " AND "
            clsParameters.add(strFieldName, null)
        }

        // Five characters remove the trailing ' AND ', so A = :A AND B = :B AND becomes A = :A AND
        // B = :B.
        strWhereClause = StringUtil.removeLastCharacters(strWhereClause, 5)

        // Apply where clause
        strSql += " WHERE $strWhereClause"

        // Image query
        var clsImageSql: IntPreparedStatement? = null

        if (strImageField != null) {
            clsImageSql = database.objGetPreparedQuery(strImageSql + " WHERE " + strWhereClause, clsParameters)
        }

        // Prepare statement
        val clsSql = database.objGetPreparedUpdate(strSql, clsParameters)

        // Iterate over each entry in map
        for (aRecord in records.values) {
            // Read data
            val mapRecord = aRecord as StringKeyMap<Any?>

            var strOldValue: String? = null

            // Image management
            if (strImageField != null) {
                bindValues(clsImageSql!!, mapRecord)

                // Submit query
                val rcsImage: IntRecordset
                try {
                    rcsImage = database.rcsExecuteQuery(clsImageSql, true, restitution)
                } catch (ex: ItfSqlException) {
                    logSyncError("Error retrieving a record that is about to be deleted in a synchronization", ex.message ?: "")

                    continue
                }

                // Read old image value
                strOldValue = rcsImage.strGet(strImageField)
            }

            // Delete record
            bindValues(clsSql, mapRecord)

            try {
                database.executeUpdate(clsSql, true)

                // Delete old image
                if (strImageField != null && strOldValue != null) {
                    // Queued only after the row is gone, so a failed delete keeps its image.
                    imagesToDelete!!.add(strOldValue, strOldValue)
                }
            } catch (ex: ItfSqlException) {
                // Log error
                logSyncError("Error deleting information in a synchronization", ex.message ?: "")
            }
        }

        // Restitution
        restitution.dispose()
    }

    private fun ensureNullableRelations() {
        for (clsNullableRelation in nullableRelations) {
            clsNullableRelation.ensureIntegrity()
        }
    }

    /**
     * Removes the stored last used ids of one scope, with B_PRIVATE true for private;
     * eraseLocalData calls it before wiping that scope.
     */
    private fun deleteLastUsedIds(blnPrivate: Boolean) {
        // SQL statement and output
        val strSql = ("DELETE FROM LAST_USED_IDS"
                + " WHERE B_PRIVATE = :blnPrivateData")

        // Statement
        val query = database.objGetPreparedUpdate(strSql)

        query.setBoolean("blnPrivateData", blnPrivate)

        // Execute statement
        database.executeUpdate(query)
    }

    /**
     * Adds the table's image sub folder to the private set, the public set, or both for ALL.
     */
    private fun recordImageDeletion(type: EnmLocalDataDeletionType, tableName: String) {
        // Skip table if it doesn't manage images
        if (!imageSubFolders.containsKey(tableName)) {
            return
        }

        // Prepare image folders
        val strSubFolder = imageSubFolders.strGet(tableName)

        if (type == EnmLocalDataDeletionType.PRIVATE) {
            deletePrivateImages.add(strSubFolder, strSubFolder)
        } else if (type == EnmLocalDataDeletionType.PUBLIC) {
            deletePublicImages.add(strSubFolder, strSubFolder)
        } else {
            deletePrivateImages.add(strSubFolder, strSubFolder)
            deletePublicImages.add(strSubFolder, strSubFolder)
        }
    }

    /**
     * Deletes only the default store row, matched by user '[PUBLIC]', device '[LOCAL]' and id 0,
     * which the '> 0' filter in eraseLocalData leaves behind.
     */
    private fun deleteDefaultStore() {
        // Field values
        val strIdUser = "[PUBLIC]"
        val strIdDevice = "[LOCAL]"
        val nStore = 0

        // Create SQL statement
        var strSql = ("DELETE FROM STORES"
                + " WHERE S_ID_USER = :strIdUser")

        strSql += " AND S_ID_DEVICE = :strIdDevice"
        strSql += " AND N_ID_STORE = $nStore"

        // Statement
        val query = database.objGetPreparedUpdate(strSql)

        query.setString("strIdUser", strIdUser)
        query.setString("strIdDevice", strIdDevice)

        // Execute statement
        database.executeUpdate(query)
    }

    /**
     * Tells the server the full copy has been applied, passing the server time from the download;
     * on failure the sync flag is reset and the exception rethrown.
     */
    private fun finishFullCopy() {
        // If information is private, the reference group will be "[PRIVATE]"
        val deviceId = inpDTO.getSessionString("strDeviceId")
        val strGroup = if (blnPrivateData) "[PRIVATE]" else strGroupId

        // Add input values
        httpDispatcher.addInput("strAccountName", strAccountId)
        httpDispatcher.addInput("strAccountPassword", strAccountPassword)
        httpDispatcher.addInput("strDeviceId", deviceId)
        httpDispatcher.addInput("strGroupId", strGroup)
        httpDispatcher.addInput("datServerCurrentSync", datServerCurrentSync)

        // Ask server for information
        try {
            httpDispatcher.execute("finish-full-copy-from-server.php")
        } catch (exception: Exception) {
            // Reset sync flag
            resetSyncFlag()

            // Throw exception to end processing
            throw exception
        }
    }

    private fun initImageCopySets() {
        copyPrivateToPublicImages = StringKeyMap()
        copyPublicToPrivateImages = StringKeyMap()

        deletePrivateImages = StringKeyMap()
        deletePublicImages = StringKeyMap()
    }

    /**
     * Called from the blnPrivateData setter, not from init, so these maps exist only after that
     * property is assigned.
     */
    private fun initImageTransactionSets() {
        imagesToUpload = StringKeyMap()
        imagesToDelete = StringKeyMap()
        imagesToDownload = StringKeyMap()
    }

    /**
     * Applies each table's inserts from the server; tables not in the metadata are logged and
     * skipped.
     */
    private fun applyInserts() {
        for (entry in recordsToInsert.entries) {
            // Retrieve entry values
            val strTableName = entry.key

            val clsGroup = entry.value as StringKeyMap<Any>?

            if (!tables.containsKey(strTableName)) {
                logSyncError("Unknown table received in a synchronization", strTableName)

                continue
            }

            insertTableRecords(strTableName, clsGroup!!)
        }
    }

    /**
     * Inserts the server rows of one table, using the first row's field names as columns and
     * adding D_INSERT and D_TIMESTAMP as datCurrentSync and B_UPDATED_FROM_SERVER as 1. A
     * non-empty image name queues a download of that name from the table's image path. A failed
     * row is logged and skipped; unknown field names skip the whole table.
     */
    private fun insertTableRecords(tableName: String, records: StringKeyMap<Any>) {
        // Don't continue if no records have to be inserted
        if (records.size == 0) {
            return
        }

        // Read single record
        val mapRecord = records.getFirst() as StringKeyMap<Any?>?

        if (!hasKnownFields(tableName, mapRecord!!.keys)) {
            logSyncError("Unknown field received in a synchronization", tableName)

            return
        }

        // Create SQL query
        val clsMaker = ClsUpdateMaker()

        for (entry in mapRecord!!.entries) {
            clsMaker.addField(entry.key as String, null)
        }

        clsMaker.addField("D_INSERT", datCurrentSync)
        clsMaker.addField("D_TIMESTAMP", datCurrentSync)
        clsMaker.addField("B_UPDATED_FROM_SERVER", 1)

        val clsSql = clsMaker.objGetInsert(tableName)

        // Image management
        var strImageField = findImageField(tableName)

        var strSubFolder: String? = null
        var strImagePath: String? = null
        var mapImagesToDownload: StringKeyMap<String>? = null

        if (strImageField != null) {
            strSubFolder = imageSubFolders.strGet(tableName)
            mapImagesToDownload = getOrCreateFolder(this.imagesToDownload, strSubFolder)
            strImagePath = buildImagePath(strSubFolder)
        }

        // Iterate over each entry in map
        for (aRecord in records.values) {
            // Read data
            val clsFieldsToInsert = aRecord as StringKeyMap<Any?>?

            // Bind value to query
            bindValues(clsSql, clsFieldsToInsert!!)

            // Execute query
            try {
                database.executeUpdate(clsSql)

                if (strImageField == null) {
                    continue
                }

                // Extract image name
                val strImageName = clsFieldsToInsert.strGet(strImageField)

                if (StringUtil.isNotEmpty(strImageName)) {
                    mapImagesToDownload!!.add(strImageName!!, "$strImagePath/$strImageName")
                }
            } catch (ex: ItfSqlException) {
                // Log error and continue
                logSyncError("Error inserting information in a synchronization", ex.message ?: "")
            }
        }
    }

    /**
     * Copies every synchronized table into the other scope with foreign key constraints off, then
     * stores fresh last used ids for the target scope: private when copying public to private,
     * public when publishing.
     */
    fun copyData(pIenCopyType: EnmCopyType) {
        // Restitution
        val restitution = RestitutionManager()

        // Disable foreign key constraints
        receptor.disableForeignKeyConstraints(restitution)

        for (entry in tables.entries) {
            // Retrieve entry values
            val strTableName = entry.key
            val clsTableFields = entry.value

            copyTableRecords(pIenCopyType, strTableName, clsTableFields)
        }

        // Update last used IDs
        recalculateLastUsedIDs(pIenCopyType != EnmCopyType.PRIVATE_TO_PUBLIC)

        // Restitution
        restitution.dispose()
    }

    /**
     * Deletes local rows of one scope from every table, or all rows for ALL, after removing that
     * scope's last used ids. Rows with an auto-increment id of 0 or less stay, and for PUBLIC and
     * ALL the default store is then deleted on its own. Foreign key constraints are off
     * throughout; with blnKeepLog false, log deletions are also disabled through the same
     * restitution.
     */
    fun eraseLocalData(pIenLocalDataDeletionType: EnmLocalDataDeletionType, blnKeepLog: Boolean) {
        // Restitution
        val restitution = RestitutionManager()

        // Variables
        var strWhereDataType: String? = null
        var blnDeleteDefaultStore = false

        // Determine the deletion type and the "where data type"
        if (pIenLocalDataDeletionType == EnmLocalDataDeletionType.PRIVATE) {
            // Delete private last used IDs
            deleteLastUsedIds(true)

            // The condition suffix is appended to each table's user id column; ALL leaves it null
            // and skips that part of the WHERE clause.
            strWhereDataType = " = '[PRIVATE]'"
        } else if (pIenLocalDataDeletionType == EnmLocalDataDeletionType.PUBLIC) {
            deleteLastUsedIds(false)

            // The default store must be deleted
            blnDeleteDefaultStore = true

            strWhereDataType = " <> '[PRIVATE]'"
        } else {
            // Delete private and public last used IDs
            deleteLastUsedIds(true)
            deleteLastUsedIds(false)

            // The default store must be deleted
            blnDeleteDefaultStore = true
        }

        // Disable FK constraints
        receptor.disableForeignKeyConstraints(restitution)

        // Disable log deletions unless specified otherwise
        if (!blnKeepLog) {
            receptor.disableLogDeletions(restitution)
        }

        // Erase records on all tables, in reverse order
        val iteEntries = ReverseIterable.of(tableEntries)

        // Tables are processed in the reverse of their entry order in tables.
        for (entry in iteEntries) {
            // Retrieve entry values
            val strTableName = entry.key

            // Build and execute SQL queries to delete data
            var strWhereClause = ""
            var strSeparator = " WHERE "

            if (pIenLocalDataDeletionType != EnmLocalDataDeletionType.ALL) {
                // Find the user ID field name
                val strUserIdField = findUserIdFieldName(strTableName)

                // Example: PUBLIC on ITEMS gives DELETE FROM ITEMS WHERE S_ID_USER <> '[PRIVATE]'
                // AND N_ID_ITEM > 0; ALL on STORES_ITEMS, which has no auto-increment field, gives
                // DELETE FROM STORES_ITEMS with no condition.
                strWhereClause = " WHERE " + strUserIdField + strWhereDataType
                strSeparator = " AND "
            }

            // Find the auto increment field
            val autoIncrementField = findAutoIncrementField(strTableName)

            if (autoIncrementField != null) {
                strWhereClause += strSeparator + autoIncrementField.strName + " > 0"
            }

            // Record the image deletion
            recordImageDeletion(pIenLocalDataDeletionType, strTableName)

            // Compose the SQL statement
            val strSql = "DELETE FROM $strTableName$strWhereClause"

            // Execute SQL query
            database.executeRawStatement(strSql)
        }

        // Delete default store unless specified otherwise
        if (blnDeleteDefaultStore) {
            deleteDefaultStore()
        }

        // Restitution
        restitution.dispose()
    }

    /**
     * Publishes private data: inserts the default store, copies private rows to the public scope,
     * then erases the private rows without disabling log deletions.
     */
    fun publishData() {
        // Prepare default store
        insertDefaultStores()

        // Copy data to public
        copyData(EnmCopyType.PRIVATE_TO_PUBLIC)

        // Erase private data
        eraseLocalData(EnmLocalDataDeletionType.PRIVATE, true)
    }

    /**
     * Appends one LAST_USED_IDS row for each table that has a nonzero maximum id for this account
     * and device in the chosen scope.
     */
    fun recalculateLastUsedIDs(blnPrivate: Boolean) {
        // Update all tables
        for (tableName in tables.keys) {
            updateLastUsedId(blnPrivate, tableName)
        }
    }

    /**
     * Puts the four image copy and deletion sets into outDTO under cltImageReorganization.
     */
    fun setImageReorganizationOutput() {
        // Generate output
        val outputValue = StringKeyMap<Any>()

        outputValue.add("cltCopyPrivateToPublic", copyPrivateToPublicImages)
        outputValue.add("cltCopyPublicToPrivate", copyPublicToPrivateImages)

        outputValue.add("cltDeletePrivate", deletePrivateImages)
        outputValue.add("cltDeletePublic", deletePublicImages)

        // Set value in output DTO
        outDTO.setExtraValue("cltImageReorganization", outputValue)
    }

    /**
     * Puts the image download, deletion and upload maps into outDTO under cltImageTransactions, in
     * a sub map keyed by scope. The shared map is created once and then reused, so a private and a
     * public run writing to the same outDTO both end up in it.
     */
    fun setImageTransactionOutput() {
        // Prepare output values
        val outputValue = StringKeyMap<Any>()

        outputValue.add("cltToDeleteImages", imagesToDelete)
        outputValue.add("cltToDownloadImages", imagesToDownload)
        outputValue.add("cltToUploadImages", imagesToUpload)

        // Retrieve existing extra values
        val clsExtraValues = outDTO.extraData
        val clsImageTransactions: StringKeyMap<Any>

        if (clsExtraValues.containsKey("cltImageTransactions")) {
            clsImageTransactions = clsExtraValues.cltGetStringKey("cltImageTransactions") as StringKeyMap<Any>
        } else {
            clsImageTransactions = StringKeyMap()

            outDTO.setExtraValue("cltImageTransactions", clsImageTransactions)
        }

        // Add transactions to output
        clsImageTransactions.add(if (blnPrivateData) "cltPrivateImageTransactions" else "cltPublicImageTransactions", outputValue)
    }

    /**
     * Runs one synchronization in the mode named by strSynchronizationType. CLIENT only uploads;
     * SERVER wipes the local scope, downloads a full copy, confirms it to the server and
     * recomputes last used ids; any other value downloads then uploads. Every mode then saves
     * datCurrentSync as the scope's last sync time and empties the scope's deletion logs.
     */
    fun synchronize() {
        // No download precedes this upload, so the server time is cleared and datCurrentSync and
        // datLastSync come from the caller.
        if (strSynchronizationType == "CLIENT") {
            datServerCurrentSync = null

            // Upload information
            uploadClientChanges()
        } else if (strSynchronizationType == "SERVER") {
            // Delete existing information
            if (blnPrivateData) {
                // A private full copy erases both scopes; a public one erases public rows and
                // restores the default store before downloading.
                eraseLocalData(EnmLocalDataDeletionType.ALL, false)
            } else {
                eraseLocalData(EnmLocalDataDeletionType.PUBLIC, false)

                // Insert default stores
                insertDefaultStores()
            }

            // Download data from server
            downloadServerChanges()

            // Mark operation as completed in the server
            finishFullCopy()

            // Update last used IDs
            if (blnPrivateData) {
                // After a private full copy both scopes' ids are recalculated, since the erase
                // above removed the stored ids of both.
                recalculateLastUsedIDs(false)
                recalculateLastUsedIDs(true)
            } else {
                recalculateLastUsedIDs(false)
            }
        } else {
            // Download data from server
            downloadServerChanges()

            // Upload information
            uploadClientChanges()
        }

        // Save last sync time
        receptor.saveLastSync(datCurrentSync, blnPrivateData)

        // Purge old information from deletion log
        purgeDeletionLog()
    }

    /**
     * Metadata for one synchronized column. blnPk puts the value under cltPk and into delete
     * selections; blnUserId marks the column that privacy conditions test; blnAutoincrement drives
     * last used ids and the '> 0' filters; blnImage marks the image name column;
     * objOnResolveCopyValue supplies a custom SQL value in copyTableRecords. inmType must be set
     * before the field is read from a recordset.
     */
    private class ClsSyncField(var strName: String) {
        lateinit var inmType: IntRecordset.EnmFieldType

        var blnPk: Boolean = false
        var blnUserId: Boolean = false
        var blnAutoincrement: Boolean = false
        var blnImage: Boolean = false

        var objOnResolveCopyValue: ResultHolder<ClsOnResolveCopyValue>? = null
    }

    /**
     * Passed to copy value callbacks: ienCopyType is the input and strValue receives the SQL
     * expression. copyTableRecords reuses one instance across fields, clearing strValue before
     * each call.
     */
    private class ClsOnResolveCopyValue {
        lateinit var ienCopyType: EnmCopyType
        var strValue: String = ""
    }

    /**
     * Direction of copyData; it also selects the values that the store resolvers and the
     * S_ID_USER, S_ID_DEVICE and S_ID_USER_UPDATE rules produce.
     */
    enum class EnmCopyType {
        PRIVATE_TO_PUBLIC,
        PUBLIC_TO_PRIVATE
    }

    /**
     * Scope removed by eraseLocalData: PRIVATE rows, PUBLIC rows (every row not marked private),
     * or ALL rows.
     */
    enum class EnmLocalDataDeletionType {
        PRIVATE,
        PUBLIC,
        ALL
    }

    companion object
}
