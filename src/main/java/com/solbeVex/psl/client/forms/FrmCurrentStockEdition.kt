/*
 * Shows an editable current-stock form for one item and computes how much of it to buy. onPostInit
 * builds the controls from the caller's FormParameters, then runs the "retrieveData" function on
 * the shared session, and its callback loadItemData fills images, target stock and pack size.
 * targetStock and packSize, set there, drive updateQuantityToBuy, which reruns on every edit of
 * the stock box. Saving validates the input, runs "save", and onSaveComplete reports back, reloads
 * the list, closes the form and notifies any item-detail callback.
 */
package com.solbeVex.psl.client.forms

import android.text.Editable
import android.text.TextWatcher
import android.widget.ImageView
import android.widget.Toast
import app.callback.ResultHolder
import app.collection.StringKeyMap
import app.report.util.NumberFormatter
import app.util.lang.NullSafe
import app.core.i18n.Translator
import com.solbeVex.psl.R
import com.solbeVex.psl.client.image.ImageManager
import org.torsaNix.KeyShortcuts
import org.torsaNix.ViewUtils
import org.torsaNix.actionmenu.ActionMenuManager
import org.torsaNix.actionmenu.MenuAction
import org.torsaNix.forms.BaseFormActivity
import org.torsaNix.forms.ListForm
import org.torsaNix.guiComponents.HiddenField
import org.torsaNix.guiComponents.ItfLabel
import org.torsaNix.guiComponents.ItfTextBox

class FrmCurrentStockEdition : PslBaseForm() {

    init {
        contentLayoutId = R.layout.frm_current_stock_edition
    }

    private lateinit var itemManager: ImageManager
    private lateinit var categoryManager: ImageManager
    private lateinit var updateStateHidden: HiddenField
    private lateinit var intStateHidden: HiddenField
    private lateinit var quantityHidden: HiddenField
    private lateinit var itemImage: ImageView
    private lateinit var categoryImage: ImageView
    private lateinit var itemList: ListForm
    private lateinit var currentRow: StringKeyMap<Any>
    private lateinit var currentStockBox: ItfTextBox
    private lateinit var currentStockLabel: ItfLabel
    private lateinit var quantityLabel: ItfLabel
    private lateinit var targetStockLabel: ItfLabel
    private lateinit var packSizeLabel: ItfLabel
    /**
     * Server-side function that both the retrieve and save calls on the session invoke.
     */
    private val functionName = "functions.ClsCurrentStockEditionFunction"
    /**
     * Stays 0.0 until loadItemData runs, so edits made before the data arrives leave the quantity
     * label untouched.
     */
    private var targetStock: Double = 0.0
    private var packSize: Double = 0.0
    private lateinit var formParameters: FormParameters

    /**
     * Example: target 10, current 3.5 and pack size 4 give a shortfall of 6.5, and ceil(6.5 / 4) =
     * 2 packs, so the quantity is 8. The result goes to both the hidden field and the label.
     */
    private fun updateQuantityToBuy() {
        // A target of zero also means no quantity is ever computed for such an item.
        if (targetStock == 0.0)
            return
        val currentStock = currentStockBox.getDoubleValue()
        // The quantity to buy is the shortfall against the target stock, never negative
        var quantity = targetStock - currentStock
        if (quantity < 0)
            quantity = 0.0
        // A pack size of zero or less skips rounding and keeps the raw shortfall.
        if (packSize > 0)
            quantity = Math.ceil(quantity / packSize) * packSize
        quantityHidden.setValue(quantity)
        // The pattern shows at least two and up to four decimals with group separators.
        val quantityStr = NumberFormatter.format(quantity, "###,###,##0.00##")
        quantityLabel.setText(quantityStr)
    }

    private fun addHelpButton() {
        val helpTextStr = "Enter the existence in your pantry (fridge, cupboard) at this moment. The quantity to buy will be calculated automatically. If there is a pack size selected, then the automatic calculation will round up the quantity in order to buy an entire number of packages."
        val helpText = Translator.translate(helpTextStr)
        this.addPopupButton(R.id.BTN_CURRENT_STOCK_HELP, Translator.translate("Current Stock"), helpText, R.drawable.level)
    }

    private fun retrieveData() {
        // The callback is registered before the call so loadItemData runs once the server returns.
        BaseFormActivity.session.setCallback { loadItemData() }
        val inputList = StringKeyMap<Any>()
        inputList.add("cltCurrentRow", currentRow)
        BaseFormActivity.session.executeWithInputs(functionName, "retrieveData", this,
                Translator.translate("Retrieving item information..."), inputList)
    }

    private fun loadItemData() {
        var imgName = BaseFormActivity.session.getNullableString("strImage")
        itemManager.displayImage(imgName)
        imgName = BaseFormActivity.session.getNullableString("strCategoryImage")
        categoryManager.displayImage(imgName)
        currentStockBox.selectAll()
        // A missing target stock is read as 0.0, which leaves the quantity to buy uncomputed.
        val targetStockObj = NullSafe.suppressNull(BaseFormActivity.session.getDoubleObject("dblTargetStock"), 0.0)
        targetStock = targetStockObj!!.toDouble()
        val tarStockStr = NumberFormatter.format(targetStock, "###,###,##0.00##")
        targetStockLabel.setText(tarStockStr)
        packSize = BaseFormActivity.session.getDouble("dblPackSize")
        updateQuantityToBuy()
    }

