/*
 * Backs the shopping-group detail form. retrieveData loads a group row from the remote database
 * into the form. validate checks a requested account ID and the device's free-account status. save
 * routes to createNew or update according to the blnNew flag. Creating a group goes through the
 * remote service new-shopping-group.php rather than the database, then publishes and pulls the
 * group's data through ClsSynchronization, while updating writes the COLABORATION_GROUPS row
 * directly. Group and device identifiers come from the session, names and descriptions from the
 * form, and the account name and encrypted password from the extra inputs.
 */
package com.solbeVex.psl.businessLogic.functions

import com.solbeVex.psl.businessLogic.ClsSynchronization

import app.core.text.StringUtil
import app.report.util.time.TimeUtil
import app.report.resources.RestitutionManager
import app.core.i18n.Translator
import app.error.ValidationException

import java.util.Date

import org.belleVio.database.ClsUpdateMaker
import org.belleVio.functions.ClsBasicFunction

/**
 * Maintenance of the shopping groups.
 */
class ClsShoppingGroupDetailFunction : ClsBasicFunction() {
    /**
     * Reset to false on each validate call and set to true when the form asks for a free account
     * without voluntary payment. It is set before the device query runs, so it is also true when
     * no conflicting free account is found.
     */
    private var freeDeviceFound: Boolean = false



    /**
     * Sends the new group's data to new-shopping-group.php, then synchronizes locally. The form's
     * txtName is sent as strName and later becomes the synchronization group ID, and the encrypted
     * password is sent under the key strPassword. Each !! makes a missing session, extra or form
     * value throw before the request is executed.
     */
    private fun createNew() {
        val strDeviceId = inpDTO.getSessionString("strDeviceId")!!
        httpDispatcher.addInput("strDeviceId", strDeviceId)

        val strAccountName = inpDTO.getExtraString("strAccountName")!!
        httpDispatcher.addInput("strAccountName", strAccountName)

        val strAccountPassword = inpDTO.getSessionString("strAccountPassword")!!
        httpDispatcher.addInput("strAccountPassword", strAccountPassword)

        val strName = inpDTO.getFormString("txtName")!!
        httpDispatcher.addInput("strName", strName)

        val strDescription = inpDTO.getFormString("txtDescription")!!
        httpDispatcher.addInput("strDescription", strDescription)

        val strEncryptedPassword = inpDTO.getExtraString("strEncryptedPassword")!!
        httpDispatcher.addInput("strPassword", strEncryptedPassword)

        httpDispatcher.execute("new-shopping-group.php")

        // The service's datLastPrivateSync reply becomes the last-sync date of the first publish.
        val datLastPrivateSync = httpDispatcher.getDate("datLastPrivateSync")
        val objSynchronization = ClsSynchronization()

        objSynchronization.strAccountId = strAccountName
        objSynchronization.strAccountPassword = strAccountPassword
        objSynchronization.strGroupId = strName
        objSynchronization.blnPrivateData = false
        objSynchronization.strSynchronizationType = "CLIENT"
        // Publishing the public group data as a CLIENT runs inside a local transaction, which is
        // committed before the downloads below start.
        database.beginTransaction()
        objSynchronization.datLastSync = datLastPrivateSync
        objSynchronization.publishData()
        database.commitTransaction()

        /*
		 * Now we import the content of the new shopping list.
		 */
        val datCurrentSync: Date = TimeUtil.datGetTimestamp()
        // Both synchronize passes share this one timestamp. The first pass handles the public
        // group data with type CLIENT, and the second handles the private data with an empty type.
        // Image transaction output is set after each pass, and image reorganization output only
        // once at the end.
        objSynchronization.datCurrentSync = datCurrentSync
        objSynchronization.synchronize()
        objSynchronization.setImageTransactionOutput()
        objSynchronization.blnPrivateData = true
        objSynchronization.strSynchronizationType = ""
        objSynchronization.synchronize()
        objSynchronization.setImageTransactionOutput()
        objSynchronization.setImageReorganizationOutput()
    }

