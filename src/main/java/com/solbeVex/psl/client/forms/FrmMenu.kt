package com.solbeVex.psl.client.forms

import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import app.callback.Task
import app.core.i18n.Translator.translate
import com.daimajia.androidanimations.library.Techniques
import com.solbeVex.psl.R
import com.solbeVex.psl.client.ViewAnimations
import com.solbeVex.psl.client.image.ImageFinder
import com.solbeVex.psl.client.image.ImageManager
import org.torsaNix.KeyShortcuts
import org.torsaNix.KeyShortcuts.KeyCode
import org.torsaNix.ViewUtils
import org.torsaNix.actionmenu.ActionListener
import org.torsaNix.actionmenu.ActionMenuManager
import org.torsaNix.actionmenu.MenuAction
import org.torsaNix.actionmenu.MenuAction.Priority
import org.torsaNix.filebrowser.GroupListAdapter
import org.torsaNix.forms.BaseFormActivity
import org.torsaNix.dialogs.Dialogs
import org.torsaNix.dialogs.RateDialog

/** Form for navigating the application. */
class FrmMenu : PslBaseForm(), ListFormCallbacks {

    private lateinit var lvwList: ListView
    private lateinit var grdGrid: GridView

    private lateinit var actMenuStyleSwitcher: MenuAction
    private lateinit var actPrivacySwitcher: MenuAction

    private lateinit var arrMenuItems: ArrayList<MenuAction>
    private lateinit var pctPrivacyIndicator: ImageView

    private var initialized: Boolean = false

    /** Initializes the instance */
    init {
        isRootForm = true
        contentLayoutId = R.layout.frm_menu
        titleRowLayoutId = R.layout.lyt_privacy_indicator
    }

    /** Shows the image finder wizard prompt, to ask users to use the component to add pictures to the main elements of the application. */
    private fun showImageFinderPrompt() {
        val message = translate("This new version of PSL allows you to set images for categories, stores and items. Would you like the application tries to find in Internet suitable images for already existing elements now? Note: it can be done later too, using the 'Import / Export' functionality.")
        Dialogs.showQuestion(this, { answer -> handleImageFinderAnswer(answer) }, message, Dialogs.ButtonSet.YES_NO, translate("Image Finder"))
    }

    /** Event raised when user answers to image finder prompt. */
    private fun handleImageFinderAnswer(answer: Dialogs.Answer?) {
        // Only a YES answer starts the finder.
        if (answer !== Dialogs.Answer.YES) {
            return
        }

        // Initialize the image finder
        val imgFinder = ImageFinder(this)

        // Execute it
        imgFinder.start()
    }

    /** Open the store and item relations form. */
    private fun openStoreRelationsList() {
        // checkAndMarkShown returns true when a form is already being shown, which blocks a second
        // open from a double tap; each early exit below must call resetShownFlag or the menu stays
        // locked.
        if (BaseFormActivity.itfApp.checkAndMarkShown()) {
            return
        }

        // The predefined store has id 0; its relations are fixed, so the list is not opened for
        // it.
        if (pslApp.activeStore.intId == 0) {
            val message = translate("Item assignments for Predefined Stores cannot be edited. Predefined Stores always must be related with all the Items")
            Dialogs.showWarning(message, this)

            // Reset shown flag because the form was not opened.
            BaseFormActivity.itfApp.resetShownFlag()

            return
        }

        // Configure and open relations list.
        val params = FrmRelationsList.FormParameters()
        params.isIndependent_active_store = false
        BaseFormActivity.itfApp.setPendingData(params)
        openActivity(FrmRelationsList::class.java)
    }

    private fun openShoppingGroupDetail() {
        if (BaseFormActivity.itfApp.checkAndMarkShown()) {
            return
        }

        // checkDeviceSupport is used here as the connectivity check; without it the group form
        // would open offline.
        if (!BaseFormActivity.itfApp.checkDeviceSupport()) {
            Dialogs.showWarning(translate("You cannot create a new shopping group because there is no Internet connection at the moment. Please, try again later."), this)

            // Reset shown flag because the form was not opened.
            BaseFormActivity.itfApp.resetShownFlag()

            return
        }

        // Configure and open shopping group detail form.
        val params = FrmShoppingGroupDetail.FormParameters()
        params.newGroup = true
        pslApp.setPendingData(params)
        openActivity(FrmShoppingGroupDetail::class.java)
    }

