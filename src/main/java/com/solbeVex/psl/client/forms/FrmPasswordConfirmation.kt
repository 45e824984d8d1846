/*
 * Shows a password prompt for a given account, encrypts what the user types and passes it to the
 * app for verification, then reports a successful confirmation through a result holder the caller
 * supplies. onPostInit reads the FormArguments, looks up the label and buttons, wires their
 * actions and picks the title from the mode. Pressing OK runs validateInput and then
 * verifyPassword; the callback handed to the app leads to onPasswordAccepted, which marks the app
 * as confirmed, stores the encrypted password, fills a ConfirmationResult and closes the form. The
 * forgot-password button asks for consent, then runs a session function with the account name and
 * shows the message it leaves in the session.
 */
package com.solbeVex.psl.client.forms

import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import app.callback.ResultHolder
import app.callback.Task
import app.core.i18n.Translator
import com.solbeVex.psl.R
import org.torsaNix.ViewUtils
import org.torsaNix.actionmenu.ActionMenuManager
import org.torsaNix.actionmenu.MenuAction
import org.torsaNix.dialogs.Dialogs
import org.torsaNix.forms.BaseFormActivity
import org.torsaNix.guiComponents.ItfActionButton
import org.torsaNix.guiComponents.ItfLabel
import org.torsaNix.guiComponents.ItfTextBox

 class FrmPasswordConfirmation : PslBaseForm() {

    /**
     * Both properties are lateinit and only onPasswordAccepted fills them, so reading one before
     * that throws UninitializedPropertyAccessException.
     */
    class ConfirmationResult {
         lateinit var encryptedPassword : String
         lateinit var accountName : String
    }

    enum class ConfirmationMode {
        CONFIRMATION, RE_ENTER
    }


     /**
      * onPostInit casts the form data to this type, so any other type throws ClassCastException,
      * and all three properties must be set before the form starts.
      */
     class FormArguments : PslBaseForm.FormOptions() {
         lateinit var accountName : String
         lateinit var type : ConfirmationMode
         lateinit var onFormConfirmed: ResultHolder<ConfirmationResult>
     }

    private lateinit var onConfirmed: ResultHolder<ConfirmationResult>

    private lateinit var passwordBox: ItfTextBox

    private lateinit var showPasswordButton: ItfActionButton

    private lateinit var accountNameLabel: ItfLabel

    /**
     * Written in verifyPassword before the verification request and read again in
     * onPasswordAccepted, so it holds the value from the latest OK press.
     */
    private lateinit var encryptedPassword: String

    private lateinit var accountName: String

    init {
        contentLayoutId = R.layout.frm_password_confirmation
    }

    private fun initPasswordBox() {
        passwordBox = createTextBox("txtPassword", R.id.TXT_PASSWORD)
    }

    private fun initAccountLabelAndShowButton() {
        accountNameLabel = ViewUtils.findLabel(this, R.id.LBL_ACCOUNT_NAME)
        showPasswordButton = ViewUtils.findActionButton(this, R.id.BTN_SHOW_PASSWORD)
    }

    private fun initButtons() {

        // The variable is reassigned, but each button keeps the lambda it was given at the time,
        // so OK verifies, Cancel closes and the third button starts the email request.
        var listener = View.OnClickListener {
            verifyPassword()
        }

        var button = ViewUtils.findButton(this, R.id.BTN_OK)
        button.setOnClickListener(listener)

        listener = View.OnClickListener {
            finish()
        }

        button = ViewUtils.findButton(this, R.id.BTN_CANCEL)
        button.setOnClickListener(listener)

        listener = View.OnClickListener {
            requestPasswordByEmail()
        }

        button = ViewUtils.findButton(this, R.id.BTN_FORGOT_PASSWORD)
        button.setOnClickListener(listener)
    }

    private fun togglePasswordVisibility() {

        val textView: EditText = passwordBox
        val start = textView.getSelectionStart()
        val end = textView.getSelectionEnd()

        // A null transformation method means the text is shown in plain form, so each call flips
        // between masked and visible.
        if (textView.getTransformationMethod() == null) {
            textView.setTransformationMethod(PasswordTransformationMethod())
        } else {
            textView.setTransformationMethod(null)
        }

        // keep the cursor where it was after the text is re-rendered
        textView.setSelection(start, end)

    }

    private fun validateInput(): Boolean {

        val field = Translator.translate("Password")
        return passwordBox.checkNotEmpty(field)

    }

    private fun verifyPassword() {

        // An empty box stops here; checkNotEmpty receives the translated field name.
        if (!validateInput()) {
            return
        }

        val verifiedCallback = Task {
            onPasswordAccepted()
        }

        // The plain text is encrypted first, and only the encrypted form is sent for verification
        // and kept for the result.
        encryptedPassword = PslBaseForm.pslApp.encryptText(passwordBox.strGetValue())
        PslBaseForm.pslApp.verifyPassword(encryptedPassword, this, verifiedCallback)

    }

    private fun onPasswordAccepted() {

        PslBaseForm.pslApp.setPasswordConfirmed(true)
        PslBaseForm.pslApp.accountPassword = encryptedPassword

        val result = ConfirmationResult()
        // Uses the label text, which onPostInit set to the account name from the arguments.
        result.accountName = accountNameLabel.strText
        result.encryptedPassword = encryptedPassword

        // The result is delivered before finish closes the form.
        onConfirmed.setResult(result)
        finish()

    }

    private fun initShowPasswordButton() {

        val action = MenuAction()
        action.setTitle(Translator.translate("Switch Password Visibility"))

        val description = Translator.translate(
            "Switch between show and hide the entered password. " +
                    "If the password is hidden, a second verification field will be used to ensure its correctness."
        )

        action.setDescription(description)

        action.setIconId(R.drawable.vct_visibility)

        action.setPriority(MenuAction.Priority.MEDIUM)

        action.setActionListener { togglePasswordVisibility() }
        showPasswordButton.setObjAction(action)

        // The popup tip is attached to the same button that carries the visibility action.
        val popup = ActionMenuManager.createPopup(this)
        showPasswordButton.setObjPopupTip(popup)

    }

    private fun requestPasswordByEmail() {

        val message = Translator.translate("An email with the password will be sent to the address associated with your account. Confirm the sending?")

        val dialogTitle = Translator.translate("Send password by email")

        Dialogs.showQuestion(
            this,
            { answer -> handleEmailDialogResponse(answer) },
            message,
            Dialogs.ButtonSet.OK_CANCEL,
            dialogTitle
        )

    }

    private fun handleEmailDialogResponse(answer: Dialogs.Answer) {

        // Any answer other than CANCEL goes on to send the request.
        if (answer == Dialogs.Answer.CANCEL) {
            return
        }

        // The account name is queued as pending input under strAccountName for the session
        // function.
        BaseFormActivity.session.addPendingInput("strAccountName", accountNameLabel.strText)
        // The callback is registered before execute, so it is in place when the function
        // completes.
        BaseFormActivity.session.setCallback(Task{
            showPasswordSentMessage()
        })

        BaseFormActivity.session.execute(
            "functions.ClsAccountLoginFunction",
            "sendForgottenPassword",
            this,
            Translator.translate("Sending the account password by email...")
        )

    }

    private fun showPasswordSentMessage() {

        // Reads the text stored in the session under strFinalMessage.
        val message = BaseFormActivity.session.getString("strFinalMessage")

        Dialogs.showMessage(this, message)

    }

    override fun onPostInit() {
        super.onPostInit()

        // Fails with ClassCastException unless the caller passed a FormArguments instance.
        val arguments = getFormData<Any>() as FormArguments

        accountName = arguments.accountName
        onConfirmed = arguments.onFormConfirmed

        // The label must be found here before setText at the end of this method uses it.
        initAccountLabelAndShowButton()

        initPasswordBox()

        initButtons()

        initShowPasswordButton()

        // Any mode other than CONFIRMATION, which here means RE_ENTER, gets the re-enter title.
        if (arguments.type === ConfirmationMode.CONFIRMATION) {
            title = Translator.translate("Please confirm your account password")
        } else {
            title = Translator.translate("Please re-enter your account password")
        }

        accountNameLabel.setText(accountName)

    }

}
