/*
 * Lists stores against one item and lets the user relate or unrelate each store to it.
 * setInitialState reads RelatedStoresState from the form data, puts the item's identity into
 * hidden fields, and prepares the title prefix, overlay icons and the two context menus before
 * calling super. loadListData sets the title, creates and starts the sync timer, then marks the
 * form initialized. openItem and the menu actions call selectStore or unselectStore, whose
 * callbacks change the row in place, refresh the adapter and stamp lastUpdateTime.
 */
package com.solbeVex.psl.client.forms

import android.graphics.drawable.Drawable
import android.view.View
import com.solbeVex.psl.R
import shared.data.model.identity.ItemIdentity
import com.solbeVex.psl.client.Identifiable
import com.solbeVex.psl.client.image.ImageManager
import com.solbeVex.psl.client.timer.DelayedSyncTimer
import app.collection.StringKeyMap
import app.core.i18n.Translator
import org.torsaNix.actionmenu.ActionMenuManager
import org.torsaNix.actionmenu.ActionMenus
import org.torsaNix.actionmenu.MenuAction
import org.torsaNix.adapter.ViewState
import org.torsaNix.forms.BaseFormActivity
import org.torsaNix.forms.ListForm
import org.torsaNix.forms.StateSnapshot
import org.torsaNix.guiComponents.HiddenField
import org.torsaNix.guiComponents.holder.RowHolder
import java.util.Date

class FrmRelatedStoresList : BaseListForm(), Identifiable {
    /**
     * Exposed through the id property; holds the epoch milliseconds of the last completed select
     * or unselect callback, and stays null until one completes.
     */
    private var lastUpdateTime: Long? = null
    private lateinit var imgRelated: Drawable
    private lateinit var imgUnrelated: Drawable
    private lateinit var storeImageManager: ImageManager
    private var titlePrefix: String = ""
    private lateinit var selectedMenuItems: ArrayList<MenuAction>
    private lateinit var unselectedMenuItems: ArrayList<MenuAction>
    /**
     * Guards onReturn, because syncTimer is lateinit and only assigned in loadListData; touching
     * it earlier throws UninitializedPropertyAccessException.
     */
    private var initialized: Boolean = false
    private lateinit var syncTimer: DelayedSyncTimer
    private lateinit var hdnUserId: HiddenField
    private lateinit var hdnDeviceId: HiddenField
    private lateinit var hdnItemId: HiddenField
    private lateinit var parentList: ListForm

    init {
        emptyIconRes = R.drawable.store
        serviceName = "functions.ClsRelatedStoreFunction"
        detailFormClass = null
        pendingOrder = ""
    }

    /**
     * The listeners read selectedRow.values when clicked, not when built, so selectedRow must hold
     * the target row by then, as the image click handler in createView ensures.
     */
    private fun buildContextMenus() {
        val act = MenuAction.create(Translator.translate("Deselect"), R.drawable.unselected)
        act.description = Translator.translate("Break the relation between this store and the selected item")
        act.priority = MenuAction.Priority.MEDIUM
        act.setActionListener { _ -> unselectStore(selectedRow.values) }
        selectedMenuItems = arrayListOf(act)
        val act2 = MenuAction.create(Translator.translate("Select"), R.drawable.selected)
        act2.description = Translator.translate("Relate this store to the selected item")
        act2.priority = MenuAction.Priority.MEDIUM
        act2.setActionListener { _ -> selectStore(selectedRow.values) }
        unselectedMenuItems = arrayListOf(act2)
    }

    override fun configureMenu(menu: ActionMenuManager) {
        BaseFormActivity.itfApp.createServiceTask(menu, this)
    }

    /**
     * Reloads the parent so it reflects relations changed on this form.
     */
    override fun onExit() {
        parentList.reloadList()
    }

    /**
     * Before the first loadListData, nothing runs, not even super.onReturn.
     */
    override fun onReturn() {
        if (initialized) {
            super.onReturn()

            pslApp.syncIfLogged()
            if (pslApp.isLoggedIn) {
                syncTimer.start()
            }
        }
    }

    /**
     * Toggles the row: a selected row is unselected and vice versa; the !! throws
     * NullPointerException if B_Selected is missing from the row.
     */
    override fun openItem(state2: StateSnapshot) {
        val item = state2.values
        val selected = item.blnObjGet("B_Selected")!!
        if (selected) {
            unselectStore(item)
        } else {
            selectStore(item)
        }
    }

    override var id: Long?
        get() = lastUpdateTime
        set(id) {
            lastUpdateTime = id
        }

    override fun loadListData() {
        super.loadListData()
        title = titlePrefix + " - " + pslApp.activeStoreDescription
        // A new timer is built on every call; its task passes this form to refreshIfStale, and
        // 5000 is its second argument.
        syncTimer = DelayedSyncTimer({ pslApp.refreshIfStale(this) }, 5000)
        if (pslApp.isLoggedIn) {
            syncTimer.start()
        }
        initialized = true
    }

