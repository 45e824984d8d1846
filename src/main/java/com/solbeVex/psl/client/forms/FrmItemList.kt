/*
 * Shows the items of the active store as a list, built on ItemSearchBaseForm. Each row shows its
 * description, category, stock and quantity, price and a needed or unneeded icon, and opening a
 * row toggles its 'Needed' state on the server. Server calls follow one pattern: set a callback on
 * session, then run a method of serviceName; the callback patches local rows, clears adapter view
 * caches, moves totalPrice through adjustTotal and stamps lastSyncTime. execute() compares
 * pslApp.activeStore with the store seen last, and on a change it retitles the form, reloads the
 * list and rebuilds the image managers. It runs from loadListData and onReturn. Row views are
 * bound once into a Line5Binder cache that later createView calls restore, so any change to a
 * row's data must clear that row's cache entry.
 */
package com.solbeVex.psl.client.forms

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import app.callback.Task
import app.collection.StringKeyMap
import app.core.i18n.Translator.t
import app.report.util.NumberFormatter
import app.core.text.StringUtil
import app.util.lang.NullSafe
import shared.data.model.identity.ItemIdentity
import com.solbeVex.psl.R
import com.solbeVex.psl.client.Identifiable
import com.solbeVex.psl.client.image.ImageManager as ImageFieldManager
import com.solbeVex.psl.client.categories.NormalCategory
import com.solbeVex.psl.client.categories.SmallCategory
import com.solbeVex.psl.client.timer.DelayedSyncTimer
import org.torsaNix.KeyShortcuts
import org.torsaNix.ViewUtils
import org.torsaNix.actionmenu.ActionMenuManager
import org.torsaNix.actionmenu.MenuAction
import org.torsaNix.actionmenu.MenuAction.Priority
import org.torsaNix.adapter.RowBinder
import org.torsaNix.adapter.ViewState
import org.torsaNix.forms.ListForm
import org.torsaNix.forms.StateSnapshot
import org.torsaNix.guiComponents.binding.Line5Binder
import org.torsaNix.guiComponents.holder.Line5Holder as ClsFiveLinesHolder
import org.torsaNix.dialogs.Dialogs
import org.torsaNix.dialogs.Dialogs.Answer
import org.torsaNix.dialogs.Dialogs.ButtonSet
import java.util.Date

class FrmItemList : ItemSearchBaseForm(), ListFormCallbacks, Identifiable {
    /**
     * Store seen by the last execute(). It stays null until execute first runs, and that null is
     * what makes execute create the image managers.
     */
    private var activeStore: ItemIdentity? = null
    /**
     * Set after opening store relations so that onReturn reloads the list exactly once. While it
     * is true, execute() skips its own reload.
     */
    private var reloadPending = false
    /**
     * Small icon for rows whose N_State is 1. mImgUnneeded below covers every other state,
     * including 2.
     */
    private lateinit var mImgNeeded: Drawable
    private lateinit var mImgUnneeded: Drawable
    /**
     * Item and category image managers. execute() first creates them and rebuilds them when public
     * mode changes, and bindRowViews reads them, so execute must run before any row is bound.
     */
    private lateinit var mObjImageManager: ImageFieldManager
    private lateinit var mObjCategoryImageManager: ImageFieldManager
    /**
     * id is an alias for lastSyncTime, so setting id to null clears the sync stamp.
     */
    override var id: Long?
        get() = lastSyncTime
        set(value) {
            lastSyncTime = value
        }

    /**
     * Epoch milliseconds of the last local change applied after a server call; it is null until
     * the first one.
     */
    private var lastSyncTime: Long? = null
    private lateinit var mPctPrivacyIndicator: ImageView
    /**
     * Calls pslApp.refreshIfStale 5000 ms after it starts. It is created in loadListData and
     * exposed through filter.
     */
    private lateinit var mObjStateChangedDelayedSyncTimer: DelayedSyncTimer
    /**
     * Becomes true only at the end of loadListData. onReturn does nothing before then, so it never
     * touches the lateinit timer too early.
     */
    private var listReady = false
    /**
     * Title captured in loadListData, before execute() appends " - " and the active store
     * description.
     */
    private var baseTitle = ""

