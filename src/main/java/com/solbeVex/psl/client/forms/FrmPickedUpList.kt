/*
 * Shows the picked-up items of the active store in a sectioned list, with a running total price,
 * and lets the user restore an item to Needed, mark one or all as Unneeded, check prices or switch
 * to another list. loadListData loads rows, calls execute to set the title, privacy indicator and
 * image managers for the current store, then creates the delayed sync timer and sets the flag that
 * lets onReturn work. Each row action queues inputs on the shared BaseFormActivity.session,
 * registers a callback and runs a server function; the callback then edits the adapter and stamps
 * mLastSyncTime, which is exposed as id. createView draws rows through Line4Holder and caches each
 * row's bound state in itemAdapter by item id.
 */
package com.solbeVex.psl.client.forms

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import shared.data.model.identity.ItemIdentity
import com.solbeVex.psl.R
import com.solbeVex.psl.client.Identifiable
import com.solbeVex.psl.client.image.ImageManager as ImageFieldManager
import com.solbeVex.psl.client.categories.NormalCategory
import com.solbeVex.psl.client.categories.SmallCategory
import com.solbeVex.psl.client.timer.DelayedSyncTimer
import app.collection.StringKeyMap
import web.form.ItemSequence
import app.core.i18n.Translator
import app.report.util.NumberFormatter
import app.core.text.StringUtil
import app.util.lang.NullSafe
import java.util.Date
import org.torsaNix.ViewUtils
import org.torsaNix.KeyShortcuts
import org.torsaNix.actionmenu.ActionMenuManager
import org.torsaNix.actionmenu.MenuAction
import org.torsaNix.dialogs.AnswerCallback
import org.torsaNix.dialogs.Dialogs
import org.torsaNix.forms.BaseFormActivity
import org.torsaNix.forms.StateSnapshot
import org.torsaNix.guiComponents.binding.Line4Binder
import org.torsaNix.guiComponents.holder.Line4Holder
import org.torsaNix.adapter.RowBinder
import org.torsaNix.adapter.ViewState

class FrmPickedUpList : ItemSearchBaseForm(), ListFormCallbacks, Identifiable {
    /**
     * Store identity that execute last applied; null until the first execute, and compared with
     * the active store to detect a store change.
     */
    private var mObjLastSession: ItemIdentity? = null
    /**
     * Builds image URLs for items and deletes their images; created by execute, so createView and
     * onItemRemoved need execute to have run first.
     */
    private lateinit var mObjImageManager: ImageFieldManager
    private lateinit var mObjCategoryImageManager: ImageFieldManager
    private lateinit var mPctPrivacyIndicator: ImageView
    /**
     * Set to the current time whenever a row is removed locally and cleared by synchronize; read
     * and written through id.
     */
    private var mLastSyncTime: Long? = null
    /**
     * Created in loadListData, so reading filter or calling onReturn's start before then would hit
     * an uninitialized lateinit.
     */
    private lateinit var mObjStateChangedDelayedSyncTimer: DelayedSyncTimer
    private var mBlnReadyToSync = false

    /**
     * Base-form settings: the list service, the detail form, the default order "Description", the
     * empty-list icon and the title row layout that holds the privacy indicator.
     */
    init {
        emptyIconRes = R.drawable.picked_up
        serviceName = "functions.ClsPickedUpFunction"
        detailFormClass = FrmItemDetail::class.java
        pendingOrder = "Description"
        allowAdd = true
        showFastScroll = true
        titleRowLayoutId = R.layout.lyt_privacy_indicator
    }

    /**
     * id holds the time of the last local removal rather than a record key; synchronize resets it
     * to null.
     */
    override var id: Long?
        get() = mLastSyncTime
        set(pLastModified) {
            mLastSyncTime = pLastModified
        }

    override val filter get() = mObjStateChangedDelayedSyncTimer

    /**
     * Deletes the stored image only when the row names one, then lowers the total by the row's
     * amount.
     */
    override fun onItemRemoved(pCltRow: StringKeyMap<Any>) {
        pCltRow.strGet("S_Image")?.let(mObjImageManager::deleteImageNamed)
        updateTotalsAfterRemoval(pCltRow)
    }

