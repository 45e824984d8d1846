/*
 * Runs the app's server-side business entry points on the device. It sets up a local SQLite
 * database and a remote MySQL connection, and answers viewer requests about stores, accounts, logs
 * and synchronization through the input and output DTOs. Each receptor registers itself in a
 * per-thread slot so static code on that thread can reach it through getObjInstance. Temporary
 * database switches (foreign keys, deletion logging, update triggers) are undone through
 * restitution actions that run when the caller disposes its RestitutionManager. Session values
 * supply the account, group, device and active store, and the HTTP dispatcher carries requests to
 * PHP endpoints.
 */
package com.solbeVex.psl.businessLogic

import android.content.Context

import app.report.ConnectivityCheck
import app.report.resources.RestitutionAction

import com.solbeVex.psl.businessLogic.databaseStructure.ClsDatabaseManager

import app.report.Report
import app.report.Settings
import app.android.AppInfo
import app.android.PreferenceStore
import app.collection.StringKeyMap
import app.error.AppException
import app.error.ErrorReporter
import web.form.OptionList
import web.form.PageContext
import web.form.ParamReader
import app.common.localization.LocalizationManager
import app.core.i18n.Translator
import app.remote.RemoteCall
import app.report.resources.RestitutionManager
import app.core.text.StringUtil

import org.belleVio.ClsForeignFieldFactory
import org.belleVio.ClsOverridableSettings
import org.belleVio.ClsTaskReceptor
import org.belleVio.database.ClsDatabase
import org.belleVio.database.ClsDatabaseSettings
import org.belleVio.database.ClsLocalDatabase
import org.belleVio.database.ClsRemoteDatabase
import org.belleVio.database.ClsUpdateMaker
import org.belleVio.database.entities.ClsEntityManager
import org.belleVio.database.preparedStatement.IntPreparedStatement
import org.belleVio.database.recordset.IntRecordset
import org.belleVio.eventLogger.ClsServerLogger
import org.belleVio.functions.AnnEntryPointMethod

import java.util.Date

/**
 * Concrete receptor whose annotated entry points are reached through objExecute, which binds the
 * thread slot and the request language before handing off to the base class.
 */
class ClsConcreteTaskReceptor : ClsTaskReceptor() {

    /**
     * Translated once per receptor and reused for the viewer's public predefined store label.
     */
    private val publicPredefinedStoreDesc: String = Translator.translate("Public Predefined Store")
    /**
     * Holds the private and public last-sync dates under the keys datLastSync and
     * datLastPublicSync, apart from the copies kept in the VARIABLES table.
     */
    private var businessStore: PreferenceStore = PreferenceStore("ConcreteBusinessLogic")
    /**
     * Set by createDatabases from the database manager after the local database opens, then
     * reported to the viewer by onInitApplication.
     */
    private var addedImages: Boolean = false
    private var addedCloudSync: Boolean = false

    /**
     * Read from the session on every access, so it follows any session change made during the
     * request.
     */
    private val accountId: String
        get() = this.inputDto.getSessionString("strAccountId")

    /**
     * Binds this instance to the current thread so getObjInstance can return it without a
     * reference being passed around.
     */
    init {
        currentReceptor.set(this)
    }

    private val groupId: String
        get() = this.inputDto.getSessionString("strGroupId")

    fun strGetDeviceId(): String {
        return this.inputDto.getSessionString("strDeviceId")
    }

    fun blnPublicMode(): Boolean {
        return inputDto.getSessionBoolean("blnPublicMode")
    }

    fun getStrPublicPredefinedStoreDesc(): String {
        return this.publicPredefinedStoreDesc
    }

    /**
     * Builds the identifier of the built-in store: user [PUBLIC] or [PRIVATE] depending on the
     * session mode, device [LOCAL] and id 0. Id 0 is the same store that onInitApplication looks
     * up and readStores can exclude.
     */
    fun objGetPredefinedStore(): ClsElementIdentifierBL {
        val objStore: ClsElementIdentifierBL = ClsElementIdentifierBL()
        if (this.blnPublicMode()) {
            objStore.setStrUserId("[PUBLIC]")
        } else {
            objStore.setStrUserId("[PRIVATE]")
        }
        objStore.setStrDeviceId("[LOCAL]")
        objStore.setIntId(0)
        return objStore
    }

