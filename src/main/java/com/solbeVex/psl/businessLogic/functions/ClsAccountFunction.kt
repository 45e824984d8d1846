/*
 * Handles account actions on the device. It logs an account or shopping group off the server and
 * then clears or reshapes local data. It also renames the device, reports flags shown before
 * log-off, and synchronizes after a login. synchronizeAccount and clearLocalData follow the same
 * pattern: disable foreign key constraints through concreteTaskReceptor, do the work inside a
 * transaction on database, commit, set output, then call checkActiveStoreValidity. Server calls go
 * through httpDispatcher using session values. The group check queries remoteDatabase, while item
 * counts and local changes use database.
 */
package com.solbeVex.psl.businessLogic.functions

import com.solbeVex.psl.businessLogic.ClsConcreteTaskReceptor
import com.solbeVex.psl.businessLogic.ClsSynchronization

import app.core.text.StringUtil
import app.report.resources.RestitutionManager

import org.belleVio.database.preparedStatement.IntPreparedStatement
import org.belleVio.database.recordset.IntRecordset
import org.belleVio.functions.ClsBasicFunction

class ClsAccountFunction : ClsBasicFunction() {
    /**
     * The instance is fetched once when the function object is created and shared by every method
     * here.
     */
    private var concreteTaskReceptor: ClsConcreteTaskReceptor = ClsConcreteTaskReceptor.getObjInstance()

    /**
     * Counts ITEMS rows by owner. For private data the filter is S_ID_USER = '[PRIVATE]', and for
     * public data it is any other value. The method returns true when the count is non-zero, for
     * example 3 gives true and 0 gives false.
     */
    private  fun hasItems(blnPublicData: Boolean): Boolean {
        val restitutionManager = RestitutionManager()
        val blnHasRecords: Boolean
		var sql: String
        val command: IntPreparedStatement?
        val recordset: IntRecordset

        sql = "SELECT COUNT(*) AS N_RECORDS" +
                " FROM ITEMS" +
                " WHERE S_ID_USER " + (if (blnPublicData) "<>" else "=") + " '[PRIVATE]'"

        command = database.objGetPreparedQuery(sql)

        recordset = database.rcsExecuteQuery(command, true, restitutionManager)

        blnHasRecords = (recordset.intGet("N_RECORDS") != 0)

        restitutionManager.dispose()

        return blnHasRecords
	}

    /**
     * A null strGroupId selects a private-data sync; any group ID makes blnPrivateData false and
     * passes the ID to the synchronization.
     */
    private fun synchronizeAccount(strAccountId: String, strAccountPassword: String, strGroupId: String? = null) {
        val restitutionManager = RestitutionManager()
		val blnPrivateData: Boolean
        val synchronization: ClsSynchronization

        blnPrivateData = (strGroupId == null)

		// Constraints are switched off before beginTransaction; the note in the finally block
		// below gives the reason for that order.
		concreteTaskReceptor.disableForeignKeyConstraints(restitutionManager)

        try {
        database.beginTransaction()

        synchronization = ClsSynchronization()
        synchronization.strAccountId = strAccountId
        synchronization.strAccountPassword = strAccountPassword
        synchronization.strGroupId = strGroupId
		synchronization.strSynchronizationType = "SERVER"
        synchronization.blnPrivateData = blnPrivateData

        synchronization.synchronize()

        // The commit comes before the outputs and the store validity check, so both see the
        // committed data.
        database.commitTransaction()

        synchronization.setImageTransactionOutput()

        synchronization.setImageReorganizationOutput()

        concreteTaskReceptor.checkActiveStoreValidity()
        } finally {
            // A failed sync is rolled back first; SQLite ignores the foreign key switch inside a
            // transaction.
            database.checkTransaction()
            // Disposing the manager that was passed to disableForeignKeyConstraints happens on
            // both success and failure.
            restitutionManager.dispose()
        }
    }