    /**
     * Adds the form-level actions; the sync action is built by hand with id 1 and registered,
     * while the others come from addAction. The service-task actions are added after all of these.
     */
    override fun configureMenu(pObjActionManager: ActionMenuManager) {
        val search = pObjActionManager.addAction(Translator.translate("Search"), R.drawable.vct_search)
        search.setDescription(Translator.translate("Show / hide the Search Section"))
        search.setPriority(MenuAction.Priority.MEDIUM)
        search.setShortcut(KeyShortcuts.KeyCode.KEY_F)
        search.setActionListener { toggleSearch() }
        val sync = MenuAction()
        sync.setId(1)
        sync.setTitle(Translator.translate("Synchronize"))
        sync.setIconId(R.drawable.vct_sync)
        sync.setDescription(Translator.translate("Perform a two way synchronization between your device and cloud server"))
        sync.setPriority(MenuAction.Priority.MEDIUM)
        sync.setShortcut(KeyShortcuts.KeyCode.KEY_Y)
        sync.setActionListener { synchronize() }
        pObjActionManager.registerAction(sync)
        val itemList = pObjActionManager.addAction(Translator.translate("Go to Item List"), R.drawable.bottles)
        itemList.setDescription(Translator.translate("Close this list and open the Item List"))
        itemList.setPriority(MenuAction.Priority.MEDIUM)
        itemList.setShortcut(KeyShortcuts.KeyCode.KEY_I)
        itemList.setActionListener { openItemList() }
        val shoppingList = pObjActionManager.addAction(Translator.translate("Go to Shopping List"), R.drawable.shopping_list)
        shoppingList.setDescription(Translator.translate("Close this list and open the Shopping List"))
        shoppingList.setPriority(MenuAction.Priority.MEDIUM)
        shoppingList.setShortcut(KeyShortcuts.KeyCode.KEY_S)
        shoppingList.setActionListener { openShoppingList() }
        val allUnneeded = pObjActionManager.addAction(Translator.translate("Set All As Unneeded"), R.drawable.vct_reset)
        allUnneeded.setDescription(Translator.translate("Set the state to 'Unneeded' for all the items showed in the list"))
        allUnneeded.setPriority(MenuAction.Priority.MEDIUM)
        allUnneeded.setShortcut(KeyShortcuts.KeyCode.KEY_U)
        allUnneeded.setActionListener { confirmSetAllUnneeded() }
        val expandAll = pObjActionManager.addActionWithOrder(Translator.translate("Expand All Sections"),
                R.drawable.vct_expand_all, R.id.ACT_EXPAND_ALL)
        expandAll.setDescription(Translator.translate("Unfold all the sections to show its items"))
        expandAll.setPriority(MenuAction.Priority.MEDIUM)
        expandAll.setActionListener { refreshSearch() }
        val collapseAll = pObjActionManager.addActionWithOrder(Translator.translate("Collapse All Sections"),
                R.drawable.vct_collapse_all, R.id.ACT_COLLAPSE_ALL)
        collapseAll.setDescription(Translator.translate("Fold all the sections to hide its items"))
        collapseAll.setPriority(MenuAction.Priority.MEDIUM)
        collapseAll.setActionListener { resetSearch() }
        val order = pObjActionManager.addAction(Translator.translate("Select Order"), R.drawable.sort)
        order.setDescription(Translator.translate("Select a criteria to sort the Items"))
        order.setPriority(MenuAction.Priority.MEDIUM)
        order.setShortcut(KeyShortcuts.KeyCode.KEY_O)
        order.setActionListener { this.showOrderDialog() }
        val store = pObjActionManager.addAction(Translator.translate("Change Store"), R.drawable.store)
        store.setDescription(Translator.translate("Change the active store"))
        store.setPriority(MenuAction.Priority.MEDIUM)
        store.setShortcut(KeyShortcuts.KeyCode.KEY_C)
        store.setActionListener { pslApp.showStores(this) }
        BaseFormActivity.itfApp.createServiceTask(pObjActionManager, this)
    }

