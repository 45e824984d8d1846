/*
 * Shows the prices recorded for one item, either only for the active store or across all stores,
 * and lets the user add, edit, sort, filter, synchronize and mark one price as the selected one.
 * setInitialState reads the FormParameters handed to the form and copies the filter flag and item
 * keys into hidden fields. It also builds the title icon and store indicator, then passes control
 * to the superclass. The hidden store-filter field is the shared state: the filter dialog writes
 * it, while updateStoreIndicator and execute read it to set the label and window title. Adding and
 * editing both store a PriceDetailParameters with setPendingData for the detail form, and
 * selecting a price runs a service call whose callback reloads the list.
 */
package com.solbeVex.psl.client.forms

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import com.solbeVex.psl.R
import com.solbeVex.psl.client.image.ImageManager as ImageFieldManager
import app.collection.StringKeyMap
import app.report.util.NumberFormatter
import app.core.text.StringUtil
import app.report.util.time.TimeUtil
import app.core.i18n.Translator
import org.torsaNix.KeyShortcuts.KeyCode
import org.torsaNix.ViewUtils
import org.torsaNix.actionmenu.ActionMenuManager
import org.torsaNix.actionmenu.MenuAction
import org.torsaNix.adapter.ViewState
import org.torsaNix.dialog.ElementChooser
import org.torsaNix.forms.BaseFormActivity
import org.torsaNix.forms.ListForm
import org.torsaNix.forms.StateSnapshot
import org.torsaNix.guiComponents.HiddenField
import org.torsaNix.guiComponents.ItfLabel
import org.torsaNix.guiComponents.holder.Line4Holder as ClsFourLinesHolder
import web.form.OptionItem
import web.form.OptionList

class FrmPriceList : BaseListForm(), ListFormCallbacks {

    /**
     * Form Hiddens
     */
    private lateinit var filterActiveStoreHidden: HiddenField
    /**
     * These hold the item keys copied from FormParameters in setInitialState; canAddItem and
     * canEditItem pass them on unchanged to the detail form.
     */
    private lateinit var userItemsHidden: HiddenField
    private lateinit var deviceItemsHidden: HiddenField
    private lateinit var itemIdHidden: HiddenField

    /**
     * Store Indicator
     */
    private lateinit var storeIndicatorLayout: LinearLayout
    private lateinit var storeIndicatorLabel: ItfLabel

    /**
     * The Item Description
     */
    private lateinit var itemDescription: String

    /**
     * The Title Bar Icon
     */
    private lateinit var titleBarIcon: Drawable

    /**
     * The Selected Icon
     */
    private lateinit var selectedIcon: Drawable

    /**
     * The Title Bar Privacy Indicator Image View
     */
    private lateinit var privacyIndicator: ImageView

    /**
     * The title Prefix
     */
    private var titlePrefix = ""

    /**
     * The Form Parameters
     */
    private lateinit var formParameters: FormParameters
    /**
     * Taken from FormParameters. When it is null, onExit reloads nothing.
     */
    private var detailForm: ListForm? = null

    /**
     * These base-class settings are assigned at construction, before setInitialState runs.
     * serviceName is also the service that selectPrice calls.
     */
    init {
        emptyIconRes = R.drawable.price
        serviceName = "functions.ClsPriceFunction"
        detailFormClass = FrmPriceDetail::class.java
        pendingOrder = "UnitPrice"
        titleRowLayoutId = R.layout.lyt_privacy_indicator
    }

    /**
     * Adds the Store Indicator at the top of the form
     */
    private fun addStoreIndicator() {
        // The layout is inflated with the status bar as parent but not attached, then added
        // explicitly. The label is looked up inside the status bar, so this runs once, before the
        // first updateStoreIndicator.
        storeIndicatorLayout = inflater.inflate(R.layout.lyt_store_horizontal, horizontalStatusBar, false) as LinearLayout
        horizontalStatusBar.addView(storeIndicatorLayout)
        storeIndicatorLabel = ViewUtils.lblFindLabel(horizontalStatusBar, R.id.LBL_STORE_HORIZONTAL)
    }