    private fun showCloudSyncPrompt() {
        val sb = StringBuilder()
        sb.append(translate("This new version allows you to synchronize your information with the cloud, making it possible to have a real-time backup, share your shopping lists with relatives and friends and do collaborative buys with them. All that you need to do is create a new account."))
        sb.append("\n")
        sb.append(translate("Would you like to create a new account now?"))
        Dialogs.showQuestion(this, { answer -> handleCloudSyncAnswer(answer) }, sb.toString(), Dialogs.ButtonSet.YES_NO, translate("Cloud Synchronization"))
    }

    private fun handleCloudSyncAnswer(answer: Dialogs.Answer) {
        if (answer === Dialogs.Answer.YES) {
            openAccountDetail()
        }
    }

    private fun showEasyModePrompt() {
        val sb = StringBuilder()
        sb.append(translate("This new version adds a new working mode called 'Easy Mode'. You can switch between easy and advanced modes at any time going to 'Main Menu >> Settings >> Appearance >> Working Mode'."))
        sb.append("\n")
        sb.append(translate("Would you like to try this new simplified working mode now?"))
        Dialogs.showQuestion(this, { answer -> handleEasyModeAnswer(answer) }, sb.toString(), Dialogs.ButtonSet.YES_NO, translate("Easy Mode"))
    }

    private fun handleEasyModeAnswer(answer: Dialogs.Answer) {
        if (answer === Dialogs.Answer.YES) {
            pslApp.setWorkingModeAndSave("EASY")
        }
    }

    /** Open the account detail form. */
    private fun openAccountDetail() {
        if (BaseFormActivity.itfApp.checkAndMarkShown()) {
            return
        }

        // Same connectivity guard as for the shopping group; the account form is opened only when
        // it passes.
        if (!BaseFormActivity.itfApp.checkDeviceSupport()) {
            Dialogs.showWarning(translate("You cannot create a new account because there is no Internet connection at the moment. Please, try again later."), this)

            // Reset shown flag because the form was not opened.
            BaseFormActivity.itfApp.resetShownFlag()

            return
        }

        // Configure and open the account form.
        val params = FrmAccountDetail.NewAccountArgs()
        params.newAccount = true
        // After the account is created, the user is offered to create a shopping group, chaining
        // account setup into group setup.
        params.callback = Task { showShoppingGroupPrompt() }
        BaseFormActivity.itfApp.setPendingData(params)
        openActivity(FrmAccountDetail::class.java)
    }

    private fun showShoppingGroupPrompt() {
        val message = translate("In order to share your lists with your friends and organize collaborative shopping with them, you should create a new shopping group. Do you want to create a new shopping group now?")
        Dialogs.showQuestion(this, { answer -> handleShoppingGroupPromptAnswer(answer) }, message, Dialogs.ButtonSet.YES_NO, translate("Shopping Group Creation"))
    }

    private fun handleShoppingGroupPromptAnswer(answer: Dialogs.Answer) {
        if (answer === Dialogs.Answer.YES) {
            openShoppingGroupDetail()
        }
    }

    /** Event raised when the user long clicks on an item of the menu. */
    private fun showMenuItemActions(view: View, position: Int) {
        // Get the owner item.
        val item = arrMenuItems.get(position)

        // Show the information dialog for this item.
        ViewUtils.showInfoDialog(view, item)
    }

