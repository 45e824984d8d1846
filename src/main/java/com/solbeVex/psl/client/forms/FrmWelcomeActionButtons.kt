/*
 * Shows the action-buttons help step of the welcome wizard. It starts with
 * ActionButtonsParameters, which hold the welcome, import and optional account-creation screens.
 * Next passes all of them, plus this screen, to FrmWelcomeContextualActions. Cancel marks the
 * welcome as shown and finishes each held screen and this one. Back only finishes this one, with a
 * reverse slide.
 */
package com.solbeVex.psl.client.forms

import app.core.i18n.Translator
import com.solbeVex.psl.R
import org.torsaNix.ViewUtils.btnFindStandardButton
import org.torsaNix.forms.BaseFormActivity

class FrmWelcomeActionButtons : PslBaseForm() {
    private lateinit var mObjFormParameters: ActionButtonsParameters
    private var closingFromWizard = false

    init {
        contentLayoutId = R.layout.frm_welcome_action_buttons
    }

    private fun closeWizard() {
        finish()
    }

    private fun cancelWizard() {
        settings.isWelcomeShowed = true
        mObjFormParameters.ifrWelcome.finish()
        mObjFormParameters.ifrWelcomeImport.finish()
        val opt = mObjFormParameters.optionalForm
        // optionalForm is null when this step was opened from FrmWelcomeImport, which sets no
        // optional form.
        opt?.finish()
        closingFromWizard = true
        finish()
    }

    private fun openContextualActions() {
        if (itfApp.isBusy())
            return
        val params = FrmWelcomeContextualActions.ContextualActionsParameters()
        params.ifrWelcome = mObjFormParameters.ifrWelcome
        params.ifrWelcomeImport = mObjFormParameters.ifrWelcomeImport
        params.optionalForm = mObjFormParameters.optionalForm
        // Handed on so the final step can finish this screen too.
        params.mIfrWelcomeActionButtons = this
        itfApp.setPendingData(params)
        openActivity(FrmWelcomeContextualActions::class.java)
        overridePendingTransition(R.anim.slide_from_right_in, R.anim.slide_to_left_out)
    }

    private fun setupButtons() {
        val backButton = btnFindStandardButton(this, R.id.BTN_BACK)
        backButton.setOnClickListener { closeWizard() }
        val cancelButton = btnFindStandardButton(this, R.id.BTN_CANCEL)
        cancelButton.setOnClickListener { cancelWizard() }
        val nextButton = btnFindStandardButton(this, R.id.BTN_NEXT)
        nextButton.setOnClickListener { openContextualActions() }
    }

    override fun onPostInit() {
        super.onPostInit()
        // Throws if the pending data is not ActionButtonsParameters.
        mObjFormParameters = getFormData<Any>() as ActionButtonsParameters
        title = Translator.translate("Action Button Help")
        setupButtons()
    }

    override fun finish() {
        super.finish()
        // Skipped when cancelWizard closes the wizard, so no slide plays then.
        if (!closingFromWizard)
            overridePendingTransition(R.anim.slide_from_left_in, R.anim.slide_to_right_out)
    }

    class ActionButtonsParameters : PslBaseForm.FormOptions() {
        lateinit var ifrWelcome: BaseFormActivity
        lateinit var ifrWelcomeImport: BaseFormActivity
        var optionalForm: BaseFormActivity? = null
    }
}