    /**
     * Fills the identifier from the three session keys, so the active store is only as valid as
     * those session values.
     */
    fun objGetActiveStore(): ClsElementIdentifierBL {
        val objStore: ClsElementIdentifierBL = ClsElementIdentifierBL()
        objStore.setFromSession("strActiveStoreUser", "strActiveStoreDevice", "intActiveStoreId")
        return objStore
    }

    fun strPrivacyCondition(pStrTableName: String): String {
        return this.strPrivacyCondition(pStrTableName, "")
    }

    fun strPrivacyCondition(pStrTableName: String, pStrLinker: String): String {
        return this.strPrivacyCondition(pStrTableName, pStrLinker, null)
    }

    /**
     * Builds a SQL fragment on the owner column. A null mode falls back to the session flag.
     * Example: ("STORES", " AND ", false) gives " AND STORES.S_ID_USER  = '[PRIVATE]'". With true
     * the operator becomes <>, which matches every row not owned by [PRIVATE].
     */
    fun strPrivacyCondition(pStrTableName: String, pStrLinker: String, varPublicMode: Boolean?): String {
        var blnPublicMode: Boolean? = varPublicMode
        var strReturn: String = pStrLinker + pStrTableName + ".S_ID_USER "
        if (blnPublicMode == null) {
            blnPublicMode = inputDto.getSessionBoolean("blnPublicMode")
        }
        strReturn = if (blnPublicMode) {
            "$strReturn <> "
        } else {
            "$strReturn = "
        }
        strReturn += "'[PRIVATE]'"
        return strReturn
    }

    /**
     * Replaces the base properties with those read from settings.properties.
     */
    override fun readSettings() {
        this.properties = Settings.loadProperties("settings.properties")
    }

    // region Entry points

    /*
	 * Initialize the application execution.
	 * Local Variables Needed:
	 * intActiveStoreId
	 * 
	 */
    @AnnEntryPointMethod
    fun onInitApplication() {
        // Collects cleanup for the queries below and is disposed at the end of the method.
        val objRestitutionManager: RestitutionManager = RestitutionManager()
        // These flags come from createDatabases, so they show whether opening the database added
        // images or cloud sync this run.
        this.outputDto.setExtraValue("blnAddedImages", this.addedImages)
        this.outputDto.setExtraValue("blnAddedCloudSync", this.addedCloudSync)
        // Records the session's account id in the VARIABLES table at every start, including an
        // empty one when nobody is logged in.
        this.saveDatabaseVariable("S_CURRENT_ACCOUNT_ID", this.accountId)
        // Only queues the start event in the server logger; nothing is sent here.
        this.sendApplicationStartEvent()
        /* Retrieve Active Store */
        val strSql: String
        var objPrepared: IntPreparedStatement
        var objRecordset: IntRecordset
        strSql = "SELECT S_DES_STORE" +
            " FROM STORES" +
            " WHERE N_ID_STORE = :intStore"
        // One prepared query is used twice, first with the active store id and then with 0 for the
        // predefined store.
        objPrepared = localDatabase.objGetPreparedQuery(strSql)
        // getSessionIntegerObject is unboxed with toInt, so intActiveStoreId must be present in
        // the session.
        objPrepared.setInt("intStore", this.inputDto.getSessionIntegerObject("intActiveStoreId").toInt()
        )
        objRecordset = localDatabase.rcsExecuteQuery(objPrepared, objRestitutionManager)
        // blnNext moves to the first row; no row means the session points at a store that no
        // longer exists locally.
        if (objRecordset.blnNext()) {
            this.outputDto.setExtraValue("strActiveStoreDescription", objRecordset.strGet("S_DES_STORE"))
            this.outputDto.setExtraValue("blnActiveStoreFound", true)
        } else {
            this.outputDto.setExtraValue("blnActiveStoreFound", false)
        }
        /* Retrieve Predefined Store */
        objPrepared.setInt("intStore", 0)
        objRecordset = localDatabase.rcsExecuteQuery(objPrepared, true, objRestitutionManager)
        this.outputDto.setExtraValue("strPrivatePredefinedStoreDescription", objRecordset.strGet("S_DES_STORE"))
        this.outputDto.setExtraValue("strPublicPredefinedStoreDescription", this.publicPredefinedStoreDesc)
        /* Configure remote Database */
        this.configureRemoteDatabase()
        // A failed remote flag reset is logged through logTrappedError, and the initialization
        // still completes.
        try {
            this.resetSyncFlag()
        } catch (objError: Exception) {
            /*
			 * Possible problem with remote access (e.g. no Internet connection, server failure, network failure).
			 * The error is logged and the initialization goes on.
			 */
            val strDesError: String = "Preventive flag reset failed\n" + ErrorReporter.describeError(objError)
            this.logTrappedError(strDesError, ErrorReporter.buildReport(strDesError, objError))
        }

        objRestitutionManager.dispose()
    }

