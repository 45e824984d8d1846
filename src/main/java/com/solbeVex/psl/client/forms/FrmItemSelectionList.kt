/*
 * Shows the items of the active store as a filterable list where the user marks items as needed,
 * edits them, decouples them from the store and finally commits the needed set through the form's
 * service. Tapping a row toggles its needed state: the row key goes into neededKeys, the row's
 * B_Needed flag flips, its cached binder is dropped so it redraws, and the running total price is
 * adjusted. bindRow builds the five text lines and the status icon from the row map, and
 * createView caches that binding per row index in the adapter until clearContentCache drops it.
 * execute reacts to a change of active store by retitling, reloading and rebuilding the image
 * managers when the public mode differs. Server calls go through the shared session: a callback is
 * set first, then the service method runs, and the callback completes the local update.
 */
package com.solbeVex.psl.client.forms

import android.graphics.drawable.Drawable
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import app.callback.ResultHolder
import app.callback.Task
import app.collection.StringKeyMap
import app.core.i18n.Translator.t
import app.report.util.NumberFormatter
import app.core.text.StringUtil
import app.util.lang.NullSafe
import com.solbeVex.psl.R
import com.solbeVex.psl.client.Identifiable
import com.solbeVex.psl.client.image.ImageManager
import com.solbeVex.psl.client.categories.NormalCategory
import com.solbeVex.psl.client.categories.SmallCategory
import com.solbeVex.psl.client.timer.DelayedSyncTimer
import shared.data.model.identity.ItemIdentity
import org.torsaNix.ViewUtils
import org.torsaNix.actionmenu.ActionMenuManager
import org.torsaNix.actionmenu.MenuAction
import org.torsaNix.adapter.RowBinder
import org.torsaNix.adapter.ViewState
import org.torsaNix.background.BusinessLogicDispatcher
import org.torsaNix.dialogs.Dialogs
import org.torsaNix.forms.BaseFormActivity
import org.torsaNix.forms.ListForm
import org.torsaNix.forms.StateSnapshot
import org.torsaNix.guiComponents.HiddenField
import org.torsaNix.guiComponents.binding.Line5Binder
import org.torsaNix.guiComponents.holder.Line5Holder
import org.torsaNix.KeyShortcuts.KeyCode

/**
 * refreshVisibilityAction, called from setInitialState, writes to visibilitySwitcher, which is
 * only assigned in configureMenu, so the menu has to be configured before setInitialState runs or
 * the lateinit access throws.
 */
class FrmItemSelectionList : ItemSearchBaseForm(), ListFormCallbacks, Identifiable {
    private lateinit var formParameters: FormParameters
    /**
     * Store identity seen by the last execute call; it stays null until the first call, which is
     * what forces the image managers to be built.
     */
    private var lastState: ItemIdentity? = null
    /**
     * When true, execute skips its own reload and onReturn reloads once and then clears the flag.
     */
    private var pendingRefresh = false
    private lateinit var neededImage: Drawable
    private lateinit var relatedImage: Drawable
    private lateinit var unrelatedImage: Drawable
    private lateinit var imageManager: ImageManager
    private lateinit var categoryImageManager: ImageManager
    private lateinit var privacyIndicator: ImageView
    private lateinit var visibilitySwitcher: MenuAction
    private lateinit var decoupleAction: MenuAction
    private lateinit var pricesAction: MenuAction
    /**
     * Backing value for id; the Synchronize action resets it to null.
     */
    private var selectedKey: Long? = null
    private lateinit var stateChangedDelayedSyncTimer: DelayedSyncTimer
    /**
     * Set only at the end of loadListData; until then onReturn returns at once, because the timer
     * and image managers it relies on do not exist yet.
     */
    private var ready = false
    private lateinit var visibilityMode: HiddenField
    /**
     * Used as a set: key and value are both the rowKey string of each row marked as needed, and
     * recalculateTotal rebuilds the total from it.
     */
    private val neededKeys = StringKeyMap<String>()
    private var title = ""

    /**
     * serviceName is the target of most session calls in this form; only the stock reset uses a
     * different service.
     */
    init {
        emptyIconRes = R.drawable.item
        serviceName = "functions.ClsItemSelectionFunction"
        detailFormClass = FrmItemDetail::class.java
        pendingOrder = "Description"
        allowAdd = true
        showFastScroll = true
        titleRowLayoutId = R.layout.lyt_privacy_indicator
    }