    /**
     * serviceName is the service named in every session.execute call of this form, and
     * pendingOrder makes Description the starting sort key.
     */
    init {
        emptyIconRes = R.drawable.item
        serviceName = "functions.ClsItemFunction"
        detailFormClass = FrmItemDetail::class.java
        pendingOrder = "Description"
        allowAdd = true
        showFastScroll = true
        titleRowLayoutId = R.layout.lyt_privacy_indicator
    }

    private fun openStoreRelations() {
        // checkAndMarkShown blocks a second open. On the private-store branch the flag is reset by
        // hand, because no form opens there to consume it.
        if (itfApp.checkAndMarkShown()) return
        if (pslApp.isPrivateStore) {
            val msg = t("Item assignments for Predefined Stores cannot be edited. "
                    + "Predefined Stores always must be related with all Items")
            Dialogs.showWarning(msg, this)
            itfApp.resetShownFlag()
            return
        }
        // Parameters travel through setPendingData and must be set before openActivity, so the
        // target form can read them when it starts.
        val pp = FrmRelationsList.FormParameters()
        pp.isIndependent_active_store = false
        itfApp.setPendingData(pp)
        openActivity(FrmRelationsList::class.java)
        // Marks the list for one reload when this form is returned to, because relations may have
        // added or removed items.
        reloadPending = true
    }

    private fun openRelatedStores(row: StringKeyMap<Any>) {
        if (itfApp.checkAndMarkShown()) return
        val p = FrmRelatedStoresList.RelatedStoresState()
        p.parentList = this
        val iid = ItemIdentity()
        // Builds the item identity from the row's S_User, S_Id_Device and ID keys, the same three
        // keys toggleNeededState sends to the server.
        iid.setFromCollection(row, "S_User", "S_Id_Device", "ID")
        p.selectedItemId = iid
        p.selectedItemDescription = row.strGet("Description")
        p.itemKey = row.strGet("S_Image")
        itfApp.setPendingData(p)
        openActivity(FrmRelatedStoresList::class.java)
    }

    private fun openPickedUpList() {
        // This form is finished first, so the picked-up list replaces it instead of stacking on
        // top of it.
        finishForm()
        openActivity(FrmPickedUpList::class.java)
    }

    private fun confirmResetStocks() {
        val promptMessage = t("Confirm to reset current stocks for all the items showed in the list?")
        // The chosen answer goes to resetCurrentStocks, which returns at once on NO.
        Dialogs.showQuestion(this,
                { resetCurrentStocks(it) },
                promptMessage, ButtonSet.YES_NO, t("Reset Current Stocks"))
    }

    private fun openShoppingList() {
        finishForm()
        openActivity(FrmShoppingList::class.java)
    }

    private fun addPriceStatusBar() {
        // The inflated bar is kept in mLytTotalPrice, and its label is looked up so that
        // updateTotalPriceView can write to it.
        val v = inflater.inflate(R.layout.lyt_price_status, horizontalStatusBar, false) as LinearLayout
        mLytTotalPrice = v
        horizontalStatusBar.addView(mLytTotalPrice)
        mLblTotalPrice = ViewUtils.lblFindLabel(horizontalStatusBar, R.id.LBL_PRICE_STATUS)
    }

    /**
     * The callback must be set before execute so that refreshAfterReset runs when the call ends.
     * Data transfer on the list view is enabled only for the length of the call.
     */
    private fun resetCurrentStocks(answer: Answer) {
        if (answer === Answer.NO) return
        session.setCallback { refreshAfterReset() }
        listView.setDataTransferEnabled(true)
        session.execute(serviceName, "resetCurrentStocks", this, t("Resetting current stocks..."))
        listView.setDataTransferEnabled(false)
    }

