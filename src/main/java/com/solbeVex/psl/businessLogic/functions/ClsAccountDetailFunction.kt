/*
 * Serves the account detail form through annotated entry points that read inpDTO (form, extra and
 * session values) and write to outDTO. retrieveData either reports whether free accounts are
 * enabled, for a new account, or loads the current account's name and mail. validate rejects an
 * account ID that is already taken. It also rejects a free, unpaid account when the device already
 * has an active free account. createNew posts the new account and device to new-account.php and
 * then runs a client synchronization, all inside a remote transaction. update rewrites name and
 * mail, and the password only when a new one is given.
 */
package com.solbeVex.psl.businessLogic.functions

import com.solbeVex.psl.businessLogic.ClsSynchronization

import app.error.ValidationException
import app.core.text.StringUtil
import app.report.util.time.TimeUtil
import app.report.resources.RestitutionManager
import app.core.i18n.Translator

import java.util.Date

import org.belleVio.database.ClsDatabaseSettings
import org.belleVio.database.ClsUpdateMaker
import org.belleVio.database.preparedStatement.IntPreparedStatement
import org.belleVio.database.recordset.IntRecordset
import org.belleVio.functions.AnnEntryPointClass
import org.belleVio.functions.AnnEntryPointMethod
import org.belleVio.functions.ClsBasicFunction

@AnnEntryPointClass
class ClsAccountDetailFunction : ClsBasicFunction() {
    /**
     * Reads the ACCOUNTS row whose S_ID_USER matches the session value strAccountId and copies its
     * name and mail into the form fields txtUserName and txtEmail.
     */
    private fun loadAccountDetails() {
        val restitutionManager = RestitutionManager()
        val strIdUser: String?
        val command: IntPreparedStatement
        val recordset: IntRecordset
        var sql: String

        sql = "SELECT *" +
                " FROM ACCOUNTS" +
                " WHERE S_ID_USER = :strIdUser"

        command = remoteDatabase.objGetPreparedQuery(sql)

        strIdUser = inpDTO.getSessionString("strAccountId")
        command.setString("strIdUser", strIdUser)

        recordset = remoteDatabase.rcsExecuteQuery(command, true, restitutionManager)

        outDTO.setFormValue("txtUserName", recordset.strGet("S_USER_NAME"))
        outDTO.setFormValue("txtEmail", recordset.strGet("S_MAIL"))

        restitutionManager.dispose()
    }

    /**
     * Creates the account from the form's txtIdentification and the extra strEncryptedPassword. It
     * sends those values, the user name, mail, free flag and device details to the server, and
     * then synchronizes private data for that account.
     */
    @AnnEntryPointMethod
    fun createNew() {
        // The transaction is opened here and committed at the end of this method.
        remoteDatabase.beginTransaction()

        run {
            val strAccountId = inpDTO.getFormString("txtIdentification")
            val strAccountPassword = inpDTO.getExtraString("strEncryptedPassword")
            val intFreeCreation: Int

            var blnVoluntaryPayment: Boolean
			var blnFree: Boolean

			httpDispatcher.addInput("strAccountName", strAccountId)
            httpDispatcher.addInput("strUserName", inpDTO.getFormString("txtUserName"))
            httpDispatcher.addInput("strMail", inpDTO.getFormString("txtEmail"))
			httpDispatcher.addInput("strPassword", strAccountPassword)

            blnFree = inpDTO.getFormBoolean("hdnFree")
            blnVoluntaryPayment = inpDTO.getFormBoolean("chkVoluntaryPayment")
            // Creation counts as free only when the form is in free mode and voluntary payment is
            // unchecked. For example, hdnFree=true with chkVoluntaryPayment=false gives 1, while
            // hdnFree=true with chkVoluntaryPayment=true gives 0, and hdnFree=false always gives
            // 0.
            if (blnFree && !blnVoluntaryPayment)
                intFreeCreation = 1
            else
                intFreeCreation = 0
            httpDispatcher.addInput("intFreeCreation", intFreeCreation)

            httpDispatcher.addInput("strDeviceId", inpDTO.getSessionString("strDeviceId"))
            httpDispatcher.addInput("strDeviceName", inpDTO.getExtraString("strDeviceName"))
            // The server call runs before the synchronization below, which logs in with the same
            // account ID and encrypted password.
            httpDispatcher.execute("new-account.php")

            run {
                val synchronization: ClsSynchronization
                val datCurrentSync: Date

                synchronization = ClsSynchronization()
                synchronization.strAccountId = strAccountId
				synchronization.strAccountPassword = strAccountPassword
                // Type "CLIENT" is used with blnPrivateData true. ClsAccountFunction uses "SERVER"
                // for syncs after login.
                synchronization.strSynchronizationType = "CLIENT"
                synchronization.blnPrivateData = true

                // A single timestamp is taken and handed to the synchronization as its current
                // sync time.
                datCurrentSync = TimeUtil.datGetTimestamp()
                synchronization.datCurrentSync = datCurrentSync

                synchronization.synchronize()
                // Output is set only after synchronize has returned, so a failed sync produces no
                // image transaction output.
                synchronization.setImageTransactionOutput()
            }
        }

        remoteDatabase.commitTransaction()
    }