    /**
     * B_Needed picks the direction. A duplicate or missing key is reported through
     * reportTrappedError, but the flag and the total still change. Example: a row that is not
     * needed with F_Total_Amount 12.5 and a total of 30 gets its key added, B_Needed true and a
     * total of 42.5; toggling again passes 0 to adjustTotal, which subtracts and brings the total
     * back to 30.
     */
    private fun toggleNeeded(row: StringKeyMap<Any>) {
        val is_needed = row.blnGet("B_Needed")
        val row_key = rowKey(row)
        val totalAction: Int
        if (is_needed) {
            if (!neededKeys.containsKey(row_key)) {
                pslApp.reportTrappedError("Item already removed from the collection. Item Key: $row_key")
            } else neededKeys.remove(row_key)
            totalAction = 0
            row["B_Needed"] = false
        } else {
            if (neededKeys.containsKey(row_key)) {
                pslApp.reportTrappedError("Item already exist in the collection. Item Key: $row_key")
            } else neededKeys.add(row_key, row_key)
            totalAction = 1
            row["B_Needed"] = true
        }
        // Uses the current selectedRow key rather than anything taken from the row argument, so
        // the call assumes selectedRow refers to the same row.
        itemAdapter.clearContentCache(selectedRow.key.toInt())
        adjustTotal(row, totalAction)
    }

    /**
     * Any value other than SHOW_ALL switches to SHOW_ALL. The new mode is stored per active store
     * before the menu label is refreshed and the list reloads.
     */
    private fun toggleVisibilityMode() {
        if (visibilityMode.value == "SHOW_ALL") visibilityMode.value = "SHOW_FREQUENT_ONLY" else visibilityMode.value = "SHOW_ALL"
        mObjConcreteClientValuesPersistence.setItemSelectionVisibility(pslApp.activeStore, visibilityMode.stringValue)
        refreshVisibilityAction()
        reloadList()
    }

    /**
     * Run by the Synchronize menu action.
     */
    private fun clearSelectedKey() {
        id = null
        pslApp.synchronize()
    }

    /**
     * In a private store the method only shows a warning and no server call is made. Otherwise the
     * callback is registered before the call, so applyDeselect runs with the same row and index
     * once unselectItem completes; the row travels as input cltCurrentRow.
     */
    private fun deselectRow(row: StringKeyMap<Any>, index: Int) {
        if (pslApp.isPrivateStore) {
            Dialogs.showWarning(t("Items cannot be unrelated from Predefined Stores. Predefined Stores always must be related with all the Items"), this)
            return
        }
        BaseFormActivity.session!!.setCallback { applyDeselect(row, index) }
        val params: StringKeyMap<Any> = StringKeyMap<Any>()
        params.add("cltCurrentRow", row)
        BaseFormActivity.session!!.executeWithInputs(serviceName, "unselectItem", this, t("Deselecting Item..."), params)
    }

    /**
     * In SHOW_ALL mode the row stays but is marked inactive, and its cached binder is dropped so
     * the icon redraws as unrelated. In frequent-only mode the row leaves the list and the total
     * drops only if the row was needed.
     */
    private fun applyDeselect(row: StringKeyMap<Any>, index: Int) {
        if (visibilityMode.value == "SHOW_ALL") {
            row["B_Active"] = false
            itemAdapter.clearContentCache(index)
        } else {
            // Removes the row at selectedRow.index rather than the index argument, which was
            // taken from selectedRow.key.
            itemAdapter.removeItem(selectedRow.index)
            adjustTotal(row, -1)
        }
        pslApp.syncIfLogged()
    }

    // direction: 1 adds the row amount, -1 subtracts it only when the row is marked as needed, any other value subtracts it
    private fun adjustTotal(row: StringKeyMap<Any>, direction: Int) {
        // Example: a row with amount 8 that is not needed leaves the total unchanged for direction
        // -1, while direction 0 would still subtract 8.
        val amount = row.dblGet("F_Total_Amount")
        if (direction != -1) {
            totalPrice = if (direction != 1) totalPrice - amount else totalPrice + amount
        } else if (row.blnGet("B_Needed")) totalPrice = totalPrice - amount
        updateTotalPriceView()
    }