    /**
     * Does a full reload, because every row's stock changed on the server. applyUnneededToAll
     * instead patches rows in place.
     */
    private fun refreshAfterReset() {
        reloadList()
        lastSyncTime = Date().time
    }

    private fun confirmSetAllUnneeded() {
        val promptMessage = t("Confirm to set as 'Unneeded' all the items showed in the list?")
        Dialogs.showQuestion(this,
                { setAllAsUnneeded(it) },
                promptMessage, ButtonSet.YES_NO, t("Set all as 'Unneeded'"))
    }

    private fun setAllAsUnneeded(answer: Answer) {
        if (answer === Answer.NO) return
        session.setCallback { applyUnneededToAll() }
        listView.setDataTransferEnabled(true)
        session.execute(serviceName, "setAllAsUnneeded", this, t("Setting all items as 'Unneeded'..."))
        listView.setDataTransferEnabled(false)
    }

    /**
     * Mirrors the server change locally. Each row with N_State 1 is set to 0 and its amount is
     * subtracted, and other states are left alone. For example, rows in states 1, 0, 1 with
     * amounts 5, 3, 2 lower the total by 7. The count check keeps the do-while from reading index
     * 0 of an empty list.
     */
    private fun applyUnneededToAll() {
        val rows = itemAdapter.getAllRows()
        val count = rows.size()
        if (count > 0) {
            var i = 0
            do {
                val row = rows.get(i++)
                if (row.intGet("N_State") == 1) {
                    row["N_State"] = 0
                    adjustTotal(row, 0)
                }
            } while (i < count)
        }
        // Every row may have changed, so all cached row views are dropped and rebound from the
        // data.
        itemAdapter.resetContentCaches()
        lastSyncTime = Date().time
    }

    private fun clearSyncTimeAndSync() {
        // Clears lastSyncTime through the id alias before asking pslApp for a two-way sync.
        id = null
        pslApp.synchronize()
    }