    /**
     * Updates the title of the session's group in the remote database. The password is updated
     * only when StringUtil.hasValue accepts the encrypted password, so otherwise the stored one is
     * left as it is.
     */
    private fun update() {
        remoteDatabase.beginTransaction()
        val objUpdateMaker = ClsUpdateMaker(remoteDatabase)
        objUpdateMaker.addField("S_TITLE", inpDTO.getFormObject("txtDescription"))
        val strEncryptedPassword = inpDTO.getExtraString("strEncryptedPassword")!!
        if (StringUtil.hasValue(strEncryptedPassword)) {
            objUpdateMaker.addField("S_PASSWORD", strEncryptedPassword)
        }
        val objUpdate = objUpdateMaker.objGetUpdate("COLABORATION_GROUPS",
                "S_ID_COLABORATION_GROUP = :strGroupId")
        objUpdate.setString("strGroupId", inpDTO.getSessionString("strGroupId"))
        remoteDatabase.executeUpdate(objUpdate)
        remoteDatabase.commitTransaction()
    }

    /**
     * Loads the session's group row. The group ID fills both the editable txtName and the label
     * lblName, and S_TITLE fills txtDescription. The restitution manager is disposed after the
     * values are copied.
     */
    fun retrieveData() {
        val objRestitutionManager = RestitutionManager()
        val strQuery = "SELECT *" +
                " FROM COLABORATION_GROUPS" +
                " WHERE S_ID_COLABORATION_GROUP = :strGroupId"
        val objPreparedStatement = remoteDatabase.objGetPreparedQuery(strQuery)
        objPreparedStatement.setString("strGroupId", inpDTO.getSessionString("strGroupId"))
        val objRecordset = remoteDatabase.rcsExecuteQuery(objPreparedStatement, true,
                objRestitutionManager)
        val strName = objRecordset.strGet("S_ID_COLABORATION_GROUP")
        outDTO.setFormValue("txtName", strName)
        outDTO.setFormValue("lblName", strName)
        outDTO.setFormValue("txtDescription", objRecordset.strGet("S_TITLE"))
        objRestitutionManager.dispose()
    }

    /**
     * blnNew must be present in the extra inputs. True creates the group through the remote
     * service, and false updates the existing row.
     */
    fun save() {
        val blnNew = inpDTO.getExtraBooleanObject("blnNew")!!
        if (blnNew) {
            createNew()
        } else {
            update()
        }
    }

    /**
     * First rejects the form's txtIdentification when ACCOUNTS already holds that user ID. Then,
     * for a free account requested without voluntary payment, it rejects the request when the
     * session's device already belongs to an active free account. Either rejection is a
     * ValidationException with translated text.
     */
    fun validate() {
        val objRestitutionManager = RestitutionManager()
        try {
        val strQuery = "SELECT S_ID_USER" +
                " FROM ACCOUNTS" +
                " WHERE S_ID_USER = :strIdUser"
        val objPreparedStatement = remoteDatabase.objGetPreparedQuery(strQuery)
        objPreparedStatement.setString("strIdUser", inpDTO.getFormString("txtIdentification"))
        val objRecordset = remoteDatabase.rcsExecuteQuery(objPreparedStatement,
                objRestitutionManager)
        if (objRecordset.blnNext()) {
            throw (ValidationException(Translator
                    .translate("The account ID already exist. Please, change it.")))
        }
        freeDeviceFound = false
        if (inpDTO.getFormBoolean("hdnFree") && !inpDTO.getFormBoolean("chkVoluntaryPayment")) {
            freeDeviceFound = true
            val strQuery2 = "SELECT DEVICES.S_ID_USER" +
                    " FROM DEVICES" +
                    " INNER JOIN ACCOUNTS" +
                    " ON DEVICES.S_ID_USER = ACCOUNTS.S_ID_USER" +
                    " WHERE DEVICES.S_ID_DEVICE = :strDeviceId" +
                    " AND ACCOUNTS.B_FREE = 1" +
                    " AND ACCOUNTS.B_ACTIVE = 1"
            val objPreparedStatement2 = remoteDatabase
                    .objGetPreparedQuery(strQuery2)
            objPreparedStatement2.setString("strDeviceId", inpDTO.getSessionString("strDeviceId"))
            val objRecordset2 = remoteDatabase.rcsExecuteQuery(
                    objPreparedStatement2, objRestitutionManager)
            if (objRecordset2.blnNext()) {
                // Only the first matching row is read, and its user ID is put in parentheses
                // between the two translated message fragments.
                val strAccountId = objRecordset2.strGet("S_ID_USER")
                var strMessage = Translator.translate("Another free account ")
                strMessage += "(" + strAccountId + ")"
                strMessage += Translator
                        .translate(" is already associated with this device. It will be necessary to make a purchase if you want to add additional accounts on the same device.")
                // The restitution manager is released in the finally block, also when validation
                // fails.
                throw ValidationException(strMessage)
            }
        }
        } finally {
            objRestitutionManager.dispose()
        }
    }

    companion object {
    }
}
