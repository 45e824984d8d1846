/*
 * A shopping-list screen that shows the active store's pending items, grouped into sections, and
 * keeps a running total price. Data comes through the inherited list machinery; createView renders
 * each row through bindRowView and caches the result per item id. Picking up an item sends a
 * remote state change through the shared session, and its callback removes the row or reloads the
 * list. execute rebuilds title, image managers and list only when the active store changes.
 * loadListData must run first, because it creates the sync timer and sets the flag that onReturn
 * checks.
 */
package com.solbeVex.psl.client.forms

import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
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
import java.util.Date
import org.torsaNix.ViewUtils
import org.torsaNix.actionmenu.ActionMenuManager
import org.torsaNix.actionmenu.MenuAction
import org.torsaNix.forms.BaseFormActivity
import org.torsaNix.forms.StateSnapshot
import org.torsaNix.guiComponents.binding.Line4Binder
import org.torsaNix.guiComponents.holder.Line4Holder as ClsFourLinesHolder
import org.torsaNix.KeyShortcuts.KeyCode
import org.torsaNix.adapter.RowBinder
import org.torsaNix.adapter.ViewState
import org.torsaNix.h.dispatch.inheritance.DefaultRowRenderer
import org.torsaNix.h.dispatch.inheritance.SectionItem
import shared.data.model.identity.ItemIdentity

/**
 * Also serves as the Identifiable whose id is the time of the last item-state change, and supplies
 * the row and menu behaviour the inherited list form calls back into.
 */
class FrmShoppingList : ItemSearchBaseForm(), Identifiable, ListFormCallbacks {

    /**
     * Set to the current time after each item-state round trip and exposed as id; synchronizeNow
     * clears it.
     */
    private var lastUpdateTime: Long? = null
    /**
     * Becomes true only at the end of loadListData, after the timer exists, so onReturn can skip
     * work on earlier calls.
     */
    private var isStarted: Boolean = false

    private lateinit var mObjImageManager: ImageManager
    private lateinit var mObjCategoryImageManager: ImageManager
    private lateinit var mPctPrivacyIndicator: ImageView

    private lateinit var mObjStateChangedDelayedSyncTimer: DelayedSyncTimer

    /**
     * The active store seen by the last execute; null until the first execute, which is how
     * execute tells its first run from a store change.
     */
    private var lastSnapshot: ItemIdentity? = null
    /**
     * Identity of the most recently picked-up item, kept for one level of undo; cleared after an
     * undo or a store change.
     */
    private var undoSnapshot: ItemIdentity? = null

    /**
     * Configures the inherited list form: placeholder icon, remote service name, detail screen,
     * default ordering column, and the layout used for the title row.
     */
    init {
        emptyIconRes = R.drawable.shopping_list
        serviceName = "functions.ClsShoppingFunction"
        detailFormClass = FrmItemDetail::class.java
        pendingOrder = "Description"
        allowAdd = true
        showFastScroll = true
        titleRowLayoutId = R.layout.lyt_privacy_indicator
    }

    /**
     * The completion callback is registered on the shared session before the inputs are queued and
     * the call runs, so the reply is routed to onItemStateUpdated with the same state and row
     * index.
     */
    private fun sendItemState(pObjIdentity: ItemIdentity, pIntState: Int, pIntIndex: Int) {
        BaseFormActivity.session.setCallback {
            onItemStateUpdated(pIntState, pIntIndex)
        }
        BaseFormActivity.session.addPendingInput("strUser", pObjIdentity.strUserId)
        BaseFormActivity.session.addPendingInput("strDeviceId", pObjIdentity.strDeviceId)
        BaseFormActivity.session.addPendingInput("intItemId", pObjIdentity.intId)
        BaseFormActivity.session.addPendingInput("intState", pIntState)
        BaseFormActivity.session.execute("functions.ClsItemFunction", "setItemState", this, t("Updating item state..."))
    }