    /**
     * Fills the five lines from a row's data. A line is hidden with GONE when it has nothing to
     * show. The image URL comes from S_Image through the item manager, or else from
     * S_Category_Image through the category manager, or is null.
     */
    private fun bindRowViews(holder: ClsFiveLinesHolder, row: StringKeyMap<Any>) {
        val itemKey = row.strNllGet("S_Image")
        var url: String? = null
        if (itemKey != null) url = mObjImageManager.getImageUrl(itemKey) else url = row.strNllGet("S_Category_Image")?.let {
            mObjCategoryImageManager.getImageUrl(it)
        }
        holder.imageUrl = url
        holder.image.setImageDrawable(emptyIcon)
        holder.headline.text = row.strGet("Description")
        val excutedCategory = NullSafe.vrnSuppressNull(row.strNllGet("CategoryDescription"), t("Nothing"))
        holder.line2.text = t("Category: ") + excutedCategory
        val unitDescription = row.strNllGet("UnitDescription")
        // The unit text starts with a space, for example " kg", or " units" when UnitDescription
        // is null.
        val itemAmountText = if (unitDescription == null) " " + t("units") else " $unitDescription"
        val packSize = row.dblGetSuppressingNull("F_PackSize")
        val price = row.dblObjGet("F_Price")
        val targetStock = NullSafe.vrnSuppressNull(row.dblObjGet("TargetStock"), 0.0)
        val currentStock = NullSafe.vrnSuppressNull(row.dblObjGet("CurrentStock"), 0.0)
        val quantity = NullSafe.vrnSuppressNull(row.dblObjGet("F_Quantity"), 0.0)
        if (targetStock == 0.0 && quantity == 0.0) {
            holder.line3.text = ""
            holder.line3.visibility = View.GONE
        } else {
            var quantityHeadline = ""
            if (targetStock != 0.0) quantityHeadline = (t("Target: ")
                    + NumberFormatter.format(targetStock, "###,###,##0.00##") + " | " + t("Current: ")
                    + NumberFormatter.format(currentStock, "###,###,##0.00##") + " | ")
            quantityHeadline += t("Quantity to Buy: ") + NumberFormatter.format(quantity, "###,###,##0.00##") + itemAmountText
            holder.line3.text = quantityHeadline
            holder.line3.visibility = View.VISIBLE
        }
        if (price == null) {
            holder.line4.text = ""
            holder.line4.visibility = View.GONE
        } else {
            val priceDescription = row.strGetSuppressingNull("S_PriceDescription")
            var separator = ""
            if (StringUtil.isNotEmpty(priceDescription)) separator = " | "
            var priceHeadline = priceDescription
            if (packSize != 0.0) {
                priceHeadline += (separator + t("Pack Size: ")
                        + NumberFormatter.format(packSize, "###,###,##0.00##") + itemAmountText)
                separator = " | "
            }
            priceHeadline += (separator + t("Unit Price") + ": "
                    + NumberFormatter.format(price, "###,###,##0.00") + " $")
            holder.line4.text = priceHeadline
            holder.line4.visibility = View.VISIBLE
        }
        val units = row.dblGet("F_Units")
        // && binds tighter than ||, so the line hides when units is 0, or when there is neither a
        // pack size nor a price.
        if (units == 0.0 || packSize == 0.0 && price == null) {
            holder.line5.text = ""
            holder.line5.visibility = View.GONE
        } else {
            var unitsHeadline = t("To Buy: ")
            // Without a pack size, units are a decimal amount in item units. With one, they are a
            // whole count of packages; for example, 3 gives "To Buy: 3 packages".
            unitsHeadline = if (packSize == 0.0) unitsHeadline + NumberFormatter.format(units, "###,###,##0.00##") + " " + itemAmountText else unitsHeadline + NumberFormatter.format(units, "###,###,###") + " " + t("packages")
            if (price != null) {
                val separator = " | "
                // The total amount comes from the row's F_Total_Amount and is not computed here.
                // The label carries mStrActiveStoreDiscount right after "Total Amount".
                val totalAmount = row.dblGet("F_Total_Amount")
                unitsHeadline += (separator + t("Total Amount") + mStrActiveStoreDiscount + ": "
                        + NumberFormatter.format(totalAmount, "###,###,##0.00") + " $")
            }
            holder.line5.text = unitsHeadline
            holder.line5.visibility = View.VISIBLE
        }
        val image = if (row.intGet("N_State") == 1) mImgNeeded else mImgUnneeded
        holder.smallImage.setImageDrawable(image)
    }

    /**
     * States 0 and 2 become 1, and any other value, including 1 or null, becomes 0. The local row
     * changes only in the callback, after the server call.
     */
    private fun toggleNeededState(row: StringKeyMap<Any>) {
        val currentState = row.intObjGet("N_State")
        val newState = if (currentState == 0 || currentState == 2) 1 else 0
        val msg = if (newState == 1) t("Setting Item to 'Needed'...") else t("Setting Item to 'Unneeded'...")
        session.setCallback { applyItemState(row, newState) }
        session.addPendingInput("strUser", row.strGet("S_User"))
        session.addPendingInput("strDeviceId", row.strGet("S_Id_Device"))
        session.addPendingInput("intItemId", row.intObjGet("ID"))
        session.addPendingInput("intState", newState)
        session.execute(serviceName, "setItemState", this, msg)
    }

    /**
     * The cache entry cleared is the one at selectedRow's key, so this relies on the selection
     * still pointing at the toggled row. The total rises by the row's amount for state 1 and falls
     * for state 0.
     */
    private fun applyItemState(row: StringKeyMap<Any>, newState: Int) {
        row["N_State"] = newState
        itemAdapter.clearContentCache(selectedRow.key.toInt())
        adjustTotal(row, newState)
        lastSyncTime = Date().time
    }