    /**
     * The switcher offers the other mode: in SHOW_ALL it reads "Show Frequent Only", otherwise
     * "Show All".
     */
    private fun refreshVisibilityAction() {
        if (visibilityMode.value == "SHOW_ALL") setShowFrequentAction() else setShowAllAction()
    }

    /**
     * Ignores the dispatcher and rebuilds the total from neededKeys and the loaded rows.
     */
    override fun readTotalPrice(pObjDispatcher: BusinessLogicDispatcher) = recalculateTotal()

    override fun getIconDrawable(): Drawable {
        val image: Drawable = getOverlayDrawable(R.drawable.vct_item_selection)
        return image
    }

    /**
     * Hands the detail form its parameters through setPendingData rather than returning them. If
     * the detail save reports changes, the selected row is marked as needed; the result is always
     * true.
     */
    override fun canEditItem(row: StringKeyMap<Any>): Boolean {
        val detail_parameters: FrmItemDetail.ItemParams = FrmItemDetail.ItemParams()
        detail_parameters.updateState = false
        detail_parameters.resultHolder = ResultHolder { evt -> markNeededIfSaved(evt!!) }
        BaseFormActivity.itfApp.setPendingData(detail_parameters)
        return true
    }

    /**
     * Back does not close the form directly: it commits the selection, and the form closes only in
     * the server callback finishAndNotify.
     */
    override fun onKeyEvent(keyEvent: BaseFormActivity.KeyEventInfo) {
        if (keyEvent.keyCode == KeyEvent.KEYCODE_BACK) {
            addSelectedItems()
            keyEvent.consumed = true
        }
    }

    /**
     * The sync timer restarts only for a logged-in user, and execute picks up a store change made
     * while another form was open.
     */
    override fun onReturn() {
        if (!ready) return
        super.onReturn()
        pslApp.syncIfLogged()
        if (pslApp.isLoggedIn) stateChangedDelayedSyncTimer.start()
        execute()
        if (pendingRefresh) {
            reloadList()
            pendingRefresh = false
        }
    }

    /**
     * Every action works on selectedRow. The prices and decouple actions are kept in fields so
     * onContextMenuReady can enable them per row, and the needed toggle has no shortcut.
     */
    override fun addRowActions(actions: ArrayList<MenuAction>) {
        val default_priority: MenuAction.Priority = MenuAction.Priority.MEDIUM
        val edit_action: MenuAction = MenuAction.create(t("Edit"), R.drawable.edit)
        edit_action.setDescription(t("Edit the selected item"))
        edit_action.setPriority(default_priority)
        edit_action.setShortcut(KeyCode.KEY_E)
        edit_action.setActionListener( {
            editRow()
        } )
        actions.add(edit_action)
        val edit_quantity_action: MenuAction = MenuAction.create(t("Edit Quantity to Buy"), R.drawable.number)
        edit_quantity_action.setDescription(t("Edit directly the amount needed to buy of this product"))
        edit_quantity_action.setPriority(default_priority)
        edit_quantity_action.setShortcut(KeyCode.KEY_Q)
        edit_quantity_action.setActionListener( {
            editQuantity()
        } )
        actions.add(edit_quantity_action)
        val edit_stock_action: MenuAction = MenuAction.create(t("Edit Current Stock"), R.drawable.level)
        edit_stock_action.setDescription(t("Enter a new current stock for the Item"))
        edit_stock_action.setPriority(default_priority)
        edit_stock_action.setShortcut(KeyCode.KEY_C)
        edit_stock_action.setActionListener( {
            editStock()
        } )
        actions.add(edit_stock_action)
        val price_action: MenuAction = MenuAction.create(t("Prices"), R.drawable.price)
        price_action.setDescription(t("Add new prices. Show all the prices registered for this item"))
        price_action.setPriority(default_priority)
        price_action.setShortcut(KeyCode.KEY_P)
        price_action.setActionListener( {
            FrmItemList.launch(selectedRow.values, this)
        } )
        actions.add(price_action)
        pricesAction = price_action
        val decouple_action: MenuAction = MenuAction.create(t("Decouple"), R.drawable.unselected)
        decouple_action.setDescription(t("Decouple the item from the current store, in order to stop showing it as 'frequent'"))
        decouple_action.setPriority(default_priority)
        decouple_action.setShortcut(KeyCode.KEY_U)
        decouple_action.setActionListener( {
            deselectRow(selectedRow.values, selectedRow.key.toInt())
        } )
        actions.add(decouple_action)
        decoupleAction = decouple_action
        val delete_action: MenuAction = MenuAction.create(t("Delete"), R.drawable.delete)
        delete_action.setDescription(t("Delete the selected item"))
        delete_action.setPriority(default_priority)
        delete_action.setShortcut(KeyCode.KEY_D)
        delete_action.setActionListener( {
            confirmDelete(selectedRow.values, selectedRow.index)
        } )
        actions.add(delete_action)
        val toggle_action: MenuAction = MenuAction.create(t("Switch 'Needed' State") + t(" (Default Action)"), R.drawable.needed)
        toggle_action.setDescription(t("Alternate between 'Needed' and 'Unneeded' states"))
        toggle_action.setPriority(default_priority)
        toggle_action.setActionListener( {
            toggleNeeded(selectedRow.values)
        } )
        actions.add(toggle_action)
    }