    /** Build the menu items */
    private fun buildMenuItems() {
        // Initialize the list of entries.
        arrMenuItems = ArrayList()

        // If the app is not in easy mode (advanced mode)
        if (!pslApp.isEasyMode) {
            // Initialize the items action to allow selecting needed items, setting current stocks for them and editing quantity for items to buy.
            var act = ActionListener { openActivity(FrmItemList::class.java) }

            // Initialize the items action.
            var action = MenuAction.createWithId(translate("Items"), R.drawable.bottles, R.id.ACT_ITEMS)
            action.description = translate("Add, edit or delete Items. Before going shopping select needed Items, enter Current Stocks or edit directly the quantity to buy")
            action.setShortcut(KeyCode.KEY_I)
            action.actionListener = act
            arrMenuItems.add(action)

            // Open the shopping list.
            act = ActionListener { openActivity(FrmShoppingList::class.java) }

            // Initialize the shopping list action.
            action = MenuAction.createWithId(translate("Shopping List"), R.drawable.shopping_list, R.id.ACT_SHOPPING_LIST)
            action.description = translate("When you are in the store, browse all the needed items. Remove them from this list as you pick them up.")
            action.setShortcut(KeyCode.KEY_S)
            action.actionListener = act
            arrMenuItems.add(action)

            // Initialize the list of already picked up items.
            act = ActionListener { openActivity(FrmPickedUpList::class.java) }

            // Initialize the items already picked up action.
            action = MenuAction.createWithId(translate("Picked Up Items"), R.drawable.picked_up, R.id.ACT_PICKED_UP_ITEMS)
            action.description = translate("Show all the items already picked up in the active store.")
            action.setShortcut(KeyCode.KEY_P)
            action.actionListener = act
            arrMenuItems.add(action)
        } else {
            val act = ActionListener { openActivity(FrmEasyStoreList::class.java) }

            // Initialize the shopping list action.
            val action = MenuAction.createWithId(translate("Shopping Lists"), R.drawable.shopping_list, R.id.ACT_EASY_SHOPPING_LIST)

            // Action description.
            action.description = translate("Select a shopping list. Add, edit or delete shopping lists.")

            // Shortcut key
            action.setShortcut(KeyShortcuts.KeyCode.KEY_P)

            // Handler of commands and menu entry click event
            action.actionListener = act
            arrMenuItems.add(action)
        }

        // Initialize the unit list action
        var act = ActionListener { openActivity(FrmUnitList::class.java) }

        // Initialize the unit list action.
        var action = MenuAction.createWithId(translate("Units"), R.drawable.unit, R.id.ACT_UNITS)
        action.description = translate("Add, edit or delete Units.")
        action.setShortcut(KeyShortcuts.KeyCode.KEY_1)
        action.actionListener = act
        arrMenuItems.add(action)

        // Initialize the category list action
        act = ActionListener { openActivity(FrmCategoryList::class.java) }

        // Initialize the category list action.
        action = MenuAction.createWithId(translate("Categories"), R.drawable.category, R.id.ACT_CATEGORIES)
        action.description = translate("Add, edit or delete Categories.")
        action.setShortcut(KeyShortcuts.KeyCode.KEY_2)
        action.actionListener = act
        arrMenuItems.add(action)

        // If the app is not in easy mode (advanced mode)
        if (!pslApp.isEasyMode) {
            // Initialize the store list action.
            action = MenuAction.createWithId(translate("Stores"), R.drawable.store, R.id.ACT_STORES)
            action.description = translate("Add, edit or delete Stores. Change the Active Store. Include or exclude Items in the Active Store")
            action.setShortcut(KeyShortcuts.KeyCode.KEY_3)
            action.actionListener = ActionListener { openActivity(FrmStoreList::class.java) }
            arrMenuItems.add(action)

            // Initialize the external user list action.
            action = MenuAction.createWithId(translate("External Users"), R.drawable.offline_user, R.id.ACT_EXTERNAL_USERS)
            action.description = translate("Add, edit or delete the people a shopping list item can be assigned to.")
            action.setShortcut(KeyShortcuts.KeyCode.KEY_5)
            action.actionListener = ActionListener { openActivity(FrmExternalUserList::class.java) }
            arrMenuItems.add(action)

            // Initialize the relations action.
            action = MenuAction.createWithId(translate("Store Relations"), R.drawable.relations, R.id.ACT_RELATIONS)
            action.description = translate("Select or deselect Items to be available in the Item List for the Active Store")
            action.setShortcut(KeyShortcuts.KeyCode.KEY_4)
            action.actionListener = ActionListener { openStoreRelationsList() }
            arrMenuItems.add(action)
        }
    }