    private fun deselectItem(row: StringKeyMap<Any>, index: Int) {
        // The row is not removed for a private store, and no server call is made.
        if (pslApp.isPrivateStore) {
            Dialogs.showWarning(t("Items cannot be unrelated from Predefined Stores. "
                    + "Predefined Stores always must be related with all the Items"), this)
            return
        }
        // The whole row goes to the server as cltCurrentRow. The index is captured now and used by
        // the callback to remove that adapter position.
        session.setCallback { removeItemSelection(row, index) }
        val p = StringKeyMap<Any>()
        p.add("cltCurrentRow", row)
        session.executeWithInputs(serviceName, "unselectItem", this, t("Deselecting Item..."), p)
    }

    private fun removeItemSelection(row: StringKeyMap<Any>, index: Int) {
        // Removes the row, subtracts its amount only if it was 'Needed', then syncs when logged
        // in.
        itemAdapter.removeItem(index)
        adjustTotal(row, -1)
        pslApp.syncIfLogged()
    }

    // newState -1 means the row is being removed: its amount only counted while it was 'Needed'
    private fun adjustTotal(row: StringKeyMap<Any>, newState: Int) {
        // For example, with an amount of 4.5: -1 on a row in state 1 subtracts 4.5 and on a row in
        // state 0 changes nothing, 1 adds 4.5, and any other value subtracts 4.5.
        val itemTotal = row.dblGet("F_Total_Amount")
        when (newState) {
            -1 -> if (row.intGet("N_State") == 1) totalPrice = totalPrice - itemTotal
            1 -> totalPrice = totalPrice + itemTotal
            else -> totalPrice = totalPrice - itemTotal
        }
        updateTotalPriceView()
    }

    /**
     * Called when the base list removes a row. It deletes the image stored under S_Image, then
     * takes the row out of the total the same way a deselect does.
     */
    override fun onItemRemoved(row: StringKeyMap<Any>) {
        row.strGet("S_Image")?.let {
            mObjImageManager.deleteImageNamed(it)
        }
        adjustTotal(row, -1)
    }

