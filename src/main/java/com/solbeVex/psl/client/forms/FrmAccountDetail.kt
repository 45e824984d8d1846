/*
 * Runs one account form in two modes, creating a new account or editing the current one, chosen in
 * onPostInit from NewAccountArgs. In new-account mode it first connects a PurchaseManager and
 * queries the product whose SKU is decrypted from newAccountSkuBytes. Only after that does it
 * fetch form data from the server, so the price text can reflect whether billing works. Saving a
 * new account runs a chain of callbacks: local checks, server validate, an optional purchase,
 * createNew, image synchronization, and a confirmation dialog that runs the caller's callback and
 * closes. Edit mode skips billing and goes from retrieveData to update to finish.
 */
package com.solbeVex.psl.client.forms

import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import app.callback.Task
import app.report.EmailSender
import app.core.i18n.Translator
import app.core.text.StringUtil
import com.daimajia.androidanimations.library.Techniques
import com.solbeVex.psl.R
import com.solbeVex.psl.client.ViewAnimations
import com.solbeVex.psl.client.billing.Product
import com.solbeVex.psl.client.billing.PurchaseManager
import com.solbeVex.psl.client.image.ImageTransfer
import org.torsaNix.KeyShortcuts
import org.torsaNix.ViewUtils
import org.torsaNix.actionmenu.ActionMenuManager
import org.torsaNix.actionmenu.MenuAction
import org.torsaNix.dialogs.Dialogs
import org.torsaNix.guiComponents.HiddenField
import org.torsaNix.guiComponents.ItfActionButton
import org.torsaNix.guiComponents.ItfCheckBox
import org.torsaNix.guiComponents.ItfLabel
import org.torsaNix.guiComponents.ItfTextBox

/**
 * Account form used both to create a new account (with optional in-app purchase) and to edit the
 * current one; the mode comes from NewAccountArgs in onPostInit.
 */
class FrmAccountDetail : PslBaseForm() {
    /**
     * Null until initPurchaseManager runs, which happens only in new-account mode, and reset to
     * null in onDestroy after disconnecting.
     */
    private var purchaseManager: PurchaseManager? = null
    /**
     * Assigned only in checkPurchaseAvailability when billing is connected; applyFormData reads
     * its description only while purchaseAvailable is still true, which keeps it from touching an
     * unassigned product.
     */
    private lateinit var newAccountPurchase: Product

    /**
     * Copied from NewAccountArgs in onPostInit and decides both the validation rules and the save
     * path.
     */
    private var newAccount = false
    /**
     * Mirrors which image the matching indicator shows, so refreshMatchIndicator changes and
     * shakes it only when the state flips.
     */
    private var passwordsMatch = false
    /**
     * Set by createNewAccount or updateAccount before the server call, and read afterwards by
     * showAccountCreated or finishUpdate; an empty password gives an empty string here.
     */
    private lateinit var encryptedPassword: String

    /**
     * Server flag blnFree from retrieveData; when true, paying is optional and controlled by the
     * voluntary payment checkbox.
     */
    private var free = false
    // Encrypted SKU of the new account product, decrypted with the application cipher
    private val newAccountSkuBytes = byteArrayOf(0, 0, 0, 0x1e.toByte(), 0xaa.toByte(), 0x3a, 0xcd.toByte(), 0xc7.toByte(), 0x18,
            0xfc.toByte(), 0xa7.toByte(), 0x0a, 0x72, 0xc8.toByte(), 0x73, 0xeb.toByte(), 0xc1.toByte(),
            0x86.toByte(), 0xbc.toByte(), 0x22, 0xbc.toByte(), 0x9d.toByte(), 0xc4.toByte(), 0x6b, 0x88.toByte(),
            0xb5.toByte(), 0x34, 0x4f, 0x4a, 0x79, 0x0e, 0xf2.toByte(), 0xdf.toByte(),
            0xb8.toByte(), 0xba.toByte(), 0x1d)
    /**
     * Starts true and is cleared when billing fails to connect, the inventory query fails, or the
     * queried product has no description.
     */
    private var purchaseAvailable = true

