package com.solbeVex.psl.client.forms

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import app.callback.Task
import app.collection.StringKeyMap
import app.core.i18n.Translator
import app.core.text.StringUtil
import app.util.lang.NullSafe
import com.solbeVex.psl.R
import com.solbeVex.psl.client.Identifiable
import com.solbeVex.psl.client.image.ImageManager as ImageFieldManager
import com.solbeVex.psl.client.timer.DelayedSyncTimer
import org.torsaNix.KeyShortcuts
import org.torsaNix.ViewUtils
import org.torsaNix.actionmenu.ActionMenuManager
import org.torsaNix.actionmenu.MenuAction
import org.torsaNix.forms.BaseFormActivity
import org.torsaNix.forms.ListForm
import org.torsaNix.forms.StateSnapshot
import org.torsaNix.guiComponents.HiddenField
import org.torsaNix.guiComponents.ItfLabel
import org.torsaNix.guiComponents.holder.Line2Holder
import org.torsaNix.adapter.RowBinder
import org.torsaNix.adapter.ViewState
import shared.data.model.identity.ItemIdentity

/**
 * Item list form.
 * Shows the Items and lets the user relate (select) them to a store or unrelate (deselect) them from it.
 * The operations are performed by the functions.ClsRelationsFunction service.
 */
class FrmRelationsList : BaseListForm(), ListFormCallbacks, Identifiable {
    /** Whether the list data has been loaded.  */
    private var isInitialized: Boolean = false

    /** Active store used on the last update of the title and the store data.  */
    private var objLastActiveStore: ItemIdentity? = null

    /** Image displayed when the item is related (selected) to the active store.  */
    private lateinit var mImgRelated: Drawable

    /** Image displayed when the item is not related (selected) to the active store.  */
    private lateinit var mImgUnrelated: Drawable

    /** Base title of the form without the name of the active store.  */
    private var base_title: String = ""

    /** Store identity, it contains userId, deviceId and store id.
     * It is decided by independent_active_store.
     * This object must be synchronized with the user id, device id and store id hidden fields.  */
    private lateinit var mObjStore: ItemIdentity

    /** Hidden field to store the user id of the current store.
     * It must be synchronized with mObjStore.  */
    private lateinit var mHdnUserId: HiddenField

    /** Hidden field to store the device id of the current store.
     * It must be synchronized with mObjStore.  */
    private lateinit var mHdnDeviceId: HiddenField

    /** Hidden field to store the store id of the current store.
     * It must be synchronized with mObjStore.  */
    private lateinit var mHdnStoreId: HiddenField

    /** Hidden field to store the description of the current store.
     * It must be synchronized with mObjStore.  */
    private lateinit var mHdnActiveStoreDescription: HiddenField

    /** Layout that contains the label indicator of the independent store.  */
    private lateinit var mLytStoreIndicator: LinearLayout

    /** Label to show the name and privacy of the independent store.  */
    private lateinit var mLblStoreIndicator: ItfLabel

    /** Hidden field to store the flag to exclude the predefined store from the store list.  */
    private lateinit var mHdnExcludePredefinedStore: HiddenField

    /** Hidden field to store the flag of the independent store.  */
    private lateinit var mHdnIndependentActiveStore: HiddenField

    /** Flag used during the initialization of the form to decide if
     * mObjStore must be set with the active store (false) or with the independent store passed as form parameter (true).  */
    private var independent_active_store: Boolean = false

    /** Form parameters passed to the form when it was started.  */
    private lateinit var mObjFormParameters: FormParameters

    /** Context menu options for the items that are already selected (related to active store).  */
    private lateinit var mArrSelectedItemContextMenu: ArrayList<MenuAction>

    /** Context menu options for items that are not selected (not related to the active store).  */
    private lateinit var mArrUnselectedItemContextMenu: ArrayList<MenuAction>

    /** Image view to show the active store privacy.  */
    private lateinit var mPctPrivacyIndicator: ImageView

    /** Time of the last local change of a relation, cleared when a synchronization is requested.  */
    override var id: Long? = null

    /** Timer that runs a delayed refresh after the relations change.  */
    private lateinit var mObjStateChangedDelayedSyncTimer: DelayedSyncTimer

    override val filter: DelayedSyncTimer
        get() = mObjStateChangedDelayedSyncTimer

