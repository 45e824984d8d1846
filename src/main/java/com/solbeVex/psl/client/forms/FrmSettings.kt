/*
 * Settings screen that loads stored preferences into its widgets and writes back only the ones the
 * user changed. Each setting is kept as a curr/prev pair: loadSettings fills both from storage,
 * the widgets and callbacks update curr, and applySettings compares the two to decide what to
 * persist and whether the app must restart. On Save, saveSettings validates first; if the image
 * location changed, it runs ApplyImageLocationAction through the executor and calls applySettings
 * from the task callback, otherwise it calls applySettings directly. onPostInit must bind the
 * views and load the languages before loadSettings runs.
 */
package com.solbeVex.psl.client.forms

import android.os.Build
import android.view.View
import android.widget.LinearLayout
import com.daimajia.androidanimations.library.Techniques
import com.solbeVex.psl.R
import com.solbeVex.psl.client.ViewAnimations
import com.solbeVex.psl.client.image.ImageManager as ImageFieldManager
import app.collection.StringKeyMap
import app.core.text.StringUtil
import app.common.localization.Language
import app.common.localization.objLocalization
import app.core.i18n.Translator.t
import org.torsaNix.ViewUtils
import org.torsaNix.KeyShortcuts.KeyCode
import org.torsaNix.actionmenu.ActionMenuManager
import org.torsaNix.actionmenu.MenuAction
import org.torsaNix.forms.folderChooser.FolderSelectListener
import org.torsaNix.forms.folderChooser.FrmFolderChooser
import org.torsaNix.guiComponents.ItfButton
import org.torsaNix.guiComponents.ItfCheckBox
import org.torsaNix.guiComponents.ItfDropdown
import org.torsaNix.guiComponents.ItfLabel
import org.torsaNix.guiComponents.ItfRadioButton
import org.torsaNix.guiComponents.ItfRadioGroup
import org.torsaNix.guiComponents.ItfTextBox
import org.torsaNix.guiComponents.ValueChangedEvent
import org.torsaNix.dialogs.Dialogs
import org.torsaNix.task.BoundTask
import org.torsaNix.task.ResultCallback
import web.form.OptionList

/**
 * Every prev field is a snapshot taken once in loadSettings and never updated afterwards, so a
 * difference between curr and prev always means the user changed that value during this form
 * session.
 */
class FrmSettings : PslBaseForm() {
    /**
     * Unlike the other pairs, this value is written only by validateInput from the text box, so it
     * is current only after a successful validation.
     */
    private var syncFrequency: Int = 0
    private var prevSyncFrequency: Int = 0

    /**
     * Assigned in onPostInit before loadSettings, because loadSettings calls updateLanguageLabel,
     * which reads this map.
     */
    private lateinit var languages: StringKeyMap<Language>
    private lateinit var currLanguageCode: String
    private lateinit var prevLanguageCode: String

    private var currShowShortcuts: Int = 0
    private var prevShowShortcuts: Int = 0

    private var currDisableTimeout: Boolean = false
    private var prevDisableTimeout: Boolean = false

    private var currDisableLockScreen: Boolean = false
    private var prevDisableLockScreen: Boolean = false

    private var currFavoriteOrientation: Int = 0
    private var prevFavoriteOrientation: Int = 0

    /**
     * Holds the storage type as compared in this form, either "PRIVATE" or "CUSTOM", and is
     * updated immediately by the radio group listener.
     */
    private var currImageStorageType: String? = null
    private var prevImageStorageType: String? = null
    /**
     * Empty when the storage type is "PRIVATE" at load time; otherwise it is the absolute path
     * taken from the image manager or picked by the user.
     */
    private lateinit var currCustomLocation: String
    private lateinit var prevCustomLocation: String

    private lateinit var currWorkingMode: String
    private lateinit var prevWorkingMode: String

    private lateinit var currTheme: String
    private lateinit var prevTheme: String

    private lateinit var lblLanguage: ItfLabel
    private lateinit var cmbShowShortcuts: ItfDropdown
    private lateinit var chkDisableTimeout: ItfCheckBox
    private lateinit var chkDisableLockScreen: ItfCheckBox
    private lateinit var cmbFavoriteOrientation: ItfDropdown
    private lateinit var rdgImageStorageLocation: ItfRadioGroup
    private lateinit var lytCustomLocation: LinearLayout
    private lateinit var lblCustomLocation: ItfLabel
    private lateinit var btnChangeCustomLocation: ItfButton
    private lateinit var txtSyncFrequency: ItfTextBox
    private lateinit var rdgWorkingMode: ItfRadioGroup
    private lateinit var rdgTheme: ItfRadioGroup
    private lateinit var rdbSystemDefault: ItfRadioButton

