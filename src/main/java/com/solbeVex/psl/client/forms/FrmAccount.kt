/*
 * Drives the account and shopping-group screen. On start it finds the views, wires each button to
 * a handler, registers the help popups and draws the connected or disconnected state from the ids
 * it reads from pslApp. Most server-backed actions first pass a shown-flag check and a
 * connectivity check on itfApp. They then either reauthenticate or open the password confirmation
 * form before the target form opens. Results come back through callbacks handed over as pending
 * data; these reload the cached ids and call refreshView(). Log-off is a chain: a server query, a
 * yes/no dialog, an optional choice of data to keep, a server log-off, image reorganization, and
 * finally clearing the local state.
 */
package com.solbeVex.psl.client.forms

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import app.callback.ResultHolder
import app.callback.Task
import app.collection.StringKeyMap
import app.core.text.StringUtil
import app.core.i18n.Translator
import com.solbeVex.psl.R
import com.solbeVex.psl.client.dialogs.RenameDeviceDialog
import com.solbeVex.psl.client.image.ImageReorganizer
import com.solbeVex.psl.client.image.ImageTransfer
import org.torsaNix.ViewUtils
import org.torsaNix.actionmenu.ActionMenuManager
import org.torsaNix.dialogs.Dialogs
import org.torsaNix.dialog.ElementChooser
import org.torsaNix.guiComponents.ItfButton
import org.torsaNix.guiComponents.ItfLabel
import org.torsaNix.task.ResultCallback
import web.form.OptionItem
import web.form.OptionList

/**
 * Account and shopping-group screen. Keeps local copies of the account and group ids, reloaded
 * from pslApp on init and after each login, create or log-off, and refreshView()
 * redraws every indicator from them.
 */
class FrmAccount : PslBaseForm() {

    /**
     * Set by the two log-off buttons before the shared log-off chain starts: true means the
     * account, false means only the shopping group. showLogOffConfirmation, logOff and onLoggedOff
     * all read it later, so it must not change while a chain is running.
     */
    private var logOffAccount: Boolean = false
    /**
     * Captured from the session in reorganizeImages; when it is false, onLoggedOff resets the
     * active store in pslApp.
     */
    private var activeStoreFound: Boolean = false

    /**
     * Built in initDisplay and read by refreshView, so refreshView must not run before initDisplay
     * has assigned them.
     */
    private lateinit var mImgConnected: Drawable
    private lateinit var mImgDisconnected: Drawable

    private lateinit var mLblDeviceName: ItfLabel
    private lateinit var mLblUserName: ItfLabel
    private lateinit var mLblShoppingGroupName: ItfLabel

    private lateinit var mPctAccountIndicator: ImageView
    private lateinit var mPctGroupIndicator: ImageView

    private lateinit var mLytAccountDisconnected: LinearLayout
    private lateinit var mLytAccountConnected: LinearLayout
    private lateinit var mLytShoppingGroupDisconnected: LinearLayout
    private lateinit var mLytShoppingGroupConnected: LinearLayout

    private lateinit var mBtnRenameDevice: ItfButton

    private lateinit var mBtnNewAccount: ItfButton
    private lateinit var mBtnLogInAccount: ItfButton
    private lateinit var mBtnEditAccount: ItfButton
    private lateinit var mBtnLogOffAccount: ItfButton
    private lateinit var mBtnDeviceManager: ItfButton
    private lateinit var mBtnReenterPassword: ItfButton

    private lateinit var mBtnNewShoppingGroup: ItfButton
    private lateinit var mBtnLoginShoppingGroup: ItfButton
    private lateinit var mBtnEditShoppingGroup: ItfButton
    private lateinit var mBtnLogOffShoppingGroup: ItfButton
    private lateinit var mBtnShoppingGroupMembers: ItfButton

    /**
     * An empty string means not logged in. Both ids are lateinit and first set in initDisplay, so
     * calling refreshView earlier throws.
     */
    private lateinit var mStrAccountId: String
    private lateinit var mStrGroupId: String

    /**
     * Set at construction, so the layout id is already in place when the lifecycle callbacks run.
     */
    init {
        contentLayoutId = R.layout.frm_account
    }

    override fun configureMenu(actionManager: ActionMenuManager) {
        itfApp.createServiceTask(actionManager, this)
    }