    private lateinit var voluntaryPaymentLayout: LinearLayout
    private lateinit var newAccountInfoLayout: LinearLayout
    private lateinit var repeatPasswordLayout: LinearLayout

    private lateinit var identificationLabel: ItfLabel
    private lateinit var newAccountPriceLabel: ItfLabel
    private lateinit var accountInfoLabel: ItfLabel

    private lateinit var matchingIndicator: ImageView
    private lateinit var showPasswordButton: ItfActionButton
    private lateinit var voluntaryPaymentCheckBox: ItfCheckBox
    private lateinit var identificationTextBox: ItfTextBox
    private lateinit var userNameTextBox: ItfTextBox
    private lateinit var emailTextBox: ItfTextBox
    private lateinit var passwordTextBox: ItfTextBox
    private lateinit var repeatPasswordTextBox: ItfTextBox
    private lateinit var freeHiddenField: HiddenField

    private lateinit var saveAction: MenuAction
    private lateinit var equalIndicatorImage: Drawable
    private lateinit var nonEqualIndicatorImage: Drawable

    /**
     * Caller-supplied task, run only after a new account has been created and its confirmation
     * dialog dismissed.
     */
    private var callback: Task? = null

    init {
        contentLayoutId = R.layout.frm_account_detail
    }

    /**
     * Server-side validation step; its callback continues to startPurchaseOrCreate only when the
     * session invokes it after executing "validate".
     */
    private fun validateAccount() {
        session.setCallback { startPurchaseOrCreate() }
        val validationMessage = Translator.translate("Validating...")
        session.execute("functions.ClsAccountDetailFunction", "validate", this, validationMessage)
    }

    /**
     * Purchase is skipped only when creation is free and the voluntary checkbox is unchecked; for
     * example, free=true with the box unchecked calls createNewAccount directly, while free=false
     * always launches the purchase.
     */
    private fun startPurchaseOrCreate() {
        var launchPurchase = true

        if (free) {
            if (!voluntaryPaymentCheckBox.isChecked) {
                launchPurchase = false
            }
        }

        if (launchPurchase) {
            // The callback is registered before purchase is called, so a completed purchase
            // continues into account creation.
            newAccountPurchase.setCallback { createNewAccount() }
            val identification = identificationTextBox.strGetValue()
            purchaseManager!!.purchase(newAccountPurchase, identification)
        } else {
            createNewAccount()
        }
    }

    /**
     * Sends the device name and the encrypted password as pending inputs, then runs "createNew";
     * image synchronization follows as its callback.
     */
    private fun createNewAccount() {
        session.setCallback { synchronizeImages() }
        session.addPendingInput("strDeviceName", pslApp.deviceName)
        val password = passwordTextBox.strGetValue()
        if (StringUtil.isNotEmpty(password)) {
            encryptedPassword = pslApp.encryptText(password)
        } else {
            encryptedPassword = ""
        }

        session.addPendingInput("strEncryptedPassword", encryptedPassword)

        val creationMessage = Translator.translate("Creating the new account (this can take a while)...")
        session.execute("functions.ClsAccountDetailFunction", "createNew", this, creationMessage)
    }

    /**
     * Hands the cltImageTransactions map returned by the session to an ImageTransfer process,
     * together with the app's HTTP dispatcher, and shows the success dialog when the executor
     * reports its result.
     */
    private fun synchronizeImages() {
        executor.setProcess(ImageTransfer())
        executor.setForm(this)
        executor.setMessage(Translator.translate("Synchronizing images (this can take a while)..."))

        val cltImageTransactions = session.getMap("cltImageTransactions")
        executor.putParam("cltImageTransactions", cltImageTransactions)
        executor.putParam("objHttpDispatcher", pslApp.httpDispatcher)
        executor.setResultCallback { showAccountCreated() }
        executor.execute()
    }