    /**
     * Updates the Store Indicator at the top of the form
     */
    private fun updateStoreIndicator() {
        // The !! throws if the hidden field holds no boolean, which is why setInitialState sets
        // the field before calling this.
        val text = if (filterActiveStoreHidden.getBooleanObject()!!)
            Translator.t("Filtering active store prices")
        else
            Translator.t("Showing all prices")
        storeIndicatorLabel.text = text
    }

    /**
     * Shows the Choose Filter Dialog
     */
    private fun showFilterDialog() {
        val options = OptionList()
        options.addItem("FILTER_STORE", Translator.t("Filter Active Store"))
        options.addItem("SHOW_ALL_STORES", Translator.t("Show All Stores"))
        // The current filter is preselected, so the dialog opens on the choice now in force.
        val filteringStore = filterActiveStoreHidden.getBooleanObject()!!
        if (filteringStore) {
            options.selectedValue = "FILTER_STORE"
        } else {
            options.selectedValue = "SHOW_ALL_STORES"
        }
        val dialog = ElementChooser()
        dialog.setCallback { item: OptionItem -> applyFilter(item) }
        dialog.showSingleChoice(Translator.t("Select a Filter"), options, this)
    }

    /**
     * Applies the filter chosen in the filter dialog
     */
    private fun applyFilter(pItem: OptionItem) {
        // Any value other than FILTER_STORE, including SHOW_ALL_STORES, turns the store filter
        // off. The indicator is updated before the reload, so the label already matches when the
        // new rows arrive.
        val filter = pItem.value as String
        if (filter == "FILTER_STORE") {
            filterActiveStoreHidden.setValue(true)
        } else {
            filterActiveStoreHidden.setValue(false)
        }
        updateStoreIndicator()
        reloadList()
    }

    /**
     * Asks the service to make the given row's price the selected one
     */
    private fun selectPrice(pCltRow: StringKeyMap<Any>) {
        // The success callback is registered before the row is queued and the call is executed.
        // The whole row goes to the service under the key cltCurrentRow.
        BaseFormActivity.session.setCallback{ showSelectionSuccess() }
        BaseFormActivity.session.addPendingInput("cltCurrentRow", pCltRow)
        BaseFormActivity.session.execute(serviceName, "selectPrice", this, Translator.t("Selecting the price..."))
    }

    /**
     * Reads titleText from formParameters, so it must run after formParameters is assigned. The
     * local itemDescription shadows the field and holds that title text. The resulting icon is
     * kept in titleBarIcon so both detail-parameter builders can reuse it.
     */
    private fun createTitleIcon() {
        val itemDescription = formParameters.titleText
        val imageFieldManager = ImageFieldManager("item", pslApp.isPublicMode)
        imageFieldManager.setupTitleBar(this, itemDescription)
        titleBarIcon = imageFieldManager.titleBarIcon
    }

