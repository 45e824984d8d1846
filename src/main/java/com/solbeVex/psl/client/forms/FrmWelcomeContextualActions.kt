/*
 * Shows the last, contextual-actions step of the welcome wizard. Done marks the welcome as shown
 * and finishes every screen held in ContextualActionsParameters, then this one. Back only finishes
 * this one, with a reverse slide.
 */
package com.solbeVex.psl.client.forms

import app.core.i18n.Translator
import com.solbeVex.psl.R
import org.torsaNix.ViewUtils.btnFindStandardButton
import org.torsaNix.forms.BaseFormActivity

class FrmWelcomeContextualActions : PslBaseForm() {
    private lateinit var mObjFormParameters: ContextualActionsParameters
    private var closingFromWizard = false

    init {
        contentLayoutId = R.layout.frm_welcome_contextual_actions
    }

    private fun closeWizard() {
        finish()
    }

    private fun completeWizard() {
        settings.isWelcomeShowed = true
        mObjFormParameters.ifrWelcome.finish()
        mObjFormParameters.ifrWelcomeImport.finish()
        val opt = mObjFormParameters.optionalForm
        // Null when the wizard went from FrmWelcomeImport straight to the action-buttons step.
        opt?.finish()
        mObjFormParameters.mIfrWelcomeActionButtons.finish()
        // Set before finish so the override skips the slide animation.
        closingFromWizard = true
        finish()
    }

    private fun setupButtons() {
        val backButton = btnFindStandardButton(this, R.id.BTN_BACK)
        backButton.setOnClickListener { closeWizard() }
        val doneButton = btnFindStandardButton(this, R.id.BTN_DONE)
        doneButton.setOnClickListener { completeWizard() }
    }

    override fun onPostInit() {
        super.onPostInit()
        // Throws if the pending data is not ContextualActionsParameters.
        mObjFormParameters = getFormData<Any>() as ContextualActionsParameters
        title = Translator.translate("Show Contextual Actions")
        setupButtons()
    }

    override fun finish() {
        super.finish()
        if (!closingFromWizard)
            overridePendingTransition(R.anim.slide_from_left_in, R.anim.slide_to_right_out)
    }

    class ContextualActionsParameters : PslBaseForm.FormOptions() {
        lateinit var ifrWelcome: BaseFormActivity
        lateinit var ifrWelcomeImport: BaseFormActivity
        var optionalForm: BaseFormActivity? = null
        /**
         * Must be set by the caller, since completeWizard finishes it without a null check.
         */
        lateinit var mIfrWelcomeActionButtons: BaseFormActivity
    }
}