    private fun saveData() {
        if (!validateInput())
            return
        // Validation has already passed, so the 0.0 fallback only guards against a null decimal
        // value.
        val currentStock = NullSafe.suppressNull(currentStockBox.getDecimalValue(), 0.0)
        // Flag the item when the stock falls below the target
        if (currentStock!!.toDouble() < targetStock) {
            // Nothing in this class sets the flag back, so after a save that fails and is retried
            // it stays 1.
            intStateHidden.setValue(1)
        }
        // Here the row is sent as a pending input before execute, while retrieveData passes it
        // through executeWithInputs.
        BaseFormActivity.session.setCallback { onSaveComplete() }
        BaseFormActivity.session.addPendingInput("cltCurrentRow", currentRow)
        BaseFormActivity.session.execute(functionName, "save", this,
                Translator.translate("Saving data..."))
    }

    /**
     * Runs as the save callback: message toast, list reload, sync, then finish. After that it
     * hands the caller options whose dataChanged is true only when the state flag was set to 1.
     */
    private fun onSaveComplete() {
        val strMessage = BaseFormActivity.session.getString("strMessage")
        Toast.makeText(this, strMessage, Toast.LENGTH_SHORT).show()
        itemList.reloadList()
        pslApp.syncIfLogged()
        finish()
        val callback = formParameters.itemDetailCallback
        if (callback != null) {
            val options = FrmItemDetail.ItemDetailsOptions()
            if (intStateHidden.getIntValue() == 1)
                options.dataChanged = true
            callback.setResult(options)
        }
    }

    /**
     * Save validates and submits with the S key shortcut attached, while Cancel closes the form
     * without saving anything.
     */
    override fun configureMenu(pObjActionManager: ActionMenuManager) {
        val actSave = pObjActionManager.addActionWithOrder( Translator.translate("Save"), R.drawable.save, R.id.ACT_SAVE)
        actSave.setDescription( Translator.translate("Save the current stock and close the form"))
        var priority = MenuAction.Priority.MEDIUM
        actSave.setPriority(priority)
        actSave.setSubMenu(KeyShortcuts.KeyCode.KEY_S)
        actSave.setActionListener { saveData() }
        priority = MenuAction.Priority.MEDIUM
        val actCancel = pObjActionManager.addActionWithOrder( Translator.translate("Cancel"), R.drawable.cancel, R.id.ACT_CANCEL)
        actCancel.setDescription( Translator.translate("Discard current values and close the form"))
        actCancel.setPriority(priority)
        actCancel.setActionListener { finish() }
        BaseFormActivity.itfApp.createServiceTask(pObjActionManager, this)
    }

    /**
     * The form parameters must be read first, because itemList and currentRow are used later.
     * retrieveData comes last, because loadItemData touches every control and image manager
     * created above.
     */
    override fun onPostInit() {
        super.onPostInit()
        formParameters = getFormData<FormParameters>()
        itemList = formParameters.itemList
        currentRow = formParameters.currentRow
        title = Translator.translate("Current Stock Edition")
        createLabel("lblDescription", R.id.LBL_DESCRIPTION)
        createLabel("lblCategory", R.id.LBL_CATEGORY)
        targetStockLabel = createLabel("lblTargetStock", R.id.LBL_TARGET_STOCK)
        addGenericControl("lblUnit", R.id.LBL_UNIT)
        packSizeLabel = createLabel("lblPackSize", R.id.LBL_PACK_SIZE)
        currentStockLabel = ViewUtils.findLabel(this, R.id.LBL_CURRENT_STOCK)
        currentStockBox = createTextBox("txtCurrentStock", R.id.TXT_CURRENT_STOCK)
        intStateHidden = createPanel("hdnIntState")
        quantityLabel = createLabel("lblQuantity", R.id.LBL_QUANTITY)
        quantityHidden = createPanel("hdnQuantity")
        itemImage = ViewUtils.findImageView(this, R.id.PCT_IMAGE)
        itemManager = ImageManager(this, "item", pslApp.isPublicMode)
        itemManager.imageView = itemImage
        var itemDefaultImage = getOverlayDrawable(R.drawable.item)
        itemManager.defaultImage = itemDefaultImage
        categoryImage = ViewUtils.findImageView(this, R.id.PCT_CATEGORY)
        categoryManager = ImageManager(this, "category", pslApp.isPublicMode)
        categoryManager.imageView = categoryImage
        itemDefaultImage = getOverlayDrawable(R.drawable.category)
        categoryManager.defaultImage = itemDefaultImage
        // The stock box accepts at most 12 characters and 4 decimals, in line with the formatting
        // pattern.
        currentStockBox.setIntMaxLength(12)
        currentStockBox.setIntDecimals(4)
        packSizeLabel.setStrPattern("###,###,##0.00##")
        // Only onTextChanged acts: each keystroke recomputes the quantity from the box's current
        // value.
        currentStockBox.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateQuantityToBuy()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                           after: Int) {
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
        updateStateHidden = createPanel("hdnBlnUpdateState")
        // Defaults to true unless the caller set updateEnabled otherwise.
        updateStateHidden.setValue(formParameters.updateEnabled)
        addHelpButton()

        retrieveData()
    }

    /**
     * The label's text names the field in each check. The checks run in order (not empty, numeric,
     * at most 999999999), and the first failure returns false.
     */
    protected fun validateInput(): Boolean {
        var label = currentStockLabel.text.toString()
        if (!currentStockBox.checkNotEmpty(label))
            return false
        if (!currentStockBox.checkNumber(label))
            return false
        if (!currentStockBox.checkMaxValue(999999999.0, label))
            return false
        return true
    }


    /**
     * Filled by the caller that opens this form. itemList and currentRow are lateinit, so leaving
     * either unset makes onPostInit throw UninitializedPropertyAccessException, while
     * itemDetailCallback may stay null.
     */
    class FormParameters : FormOptions() {
        lateinit var itemList: ListForm
        lateinit var currentRow: StringKeyMap<Any>
        var itemDetailCallback: ResultHolder<FrmItemDetail.ItemDetailsOptions>? = null
        var updateEnabled = true
    }

}