    /**
     * The order matters: findViews assigns the lateinit views that bindButtonListeners and
     * initDisplay use, and initDisplay goes last because its refreshView call needs the views,
     * icons and ids.
     */
    override fun onPostInit() {
        super.onPostInit()
        setTitle(Translator.t("Account & Shopping Group"))

        findViews()
        bindButtonListeners()
        setHelpTexts()
        initDisplay()
    }

    override fun onExit() {
        super.onExit()
        pslApp.scheduleRefreshIfAccount()
    }

    /**
     * Redraws both panels only from the cached ids, never from pslApp, so callers must update
     * mStrAccountId or mStrGroupId first. Example: account "user1" and group "" show the account
     * as connected and the group as disconnected, with group create and login enabled.
     */
    fun refreshView() {

        // Update account
        if (StringUtil.isEmpty(mStrAccountId)) {
            mLblUserName.setValue(Translator.t("(Not logged in)"))
            mPctAccountIndicator.setImageDrawable(mImgDisconnected)

            mLytAccountDisconnected.visibility = View.VISIBLE
            mLytAccountConnected.visibility = View.GONE

            // Creating or joining a shopping group is only offered once an account is logged in.
            mBtnNewShoppingGroup.isEnabled = false
            mBtnLoginShoppingGroup.isEnabled = false

        } else {
            mLblUserName.setValue(mStrAccountId)
            mPctAccountIndicator.setImageDrawable(mImgConnected)

            mLytAccountDisconnected.visibility = View.GONE
            mLytAccountConnected.visibility = View.VISIBLE

            mBtnNewShoppingGroup.isEnabled = true
            mBtnLoginShoppingGroup.isEnabled = true
        }

        // Update shopping group
        if (StringUtil.isEmpty(mStrGroupId)) {
            mLblShoppingGroupName.text = Translator.t("(Not logged in)")
            mPctGroupIndicator.setImageDrawable(mImgDisconnected)

            mLytShoppingGroupDisconnected.visibility = View.VISIBLE
            mLytShoppingGroupConnected.visibility = View.GONE

        } else {
            mLblShoppingGroupName.text = mStrGroupId
            mPctGroupIndicator.setImageDrawable(mImgConnected)

            mLytShoppingGroupDisconnected.visibility = View.GONE
            mLytShoppingGroupConnected.visibility = View.VISIBLE
        }
    }

    /**
     * Passes the arguments to FrmPasswordConfirmation through itfApp pending data, set before
     * openActivity so the new form can read them. The account name comes from pslApp, not from the
     * cached id, and the callback runs when the form is confirmed.
     */
    private fun requestPasswordConfirmation(callback: ResultHolder<FrmPasswordConfirmation.ConfirmationResult>) {

        val formArgs = FrmPasswordConfirmation.FormArguments()
        formArgs.accountName = pslApp.getAccountId()
        formArgs.onFormConfirmed = callback
        formArgs.type = FrmPasswordConfirmation.ConfirmationMode.CONFIRMATION

        itfApp.setPendingData(formArgs)
        openActivity(FrmPasswordConfirmation::class.java)
    }

    /**
     * Stores the group in pslApp and in the cache and redraws, then starts synchronization only
     * after the user dismisses the success message. Example: group "home" gives the translated
     * prefix followed by "home".
     */
    private fun onShoppingGroupLoginConfirmed(request: FrmShoppingGroupLogin.LoginRequest) {
        pslApp.setGroupId(request.groupName)
        this.mStrGroupId = request.groupName
        refreshView()

        val message = Translator.t("You have successfully logged in to the shopping group ")

        Dialogs.showMessageWithCallback(this, message + mStrGroupId) {
            synchronizeAfterGroupLogin()
        }
    }

    /**
     * Synchronization takes two steps: the server function runs through the session, and its
     * callback starts the image transfer, so the transfer begins only after that call has
     * finished.
     */
    private fun synchronizeAfterGroupLogin() {
        session.setCallback { startImageSynchronization() }
        session.execute("functions.ClsAccountFunction", "synchronizeAfterGroupLogin", this, Translator.t("Synchronizing information..."))
    }