    /**
     * Offers only the action opposite to the row's current B_Selected state, so a selected row
     * sees only Deselect.
     */
    override fun showContextMenu(snapshot: StateSnapshot) {
        val holder = snapshot.component
        val title = Translator.translate("Contextual Actions for: ") + holder.summary
        val row = snapshot.values
        val selected = row.blnObjGet("B_Selected")!!
        if (selected) {
            ActionMenus.show(this, title, selectedMenuItems)
        } else {
            ActionMenus.show(this, title, unselectedMenuItems)
        }
    }

    /**
     * Read before loadListData has run, this throws because syncTimer is lateinit.
     */
    override val filter: DelayedSyncTimer
        get() = syncTimer

    /**
     * A holder is created only for a new view and kept in its tag; a recycled view reuses it,
     * while the bindings below run on every call.
     */
    override fun createView(data: ViewState): View {
        var v = data.view
        var holder: RowHolder
        if (v == null) {
            holder = RowHolder()
            // inflate the layout
            v = holder.createView(this.inflater, data.container)
            holder.smallImage.visibility = View.VISIBLE

            // Registered once per holder but reads formModel at click time, which is rebound below
            // on each call, so it copies whichever row the view currently shows.
            holder.image.setOnClickListener {
                val frm = selectedRow
                frm.copyFrom(holder.formModel)
                onRowContextRequested(frm)
            }
            // store the holder with the view.
            v.tag = holder
        } else {
            holder = v.tag as RowHolder
        }
        val obj = data.data
        // blnGet is used here, whereas openItem and showContextMenu use blnObjGet with !!.
        val img = if (obj.blnGet("B_Selected")) this.imgRelated else this.imgUnrelated
        val itemImage = obj.strNllGet("S_Image")
        storeImageManager.loadImageInto(itemImage, holder.image, emptyIcon)
        holder.smallImage.setImageDrawable(img)
        holder.headline.setText(obj.strGet("Description"))
        holder.summary = getItemDescription(obj)


        // formModel keeps the row values, position and holder that the image click handler copies
        // into selectedRow.
        val form = holder.formModel
        form.values = data.data
        form.index = data.position
        form.component = holder
        return v
    }

    override fun onPause() {
        super.onPause()
        pslApp.refreshListIfStale(this)
    }

    /**
     * Order matters: storeImageManager, the icons and both menus must exist before
     * super.setInitialState, since createView and showContextMenu use them.
     */
    override fun setInitialState() {
        val state2 = getFormData<RelatedStoresState>()
        storeImageManager = ImageManager(this, "store", pslApp.isPublicMode)
        loadSelectedItem()

        // These hold the user id, device id and integer id of the selected item taken from the
        // state.
        hdnUserId = createPanel("hdnStrUserId")
        hdnDeviceId = createPanel("hdnStrDeviceId")
        hdnItemId = createPanel("hdnIntItemId")

        val itemId = state2.selectedItemId
        hdnUserId.setValue(itemId.strUserId)
        hdnDeviceId.setValue(itemId.strDeviceId)
        hdnItemId.setValue(itemId.intId)
        val description = state2.selectedItemDescription
        titlePrefix = Translator.translate("Related Stores for ") + description
        parentList = state2.parentList
        imgRelated = getOverlayDrawable(R.drawable.selected_s2)
        imgUnrelated = getOverlayDrawable(R.drawable.unselected_s2)
        buildContextMenus()
        super.setInitialState()

    }

    private fun loadSelectedItem() {
        val state2 = getFormData<RelatedStoresState>()
        val imgLoader = ImageManager("item", pslApp.isPublicMode)
        val itemKey = state2.itemKey
        imgLoader.setupTitleBar(this, itemKey)
    }

    /**
     * The callback is set before the call so it is ready when the service answers; it marks both
     * B_Selected and B_ExistRelation on the same map the adapter shows.
     */
    private fun selectStore(item: StringKeyMap<Any>) {
        val data = StringKeyMap<Any>()
        BaseFormActivity.session.setCallback({
            item.set("B_Selected", true)
            item.set("B_ExistRelation", true)
            itemAdapter.notifyDataSetChanged()
            lastUpdateTime = Date().time
        })
        data.add("cltCurrentRow", item)
        BaseFormActivity.session.executeWithInputs(serviceName, "selectStore", this, Translator.translate("Selecting store..."), data)

    }

    /**
     * Only B_Selected is cleared; B_ExistRelation keeps whatever value it had.
     */
    private fun unselectStore(item: StringKeyMap<Any>) {
        val data = StringKeyMap<Any>()
        BaseFormActivity.session.setCallback({
                item.set("B_Selected", false)
                itemAdapter.notifyDataSetChanged()
            lastUpdateTime = Date().time
        })

        data.add("cltCurrentRow", item)
        BaseFormActivity.session.executeWithInputs(serviceName, "unselectStore", this, Translator.translate("Deselecting store..."), data)

    }

    /**
     * The opener must set every lateinit field before the form starts, or setInitialState throws
     * when reading them.
     */
    class RelatedStoresState : BaseListForm.ListFormSettings() {
        var itemKey: String? = null
        lateinit var parentList: ListForm
        lateinit var selectedItemDescription: String
        lateinit var selectedItemId: ItemIdentity
    }


}
