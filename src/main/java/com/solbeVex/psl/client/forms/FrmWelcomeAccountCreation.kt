/*
 * Runs the account-creation step of the welcome wizard. It starts with AccountCreationParameters,
 * which hold the earlier welcome and import screens. The create button opens FrmAccountDetail, and
 * its callback asks whether to create a shopping group. NO leads to FrmWelcomeActionButtons; any
 * other answer opens FrmShoppingGroupDetail, whose callback also leads there. Next skips straight
 * to the action-buttons step. Cancel marks the welcome as shown and finishes the held screens and
 * this one. When the user is logged in, at start or on return, the title changes and the create
 * button is disabled.
 */
package com.solbeVex.psl.client.forms

import android.widget.Button
import app.callback.Task
import app.core.i18n.Translator
import com.solbeVex.psl.R
import org.torsaNix.ViewUtils.btnFindStandardButton
import org.torsaNix.ViewUtils.lblFindLabel
import org.torsaNix.dialogs.Dialogs
import org.torsaNix.forms.BaseFormActivity
import org.torsaNix.guiComponents.ItfLabel

class FrmWelcomeAccountCreation : PslBaseForm() {
    private lateinit var mLblWizardStepTitle: ItfLabel
    private lateinit var mBtnCreateNewAccount: Button
    /**
     * Set once the logged-in state is applied, so onReturn does not apply it again.
     */
    private var accountExistsShown = false
    private lateinit var mObjFormParameters: AccountCreationParameters
    /**
     * Set only by cancelWizard, so finish skips the reverse slide when the whole wizard closes.
     */
    private var closingFromWizard = false

    init {
        contentLayoutId = R.layout.frm_welcome_account_creation
    }

    /**
     * Ignored while the app is busy. If checkDeviceSupport fails, a warning is shown and
     * resetShownFlag is called instead of opening the group form.
     */
    private fun startShoppingGroupCreation() {
        if (itfApp.isBusy())
            return
        if (!itfApp.checkDeviceSupport()) {
            Dialogs.showWarning(Translator.translate("You cannot create a new shopping group because there is no Internet connection at the moment. Please, try again later."), this)
            itfApp.resetShownFlag()
            return
        }
        val params = FrmShoppingGroupDetail.FormParameters()
        params.newGroup = true
        params.callback = Task { returnToActionButtons() }
        // Parameters are stored before the activity starts, matching how onPostInit here reads its
        // own with getFormData.
        pslApp.setPendingData(params)
        openActivity(FrmShoppingGroupDetail::class.java)
    }

    private fun returnToActionButtons() {
        openActionButtons()
    }

    private fun setupButtons() {
        mBtnCreateNewAccount = btnFindStandardButton(this, R.id.BTN_CREATE_NEW_ACCOUNT)
        mBtnCreateNewAccount.setOnClickListener { startAccountCreation() }
        val backButton = btnFindStandardButton(this, R.id.BTN_BACK)
        backButton.setOnClickListener { closeWizard() }
        val cancelButton = btnFindStandardButton(this, R.id.BTN_CANCEL)
        cancelButton.setOnClickListener { cancelWizard() }
        val nextButton = btnFindStandardButton(this, R.id.BTN_NEXT)
        nextButton.setOnClickListener { openActionButtons() }
    }

    private fun closeWizard() {
        finish()
    }

    /**
     * Finishes both held screens, then this one. The flag must be set before finish so the
     * override skips its animation.
     */
    private fun cancelWizard() {
        settings.isWelcomeShowed = true
        mObjFormParameters.ifrWelcome.finish()
        mObjFormParameters.ifrWelcomeImport.finish()
        closingFromWizard = true
        finish()
    }

    private fun openActionButtons() {
        if (itfApp.isBusy())
            return
        val params = FrmWelcomeActionButtons.ActionButtonsParameters()
        params.ifrWelcome = mObjFormParameters.ifrWelcome
        params.ifrWelcomeImport = mObjFormParameters.ifrWelcomeImport
        // Passes this screen on so later steps can finish it when the wizard is cancelled or
        // completed.
        params.optionalForm = this
        itfApp.setPendingData(params)
        openActivity(FrmWelcomeActionButtons::class.java)
        overridePendingTransition(R.anim.slide_from_right_in, R.anim.slide_to_left_out)
    }

    private fun showAccountExists() {
        mLblWizardStepTitle.value = Translator.translate("Congratulations! You already have an account created :)")
        mBtnCreateNewAccount.isEnabled = false
        accountExistsShown = true
    }

    private fun startAccountCreation() {
        if (itfApp.isBusy())
            return
        if (!itfApp.checkDeviceSupport()) {
            Dialogs.showWarning(Translator.translate("You cannot create a new account because there is no Internet connection at the moment. Please, try again later."), this)
            itfApp.resetShownFlag()
            return
        }
        val args = FrmAccountDetail.NewAccountArgs()
        args.newAccount = true
        // When account creation reports back, the user is offered a shopping group.
        args.callback = Task { askCreateShoppingGroup() }
        itfApp.setPendingData(args)
        openActivity(FrmAccountDetail::class.java)
    }

    private fun askCreateShoppingGroup() {
        val question = Translator.translate("In order to share your lists with your friends and organize collaborative shopping with them, you should create a new shopping group.") +
            Translator.translate(" Do you want to create a new shopping group now?")
        Dialogs.showQuestion(this, { pObjResponseType -> this.handleShoppingGroupAnswer(pObjResponseType) }, question, Dialogs.ButtonSet.YES_NO,
            Translator.translate("Shopping Group Creation"))
    }

    /**
     * Only NO skips to the action buttons; every other answer starts group creation.
     */
    private fun handleShoppingGroupAnswer(answer: Dialogs.Answer) {
        if (answer == Dialogs.Answer.NO)
            openActionButtons()
        else
            startShoppingGroupCreation()
    }

    override fun onPostInit() {
        super.onPostInit()
        // The pending data must be AccountCreationParameters, or the cast throws. The label and
        // buttons are bound before showAccountExists uses them.
        mObjFormParameters = getFormData<Any>() as AccountCreationParameters
        title = Translator.translate("Action Button Help")
        mLblWizardStepTitle = lblFindLabel(this, R.id.LBL_WIZARD_STEP_TITLE)
        setupButtons()
        if (pslApp.isLoggedIn)
            showAccountExists()
    }

    override fun onReturn() {
        super.onReturn()
        // Applies the logged-in state if the user logged in while another screen was on top.
        if (pslApp.isLoggedIn && !accountExistsShown)
            showAccountExists()
    }

    override fun finish() {
        super.finish()
        if (!closingFromWizard)
            overridePendingTransition(R.anim.slide_from_left_in, R.anim.slide_to_right_out)
    }

    class AccountCreationParameters : PslBaseForm.FormOptions() {
        /**
         * Both are lateinit, so they must be set before cancelWizard or openActionButtons reads
         * them.
         */
        lateinit var ifrWelcome: BaseFormActivity
        lateinit var ifrWelcomeImport: BaseFormActivity
    }
}