    /** Image manager for the Item images.  */
    private lateinit var mObjImageManager: ImageFieldManager


    /**
     * Sets up the form defaults.
     */
    init {
        emptyIconRes = R.drawable.item
        serviceName = "functions.ClsRelationsFunction" // Service that performs the relation operations.
        detailFormClass = null
        pendingOrder = "Description"
        titleRowLayoutId = R.layout.lyt_privacy_indicator // This implementation uses the layout with a privacy indicator.
    }

    /**
     * Creates the context menus faced to select and unselect Item operations.
     *
     *
     * These menus are associated with the related Items and unrelated Items.
     */
    private fun createSelectionMenus() {
        // Selected Item context menu.
        val objDeselectAciton = MenuAction.create(Translator.t("Deselect"), R.drawable.unselected)
        objDeselectAciton.description = Translator.t("Deselect the Item, in order to hide it in the Item List")
        objDeselectAciton.priority = MenuAction.Priority.MEDIUM
        // The listener reads selectedRow when the menu item is chosen, so it acts on the row
        // whose context menu was last opened, not on a row fixed at creation.
        objDeselectAciton.setActionListener { deselectRow(selectedRow.values) }

        mArrSelectedItemContextMenu = ArrayList()
        mArrSelectedItemContextMenu.add(objDeselectAciton)

        // Unselected item context menu.
        val objSelectAction = MenuAction.create(Translator.t("Select"), R.drawable.selected)
        objSelectAction.description = Translator.t("Select the Item, in order to show it in the Item List")
        objSelectAction.priority = MenuAction.Priority.MEDIUM
        // Like the deselect action, this uses the row event current at the time of the click.
        objSelectAction.setActionListener { selectRow(selectedRow.values) }

        mArrUnselectedItemContextMenu = ArrayList()
        mArrUnselectedItemContextMenu.add(objSelectAction)
    }

    /**
     * Creates the layout used to indicate the independent store and adds it to the horizontal status bar.
     */
    private fun createStoreIndicator() {
        // Inflated without attaching, then added explicitly, so the view is in the status bar
        // before the label lookup below searches it.
        mLytStoreIndicator = inflater.inflate(R.layout.lyt_store_horizontal, horizontalStatusBar, false) as LinearLayout
        horizontalStatusBar.addView(mLytStoreIndicator)

        mLblStoreIndicator = ViewUtils.lblFindLabel(horizontalStatusBar, R.id.LBL_STORE_HORIZONTAL)
    }

    /**
     * Selects all Items which are displayed in the listView through the service.
     */
    private fun selectAllRows() {
        // The success handler is registered before the call so the rows are marked only when the
        // service reports success; on failure the local flags stay as they were.
        BaseFormActivity.session.setCallback { markAllRowsSelected() }

        // Data transfer is enabled only around the service call, so the list data is sent with
        // this request and not with later ones.
        listView.setDataTransferEnabled(true)
        BaseFormActivity.session.execute(serviceName, "selectAll", this, Translator.t("Selecting all Items..."))
        listView.setDataTransferEnabled(false)
    }

    /**
     * Set the select flag to true in all the Items displayed on the listView.
     */
    private fun markAllRowsSelected() {
        val objTable = itemAdapter.getAllRows()
        val intRowCount = objTable.size()
        // The do-while body runs at least once, so the count check prevents reading row 0 of an
        // empty table.
        if (intRowCount > 0) {
            var i = 0
            do {
                val objRow = objTable.get(i)
                // Only rows not yet selected are changed; B_ExistRelation is set along with
                // B_Selected because selecting creates the relation.
                if (!objRow.blnGet("B_Selected")) {
                    objRow.set("B_Selected", true)
                    objRow.set("B_ExistRelation", true)
                }
            } while (++i < intRowCount)
        }

        itemAdapter.notifyDataSetChanged() // Refresh the list view.
        // Bulk changes sync at once when logged in, unlike single-row changes, which only record
        // their time in id.
        pslApp.syncIfLogged()
    }