    /**
     * Adds four actions: New (N), Select Order (O), Synchronize (Y) and Select Filter (I), all
     * with MEDIUM priority. It then hands the manager and this form to createServiceTask.
     */
    override fun configureMenu(pObjActionManager: ActionMenuManager) {
        //
        // Add Action
        //
        pObjActionManager.addAction(Translator.t("New"), R.drawable.vct_add).let {
            it.description = Translator.t("Add a new item")
            it.priority = MenuAction.Priority.MEDIUM
            it.setShortcut(KeyCode.KEY_N)
            it.setActionListener {addItem()}
        }
        //
        // Sort Action
        //
        pObjActionManager.addAction(Translator.t("Select Order"), R.drawable.sort).let {
            it.description = Translator.t("Select a criteria to sort the Items")
            it.priority = MenuAction.Priority.MEDIUM
            it.setShortcut(KeyCode.KEY_O)
            it.setActionListener {showOrderDialog()}
        }
        //
        // Synchronize Action
        //
        MenuAction().let {
            // This action is built by hand with a fixed id of 1 and registered directly instead of
            // going through addAction.
            it.id = 1
            it.title = Translator.t("Synchronize")
            it.iconId = R.drawable.vct_sync
            it.description = Translator.t("Perform a two way synchronization between your device and cloud server")
            it.priority = MenuAction.Priority.MEDIUM
            it.setShortcut(KeyCode.KEY_Y)
            // This starts the app-wide two-way synchronization and does not reload this list
            // itself.
            it.setActionListener {pslApp.synchronize()}
            pObjActionManager.registerAction(it)
        }
        //
        // Choose Filter Action
        //
        pObjActionManager.addAction(Translator.t("Select Filter"), R.drawable.filter).let {
            it.description = Translator.t("Select a filter to limit the showed Items")
            it.priority = MenuAction.Priority.MEDIUM
            it.setShortcut(KeyCode.KEY_I)
            it.setActionListener {showFilterDialog()}
        }

        //
        // Add the Extension Actions if any
        //
        BaseFormActivity.itfApp.createServiceTask(pObjActionManager, this)
    }

    /**
     * Always returns true after storing a PriceDetailParameters as pending data. The store fields
     * come from the app's active store, so the detail form receives that store whatever the list
     * filter currently shows.
     */
    override fun canAddItem(): Boolean {
        FrmPriceDetail.PriceDetailParameters().let {
            it.userItems = userItemsHidden.getStringValue()
            it.deviceItems = deviceItemsHidden.getStringValue()
            // This assumes the hidden field holds a number. setInitialState fills it from
            // formParameters.itemId, which defaults to 0.
            it.itemId = itemIdHidden.getIntegerObject().toInt()
            it.itemDescription = itemDescription
            pslApp.activeStore.let { store ->
                it.userStores = store.strUserId
                it.deviceStores = store.strDeviceId
                it.storeId = store.intId
            }
            it.storeDescription = pslApp.activeStoreDescription
            it.titleImage = titleBarIcon
            BaseFormActivity.itfApp.setPendingData(it)
            return true
        }
    }

    /**
     * Reloads the caller's list form, if one was passed in, so its rows can reflect price changes
     * made here.
     */
    override fun onExit() {
        detailForm?.reloadList()
    }

    /**
     * Unlike canAddItem, the store ids and description come from the tapped row rather than the
     * active store, so the detail form gets the row's own store. It always returns true.
     */
    override fun canEditItem(pCltRow: StringKeyMap<Any>): Boolean {
        FrmPriceDetail.PriceDetailParameters().let {
            it.userItems = userItemsHidden.getStringValue()
            it.deviceItems = deviceItemsHidden.getStringValue()
            it.itemId = itemIdHidden.getIntegerObject().toInt()
            it.itemDescription = itemDescription
            it.userStores = pCltRow.strGet("S_User_Stores")
            it.deviceStores = pCltRow.strGet("S_Device_Stores")
            it.storeId = pCltRow.intGet("N_Store")
            it.storeDescription = pCltRow.strGet("S_StoreDescription")
            it.titleImage = titleBarIcon
            BaseFormActivity.itfApp.setPendingData(it)
            return true
        }
    }

    /**
     * Select Price is added after the superclass's row actions. Its listener reads selectedRow
     * when clicked, and createView's image click fills selectedRow just before the context menu
     * opens.
     */
    override fun addRowActions(pArrGenericContextActions: ArrayList<MenuAction>) {
        super.addRowActions(pArrGenericContextActions)

        //
        // Select Price Action
        //
        MenuAction.create(Translator.t("Select Price"), R.drawable.selected).let {
            it.description = Translator.t("Select the price of this concrete brand and presentation as the default for the item. Total purchase calculations will use this price.")
            it.priority = MenuAction.Priority.MEDIUM
            it.setShortcut(KeyCode.KEY_S)
            it.setActionListener { selectPrice(selectedRow.values) }
            pArrGenericContextActions.add(it)
        }
    }

