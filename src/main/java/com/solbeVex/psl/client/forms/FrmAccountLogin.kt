/*
 * Presents a login dialog that checks an account name and password through a server function, then
 * hands the result to a callback supplied by the caller and closes. In onPostInit, setup binds the
 * views, wires the click handlers and the password-visibility action, and then connects to in-app
 * billing. Once billing connects, it resolves the product for an extra device place and uses the
 * inventory result to enable or label the buy button. Every server call goes through the shared
 * session: pending inputs are added, a completion callback is set, and execute runs the named
 * function. The login and purchase paths both encrypt the password first and store it in a field
 * that is read later when the request is built.
 */
package com.solbeVex.psl.client.forms

import android.text.method.PasswordTransformationMethod
import com.solbeVex.psl.R
import com.solbeVex.psl.client.billing.Product
import com.solbeVex.psl.client.billing.PurchaseManager
import app.callback.ResultHolder as IntParameterizedCallback
import app.callback.Task
import app.core.i18n.Translator.t
import app.core.text.StringUtil
import org.torsaNix.actionmenu.ActionMenuManager
import org.torsaNix.actionmenu.MenuAction
import org.torsaNix.ViewUtils.btnFindActionButton
import org.torsaNix.ViewUtils.btnFindButton
import org.torsaNix.dialogs.Dialogs
import org.torsaNix.forms.BaseFormActivity
import org.torsaNix.guiComponents.ItfActionButton
import org.torsaNix.guiComponents.ItfButton
import org.torsaNix.guiComponents.ItfCheckBox
import org.torsaNix.guiComponents.ItfTextBox

class FrmAccountLogin : PslBaseForm() {
    //<editor-fold defaultstate="collapsed" desc="Properties">
    private lateinit var mObjOnFormConfirmed: IntParameterizedCallback<LoginRequest>
    /**
     * Set by submitLogin or buyAdditionalPlace before any server call. sendLoginRequest reads it
     * and is only reached through submitLogin's callback, so it is assigned by then.
     */
    private lateinit var mStrEncryptedPassword: String
    /**
     * Stays null unless the validate call returns strDeviceName, and is passed unchanged into the
     * LoginRequest.
     */
    private var deviceName: String? = null
    private lateinit var mObjInAppBilling: PurchaseManager
    /**
     * Only initialized when billing connects. updateBuyButton reads it only while placeAvailable
     * is still true, which a failed connection rules out.
     */
    private lateinit var mObjNewDevicePlace: Product
    private lateinit var mBtnShowPassword: ItfActionButton
    private lateinit var mBtnBuyAdditionalPlace: ItfButton
    private lateinit var mTxtAccountName: ItfTextBox
    private lateinit var mTxtPassword: ItfTextBox
    private lateinit var mChkRemoveLeastUsedDevice: ItfCheckBox
    /**
     * Starts true and is only ever set to false: by a failed connection, a failed inventory query,
     * or a product with an empty description.
     */
    private var placeAvailable = true

    init {
        contentLayoutId = R.layout.frm_account_login
    }

    // Encrypted product id of the additional device place
    private val mArrNEW_DEVICE_PLACE_SKU = byteArrayOf(
        0x00, 0x00, 0x00, 0x1D, 0xAA.toByte(), 0x3A, 0xCD.toByte(), 0xC7.toByte(), 0x18, 0xFC.toByte(), 0xA7.toByte(), 0x0A, 0x72, 0xC8.toByte(), 0x73, 0xEB.toByte(),
        0xC1.toByte(), 0x86.toByte(), 0xBC.toByte(), 0x22, 0x44, 0x80.toByte(), 0x2A, 0x86.toByte(), 0x66, 0x7F, 0x4D, 0x9B.toByte(),
        0x36, 0xEB.toByte(), 0x05, 0x60, 0xBF.toByte(), 0x92.toByte(), 0xDA.toByte(), 0xD8.toByte())