    /**
     * Makes the new identification and encrypted password the current account before building the
     * message, so pslApp.accountId in the text reflects the account just set.
     */
    private fun showAccountCreated() {
        val id = identificationTextBox.strGetValue()
        pslApp.setAccount(id, encryptedPassword)

        val message = Translator.translate("The new account has been created successfully. You are now logged as ") +
                pslApp.accountId

        Dialogs.showMessageWithCallback(this, message) { closeAfterCallback() }
    }

    /**
     * Runs the caller's task, if any, before closing the form.
     */
    private fun closeAfterCallback() {
        callback?.run()
        finish()
    }

    /**
     * Tells the server which mode the form is in; applyFormData runs as the callback once
     * "retrieveData" has executed.
     */
    private fun retrieveFormData() {
        session.setCallback { applyFormData() }
        session.addPendingInput("blnNewAccount", newAccount)

        val message = Translator.translate("Retrieving form data...")
        session.execute("functions.ClsAccountDetailFunction", "retrieveData", this, message)
    }

    /**
     * Only new-account mode adjusts the form here. With free=true, the voluntary checkbox is
     * labelled with the price, or hidden if billing is unavailable. With free=false, the checkbox
     * is always hidden, and either the price is shown or Save is disabled with an explanation.
     */
    private fun applyFormData() {
        if (newAccount) {
            free = session.getBoolean("blnFree")
            freeHiddenField.setValue(free)

            var priceText: String

            if (free) {
                priceText = Translator.translate("New account creations are free for a limited period of time, " +
                        "as a recognition for all those users that have stayed with us from the beginning. " +
                        "Take advantage of this gentle tribute and get your free account forever!")

                // Free creation still works without billing; only the optional payment is removed.
                if (purchaseAvailable == false) {
                    voluntaryPaymentLayout.visibility = View.GONE
                } else {
                    val caption =
                            Translator.translate("Voluntarily pay ") + newAccountPurchase.description + Translator.translate(" for this new account (in-app purchase)")
                    voluntaryPaymentCheckBox.text = caption
                }
            } else {
                voluntaryPaymentLayout.visibility = View.GONE

                // Paid creation cannot proceed without billing, so the account info is hidden and
                // the save action is disabled.
                if (purchaseAvailable == false) {
                    priceText = Translator.translate("Sorry, in-app billing service is unavailable. Please upgrade your Android Market/Play version.")
                    accountInfoLabel.visibility = View.GONE
                    saveAction.isEnabled = false
                } else {
                    priceText = Translator.translate("New account in-app purchase: ") + newAccountPurchase.description
                }
            }

            newAccountPriceLabel.text = priceText
        }
    }

    /**
     * Binds the named input controls to their view ids; freeHiddenField carries the free flag set
     * in applyFormData.
     */
    private fun bindControls() {
        voluntaryPaymentCheckBox = createCheckBox("chkVoluntaryPayment", R.id.CHK_VOLUNTARY_PAYMENT)
        identificationTextBox = createTextBox("txtIdentification", R.id.TXT_IDENTIFICATION)
        userNameTextBox = createTextBox("txtUserName", R.id.TXT_USER_NAME)
        emailTextBox = createTextBox("txtEmail", R.id.TXT_EMAIL)
        passwordTextBox = createTextBox("txtPassword", R.id.TXT_PASSWORD)
        repeatPasswordTextBox = createTextBox("txtRepeatPassword", R.id.TXT_REPEAT_PASSWORD)
        freeHiddenField = createPanel("hdnFree")
    }

    /**
     * Local checks run first, and the first failure stops the save before any server call is made.
     */
    private fun saveIfValid() {
        val validated = validateInputs()
        if (!validated) return

        if (newAccount) {
            validateAccount()
        } else {
            updateAccount()
        }
    }