    override fun getIconDrawable(): Drawable = this.getOverlayDrawable(R.drawable.picked_up)

    /**
     * Does nothing until loadListData has finished; after that it syncs, restarts the delayed
     * timer only when logged in, and reruns execute so a store changed elsewhere is picked up.
     */
    override fun onReturn() {
        if (!mBlnReadyToSync) return
        super.onReturn()
        val psl = pslApp
        psl.syncIfLogged()
        if(psl.isLoggedIn) mObjStateChangedDelayedSyncTimer.start()
        execute()
    }

    /**
     * Base row actions come first; the three added here read selectedRow when clicked, so they act
     * on whichever row was selected last.
     */
    override fun addRowActions(pArrGenericContextActions: ArrayList<MenuAction?>) {
        super.addRowActions(pArrGenericContextActions)
        val prices = MenuAction.create(Translator.translate("Prices"), R.drawable.price)
        prices.setDescription(Translator.translate("Show all the prices registered for the item"))
        prices.setPriority(MenuAction.Priority.MEDIUM)
        prices.setShortcut(KeyShortcuts.KeyCode.KEY_P)
        prices.setActionListener {
            FrmItemList.launch(selectedRow.values, this)
        }
        pArrGenericContextActions.add(prices)
        // Tapping a row calls openItem, which runs the same restore as this action.
        val restore = MenuAction.create(Translator.translate("Restore to Needed") + Translator.translate(" (Default Action)"),
                R.drawable.vct_undo)
        restore.setDescription(Translator.translate("Return the item to the 'Needed' state and remove it from the Picked Up List"))
        restore.setPriority(MenuAction.Priority.MEDIUM)
        restore.setShortcut(KeyShortcuts.KeyCode.KEY_R)
        restore.setActionListener {
            val row = selectedRow.values
            restoreItemToNeeded(row, selectedRow.index)
        }
        pArrGenericContextActions.add(restore)
        val unneeded = MenuAction.create(Translator.translate("Set as Unneeded"), R.drawable.vct_reset)
        unneeded.setDescription(Translator.translate("Set the item as 'Unneeded' and remove it from the Picked Up List"))
        unneeded.setPriority(MenuAction.Priority.MEDIUM)
        unneeded.setShortcut(KeyShortcuts.KeyCode.KEY_U)
        unneeded.setActionListener {
            val row = selectedRow.values
            setItemUnneeded(row, selectedRow.index)
        }
        pArrGenericContextActions.add(unneeded)
    }

    /**
     * Maps each order name to its section generator: ordering by Description uses SmallCategory
     * sections and by CategoryDescription uses NormalCategory sections.
     */
    override fun onOrderSchemesLoaded(pCltSectionGenerators: StringKeyMap<RowBinder>) {
        pCltSectionGenerators.add("Description", SmallCategory())
        pCltSectionGenerators.add("CategoryDescription", NormalCategory())
    }

    override fun openItem(pObjListRowEvent: StateSnapshot) {
        val row = pObjListRowEvent.values
        restoreItemToNeeded(row, pObjListRowEvent.index)
    }

    /**
     * Lowers the total as soon as the request is sent; the row itself is removed only in the
     * session callback. The callback is set before execute so it is in place when the call
     * finishes.
     */
    private fun restoreItemToNeeded(pCltSelectedItem: StringKeyMap<Any>, pIntIndex: Int) {
        updateTotalsAfterRemoval(pCltSelectedItem)
        BaseFormActivity.session.setCallback { removeRowFromList(pIntIndex) }
        val sess = BaseFormActivity.session
        sess.addPendingInput("strUser", pCltSelectedItem.strGet("S_User"))
        sess.addPendingInput("strDeviceId", pCltSelectedItem.strGet("S_Id_Device"))
        sess.addPendingInput("intItemId", pCltSelectedItem.intObjGet("ID"))
        // This file sends state 1 for Needed here and state 0 for Unneeded in setItemUnneeded.
        sess.addPendingInput("intState", 1)
        sess.execute("functions.ClsItemFunction",
                "setItemState", this,
                Translator.translate("Restoring to 'Needed' state..."))
    }