    /**
     * The payload delivered to the caller's callback; strPassword holds the encrypted text, not
     * the typed password.
     */
    inner class LoginRequest {
        lateinit var strUser: String
        lateinit var strPassword: String
        var deviceName: String? = null
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Overriding Methods">
    override fun onPostInit() {
        super.onPostInit()

        // The cast is unchecked, so the caller must store a callback of this type under
        // "objOnFormConfirmed" before the form starts.
        @Suppress("UNCHECKED_CAST")
        this.mObjOnFormConfirmed = objectList["objOnFormConfirmed"] as IntParameterizedCallback<LoginRequest>
        // Buttons are looked up first because setupClickListeners and initShowPasswordButton use
        // the lateinit button fields.
        initButtons()
        initTextBoxes()
        setupClickListeners()
        initShowPasswordButton()
        title = t("Please enter the account name and password")
        // Billing starts last; its connection result arrives later through a Task and adjusts the
        // buy button then.
        initInAppBilling()
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Private Methods">
    private fun initButtons() {
        mBtnShowPassword = btnFindActionButton(this, R.id.BTN_SHOW_PASSWORD)
        mBtnBuyAdditionalPlace = btnFindButton(this, R.id.BTN_BUY_ADDITIONAL_PLACE)
    }

    private fun initTextBoxes() {
        mTxtAccountName = createTextBox("txtAccountName", R.id.TXT_ACCOUNT_NAME)
        mTxtPassword = createTextBox("txtPassword", R.id.TXT_PASSWORD)
        mChkRemoveLeastUsedDevice = createCheckBox("chkRemoveLeastUsedDevice", R.id.CHK_REMOVE_ELDEST_DEVICE)
    }

    private fun setupClickListeners() {
        btnFindButton(this, R.id.BTN_OK).setOnClickListener { onOkClicked() }
        btnFindButton(this, R.id.BTN_CANCEL).setOnClickListener { finish() }
        mBtnBuyAdditionalPlace.setOnClickListener { buyAdditionalPlace() }
        btnFindButton(this, R.id.BTN_FORGOT_PASSWORD).setOnClickListener { confirmForgotPassword() }
    }

    private fun confirmForgotPassword() {
        // An account name is required because the server function receives only that name.
        if (mTxtAccountName.isEmpty()) {
            mTxtAccountName.showError(t("You have to enter an account name before trying to retrieve its password"))
            return
        }

        val message = t("An email with the password will be sent to the address associated with your account. Confirm the sending?")

        Dialogs.showQuestion(this, { m -> onSendPasswordAnswer(m) }, message, Dialogs.ButtonSet.OK_CANCEL, t("Send password by email"))
    }

    private fun onSendPasswordAnswer(answer: Dialogs.Answer) {
        // Any answer other than CANCEL goes on to send the request.
        if (answer == Dialogs.Answer.CANCEL)
            return

        val session = BaseFormActivity.session
        session.addPendingInput("strAccountName", mTxtAccountName.strGetValue())
        // The callback is set before execute so that completion shows the message the server left
        // in strFinalMessage.
        session.setCallback { showFinalMessage() }
        session.execute("functions.ClsAccountLoginFunction", "sendForgottenPassword", this, t("Sending the account password by email..."))
    }

    private fun showFinalMessage() {
        Dialogs.showMessage(this, BaseFormActivity.session.getString("strFinalMessage"))
    }

    private fun onOkClicked() {
        submitLogin()
    }

    private fun onLoginResult() {
        val session = BaseFormActivity.session
        // The device name comes from the reply; if it is absent, deviceName keeps its previous
        // value, which is null at first.
        if (session.containsInput("strDeviceName"))
            deviceName = session.getString("strDeviceName")
        // With no final message the request is forwarded at once; otherwise forwarding waits until
        // the user dismisses the message.
        if (!session.containsInput("strFinalMessage")) {
            sendLoginRequest()
            return
        }

        Dialogs.showMessageWithCallback(this, session.getString("strFinalMessage")) { sendLoginRequest() }
    }

    private fun sendLoginRequest() {
        val request = LoginRequest()
        request.strUser = mTxtAccountName.strGetValue()
        request.strPassword = mStrEncryptedPassword
        request.deviceName = deviceName

        // The request is handed to the caller before finish, so the caller holds it once the form
        // closes.
        mObjOnFormConfirmed.setResult(request)

        finish()
    }

    private fun submitLogin() {
        // Stops at the first empty field; the password is not encrypted or sent until both fields
        // are filled.
        if (!mTxtAccountName.checkNotEmpty(t("Account Name")))
            return
        if (!mTxtPassword.checkNotEmpty(t("Password")))
            return
        mStrEncryptedPassword = pslApp.encryptText(mTxtPassword.strGetValue())
        val session = BaseFormActivity.session
        // The callback and all five inputs are set before execute, including whether the least
        // used device should be removed.
        session.setCallback { onLoginResult() }
        session.addPendingInput("strAccountName", mTxtAccountName.strGetValue())
        session.addPendingInput("strEncryptedPassword", mStrEncryptedPassword)
        session.addPendingInput("strDeviceId", pslApp.strDeviceId)
        session.addPendingInput("strDeviceName", pslApp.deviceName)
        session.addPendingInput("blnRemoveLeastUsedDevice", mChkRemoveLeastUsedDevice.isChecked)
        session.execute("functions.ClsAccountLoginFunction", "validate", this, t("Validating information..."))
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="New Device Place">
    private fun buyAdditionalPlace() {
        // Uses the same checks as login because the purchase is tied to an authenticated account.
        if (!mTxtAccountName.checkNotEmpty(t("Account Name")))
            return
        if (!mTxtPassword.checkNotEmpty(t("Password")))
            return

        // The purchase starts only after authenticateAccount runs this task.
        val onAuthenticated = Task { this.purchaseNewDevicePlace() }

        mStrEncryptedPassword = pslApp.encryptText(mTxtPassword.strGetValue())
        pslApp.authenticateAccount(mTxtAccountName.strGetValue(), mStrEncryptedPassword, this, onAuthenticated)
    }

    private fun purchaseNewDevicePlace() {
        val onPurchased = Task { this.addNewDevicePlace() }
        // After a completed purchase, addNewDevicePlace registers the place on the server.
        mObjNewDevicePlace.setCallback(onPurchased)
        // Purchase payload: account name and device id
        val param = mTxtAccountName.strGetValue() + "[*]" + pslApp.strDeviceId
        // For example, account "acct1" on device "d1" gives the payload "acct1[*]d1".
        mObjInAppBilling.purchase(mObjNewDevicePlace, param)
    }

    private fun addNewDevicePlace() {
        val session = BaseFormActivity.session
        session.setCallback { showDevicePlaceAdded() }
        session.addPendingInput("strAccountName", mTxtAccountName.strGetValue())
        session.execute("functions.ClsAccountLoginFunction", "addNewDevicePlace", this, t("Adding the new device place..."))
    }

    private fun showDevicePlaceAdded() {
        var moreDetail = t("Congratulations! A new device place has been added successfully to your account.")
        // Both counts are read as integers from the session after the addNewDevicePlace call
        // returns.
        moreDetail += "\n" + t("Total device places: ") + BaseFormActivity.session.getInt("intTotalDevicePlaces")
        moreDetail += "\n" + t("Free device places: ") + BaseFormActivity.session.getInt("intFreeDevicePlaces")
        Dialogs.showMessage(this, moreDetail)
    }

    private fun initShowPasswordButton() {
        val action = MenuAction()
        action.title = t("Switch Password Visibility")
        action.description = t("Switch between show and hide the entered password. If the password is hidden, a second verification field will be used to ensure its correctness.")
        action.iconId = R.drawable.vct_visibility
        action.priority = MenuAction.Priority.MEDIUM
        action.setActionListener { togglePasswordVisibility() }
        mBtnShowPassword.setObjAction(action)
        mBtnShowPassword.setObjPopupTip(ActionMenuManager.createPopup(this))
    }

    private fun togglePasswordVisibility() {
        val selectionStart = mTxtPassword.selectionStart
        val selectionEnd = mTxtPassword.selectionEnd
        // A null transformation means the text is shown in clear; setting a
        // PasswordTransformationMethod hides it again, and removing it shows it.
        if (mTxtPassword.transformationMethod == null) {
            mTxtPassword.transformationMethod = PasswordTransformationMethod()
        } else {
            mTxtPassword.transformationMethod = null
        }
        // The selection captured before the switch is restored so the caret stays where the user
        // left it.
        mTxtPassword.setSelection(selectionStart, selectionEnd)
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="In App Billing">
    private fun initInAppBilling() {
        mObjInAppBilling = PurchaseManager()
        mObjInAppBilling.setActivity(this)
        // The license key is set as the developer payload before connect, so it is in place for
        // later purchases.
        mObjInAppBilling.setDeveloperPayload(pslApp.licenseKey)
        val onConnected = Task { this.setupNewDevicePlace() }
        mObjInAppBilling.connect(onConnected)
    }

    private fun setupNewDevicePlace() {
        // The connection task also runs when connecting fails; this check disables the buy button
        // and skips creating the product.
        if (!mObjInAppBilling.isConnected) {
            placeAvailable = false
            updateBuyButton()
            return
        }
        mObjNewDevicePlace = Product()
        mObjNewDevicePlace.setActivity(this)
        mObjNewDevicePlace.setManager(mObjInAppBilling)
        val objCipher = pslApp.codec
        // The SKU is produced at runtime from the byte array by the app codec.
        mObjNewDevicePlace.sku = objCipher.decryptToString(mArrNEW_DEVICE_PLACE_SKU)
        val products = ArrayList<Product>()
        products.add(mObjNewDevicePlace)
        val onInventory = PurchaseManager.InventoryCallback { success, _ -> updatePlaceAvailability(success) }
        mObjInAppBilling.queryInventory(products, onInventory)
    }

    private fun updatePlaceAvailability(success: Boolean) {
        if (!success)
            placeAvailable = false
        // A product with no description counts as unavailable, since the description is what the
        // button label shows.
        if (StringUtil.isEmpty(mObjNewDevicePlace.description))
            placeAvailable = false
        updateBuyButton()
    }

    private fun updateBuyButton() {
        if (!placeAvailable) {
            mBtnBuyAdditionalPlace.isEnabled = false
            return
        }
        // For example, label "Buy place" and description "1 place" become "Buy place (1 place)".
        // The text is appended to the current label, so each call that reaches here adds to it.
        val buttonText = mBtnBuyAdditionalPlace.text.toString() + " (" + mObjNewDevicePlace.description + ')'
        mBtnBuyAdditionalPlace.text = buttonText
    }

    //</editor-fold>

    companion object
}
