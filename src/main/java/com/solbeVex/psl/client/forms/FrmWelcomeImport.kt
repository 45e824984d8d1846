/*
 * Shows the initial-import step of the welcome wizard. It starts with ImportParameters, which hold
 * the welcome screen. Login, the initial data pack download and Next all end in proceedAfterLogin,
 * which opens FrmWelcomeActionButtons when the user is logged in and FrmWelcomeAccountCreation
 * otherwise. In both cases this screen is passed along as ifrWelcomeImport. Cancel marks the
 * welcome as shown and finishes the welcome screen and this one. When logged in, at start or on
 * return, the title changes and the login and download buttons are disabled.
 */
package com.solbeVex.psl.client.forms

import android.widget.Button
import app.callback.ResultHolder
import app.core.i18n.Translator
import com.solbeVex.psl.R
import com.solbeVex.psl.client.InitialDataPackImporter
import org.torsaNix.ViewUtils.btnFindStandardButton
import org.torsaNix.ViewUtils.lblFindLabel
import org.torsaNix.forms.BaseFormActivity
import org.torsaNix.guiComponents.ItfLabel

class FrmWelcomeImport : PslBaseForm() {
    private lateinit var mObjFormParameters: ImportParameters
    private lateinit var mLblWizardStepTitle: ItfLabel
    private lateinit var mBtnLoginAccount: Button
    private lateinit var mBtnDownloadInitialDataPack: Button
    /**
     * Keeps onReturn from applying the logged-in state twice.
     */
    private var alreadyLoggedInShown = false
    private var closingFromWizard = false

    init {
        contentLayoutId = R.layout.frm_welcome_import
    }

    private fun startLogin() {
        val lc = AccountLoginController()
        lc.ifrParent = this
        // The wizard moves on only through the successful-login callback.
        lc.objOnSuccessfulLogin = ResultHolder { proceedAfterLogin() }
        lc.confirmationRequired = false
        lc.login()
    }

    private fun setupButtons() {
        mBtnLoginAccount = btnFindStandardButton(this, R.id.BTN_LOGIN_ACCOUNT)
        mBtnLoginAccount.setOnClickListener { startLogin() }
        mBtnDownloadInitialDataPack = btnFindStandardButton(this, R.id.BTN_DOWNLOAD_INITIAL_DATA_PACK)
        mBtnDownloadInitialDataPack.setOnClickListener { startInitialDataImport() }
        val backButton = btnFindStandardButton(this, R.id.BTN_BACK)
        backButton.setOnClickListener { closeWizard() }
        val cancelButton = btnFindStandardButton(this, R.id.BTN_CANCEL)
        cancelButton.setOnClickListener { cancelWizard() }
        val nextButton = btnFindStandardButton(this, R.id.BTN_NEXT)
        // Next uses the same branch as login and import, so a user who is not logged in goes to
        // account creation.
        nextButton.setOnClickListener { proceedAfterLogin() }
    }

    private fun closeWizard() {
        finish()
    }

    private fun cancelWizard() {
        // Only the welcome screen is held here, so only it and this screen are finished.
        settings.isWelcomeShowed = true
        mObjFormParameters.ifrWelcome.finish()
        closingFromWizard = true
        finish()
    }

    private fun showLoggedInState() {
        mLblWizardStepTitle.value = Translator.translate("Congratulations! You are already logged in :)")
        mBtnLoginAccount.isEnabled = false
        mBtnDownloadInitialDataPack.isEnabled = false
        alreadyLoggedInShown = true
    }

    private fun startInitialDataImport() {
        val importer = InitialDataPackImporter(this)
        // The callback continues the wizard by login state, as the login path does.
        importer.setCallback { proceedAfterLogin() }
        importer.startImport()
    }

    private fun openAccountCreation() {
        if (itfApp.isBusy())
            return
        val params = FrmWelcomeAccountCreation.AccountCreationParameters()
        params.ifrWelcome = mObjFormParameters.ifrWelcome
        // This screen is passed so later steps can finish it on cancel or completion.
        params.ifrWelcomeImport = this
        itfApp.setPendingData(params)
        openActivity(FrmWelcomeAccountCreation::class.java)
        overridePendingTransition(R.anim.slide_from_right_in, R.anim.slide_to_left_out)
    }

    private fun openActionButtons() {
        if (itfApp.isBusy())
            return
        val params = FrmWelcomeActionButtons.ActionButtonsParameters()
        params.ifrWelcome = mObjFormParameters.ifrWelcome
        params.ifrWelcomeImport = this
        itfApp.setPendingData(params)
        openActivity(FrmWelcomeActionButtons::class.java)
        overridePendingTransition(R.anim.slide_from_right_in, R.anim.slide_to_left_out)
    }

    /**
     * For example, pressing Next while not logged in opens account creation. Pressing it when
     * logged in skips to the action-buttons step.
     */
    private fun proceedAfterLogin() {
        if (pslApp.isLoggedIn)
            openActionButtons()
        else
            openAccountCreation()
    }

    override fun onPostInit() {
        super.onPostInit()
        // Throws if the pending data is not ImportParameters. The label and buttons are bound
        // before showLoggedInState uses them.
        mObjFormParameters = getFormData<Any>() as ImportParameters
        mLblWizardStepTitle = lblFindLabel(this, R.id.LBL_WIZARD_STEP_TITLE)
        title = Translator.translate("Initial Import")
        setupButtons()
        if (pslApp.isLoggedIn)
            showLoggedInState()
    }

    override fun onReturn() {
        super.onReturn()
        // Applies the logged-in state if login succeeded while another screen was on top.
        if (pslApp.isLoggedIn && !alreadyLoggedInShown)
            showLoggedInState()
    }

    override fun finish() {
        super.finish()
        if (!closingFromWizard)
            overridePendingTransition(R.anim.slide_from_left_in, R.anim.slide_to_right_out)
    }

    class ImportParameters : PslBaseForm.FormOptions() {
        /**
         * lateinit, so the caller must set it before cancelWizard or either step opener reads it.
         */
        lateinit var ifrWelcome: BaseFormActivity
    }
}