    /**
     * Associates the provided Item (row) with the current store through the service.
     *
     * @param pObjRow Item to select.
     */
    private fun selectRow(pObjRow: StringKeyMap<Any?>) {
        val objArgs = StringKeyMap<Any>()

        // The row object captured here is changed in place on success, so the adapter shows the
        // new state after notifyDataSetChanged without reloading.
        BaseFormActivity.session.setCallback { markRowSelected(pObjRow) }

        objArgs.add("cltCurrentRow", pObjRow)

        BaseFormActivity.session.executeWithInputs(serviceName, "selectItem", this, Translator.t("Selecting Item..."), objArgs)
    }

    /**
     * Marks select flag of the provided Item (row).
     *
     * @param pObjRow Item to mark as selected.
     */
    private fun markRowSelected(pObjRow: StringKeyMap<Any?>) {
        // B_Selected drives the overlay image and the context menu; B_ExistRelation marks that the
        // relation now exists.
        pObjRow.set("B_Selected", true)
        pObjRow.set("B_ExistRelation", true)

        itemAdapter.notifyDataSetChanged() // Refresh the list view.

        // Record the time of the change.
        id = java.util.Date().time
    }

    /**
     * Sets the text to display in the store indicator.
     *
     * @param pStrText Text to show.
     */
    private fun setStoreIndicatorText(pStrText: String) {
        mLblStoreIndicator.setText(pStrText)
    }

    /**
     * Changes the visibility of the store indicator layout.
     *
     * @param pIntVisibility New layout visibility state (see [android.view.View#setVisibility] accepted values).
     */
    private fun setStoreIndicatorVisibility(pIntVisibility: Int) {
        mLytStoreIndicator.visibility = pIntVisibility
    }

    /**
     * Creates a store image manager and sets up the title bar with it.
     */
    private fun initStoreImageManager() {
        val objStoreImageManager = ImageFieldManager("store", pslApp.isPublicMode)
        objStoreImageManager.setupTitleBarWithDefault(this, mObjFormParameters.title_name, R.drawable.relations)
    }

    /**
     * Synchronize in-app data with the server.
     */
    private fun synchronizeNow() {
        // Cleared before synchronizing so no pending local change time remains once a sync has
        // been asked for.
        id = null

        pslApp.synchronize()
    }

    /**
     * Deselects all Items which are displayed in the list view through the service.
     */
    private fun deselectAllRows() {
        // Same order as selectAllRows: handler first, then the call wrapped by enabling and
        // disabling data transfer.
        BaseFormActivity.session.setCallback { markAllRowsDeselected() }

        listView.setDataTransferEnabled(true)
        BaseFormActivity.session.execute(serviceName, "unselectAll", this, Translator.t("Deselecting all Items..."))
        listView.setDataTransferEnabled(false)
    }

    /**
     * Clear the select flag from all Items which are displayed in the listView.
     */
    private fun markAllRowsDeselected() {
        val objTable = itemAdapter.getAllRows()
        val intRowCount = objTable.size()

        if (intRowCount > 0) {
            var i = 0
            do {
                val objRow = objTable.get(i)
                // Deselecting clears only B_Selected; B_ExistRelation is left as it was.
                if (objRow.blnGet("B_Selected")) {
                    objRow.set("B_Selected", false)
                }
            } while (++i < intRowCount)
        }

        itemAdapter.notifyDataSetChanged() // Refresh the list view.
        pslApp.syncIfLogged()
    }

    /**
     * Deletes the association between the provided Item (row) and the current store through the service.
     *
     * @param pObjRow Item to deselect.
     */
    private fun deselectRow(pObjRow: StringKeyMap<Any?>) {
        val objArgs = StringKeyMap<Any>()

        BaseFormActivity.session.setCallback { markRowDeselected(pObjRow) }

        objArgs.add("cltCurrentRow", pObjRow)

        BaseFormActivity.session.executeWithInputs(serviceName, "unselectItem", this, Translator.t("Deselecting Item..."), objArgs)
    }

    /**
     * Clears the select flag of the provided Item (row).
     *
     * @param pObjRow Item to deselect.
     */
    private fun markRowDeselected(pObjRow: StringKeyMap<Any?>) {
        // Only the selection flag is cleared; B_ExistRelation keeps its value, matching
        // markAllRowsDeselected.
        pObjRow.set("B_Selected", false)

        itemAdapter.notifyDataSetChanged() // Refresh the list view.

        // Record the time of the change.
        id = java.util.Date().time
    }

