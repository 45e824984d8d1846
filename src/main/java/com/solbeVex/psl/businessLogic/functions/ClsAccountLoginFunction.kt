/*
 * Passes account and device requests from the client to server scripts and returns the script
 * outputs in outDTO. Each method follows the same order. It reads values from inpDTO extras, adds
 * them as httpDispatcher inputs and calls execute with a script name. It then reads named outputs,
 * which exist only after execute has run. validate is the only method that catches dispatcher
 * failures; in the other two, a failing call propagates to the caller.
 */
package com.solbeVex.psl.businessLogic.functions

import app.error.AppException
import app.error.ErrorReporter
import app.error.ValidationException
import app.core.i18n.Translator
import org.belleVio.functions.AnnEntryPointClass
import org.belleVio.functions.AnnEntryPointMethod
import org.belleVio.functions.ClsBasicFunction
import java.util.Date

@AnnEntryPointClass
class ClsAccountLoginFunction : ClsBasicFunction() {

    /**
     * Returns the total and free device-place counts for the account exactly as the server reports
     * them, with no checks on their values.
     */
    @AnnEntryPointMethod
    fun addNewDevicePlace() {
        val strAccountName = inpDTO.getExtraString("strAccountName")
        httpDispatcher.addInput("strAccountName", strAccountName)
        httpDispatcher.execute("add-new-device-place.php")
        val intTotalDevicePlaces = httpDispatcher.getInt("intTotalDevicePlaces")
        val intFreeDevicePlaces = httpDispatcher.getInt("intFreeDevicePlaces")
        outDTO.setExtraValue("intTotalDevicePlaces", intTotalDevicePlaces)
        outDTO.setExtraValue("intFreeDevicePlaces", intFreeDevicePlaces)
    }

    /**
     * Returns the server's strFinalMessage unchanged, so any wording shown to the user comes from
     * the send-password script.
     */
    @AnnEntryPointMethod
    fun sendForgottenPassword() {
        val strAccountName = inpDTO.getExtraString("strAccountName")
        httpDispatcher.addInput("strAccountName", strAccountName)
        httpDispatcher.execute("send-password_sendgrid_functions.php")
        val strFinalMessage = httpDispatcher.getString("strFinalMessage")
        outDTO.setExtraValue("strFinalMessage", strFinalMessage)
    }

    fun validate() {
        val strAccountName = inpDTO.getExtraString("strAccountName")
        httpDispatcher.addInput("strAccountName", strAccountName)
        // The password is read under strEncryptedPassword but sent under strAccountPassword, so
        // the client key and the server input name differ and each must stay as its side expects.
        val strEncryptedAccountPassword = inpDTO.getExtraString("strEncryptedPassword")
        httpDispatcher.addInput("strAccountPassword", strEncryptedAccountPassword)
        val strDeviceId = inpDTO.getExtraString("strDeviceId")
        httpDispatcher.addInput("strDeviceId", strDeviceId)
        val strDeviceName = inpDTO.getExtraString("strDeviceName")
        httpDispatcher.addInput("strDeviceName", strDeviceName)
        val blnRemoveLeastUsedDevice = inpDTO.getExtraBoolean("blnRemoveLeastUsedDevice")
        httpDispatcher.addInput("blnRemoveLeastUsedDevice", blnRemoveLeastUsedDevice)
        // The timestamp is taken from this machine's clock at the moment of the call and sent as
        // datClientTime.
        val clientTime = Date()
        httpDispatcher.addInput("datClientTime", clientTime)
        try {
            httpDispatcher.execute("validate-login.php")
        }
        catch (exception: AppException) {
            // Any AppException is logged with its full cause report and then replaced by a
            // ValidationException holding only a translated connectivity message, so the caller
            // does not receive the original exception.
            val strCause = ErrorReporter.buildCauseReport(exception)
            taskReceptor.logError("Error detected trying to validate an account with the server", strCause)
            throw ValidationException(Translator.translate(
                    "Error trying to validate the account with the server. Please check your Internet connection."))
        }
        // Both outputs are optional; each is copied only when the server returned it, so callers
        // must cope with a missing strFinalMessage or strDeviceName.
        if (httpDispatcher.hasOutput("strFinalMessage")) {
            val strFinalMessage = httpDispatcher.getString("strFinalMessage")
            outDTO.setExtraValue("strFinalMessage", strFinalMessage)
        }
        if (httpDispatcher.hasOutput("strDeviceName")) {
            val strDeviceName = httpDispatcher.getString("strDeviceName")
            outDTO.setExtraValue("strDeviceName", strDeviceName)
        }
    }
}