    /** Set the private mode for the privacy action. */
    private fun setPrivatePrivacyMode() {
        // Set the action information.
        actPrivacySwitcher!!.title = translate("View Private Data")
        actPrivacySwitcher!!.iconId = R.drawable.vct_private
        actPrivacySwitcher!!.description = translate("Work with private information")
    }

    /** Set the public mode for the privacy action. */
    private fun setPublicPrivacyMode() {
        // Set the action information.
        actPrivacySwitcher!!.title = translate("View Public Data")
        actPrivacySwitcher!!.iconId = R.drawable.vct_public
        actPrivacySwitcher!!.description = translate("Work with public information")
    }

    /**
     * Show the grid layout.
     */
    private fun showGridLayout() {
        // Show and hide views.
        ViewAnimations.fadeInAndShow(grdGrid, Techniques.ZoomIn)
        ViewAnimations.fadeOutAndHide(lvwList, Techniques.ZoomOut)

        // Store the user preference.
        settings.isShowGridMenu = true

        // Set the action information.
        actMenuStyleSwitcher!!.title = translate("List View")
        actMenuStyleSwitcher!!.iconId = R.drawable.list
        actMenuStyleSwitcher!!.description = translate("Show the menu using a list layout")
    }

    /**
     * Only one startup step runs per call, in priority order: crash recovery, welcome, cloud sync,
     * images, easy mode, then the rate dialog.
     */
    private fun startupNavigation() {
        // Get the crash handler.
        val crashHandler = BaseFormActivity.itfApp.crashHandler

        // If there is pending error.
        if (crashHandler.hasPendingError()) {
            // Show the recovery dialog.
            crashHandler.showRecoveryDialog()
            // Shown and reported once: the next start does not find the error again.
            crashHandler.deleteErrorFiles()
        } else if (!settings.isWelcomeShowed) {
            // Open the welcome form.
            openActivity(FrmWelcome::class.java)
        } else if (pslApp.isCloudSyncAdded) {
            // Show the cloud sync prompt.
            showCloudSyncPrompt()
        } else if (pslApp.isImagesAdded) {
            // Show the image finder prompt.
            showImageFinderPrompt()
        } else if (pslApp.isEasyModeAdded) {
            // The flag is cleared before prompting so the easy mode prompt appears only once,
            // whatever the answer. The cloud sync and image flags are not cleared here.
            pslApp.isEasyModeAdded = false
            showEasyModePrompt()
        } else {
            // Show the application info.
            showAppInfo()
        }
    }

    /** Show the application information dialog. */
    private fun showAppInfo() {
        val rateDialog = RateDialog(BaseFormActivity.itfApp.appName, packageName)
        rateDialog.setActivity(this)
        rateDialog.show()
    }

    /**
     * Show the list layout.
     */
    private fun showListLayout() {
        // Show and hide views.
        ViewAnimations.fadeInAndShow(lvwList, Techniques.ZoomIn)
        ViewAnimations.fadeOutAndHide(grdGrid, Techniques.ZoomOut)

        // Store the user preference.
        settings.isShowGridMenu = false

        // Set the action information.
        actMenuStyleSwitcher!!.title = translate("Grid View")
        actMenuStyleSwitcher!!.iconId = R.drawable.vct_gallery
        actMenuStyleSwitcher!!.description = translate("Show the menu using a grid layout")
    }

    /** Toggle the layout of the menu. */
    private fun toggleMenuLayout() {
        // The list is GONE while the grid is shown, so this flips to whichever layout is hidden.
        if (lvwList.visibility == View.GONE) {
            showListLayout()
        } else {
            showGridLayout()
        }
    }

    /** User wants to toggle between public and private stores. */
    private fun toggleLoginState() {
        // Switches the active predefined store between the public and private one; the switcher
        // labels are refreshed by execute on return.
        if (pslApp.isPublicMode) {
            pslApp.setPredefinedPrivateStore(this)
        } else {
            pslApp.setPublicPredefinedStore(this)
        }
    }