    /**
     * Configure custom forms actions for the toolbar.
     *
     * @param pObjActionManager Toolbar action manager.
     */
    override fun configureMenu(pObjActionManager: ActionMenuManager) {
        // Search action.
        val objShowSearch = pObjActionManager.addAction(Translator.t("Search"), R.drawable.vct_search)
        objShowSearch.description = Translator.t("Show / hide the Search Section")
        objShowSearch.priority = MenuAction.Priority.MEDIUM
        objShowSearch.setShortcutKey(KeyShortcuts.KeyCode.KEY_F)
        objShowSearch.setActionListener { toggleSearch() }

        // Select all Items action.
        val objSelectAll = pObjActionManager.addAction(Translator.t("Select All"), R.drawable.select_all)
        objSelectAll.description = Translator.t("Select all the Items")
        objSelectAll.priority = MenuAction.Priority.MEDIUM
        objSelectAll.setShortcutKey(KeyShortcuts.KeyCode.KEY_A)
        objSelectAll.setActionListener { selectAllRows() }

        // Deselect all Items action.
        val objUnselectAll = pObjActionManager.addAction(Translator.t("Deselect All"), R.drawable.unselect_all)
        objUnselectAll.description = Translator.t("Deselect all the Items")
        objUnselectAll.priority = MenuAction.Priority.MEDIUM
        objUnselectAll.setShortcutKey(KeyShortcuts.KeyCode.KEY_U)
        objUnselectAll.setActionListener { deselectAllRows() }

        // Synchronize action.
        val objSynch = MenuAction()
        // Built by hand rather than with addAction so the id can be set before registerAction
        // adds it.
        objSynch.id = 1
        objSynch.title = Translator.t("Synchronize")
        objSynch.iconId = R.drawable.vct_sync
        objSynch.description = Translator.t("Perform a two way synchronization between your device and cloud server")
        objSynch.priority = MenuAction.Priority.MEDIUM
        objSynch.setShortcutKey(KeyShortcuts.KeyCode.KEY_Y)
        objSynch.setActionListener { synchronizeNow() }

        pObjActionManager.registerAction(objSynch)

        // Expand All Sections action.
        val objExpandAll = pObjActionManager.addActionWithOrder(Translator.t("Expand All Sections"),
                R.drawable.vct_expand_all, R.id.ACT_EXPAND_ALL)
        objExpandAll.description = Translator.t("Unfold all the sections to show its items")
        objExpandAll.priority = MenuAction.Priority.MEDIUM
        objExpandAll.setActionListener { refreshSearch() }

        // Collapse All Sections action.
        val objCollapseAll = pObjActionManager.addActionWithOrder(Translator.t("Collapse All Sections"),
                R.drawable.vct_collapse_all, R.id.ACT_COLLAPSE_ALL)
        objCollapseAll.description = Translator.t("Fold all the sections to hide its items")
        objCollapseAll.priority = MenuAction.Priority.MEDIUM
        objCollapseAll.setActionListener { resetSearch() }

        // Select order action.
        val objOrderAction = pObjActionManager.addAction(Translator.t("Select Order"), R.drawable.sort)
        objOrderAction.description = Translator.t("Select a criteria to sort the Items")
        objOrderAction.priority = MenuAction.Priority.MEDIUM
        objOrderAction.setShortcutKey(KeyShortcuts.KeyCode.KEY_O)
        objOrderAction.setActionListener { this.showOrderDialog() }

        // Change Store action.
        if (!pslApp.isEasyMode) {
            val objSelectAction = pObjActionManager.addAction(Translator.t("Change Store"), R.drawable.store)
            objSelectAction.description = Translator.t("Change the active store")
            objSelectAction.priority = MenuAction.Priority.MEDIUM
            objSelectAction.setShortcutKey(KeyShortcuts.KeyCode.KEY_C)
            objSelectAction.setActionListener { pslApp.showStores(this@FrmRelationsList) }
        }

        BaseFormActivity.ToolbarBuilder.addCommonActions(pObjActionManager, this)
    }

    /**
     * Refreshes the form when it is shown again, once the list data has been loaded.
     */
    override fun onReturn() {
        // loadListData sets this flag after it creates the delayed sync timer; returning here
        // keeps onReturn from starting an uninitialized lateinit timer, which would throw.
        if (!isInitialized) {// List data not loaded yet.
            return
        }

        super.onReturn()

        // The timer is started only for a logged-in user, the same rule loadListData applies.
        pslApp.syncIfLogged()
        if (pslApp.isLoggedIn) {
            mObjStateChangedDelayedSyncTimer.start()
        }

        execute()
    }