    // State 1 puts the item back in the list, any other state removes its row
    private fun onItemStateUpdated(pIntState: Int, pIntIndex: Int) {
        if (pIntState != 1) {
            itemAdapter.removeItem(pIntIndex)
        } else {
            reloadList()
        }
        // Recording the time here also changes id, since id reads lastUpdateTime.
        lastUpdateTime = Date().time
    }

    /**
     * Always sends state 2, which onItemStateUpdated treats as a removal of the row at pIntIndex.
     */
    @Suppress("SameParameterValue")
    private fun pickUpItem(pCltRow: StringKeyMap<Any>, pIntIndex: Int) {
        // The identity is built from the row's user, device and ID columns, and kept as the undo
        // snapshot before the request is sent.
        val objItemIdentity = ItemIdentity()
        objItemIdentity.setFromCollection(
            pCltRow,
            "S_User", "S_Id_Device", "ID"
        )
        undoSnapshot = objItemIdentity
        // The total drops at once, before the server confirms the state change.
        subtractRowTotal(pCltRow)
        sendItemState(objItemIdentity, 2, pIntIndex)
    }

    /**
     * Fills a recycled four-line row holder from one row map; only createView calls it, and only
     * when no cached binder exists for the item.
     */
    private fun bindRowView(pObjFourLinesHolder: ClsFourLinesHolder, pCltRow: StringKeyMap<Any>) {
        // Image URL falls back from the item image to the category image, and is null when neither
        // is present.
        val strImageSmallName = pCltRow.strNllGet("S_Image")
        if (strImageSmallName != null) {
            pObjFourLinesHolder.imageUrl = mObjImageManager.getImageUrl(strImageSmallName)
        } else {
            val strCategoryImageSmallName =
                pCltRow.strNllGet("S_Category_Image")
            if (strCategoryImageSmallName != null) {
                pObjFourLinesHolder.imageUrl =
                    mObjCategoryImageManager.getImageUrl(strCategoryImageSmallName)
            } else {
                pObjFourLinesHolder.imageUrl = null
            }
        }
        // The placeholder is set in every case.
        pObjFourLinesHolder.image.setImageDrawable(emptyIcon)
        pObjFourLinesHolder.headline.text = pCltRow.strGet("Description")

        val strCategoryDescription =
            NullSafe.vrnSuppressNull(pCltRow.strNllGet("CategoryDescription"), t("Nothing"))
        pObjFourLinesHolder.line2.text = t("Category: ") + strCategoryDescription

        val strUnitDescription =
            pCltRow.strGetSuppressingNull("UnitDescription", t("units"))
        val dlbGetPackSize = pCltRow.dblGetSuppressingNull("F_PackSize")
        val objPrice = pCltRow.dblObjGet("F_Price")
        // Rows without a price hide line three entirely.
        if (objPrice == null) {
            pObjFourLinesHolder.line3.text = ""
            pObjFourLinesHolder.line3.visibility = View.GONE
        } else {
            var strLine = pCltRow.strGetSuppressingNull("S_PriceDescription")
            // The separator is chosen once from whether the price description is non-empty, and
            // then reused before both the pack size and the unit price.
            val strLineBreak = if (StringUtil.isNotEmpty(strLine)) {
                " | "
            } else {
                ""
            }
            // A zero pack size leaves out the pack part. For a price description "Promo" and a
            // non-zero pack size the line reads "Promo | Pack Size: <size> <unit> | Unit Price:
            // <price> $".
            if (dlbGetPackSize != 0.0) {
                strLine += strLineBreak + t("Pack Size: ") +
                        NumberFormatter.format(
                            dlbGetPackSize,
                            "###,###,##0.00##"
                        )
                strLine += " " + strUnitDescription
            }
            strLine += strLineBreak + t("Unit Price") + ": " + NumberFormatter.format(
                objPrice,
                "###,###,##0.00"
            ) + " $"
            pObjFourLinesHolder.line3.text = strLine
            pObjFourLinesHolder.line3.visibility = View.VISIBLE
        }

        val dblUnits = pCltRow.dblGet("F_Units")
        // Zero units hides line four.
        if (dblUnits == 0.0) {
            pObjFourLinesHolder.line4.text = ""
            pObjFourLinesHolder.line4.visibility = View.GONE
        } else {
            var strLine = t("To Buy: ")
            // Without a pack size, quantities are shown with decimals in the item's unit. With a
            // pack size, they are shown as whole packages.
            if (dlbGetPackSize == 0.0) {
                strLine +=
                    NumberFormatter.format(dblUnits, "###,###,##0.00##") + " " + strUnitDescription
            } else {
                strLine += NumberFormatter.format(dblUnits, "###,###,###") + " " + t("packages")
            }
            // The total is shown only for priced rows; the active store discount text is placed
            // between the label and the colon.
            if (objPrice != null) {
                val dblTotalAmount = pCltRow.dblGet("F_Total_Amount")
                strLine += " | " + t("Total Amount") + mStrActiveStoreDiscount + ": " +
                        NumberFormatter.format(dblTotalAmount, "###,###,##0.00") + " $"
            }
            pObjFourLinesHolder.line4.text = strLine
            pObjFourLinesHolder.line4.visibility = View.VISIBLE
        }
    }