    /** Initialize the image manager. */
    private fun initImageManager() {
        // Initialize the image manager
        val imgManager = ImageManager()

        // If image manager has error log.
        if (imgManager.hasErrorLog) {
            // Initialize error message to display to the user.
            val sb = StringBuilder()
            // The detailed text is left untranslated; only the short message is translated.
            sb.append("Error initializing the image manager.")
            sb.append("\nImage manager error log: ")
            sb.append("\n").append(imgManager.errorLog)

            // Show error message dialog to the user.
            Dialogs.showUnexpectedError(translate("Error initializing the image manager."), sb.toString(), this)
        }
    }

    /** Update the state of the privacy mode switcher. */
    private fun updatePrivacySwitcher() {
        // If app is not in easy mode (advanced mode).
        if (!pslApp.isEasyMode) {
            // Nothing to update.
            return
        }

        // Set if action should be enabled depending if user has joined a  group.
        actPrivacySwitcher!!.isEnabled = pslApp.hasGroupId()

        // If app is in public mode.
        if (pslApp.isPublicMode) {
            setPrivatePrivacyMode()
        } else {
            setPublicPrivacyMode()
        }
    }

    override fun configureMenu(actionMan: ActionMenuManager) {
        // Create and add the action to change the menu style.
        actMenuStyleSwitcher = MenuAction()
        actionMan.registerAction(actMenuStyleSwitcher!!)
        actMenuStyleSwitcher!!.setPriority(Priority.MEDIUM)
        actMenuStyleSwitcher!!.setShortcut(KeyCode.KEY_M)
        actMenuStyleSwitcher!!.actionListener = ActionListener { toggleMenuLayout() }

        // Add the menu action to open the import / export form.
        var act = ActionListener { openActivity(FrmImportExport::class.java) }

        // Actions with an id use addActionWithOrder; the ones without an id use addAction.
        var action = actionMan.addActionWithOrder(translate("Import / Export"), R.drawable.import_export, R.id.ACT_IMPORT_EXPORT)
        action.description = translate("Save and restore information in the internal memory or external SD card")
        action.priority = Priority.MEDIUM
        action.setShortcut(KeyCode.KEY_E)
        action.actionListener = act

        // Initialize the settings form action.
        action = actionMan.addAction(translate("Settings"), R.drawable.settings)
        action.description = translate("View or edit application preferences")
        action.priority = Priority.MEDIUM
        action.setShortcut(KeyCode.KEY_O)
        action.actionListener = ActionListener { openActivity(FrmSettings::class.java) }

        // Account form action.
        act = ActionListener { pslApp.openAccountForm(this@FrmMenu) }

        // Initialize the account form action.
        action = actionMan.addActionWithOrder(translate("Account & Shopping Group"), R.drawable.vct_account, R.id.ACT_ACCOUNT_AND_SHOPPING_GROUP)
        action.description = translate("Create or edit the user account and shopping group")
        action.priority = Priority.HIGH
        action.setShortcut(KeyShortcuts.KeyCode.KEY_A)
        action.actionListener = act

        // Differentiate actions depending on the mode of operation.
        // If the app is in easy mode.
        if (pslApp.isEasyMode) {
            // Create and register the privacy switcher.
            actPrivacySwitcher = MenuAction()
            actionMan.registerAction(actPrivacySwitcher!!)

            // Set properties.
            actPrivacySwitcher!!.priority = Priority.MEDIUM
            // Easy mode and advanced mode both bind KEY_C, to the privacy switcher or the store
            // selection, never both at once.
            actPrivacySwitcher!!.setShortcut(KeyCode.KEY_C)
            actPrivacySwitcher!!.actionListener = ActionListener { toggleLoginState() }
        } else {
            // Create and add to the menu the store selection action.
            action = actionMan.addAction(translate("Change Store"), R.drawable.store)
            action.description = translate("Change the active store")
            action.priority = Priority.MEDIUM
            action.setShortcut(KeyCode.KEY_C)
            action.actionListener = ActionListener { pslApp.showStores(this) }
        }

        // Create and register the synchronize action.
        val actSynchronize = MenuAction()
        // Unlike the other actions, this one is built field by field and then registered with a
        // fixed id of 1.
        actSynchronize.setId(1)
        actSynchronize.setTitle(translate("Synchronize"))
        actSynchronize.setIconId(R.drawable.vct_sync)
        actSynchronize.setDescription(translate("Perform a two way synchronization between your device and cloud server"))
        actSynchronize.setPriority(Priority.MEDIUM)
        actSynchronize.setShortcut(KeyCode.KEY_Y)
        actSynchronize.actionListener = ActionListener { pslApp.synchronize() }
        actionMan.registerAction(actSynchronize)

        // Open the welcome form.
        act = ActionListener {
            openActivity(FrmWelcome::class.java)
            // Gives the welcome form a slide-in transition when opened from the menu; the startup
            // path opens it without one.
            overridePendingTransition(R.anim.slide_from_right_in, R.anim.disappear)
        }

        // Initialize the welcome action.
        action = actionMan.addAction(translate("Welcome"), R.drawable.welcome)
        action.description = translate("Show the welcome wizard again")
        action.setPriority(Priority.LOW)
        action.setShortcut(KeyCode.KEY_W)
        action.actionListener = act

        // Populate the menu with common actions.
        pslApp.createServiceTask(actionMan, this)
    }