    /**
     * The extra value strInformationToPreserve chooses the outcome. "PRIVATE" erases only public
     * data. Any other value, including null, erases private data, copies public data into private,
     * and then erases public data.
     */
    private  fun clearLocalData(strAccountOrGroup: String) {
        val restitutionManager = RestitutionManager()
        val synchronization: ClsSynchronization
        val strInformationToPreserve: String?

		concreteTaskReceptor.disableForeignKeyConstraints(restitutionManager)

        strInformationToPreserve = inpDTO.getExtraString("strInformationToPreserve")

        database.beginTransaction()

        synchronization = ClsSynchronization()

        if (strInformationToPreserve == "PRIVATE")
            synchronization.eraseLocalData(ClsSynchronization.EnmLocalDataDeletionType.PUBLIC, false)
        else
        {
            val blnEraseItemPictures: Boolean

            // Item pictures are erased only when leaving a group; an account log-off keeps them.
            blnEraseItemPictures = (strAccountOrGroup == GROUP_TYPE)
            synchronization.eraseLocalData(ClsSynchronization.EnmLocalDataDeletionType.PRIVATE, blnEraseItemPictures)

            // The copy has to sit between the two erasures. Private data must already be cleared,
            // and the public data it copies from must still exist.
            synchronization.copyData(ClsSynchronization.EnmCopyType.PUBLIC_TO_PRIVATE)

            synchronization.eraseLocalData(ClsSynchronization.EnmLocalDataDeletionType.PUBLIC, false)
        }

        database.commitTransaction()

        synchronization.setImageReorganizationOutput()

        concreteTaskReceptor.checkActiveStoreValidity()

        restitutionManager.dispose()
    }

    /**
     * The private flag is computed and written first, then the public flag.
     */
    private fun updateDataFlags() {
        val blnPrivateData: Boolean
        val blnPublicData: Boolean

        blnPrivateData = hasItems(false)
        outDTO.setExtraValue("blnPrivateData", blnPrivateData)
		blnPublicData = hasItems(true)
        outDTO.setExtraValue("blnPublicData", blnPublicData)
    }

    /**
     * Sets blnShoppingGroupDeletionWarning. With no session group it is false. Otherwise it is
     * true only when no other device row belongs to the group.
     */
    private fun updateShoppingGroupWarning() {
        val restitutionManager = RestitutionManager()
        val strCollaborationGroupId: String
        val strIdUser: String
		val command: IntPreparedStatement
        val recordset: IntRecordset
		val strIdDevice: String
        val blnShoppingGroupDeletionWarning: Boolean
        var sql: String

        strCollaborationGroupId = inpDTO.getSessionString("strGroupId")
        if (StringUtil.isEmpty(strCollaborationGroupId)) {
            outDTO.setExtraValue("blnShoppingGroupDeletionWarning", false)
            return
        }

        strIdDevice = inpDTO.getSessionString("strDeviceId")
        strIdUser = inpDTO.getSessionString("strAccountId")

        sql = "SELECT COUNT(*) AS N_ADDITIONAL_CONNECTED_DEVICES" +
                " FROM DEVICES" +
                " WHERE S_ID_COLABORATION_GROUP = :strIdCollaborationGroup" +
                " AND (S_ID_USER <> :strIdUser OR S_ID_DEVICE <> :strIdDevice)"

        command = remoteDatabase.objGetPreparedQuery(sql)

		command.setString("strIdCollaborationGroup", strCollaborationGroupId)
        command.setString("strIdUser", strIdUser)
        command.setString("strIdDevice", strIdDevice)

		recordset = remoteDatabase.rcsExecuteQuery(command, true, restitutionManager)

		// For example, a group whose only row is this session's user and device gives a count of
		// 0, which turns the warning on.
		if (recordset.intGet("N_ADDITIONAL_CONNECTED_DEVICES") != 0)
            blnShoppingGroupDeletionWarning = false
        else
            blnShoppingGroupDeletionWarning = true

        outDTO.setExtraValue("blnShoppingGroupDeletionWarning", blnShoppingGroupDeletionWarning)

        restitutionManager.dispose()
    }