    /**
     * Builds the form menu in display order. Synchronize is built as a MenuAction with id 1 and
     * registered directly, while the others go through addAction. Expand and Collapse carry order
     * ids and call refreshSearch and resetSearch.
     */
    override fun configureMenu(actionManager: ActionMenuManager) {
        actionManager.addAction(t("New"), R.drawable.vct_add).apply {
            setDescription(t("Add a new item"))
            priority = Priority.MEDIUM
            setShortcut(KeyShortcuts.KeyCode.KEY_N)
            setActionListener { addItem() }
        }
        actionManager.addAction(t("Search"), R.drawable.vct_search).apply {
            setDescription(t("Show / hide the Search Section"))
            priority = Priority.MEDIUM
            setShortcut(KeyShortcuts.KeyCode.KEY_F)
            setActionListener { toggleSearch() }
        }
        // Registered with id 1 rather than through addAction.
        MenuAction().apply {
            id = 1
            title = t("Synchronize")
            iconId = R.drawable.vct_sync
            setDescription(t("Perform a two way synchronization between your device and cloud server"))
            priority = Priority.MEDIUM
            setShortcut(KeyShortcuts.KeyCode.KEY_Y)
            setActionListener { clearSyncTimeAndSync() }
        }.also { actionManager.registerAction(it) }

        actionManager.addAction(t("Go to Shopping List"), R.drawable.shopping_list).apply {
            setDescription(t("Close this list and open the Shopping List"))
            priority = Priority.MEDIUM
            setShortcut(KeyShortcuts.KeyCode.KEY_S)
            setActionListener { openShoppingList() }
        }
        actionManager.addAction(t("Go to Picked Up List"), R.drawable.picked_up).apply {
            setDescription(t("Close this list and open the Picked Up List"))
            priority = Priority.MEDIUM
            setShortcut(KeyShortcuts.KeyCode.KEY_P)
            setActionListener { openPickedUpList() }
        }
        actionManager.addAction(t("Global Search"), R.drawable.global_search).apply {
            setDescription(t("Search the entire database to find an item to insert in the current list. "
                    + "If the item does not exist, you can create a new one on the fly."))
            priority = Priority.MEDIUM
            setShortcut(KeyShortcuts.KeyCode.KEY_G)
            setActionListener { openGlobalSearch() }
        }
        actionManager.addActionWithOrder(t("Expand All Sections"), R.drawable.vct_expand_all, R.id.ACT_EXPAND_ALL).apply {
            setDescription(t("Unfold all the sections to show its items"))
            priority = Priority.MEDIUM
            setActionListener { refreshSearch() }
        }
        actionManager.addActionWithOrder(t("Collapse All Sections"), R.drawable.vct_collapse_all, R.id.ACT_COLLAPSE_ALL).apply {
            setDescription(t("Fold all the sections to hide its items"))
            priority = Priority.MEDIUM
            setActionListener { resetSearch() }
        }
        actionManager.addAction(t("Select Order"), R.drawable.sort).apply {
            setDescription(t("Select a criteria to sort the Items"))
            priority = Priority.MEDIUM
            setShortcut(KeyShortcuts.KeyCode.KEY_O)
            setActionListener { showOrderDialog() }
        }
        actionManager.addAction(t("Reset Current Stocks"), R.drawable.vct_reset).apply {
            setDescription(t("Set to zero the current stocks for all the items showed in the list"))
            priority = Priority.MEDIUM
            setShortcut(KeyShortcuts.KeyCode.KEY_E)
            setActionListener { confirmResetStocks() }
        }
        actionManager.addAction(t("Set All As Unneeded"), R.drawable.vct_unneeded).apply {
            setDescription(t("Set the state to 'Unneeded' for all the items showed in the list"))
            priority = Priority.MEDIUM
            setShortcut(KeyShortcuts.KeyCode.KEY_U)
            setActionListener { confirmSetAllUnneeded() }
        }
        actionManager.addAction(t("Store Relations"), R.drawable.relations).apply {
            setDescription(t("Select or deselect Items to be available in the Item List for the Active Store"))
            priority = Priority.MEDIUM
            setShortcut(KeyShortcuts.KeyCode.KEY_T)
            setActionListener { openStoreRelations() }
        }
        actionManager.addAction(t("Change Store"), R.drawable.store).apply {
            setDescription(t("Change the active store"))
            priority = Priority.MEDIUM
            setShortcut(KeyShortcuts.KeyCode.KEY_C)
            setActionListener { pslApp.showStores(this@FrmItemList) }
        }
        // The service task entry is added after all of this form's own actions.
        itfApp.createServiceTask(actionManager, this)
    }

    override fun getIconDrawable(): Drawable {
        return getOverlayDrawable(R.drawable.bottles)
    }

    /**
     * The title is read after super.loadListData, so execute() appends the store name to it. A new
     * timer is built on every call but started only when logged in, and listReady is set last.
     */
    override fun loadListData() {
        super.loadListData()
        baseTitle = title.toString()
        execute()
        mObjStateChangedDelayedSyncTimer = DelayedSyncTimer(Task { pslApp.refreshIfStale(this@FrmItemList) }, 5000)
        if (pslApp.isLoggedIn()) mObjStateChangedDelayedSyncTimer.start()
        listReady = true
    }

    /**
     * Only valid after loadListData has created the timer.
     */
    override val filter: DelayedSyncTimer
        get() = mObjStateChangedDelayedSyncTimer

    /**
     * Matches when the normalized query is a substring of the normalized description. An empty
     * query matches every row, because contains("") is true.
     */
    override fun matches(row: StringKeyMap<Any>, query: String): Boolean {
        val description = StringUtil.strNormalize(row.strGet("Description"))
        val s = StringUtil.strNormalize(query)
        return description.contains(s)
    }