    private fun findLayouts() {
        voluntaryPaymentLayout = ViewUtils.lytFindLinearLayout(this, R.id.LYT_VOLUNTARY_PAYMENT)
        newAccountInfoLayout = ViewUtils.lytFindLinearLayout(this, R.id.LYT_NEW_ACCOUNT_INFORMATION)
        repeatPasswordLayout = ViewUtils.lytFindLinearLayout(this, R.id.LYT_REPEAT_PASSWORD)
        identificationLabel = ViewUtils.lblFindLabel(this, R.id.LBL_IDENTIFICATION)
        newAccountPriceLabel = ViewUtils.lblFindLabel(this, R.id.LBL_NEW_ACCOUNT_PRICE)
        accountInfoLabel = ViewUtils.lblFindLabel(this, R.id.LBL_ACCOUNT_INFORMATION)
        matchingIndicator = ViewUtils.pctFindImageView(this, R.id.PCT_MATCHING_INDICATOR)
        showPasswordButton = ViewUtils.btnFindActionButton(this, R.id.BTN_SHOW_PASSWORD)
    }

    /**
     * One watcher is shared by both password boxes, so editing either one re-evaluates the match.
     */
    private fun attachTextWatchers() {
        val indicatorWatcher = object : TextWatcher {

            override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                refreshMatchIndicator()
            }

        }