    /*
	 * Verify the account data.
	 * Input Parameters:
	 * strAccountName
	 * strEncryptedPassword
	 * blnAlreadyLogged
	 * blnPasswordConformation
	 * strDeviceId (only when already logged)
	 * 
	 */
    @AnnEntryPointMethod
    fun checkAccount() {
        var strName: String
        var strEncryptedPassword: String
        var blnAlreadyLogged: Boolean
        var blnPasswordConfirmation: Boolean
        // Account fields come from the request extras, not the session, because the account is
        // still being verified.
        strName = this.inputDto.getExtraString("strAccountName")
        strEncryptedPassword = this.inputDto.getExtraString("strEncryptedPassword")
        blnAlreadyLogged = this.inputDto.getExtraBoolean("blnAlreadyLogged")
        // The input key is read as blnPasswordConformation but forwarded as
        // blnPasswordConfirmation, so the two spellings must stay as they are.
        blnPasswordConfirmation = this.inputDto.getExtraBoolean("blnPasswordConformation")
        this.httpDispatcher.addInput("strAccountName", strName)
        this.httpDispatcher.addInput("strAccountPassword", strEncryptedPassword)
        this.httpDispatcher.addInput("blnAlreadyLogged", blnAlreadyLogged)
        this.httpDispatcher.addInput("blnPasswordConfirmation", blnPasswordConfirmation)
        // The device id is forwarded only when the viewer says the user is already logged in;
        // strName is reused to hold it.
        if (blnAlreadyLogged) {
            strName = this.inputDto.getExtraString("strDeviceId")
            this.httpDispatcher.addInput("strDeviceId", strName)
        }
        // The response is produced by the server script; this method writes nothing to the output
        // DTO.
        this.httpDispatcher.execute("check-account.php")
    }