    private fun startImageSynchronization() {
        executor.setProcess(ImageTransfer())
        executor.setForm(this)
        executor.setMessage(Translator.t("Synchronizing images (this can take a while)..."))

        // Reads the session map left by the synchronizeAfterGroupLogin call, which is why this
        // method is only started from that call's callback.
        val transactions: StringKeyMap<Any> = session.getMap("cltImageTransactions")
        executor.addParameter("cltImageTransactions", transactions)
        executor.addParameter("objHttpDispatcher", pslApp.getHttpDispatcher())
        // The runner calls back when the transfer ends; nothing is left to do then.
        executor.setResultCallback(ResultCallback { })

        executor.execute()
    }

    /**
     * checkAndMarkShown blocks a second open while one is pending. When the connectivity check
     * fails, the flag is reset so the button works again. On success the detail form's callback
     * reloads the account id.
     */
    private fun createAccount() {

        return if (itfApp.checkAndMarkShown()) {
            // Do nothing if already shown
        } else if (!itfApp.checkDeviceSupport()) {
            Dialogs.showWarning(Translator.t("You cannot create a new account because there is no Internet connection at the moment. Please, try again later."), this)
            itfApp.resetShownFlag()

        } else {

            val accountArgs = FrmAccountDetail.NewAccountArgs()
            accountArgs.newAccount = true
            accountArgs.callback = Task {
                loadAccountId()
            }

            itfApp.setPendingData(accountArgs)
            openActivity(FrmAccountDetail::class.java)
        }
    }

    /**
     * Copies the current id from pslApp into the cache, then redraws both panels.
     */
    private fun loadAccountId() {
        mStrAccountId = pslApp.getAccountId()
        refreshView()
    }

    /**
     * Same gating as createAccount; the form's callback reloads the group id from pslApp when it
     * finishes.
     */
    private fun createShoppingGroup() {
        return if (itfApp.checkAndMarkShown()) {
            // Do nothing if already shown
        } else if (!itfApp.checkDeviceSupport()) {
            Dialogs.showWarning(Translator.t("You cannot create a new shopping group because there is no Internet connection at the moment. Please, try again later."), this)
            itfApp.resetShownFlag()

        } else {

            val groupArgs = FrmShoppingGroupDetail.FormParameters()
            groupArgs.newGroup = true
            groupArgs.callback = Task {
                loadGroupId()
            }

            pslApp.setPendingData(groupArgs)
            openActivity(FrmShoppingGroupDetail::class.java)
        }
    }

    private fun loadGroupId() {
        mStrGroupId = pslApp.getGroupId()
        refreshView()
    }

    /**
     * Uses RE_ENTER mode and, unlike the other server actions, runs no shown-flag or connectivity
     * check; the only effect of success here is the confirmation message.
     */
    private fun reenterPassword() {
        val formArgs = FrmPasswordConfirmation.FormArguments()
        formArgs.accountName = pslApp.getAccountId()
        formArgs.onFormConfirmed = ResultHolder {
            showPasswordReenteredMessage()
        }
        formArgs.type = FrmPasswordConfirmation.ConfirmationMode.RE_ENTER

        itfApp.setPendingData(formArgs)
        openActivity(FrmPasswordConfirmation::class.java)
    }

    private fun showPasswordReenteredMessage() {
        Dialogs.showMessage(this, Translator.t("Password re-entered correctly"))
    }

    /**
     * The dialog is preloaded with the label's current text; the chosen name only updates the
     * label on this screen.
     */
    private fun renameDevice() {
        val dialog = RenameDeviceDialog(this)
        dialog.setCurrentName(mLblDeviceName.strText)
        dialog.setCallback(ResultHolder { name ->
            setDeviceName(name)
        })

        dialog.show()
    }

    private fun setDeviceName(name: String) {
        mLblDeviceName.text = name
    }