    /**
     * Ignored until the list is loaded. execute() runs before reloadPending is cleared, so when a
     * reload is pending execute skips its own and the list reloads once here.
     */
    override fun onReturn() {
        if (!listReady) return
        super.onReturn()
        pslApp.syncIfLogged()
        if (pslApp.isLoggedIn()) {
            mObjStateChangedDelayedSyncTimer.start()
        }
        execute()
        if (reloadPending) {
            reloadList()
            reloadPending = false
        }
    }

    /**
     * Appends these actions after the base row actions. Each one reads selectedRow when clicked,
     * not when it was built. The last one, the toggle, is also what openItem runs.
     */
    override fun addRowActions(rowActions: ArrayList<MenuAction>) {
        super.addRowActions(rowActions)
        var action = MenuAction.create(t("Edit Current Stock"), R.drawable.level)
        action.setDescription(t("Enter a new current stock for the Item"))
        action.priority = Priority.MEDIUM
        action.setShortcut(KeyShortcuts.KeyCode.KEY_C)
        action.setActionListener { editCurrentStock(selectedRow.values) }
        rowActions.add(action)
        action = MenuAction.create(t("Edit Quantity to Buy"), R.drawable.number)
        action.setDescription(t("Edit directly the amount needed to buy of this product"))
        action.priority = Priority.MEDIUM
        action.setShortcut(KeyShortcuts.KeyCode.KEY_Q)
        action.setActionListener { editQuantityToBuy(selectedRow.values) }
        rowActions.add(action)
        action = MenuAction.create(t("Prices"), R.drawable.price)
        action.setDescription(t("Add new prices. Show all the prices registered for this item"))
        action.priority = Priority.MEDIUM
        action.setShortcut(KeyShortcuts.KeyCode.KEY_P)
        action.setActionListener { launch(selectedRow.values, this) }
        rowActions.add(action)
        action = MenuAction.create(t("Deselect"), R.drawable.unselected)
        action.setDescription(t("Detach the item from the active store, in order to hide it in the current list"))
        action.priority = Priority.MEDIUM
        action.setShortcut(KeyShortcuts.KeyCode.KEY_U)
        action.setActionListener { deselectItem(selectedRow.values, selectedRow.index) }
        rowActions.add(action)
        action = MenuAction.create(t("Manage Related Stores"), R.drawable.relations)
        action.setDescription(t("Connect or disconnect stores with this item"))
        action.priority = Priority.MEDIUM
        action.setShortcut(KeyShortcuts.KeyCode.KEY_S)
        action.setActionListener { openRelatedStores(selectedRow.values) }
        rowActions.add(action)
        action = MenuAction.create(t("Switch 'Needed' State") + t(" (Default Action)"), R.drawable.needed)
        action.setDescription(t("Alternate between 'Needed' and 'Unneeded' states"))
        action.priority = Priority.MEDIUM
        action.setActionListener { toggleNeededState(selectedRow.values) }
        rowActions.add(action)
    }

    /**
     * Adds a small section header for the Description order and a normal one for the
     * CategoryDescription order.
     */
    override fun onOrderSchemesLoaded(sectionGenerators: StringKeyMap<RowBinder>) {
        sectionGenerators.add("Description", SmallCategory())
        sectionGenerators.add("CategoryDescription", NormalCategory())
    }

    /**
     * Opening a row toggles its 'Needed' state instead of showing a detail form.
     */
    override fun openItem(event: StateSnapshot) {
        toggleNeededState(event.values)
    }