    /**
     * Retrieve data from Stores and send the list plus the active store to the viewer using the
     * output dto.
     * Input Parameters:
     * None
     * Local Variables Needed:
     * intActiveStoreId
     *
     */
    @Suppress("UNUSED")
    @AnnEntryPointMethod
    fun readStores() {
        var strSql: String
        val objPrepared: IntPreparedStatement
        val objRestitutionManager: RestitutionManager
        val blnExclude: Boolean
        val objOptionsList: OptionList
        val objOptionsDataSet: StringKeyMap<String>
        val objSelectedDataSet: StringKeyMap<Any>
        val objRecordset: IntRecordset

        // # STEP Create the restitution manager
        objRestitutionManager = RestitutionManager()
        // # STEP Execute query to retrieve stores
        blnExclude = if (inputDto.formData.containsKey("mHdnExcludePredefinedStore")) inputDto.getFormBooleanObject("mHdnExcludePredefinedStore") else false
        strSql = "SELECT S_ID_USER, S_ID_DEVICE, N_ID_STORE, S_DES_STORE, S_IMAGE" +
            " FROM STORES"
        if (blnExclude) {
            // Removes the predefined store, whose id is always 0, from the list.
            strSql += " WHERE N_ID_STORE <> 0"
        }
        strSql += " ORDER BY S_DES_STORE"
        objPrepared = localDatabase.objGetPreparedQuery(strSql)
        objRecordset = localDatabase.rcsExecuteQuery(objPrepared, true, objRestitutionManager)
        // # STEP Create the option list of stores
        objOptionsDataSet = StringKeyMap()
        objOptionsDataSet.add("strUser", "S_ID_USER")
        objOptionsDataSet.add("strDeviceId", "S_ID_DEVICE")
        // Builds options with N_ID_STORE as the integer value, S_DES_STORE as the text and S_IMAGE
        // as the image, and attaches each row's owner and device under strUser and strDeviceId.
        objOptionsList = objRecordset.objCreateDataSet("N_ID_STORE",
            IntRecordset.EnmFieldType.INTEGER, "S_DES_STORE", "S_IMAGE", null,
            objOptionsDataSet
        )
        // # STEP Set the selected value on the active store
        objOptionsList.selectedValue = this.inputDto.getSessionIntegerObject("intActiveStoreId")
        objSelectedDataSet = StringKeyMap()
        objSelectedDataSet.add("strUser", inputDto.getSessionString("strActiveStoreUser"))
        objSelectedDataSet.add("strDeviceId", inputDto.getSessionString("strActiveStoreDevice"))
        objOptionsList.dataSet = objSelectedDataSet
        // # STEP Send the option list to the viewer
        this.outputDto.setExtraValue("objStores", objOptionsList)
        // # STEP Dispose the restitution manager
        objRestitutionManager.dispose()
    }

    // endregion

    // region Protected methods

    override fun createForeignFieldFactory(): ClsForeignFieldFactory {
        // The three factory overrides hand the base class this app's concrete implementations.
        return ClsConcreteForeignFieldFactory()
    }

    override fun createOverridableSettings(): ClsOverridableSettings {
        return ClsConcreteSettings()
    }

    override fun createEntityManager(): ClsEntityManager {
        return ClsCEM()
    }

    override fun createDatabases() {
        // The manager is the local database's open helper, and it reports whether opening added
        // images or cloud sync.
        val objDatabaseManager = ClsDatabaseManager(application)
        // Local database
        val objLocalDatabase = ClsLocalDatabase(ClsDatabase.EnmDatabaseType.SQLITE)
        localDatabase = objLocalDatabase
        objLocalDatabase.setObjOpenHelper(objDatabaseManager)
        // Opening must come before the flags are read at the end, since the manager sets them
        // while the database opens.
        localDatabase.open()
        // Remote database
        val enmRemoteType = ClsDatabase.EnmDatabaseType.MYSQL
        // This configured remote database serves as the template that configureRemoteDatabase
        // copies with shorter timeouts.
        remoteDatabase = ClsRemoteDatabase(enmRemoteType)
        remoteDatabase.setStrKey("ENCRYPTION_KEY_PLACEHOLDER")
        remoteDatabase.setIntConnectTimeout(20000)
        remoteDatabase.setIntReadTimeout(30000)
        // Read only after localDatabase.open so they reflect what this open did.
        this.addedImages = objDatabaseManager.getBlnAddedImages()
        this.addedCloudSync = objDatabaseManager.getBlnAddedCloudSync()
    }

    @AnnEntryPointMethod
    fun resetRemoteTestData() {
        // Sends a fixed test account and group with the real device id to erase-information.php.
        httpDispatcher.addInput("strAccountName", "USER_TEST")
        httpDispatcher.addInput("strGroupId", "SHOPPING_GROUP_TEST")
        httpDispatcher.addInput("strDeviceId", this.strGetDeviceId())
        httpDispatcher.execute("erase-information.php")
    }

    @AnnEntryPointMethod
    fun persistLog() {
        /* Retrieve the list of events */
        val lstEvents: ArrayList<Report>

        // The extra must hold an ArrayList of Report, otherwise the cast throws a
        // ClassCastException.
        @Suppress("UNCHECKED_CAST")
        lstEvents = inputDto.getExtraObject("arrPendingEvents") as ArrayList<Report>
        /* Store them on the session */
        ClsServerLogger.objInstance.addEvents(lstEvents)
        /* Persist the log */
        ClsServerLogger.objInstance.persist()
        /* Send the persistence result to the viewer */
        this.outputDto.setExtraValue("blnEventsPersisted", ClsServerLogger.objInstance.blnEventsPersisted)
    }