    /**
     * Removes by the index captured when the action started, then stamps the local change time.
     */
    private fun removeRowFromList(pIntIndex: Int) {
        itemAdapter.removeItem(pIntIndex)
        mLastSyncTime = Date().time
    }

    /**
     * The answer goes to setAllUnneeded; only NO stops it.
     */
    private fun confirmSetAllUnneeded() {
        Dialogs.showQuestion(this, AnswerCallback { pObjAnswer -> setAllUnneeded(pObjAnswer) },
                Translator.translate("Confirm to set as 'Unneeded' all the items showed in the list?"),
                Dialogs.ButtonSet.YES_NO,
                Translator.translate("Set all as 'Unneeded'"))
    }

    /**
     * On YES, runs setAllAsUnneeded on the server with no pending inputs and clears the list in
     * the callback.
     */
    private fun setAllUnneeded(pObjAnswer: Dialogs.Answer) {
        if (pObjAnswer == Dialogs.Answer.NO) return
        BaseFormActivity.session.setCallback { clearListAfterSetAll() }
        // Data transfer on the list is enabled only around the execute call and switched off right
        // after it returns.
        listView.setDataTransferEnabled(true)
        BaseFormActivity.session.execute("functions.ClsItemFunction",
                "setAllAsUnneeded", this,
                Translator.translate("Setting all items as 'Unneeded'..."))
        listView.setDataTransferEnabled(false)
    }

    /**
     * Replaces the adapter data with an empty ItemSequence, zeroes the total and starts a sync if
     * the user is logged in.
     */
    private fun clearListAfterSetAll() {
        itemAdapter.setData(ItemSequence())
        totalPrice = 0.0 // Reset the price
        updateTotalPriceView()
        pslApp.syncIfLogged()
    }

    /**
     * Unlike the restore path, the total is lowered only inside the callback, together with
     * removing the row.
     */
    private fun setItemUnneeded(pCltSelectedItem: StringKeyMap<Any>, pIntIndex: Int) {
        BaseFormActivity.session.setCallback { removeItemFromList(pIntIndex, pCltSelectedItem) }
        val sess = BaseFormActivity.session
        sess.addPendingInput("strUser", pCltSelectedItem.strGet("S_User"))
        sess.addPendingInput("strDeviceId", pCltSelectedItem.strGet("S_Id_Device"))
        sess.addPendingInput("intItemId", pCltSelectedItem.intObjGet("ID"))
        sess.addPendingInput("intState", 0)
        BaseFormActivity.session.execute("functions.ClsItemFunction",
                "setItemState", this,
                Translator.translate("Setting the item as 'Unneeded'..."))
    }

    /**
     * Same as removeRowFromList, plus the total update for the removed row.
     */
    private fun removeItemFromList(pIntIndex: Int, pCltSelectedItem: StringKeyMap<Any>) {
        updateTotalsAfterRemoval(pCltSelectedItem)
        itemAdapter.removeItem(pIntIndex)
        mLastSyncTime = Date().time
    }

    /**
     * Substring test on the row's Description after both it and the filter pass through the same
     * normalize, so matching depends on the normalized forms, not the raw text.
     */
    override fun matches(pObjRow: StringKeyMap<Any>, pStrFilter: String, ): Boolean {
        val description = pObjRow.strGet("Description")
        val normalizedDescription = StringUtil.normalize(description)
        val normalizedFilter = StringUtil.normalize(pStrFilter)
        return normalizedDescription.contains(normalizedFilter)
    }

