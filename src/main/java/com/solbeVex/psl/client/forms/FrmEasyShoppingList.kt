package com.solbeVex.psl.client.forms

import android.view.View
import android.widget.LinearLayout
import app.callback.Task
import app.collection.StringKeyMap
import app.core.i18n.Translator
import com.solbeVex.psl.R
import com.solbeVex.psl.client.categories.CategoryDescriptionGenerator
import com.solbeVex.psl.client.categories.StateDescriptionGenerator
import com.solbeVex.psl.client.image.ImageManager
import org.torsaNix.KeyShortcuts
import org.torsaNix.ViewUtils
import org.torsaNix.actionmenu.ActionMenuManager
import org.torsaNix.actionmenu.MenuAction
import org.torsaNix.adapter.RowBinder
import org.torsaNix.adapter.ViewState
import org.torsaNix.forms.StateSnapshot
import org.torsaNix.guiComponents.holder.RowHolder

/**
 * The easy-mode shopping list of the active store, opened from FrmEasyStoreList: the items needed (state 1) and
 * already picked up (state 2), as functions.ClsEasyShoppingFunction lists them with their total; opening a row moves
 * it to the other state, and the items to buy are chosen in FrmItemSelectionList.
 */
class FrmEasyShoppingList : ItemSearchBaseForm() {

    init {
        emptyIconRes = R.drawable.shopping_list
        serviceName = "functions.ClsEasyShoppingFunction"
        detailFormClass = FrmItemDetail::class.java
        // Matches a key registered in onOrderSchemesLoaded, so the list starts grouped by state.
        pendingOrder = "State_Description"
        titleRowLayoutId = R.layout.lyt_privacy_indicator
    }

    private fun openItemSelection() {
        if (itfApp.checkAndMarkShown()) return

        val objParameters = FrmItemSelectionList.FormParameters()
        // The items chosen there are needed now: the list is read again to show them.
        objParameters.callback = Task { reloadList() }
        // The parameters are stored before the form opens, so FrmItemSelectionList finds them when
        // it starts.
        itfApp.setPendingData(objParameters)
        openActivity(FrmItemSelectionList::class.java)
    }

    override fun configureMenu(pObjActionManager: ActionMenuManager) {
        val objSelectAction = pObjActionManager.addAction(Translator.t("Select Items"), R.drawable.vct_item_selection)
        objSelectAction.description = Translator.t("Select the items to buy in this store")
        objSelectAction.priority = MenuAction.Priority.MEDIUM
        objSelectAction.shortcutKey = KeyShortcuts.KeyCode.KEY_A
        objSelectAction.setActionListener { openItemSelection() }
        super.configureMenu(pObjActionManager)
    }

    override fun onOrderSchemesLoaded(pCltSectionGenerators: StringKeyMap<RowBinder>) {
        // These keys are the order names; pendingOrder has to name one of them.
        pCltSectionGenerators.add("State_Description", StateDescriptionGenerator())
        pCltSectionGenerators.add("State_Category_Description", CategoryDescriptionGenerator())
    }

    /**
     * A picked up item goes back to needed and a needed one is picked up; the list is read again so the row moves to the
     * section of its new state.
     */
    override fun openItem(pObjListRowEvent: StateSnapshot) {
        val cltRow = pObjListRowEvent.values
        // Only state 2 goes back to 1; any other state, including needed, becomes 2.
        val intState = if (cltRow.intGet("N_State") == 2) 1 else 2
        // Set before execute, so the list is read again and synced once the new state has been
        // saved.
        session.setCallback {
            reloadList()
            pslApp.syncIfLogged()
        }
        // The row is named by user, device and id together, as in ItemIdentity.
        session.addPendingInput("strUser", cltRow.strGet("S_User"))
        session.addPendingInput("strDeviceId", cltRow.strGet("S_Id_Device"))
        session.addPendingInput("intItemId", cltRow.intGet("ID"))
        session.addPendingInput("intState", intState)
        session.execute("functions.ClsItemFunction", "setItemState", this, Translator.t("Updating item state..."))
    }

    /**
     * Picked up items are struck through.
     */
    override fun createView(pObjOnGetRowEvent: ViewState): View {
        val ctrView = super.createView(pObjOnGetRowEvent)
        val objHolder = ctrView.tag as RowHolder
        // Set both ways, so a needed row never keeps a strike.
        objHolder.headline.setBlnStrikeThrough(pObjOnGetRowEvent.data.intGet("N_State") == 2)
        return ctrView
    }

    /**
     * initList answers with the image of the active store, shown as the form's icon.
     */
    override fun loadListData() {
        val objStoreImageManager = ImageManager(this, "store", pslApp.isPublicMode)
        // strImage can be null; the shopping list icon is shown then.
        objStoreImageManager.setupTitleBarWithDefault(this, session.getNullableString("strImage"), R.drawable.shopping_list)
        super.loadListData()
        title = Translator.t("Shopping List") + " - " + pslApp.activeStoreDescription
        pslApp.updatePrivacyIndicator(ViewUtils.pctFindImageView(this, R.id.PCT_PRIVACY_INDICATOR))
    }

    override fun setInitialState() {
        // Not attached here: it is added by hand just below.
        val objLayout = inflater.inflate(R.layout.lyt_price_status, horizontalStatusBar, false) as LinearLayout
        mLytTotalPrice = objLayout
        horizontalStatusBar.addView(mLytTotalPrice)
        // The label is searched for in the status bar, so the layout has to be added first.
        mLblTotalPrice = ViewUtils.lblFindLabel(horizontalStatusBar, R.id.LBL_PRICE_STATUS)
        super.setInitialState()
    }
}