        passwordTextBox.addTextChangedListener(indicatorWatcher)
        repeatPasswordTextBox.addTextChangedListener(indicatorWatcher)
    }

    private fun showMatchingIndicator() {
        matchingIndicator.setImageDrawable(equalIndicatorImage)
        passwordsMatch = true
    }

    private fun showNonMatchingIndicator() {
        matchingIndicator.setImageDrawable(nonEqualIndicatorImage)
        passwordsMatch = false
    }

    /**
     * The repeat-password layout's visibility serves as the mode flag. When it is gone, the
     * password is currently visible, so it gets masked and the repeat field is shown; otherwise
     * the mask is removed and the repeat field hidden. The selection is saved and restored around
     * the change of transformation method.
     */
    private fun togglePasswordVisibility() {
        val selStart = passwordTextBox.selectionStart
        val selEnd = passwordTextBox.selectionEnd

        if (repeatPasswordLayout.visibility == View.GONE) {
            passwordTextBox.transformationMethod = PasswordTransformationMethod()
            ViewAnimations.fadeInAndShow(repeatPasswordLayout, Techniques.FlipInX)
        } else {
            passwordTextBox.transformationMethod = null
            ViewAnimations.fadeOutAndHide(repeatPasswordLayout, Techniques.FlipOutX)
        }

        passwordTextBox.setSelection(selStart, selEnd)
    }

    /**
     * In edit mode an empty password box means the password stays unchanged, which is why an empty
     * string is sent instead of an encrypted value.
     */
    private fun updateAccount() {
        session.setCallback { finishUpdate() }

        val password = passwordTextBox.strGetValue()
        if (StringUtil.isNotEmpty(password)) {
            encryptedPassword = pslApp.encryptText(password)
        } else {
            encryptedPassword = ""
        }

        session.addPendingInput("strEncryptedPassword", encryptedPassword)

        val updateMessage = Translator.translate("Saving information...")
        session.execute("functions.ClsAccountDetailFunction", "update", this, updateMessage)
    }

    /**
     * Stores the new encrypted password locally only if one was entered, matching the
     * empty-means-unchanged rule used in updateAccount.
     */
    private fun finishUpdate() {
        if (StringUtil.isNotEmpty(encryptedPassword)) {
            pslApp.setAccountPassword(encryptedPassword)
        }

        showMessage(Translator.translate("The account details have been updated successfully"))
        finish()
    }

    /**
     * An empty password never counts as matching. For example, "abcde" in both boxes gives
     * shouldMatch=true; if the indicator showed a mismatch, it switches to the match image and
     * shakes.
     */
    private fun refreshMatchIndicator() {
        val password = passwordTextBox.strGetValue()
        val repeatPassword = repeatPasswordTextBox.strGetValue()

        val shouldMatch = !StringUtil.isEmpty(password) && StringUtil.isEqual(password, repeatPassword)

        if (passwordsMatch) {
            if (!shouldMatch) {
                showNonMatchingIndicator()
                ViewAnimations.animateWithoutHiding(matchingIndicator, Techniques.Shake)
            }
        } else if (shouldMatch) {
            showMatchingIndicator()
            ViewAnimations.animateWithoutHiding(matchingIndicator, Techniques.Shake)
        }
    }

    /**
     * Checks fields in form order and returns false at the first failure after showing its error.
     * Identification is checked only for new accounts: it must be non-empty, at least 5 characters
     * and without spaces, so "abcd" fails. A password is required only for new accounts, but any
     * entered password must have at least 5 characters.
     */
    private fun validateInputs(): Boolean {
        if (newAccount) {
            // Identification
            var fieldCaption = Translator.translate("User")
            var valid = identificationTextBox.checkNotEmpty(fieldCaption)
            if (!valid) return false

            var identification = identificationTextBox.strGetValue()
            if (identification.length < 5) {
                val message = Translator.translate("The field 'User' must contain at least 5 characters")
                identificationTextBox.showError(message)
                return false
            }

            if (identification.contains(" ")) {
                val message = Translator.translate("The field 'User' must not contain white spaces")
                identificationTextBox.showError(message)
                return false
            }
        }

        // User Name
        val fieldCaption = Translator.translate("Complete Name")
        val valid = userNameTextBox.checkNotEmpty(fieldCaption)
        if (!valid) return false

        // Email
        var email = Translator.translate("Email")
        var valid2 = emailTextBox.checkNotEmpty(email)
        if (!valid2) return false

        email = emailTextBox.strGetValue()
        valid2 = EmailSender.isValidEmail(email)
        if (!valid2) {
            val message = Translator.translate("Please, enter a valid email")
            emailTextBox.showError(message)
            return false
        }

        var password: String

        if (newAccount) {
            // Password
            password = Translator.translate("Password")
            valid2 = passwordTextBox.checkNotEmpty(password)
            if (!valid2) return false
        }

        if (!passwordTextBox.isEmpty) {
            password = passwordTextBox.strGetValue()
            if (password.length < 5) {
                val message = Translator.translate("The field 'Password' must contain at least 5 characters")
                passwordTextBox.showError(message)
                return false
            }

            // The repeat field is compared only while it is visible, that is, while the password
            // is masked.
            if (repeatPasswordLayout.visibility == View.VISIBLE) {
                // Repeat Password
                val repeatCaption = Translator.translate("Repeat Password")
                valid2 = repeatPasswordTextBox.checkNotEmpty(repeatCaption)
                if (!valid2) return false

                val password2 = repeatPasswordTextBox.strGetValue()
                // isDifferent returning true means the two entries disagree, which is the failure
                // case here.
                valid2 = StringUtil.isDifferent(password, password2)
                if (valid2) {
                    val message =
                            Translator.translate("There are differences between the password and its verification. Please re-enter them.")
                    passwordTextBox.showError(message)
                    return false
                }
            }
        }

        return true
    }

    /**
     * Wires the show-password button to togglePasswordVisibility through a menu action with a
     * popup tip.
     */
    private fun setupShowPasswordButton() {
        val showPasswordAction = MenuAction()
        showPasswordAction.setTitle(Translator.translate("Switch Password Visibility"))
        showPasswordAction.description =
                Translator.translate("Switch between show and hide the entered password. " +
                        "If the password is hidden, a second verification field will be used to ensure its correctness.")
        showPasswordAction.setIconId(R.drawable.vct_visibility)
        showPasswordAction.setPriority(MenuAction.Priority.MEDIUM)
        showPasswordAction.setActionListener { togglePasswordVisibility() }
        showPasswordButton.setObjAction(showPasswordAction)
        showPasswordButton.setObjPopupTip(ActionMenuManager.createPopup(this))
    }

    /**
     * The license key is passed as developer payload, and checkPurchaseAvailability runs once the
     * connection attempt completes.
     */
    private fun initPurchaseManager() {
        val manager = PurchaseManager()
        purchaseManager = manager
        manager.setActivity(this)
        manager.setDeveloperPayload(pslApp.licenseKey)
        manager.connect { checkPurchaseAvailability() }
    }

    /**
     * Whichever branch is taken, the flow ends in retrieveFormData: directly when billing is not
     * connected, or through handlePurchaseResult after the inventory query.
     */
    private fun checkPurchaseAvailability() {
        if (!purchaseManager!!.isConnected) {
            purchaseAvailable = false
            retrieveFormData()
        } else {
            newAccountPurchase = Product()
            newAccountPurchase.setActivity(this)
            newAccountPurchase.setManager(purchaseManager)

            // The product SKU is not stored as plain text; it is decrypted from newAccountSkuBytes
            // with the app codec at query time.
            val skuString = pslApp.codec.decryptToString(newAccountSkuBytes)
            newAccountPurchase.setSku(skuString)

            val productList = ArrayList<Product>()
            productList.add(newAccountPurchase)

            // Only the success flag is used; the returned inventory is ignored.
            purchaseManager!!.queryInventory(productList) { result, inventory ->
                handlePurchaseResult(
                        result
                )
            }
        }
    }

    /**
     * An empty product description counts as unavailable billing because applyFormData needs it
     * for the price text.
     */
    private fun handlePurchaseResult(result: Boolean) {
        if (!result) {
            purchaseAvailable = false
        }

        if (StringUtil.isEmpty(newAccountPurchase.description)) {
            purchaseAvailable = false
        }

        retrieveFormData()
    }

    /**
     * Save goes through saveIfValid and has a keyboard shortcut; Cancel closes the form without
     * any server call.
     */
    override fun configureMenu(pObjActionManager: ActionMenuManager) {
        saveAction = pObjActionManager.addActionWithOrder(Translator.translate("Save"), R.drawable.save, R.id.ACT_SAVE)
        saveAction.description = Translator.translate("Save current values and close the form")
        saveAction.setPriority(MenuAction.Priority.MEDIUM)
        saveAction.setSubMenu(KeyShortcuts.KeyCode.KEY_S)
        saveAction.setActionListener { saveIfValid() }

        val cancelAction = pObjActionManager.addAction(Translator.translate("Cancel"), R.drawable.cancel)
        cancelAction.description = Translator.translate("Discard current values and close the form")
        cancelAction.setPriority(MenuAction.Priority.MEDIUM)
        cancelAction.setActionListener { finish() }

        itfApp.createServiceTask(pObjActionManager, this)
    }

    override fun getIconDrawable(): Drawable {
        return getOverlayDrawable(R.drawable.vct_account)
    }

    /**
     * Reads the mode and callback, binds views and controls, loads both indicator images, and then
     * starts the mode-specific flow.
     */
    override fun onPostInit() {
        super.onPostInit()

        // The form must be opened with NewAccountArgs; any other options type makes
        // this cast throw.
        val option = getFormData() as NewAccountArgs
        newAccount = option.newAccount
        callback = option.callback

        findLayouts()
        bindControls()
        attachTextWatchers()
        setupShowPasswordButton()
        equalIndicatorImage = getOverlayDrawable(R.drawable.selected_s4)
        nonEqualIndicatorImage = getOverlayDrawable(R.drawable.bad_s4)

        // Both branches call showNonMatchingIndicator, so passwordsMatch starts false with the
        // mismatch image shown before any typing.
        if (newAccount) {
            title = Translator.translate("New Account")
            identificationLabel.visibility = View.GONE
            showNonMatchingIndicator()
            initPurchaseManager()
        } else {
            title = Translator.translate("Account Details")
            identificationTextBox.visibility = View.GONE
            showNonMatchingIndicator()
            newAccountInfoLayout.visibility = View.GONE
            identificationLabel.text = pslApp.accountId
            passwordTextBox.hint = Translator.translate("Empty = Doesn't change")
            retrieveFormData()
        }
    }

    /**
     * Disconnects billing only if it was connected for a new account, and clears the reference
     * afterwards.
     */
    override fun onDestroy() {
        super.onDestroy()

        val manager = purchaseManager
        if (manager != null) {
            manager.disconnect()
            purchaseManager = null
        }
    }

    /**
     * Options the caller must pass when opening this form; newAccount defaults to false, which
     * selects edit mode.
     */
    class NewAccountArgs : PslBaseForm.FormOptions() {
        var newAccount = false
        var callback: Task? = null
    }
}