    /**
     * Registers the section generator of each order.
     *
     * @param pCltSectionGenerators Client section generators registry.
     */
    override fun onOrderSchemesLoaded(pCltSectionGenerators: StringKeyMap<RowBinder>) {
        // The keys match the order names; "Description" is also the default set in pendingOrder,
        // so it must stay registered.
        pCltSectionGenerators.add("Description", com.solbeVex.psl.client.categories.SmallCategory())
        pCltSectionGenerators.add("CategoryDescription", com.solbeVex.psl.client.categories.NormalCategory())
    }

    /**
     * Perform the corresponding action when an Item is pressed.
     *
     *
     * If is selected (related to the active store) is deselected; if is deselected is selected.
     *
     * @param pObjListRowEvent the event details.
     */
    override fun openItem(pObjListRowEvent: StateSnapshot) {
        val objCurrentRow = pObjListRowEvent.values
        // Pressing a row toggles it: a selected row is deselected and any other row is selected,
        // each through the service.
        if (objCurrentRow.blnGet("B_Selected")) {
            deselectRow(objCurrentRow)
        } else {
            selectRow(objCurrentRow)
        }
    }

    /**
     * Event handler to assign the correct context menu according to the Item selection state.
     *
     * @param pObjShowContextMenuEvent Context menu event details.
     */
    override fun onContextMenuReady(pObjShowContextMenuEvent: ListForm.ContextMenuState) {
        // Two prebuilt menus are reused for every row; only the reference is swapped according to
        // the row's selection flag.
        if (pObjShowContextMenuEvent.state.values.blnGet("B_Selected")) {// Item is associated to the active store, contains deselect action.
            pObjShowContextMenuEvent.actions = mArrSelectedItemContextMenu
        } else {// Item is not associated, contains select action.
            pObjShowContextMenuEvent.actions = mArrUnselectedItemContextMenu
        }
    }

    /**
     * Loads the list data, sets the title and starts the delayed sync timer.
     */
    override fun loadListData() {
        super.loadListData()

        base_title = Translator.t("Store Relations")

        // base_title must be set before execute, because execute builds the title from it; on this
        // first call objLastActiveStore is still null so the title is always applied.
        execute() // Refresh the title.

        // The timer asks the application to refresh this form if its data is stale, 5000 ms after
        // start, here 5 seconds.
        mObjStateChangedDelayedSyncTimer = DelayedSyncTimer(Task { pslApp.refreshIfStale(this) }, 5000)
        if (pslApp.isLoggedIn) {
            mObjStateChangedDelayedSyncTimer.start()
        }

        // Set last, so onReturn only refreshes once the timer and title exist.
        isInitialized = true
    }

    /**
     * Checks whether the normalized description of the Item contains the normalized filter.
     *
     * @param pObjRow    Item record where the filter will be applied.
     * @param pStrFilter Text used to filter Item records.
     * @return True if the filter is matched, false otherwise.
     */
    override fun matches(pObjRow: StringKeyMap<Any?>, pStrFilter: String): Boolean {
        // Both sides are normalized the same way, so matching is a substring test on normalized
        // text; an empty filter is contained in any description and matches every row.
        return StringUtil.strNormalize(pObjRow.strGet("Description")).contains(StringUtil.strNormalize(pStrFilter))
    }