    init {
        contentLayoutId = R.layout.frm_settings
    }

    /**
     * Used for two jobs: at load time to resolve the default storage type and the custom path, and
     * at save time as a parameter for the relocation task.
     */
    private val imageManager = ImageFieldManager()

    /**
     * Any value other than "PRIVATE" shows the custom-location row with an animation. The event
     * value is cast to String, so a radio value of another type would throw ClassCastException.
     */
    private fun onImageStorageTypeChanged(event: ValueChangedEvent) {
        currImageStorageType = event.value as String
        if (currImageStorageType == "PRIVATE") {
            ViewAnimations.fadeOutAndHide(lytCustomLocation, Techniques.FlipOutX)
        } else {
            ViewAnimations.fadeInAndShow(lytCustomLocation, Techniques.FlipInX)
        }
    }

    /**
     * An invalid field stops the save here and leaves the form open, so no setting is persisted.
     */
    private fun saveSettings() {
        // Validate input
        if (!validateInput()) {
            return
        }

        // Images have to be moved when the storage type changes or another custom folder was chosen
        var relocationNeeded: Boolean

        // Example: prev "PRIVATE" and curr "CUSTOM" needs a move. Both "CUSTOM" with different
        // folders also needs one. Both "PRIVATE" never needs one, even if the path field differs.
        if (StringUtil.isDifferent(currImageStorageType,prevImageStorageType)) {
            relocationNeeded = true
        } else if(currImageStorageType == "CUSTOM" && StringUtil.isDifferent(currCustomLocation,prevCustomLocation)) {
            relocationNeeded = true
        } else {
            relocationNeeded = false
        }

        // applySettings runs only through the task callback after the images are moved, and the
        // return keeps it from running a second time. The parameter keys must match the names read
        // in ApplyImageLocationAction.prepare.
        if (relocationNeeded) {
            // Execute background process
            executor.setListener(ApplyImageLocationAction());
            executor.callback = ResultCallback { applySettings() }
            executor.setContext(this);
            executor.setWaitMessage(t("Moving the image folder location..."))
            executor.addParam("strImageStorageLocationType", currImageStorageType!!);
            executor.addParam("strCustomLocation", currCustomLocation);
            executor.addParam("objImageManager", imageManager);
            executor.execute();
            return;
        }

        // No images to move, apply the settings directly
        applySettings()
    }

    /**
     * Dropdowns, checkboxes and radio groups are read from their widgets here, but language,
     * storage type and custom location come from fields that listeners and callbacks already
     * updated. Each changed value is persisted and applied, and every change except the sync
     * frequency sets needsRestart.
     */
    private fun applySettings() {
        // Persist the changed values
        if (StringUtil.isDifferent(currImageStorageType,prevImageStorageType)) {
            helper.setImageStorageLocation(currImageStorageType);
        }
        // This is checked separately from the storage type, so a new folder is saved even when the
        // type stayed the same.
        if (StringUtil.isDifferent(currCustomLocation,prevCustomLocation)) {
            helper.setCustomLocation(currCustomLocation);
        }

        var needsRestart = false;

        if (StringUtil.isDifferent(currLanguageCode,prevLanguageCode)) {
            pslApp.setLanguage(currLanguageCode)
            needsRestart = true;
        }

        // The option values are the Int keys added in populateShortcuts, which is why this cast
        // holds.
        currShowShortcuts = cmbShowShortcuts.selectedValue as Int

        if(currShowShortcuts != prevShowShortcuts) {
            helper.setShowKeyboardShortcuts(currShowShortcuts);
            pslApp.initKeyboard();
            needsRestart = true;
        }

        currDisableTimeout = chkDisableTimeout.isChecked

        if(currDisableTimeout != prevDisableTimeout) {
            helper.setTimeoutDisabled(currDisableTimeout);
            pslApp.setOfflineEnabled(currDisableTimeout);
            needsRestart = true;
        }

        currDisableLockScreen = chkDisableLockScreen.isChecked

        if(currDisableLockScreen != prevDisableLockScreen) {
            helper.setLockScreenDisabled(currDisableLockScreen);
            pslApp.setDebugLogging(currDisableLockScreen);
            needsRestart = true;
        }

        currFavoriteOrientation = cmbFavoriteOrientation.selectedValue as Int

        if(currFavoriteOrientation != prevFavoriteOrientation) {
            helper.setFavoriteOrientation(currFavoriteOrientation);
            pslApp.setOrientation(currFavoriteOrientation)
            needsRestart = true;
        }

        // A new frequency is applied by cancelling the refresh timer and scheduling it again, so
        // this setting does not force a restart.
        if (syncFrequency != prevSyncFrequency) {
            settings.syncFrequency = syncFrequency

            pslApp.cancelRefreshTimer()
            pslApp.scheduleRefreshIfAccount()
        }

        // String comparison by value, so choosing the same mode again counts as no change.
        currWorkingMode = rdgWorkingMode.strValue

        if (currWorkingMode != prevWorkingMode) {
            settings.workingMode = currWorkingMode
            pslApp.setWorkingMode(currWorkingMode)
            needsRestart = true;
        }

        currTheme = rdgTheme.strValue;

        if(currTheme != prevTheme) {
            helper.setTheme(currTheme);
            pslApp.applyTheme(currTheme);
            needsRestart = true;
        }

        // Exactly one of these runs: a restart when any restart-triggering setting changed,
        // otherwise the form simply closes.
        if(needsRestart) {
            pslApp.restartApp()
        } else {
            finish()
        }
    }