    /**
     * Sends the text of the whole list to any app that accepts plain text, through the system
     * chooser.
     */
    private fun shareList() {
        val strListText = buildListText()
        val objShareIntent = Intent(Intent.ACTION_SEND)
        objShareIntent.type = "text/plain"
        objShareIntent.putExtra(Intent.EXTRA_SUBJECT, t("Shopping List"))
        objShareIntent.putExtra(Intent.EXTRA_TEXT, strListText)
        startActivity(Intent.createChooser(objShareIntent, t("Share using...")))
    }

    /**
     * Builds the same text as bindRowView but as newline-separated lines. The price line is left
     * out instead of hidden, and the same separator rules apply.
     */
    private fun buildRowText(pCltRow: StringKeyMap<*>): String {
        val strDescription = pCltRow.strGet("Description")
        val strCategoryDescription =
            pCltRow.strNllGet("CategoryDescription") ?: t("Nothing")

        var strFullText =
            strDescription + "\n" + t("Category: ") + strCategoryDescription
        val strUnitDescription =
            pCltRow.strGetSuppressingNull("UnitDescription", t("units"))
        val dlbGetPackSize = pCltRow.dblGetSuppressingNull("F_PackSize")
        val objPrice = pCltRow.dblObjGet("F_Price")
        if (objPrice != null) {
            var strLine = pCltRow.strGetSuppressingNull("S_PriceDescription")
            val strLineBreak = if (StringUtil.isNotEmpty(strLine)) {
                " | "
            } else {
                ""
            }
            if (dlbGetPackSize != 0.0) {
                strLine += strLineBreak + t("Pack Size: ") + NumberFormatter.format(
                    dlbGetPackSize,
                    "###,###,##0.00##"
                )
                strLine += " " + strUnitDescription
            }
            strLine += strLineBreak + t("Unit Price") + ": " + NumberFormatter.format(
                objPrice,
                "###,###,##0.00"
            ) + " $"
            strFullText += "\n" + strLine
        }
        val dblUnits = pCltRow.dblGet("F_Units")
        if (dblUnits != 0.0) {
            var strLine = t("To Buy: ")
            if (dlbGetPackSize == 0.0) {
                strLine += NumberFormatter.format(
                    dblUnits,
                    "###,###,##0.00##"
                ) + " " + strUnitDescription
            } else {
                strLine += NumberFormatter.format(dblUnits, "###,###,###") + " " + t("packages")
            }
            if (objPrice != null) {
                val dblTotalAmount = pCltRow.dblGet("F_Total_Amount")
                strLine += " | " + t("Total Amount") + mStrActiveStoreDiscount + ": " +
                        NumberFormatter.format(dblTotalAmount, "###,###,##0.00") + " $"
            }
            strFullText += "\n" + strLine
        }

        return strFullText
    }

