/*
 * Adds global search and a total price bar to the list form. openGlobalSearch opens
 * FrmGlobalSearch with a callback. A NEW result opens a blank item form; any other result first
 * sets the item's state through addExistingItem, unless it is already active with state 1, and
 * then opens the matching editor. When a list reload is needed, the result is held in
 * pendingSearchResult until refreshFromDispatcher consumes it. refreshFromDispatcher also reads
 * the total price and the active store discount, and subclasses must bind mLytTotalPrice and
 * mLblTotalPrice before any refresh.
 */
package com.solbeVex.psl.client.forms

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import app.callback.ResultHolder
import app.collection.StringKeyMap
import app.core.i18n.Translator
import app.report.util.NumberFormatter
import app.core.text.StringUtil
import org.torsaNix.background.BusinessLogicDispatcher
import org.torsaNix.forms.FrmDetail
import org.torsaNix.guiComponents.ItfLabel

abstract class ItemSearchBaseForm : BaseListForm() {

    open class ItemFormSettings : ListFormSettings()

    /**
     * Result waiting for the list reload; cleared when consumed so its editor opens only once.
     */
    private var pendingSearchResult: FrmGlobalSearch.SearchResult? = null

    /**
     * A value of exactly 0.0 hides the total bar.
     */
    protected var totalPrice: Double = 0.0
    protected lateinit var mLytTotalPrice: LinearLayout
    protected lateinit var mLblTotalPrice: ItfLabel
    /**
     * Discount suffix shown beside the store; it becomes an empty string when the discount is 0.0.
     */
    protected lateinit var mStrActiveStoreDiscount: String

    private fun applyExistingItem(pObjGlobalSearchResult: FrmGlobalSearch.SearchResult) {
        // An item that is active (null counts as not active) with state 1 needs no server update,
        // so its editor opens at once without a reload.
        if (pObjGlobalSearchResult.active == true && pObjGlobalSearchResult.state == 1) {
            processSearchResult(pObjGlobalSearchResult, false)
            return
        }

        // The callback must be set before execute so it fires with the addExistingItem result.
        session.setCallback { processSearchResult(pObjGlobalSearchResult, true) }

        val itemId = pObjGlobalSearchResult.itemId
        // Identifies the item by user, device and id, plus the state and active flag to apply.
        session.addPendingInput("strUser", itemId.strUserId)
        session.addPendingInput("strDeviceId", itemId.strDeviceId)
        session.addPendingInput("intItemId", itemId.intId)
        session.addPendingInput("intState", pObjGlobalSearchResult.state)
        session.addPendingInput("blnActive", pObjGlobalSearchResult.active)
        session.execute("functions.ClsItemFunction", "addExistingItem", this, Translator.t("Setting the item state..."))
    }

    private fun processSearchResult(pObjResult: FrmGlobalSearch.SearchResult, pBlnRefreshList: Boolean) {
        if (pBlnRefreshList) {
            // Shows the strMessage returned by addExistingItem.
            Toast.makeText(this, session.getString("strMessage"), Toast.LENGTH_SHORT).show()
            pendingSearchResult = pObjResult
            // The editor opens later, from refreshFromDispatcher, once the reloaded list data has
            // arrived.
            reloadList()
        } else {
            openItemEditor(pObjResult)
        }

        // A sync is requested in both branches.
        pslApp.syncIfLogged()
    }

    private fun refreshFromDispatcher(dispatcher: BusinessLogicDispatcher) {
        readTotalPrice(dispatcher)
        updateTotalPriceView()

        val searchResult = pendingSearchResult

        // Opens the parked search result only after the total price is refreshed, then clears it.
        if (searchResult != null) {
            pendingSearchResult = null
            openItemEditor(searchResult)
        }

        val discount = dispatcher.getDouble("dblActiveStoreDiscount")
        if (discount != 0.0) {
            mStrActiveStoreDiscount = " (-" + NumberFormatter.format(discount, "#0.##") + "%)"
        } else {
            mStrActiveStoreDiscount = ""
        }
    }

    private fun openNewItemForm(pObjGlobalSearchResult: FrmGlobalSearch.SearchResult) {
        // Returns without opening anything when checkAndMarkShown reports true; the other openers
        // use the same guard.
        if (itfApp.checkAndMarkShown()) return

        val settings = FrmItemDetail.ItemParams()
        settings.state = FrmDetail.FormState.ADD
        settings.parentForm = this
        settings.serviceName = "functions.ClsItemFunction"
        // The search text prefills the description with its first letter capitalized.
        settings.description = StringUtil.strFirstLetterCapitalization(pObjGlobalSearchResult.searchString)

        itfApp.setPendingData(settings)
        openActivity(detailFormClass)
    }