    /**
     * Each call binds a question-mark popup to one help button id; the title and text variables
     * are reused for every button.
     */
    private fun setHelpTexts() {
        var helpTitle: String
        var helpText: String

        helpTitle = Translator.t("Rename device")
        helpText = Translator.t("Change the description for this device. It is useful when you have more than one device associated with the same account.")
        addPopupButton(R.id.BTN_RENAME_DEVICE_HELP, helpTitle, helpText, R.drawable.question)

        helpTitle = Translator.t("Create a new account")
        helpText = Translator.t("Create a new user and password online, in order to be able to exchange data in the cloud")
        addPopupButton(R.id.BTN_NEW_ACCOUNT_HELP, helpTitle, helpText, R.drawable.question)

        helpTitle = Translator.t("Log in account")
        helpText = Translator.t("Log into an already existing account")
        addPopupButton(R.id.BTN_LOGIN_ACCOUNT_HELP, helpTitle, helpText, R.drawable.question)

        helpTitle = Translator.t("Edit account")
        helpText = Translator.t("Edit details for the logged account")
        addPopupButton(R.id.BTN_EDIT_ACCOUNT_HELP, helpTitle, helpText, R.drawable.question)

        helpTitle = Translator.t("Log off account")
        helpText = Translator.t("Decouple the logged account")
        addPopupButton(R.id.BTN_LOGOFF_ACCOUNT_HELP, helpTitle, helpText, R.drawable.question)

        helpTitle = Translator.t("Device manager")
        helpText = Translator.t("Show all the devices associated with the logged account")
        addPopupButton(R.id.BTN_RELATED_DEVICES_HELP, helpTitle, helpText, R.drawable.question)

        helpTitle = Translator.t("New shopping group")
        helpText = Translator.t("Create a new shopping group")
        addPopupButton(R.id.BTN_NEW_SHOPPING_GROUP_HELP, helpTitle, helpText, R.drawable.question)

        helpTitle = Translator.t("Log in shopping group")
        helpText = Translator.t("Log into an already existing shopping group")
        addPopupButton(R.id.BTN_LOGIN_SHOPPING_GROUP_HELP, helpTitle, helpText, R.drawable.question)

        helpTitle = Translator.t("Edit shopping group")
        helpText = Translator.t("Edit details for the logged shopping group")
        addPopupButton(R.id.BTN_EDIT_SHOPPING_GROUP_HELP, helpTitle, helpText, R.drawable.question)

        helpTitle = Translator.t("Log off shopping group")
        helpText = Translator.t("Decouple the logged shopping group")
        addPopupButton(R.id.BTN_LOGOFF_SHOPPING_GROUP_HELP, helpTitle, helpText, R.drawable.question)

        helpTitle = Translator.t("Shopping group members")
        helpText = Translator.t("Show the members subscribed to the logged shopping group")
        addPopupButton(R.id.BTN_SHOPPING_GROUP_MEMBERS_HELP, helpTitle, helpText, R.drawable.question)
    }

    /**
     * Must run before anything else touches these lateinit fields, or they throw.
     */
    private fun findViews() {
        mLblDeviceName = ViewUtils.lblFindLabel(this, R.id.LBL_DEVICE_NAME)
        mLblUserName = ViewUtils.lblFindLabel(this, R.id.LBL_USER_NAME)
        mLblShoppingGroupName = ViewUtils.lblFindLabel(this, R.id.LBL_SHOPPING_GROUP_NAME)

        mPctAccountIndicator = ViewUtils.pctFindImageView(this, R.id.PCT_ACCOUNT_INDICATOR)
        mPctGroupIndicator = ViewUtils.pctFindImageView(this, R.id.PCT_GROUP_INDICATOR)

        mLytAccountDisconnected = ViewUtils.lytFindLinearLayout(this, R.id.LYT_ACCOUNT_DISCONNECTED)
        mLytAccountConnected = ViewUtils.lytFindLinearLayout(this, R.id.LYT_ACCOUNT_CONNECTED)
        mLytShoppingGroupDisconnected = ViewUtils.lytFindLinearLayout(this, R.id.LYT_SHOPPING_GROUP_DISCONNECTED)
        mLytShoppingGroupConnected = ViewUtils.lytFindLinearLayout(this, R.id.LYT_SHOPPING_GROUP_CONNECTED)

        mBtnRenameDevice = ViewUtils.btnFindButton(this, R.id.BTN_RENAME_DEVICE)

        mBtnNewAccount = ViewUtils.btnFindButton(this, R.id.BTN_NEW_ACCOUNT)
        mBtnLogInAccount = ViewUtils.btnFindButton(this, R.id.BTN_LOGIN_ACCOUNT)
        mBtnEditAccount = ViewUtils.btnFindButton(this, R.id.BTN_EDIT_ACCOUNT)
        mBtnLogOffAccount = ViewUtils.btnFindButton(this, R.id.BTN_LOGOFF_ACCOUNT)
        mBtnDeviceManager = ViewUtils.btnFindButton(this, R.id.BTN_DEVICE_MANAGER)
        mBtnReenterPassword = ViewUtils.btnFindButton(this, R.id.BTN_REENTER_PASSWORD)

        mBtnNewShoppingGroup = ViewUtils.btnFindButton(this, R.id.BTN_NEW_SHOPPING_GROUP)
        mBtnLoginShoppingGroup = ViewUtils.btnFindButton(this, R.id.BTN_LOGIN_SHOPPING_GROUP)
        mBtnEditShoppingGroup = ViewUtils.btnFindButton(this, R.id.BTN_EDIT_SHOPPING_GROUP)
        mBtnLogOffShoppingGroup = ViewUtils.btnFindButton(this, R.id.BTN_LOGOFF_SHOPPING_GROUP)
        mBtnShoppingGroupMembers = ViewUtils.btnFindButton(this, R.id.BTN_SHOPPING_GROUP_MEMBERS)
    }