    /**
     * Only the language button gets a real action, which opens the language picker. The other
     * three buttons show help popups with a title, a text and an icon.
     */
    private fun setupHelpButtons() {
        val objButton = ViewUtils.btnFindActionButton(this, R.id.BTN_CHANGE_LANGUAGE)
        val objAction = MenuAction()
        objAction.setTitle(t("Change Language"))
        objAction.setIconId(R.drawable.earth)
        objAction.setDescription(t("Change the application language. Application needs to be restarted in order to changes take effect."))
        objAction.setPriority(MenuAction.Priority.MEDIUM)
        objAction.setActionListener { pickLanguage() }

        objButton.setObjAction(objAction)
        objButton.setObjPopupTip(ActionMenuManager.createPopup(this))

        addPopupButton(R.id.BTN_DISABLE_LOCK_SCREEN_HELP, t("Disable Lock Screen"), t("This preference will only take effect if the device does not have a secure lock screen selected (e.g. pattern or PIN protection)"), R.drawable.question)
        addPopupButton(R.id.BTN_CHANGE_CUSTOM_LOCATION_HELP, t("Change Custom Location"), t("Select a location to place the image folder. All element images will be saved under that image folder."), R.drawable.question)
        addPopupButton(R.id.BTN_SYNC_FREQUENCY_HELP, t("Synchronization frequency"), t("A value of zero minutes means no automatic synchronization every certain period of time. However, the app will continue synchronizing in some specific situations, as for example when entering in a list."), R.drawable.question)
    }

    private fun bindViews() {
        lblLanguage = ViewUtils.lblFindLabel(this, R.id.LBL_LANGUAGE)
        cmbShowShortcuts = ViewUtils.cmbFindDropdown(this, R.id.CMB_SHOW_SHORTCUTS)
        chkDisableTimeout = ViewUtils.chkFindCheckBox(this, R.id.CHK_DISABLE_TIMEOUT)
        chkDisableLockScreen = ViewUtils.chkFindCheckBox(this, R.id.CHK_DISABLE_LOCK_SCREEN)
        cmbFavoriteOrientation = ViewUtils.cmbFindDropdown(this, R.id.CMB_FAVORITE_ORIENTATION)
        rdgImageStorageLocation = ViewUtils.rdgFindRadioGroup(this, R.id.RDG_IMAGE_STORAGE_LOCATION)
        lytCustomLocation = ViewUtils.lytFindLinearLayout(this, R.id.LYT_CUSTOM_LOCATION)
        lblCustomLocation = ViewUtils.lblFindLabel(this, R.id.LBL_CUSTOM_LOCATION)
        btnChangeCustomLocation = ViewUtils.btnFindButton(this, R.id.BTN_CHANGE_CUSTOM_LOCATION)
        txtSyncFrequency = ViewUtils.txtFindTextBox(this, R.id.TXT_SYNC_FREQUENCY)
        rdgWorkingMode = ViewUtils.rdgFindRadioGroup(this, R.id.RDG_WORKING_MODE)
        rdgTheme = ViewUtils.rdgFindRadioGroup(this, R.id.RDG_THEME)
        rdbSystemDefault = ViewUtils.rdbFindRadioButton(this, R.id.RDB_SYSTEM_DEFAULT)
    }