    /**
     * The extra flag blnNewAccount chooses the mode. A new account only needs the blnFree flag,
     * while an existing account loads its stored details.
     */
    @AnnEntryPointMethod
    fun retrieveData() {
        if (inpDTO.getExtraBoolean("blnNewAccount")) {
            run {
                // Read if the free account are enabled
                val databaseSettings: ClsDatabaseSettings
                val blnFree: Boolean

                databaseSettings = ClsDatabaseSettings()
                databaseSettings.setObjDatabase(taskReceptor.getObjRemoteDatabase())

                // The setting intFree is read with 0 as the fallback argument. Any non-zero value
                // enables free accounts: 1 gives true and 0 gives false.
                blnFree = (databaseSettings.intGetValue("intFree", 0) != 0)

                outDTO.setExtraValue("blnFree", blnFree)
            }
        } else
            loadAccountDetails()
    }

    /**
     * Updates the ACCOUNTS row of the session account inside a remote transaction.
     */
    @AnnEntryPointMethod
    fun update() {
        remoteDatabase.beginTransaction()

        run {
            val maker: ClsUpdateMaker
            val command: IntPreparedStatement
            val strIdUser: String?
            val strEncryptedPassword: String

            maker = ClsUpdateMaker(remoteDatabase)
            maker.addField("S_USER_NAME", inpDTO.getFormString("txtUserName"))
            maker.addField("S_MAIL", inpDTO.getFormString("txtEmail"))

            strEncryptedPassword = inpDTO.getExtraString("strEncryptedPassword")
            // An empty encrypted password means "keep the current one": S_PASSWORD is left out of
            // the update, so the stored value stays as it is.
            if (StringUtil.isNotEmpty(strEncryptedPassword))
                maker.addField("S_PASSWORD", strEncryptedPassword)

            // The WHERE clause is bound to the session's strAccountId, so only the logged-in
            // account's row changes.
            command = maker.objGetUpdate("ACCOUNTS", "S_ID_USER = :strIdUser")

            strIdUser = inpDTO.getSessionString("strAccountId")
            command.setString("strIdUser", strIdUser)

            remoteDatabase.executeUpdate(command)
        }

        remoteDatabase.commitTransaction()
    }

    /**
     * Runs two checks, and either one aborts with a ValidationException carrying a translated
     * message. The second check runs only if the first passes.
     */
    @AnnEntryPointMethod
    fun validate() {
        val restitutionManager = RestitutionManager()

        try {
        run {
            val command: IntPreparedStatement
            val recordset: IntRecordset
            val strAccountId: String?
            var sql: String

            sql = "SELECT S_ID_USER" +
                        " FROM ACCOUNTS" +
                        " WHERE S_ID_USER = :strIdUser"

            command = remoteDatabase.objGetPreparedQuery(sql)

            strAccountId = inpDTO.getFormString("txtIdentification")
            command.setString("strIdUser", strAccountId)

            recordset = remoteDatabase.rcsExecuteQuery(command, restitutionManager)

            // Any row at all means the requested ID is already taken.
            if (recordset.blnNext())
                throw ValidationException(Translator.translate("The account ID already exist. Please, change it."))
        }

        run {
            val blnFree: Boolean
            val blnVoluntaryPayment: Boolean

            blnFree = inpDTO.getFormBoolean("hdnFree")
            blnVoluntaryPayment = inpDTO.getFormBoolean("chkVoluntaryPayment")

            // Check if exists another free account connected to the device
            if (blnFree && !blnVoluntaryPayment) {
                val command: IntPreparedStatement
                val recordset: IntRecordset
                val strIdDevice: String?
                var sql: String

                // Joins each device row to its account to find an account on this session's device
                // that is both free (B_FREE = 1) and active (B_ACTIVE = 1).
                sql = "SELECT DEVICES.S_ID_USER" +
                        " FROM DEVICES" +
                        " INNER JOIN ACCOUNTS" +
                        " ON DEVICES.S_ID_USER = ACCOUNTS.S_ID_USER" +
                        " WHERE DEVICES.S_ID_DEVICE = :strDeviceId" +
                        " AND ACCOUNTS.B_FREE = 1" +
                        " AND ACCOUNTS.B_ACTIVE = 1"

                command = remoteDatabase.objGetPreparedQuery(sql)

                strIdDevice = inpDTO.getSessionString("strDeviceId")
                command.setString("strDeviceId", strIdDevice)

                recordset = remoteDatabase.rcsExecuteQuery(command, restitutionManager)

                // Only the first matching row is read; its S_ID_USER is shown in the message.
                if (recordset.blnNext()) {
                    val strIdUser: String?

                    strIdUser = recordset.strGet("S_ID_USER")

                    // The message is built from two separately translated pieces with the
                    // conflicting account ID in parentheses between them.
                    throw ValidationException(Translator.translate("Another free account ") + "(" + strIdUser + ")" + Translator.translate(" is already associated with this device. It will be necessary to make a purchase if you want to add additional accounts on the same device."))
                }
            }

        }
        } finally {
            // Disposal happens whether or not an exception was thrown above.
            restitutionManager.dispose()
        }
    }

    companion object
}