    /**
     * Does work only on the first run or when the active store differs from mObjLastSession. On
     * the first run the image managers are always created; later the list is reloaded and the
     * managers are rebuilt only if their storage mode no longer matches the app's public mode.
     */
    override fun execute() {
        val activeStore = pslApp.activeStore
        if (mObjLastSession == null || mObjLastSession != activeStore) {
            setTitle(Translator.translate("Picked Up List") + " - " + pslApp.activeStoreDescription)
            val psl = pslApp
            psl.updatePrivacyIndicator(mPctPrivacyIndicator)
            var blnSessionChanged = false
            if (mObjLastSession != null) {
                reloadList()
                if (mObjImageManager.isPublicStorage != pslApp.isPublicMode) blnSessionChanged = true
            } else {
                blnSessionChanged = true
            }
            if (blnSessionChanged) {
                mObjImageManager = ImageFieldManager(this, "item", pslApp.isPublicMode)
                mObjCategoryImageManager = ImageFieldManager(this, "category", pslApp.isPublicMode)
            }
            // Recording the store last means a repeat call for the same store skips everything
            // above.
            mObjLastSession = activeStore
        }
    }

    /**
     * Closes this form before opening the item list, so the two are not stacked.
     */
    private fun openItemList() {
        finishForm()
        openActivity(FrmItemList::class.java)
    }

    private fun openShoppingList() {
        finishForm()
        openActivity(FrmShoppingList::class.java)
    }

    /**
     * The indicator and price bar are set up before the base initial state runs.
     */
    override fun setInitialState() {
        mPctPrivacyIndicator = ViewUtils.findImageView(this, R.id.PCT_PRIVACY_INDICATOR)
        pslApp.updatePrivacyIndicator(mPctPrivacyIndicator)
        addPriceStatusBar()
        super.setInitialState()
    }

    private fun addPriceStatusBar() { // Add the price layout to see total purchase value:
        mLytTotalPrice = inflater.inflate(R.layout.lyt_price_status, horizontalStatusBar, false) as LinearLayout
        horizontalStatusBar.addView(mLytTotalPrice)
        mLblTotalPrice = ViewUtils.findLabel(horizontalStatusBar, R.id.LBL_PRICE_STATUS)
    }

    /**
     * Subtracts the row's F_Total_Amount from totalPrice; for example 25.50 minus 4.25 leaves
     * 21.25, which is then shown.
     */
    private fun updateTotalsAfterRemoval(pCltSelectedItem: StringKeyMap<Any>) {
        val objTotalAmount = pCltSelectedItem.dblGet("F_Total_Amount")
        totalPrice = totalPrice - objTotalAmount
        updateTotalPriceView()
    }

    /**
     * A new view gets a fresh holder and an image click handler; a recycled view takes its holder
     * from the tag. Each item id binds its text once through bindRowViews and saves the result in
     * a Line4Binder; later draws restore from that cache.
     */
    override fun createView(pObjOnGetRowEvent: ViewState): View {
        var view = pObjOnGetRowEvent.view
        val holder: Line4Holder
        if (view == null) {
            holder = Line4Holder()
            view = holder.createView(inflater, pObjOnGetRowEvent.container)
            holder.image.setImageDrawable(emptyIcon)
            holder.options = menuActions
            holder.smallImage.visibility = View.GONE
            // Copies this row's form model into selectedRow before opening the context actions,
            // which read selectedRow.
            holder.image.setOnClickListener {
                selectedRow.copyFrom(holder.formModel)
                onRowContextRequested(selectedRow)
            }
        } else {
            holder = view.tag as Line4Holder
        }
        val row = pObjOnGetRowEvent.data
        val intIndex = pObjOnGetRowEvent.itemId
        var objBinder = itemAdapter.getContentCache(intIndex) as Line4Binder?
        if (objBinder == null) {
            bindRowViews(holder, row)
            objBinder = Line4Binder()
            // The binder is gated by the fast-scroll control.
            objBinder.setGate(fastScroll)
            objBinder.saveState(holder)
            itemAdapter.setContentCacheAt(objBinder, intIndex)
        } else {
            objBinder.restoreState(holder)
        }
        // Summary and form model are set on every draw, cached or not.
        holder.summary = getItemDescription(row)
        holder.fillFormModel(pObjOnGetRowEvent)
        return view
    }

