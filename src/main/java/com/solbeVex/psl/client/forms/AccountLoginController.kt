/*
 * Drives account login: it checks device support, asks the user to confirm that local data will be
 * replaced, and opens FrmAccountLogin with a result callback. It then stores the returned
 * credentials and runs a chain of steps: server synchronization, image reorganization, image
 * transfer and finally objOnSuccessfulLogin. Each step starts the next from a callback, so the
 * order is fixed and nothing continues if a step never calls back. The dispatcher and task runner
 * are shared singletons whose callbacks are reassigned at each step, and mObjOnFormConfirmed
 * carries the form result across the whole chain.
 */
package com.solbeVex.psl.client.forms

import app.callback.ResultHolder
import app.core.i18n.Translator
import com.solbeVex.psl.client.ClsAppPsl
import com.solbeVex.psl.client.image.ImageReorganizer
import com.solbeVex.psl.client.image.ImageTransfer
import org.torsaNix.dialogs.AnswerCallback
import org.torsaNix.dialogs.DialogCallback
import org.torsaNix.dialogs.Dialogs
import org.torsaNix.background.BusinessLogicDispatcher
import org.torsaNix.forms.BaseFormActivity
import org.torsaNix.task.ResultCallback
import org.torsaNix.task.TaskRunner

class AccountLoginController {

    /**
     * Receives the confirmed login request at the very end; the lateinit access throws if it is
     * still unassigned when notifyLoginSuccess runs.
     */
    lateinit var objOnSuccessfulLogin: ResultHolder<FrmAccountLogin.LoginRequest>
    /**
     * Parent for every dialog, the opened form and the background tasks; must be set before
     * login() is called.
     */
    lateinit var ifrParent: BaseFormActivity
    /**
     * Written in completeLogin and read only in notifyLoginSuccess, after both image tasks have
     * finished.
     */
    private lateinit var mObjOnFormConfirmed: FrmAccountLogin.LoginRequest
    /**
     * When false, login skips the question dialog and proceeds exactly as if the user answered
     * YES.
     */
    var confirmationRequired: Boolean = true

    private val appInstance: ClsAppPsl = ClsAppPsl.getInstance()
    private val dispatcher: BusinessLogicDispatcher = BusinessLogicDispatcher.getInstance()
    private val uiManager: TaskRunner = TaskRunner.getInstance()

    fun login() {
        // When checkDeviceSupport returns false, the flow stops after the warning and no form or
        // sync starts.
        if (!appInstance.checkDeviceSupport()) {
            Dialogs.showWarning(Translator.t("You cannot log into your account because there is no Internet connection at the moment. Please, try again later."), ifrParent)
            return
        }

        if (confirmationRequired) {
            val message = Translator.t("Warning: all local data will be replaced by the information retrieved from the cloud. Confirm the login?")
            val callback = AnswerCallback { handleConfirmation(it) }
            Dialogs.showQuestion(ifrParent, callback, message, Dialogs.ButtonSet.YES_NO, Translator.t("Log In"))
        } else {
            // A synthetic YES lets both branches share handleConfirmation.
            handleConfirmation(Dialogs.Answer.YES)
        }
    }

    private fun handleConfirmation(pObjAnsw: Dialogs.Answer) {
        // Only NO aborts; any other answer continues.
        if (pObjAnsw == Dialogs.Answer.NO) return

        // If the app is already logged in, nothing happens and no form opens.
        if (appInstance.isLoggedIn) return

        val callback = ResultHolder<FrmAccountLogin.LoginRequest> { completeLogin(it) }
        // The callback is stored in the app's pending parameters under objOnFormConfirmed, so
        // completeLogin can be invoked with the form's result.
        appInstance.addPendingParam("objOnFormConfirmed", callback)
        ifrParent.openActivity(FrmAccountLogin::class.java)
    }

    private fun completeLogin(pObjFrmResult: FrmAccountLogin.LoginRequest) {
        mObjOnFormConfirmed = pObjFrmResult
        appInstance.setAccount(pObjFrmResult.strUser, pObjFrmResult.strPassword)
        appInstance.setPasswordConfirmed(true)
        val strDeviceName = pObjFrmResult.deviceName

        // A null device name leaves the current deviceName unchanged.
        if (strDeviceName != null) {
            appInstance.deviceName = strDeviceName
        }

        val message = Translator.t("You have successfully logged in as ") + pObjFrmResult.strUser
        // Synchronization starts only after the user dismisses the success message.
        val callback = DialogCallback { startPostLoginSync() }

        Dialogs.showMessageWithCallback(ifrParent, message, callback)
    }

    private fun startPostLoginSync() {
        // The callback is set before execute so completion of synchronizeAfterLogin triggers
        // refreshImages.
        dispatcher.setCallback { refreshImages() }
        dispatcher.execute("functions.ClsAccountFunction", "synchronizeAfterLogin", ifrParent, Translator.t("Synchronizing information..."))
    }

    private fun refreshImages() {
        val result = dispatcher

        // If the sync found no active store, the local active store is reset.
        if (!result.getBoolean("blnActiveStoreFound")) {
            appInstance.resetActiveStore()
        }

        // Listener, context, message, params and callback are all set again because the runner is
        // a shared singleton.
        uiManager.setListener(ImageReorganizer())
        uiManager.setContext(ifrParent)
        uiManager.setWaitMessage(Translator.t("Reorganizing images..."))
        uiManager.addParam("cltImageReorganization", result.getMap("cltImageReorganization"))
        uiManager.callback = ResultCallback { synchronizeImages() }
        uiManager.execute()
    }

    private fun synchronizeImages() {
        uiManager.setListener(ImageTransfer())
        uiManager.setContext(ifrParent)
        uiManager.setWaitMessage(Translator.t("Synchronizing images (this can take a while)..."))
        // Image transactions are read from the outputs of synchronizeAfterLogin still held by the
        // dispatcher.
        uiManager.addParam("cltImageTransactions", dispatcher.getMap("cltImageTransactions"))
        uiManager.addParam("objHttpDispatcher", appInstance.httpDispatcher)
        uiManager.callback = ResultCallback { notifyLoginSuccess() }
        uiManager.execute()
    }

    private fun notifyLoginSuccess() {
        objOnSuccessfulLogin.onResult(mObjOnFormConfirmed)
    }
}