    fun logOffAccount() {
        val strGroupId: String
        val strGroupOrPrivate: String
        val strIdDevice: String
        val strIdUser: String
        val strPassword: String

        strIdDevice = inpDTO.getSessionString("strDeviceId")

        strGroupId = inpDTO.getSessionString("strGroupId")
        // With no group in the session, the literal "[PRIVATE]" is sent as the group ID.
        strGroupOrPrivate = if (StringUtil.isEmpty(strGroupId)) "[PRIVATE]" else strGroupId

        strIdUser = inpDTO.getSessionString("strAccountId")
		strPassword = inpDTO.getSessionString("strAccountPassword")

		httpDispatcher.addInput("strAccountName", strIdUser)
        httpDispatcher.addInput("strAccountPassword", strPassword)
		httpDispatcher.addInput("strDeviceId", strIdDevice)
        httpDispatcher.addInput("strGroupId", strGroupOrPrivate)

        httpDispatcher.execute("log-off-account.php")

		// Both last-sync records are cleared by passing null, once with true and once with false.
		concreteTaskReceptor.saveLastSync(null, true)
        concreteTaskReceptor.saveLastSync(null, false)

        // Mark that the private data isn't associated to an account
        concreteTaskReceptor.saveDatabaseVariable("S_CURRENT_ACCOUNT_ID", null)

        // Local data is reshaped only after the server call and the local resets above.
        clearLocalData(ACCOUNT_TYPE)
    }

    /**
     * Unlike logOffAccount, this sends no password and leaves the last-sync records and
     * S_CURRENT_ACCOUNT_ID untouched. It then clears local data in group mode.
     */
    fun logOffShoppingGroup() {
        val strIdDevice: String?
		val strIdUser: String?
		val strGroupId: String?

        strIdDevice = inpDTO.getSessionString("strDeviceId")
        strIdUser = inpDTO.getSessionString("strAccountId")
        strGroupId = inpDTO.getSessionString("strGroupId")

        httpDispatcher.addInput("strAccountName", strIdUser)
        httpDispatcher.addInput("strDeviceId", strIdDevice)
        httpDispatcher.addInput("strGroupId", strGroupId)

        httpDispatcher.execute("log-off-shopping-group.php")

        clearLocalData(GROUP_TYPE)
    }

    /**
     * Only sends the new name from the extra strDeviceName to the server; nothing local is changed
     * here.
     */
    fun renameDevice() {
        val strIdDevice: String?
        val strIdUser: String?
		val strPassword: String?
        val strNewName: String?

        strIdDevice = inpDTO.getSessionString("strDeviceId")
        strIdUser = inpDTO.getSessionString("strAccountId")
		strPassword = inpDTO.getSessionString("strAccountPassword")
        strNewName = inpDTO.getExtraString("strDeviceName")

        httpDispatcher.addInput("strAccountName", strIdUser)
        httpDispatcher.addInput("strAccountPassword", strPassword)
        httpDispatcher.addInput("strDeviceId", strIdDevice)
        httpDispatcher.addInput("strDeviceName", strNewName)

        httpDispatcher.execute("rename-device.php")
    }

    /**
     * Fills every flag the log-off screen reads: the group warning first, then the private and
     * public data flags.
     */
    fun retrieveLogOffInformation() {
        updateShoppingGroupWarning()
        updateDataFlags()
    }

	fun synchronizeAfterGroupLogin() {
		val strAccountId: String
        val strAccountPassword: String
        val strGroupId: String?

        strAccountId = inpDTO.getSessionString("strAccountId")
        strAccountPassword = inpDTO.getSessionString("strAccountPassword")
		strGroupId = inpDTO.getSessionString("strGroupId")

		// The session group ID is passed, so the sync runs with blnPrivateData false unless that
		// value is null.
		synchronizeAccount(strAccountId, strAccountPassword, strGroupId)
    }

    fun synchronizeAfterLogin() {
        val strAccountId: String
        val strAccountPassword: String

        strAccountId = inpDTO.getSessionString("strAccountId")
        strAccountPassword = inpDTO.getSessionString("strAccountPassword")

		// Mark that the private data is associated to the same account
        concreteTaskReceptor.saveDatabaseVariable("S_CURRENT_ACCOUNT_ID", strAccountId)

        // The account ID is stored before synchronizing, and no group ID is given, so this is a
        // private-data sync.
        synchronizeAccount(strAccountId, strAccountPassword)
    }

    companion object {
        /**
         * These values are compared in clearLocalData, where only GROUP_TYPE turns on picture
         * erasure.
         */
        private val ACCOUNT_TYPE = "ACCOUNT"
        private val GROUP_TYPE = "GROUP"
    }
}