    /**
     * Override base method to display correct store name in title bar and synchronize image storage with store state.
     */
    override fun execute() {
        val objNewActiveStore = pslApp.activeStore
        // objLastActiveStore is null only before the first call, so the first call always passes
        // this check and sets the title; later calls return early while the active store is
        // unchanged, which keeps repeated onReturn calls from reloading the list.
        if (objLastActiveStore != null && objLastActiveStore == objNewActiveStore) {// Store didn't change.
            return
        }

        // Update title bar information.
        var strTitle = base_title
        if (!pslApp.isEasyMode) { // Easy mode does not use the store selector, so the store information in the header is unnecessary.
            strTitle += " - " + pslApp.getActiveStoreDescription()
            pslApp.updatePrivacyIndicator(mPctPrivacyIndicator)
        }
        setTitle(strTitle)

        // Update deviceId, userId and image manager according with active store changes.
        var blnAppliedChanges = objLastActiveStore == null // Force the changes on the first call.
        if (!blnAppliedChanges) {
            // An independent store was fixed from the form parameters in setInitialState, so a
            // change of the active store must not replace mObjStore or its hidden fields.
            if (!independent_active_store) {// Dependent store: follow the active store.
                // Update store identity data.
                mObjStore = pslApp.activeStore
                mHdnUserId.setValue(mObjStore.strUserId)
                mHdnDeviceId.setValue(mObjStore.strDeviceId)
                mHdnStoreId.setValue(mObjStore.intId)
                mHdnActiveStoreDescription.setValue(pslApp.getActiveStoreDescription())

                reloadList()
                blnAppliedChanges = mObjImageManager.isPublicStorage != pslApp.isPublicMode
            }
        }

        // Create the image manager for the store.
        if (blnAppliedChanges) {
            // A store whose user id is "[PRIVATE]" uses private image storage; any other user id
            // is treated as public, the same rule the store indicator uses for its privacy word.
            val publicData: Boolean = this.mObjStore.strUserId != "[PRIVATE]"
            mObjImageManager = ImageFieldManager(this, "item", publicData)
        }

        // Saved last, so an early return above never records a store whose title and identity were
        // not applied.
        objLastActiveStore = objNewActiveStore
    }

    /**
     * Creates or binds the view of an Item row.
     *
     * @param pObjOnGetRowEvent Event details.
     * @return the container view of the item.
     */
    override fun createView(pObjOnGetRowEvent: ViewState): View {
        val holder: Line2Holder
        var convertView: View? = pObjOnGetRowEvent.view

        if (convertView == null) {
            holder = Line2Holder()

            convertView = holder.ctrGetView(inflater, pObjOnGetRowEvent.container)
            // A new row starts with the generic image until loadImageInto replaces it.
            holder.image.setImageDrawable(emptyIcon)
            holder.options = menuActions
            holder.smallImage.visibility = View.VISIBLE

            // Tapping the image copies this holder's row event into the shared selectedRow
            // before opening the context menu, since the menu actions read that shared event.
            holder.image.setOnClickListener {
                selectedRow.copyFrom(holder.formModel)
                onRowContextRequested(selectedRow)
            }

        } else { // Reused view.
            // A reused view keeps its holder in its tag, so every field below must be set again
            // for the current row.
            holder = convertView.tag as Line2Holder
        }

        val objCurrentRow = pObjOnGetRowEvent.data

        // Selection overlay image.
        val objOverlay = if (objCurrentRow.blnGet("B_Selected")) mImgRelated else mImgUnrelated

        // Get image field.
        var strImage = objCurrentRow.strNllGet("S_Image")
        // A null S_Image is passed as is; the generic image is supplied as the fallback.
        mObjImageManager.loadImageInto(strImage, holder.image, emptyIcon)

        holder.smallImage.setImageDrawable(objOverlay)
        // Setting descriptions.
        holder.headline.text = objCurrentRow.strGet("Description")

        // A null category is shown as the translated "Nothing", for example "Category: Nothing".
        strImage = NullSafe.vrnSuppressNull(objCurrentRow.strNllGet("CategoryDescription"), Translator.t("Nothing")) as String
        strImage = Translator.t("Category: ") + strImage

        holder.line2.text = strImage
        holder.summary = getItemDescription(objCurrentRow)

        // Setup row index and data.
        val objSearchFormModel = holder.formModel
        // The holder's row event is updated on each bind so the image click and context menu act
        // on the row now shown, not on the one the view first held.
        objSearchFormModel.values = pObjOnGetRowEvent.data
        objSearchFormModel.index = pObjOnGetRowEvent.position
        objSearchFormModel.component = holder

        return convertView
    }

    /**
     * Lets the application refresh the list if its data is stale.
     */
    override fun onPause() {
        super.onPause()

        // super.onPause runs first, then the application may refresh the list if its data is
        // stale.
        pslApp.refreshListIfStale(this)
    }