    /**
     * Both log-off buttons share retrieveLogOffInformation; the flag set just before the call
     * picks account or group for the rest of the chain.
     */
    private fun bindButtonListeners() {

        mBtnNewAccount.setOnClickListener { createAccount() }
        mBtnLogInAccount.setOnClickListener { openAccountLogin() }
        mBtnEditAccount.setOnClickListener { editAccount() }

        mBtnRenameDevice.setOnClickListener { renameDevice() }

        mBtnLogOffAccount.setOnClickListener {
            logOffAccount = true
            retrieveLogOffInformation()
        }

        mBtnDeviceManager.setOnClickListener { accessDeviceManager() }
        mBtnReenterPassword.setOnClickListener { reenterPassword() }

        // Shopping group
        mBtnNewShoppingGroup.setOnClickListener { createShoppingGroup() }
        mBtnLoginShoppingGroup.setOnClickListener { loginShoppingGroup() }
        mBtnEditShoppingGroup.setOnClickListener { editShoppingGroup() }

        mBtnLogOffShoppingGroup.setOnClickListener {
            logOffAccount = false
            retrieveLogOffInformation()
        }

        mBtnShoppingGroupMembers.setOnClickListener { accessGroupMembers() }
    }

    /**
     * The gating is: skip if already shown, warn and reset the flag when offline, reauthenticate
     * through pslApp when possible, otherwise ask for the password. Both success paths open the
     * device manager.
     */
    private fun accessDeviceManager() {

        return if (itfApp.checkAndMarkShown()) {
            // Do nothing if already shown
        } else if (!itfApp.checkDeviceSupport()) {
            Dialogs.showWarning(Translator.t("You cannot access to the device manager because there is no Internet connection at the moment. Please, try again later."), this)
            itfApp.resetShownFlag()

        } else if (pslApp.canReauthenticate()) {
            val task = Task { openDeviceManager() }
            pslApp.reauthenticate(this, task)
        } else {
            // The lambda becomes the confirmation callback; the confirmation result itself is
            // ignored.
            requestPasswordConfirmation { openDeviceManager() }
        }
    }

    private fun openDeviceManager() {
        openActivity(FrmDeviceManager::class.java)
    }

    /**
     * Same gating as accessDeviceManager, ending in the shopping group member list.
     */
    private fun accessGroupMembers() {

        return if (itfApp.checkAndMarkShown()) {
            // Do nothing if already shown
        } else if (!itfApp.checkDeviceSupport()) {
            Dialogs.showWarning(Translator.t("You cannot access to the shopping group member list because there is no Internet connection at the moment. Please, try again later."), this)
            itfApp.resetShownFlag()

        } else if (pslApp.canReauthenticate()) {
            val task = Task { openGroupMembers() }
            pslApp.reauthenticate(this, task)
        } else {
            requestPasswordConfirmation { openGroupMembers() }
        }
    }

    private fun openGroupMembers() {
        openActivity(FrmShoppingGroupMembers::class.java)
    }

    /**
     * After this server call, showLogOffConfirmation reads blnShoppingGroupDeletionWarning,
     * blnPublicData and blnPrivateData from the session.
     */
    private fun retrieveLogOffInformation() {
        session.setCallback { showLogOffConfirmation() }
        session.execute("functions.ClsAccountFunction", "retrieveLogOffInformation", this, Translator.t("Retrieving information about the logged account..."))
    }

