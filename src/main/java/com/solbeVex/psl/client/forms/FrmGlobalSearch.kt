/*
 * Runs a global item search as a list form and hands the user's pick back to whoever opened it.
 * setInitialState takes a ResultHolder from the CallbackHolder form data and prepares the overlay
 * drawables and image managers. loadListData then sets the title and calls toggleSearch. Row
 * opening, the four row context actions, the New menu action and the empty-list button all go
 * through selectRow or addNew. Each builds a SearchResult, sets it on the callback and finishes
 * the form. createView caches each position's bound state in a Line2Binder, so bindRow runs only
 * on a cache miss.
 */
package com.solbeVex.psl.client.forms

import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import com.solbeVex.psl.R
import com.solbeVex.psl.client.image.ImageManager
import com.solbeVex.psl.client.categories.NormalCategory
import com.solbeVex.psl.client.categories.SmallCategory
import org.torsaNix.KeyShortcuts
import org.torsaNix.actionmenu.ActionEvent
import org.torsaNix.actionmenu.ActionMenuManager
import org.torsaNix.actionmenu.MenuAction
import org.torsaNix.adapter.RowBinder
import org.torsaNix.adapter.ViewState
import org.torsaNix.forms.BaseFormActivity
import org.torsaNix.forms.ListForm
import org.torsaNix.forms.StateSnapshot
import org.torsaNix.guiComponents.binding.Line2Binder
import org.torsaNix.guiComponents.holder.Line2Holder
import app.callback.ResultHolder
import app.collection.StringKeyMap
import app.core.text.StringUtil
import app.util.lang.NullSafe
import app.core.i18n.Translator
import shared.data.model.identity.ItemIdentity

class FrmGlobalSearch : BaseListForm() {
    // region Members
    private var title: String = ""

    private lateinit var imageManager: ImageManager

    private lateinit var categoryImageManager: ImageManager

    /**
     * Drawables for the state overlay that bindRow picks per row; setInitialState assigns these
     * and the other lateinit fields.
     */
    private lateinit var neededImage: Drawable

    private lateinit var unneededImage: Drawable

    private lateinit var unselectedImage: Drawable

    /**
     * Action to be called to notify the selected result.
     */
    private lateinit var callback: ResultHolder<SearchResult>
    // endregion


    init {
        this.serviceName = "functions.ClsGlobalSearchFunction"
        this.emptyIconRes = R.drawable.global_search
        this.detailFormClass = null
        this.showFastScroll = true
        this.allowAdd = true
        // Description is also one of the order keys that onOrderSchemesLoaded registers.
        this.pendingOrder = "Description"
    }

    /**
     * Builds the item's identity from the S_User, S_Id_Device and ID columns, hands the result to
     * the callback, then closes the form; callback must already be set by setInitialState.
     */
    private fun selectRow(pObjRow: StringKeyMap<Any?>, pAction: RowAction) {
        val searchResult = SearchResult()

        searchResult.itemId = ItemIdentity(pObjRow, "S_User", "S_Id_Device", "ID")
        // A row with no N_State gives state -1, since the default replaces the null before the
        // cast and toInt.
        searchResult.state = (NullSafe.vrnSuppressNull(pObjRow.intObjGet("N_State"), -1) as Number).toInt()
        searchResult.active = pObjRow.blnObjGet("B_Active")
        searchResult.action = pAction

        callback.setResult(searchResult)

        finish()
    }

    /**
     * Carries the typed search text instead of a row, so the receiver can start a new item from
     * it; itemId, state and active stay unset.
     */
    private fun addNew() {
        val searchResult = SearchResult()

        searchResult.searchString = searchText.text.toString()
        searchResult.action = RowAction.NEW

        callback.setResult(searchResult)

        finish()
    }