    /**
     * Executes the requested logic.
     *
     * @return PageContext object containing the requested logic data.
     * @throws Exception If there is an error during method execution.
     */
    override fun objExecute(
        pStrClass: String?, pStrMethod: String?, pObjInputDTO: ParamReader?,
    ): PageContext {
        // Set the receptor instance to allow use of static methods in the receptor
        currentReceptor.get() ?: currentReceptor.set(this)
        // Set the current language for the objets requested to the server.
        httpDispatcher?.let {
            val locale = LocalizationManager.getObjInstance().objCurrentLanguage
            it.setSessionValue("strLanguage", locale.strGetLanguage())
            it.setSessionValue("strRegion", locale.strGetRegion())
        }
        return super.objExecute(pStrClass, pStrMethod, pObjInputDTO)
    } // endregion

    // region Public methods

    fun datGetLastSync(blnPrivate: Boolean): Date? {
        val strKey: String

        // Private and public sync dates use separate keys, matching the ones saveLastSync writes.
        strKey = if (blnPrivate) "datLastSync" else "datLastPublicSync"
        return businessStore.getDate(strKey)
    }

    fun disableForeignKeyConstraints(pObjRestitutionManager: RestitutionManager) {
        // The restore action is registered before the constraints are disabled, so disposing the
        // manager turns them back on.
        val objAction = RestitutionAction()
        objAction.setAction {
            enableForeignKeyConstraints(this@ClsConcreteTaskReceptor)
        }
        pObjRestitutionManager.addAction(objAction)
        localDatabase.disableForeignKeyConstraints()
    }

    /**
     * Deletion logging is switched off through the B_LOG_DELETIONS variable in the VARIABLES
     * table, and the registered action sets it back to true on dispose.
     */
    fun disableLogDeletions(pObjRestitutionManager: RestitutionManager) {
        val objAction = RestitutionAction()
        objAction.setAction {
            enableLogDeletions(this@ClsConcreteTaskReceptor)
        }
        pObjRestitutionManager.addAction(objAction)
        this.saveDatabaseVariable("B_LOG_DELETIONS", false)
    }

    /**
     * Each call registers its own restore action, so one dispose re-enables both deletion logging
     * and update triggers.
     */
    fun disableSyncTriggers(pObjRestitutionManager: RestitutionManager) {
        this.disableLogDeletions(pObjRestitutionManager)
        this.disableUpdateTriggers(pObjRestitutionManager)
    }

    /**
     * Stops update triggers via B_EXECUTE_UPDATE_TRIGGERS, with the restore action setting it back
     * to true.
     */
    private fun disableUpdateTriggers(pObjRestitutionManager: RestitutionManager) {
        val objAction = RestitutionAction()
        objAction.setAction {
            enableUpdateTriggers(this@ClsConcreteTaskReceptor)
        }
        pObjRestitutionManager.addAction(objAction)
        this.saveDatabaseVariable("B_EXECUTE_UPDATE_TRIGGERS", false)
    }

    fun intGetNextId(pStrTable: String): Int {
        // Uses the private counter unless the session is in public mode.
        return this.intGetNextId(pStrTable, !this.inputDto.getSessionBoolean("blnPublicMode"))
    }