    /**
     * Sorting by Description groups under small section headers and sorting by CategoryDescription
     * under normal ones.
     */
    override fun onOrderSchemesLoaded(pCltSectionGenerators: StringKeyMap<RowBinder>) {
        pCltSectionGenerators.add("Description", SmallCategory())
        pCltSectionGenerators.add("CategoryDescription", NormalCategory())
    }

    /**
     * Opening a row toggles its needed state instead of showing its details.
     */
    override fun openItem(rowEvent: StateSnapshot) {
        toggleNeeded(rowEvent.values)
    }

    /**
     * Rows whose B_Active is false or missing get neither prices nor decouple. Active rows in a
     * private store still get decouple disabled.
     */
    override fun onContextMenuReady(pObjShowContextMenuEvent: ListForm.ContextMenuState) {
        if (isRowActive(pObjShowContextMenuEvent)) {
            if (!pslApp.isPrivateStore) decoupleAction.setEnabled(true) else decoupleAction.setEnabled(false)
            pricesAction.setEnabled(true)
        } else {
            decoupleAction.setEnabled(false)
            pricesAction.setEnabled(false)
        }
    }

    override var id: Long?
        get() = selectedKey
        set(id) {
            this.selectedKey = id
        }

    /**
     * The first execute runs with lastState null, so it builds the image managers. The timer calls
     * refreshIfStale 5000 ms after each start, and ready is set last so onReturn only acts on a
     * fully loaded form.
     */
    override fun loadListData() {
        super.loadListData()
        title = getTitle().toString()
        execute()
        stateChangedDelayedSyncTimer = DelayedSyncTimer(Task { pslApp.refreshIfStale(this) }, 5000L)
        if (pslApp.isLoggedIn) stateChangedDelayedSyncTimer.start()
        ready = true
    }

    /**
     * Both description and filter pass through the same StringUtil.normalize, so the substring
     * test ignores whatever that normalization folds away.
     */
    override fun matches(pObjRow: StringKeyMap<Any>, pStrFilter: String): Boolean {
        val description: String = pObjRow.strGet("Description")
        val normalized_description: String = StringUtil.normalize(description)
        val normalized_filter: String = StringUtil.normalize(pStrFilter)
        val matches: Boolean = normalized_description.contains(normalized_filter)
        return matches
    }

    /**
     * The delayed sync timer is exposed as the form's filter.
     */
    override val filter: DelayedSyncTimer get() = stateChangedDelayedSyncTimer

    /**
     * Returns early while the active store matches lastState. Example: on the first call lastState
     * is null, so there is no reload and both managers are built; after a store switch the list
     * reloads unless pendingRefresh is set, and the managers are rebuilt only if the item
     * manager's public flag differs from the app's current mode.
     */
    override fun execute() {
        val current_state: ItemIdentity? = pslApp.activeStore
        if (lastState != null && lastState!!.equals(current_state)) return
        setTitle(t("Item Selection") + " - " + pslApp.activeStoreDescription)
        pslApp.updatePrivacyIndicator(privacyIndicator)
        var must_update_image_managers: Boolean = false
        if (lastState != null) {
            if (!pendingRefresh) reloadList()
            val is_different_mode: Boolean = imageManager.isPublicStorage != pslApp.isPublicMode
            if (is_different_mode) must_update_image_managers = true
        } else must_update_image_managers = true
        if (must_update_image_managers) {
            imageManager = ImageManager(this, "item", pslApp.isPublicMode)
            categoryImageManager = ImageManager(this, "category", pslApp.isPublicMode)
        }
        lastState = current_state
    }