    private fun bindListeners() {

        rdgImageStorageLocation.setObjValueChangedListener{ event: ValueChangedEvent ->
            onImageStorageTypeChanged(event)
        }

        btnChangeCustomLocation.setOnClickListener { pickCustomLocation() }

    }

    /**
     * An empty code shows the translated "Default Language" text. Any other code is looked up in
     * languages and its title is shown.
     */
    private fun updateLanguageLabel() {
        val strName: String

        if (StringUtil.isEmpty(currLanguageCode)) {
            strName = t("Default Language")
        } else {
            val objLang = languages.objSafeGet(currLanguageCode) as Language
            strName = objLang.strTitle
        }

        lblLanguage.setText(strName)
    }

    /**
     * The checks run in order and the first failure stops them. Example: "45" passes checkNumber
     * but fails the limit, because 45 > 30. "30" passes. No lower bound is checked here.
     */
    private fun validateInput(): Boolean {
        if (currImageStorageType == "CUSTOM" && StringUtil.isEmpty(currCustomLocation)) {
            Dialogs.showWarning(t("The custom image location must be completed"), this)
            return false
        }

        if (!txtSyncFrequency.checkNumber(t("Synchronize every"))) {
            return false
        }

        // This is stored before the range check, so a rejected value stays in the field, but
        // applySettings is not reached.
        syncFrequency = txtSyncFrequency.intValue

        if (syncFrequency > 30) {
            txtSyncFrequency.showError(
                    t("The synchronization frequency must be less or equal to ")
                            + "30"
                            + t(" minutes"))
            return false
        }

        return true
    }

    /**
     * Nothing opens when checkAndMarkShown returns true. The chooser receives its parameters
     * through setPendingData, starts at the folder shown in the label, and reports the result back
     * to setCustomLocation.
     */
    private fun pickCustomLocation() {
        if (pslApp.checkAndMarkShown()) {
            return
        }

        var objFormParams = FrmFolderChooser.FormParameters()
        objFormParams.title = t("Select the image storage location")
        objFormParams.path = lblCustomLocation.text.toString()
        objFormParams.defaultFolderName = pslApp.appName
        objFormParams.resultListener = FolderSelectListener { custom -> setCustomLocation(custom) }

        pslApp.setPendingData(objFormParams)

        openActivity(FrmFolderChooser::class.java)
    }

    /**
     * Only curr is changed. prev keeps the loaded path, so saveSettings can detect the new folder
     * and move the images.
     */
    private fun setCustomLocation(custom: String) {
        currCustomLocation = custom
        lblCustomLocation.text = custom
    }

    /**
     * Parameters are passed by name through pending params, and the callback sends the chosen code
     * back to setLanguageCode.
     */
    private fun pickLanguage() {
        // Pass the current language and a callback to the language selection form
        if (pslApp.checkAndMarkShown()) {
            return
        }

        pslApp.addPendingParam("strLanguageCode", currLanguageCode)
        pslApp.addPendingParam("objCallbackAction", FrmLanguageSelection.LanguageCallback { code -> setLanguageCode(code) })

        openActivity(FrmLanguageSelection::class.java)
    }

    private fun setLanguageCode(langCode: String) {
        currLanguageCode = langCode
        updateLanguageLabel()
    }

    /**
     * The stored orientation codes are -1, 1 and 0. The current value is preselected, so the
     * dropdown shows the saved choice.
     */
    private fun populateOrientations() {
        val objOptions = OptionList()
        objOptions.addItem(-1, t("Predefined"))
        objOptions.addItem(1, t("Portrait"))
        objOptions.addItem(0, t("Landscape"))
        objOptions.selectedValue = currFavoriteOrientation

        cmbFavoriteOrientation.setDataSet(objOptions)
    }

    /**
     * The stored codes are 0, 2 and 1, shown in that order, with the current value preselected.
     */
    private fun populateShortcuts() {
        val objOptions = OptionList()
        objOptions.addItem(0, t("Predefined"))
        objOptions.addItem(2, t("Never"))
        objOptions.addItem(1, t("Always"))
        objOptions.selectedValue = currShowShortcuts

        cmbShowShortcuts.setDataSet(objOptions)
    }