    /**
     * Keeps one counter per table and privacy flag in LAST_USED_IDS, increments it and stores the
     * new value. Example: with no row it returns 1 and inserts a row holding 1; with a stored 7 it
     * returns 8 and updates the row to 8.
     */
    fun intGetNextId(pStrTable: String, blnPrivate: Boolean): Int {
        var strSQL: String
        val objRestitutionManager: RestitutionManager
        val objPrepared: IntPreparedStatement
        val objUpdate: IntPreparedStatement
        val objRecordset: IntRecordset
        var blnInsert: Boolean = false
        var intNextId: Int
        val objUpdateMaker: ClsUpdateMaker
        objRestitutionManager = RestitutionManager()
        strSQL = "SELECT I_LAST_USED_ID" + " FROM LAST_USED_IDS" +
            " WHERE S_TABLE_NAME = :strTableName" + " AND B_PRIVATE = :blnPrivate"
        objPrepared = this.localDatabase.objGetPreparedQuery(strSQL)
        objPrepared.setString("strTableName", pStrTable)
        objPrepared.setBoolean("blnPrivate", blnPrivate)
        objRecordset = this.localDatabase.rcsExecuteQuery(objPrepared, objRestitutionManager)
        if (objRecordset.blnNext()) {
            intNextId = objRecordset.intGet("I_LAST_USED_ID")
        } else {
            intNextId = 0
            blnInsert = true
        }
        intNextId++

        // CREATE PREPARED STATEMENT FOR INSERT/UPDATE
        objUpdateMaker = ClsUpdateMaker()
        objUpdateMaker.addField("I_LAST_USED_ID", intNextId)
        // The first id for a table/privacy pair needs an insert with both key columns; later ids
        // update the existing row matched on them.
        if (blnInsert) {
            objUpdateMaker.addField("B_PRIVATE", blnPrivate)
            objUpdateMaker.addField("S_TABLE_NAME", pStrTable)
            objUpdate = objUpdateMaker.objGetInsert("LAST_USED_IDS")
        } else {
            strSQL = "B_PRIVATE = :blnPrivate" + " AND S_TABLE_NAME = :strTableName"
            objUpdate = objUpdateMaker.objGetUpdate("LAST_USED_IDS", strSQL)
            objUpdate.setBoolean("blnPrivate", blnPrivate)
            objUpdate.setString("strTableName", pStrTable)
        }

        // EXECUTE UPDATE
        localDatabase.executeUpdate(objUpdate)
        objRestitutionManager.dispose()
        return intNextId
    }

    fun saveDatabaseVariable(pStrName: String, value: Any?) {
        val objPreparedStatement: IntPreparedStatement
        // INSERT OR REPLACE replaces a row that clashes on a unique key instead of failing, and
        // the value is bound as an untyped object.
        objPreparedStatement = this.localDatabase.objGetPreparedUpdate("INSERT OR REPLACE INTO VARIABLES (S_NAME, V_VALUE) VALUES (:strName, :vrnValue)")
        objPreparedStatement.setString("strName", pStrName)
        objPreparedStatement.setObject("vrnValue", value)
        this.localDatabase.executeUpdate(objPreparedStatement)
    }

    /**
     * Writes the date to both the preference store and the VARIABLES table, for example
     * datLastSync and D_LAST_PRIVATE_SYNC when private.
     */
    fun saveLastSync(date: Date?, blnPrivate: Boolean) {
        val strKeyValue: String
        val strKeyVariable: String

        if (blnPrivate) {
            strKeyValue = "datLastSync"
            strKeyVariable = "D_LAST_PRIVATE_SYNC"
        } else {
            strKeyValue = "datLastPublicSync"
            strKeyVariable = "D_LAST_PUBLIC_SYNC"
        }
        businessStore.putDate(strKeyValue, date)
        this.saveDatabaseVariable(strKeyVariable, date)
    }

    fun synchronize() {
        val synchronization: ClsSynchronization
        val strAccountId: String
        val strAccountPassword: String
        val strGroupId: String

        strAccountId = this.accountId
        // A missing account is an error, while a missing connection below just ends the method
        // without syncing.
        if (StringUtil.isEmpty(strAccountId)) {
            throw AppException("Attempt to synchronize without any account")
        }
        /* Verify if there is internet connection. If not, return. */
        if (!ConnectivityCheck.isConnected(application)) return

        strAccountPassword = this.inputDto.getSessionString("strAccountPassword")

        // One synchronization object serves both passes; blnPrivateData and strGroupId are
        // switched before the public pass.
        synchronization = ClsSynchronization()
        synchronization.strAccountId = strAccountId
        synchronization.strAccountPassword = strAccountPassword
        /* Synchronize private data */
        synchronization.blnPrivateData = true
        synchronization.synchronize()
        synchronization.setImageTransactionOutput()
        /* Synchronize public data */
        strGroupId = groupId
        // The public pass runs only when the session has a group.
        if (StringUtil.isNotEmpty(strGroupId)) {
            synchronization.blnPrivateData = false
            synchronization.strGroupId = strGroupId
            synchronization.synchronize()
            synchronization.setImageTransactionOutput()
        }
        // Sets blnActiveStoreFound after syncing, so the viewer learns whether the active store
        // still exists.
        this.checkActiveStoreValidity()
    }