    /**
     * A recycled view brings its holder in view.tag. A binder cached for the row index restores
     * the saved content without reading the row again, while summary and form model are refreshed
     * on every call.
     */
    override fun createView(context: ViewState): View? {
        var view: View? = context.view
        val holder: Line5Holder
        if (view == null) {
            holder = Line5Holder()
            view = holder.createView(inflater, context.container)
            holder.image.setImageDrawable(emptyIcon)
            holder.options = menuActions
            // The image click copies this row's model into selectedRow before opening the context
            // menu, so the row actions work on the tapped row.
            holder.image.setOnClickListener( { _ ->
                selectedRow.copyFrom(holder.formModel)
                onRowContextRequested(selectedRow)
            } )
        } else holder = view.tag as Line5Holder
        val current_row: StringKeyMap<Any> = context.data
        val row_index: Int = context.itemId
        val binder: Line5Binder? = itemAdapter.getContentCache(row_index) as Line5Binder?
        if (binder == null) {
            bindRow(holder, current_row)
            val new_binder: Line5Binder = Line5Binder()
            new_binder.setGate(fastScroll)
            new_binder.saveState(holder)
            itemAdapter.setContentCacheAt(new_binder, row_index)
        } else binder.restoreState(holder)
        holder.summary = getItemDescription(current_row)
        holder.fillFormModel(context)
        return view
    }

    /**
     * The visibility mode is read back from persistence for the active store before the base setup
     * runs.
     */
    override fun setInitialState() {
        formParameters = getFormData<FormParameters>()
        privacyIndicator = ViewUtils.findImageView(this, R.id.PCT_PRIVACY_INDICATOR)
        pslApp.updatePrivacyIndicator(privacyIndicator)
        neededImage = getOverlayDrawable(R.drawable.needed_small)
        relatedImage = getOverlayDrawable(R.drawable.vct_history_gray_s2)
        unrelatedImage = getOverlayDrawable(R.drawable.vct_unrelated_grey_s2)
        initStatusBar()
        visibilityMode = createPanel("hdnVisibilityMode")
        visibilityMode.value = mObjConcreteClientValuesPersistence.getItemSelectionVisibility(pslApp.activeStore)
        refreshVisibilityAction()
        super.setInitialState()
    }

    /**
     * Adds the total price label to the status bar; updateTotalPriceView writes to it later.
     */
    private fun initStatusBar() {
        mLytTotalPrice = inflater.inflate(R.layout.lyt_price_status, horizontalStatusBar, false) as LinearLayout
        horizontalStatusBar.addView(mLytTotalPrice)
        mLblTotalPrice = ViewUtils.findLabel(horizontalStatusBar, R.id.LBL_PRICE_STATUS)
    }

    /**
     * Callback of the stock reset: reloads to show the new stocks, then syncs if logged in.
     */
    private fun finishResetStocks() {
        reloadList()
        pslApp.syncIfLogged()
    }

    private fun setShowAllAction() {
        visibilitySwitcher.setTitle(t("Show All"))
        visibilitySwitcher.setIconId(R.drawable.vct_visibility)
        visibilitySwitcher.setDescription(t("Show all the items"))
    }

    private fun setShowFrequentAction() {
        visibilitySwitcher.setTitle(t("Show Frequent Only"))
        visibilitySwitcher.setIconId(R.drawable.vct_history)
        visibilitySwitcher.setDescription(t("Include only previously used items"))
    }