    // Refreshes title, list and image managers when the active store has changed
    override fun execute() {
        // Returns early only when a known store is unchanged. On the first run, activeStore is
        // null, so the managers are created and no reload happens here. On a later store change,
        // the list reloads unless reloadPending is set, and the managers are rebuilt only if
        // public mode differs from the item manager's storage mode.
        val newStore = pslApp.activeStore
        var reloadEnv = activeStore != null && activeStore == newStore
        if (reloadEnv) return
        title = baseTitle + " - " + pslApp.activeStoreDescription
        pslApp.updatePrivacyIndicator(mPctPrivacyIndicator)
        reloadEnv = false
        if (activeStore == null) {
            reloadEnv = true
        } else {
            if (!reloadPending) reloadList()
            if (mObjImageManager.isPublicStorage != pslApp.isPublicMode()) reloadEnv = true
        }
        if (reloadEnv) {
            mObjImageManager = ImageFieldManager(this, "item", pslApp.isPublicMode())
            mObjCategoryImageManager = ImageFieldManager(this, "category", pslApp.isPublicMode())
        }
        activeStore = newStore
    }

    /**
     * Reuses the holder kept in the view's tag when a view is recycled. A new holder gets the
     * empty icon, the row menu, and an image click that copies the holder's form model into
     * selectedRow before the context menu opens.
     */
    override fun createView(row: ViewState): View {
        var reuse = row.view
        val holder: ClsFiveLinesHolder
        if (reuse == null) {
            holder = ClsFiveLinesHolder()
            reuse = holder.ctrGetView(inflater, row.container)
            holder.image.setImageDrawable(emptyIcon)
            holder.options = menuActions
            holder.image.setOnClickListener {
                selectedRow.copyFrom(holder.formModel)
                onRowContextRequested(selectedRow)
            }
        } else {
            holder = reuse.tag as ClsFiveLinesHolder
        }
        val snapshot = row.data
        val id = row.itemId
        // The first bind for an item id runs bindRowViews and saves the result as a Line5Binder.
        // Later binds restore that cache, so a change to row data shows only after its cache is
        // cleared.
        val cache = itemAdapter.getContentCache(id) as Line5Binder?
        if (cache == null) {
            bindRowViews(holder, snapshot)
            val newCache = Line5Binder()
            newCache.setGate(fastScroll)
            newCache.saveState(holder)
            itemAdapter.setContentCacheAt(newCache, id)
        } else {
            cache.restoreState(holder)
        }
        // The summary and form model are refreshed on every bind, cached or not, so image clicks
        // always see the current row.
        holder.summary = getItemDescription(snapshot)
        holder.fillFormModel(row)
        return reuse
    }

    override fun onPause() {
        super.onPause()
        // Asks pslApp to refresh this list if it is stale whenever the form pauses.
        pslApp.refreshListIfStale(this)
    }

    /**
     * The privacy indicator, both state icons and the price bar are made ready before
     * super.setInitialState runs.
     */
    override fun setInitialState() {
        mPctPrivacyIndicator = ViewUtils.pctFindImageView(this, R.id.PCT_PRIVACY_INDICATOR)
        pslApp.updatePrivacyIndicator(mPctPrivacyIndicator)
        mImgNeeded = getOverlayDrawable(R.drawable.needed_small)
        mImgUnneeded = getOverlayDrawable(R.drawable.unneeded_small)
        addPriceStatusBar()
        super.setInitialState()
    }

    companion object {
        /**
         * Opens the price list for a row on behalf of any list form. The same shown guard applies,
         * and the row's S_Image value is passed as titleText.
         */
        fun launch(currentRow: StringKeyMap<Any>, callerList: ListForm) {
            if (itfApp.checkAndMarkShown()) return
            val p = FrmPriceList.FormParameters()
            p.active = true
            p.userItems = currentRow.strGet("S_User")
            p.deviceItems = currentRow.strGet("S_Id_Device")
            p.itemId = currentRow.intGet("ID")
            p.itemDescription = currentRow.strGet("Description")
            p.detailForm = callerList
            p.titleText = currentRow.strNllGet("S_Image")
            itfApp.setPendingData(p)
            callerList.openActivity(FrmPriceList::class.java)
        }
    }
}