    private fun openItemEditor(result: FrmGlobalSearch.SearchResult) {
        val action = result.action

        // A NOTHING action opens no editor.
        if (action == FrmGlobalSearch.RowAction.NOTHING) return

        // Builds a row map with the same keys as a list row: S_User, S_Id_Device and ID.
        val params = StringKeyMap<Any>()
        val itemId = result.itemId
        params.add("S_User", itemId.strUserId)
        params.add("S_Id_Device", itemId.strDeviceId)
        params.add("ID", itemId.intId)

        if (action == FrmGlobalSearch.RowAction.EDIT) {
            editItem(params)
        } else if (action == FrmGlobalSearch.RowAction.EDIT_CURRENT_STOCK) {
            editCurrentStock(params)
        } else {
            editQuantityToBuy(params)
        }
    }

    private fun dispatchSearchResult(pObjResult: FrmGlobalSearch.SearchResult) {
        if (pObjResult.action == FrmGlobalSearch.RowAction.NEW) {
            openNewItemForm(pObjResult)
        } else {
            applyExistingItem(pObjResult)
        }
    }

    override fun onEmptyFilter() {
        // Empty-filter refreshes read from session, while loadItems reads from the list-refresh
        // dispatcher.
        refreshFromDispatcher(session)
    }

    override fun loadItems() {
        refreshFromDispatcher(mObjListRefresh_BLDispatcher)
    }

    protected open fun readTotalPrice(pObjDispatcher: BusinessLogicDispatcher) {
        // When the key is missing, the total becomes 0.0, which hides the bar, and the error is
        // reported with the executing class and method.
        if (pObjDispatcher.outputs.containsKey("dblTotalPrice")) {
            totalPrice = pObjDispatcher.getDouble("dblTotalPrice")
        } else {
            totalPrice = 0.0
            var errorDetail = "The key value does not exist in the extra value collection"
            errorDetail += "\nKey value: dblTotalPrice"
            errorDetail += "\nExecuting class: " + pObjDispatcher.actionClass
            errorDetail += "\nExecuting method: " + pObjDispatcher.actionMethod
            errorDetail += "\nCurrent method: calculateTotalPrice"
            itfApp.reportTrappedErrorDetail("The key value does not exist in the extra value collection", errorDetail)
        }
    }

    protected fun editCurrentStock(pCltRow: StringKeyMap<Any>, pObjItemDetails: ResultHolder<FrmItemDetail.ItemDetailsOptions>? = null) {
        if (itfApp.checkAndMarkShown()) return

        val form = Intent(this, FrmCurrentStockEdition::class.java)
        val params = FrmCurrentStockEdition.FormParameters()
        params.itemList = this
        params.currentRow = pCltRow

        // When an item-details callback is supplied, it is passed on and updating is disabled.
        if (pObjItemDetails != null) {
            params.itemDetailCallback = pObjItemDetails
            params.updateEnabled = false
        }

        itfApp.setPendingData(params)
        startActivity(form)
    }

    protected fun editQuantityToBuy(pCltRow: StringKeyMap<Any>, pObjItemDetails: ResultHolder<FrmItemDetail.ItemDetailsOptions>? = null) {
        if (itfApp.checkAndMarkShown()) return

        val form = Intent(this, FrmQuantityToBuyEdition::class.java)
        val params = FrmQuantityToBuyEdition.FormParameters()
        params.setItemList(this)
        params.setCurrentRow(pCltRow)

        // As in editCurrentStock, a supplied item-details callback disables updating.
        if (pObjItemDetails != null) {
            params.setItemDetails(pObjItemDetails)
            params.setUpdateEnabled(false)
        }

        itfApp.setPendingData(params)
        startActivity(form)
    }

    protected fun openGlobalSearch() {
        if (itfApp.checkAndMarkShown()) return

        val callback = ResultHolder<FrmGlobalSearch.SearchResult> { dispatchSearchResult(it) }
        val container = FrmGlobalSearch.CallbackHolder()
        container.callback = callback
        itfApp.setPendingData(container)
        openActivity(FrmGlobalSearch::class.java)
    }

    protected fun updateTotalPriceView() {
        // Hidden only at exactly 0.0; otherwise the total is formatted with the pattern
        // ###,###,##0.00 and the bar is shown.
        if (totalPrice == 0.0) {
            mLytTotalPrice.visibility = View.GONE
        } else {
            val formattedPrice = NumberFormatter.format(totalPrice, "###,###,##0.00")
            mLblTotalPrice.text = formattedPrice
            mLytTotalPrice.visibility = View.VISIBLE
        }
    }
}