    private fun bindRow(holder: Line5Holder, row: StringKeyMap<Any>) {
        var category_image: String?
        val item_image: String? = row.strNllGet("S_Image")
        if (item_image != null) holder.imageUrl = imageManager.getImageUrl(item_image) else {
            category_image = row.strNllGet("S_Category_Image")
            if (category_image != null) holder.imageUrl = categoryImageManager.getImageUrl(category_image) else holder.imageUrl = null
        }
        holder.image.setImageDrawable(emptyIcon)
        holder.headline.setText(row.strGet("Description"))
        val category_description: String = NullSafe.suppressNull(row.strNllGet("CategoryDescription"), t("Nothing"))
        holder.line2.setText(t("Category: ") + category_description)
        val unit_description: String? = row.strNllGet("UnitDescription")
        val unit: String
        if (unit_description == null) unit = " " + t("units") else unit = " " + unit_description
        val pack_size: Double = row.dblGetSuppressingNull("F_PackSize")
        val unit_price: Double? = row.dblObjGet("F_Price")
        val target_stock: Double = NullSafe.suppressNull(row.dblObjGet("TargetStock"), 0.0)
        val current_stock: Double = NullSafe.suppressNull(row.dblObjGet("CurrentStock"), 0.0)
        val quantity_to_buy: Double = NullSafe.suppressNull(row.dblObjGet("F_Quantity"), 0.0)
        if (target_stock == 0.0 && quantity_to_buy == 0.0) {
            holder.line3.setText("")
            holder.line3.setVisibility(View.GONE)
        } else {
            var line3: String = ""
            if (target_stock != 0.0) {
                line3 = t("Target: ") + NumberFormatter.format(target_stock, "###,###,##0.00##") + " | " + t("Current: ") + NumberFormatter.format(current_stock, "###,###,##0.00##") + " | "
            }
            line3 = line3 + t("Quantity To Buy: ") + NumberFormatter.format(quantity_to_buy, "###,###,##0.00##") + unit
            holder.line3.setText(line3)
            holder.line3.setVisibility(View.VISIBLE)
        }
        if (unit_price == null) {
            holder.line4.setText("")
            holder.line4.setVisibility(View.GONE)
        } else {
            var line4: String = row.strGetSuppressingNull("S_PriceDescription")
            var separator: String
            if (StringUtil.hasContent(line4)) separator = " | " else separator = ""
            if (pack_size != 0.0) {
                line4 = line4 + separator + t("Pack Size: ") + NumberFormatter.format(pack_size, "###,###,##0.00##") + unit
                separator = " | "
            }
            line4 = line4 + separator + t("Unit Price") + ": " + NumberFormatter.format(unit_price, "###,###,##0.00") + " $"
            holder.line4.setText(line4)
            holder.line4.setVisibility(View.VISIBLE)
        }
        val packages_to_buy: Double = row.dblGet("F_Units")
        // Hidden when nothing is to be bought or there is neither a pack size nor a price. With a
        // pack size the count is shown as whole packages, otherwise as a quantity in the unit.
        if (packages_to_buy == 0.0 || (pack_size == 0.0 && unit_price == null)) {
            holder.line5.setText("")
            holder.line5.setVisibility(View.GONE)
        } else {
            var line5: String = ""
            line5 += t("To Buy: ")
            if (pack_size == 0.0) line5 = line5 + NumberFormatter.format(packages_to_buy, "###,###,##0.00##") + " " + unit else line5 = line5 + NumberFormatter.format(packages_to_buy, "###,###,###") + " " + t("packages")
            if (unit_price != null) {
                val total_amount: Double = row.dblGet("F_Total_Amount")
                line5 += " | " + t("Total Amount") + mStrActiveStoreDiscount + ": " + NumberFormatter.format(total_amount, "###,###,##0.00") + " $"
            }
            holder.line5.setText(line5)
            holder.line5.setVisibility(View.VISIBLE)
        }
        val image: Drawable
        val row_key: String = rowKey(row)
        // A needed key wins over everything. A missing N_State means no relation and shows the
        // unrelated icon; otherwise B_Active chooses between the related and unrelated icons.
        if (neededKeys.containsKey(row_key)) image = neededImage else if (row.intObjGet("N_State") == null) image = unrelatedImage else {
            if (row.blnGet("B_Active")) image = relatedImage else image = unrelatedImage
        }
        holder.smallImage.setImageDrawable(image)
    }

    /**
     * The key joins user, device id and ID with underscores, for example "u1_d7_42", so rows with
     * equal ID from different users or devices stay distinct; a null part appears as the text
     * "null".
     */
    private fun rowKey(row: StringKeyMap<*>): String {
        val user: String? = row.strGet("S_User")
        val device_id: String? = row.strGet("S_Id_Device")
        val id: Int = row.intGet("ID")
        val key: String = user + "_" + device_id + "_" + id
        return key
    }