    /**
     * Picks the row image in order: the item image, else the category image through the category
     * manager, else no URL. The headline and three detail lines are filled from the row.
     */
    private fun bindRowViews(holder: Line4Holder, row: StringKeyMap<Any>) {
        row.strNllGet("S_Image")?.also {
            holder.imageUrl = mObjImageManager.getImageUrl(it)
        } ?: run { // Fall back to the category image if available:
            row.strNllGet("S_Category_Image")?.also {
                holder.imageUrl = mObjCategoryImageManager.getImageUrl(it)
            } ?: kotlin.run { holder.imageUrl = null }
        }
        holder.image.setImageDrawable(emptyIcon)
        // primary text:
        holder.headline.text = row.strGet("Description")
        // Secondary text:
        holder.line2.text = Translator.translate("Category: ") + NullSafe.suppressNull(row.strNllGet("CategoryDescription"), Translator.translate("Nothing"))
        // Tertiary text:
        val unitDescription = row.strGetSuppressingNull("UnitDescription", Translator.translate("units"))
        val objPackSize = row.dblGetSuppressingNull("F_PackSize")
        // A missing price hides the third line and drops the total amount from the fourth.
        val objUnitPrice = row.dblObjGet("F_Price")
        if(objUnitPrice == null) {
            holder.line3.text = ""
            holder.line3.visibility = View.GONE
        } else {
            // Builds "price description | Pack Size: n unit | Unit Price: p $"; the separator
            // before a segment is empty while nothing precedes it, so a row with no price
            // description and pack size 0 shows only "Unit Price: p $".
            holder.line3.text = row.strGetSuppressingNull("S_PriceDescription").let {
                val desc = StringBuilder(it)
                var separadorEncezado: String
                if (StringUtil.hasText(it)) separadorEncezado = " | " else separadorEncezado = ""
                if (objPackSize != 0.0) {
                    desc.append(separadorEncezado + Translator.translate("Pack Size: ")).append(NumberFormatter.format(objPackSize, "###,###,##0.00##"))
                    desc.append(" ").append(unitDescription)
                    separadorEncezado = " | "
                }
                desc.append(separadorEncezado + Translator.translate("Unit Price")).append(": ").append(NumberFormatter.format(objUnitPrice, "###,###,##0.00")).append(" $").toString()
            }
            holder.line3.visibility = View.VISIBLE
        }
        // Quantity row
        val objUnits = row.dblGet("F_Units")
        // Zero units hides the quantity line.
        if(objUnits == 0.0) {
            holder.line4.text = ""
            holder.line4.visibility = View.GONE
        } else {
            holder.line4.text = StringBuilder(200).also { desc ->
                desc.append(Translator.translate("To Buy: "))
                if (objPackSize == 0.0) { // Without a known pack size the quantity is counted in units:
                    desc.append(NumberFormatter.format(objUnits, "###,###,##0.00##")).append(" ").append(unitDescription)
                } else { // With a known pack size the quantity is counted in packages:
                    desc.append(NumberFormatter.format(objUnits, "###,###,###")).append(" ").append(Translator.translate("packages"))
                }
                if(objUnitPrice != null) {
                    val objTotalAmount = row.dblGet("F_Total_Amount")
                    // The active store's discount text is placed between the label and the colon.
                    desc.append(" | ").append(Translator.translate("Total Amount")).append(this.mStrActiveStoreDiscount).append(": ").append(NumberFormatter.format(objTotalAmount, "###,###,##0.00")).append(" $")
                }
            }
            holder.line4.visibility = View.VISIBLE
        }
    }

    /**
     * execute runs before the timer exists, and the timer calls refreshIfStale 5000 ms after
     * start; it is started here only when logged in.
     */
    override fun loadListData() {
        super.loadListData()
        execute()
        mObjStateChangedDelayedSyncTimer = DelayedSyncTimer({pslApp.refreshIfStale(this)}, 5000L)
        val psl = pslApp
        if (psl.isLoggedIn) mObjStateChangedDelayedSyncTimer.start()
        mBlnReadyToSync = true // Lets onReturn run only after the list data has been loaded
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen asks the app to refresh this list if it is stale.
        pslApp.refreshListIfStale(this)
    }

    /**
     * Clearing id first resets the local change time before the full sync starts.
     */
    private fun synchronize() {
        id = null
        pslApp.synchronize()
    }
}