    /** Event thrown after the form is initialized. */
    override fun onPostInit() {
        // Base initialization must run first so the layout and settings are available below.
        super.onPostInit()

        // Build the menu items.
        buildMenuItems()

        // Send the actions to the base form.
        setActionList(arrMenuItems)

        // Get the menu list from the layout and initialize the list view adapter.
        lvwList = findViewById<View>(R.id.LVW_LIST) as ListView
        // Both views share arrMenuItems; only one is visible at a time.
        val adpList = GroupListAdapter(lvwList, arrMenuItems, R.layout.lyt_itf_list_menu_item)
        lvwList.adapter = adpList
        lvwList.setOnItemClickListener(adpList)

        // Get the menu grid from the layout and initialize the list view adapter.
        grdGrid = ViewUtils.findView(this, R.id.GRD_GRID, GridView::class.java) as GridView
        val adpGrid = GroupListAdapter(grdGrid, arrMenuItems, R.layout.lyt_itf_grid_menu_item)
        grdGrid.adapter = adpGrid
        grdGrid.setOnItemClickListener(adpGrid)

        // Set the menu item long click event listener.
        grdGrid.setOnItemLongClickListener { parent, view, position, id ->
            showMenuItemActions(view, position)
            true
        }

        // If the grid layout is preferred
        if (settings.isShowGridMenu) {
            showGridLayout()
        } else {
            showListLayout()
        }

        // Update the state of the privacy mode switcher.
        updatePrivacySwitcher()

        // Get the privacy indicator.
        pctPrivacyIndicator = ViewUtils.pctFindImageView(this, R.id.PCT_PRIVACY_INDICATOR)

        // Refresh contents and interface.
        execute()

        // Show any pending startup dialog or form.
        startupNavigation()

        // Initialize the image manager.
        initImageManager()

        // Update the shape of the sync icon.
        pslApp.updateSyncIcon(this)

        // Set last so onReturn does nothing until the whole setup has run; a child form opened by
        // startupNavigation can return before initialization finishes.
        initialized = true
    }

    /** Event thrown when form is closed. */
    override fun onExit() {
        super.onExit()
        // Clears the application's reference to this form when it closes.
        pslApp.setCurrentActivity(null)
    }

    /** Event thrown after the form is visible again after a child form has been closed. */
    override fun onReturn() {
        // If form was not already initialized.
        if (!initialized) {
            // Do not perform any action.
            return
        }

        super.onReturn()

        // Refresh contents and interface.
        execute()

        // Update the shape of the sync icon.
        pslApp.updateSyncIcon(this)
    }

    /** Show the contents and interface. */
    override fun execute() {
        // Set title information.
        val title = BaseFormActivity.itfApp.appName

        // In advanced mode the title also names the active store, e.g. "PSL - Main Store"; easy
        // mode shows only the app name.
        setTitle(if (pslApp.isEasyMode) title else title + " - " + pslApp.activeStoreDescription)

        // Update the privacy indicator.
        pslApp.updatePrivacyIndicator(pctPrivacyIndicator)

        // Update the state of the privacy mode switcher.
        updatePrivacySwitcher()
    }
}