    /**
     * Deletes the stored picture of the removed item and subtracts its amount only if it was
     * needed.
     */
    override fun onItemRemoved(pCltRow: StringKeyMap<Any>) {
        val image: String? = pCltRow.strGet("S_Image")
        if (image != null) imageManager.deleteImageNamed(image)
        adjustTotal(pCltRow, -1)
    }

    /**
     * visibilitySwitcher is registered without a title; its text and icon come from
     * refreshVisibilityAction. The Synchronize action is built by hand with id 1 and registered
     * directly, and the service task is created last.
     */
    override fun configureMenu(pObjActionManager: ActionMenuManager) {
        var action: MenuAction
        val default_priority: MenuAction.Priority = MenuAction.Priority.MEDIUM
        action = pObjActionManager.addAction(t("Add Selected Items"), R.drawable.save)
        action.setDescription(t("Include the selected items in the shopping list"))
        action.setPriority(default_priority)
        action.setShortcut(KeyCode.KEY_S)
        action.setActionListener( {
            addSelectedItems()
        } )
        action = pObjActionManager.addAction(t("Cancel"), R.drawable.cancel)
        action.setDescription(t("Discard the selected items and return to the shopping list"))
        action.setPriority(default_priority)
        action.setActionListener( {
            finish()
        } )
        visibilitySwitcher = MenuAction()
        pObjActionManager.registerAction(visibilitySwitcher)
        visibilitySwitcher.setPriority(default_priority)
        visibilitySwitcher.setShortcut(KeyCode.KEY_V)
        visibilitySwitcher.setActionListener( {
            toggleVisibilityMode()
        } )
        action = pObjActionManager.addActionWithOrder(t("Expand All Sections"), R.drawable.vct_expand_all, R.id.ACT_EXPAND_ALL)
        action.setDescription(t("Unfold all the sections to show its items"))
        action.setPriority(default_priority)
        action.setActionListener( {
            refreshSearch()
        } )
        action = pObjActionManager.addActionWithOrder(t("Collapse All Sections"), R.drawable.vct_collapse_all, R.id.ACT_COLLAPSE_ALL)
        action.setDescription(t("Fold all the sections to hide its items"))
        action.setPriority(default_priority)
        action.setActionListener( {
            resetSearch()
        } )
        action = MenuAction()
        action.setId(1)
        action.setTitle(t("Synchronize"))
        action.setIconId(R.drawable.vct_sync)
        action.setDescription(t("Perform a two way synchronization between your device and cloud server"))
        action.setPriority(default_priority)
        action.setShortcut(KeyCode.KEY_Y)
        action.setActionListener( {
            clearSelectedKey()
        } )
        pObjActionManager.registerAction(action)
        action = pObjActionManager.addAction(t("Select Order"), R.drawable.sort)
        action.setDescription(t("Select a criteria to sort the Items"))
        action.setPriority(default_priority)
        action.setShortcut(KeyCode.KEY_O)
        action.setActionListener( {
            showOrderDialog()
        } )
        action = pObjActionManager.addAction(t("Search"), R.drawable.vct_search)
        action.setDescription(t("Show / hide the Search Section"))
        action.setPriority(default_priority)
        action.setShortcut(KeyCode.KEY_F)
        action.setActionListener( {
            toggleSearch()
        } )
        action = pObjActionManager.addAction(t("Reset Current Stocks"), R.drawable.vct_reset)
        action.setDescription(t("Set to zero the current stocks for all the items showed in the list"))
        action.setPriority(default_priority)
        action.setShortcut(KeyCode.KEY_E)
        action.setActionListener( {
            confirmResetStocks()
        } )
        BaseFormActivity.itfApp.createServiceTask(pObjActionManager, this)
    }

    override fun onPause() {
        super.onPause()
        pslApp.refreshListIfStale(this)
    }

    /**
     * Only acts when the detail form reports changed data and the row is not already needed; it
     * never unmarks a row.
     */
    private fun markNeededIfSaved(pObjOnEndSaveEvent: FrmItemDetail.ItemDetailsOptions) {
        if (!pObjOnEndSaveEvent.dataChanged) return
        val row: StringKeyMap<Any> = selectedRow.values
        val row_key: String = rowKey(row)
        if (neededKeys.containsKey(row_key)) return
        neededKeys.add(row_key, row_key)
        row["B_Needed"] = true
        itemAdapter.clearContentCache(selectedRow.key.toInt())
        adjustTotal(row, 1)
    }