    /**
     * Same gating as accessDeviceManager, ending in the account detail form in edit mode.
     */
    private fun editAccount() {
        return if (itfApp.checkAndMarkShown()) {
            // Do nothing if already shown
        } else if (!itfApp.checkDeviceSupport()) {
            Dialogs.showWarning(Translator.t("You cannot edit your account because there is no Internet connection at the moment. Please, try again later."), this)
            itfApp.resetShownFlag()

        } else if (pslApp.canReauthenticate()) {
            val task = Task { openAccountDetailEdit() }
            pslApp.reauthenticate(this, task)
        } else {
            requestPasswordConfirmation { openAccountDetailEdit() }
        }
    }

    /**
     * Picks the title and message from logOffAccount, adds a deletion warning when the session
     * flags one, and captures both data flags as values now, so they travel with the dialog
     * callback.
     */
    private fun showLogOffConfirmation() {
        var confirmationMessage: String
        var title: String

        if (logOffAccount) {
            confirmationMessage = Translator.t("Confirm to log off from the current account?")
            title = Translator.t("Log off the Current Account")

        } else {
            confirmationMessage = Translator.t("Confirm to log off from the current shopping group?")
            title = Translator.t("Log off the Current Shopping Group")
        }

        // Example: with group "home" the message gains a line break, then the warning naming
        // "home", then the permanent-deletion sentence. The group name comes from pslApp, not from
        // the cache.
        if (session.getBoolean("blnShoppingGroupDeletionWarning")) {
            confirmationMessage += "\n" +
                    Translator.t("WARNING: at the moment, you are the only one logged in " + pslApp.getGroupId() + " shopping group.") +
                    Translator.t(" If you continue logging off, the shopping group and all its related data will be deleted permanently.")
        }

        val publicData = session.getBoolean("blnPublicData")
        val privateData = session.getBoolean("blnPrivateData")

        Dialogs.showQuestion(this, { answer -> chooseInformationToKeep(answer, publicData, privateData) }, confirmationMessage,
                Dialogs.ButtonSet.YES_NO, title)
    }

    /**
     * No callback is set here, so the cached account id is not reloaded after editing.
     */
    private fun openAccountDetailEdit() {
        val accountArgs = FrmAccountDetail.NewAccountArgs()
        accountArgs.newAccount = false

        itfApp.setPendingData(accountArgs)
        openActivity(FrmAccountDetail::class.java)
    }

    /**
     * NO cancels the whole chain. Without public data it keeps PRIVATE without asking; otherwise,
     * without private data it keeps PUBLIC. Only when both exist does the user choose, with
     * PRIVATE preselected. Example: public=false, private=false takes the first branch and keeps
     * PRIVATE.
     */
    private fun chooseInformationToKeep(answer: Dialogs.Answer, publicData: Boolean, privateData: Boolean) {
        if (answer == Dialogs.Answer.NO) {
            return // operation canceled
        }

        // Only the item value is sent to the server, so the label is left empty.
        if (!publicData) {
            // There is no public data
            logOff(OptionItem("PRIVATE", ""))

        } else if (!privateData) {
            // There is no private data
            logOff(OptionItem("PUBLIC", ""))

        } else {
            // Ask user for the type of information to keep in this device
            val message = Translator.t("What kind of information do you want to keep in your device?")
            val options = OptionList()
            options.addItem("PRIVATE", Translator.t("Keep private information (discard public)"))
            options.addItem("PUBLIC", Translator.t("Keep public information (discard private)"))
            options.selectedValue = "PRIVATE"

            // The chosen item goes straight into logOff with the same value the fixed branches
            // would use.
            val chooser = ElementChooser()
            chooser.setCallback { item ->
                logOff(item)
            }

            chooser.showSingleChoice(message, options, this)
        }
    }

    /**
     * The server function is chosen by logOffAccount. The pending input must be added before
     * execute so it goes with this call, and the callback starts image reorganization once the
     * call ends.
     */
    private fun logOff(information: OptionItem) {
        val serverFunction = if (logOffAccount) "logOffAccount" else "logOffShoppingGroup"

        session.setCallback { reorganizeImages() }
        session.addPendingInput("strInformationToPreserve", information.value)
        session.execute("functions.ClsAccountFunction", serverFunction, this, Translator.t("Disconnecting from server..."))
    }