    /**
     * Reloads first so the rows are redrawn with fresh B_Selected values, then shows a short toast
     * and calls syncIfLogged on the app.
     */
    fun showSelectionSuccess() {
        val message = Translator.t("The price has been selected successfully")
        reloadList()
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        pslApp.syncIfLogged()
    }

    /**
     * After the base load, execute refreshes the window title from the current filter state.
     */
    override fun loadListData() {
        super.loadListData()
        execute()
    }

    /**
     * Builds the title from titlePrefix. For example, with the prefix "Prices for Milk" and the
     * filter on, the title is "Prices for Milk - " followed by the active store description; with
     * the filter off, the translated "(All Stores)" takes its place.
     */
    override fun execute() {
        if (filterActiveStoreHidden.getBoolean()) {
            title = titlePrefix + " - " + pslApp.activeStoreDescription
        } else {
            title = titlePrefix+ " - " + Translator.t("(All Stores)")
        }
    }

    /**
     * Uses a view holder: a null view gets a new four-line holder and inflated view, and otherwise
     * the holder is read back from the view's tag. Each call then rebinds the icon, the lines and
     * the form model, so a recycled row shows the data of its new position.
     */
    override fun createView(pObjOnGetRowEvent: ViewState): View {
        var sView = pObjOnGetRowEvent.view
        val sHolder: ClsFourLinesHolder
        if(sView == null) {
            sHolder = ClsFourLinesHolder()
            sView = sHolder.ctrGetView(inflater, pObjOnGetRowEvent.container)
            sHolder.formModel = StateSnapshot()
            sHolder.options = menuActions
            //
            // The image is clickable for context menu requests
            //
            sHolder.smallImage.visibility = View.GONE
            // formModel is read when the click happens, not when the view is created. After
            // recycling, the click therefore reports the row currently bound, copying it into
            // selectedRow before the context menu is requested.
            sHolder.image.setOnClickListener {
                //
                // Get the Selection
                //
                selectedRow.values = sHolder.formModel.values
                selectedRow.index = sHolder.formModel.index
                selectedRow.component = sHolder.formModel.component
                //
                // Request the Context Menu
                //
                onRowContextRequested(selectedRow)
            }
        } else {
            sHolder = sView.tag as ClsFourLinesHolder
        }
        //
        // Image: marks the selected price
        //
        val sImage = if (pObjOnGetRowEvent.data.blnGet("B_Selected")) selectedIcon else emptyIcon
        // Rows flagged B_Selected show the overlay icon built in setInitialState, and all others
        // show emptyIcon.
        sHolder.image.setImageDrawable(sImage)
        //
        // Headline
        //
        val sDblUnitPrice = pObjOnGetRowEvent.data.dblObjGet("F_UnitPrice")
        // The !! throws if F_UnitPrice is missing or null. The pattern asks for two to four
        // decimals, so a unit price of 1234.5 appears as 1,234.50.
        val sUnitPriceFormat = NumberFormatter.format(sDblUnitPrice!!, "###,###,##0.00##")
        val sResourceString = Translator.t("Price per unit: ")
        val sText = "$sResourceString$sUnitPriceFormat"
        sHolder.headline.text = sText
        //
        // Line 2
        //
        val sDescription = pObjOnGetRowEvent.data.strGetSuppressingNull("Description")
        if (StringUtil.isEmpty(sDescription)){
            sHolder.line2.visibility = View.GONE
        } else {
            sHolder.line2.visibility = View.VISIBLE
            sHolder.line2.text = sDescription
        }
        //
        // Line 3
        //
        val sDblPrice = pObjOnGetRowEvent.data.dblGet("F_Price")
        // Price uses two decimals and the pack quantity up to four. For example, a price of 3.5, a
        // quantity of 0.75 and the unit "kg" give "Price: 3.50 | Pack: 0.75 kg".
        var sInvolvedQuantity = pObjOnGetRowEvent.data.dblGetSuppressingNull("F_Quantity")
        val sAmountFormat = NumberFormatter.format(sDblPrice, "###,###,##0.00")
        val sQuantityFormat = NumberFormatter.format(sInvolvedQuantity, "###,###,##0.00##")
        var text3 = Translator.t("Price: ") + sAmountFormat + " | " +
                Translator.t("Pack: ") + sQuantityFormat
        val unitDescriptor = pObjOnGetRowEvent.data.strGet("S_UnitDescription")
        // The unit is appended only when present, so the line never ends in a bare space.
        if (StringUtil.isNotEmpty(unitDescriptor)) {
            text3 = "$text3 $unitDescriptor"
        }
        sHolder.line3.text = text3
        //
        // Line 4
        //
        val updateInfoText = Translator.t("Last Update: ") + TimeUtil.format(pObjOnGetRowEvent.data.datGet("D_LastUpdate")) + " | " +
                Translator.t("Store: ") + pObjOnGetRowEvent.data.strGet("S_StoreDescription")
        sHolder.line4.text = updateInfoText
        //
        // Assign the Summary
        //
        sHolder.summary = getItemDescription(pObjOnGetRowEvent.data)
        //
        // Form Model
        //
        sHolder.formModel.values = pObjOnGetRowEvent.data
        // The holder keeps its row data, its position and itself, so the image click handler can
        // rebuild selectedRow later.
        sHolder.formModel.index = pObjOnGetRowEvent.position
        sHolder.formModel.component = sHolder

        return sView
    }