    private fun showRow() {
        editItem(selectedRow.values)
    }

    /**
     * Starts from zero and sums F_Total_Amount over the rows in neededKeys, setting B_Needed on
     * them. It does not clear B_Needed on other rows or refresh the price label.
     */
    private fun recalculateTotal() {
        totalPrice = 0.0
        for (row in itemAdapter.dataItems.values) {
            val key: String = rowKey(row)
            if (neededKeys.containsKey(key)) {
                row["B_Needed"] = true
                val amount: Double = row.dblGet("F_Total_Amount")
                totalPrice = totalPrice + amount
            }
        }
    }

    /**
     * A missing B_Active means the row has no store relation yet. If so, the server is asked to
     * add an inactive one and deactivateRow continues with the callback; a true or false value
     * runs the callback at once.
     */
    private fun ensureActiveRelation(callback: Task) {
        val row: StringKeyMap<Any> = selectedRow.values
        val is_active: Boolean? = row.blnObjGet("B_Active")
        if (is_active != null) {
            callback.run()
            return
        }
        BaseFormActivity.session!!.setCallback { deactivateRow(callback) }
        BaseFormActivity.session!!.addPendingInput("cltCurrentRow", row)
        BaseFormActivity.session!!.execute(serviceName, "addInactiveRelation", this, t("Updating relation information..."))
    }

    /**
     * The answer is forwarded to resetCurrentStocks, which ignores NO.
     */
    private fun confirmResetStocks() {
        val message: String = t("Confirm to reset current stocks for all the items showed in the list?")
        Dialogs.showQuestion(this, { answer -> resetCurrentStocks(answer) }, message, Dialogs.ButtonSet.YES_NO, t("Reset Current Stocks"))
    }

    /**
     * Records locally the inactive relation the server just created and redraws the row before
     * continuing.
     */
    private fun deactivateRow(callback: Task) {
        selectedRow.values.set("B_Active", false)
        itemAdapter.clearContentCache(selectedRow.key.toInt())
        callback.run()
    }

    /**
     * List data transfer is switched on only while the execute call is issued and switched off
     * right after.
     */
    private fun resetCurrentStocks(answer: Dialogs.Answer) {
        if (answer == Dialogs.Answer.NO) return
        BaseFormActivity.session!!.setCallback { finishResetStocks() }
        listView.setDataTransferEnabled(true)
        BaseFormActivity.session!!.execute("functions.ClsItemFunction", "resetCurrentStocks", this, t("Resetting current stocks..."))
        listView.setDataTransferEnabled(false)
    }

    private fun addSelectedItems() {
        BaseFormActivity.session!!.setCallback { finishAndNotify() }
        listView.setDataTransferEnabled(true)
        BaseFormActivity.session!!.execute(serviceName, "addSelectedItems", this, t("Setting the selected items as 'Needed'..."))
        listView.setDataTransferEnabled(false)
    }

    /**
     * The caller's callback runs before the form closes.
     */
    private fun finishAndNotify() {
        formParameters.callback.run()
        finish()
    }

    /**
     * The launching form must set callback, since finishAndNotify reads it and the lateinit access
     * throws otherwise.
     */
    open class FormParameters : ItemSearchBaseForm.ItemFormSettings() {
        lateinit var callback: Task
    }

    /**
     * A missing B_Active counts as inactive.
     */
    private fun isRowActive(state: ListForm.ContextMenuState): Boolean {
        val is_active: Boolean = state.state.values.blnGetSuppressingNull("B_Active")
        if (!is_active) return false
        return true
    }

    /**
     * Editing and stock editing first make sure a relation exists; editing the quantity goes
     * straight to the dialog.
     */
    private fun editRow() {
        ensureActiveRelation(Task { showRow() })
    }

    private fun editStock() {
        ensureActiveRelation(Task { openDetail() })
    }

    private fun openDetail() {
        val current_row: StringKeyMap<Any> = selectedRow.values
        editCurrentStock(current_row, ResultHolder<FrmItemDetail.ItemDetailsOptions> { evt -> markNeededIfSaved(evt) })
    }

    private fun editQuantity() {
        val current_row: StringKeyMap<Any> = selectedRow.values
        editQuantityToBuy(current_row, ResultHolder<FrmItemDetail.ItemDetailsOptions> { evt -> markNeededIfSaved(evt) })
    }
}