    /**
     * Must run after bindViews and after languages is assigned. Each block copies the stored value
     * into both curr and prev before pushing it to its widget.
     */
    private fun loadSettings() {
        syncFrequency = settings.syncFrequency
        prevSyncFrequency = syncFrequency

        txtSyncFrequency.setValue(syncFrequency)

        currLanguageCode = helper.currentLanguage
        prevLanguageCode = currLanguageCode
        updateLanguageLabel()

        currShowShortcuts = helper.showKeyboardShortcuts
        prevShowShortcuts = currShowShortcuts
        populateShortcuts()

        currDisableTimeout = helper.isTimeoutDisabled
        prevDisableTimeout = currDisableTimeout
        chkDisableTimeout.setChecked(currDisableTimeout)

        currDisableLockScreen = helper.isLockScreenDisabled
        prevDisableLockScreen = currDisableLockScreen
        chkDisableLockScreen.setChecked(currDisableLockScreen)

        currFavoriteOrientation = helper.favoriteOrientation
        prevFavoriteOrientation = currFavoriteOrientation
        populateOrientations()

        currWorkingMode = settings.workingMode
        prevWorkingMode = currWorkingMode
        rdgWorkingMode.setObjValue(currWorkingMode)

        // An empty stored type falls back to the type resolved by imageManager, then to "PRIVATE"
        // when that is null. prev is set after this fallback, so a resolved default is not treated
        // as a change.
        currImageStorageType = helper.imageStorageLocation

        if (StringUtil.isEmpty(currImageStorageType)) {
            currImageStorageType = imageManager.resolveStorageType() ?: "PRIVATE"
        }

        prevImageStorageType = currImageStorageType

        rdgImageStorageLocation.setObjValue(currImageStorageType)

        // Here the row is hidden without animation because the form is still loading. The
        // "PRIVATE" branch leaves the location empty so validateInput can detect a missing custom
        // folder later.
        if (currImageStorageType == "PRIVATE") {
            lytCustomLocation.setVisibility(View.GONE)
            currCustomLocation = ""
        } else {
            currCustomLocation = imageManager.customStorage.absolutePath
        }

        prevCustomLocation = currCustomLocation
        lblCustomLocation.setText(currCustomLocation)

        currTheme = helper.theme
        prevTheme = currTheme
        rdgTheme.setObjValue(currTheme)

        // The system-default theme option is hidden on devices below Android 10 (API 29).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            rdbSystemDefault.setVisibility(View.GONE)
        }
    }

    /**
     * Save, also bound to the S shortcut, goes through validation in saveSettings. Cancel only
     * finishes, so any curr values are dropped without being persisted.
     */
    override fun configureMenu(pObjActionManager: ActionMenuManager) {
        val objactionSave = pObjActionManager.addActionWithOrder(t("Save"), R.drawable.save, R.id.ACT_SAVE)
        objactionSave.setDescription(t("Save current values and close the form"))
        objactionSave.setPriority(MenuAction.Priority.MEDIUM)
        objactionSave.setShortcutKey(KeyCode.KEY_S)
        objactionSave.setActionListener { saveSettings() }

        val objactionCancel = pObjActionManager.addActionWithOrder(t("Cancel"), R.drawable.cancel, R.id.ACT_CANCEL)
        objactionCancel.setDescription(t("Discard current values and close the form"))
        objactionCancel.setPriority(MenuAction.Priority.MEDIUM)
        objactionCancel.setActionListener { finish() }

        pslApp.createServiceTask(pObjActionManager, this)
    }

    /**
     * The order matters: views are bound before listeners, the languages are loaded before
     * loadSettings uses them, and loadSettings runs last.
     */
    override fun onPostInit() {
        super.onPostInit()

        title = t("Settings")

        bindViews()
        bindListeners()

        languages = objLocalization.cltLanguages

        setupHelpButtons()
        loadSettings()
    }

    companion object

    /**
     * Run by the executor in saveSettings. It reads the three parameters by the keys added there
     * and moves the images to the new location. The form's callback then calls applySettings.
     */
    private class ApplyImageLocationAction : BoundTask() {
        protected override fun prepare() {
            val strImageStorageLocationType = input.strGet("strImageStorageLocationType")
            val strCustomLocation = input.strGet("strCustomLocation")
            val objImageManager = input.get("objImageManager") as ImageFieldManager

            objImageManager.relocateImages(strImageStorageLocationType, strCustomLocation)
        }
    }
}