    /**
     * A section title framed by two dashed rules.
     */
    private fun buildSectionText(pObjSection: SectionItem): String {
        val objBuilder = StringBuilder()
        objBuilder.append("---------------------------------------")
        objBuilder.append("\n")
        objBuilder.append(pObjSection.title)
        objBuilder.append("\n")
        objBuilder.append("---------------------------------------")

        return objBuilder.toString()
    }

    /**
     * Walks the adapter's display items in order. An item whose viewTypeCount is 1 is treated as a
     * section header; any other item is cast to a row renderer, and its data is fetched by item
     * id. Each entry is followed by a blank line.
     */
    private fun buildListText(): String {
        val objCategories = itemAdapter.getListItems()
        val objBuilder = StringBuilder()
        var i = 0
        val intLength = objCategories.size
        while (i < intLength) {
            if (objCategories[i].viewTypeCount == 1) {
                objBuilder.append(buildSectionText(objCategories[i] as SectionItem))
            } else {
                val objRowRenderer = objCategories[i] as DefaultRowRenderer
                objBuilder.append(buildRowText(itemAdapter.getDataItem(objRowRenderer.itemId)))
            }
            objBuilder.append("\n")
            objBuilder.append("\n")
            i++
        }

        return objBuilder.toString()
    }

    /**
     * Clearing id first removes the recorded update time before the app-wide synchronization
     * starts.
     */
    private fun synchronizeNow() {
        id = null
        pslApp.synchronize()
    }