    @Suppress("UNUSED_PARAMETER")
    private fun handleAddNew(pForm: FrmGlobalSearch, @Suppress("UNUSED_PARAMETER") pObjEvent: ActionEvent) {
        pForm.addNew()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun handleCancel(pForm: FrmGlobalSearch, @Suppress("UNUSED_PARAMETER") pObjEvent: ActionEvent) {
        pForm.finish()
    }

    /**
     * Reads selectedRow, which handleRowClick fills from the tapped holder before it requests the
     * context menu.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun handleAddAndEdit(pForm: FrmGlobalSearch, @Suppress("UNUSED_PARAMETER") pObjEvent: ActionEvent) {
        pForm.selectRow(pForm.selectedRow.values, RowAction.EDIT)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun handleAddAndEditStock(pForm: FrmGlobalSearch, @Suppress("UNUSED_PARAMETER") pObjEvent: ActionEvent) {
        pForm.selectRow(pForm.selectedRow.values, RowAction.EDIT_CURRENT_STOCK)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun handleAddAndEditQuantity(pForm: FrmGlobalSearch, @Suppress("UNUSED_PARAMETER") pObjEvent: ActionEvent) {
        pForm.selectRow(pForm.selectedRow.values, RowAction.EDIT_QUANTITY)
    }

    /**
     * Sends NOTHING, the same action openItem sends, which matches the "(Default Action)" label.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun handleAddAsNeeded(pForm: FrmGlobalSearch, @Suppress("UNUSED_PARAMETER") pObjEvent: ActionEvent) {
        pForm.selectRow(pForm.selectedRow.values, RowAction.NOTHING)
    }

    /**
     * Copying the holder's form model first makes every context action below act on this row.
     */
    private fun handleRowClick(pForm: FrmGlobalSearch, pHolder: Line2Holder, @Suppress("UNUSED_PARAMETER") pObjView: View) {
        pForm.selectedRow.copyFrom(pHolder.formModel)
        pForm.onRowContextRequested(pForm.selectedRow)
    }

    /**
     * The empty-list button does what the New menu action does.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun handleEmptyListAdd(pForm: FrmGlobalSearch, @Suppress("UNUSED_PARAMETER") pObjView: View) {
        pForm.addNew()
    }

    /**
     * The item's own image wins; the category image is the fallback, and a null URL is set when
     * both are missing.
     */
    private fun bindRow(pHolder: Line2Holder, pRow: StringKeyMap<Any?>) {
        // Image URL.
        val s = pRow.strGet("S_Image")

        if (s != null) {
            pHolder.imageUrl = imageManager.getImageUrl(s)
        } else {
            val categoryImage = pRow.strGet("S_Category_Image")
            if (categoryImage != null) {
                pHolder.imageUrl = categoryImageManager.getImageUrl(categoryImage)
            } else {
                pHolder.imageUrl = null
            }
        }

        // Image.
        pHolder.image.setImageDrawable(emptyIcon)

        // Load summary.
        pHolder.headline.text = pRow.strGet("Description")
        // A missing category shows the translated "Nothing" after the "Category: " prefix.
        val categoryDescription: String = NullSafe.vrnSuppressNull(pRow.strGet("CategoryDescription"), Translator.t("Nothing"))
        pHolder.line2.text = Translator.t("Category: ") + categoryDescription

        val nState = pRow.intObjGet("N_State")
        var overlayDrawable: Drawable

        // N_State 1 with B_Active true gives neededImage, and N_State 0 with B_Active true gives
        // unneededImage; a null state or an inactive item always gives unselectedImage.
        overlayDrawable = if (nState == null) {
            unselectedImage
        } else if (!pRow.blnGet("B_Active")/* if the item is not active*/) {
            unselectedImage
        } else {
            if (nState == 1) neededImage else unneededImage
        }

        pHolder.smallImage.setImageDrawable(overlayDrawable)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    override fun configureMenu(pObjActionManager: ActionMenuManager) {
        var action: MenuAction = pObjActionManager.addAction(Translator.t("New"), R.drawable.vct_add)
        action.setDescription(Translator.t("Add a new item"))
        action.setPriority(MenuAction.Priority.MEDIUM)
        action.setShortcut(KeyShortcuts.KeyCode.KEY_N)

        action.setActionListener { pObjEvent: ActionEvent -> handleAddNew(this, pObjEvent) }

        action = pObjActionManager.addAction(Translator.t("Cancel"), R.drawable.cancel)
        action.setDescription(Translator.t("Cancel the global search closing this form"))
        action.setPriority(MenuAction.Priority.MEDIUM)

        action.setActionListener { pObjEvent: ActionEvent -> handleCancel(this, pObjEvent) }

        // Common toolbar actions are added after this form's own two actions.
        BaseFormActivity.ToolbarBuilder.addCommonActions(pObjActionManager, this)
    }

    override fun getIconDrawable(): Drawable {
        return getOverlayDrawable(R.drawable.global_search)
    }

    /**
     * Each context action maps to one RowAction through selectRow. E, C and Q are shortcuts for
     * the three edit actions, while Add as Needed has none.
     */
    override fun addRowActions(pArrGenericContextActions: ArrayList<MenuAction>) {
        var action: MenuAction

        action = MenuAction.create(Translator.t("Add and Edit"), R.drawable.edit)
        action.setDescription(Translator.t("Add the item to the list and edit it"))
        action.setPriority(MenuAction.Priority.MEDIUM)
        action.setShortcut(KeyShortcuts.KeyCode.KEY_E)
        action.setActionListener { pObjEvent: ActionEvent -> handleAddAndEdit(this, pObjEvent) }

        pArrGenericContextActions.add(action)

        action = MenuAction.create(Translator.t("Add and Edit Current Stock"), R.drawable.level)
        action.setDescription(Translator.t("Add the item to the list and enter a new current stock"))
        action.setPriority(MenuAction.Priority.MEDIUM)
        action.setShortcut(KeyShortcuts.KeyCode.KEY_C)
        action.setActionListener { pObjEvent: ActionEvent -> handleAddAndEditStock(this, pObjEvent) }

        pArrGenericContextActions.add(action)

        action = MenuAction.create(Translator.t("Add and Edit Quantity to Buy"), R.drawable.number)
        action.setDescription(Translator.t("Add the item to the list and edit directly the amount needed to buy"))
        action.setPriority(MenuAction.Priority.MEDIUM)
        action.setShortcut(KeyShortcuts.KeyCode.KEY_Q)
        action.setActionListener { pObjEvent: ActionEvent -> handleAddAndEditQuantity(this, pObjEvent) }

        pArrGenericContextActions.add(action)

        action = MenuAction.create(Translator.t("Add as Needed") + Translator.t(" (Default Action)"), R.drawable.needed)
        action.setDescription(Translator.t("Add the item and mark it as needed"))
        action.setPriority(MenuAction.Priority.MEDIUM)
        action.setActionListener { pObjEvent: ActionEvent -> handleAddAsNeeded(this, pObjEvent) }

        pArrGenericContextActions.add(action)
    }


    /**
     * Section binders are keyed by column name: Description gets SmallCategory and
     * CategoryDescription gets NormalCategory.
     */
    override fun onOrderSchemesLoaded(pCltSectionGenerators: StringKeyMap<RowBinder?>) {
        pCltSectionGenerators.add("Description", SmallCategory())
        pCltSectionGenerators.add("CategoryDescription", NormalCategory())
    }

    /**
     * Opening a row is the same as Add as Needed: it returns RowAction.NOTHING.
     */
    override fun openItem(pObjListRowEvent: StateSnapshot) {
        selectRow(pObjListRowEvent.values, RowAction.NOTHING)
    }

    override fun onEmptyViewReady(pObjSetEmptyListContentEvent: ListForm.EmptyViewHolder) {
        // The non-null assertions require the empty view to supply both the label and the create
        // button; either being null throws.
        val tvEmpty = pObjSetEmptyListContentEvent.emptyLabel!!

        tvEmpty.text = Translator.t("The searched text does not match with any existing item")
        tvEmpty.setTextColor(ContextCompat.getColor(this, R.color.group_4_a))

        val btnEmpty = pObjSetEmptyListContentEvent.createButton!!

        btnEmpty.setOnClickListener { pObjView: View -> handleEmptyListAdd(this, pObjView) }
        btnEmpty.text = Translator.t("Tap to create a new item")
        btnEmpty.visibility = View.VISIBLE
    }

    override fun loadListData() {
        super.loadListData()

        title = Translator.t("Global Search")

        // The title joins the translated label with the active store's description, separated by "
        // - ".
        setTitle(title + " - " + pslApp.activeStoreDescription)

        // The hide-search button is hidden before toggleSearch is called.
        hideSearchButton.visibility = View.GONE

        toggleSearch()
    }


    override fun matches(pObjRow: StringKeyMap<Any?>, pStrFilter: String): Boolean {
        // Only the Description column is searched; both it and the filter go through strNormalize
        // before the substring test, so category text never matches.
        return StringUtil.strNormalize(pObjRow.strGet("Description")).contains(StringUtil.strNormalize(pStrFilter))
    }

    /**
     * A recycled view reuses the Line2Holder kept in its tag. A new holder gets the placeholder
     * image, the menu actions and the click listener only once, when it is created.
     */
    override fun createView(pObjOnGetRowEvent: ViewState): View {
        val view: View
        val holder: Line2Holder
        val recycledView = pObjOnGetRowEvent.view

        if (recycledView === null) {
            holder = Line2Holder()
            view = holder.createView(inflater, pObjOnGetRowEvent.container)

            holder.image.setImageDrawable(emptyIcon)
            holder.options = menuActions
            holder.image.setOnClickListener { pObjView: View -> handleRowClick(this, holder, pObjView) }
        } else {
            view = recycledView
            holder = view.tag as Line2Holder
        }

        // Now get the row.
        val row = pObjOnGetRowEvent.data
        // Now get the position.
        val position = pObjOnGetRowEvent.itemId
        // For the items adapter we'll use lazy loading, first get if exists the associated binder.
        val binder = itemAdapter.getContentCache(position)

        // If we don't have this binder load it.
        if (binder === null) {
            // Cache miss: bind from the row data, then store the holder state in a new binder at
            // this position for later scrolls.
            bindRow(holder, row)

            // Create a new binder, so next time we don't need to reload all the data again.
            val newBinder = Line2Binder()
            // Set the gate.
            newBinder.setGate(fastScroll)
            // Save the state.
            newBinder.saveState(holder)
            // Put the binder.
            itemAdapter.setContentCacheAt(newBinder, position)
        } else {
            // Cache hit: the stored state replaces a fresh bind, so bindRow is skipped for this
            // position.
            binder.restoreState(holder)
        }

        // Summary and form model are refreshed on every call, cached or not, so handleRowClick
        // always copies the row now shown.
        holder.summary = getItemDescription(row)
        // Update the form model.
        holder.fillFormModel(pObjOnGetRowEvent)

        return view
    }

    /**
     * Every lateinit field except the result fields is assigned before super.setInitialState runs.
     */
    @Suppress("UNCHECKED_CAST")
    override fun setInitialState() {
        // First get the callback.
        val formData = getFormData<CallbackHolder>()

        neededImage = getOverlayDrawable(R.drawable.needed_small)
        unneededImage = getOverlayDrawable(R.drawable.unneeded_small)
        unselectedImage = getOverlayDrawable(R.drawable.unselected_s2)

        imageManager = ImageManager(this, "item", pslApp.isPublicMode)
        categoryImageManager = ImageManager(this, "category", pslApp.isPublicMode)

        callback = formData.callback

        super.setInitialState()
    }

    // region SearchResult
    enum class RowAction {
        /**
         * NOTHING is sent by openItem and Add as Needed, NEW by addNew, and the three EDIT values
         * by the edit context actions.
         */
        NOTHING,
        NEW,
        EDIT,
        EDIT_CURRENT_STOCK,
        EDIT_QUANTITY
    }

    /**
     * Which fields are set depends on action. NEW sets only searchString, and the other actions
     * set itemId, state and active, so reading an unset lateinit field throws.
     */
    inner class SearchResult {
        lateinit var itemId: ItemIdentity

        var state: Int = 0

        lateinit var searchString: String

        lateinit var action: RowAction

        var active: Boolean? = null
    }
    // endregion

    // region CallbackHolder
    class CallbackHolder : BaseListForm.ListFormSettings() {
        /**
         * Supplied by the opener through the form data; setInitialState copies it into the form's
         * callback field.
         */
        lateinit var callback: ResultHolder<SearchResult>
    }
    // endregion
}