    /**
     * Initialize the toolbar and form field variables.
     *
     * @see BaseListForm.setInitialState
     */
    override fun setInitialState() {
        // Privacy indicator initialization.
        mPctPrivacyIndicator = ViewUtils.pctFindImageView(this, R.id.PCT_PRIVACY_INDICATOR)
        if (pslApp.isEasyMode) {// Easy mode does not have the store selector component, so the privacy indicator is hidden.
            mPctPrivacyIndicator.visibility = View.GONE
        } else {// Sets indicator initial state depending on the active store.
            pslApp.updatePrivacyIndicator(mPctPrivacyIndicator)
        }

        // Exclude the predefined store.
        mHdnExcludePredefinedStore = createPanel("mHdnExcludePredefinedStore")
        // Always true for this form, so the predefined store is left out of the store list.
        mHdnExcludePredefinedStore.setValue(true)

        // Initializing hidden store identity fields.
        mHdnUserId = createPanel("hdnStrUserId")
        mHdnDeviceId = createPanel("hdnStrDeviceId")
        mHdnStoreId = createPanel("hdnIntStoreId")
        mHdnActiveStoreDescription = createPanel("hdnActiveStoreDescription")

        // Flag of the independent store.
        mHdnIndependentActiveStore = createPanel("hdnIndependentActiveStore")

        // Store indicator, only visible for an independent store.
        createStoreIndicator()

        // Depending on the independent store flag value, mObjStore is initialized with
        // (A) independent store identity (fetched from the form parameters) (the store description is shown as well)
        // (B) dependent store identity (fetched from pslApp.activeStore)
        mObjFormParameters = getFormData<FormParameters>()
        independent_active_store = mObjFormParameters.isIndependent_active_store
        mHdnIndependentActiveStore.setValue(independent_active_store)
        // An independent store takes its identity and description from the parameters and shows
        // the indicator with a privacy word, for example "Main (Private)" when the user id is
        // "[PRIVATE]".
        if (independent_active_store) {// Uses the form parameters as the store identity.
            mObjStore = mObjFormParameters.objStore

            mHdnUserId.setValue(mObjStore.strUserId)
            mHdnDeviceId.setValue(mObjStore.strDeviceId)
            mHdnStoreId.setValue(mObjStore.intId)

            var strDescription = mObjFormParameters.strStoreDescription // Description of the independent store.
            val store_privacy_word = if (mObjStore.strUserId == "[PRIVATE]") Translator.t("(Private)") else Translator.t("(Public)")

            mHdnActiveStoreDescription.setValue(strDescription)
            setStoreIndicatorText("$strDescription $store_privacy_word")
        } else {// Uses the shared application's active store as the store identity.
            // A dependent store copies the active store into the hidden fields and hides the
            // indicator; execute keeps them in step when the active store changes.
            mObjStore = pslApp.activeStore
            mHdnUserId.setValue(mObjStore.strUserId)
            mHdnDeviceId.setValue(mObjStore.strDeviceId)
            mHdnStoreId.setValue(mObjStore.intId)
            mHdnActiveStoreDescription.setValue(pslApp.getActiveStoreDescription())

            // Hide the store indicator.
            setStoreIndicatorVisibility(View.GONE)
        }

        // Store image manager and title bar.
        initStoreImageManager()

        // Initializing filter label and layout.
        filterLayout = ViewUtils.findLinearLayout(this, R.id.LYT_FILTER_HORIZONTAL)
        filterLabel = ViewUtils.findLabel(this, R.id.LBL_FILTER_HORIZONTAL)

        // Initializing Related-Unrelated overlays.
        mImgRelated = getOverlayDrawable(R.drawable.selected_s2)
        // The overlays and menus must exist before super.setInitialState, which may lead to rows
        // being bound or menus being built.
        mImgUnrelated = getOverlayDrawable(R.drawable.unselected_s2)

        // Setting the selection and deselect menu contextual actions.
        createSelectionMenus()

        // Called last so every field used by createView and onContextMenuReady is already set.
        super.setInitialState()
    }

    /**
     * Form parameters definitions.
     */
    class FormParameters : BaseListForm.ListFormSettings() {

        /** The flag to choose if the form works with the active store of the device or an independent store supplied from the form parameters.  */
        var isIndependent_active_store = false
        /** Store identity object.  */
        lateinit var objStore: ItemIdentity
        /** Title to be displayed in the form.  */
        var title_name: String? = null
        /** Store description.  */
        lateinit var strStoreDescription: String
    }
}