    /**
     * Same gating as accessDeviceManager, ending in the shopping group detail form in edit mode.
     */
    private fun editShoppingGroup() {

        return if (itfApp.checkAndMarkShown()) {
            // Do nothing if already shown
        } else if (!itfApp.checkDeviceSupport()) {
            Dialogs.showWarning(Translator.t("You cannot edit the shopping group because there is no Internet connection at the moment. Please, try again later."), this)
            itfApp.resetShownFlag()

        } else if (pslApp.canReauthenticate()) {
            val task = Task { openShoppingGroupDetailEdit() }
            pslApp.reauthenticate(this, task)
        } else {
            requestPasswordConfirmation { openShoppingGroupDetailEdit() }
        }
    }

    /**
     * Reads the values left in the session by the log-off call. activeStoreFound is saved for
     * onLoggedOff, which runs as the executor's result callback, so local state is cleared only
     * after reorganization has finished.
     */
    private fun reorganizeImages() {
        activeStoreFound = session.getBoolean("blnActiveStoreFound")

        val reorganization = session.getMap("cltImageReorganization")
        executor.setProcess(ImageReorganizer())

        val callback = ResultCallback { onLoggedOff() }
        executor.setResultCallback(callback)
        executor.setForm(this)
        executor.setMessage(Translator.t("Reorganizing images..."))
        executor.addParameter("cltImageReorganization", reorganization)

        executor.execute()
    }

    /**
     * No callback is set, so the cached group id is not reloaded after editing.
     */
    private fun openShoppingGroupDetailEdit() {

        val groupArgs = FrmShoppingGroupDetail.FormParameters()
        groupArgs.newGroup = false

        pslApp.setPendingData(groupArgs)
        openActivity(FrmShoppingGroupDetail::class.java)
    }

    /**
     * The icons are created first because refreshView, called at the end, sets them on the
     * indicators.
     */
    private fun initDisplay() {
        mImgDisconnected = getOverlayDrawable(R.drawable.disconnected)
        mImgConnected = getOverlayDrawable(R.drawable.connected)

        mLblDeviceName.setText(pslApp.getDeviceName())

        mStrAccountId = pslApp.getAccountId()
        mStrGroupId = pslApp.getGroupId()

        refreshView()
    }

    /**
     * The group is always cleared, and the account only for an account log-off. Example: a group
     * log-off leaves mStrAccountId as it was and only empties the group id. The active store is
     * reset when the server reported none.
     */
    private fun onLoggedOff() {

        if (logOffAccount) {
            // When logging off the account, the shopping group is also logged off
            mStrAccountId = ""
            pslApp.setAccount("", "")
        }

        mStrGroupId = ""
        pslApp.setGroupId("")

        refreshView()

        if (!activeStoreFound) {
            pslApp.resetActiveStore()
        }
    }

    /**
     * AccountLoginController runs the login flow with this form as parent; only a successful login
     * reaches applyAccountLogin.
     */
    private fun openAccountLogin() {
        val loginController = AccountLoginController()
        loginController.ifrParent = this
        loginController.objOnSuccessfulLogin = ResultHolder { request -> applyAccountLogin(request) }
        loginController.login()
    }

    /**
     * The device label changes only when the request carries a name. The account id is taken from
     * the request rather than reloaded from pslApp.
     */
    private fun applyAccountLogin(request: FrmAccountLogin.LoginRequest) {
        val deviceName = request.deviceName
        if (deviceName != null) {
            mLblDeviceName.setText(deviceName)
        }

        mStrAccountId = request.strUser
        refreshView()
    }

    /**
     * Here connectivity is checked before the shown flag, so a failed check never marks the flag
     * and needs no reset.
     */
    private fun loginShoppingGroup() {

        return if (!itfApp.checkDeviceSupport()) {
            Dialogs.showWarning(Translator.t("You cannot log into the shopping group because there is no Internet connection at the moment. Please, try again later."), this)

        } else if (itfApp.checkAndMarkShown()) {
            // Do nothing if already shown

        } else {
            // The callback is handed over under the key objOnFormConfirmed through itfApp before
            // the login form opens.
            val callback = ResultHolder<FrmShoppingGroupLogin.LoginRequest> { request ->
                onShoppingGroupLoginConfirmed(request)
            }

            itfApp.addPendingParam("objOnFormConfirmed", callback)
            openActivity(FrmShoppingGroupLogin::class.java)
        }
    }
}