    /**
     * Undo sends state 1, which reloads the whole list, so the -1 index is never used for removal.
     */
    private fun undoLastRemoval() {
        val objUndoIdentity = undoSnapshot
        if (objUndoIdentity == null) {
            Toast.makeText(
                this,
                t("There is no action to undo"),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            sendItemState(objUndoIdentity, 1, -1)
            undoSnapshot = null
        }
    }

    /**
     * Shared by pickUpItem and onItemRemoved; the running total is lowered by the row's total
     * amount, then the price view is refreshed.
     */
    private fun subtractRowTotal(pCltRow: StringKeyMap<Any>) {
        totalPrice -= pCltRow.dblGet("F_Total_Amount")
        updateTotalPriceView()
    }

    /**
     * The current form finishes before the other list opens, so the two lists are not stacked.
     */
    private fun openItemList() {
        finishForm()
        openActivity(FrmItemList::class.java)
    }

    private fun openPickedUpList() {
        finishForm()
        openActivity(FrmPickedUpList::class.java)
    }

    /**
     * Inflated without attaching, then added to the status bar by hand. The label is looked up
     * through the status bar, so the lookup follows the add.
     */
    private fun addPriceStatusBar() {
        val objLayout = inflater.inflate(
            R.layout.lyt_price_status,
            horizontalStatusBar, false
        ) as LinearLayout
        mLytTotalPrice = objLayout
        horizontalStatusBar.addView(mLytTotalPrice)
        mLblTotalPrice = ViewUtils.lblFindLabel(horizontalStatusBar, R.id.LBL_PRICE_STATUS)
    }

    /**
     * Backed directly by lastUpdateTime.
     */
    final override var id: Long?
        get() = lastUpdateTime
        set(pLngTime) {
            this.lastUpdateTime = pLngTime
        }

    /**
     * lateinit, so reading it before loadListData has created the timer throws
     * UninitializedPropertyAccessException.
     */
    final override val filter: DelayedSyncTimer get() = mObjStateChangedDelayedSyncTimer

    /**
     * Deletes the stored item image for a removed row, and lowers the total by that row's amount.
     */
    final override fun onItemRemoved(pCltRow: StringKeyMap<Any>) {
        val strImageSmallName = pCltRow.strGet("S_Image")
        if (strImageSmallName != null) {
            mObjImageManager.deleteImageNamed(strImageSmallName)
        }
        subtractRowTotal(pCltRow)
    }

    /**
     * Most actions are created through addAction. The sync action is built by hand with id 1 and
     * then registered. Expand and collapse are added with explicit order ids and call
     * refreshSearch and resetSearch.
     */
    final override fun configureMenu(pObjActionManager: ActionMenuManager) {
        val objAddAction = pObjActionManager.addAction(t("New"), R.drawable.vct_add)
        objAddAction.description = t("Add a new item")
        objAddAction.priority = MenuAction.Priority.MEDIUM
        objAddAction.shortcutKey = KeyCode.KEY_N
        objAddAction.setActionListener { addItem() }

        val objSearchAction = pObjActionManager.addAction(t("Search"), R.drawable.vct_search)
        objSearchAction.description = t("Show / hide the Search Section")
        objSearchAction.priority = MenuAction.Priority.MEDIUM
        objSearchAction.shortcutKey = KeyCode.KEY_F
        objSearchAction.setActionListener { toggleSearch() }

        val objSyncAction = MenuAction()
        objSyncAction.id = 1
        objSyncAction.title = t("Synchronize")
        objSyncAction.iconId = R.drawable.vct_sync
        objSyncAction.description =
            t("Perform a two way synchronization between your device and cloud server")
        objSyncAction.priority = MenuAction.Priority.MEDIUM
        objSyncAction.shortcutKey = KeyCode.KEY_Y
        objSyncAction.setActionListener { synchronizeNow() }
        pObjActionManager.registerAction(objSyncAction)

        val objItemsAction =
            pObjActionManager.addAction(t("Go To Item List"), R.drawable.bottles)
        objItemsAction.description = t("Close this list and open the Item List")
        objItemsAction.priority = MenuAction.Priority.MEDIUM
        objItemsAction.shortcutKey = KeyCode.KEY_I
        objItemsAction.setActionListener { openItemList() }

        val objPickedUpItemsAction =
            pObjActionManager.addAction(t("Go to Picked Up List"), R.drawable.picked_up)
        objPickedUpItemsAction.description = t("Close this list and open the Picked Up List")
        objPickedUpItemsAction.priority = MenuAction.Priority.MEDIUM
        objPickedUpItemsAction.shortcutKey = KeyCode.KEY_P
        objPickedUpItemsAction.setActionListener { openPickedUpList() }

        val objUndoAction = pObjActionManager.addAction(t("Undo Last Item Removing"), R.drawable.vct_undo)
        objUndoAction.description =
            t("Restore the last Item set as 'Picked Up' and removed from the list")
        objUndoAction.priority = MenuAction.Priority.MEDIUM
        objUndoAction.shortcutKey = KeyCode.KEY_Z
        objUndoAction.setActionListener { undoLastRemoval() }

        val objExpandAllAction = pObjActionManager.addActionWithOrder(
            t("Expand All Sections"), R.drawable.vct_expand_all,
            R.id.ACT_EXPAND_ALL
        )
        objExpandAllAction.description = t("Unfold all the sections to show its items")
        objExpandAllAction.priority = MenuAction.Priority.MEDIUM
        objExpandAllAction.setActionListener { refreshSearch() }

        val objCollapseAllAction = pObjActionManager.addActionWithOrder(
            t("Collapse All Sections"),
            R.drawable.vct_collapse_all, R.id.ACT_COLLAPSE_ALL
        )
        objCollapseAllAction.description = t("Fold all the sections to hide its items")
        objCollapseAllAction.priority = MenuAction.Priority.MEDIUM
        objCollapseAllAction.setActionListener { resetSearch() }

        val objInflateAction = pObjActionManager.addAction(t("Select Order"), R.drawable.sort)
        objInflateAction.description = t("Select a criteria to sort the Items")
        objInflateAction.priority = MenuAction.Priority.MEDIUM
        objInflateAction.shortcutKey = KeyCode.KEY_O
        objInflateAction.setActionListener { showOrderDialog() }

        val objStoresAction =
            pObjActionManager.addAction(t("Change Store"), R.drawable.store)
        objStoresAction.description = t("Change the active store")
        objStoresAction.priority = MenuAction.Priority.MEDIUM
        objStoresAction.shortcutKey = KeyCode.KEY_C
        objStoresAction.setActionListener { pslApp.showStores(this) }

        val objShareAction =
            pObjActionManager.addAction(t("Share List"), R.drawable.share)
        objShareAction.description =
            t("Share the items currently displayed in this list with other people")
        objShareAction.priority = MenuAction.Priority.MEDIUM
        objShareAction.setActionListener { shareList() }

        BaseFormActivity.itfApp.createServiceTask(pObjActionManager, this)
    }

    final override fun getIconDrawable(): Drawable {
        return getOverlayDrawable(R.drawable.shopping_list)
    }

    /**
     * Returns until loadListData has finished, which keeps this from touching the uninitialized
     * timer. After that it syncs when logged in, restarts the timer only for a logged-in user, and
     * lets execute react to a store change.
     */
    final override fun onReturn() {
        if (!isStarted) {
            return
        }

        super.onReturn()
        pslApp.syncIfLogged()
        if (pslApp.isLoggedIn) {
            mObjStateChangedDelayedSyncTimer.start()
        }
        execute()
    }

    /**
     * Adds two row actions after the inherited ones: price history for the selected row, and
     * picking the row up.
     */
    final override fun addRowActions(pArrGenericContextActions: ArrayList<MenuAction>) {
        super.addRowActions(pArrGenericContextActions)
        val objPriceAction = MenuAction.create(t("Prices"), R.drawable.price)

        objPriceAction.description = t("Show all the prices registered for the item")
        objPriceAction.priority = MenuAction.Priority.MEDIUM
        objPriceAction.shortcutKey = KeyCode.KEY_P
        objPriceAction.setActionListener {
            FrmItemList.launch(
                selectedRow.values, this
            )
        }
        pArrGenericContextActions.add(objPriceAction)
        val objExcludeAction = MenuAction.create(
            t("Set As Picked Up") + t(" (Default Action)"),
            R.drawable.selected
        )
        objExcludeAction.description =
            t("Set the item as 'Picked Up' and remove it from the Shopping List")
        objExcludeAction.priority = MenuAction.Priority.MEDIUM
        objExcludeAction.shortcutKey = KeyCode.KEY_U
        objExcludeAction.setActionListener {
            pickUpItem(
                selectedRow.values,
                selectedRow.index
            )
        }
        pArrGenericContextActions.add(objExcludeAction)
    }

    /**
     * Maps each ordering column to the binder that draws its section headers; "Description" is
     * also the default order set in init.
     */
    final override fun onOrderSchemesLoaded(pCltSectionGenerators: StringKeyMap<RowBinder>) {
        pCltSectionGenerators.add("Description", SmallCategory())
        pCltSectionGenerators.add("CategoryDescription", NormalCategory())
    }

    /**
     * Opening a row picks it up instead of showing the detail form.
     */
    final override fun openItem(pObjListRowEvent: StateSnapshot) {
        pickUpItem(pObjListRowEvent.values, pObjListRowEvent.index)
    }

    /**
     * execute runs before the timer is built, so the image managers exist before rows render. The
     * timer starts only for a logged-in user, and isStarted is set last.
     */
    final override fun loadListData() {
        super.loadListData()
        execute()
        val objTimerTask = Task { pslApp.refreshIfStale(this) }

        mObjStateChangedDelayedSyncTimer = DelayedSyncTimer(objTimerTask, 5000)
        if (pslApp.isLoggedIn) {
            mObjStateChangedDelayedSyncTimer.start()
        }
        isStarted = true
    }

    /**
     * Case and accent handling depend on strNormalize. A filter that normalizes to an empty string
     * matches every row, because contains accepts the empty string.
     */
    final override fun matches(pObjRow: StringKeyMap<Any>, pStrFilter: String): Boolean {
        val strRowDescription = StringUtil.strNormalize(pObjRow.strGet("Description"))
        val strFilter = StringUtil.strNormalize(pStrFilter)
        return strRowDescription.contains(strFilter)
    }

    /**
     * Returns early when the active store equals the one seen last time.
     */
    final override fun execute() {
        val objActiveStore = pslApp.activeStore

        val objLastSnapshot = lastSnapshot
        if (objLastSnapshot != null && objLastSnapshot == objActiveStore) {
            return
        }

        title = t("Shopping List") + " - " + pslApp.activeStoreDescription
        pslApp.updatePrivacyIndicator(mPctPrivacyIndicator)

        var booRefreshImageManagers = false
        // On a store change the list reloads and the undo snapshot is dropped, because it belongs
        // to the old store. Image managers are rebuilt only if the public-storage mode differs.
        if (lastSnapshot != null) {
            reloadList()
            undoSnapshot = null
            booRefreshImageManagers =
                mObjImageManager.isPublicStorage != pslApp.isPublicMode
        } else {
            // The first run always creates both image managers, which bindRowView and
            // onItemRemoved depend on.
            booRefreshImageManagers = true
        }

        if (booRefreshImageManagers) {
            mObjImageManager = ImageManager(this, "item", pslApp.isPublicMode)
            mObjCategoryImageManager = ImageManager(
                this,
                "category",
                pslApp.isPublicMode
            )
        }

        lastSnapshot = objActiveStore
    }

    /**
     * Reuses the recycled view and its tagged holder when one is given. Otherwise it creates a
     * holder whose image click selects the row and opens its context actions.
     */
    final override fun createView(pObjOnGetRowEvent: ViewState): View {
        val objConvertView: View

        val objHolder: ClsFourLinesHolder
        if (pObjOnGetRowEvent.view == null) {
            objHolder = ClsFourLinesHolder()
            objConvertView = objHolder.ctrGetView(
                inflater,
                pObjOnGetRowEvent.container
            )
            objHolder.image.setImageDrawable(emptyIcon)
            objHolder.options = menuActions
            objHolder.smallImage.visibility = View.GONE
            objHolder.image.setOnClickListener {
                selectedRow.copyFrom(objHolder.formModel)
                onRowContextRequested(selectedRow)
            }
        } else {
            objConvertView = pObjOnGetRowEvent.view!!
            objHolder = objConvertView.tag as ClsFourLinesHolder
        }

        val cltRow = pObjOnGetRowEvent.data
        val intItemId = pObjOnGetRowEvent.itemId

        // The first render of an item id binds the row and stores a binder with its state. Later
        // renders of that id restore the stored state instead of calling bindRowView.
        val objRowBinder = itemAdapter.getContentCache(intItemId) as Line4Binder?
        if (objRowBinder == null) {
            bindRowView(objHolder, cltRow)

            val newBinder = Line4Binder()
            newBinder.setGate(fastScroll)
            newBinder.saveState(objHolder)
            itemAdapter.setContentCacheAt(newBinder, intItemId)
        } else {
            objRowBinder.restoreState(objHolder)
        }
        // The summary and form model are refreshed on every render, cached or not.
        objHolder.summary = getItemDescription(cltRow)
        objHolder.fillFormModel(pObjOnGetRowEvent)

        return objConvertView
    }

    final override fun onPause() {
        super.onPause()
        pslApp.refreshListIfStale(this)
    }

    /**
     * execute passes this indicator to updatePrivacyIndicator, so it is assigned here. The price
     * status bar is added before the inherited setup runs.
     */
    final override fun setInitialState() {
        mPctPrivacyIndicator = ViewUtils.pctFindImageView(this, R.id.PCT_PRIVACY_INDICATOR)
        pslApp.updatePrivacyIndicator(mPctPrivacyIndicator)
        addPriceStatusBar()
        super.setInitialState()
    }
}