    fun checkActiveStoreValidity() {
        val objRestitutionManager: RestitutionManager
        val objActiveStore: ClsElementIdentifierBL
        val objRecordset: IntRecordset
        val objPrepared: IntPreparedStatement
        val strSql: String

        objRestitutionManager = RestitutionManager()

        /* Set the active store identifier */
        objActiveStore = ClsElementIdentifierBL()
        objActiveStore.setFromSession("strActiveStoreUser", "strActiveStoreDevice", "intActiveStoreId")
        // The field names let the identifier produce a WHERE expression over owner, device and id
        // and then bind its session values into the prepared query.
        objActiveStore.setFieldNames("S_ID_USER", "S_ID_DEVICE", "N_ID_STORE")
        /* Retrieve the active store */
        strSql = "SELECT N_ID_STORE" +
            " FROM STORES" +
            " WHERE " + objActiveStore.strGetWhereExpression()
        objPrepared = localDatabase.objGetPreparedQuery(strSql)
        objActiveStore.setPreparedStatement(objPrepared)
        objRecordset = localDatabase.rcsExecuteQuery(objPrepared, objRestitutionManager)
        if (objRecordset.blnNext()) {
            outputDto.setExtraValue("blnActiveStoreFound", true)
        } else {
            outputDto.setExtraValue("blnActiveStoreFound", false)
        }

        objRestitutionManager.dispose()
    }

    // endregion

    // region Private Methods
    private fun configureRemoteDatabase() {
        var objSettingsDatabase: ClsDatabaseSettings
        var objRemoteDatabase: ClsRemoteDatabase
        val strUrl: String?
        val strApplicationInstance: String
        val strAPLK: String
        val strMinAllowedVersion: String?
        //
        objSettingsDatabase = ClsDatabaseSettings()
        // Works on a copy of the configured remote database with 1000 timeouts, so reading the
        // settings gives up quickly when the server is slow.
        objRemoteDatabase = ClsRemoteDatabase(ClsDatabase.EnmDatabaseType.MYSQL)
        this.remoteDatabase.copyTo(objRemoteDatabase)
        objRemoteDatabase.setIntConnectTimeout(1000)
        objRemoteDatabase.setIntReadTimeout(1000)
        objSettingsDatabase.setObjDatabase(objRemoteDatabase)
        // [DEFAULT] marks a missing server setting; any other value redirects the dispatcher.
        strUrl = objSettingsDatabase.strGetValue("strServerBaseUrl", "[DEFAULT]")
        // CONFIGURE REMOTE DATABASE
        this.outputDto.setExtraValue("strServerBaseUrl", strUrl)
        if (strUrl != "[DEFAULT]") {
            // CONFIGURE HTTP DISPATCHER
            strApplicationInstance = inputDto.getSessionString("strApplicationServerSubfolder")
            // Example: a URL X with subfolder Y becomes base URL X/Y/.
            this.httpDispatcher.setBaseUrl(strUrl.toString() + "/" + strApplicationInstance + "/")
        }
        // strAPLK falls back to an empty string, and strMinAllowedVersion below falls back to
        // 1.0.0, before both go to the viewer.
        strAPLK = objSettingsDatabase.strGetValue("strAPLK", "")
        this.outputDto.setExtraValue("strAPLK", strAPLK)
        strMinAllowedVersion = objSettingsDatabase.strGetValue("strMinAllowedVersion", "1.0.0")
        this.outputDto.setExtraValue("strMinAllowedVersion", strMinAllowedVersion)
    }