    /**
     * Order matters here. formParameters must be read before createTitleIcon and before the hidden
     * fields are filled. The filter field must be set before updateStoreIndicator reads it. The
     * superclass runs last, after every lateinit field in this form is assigned.
     */
    override fun setInitialState() {
        //
        // Update the Privacy Indicator
        //
        privacyIndicator = ViewUtils.pctFindImageView(this, R.id.PCT_PRIVACY_INDICATOR)
        pslApp.updatePrivacyIndicator(privacyIndicator)
        //
        // Form Parameters
        //
        formParameters = getFormData<FormParameters>()
        //
        // Create the Title Icon
        //
        createTitleIcon()
        //
        // Basic Filters
        //
        filterActiveStoreHidden = createPanel("hdnBlnFilterActiveStore")
        // The !! calls in updateStoreIndicator and showFilterDialog depend on this value having
        // been set.
        filterActiveStoreHidden.setValue(formParameters.active)
        //
        // Store Indicator
        //
        addStoreIndicator()
        updateStoreIndicator()
        //
        // More Filters
        //
        userItemsHidden = createPanel("hdnStrUserItems")
        userItemsHidden.setValue(formParameters.userItems)
        deviceItemsHidden = createPanel("hdnStrDeviceItems")
        deviceItemsHidden.setValue(formParameters.deviceItems)
        itemIdHidden = createPanel("hdnIntItemId")
        itemIdHidden.setValue(formParameters.itemId)
        itemDescription = formParameters.itemDescription
        //
        // Update Title & Image
        //
        titlePrefix = Translator.t("Prices for ") + itemDescription
        // The overlay icon is built once here and reused by every row whose B_Selected flag is
        // set.
        selectedIcon = getOverlayDrawable(R.drawable.selected)
        detailForm = formParameters.detailForm
        //
        // Superclass
        //
        super.setInitialState()
    }

    /**
     * Holds the Form Parameters
     */
    class FormParameters : BaseListForm.ListFormSettings() {
        /**
         * Filter Active Store Flag
         */
        var active = false

        /**
         * User Items List
         */
        lateinit var userItems: String

        /**
         * Device Items List
         */
        lateinit var deviceItems: String

        /**
         * Item Id
         */
        var itemId = 0

        /**
         * Item Description
         */
        lateinit var itemDescription: String

        /**
         * The Detail Form
         */
        var detailForm: ListForm? = null

        /**
         * Form Title
         */
        var titleText: String? = null
    }
}//End Class
