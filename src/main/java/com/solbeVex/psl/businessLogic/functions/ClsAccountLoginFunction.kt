package com.solbeVex.psl.businessLogic.functions

import app.error.AppException
import app.error.ErrorReporter
import app.error.ValidationException
import app.core.i18n.Translator
import org.belleVio.functions.AnnEntryPointClass
import org.belleVio.functions.AnnEntryPointMethod
import org.belleVio.functions.ClsBasicFunction
import java.util.Date

/**
 * Entry points that forward account requests to remote PHP scripts through the HTTP dispatcher and
 * copy the named outputs back into the output DTO.
 */
@AnnEntryPointClass
class ClsAccountLoginFunction : ClsBasicFunction() {

    @AnnEntryPointMethod
    fun addNewDevicePlace() {
        val strAccountName = mObjInpDTO.strGetExtraValue("strAccountName")
        mObjHttpDispatcher.setInputValue("strAccountName", strAccountName)
        // The script runs only after every input value is set; outputs are read from the
        // dispatcher afterwards, so reading them earlier would see stale or absent values.
        mObjHttpDispatcher.execute("add-new-device-place.php")
        val intTotalDevicePlaces = mObjHttpDispatcher.getOutputInt("intTotalDevicePlaces")
        val intFreeDevicePlaces = mObjHttpDispatcher.getOutputInt("intFreeDevicePlaces")
        outDTO.setValue("intTotalDevicePlaces", intTotalDevicePlaces)
        outDTO.setValue("intFreeDevicePlaces", intFreeDevicePlaces)
    }

    @AnnEntryPointMethod
    fun sendForgottenPassword() {
        val strAccountName = mObjInpDTO.strGetExtraValue("strAccountName")
        mObjHttpDispatcher.setInputValue("strAccountName", strAccountName)
        // Only the message text returned by the script is passed back; success or failure is not
        // inspected here.
        mObjHttpDispatcher.execute("send-password_sendgrid_functions.php")
        val strFinalMessage = mObjHttpDispatcher.strGetOutputValue("strFinalMessage")
        outDTO.setValue("strFinalMessage", strFinalMessage)
    }

    /**
     * Unlike the other two methods, this one has no entry point annotation.
     */
    fun validate() {
        val strAccountName = mObjInpDTO.strGetExtraValue("strAccountName")
        mObjHttpDispatcher.setInputValue("strAccountName", strAccountName)
        val strEncryptedAccountPassword = mObjInpDTO.strGetExtraValue("strEncryptedPassword")
        // The input is read under strEncryptedPassword but sent as strAccountPassword, so both key
        // names must stay in step with their callers.
        mObjHttpDispatcher.setInputValue("strAccountPassword", strEncryptedAccountPassword)
        val strDeviceId = mObjInpDTO.strGetExtraValue("strDeviceId")
        mObjHttpDispatcher.setInputValue("strDeviceId", strDeviceId)
        val strDeviceName = mObjInpDTO.strGetExtraValue("strDeviceName")
        mObjHttpDispatcher.setInputValue("strDeviceName", strDeviceName)
        val blnRemoveLeastUsedDevice = mObjInpDTO.getBoolean("blnRemoveLeastUsedDevice")
        mObjHttpDispatcher.setInputValue("blnRemoveLeastUsedDevice", blnRemoveLeastUsedDevice)
        // The local clock at call time is sent, letting the server compare it with its own time.
        val clientTime = Date()
        mObjHttpDispatcher.setInputValue("datClientTime", clientTime)
        try {
            mObjHttpDispatcher.execute("validate-login.php")
        }
        catch (exception: AppException) {
            // The full cause goes to the server log, while the caller receives only a translated,
            // connection-oriented ValidationException; the original exception is not rethrown.
            val strCause = ErrorReporter.buildCauseReport(exception)
            serverLogger.logError("Error detected trying to validate an account with the server", strCause)
            throw ValidationException(Translator.translate(
                    "Error trying to validate the account with the server. Please check your Internet connection."))
        }
        // Both outputs are optional, so each is copied only when present, and the caller must cope
        // with either key being absent.
        if (mObjHttpDispatcher.hasOutputValue("strFinalMessage")) {
            val strFinalMessage = mObjHttpDispatcher.strGetOutputValue("strFinalMessage")
            outDTO.setValue("strFinalMessage", strFinalMessage)
        }
        if (mObjHttpDispatcher.hasOutputValue("strDeviceName")) {
            val strDeviceName = mObjHttpDispatcher.strGetOutputValue("strDeviceName")
            outDTO.setValue("strDeviceName", strDeviceName)
        }
    }
}