    private fun sendApplicationStartEvent() {
        val objEvent: Report
        objEvent = Report()
        objEvent.updateTimestamp()
        objEvent.description = "Application Execution"
        // The event carries the device, account and group from the session plus device details
        // built from the application context.
        objEvent.device = strGetDeviceId()
        objEvent.type = "INFORMATION"
        objEvent.addValue("ACCOUNT_ID", this.accountId)
        objEvent.addValue("GROUP_ID", inputDto.getSessionString("strGroupId"))
        val context: Context = application.applicationContext
        objEvent.addValue("ENVIRONMENT", AppInfo.buildDeviceInfo(context))
        ClsServerLogger.objInstance.addEvent(objEvent)
    }

    /**
     * An empty account id means nobody is logged in with a cloud account.
     */
    private fun hasAccount(): Boolean {
        return (this.accountId
            != "")
    }

    /**
     * Without strApplicationServerFullUrl in the session no dispatcher is created, which is why
     * objExecute checks it with a safe call.
     */
    override fun createHttpDispatcher() {
        // Do nothing if no application server has been set
        if (!inputDto.sessionData.containsKey("strApplicationServerFullUrl")) return
        // Otherwise, initialize remote call dispatcher
        httpDispatcher = RemoteCall()
        // CONFIGURE HTTP DISPATCHER
        this.httpDispatcher.setBaseUrl(this.inputDto.getSessionString("strApplicationServerFullUrl"))
        this.httpDispatcher.setEncryptKey("ENCRYPTION_KEY_PLACEHOLDER")
        this.httpDispatcher.setConnectTimeout(20000)
        this.httpDispatcher.setReadTimeout(30000)
        // Set the language for the objects requested to the server.
        val locale = LocalizationManager.getObjInstance().objCurrentLanguage
        this.httpDispatcher.addSessionValue("strLanguage", locale.strGetLanguage())
        this.httpDispatcher.addSessionValue("strRegion", locale.strGetRegion())
    }

    private fun resetSyncFlag() {
        var strAccountId: String
        var strGroupId: String
        /* Do nothing if no one is logged in thru cloud account. */
        if (!this.hasAccount()) {
            return
        }
        strAccountId = this.accountId
        strGroupId = this.groupId
        /* Input params */
        this.httpDispatcher.addInput("strAccountName", strAccountId)
        this.httpDispatcher.addInput("strGroupId", strGroupId)
        this.httpDispatcher.addInput("strDeviceId", this.strGetDeviceId())
        // Asks set-sync-flag.php to set every sync flag for this account, group and device to 0
        // rather than one record.
        this.httpDispatcher.addInput("intFlagValue", 0)
        this.httpDispatcher.addInput("blnAllFlags", true)
        this.httpDispatcher.addInput("blnMustUpdateSingleRecord", false)
        this.httpDispatcher.execute("set-sync-flag.php")
    }

    // endregion

    companion object {
        /**
         * Each thread has its own slot, set by the constructor or by objExecute.
         */
        private val currentReceptor = ThreadLocal<ClsConcreteTaskReceptor?>()
        // region Static methods

        fun getObjInstance(): ClsConcreteTaskReceptor {
            val objTaskReceptor: ClsConcreteTaskReceptor?
            //
            objTaskReceptor = currentReceptor.get()
            // Throws a NullPointerException when no receptor is bound to the calling thread.
            return objTaskReceptor!!
        }

        /**
         * Called only from restitution actions registered by the disable methods, receiving the
         * receptor that registered them.
         */
        private fun enableForeignKeyConstraints(receptor: ClsConcreteTaskReceptor) {
            // Reset option property
            receptor.localDatabase.enableForeignKeyConstraints()
        }

        private fun enableLogDeletions(receptor: ClsConcreteTaskReceptor) {
            // Reset option property
            receptor.saveDatabaseVariable("B_LOG_DELETIONS", true)
        }

        private fun enableUpdateTriggers(receptor: ClsConcreteTaskReceptor) {
            // Reset option property
            receptor.saveDatabaseVariable("B_EXECUTE_UPDATE_TRIGGERS", true)
        }
    } // endregion
} // Class
