/*
 * Edits one price of an item at a store. setInitialState reads the caller's PriceDetailParameters,
 * registers hidden fields, text boxes and labels under string keys, and fills them. It also hooks
 * watchers on the price and pack-size boxes so each edit recomputes the unit price. onDataLoaded
 * uses fields set in setInitialState, so it must run after it: it builds the title, reads the
 * store discount and recalculates. A toolbar button opens a description chooser, and the chooser's
 * callback writes the picked text into the description box.
 */
package com.solbeVex.psl.client.forms

import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import app.callback.ResultHolder
import app.core.i18n.Translator
import app.report.util.NumberFormatter
import app.util.lang.NullSafe
import com.solbeVex.psl.R
import org.torsaNix.ViewUtils
import org.torsaNix.actionmenu.ActionMenuManager
import org.torsaNix.actionmenu.MenuAction
import org.torsaNix.forms.BaseFormActivity
import org.torsaNix.forms.FrmDetail
import org.torsaNix.guiComponents.HiddenField
import org.torsaNix.guiComponents.ItfLabel
import org.torsaNix.guiComponents.ItfTextBox

class FrmPriceDetail : AppDetailForm() {

    private lateinit var hiddenUser: HiddenField
    private lateinit var hiddenDeviceId: HiddenField
    private lateinit var hiddenUserItems: HiddenField
    private lateinit var hiddenDeviceItems: HiddenField
    private lateinit var hiddenItemId: HiddenField
    /**
     * A plain string rather than a registered control, so it is never saved with the form; it only
     * feeds the title in onDataLoaded.
     */
    private lateinit var itemDescription: String

    private lateinit var hiddenUserStores: HiddenField
    private lateinit var hiddenDeviceStores: HiddenField
    private lateinit var hiddenStoreId: HiddenField
    private lateinit var hiddenStoreDescription: HiddenField

    private lateinit var priceTextBox: ItfTextBox
    private lateinit var packSizeTextBox: ItfTextBox
    private lateinit var hiddenUnitPrice: HiddenField
    private lateinit var unitPriceLabel: ItfLabel
    private lateinit var storeDiscountLabel: ItfLabel
    /**
     * Percentage discount. It stays 0.0 until onDataLoaded reads it, so a recalculation triggered
     * earlier by a watcher applies no discount.
     */
    private var storeDiscount: Double = 0.0

    private lateinit var formParameters: PriceDetailParameters

    init {
        contentLayoutId = R.layout.frm_price_detail
    }

    private fun openDescriptionChooser() {
        // While the app is busy the tap is ignored, so no second callback is queued and no second
        // chooser is opened.
        if (BaseFormActivity.itfApp.isBusy) {
            return
        }

        // The callback is queued as a pending parameter before the activity starts, so the chooser
        // can pick it up and hand its result to setDescriptionText.
        BaseFormActivity.itfApp.addPendingParam("objCallbackAction", ResultHolder<String> { value -> setDescriptionText(value) });

        openActivity(FrmPriceDescriptionChooser::class.java)
    }

    private fun setDescriptionText(newDescription: String) {
        descriptionBox.setText(newDescription)
    }

    private fun refreshTitleImage() {
        val titleImage = addUpOverlay(formParameters.titleImage)
        activityIconButton.setImageDrawable(titleImage)
    }

    private fun recalculateUnitPrice() {
        // Verify if there's information to do the calculation.
        var unitPrice = priceTextBox.doubleValue
        val packSize = packSizeTextBox.doubleValue;
        // A pack size of zero skips the division, so the unit price equals the price. Example:
        // price 12, pack 4 and discount 10 give 3, then 3 - 0.3 = 2.7.
        if (packSize != 0.0) {
            unitPrice /= packSize
        }

        if (storeDiscount != 0.0) {
            unitPrice -= (storeDiscount * unitPrice / 100.0)
        }

        // The raw double goes to the hidden field and only the label shows the formatted text, so
        // stored values keep full precision.
        hiddenUnitPrice.value = unitPrice;
        // This pattern shows grouping and between two and four decimals, so 2.7 is displayed as
        // 2.70.
        val formattedUnitPrice = NumberFormatter.format(unitPrice, "###,###,##0.00##")
        unitPriceLabel.text = formattedUnitPrice
    }

    private fun setupDescriptionButton() {
        val descriptionButton = ViewUtils.findActionButton(this, R.id.BTN_DESCRIPTION_CHOOSER)

        val descriptionAction = MenuAction();
        descriptionAction.title = Translator.translate("Description Chooser")
        descriptionAction.iconId = R.drawable.element_picker

        descriptionAction.description = Translator.translate("Select a description from other already existing prices.")
        descriptionAction.priority = MenuAction.Priority.MEDIUM;
        descriptionAction.setActionListener { _ -> openDescriptionChooser() }

        descriptionButton.objAction = descriptionAction
        descriptionButton.objPopupTip = ActionMenuManager.createPopup(this);

        // Add the information looking info button.
        val helpMessage = Translator.translate(
            "Indicates if it is the selected price for the item. The selected price is used when calculating the total purchase amount."
        )
        addInfoButton(R.id.BTN_SELECTED_HELP, Translator.translate("Selected Price"), helpMessage);
    }

    override fun onDataLoaded() {
        setTitle(Translator.translate("Price for ") + itemDescription + " - " + hiddenStoreDescription.value)
        // Reads the value stored under the same key as the discount label registered in
        // setInitialState. A missing value falls back to 0.0, which leaves the price undiscounted.
        storeDiscount = NullSafe.valueOrDefault(BaseFormActivity.session.returnData.dblObjGet("lblStoreDiscount"), 0.0)
        recalculateUnitPrice();
    }

    override fun setInitialState() {
        // Must be assigned before refreshTitleImage, which reads titleImage from it, and before
        // the fields below copy values out of it.
        formParameters = getFormData<PriceDetailParameters>();

        refreshTitleImage();

        // ----------------------
        // register the controls
        // ----------------------

        // User and device
        hiddenUser = createPanel("hdnUser");
        hiddenDeviceId = createPanel("hdnDevice");

        // Stores
        hiddenUserStores = createPanel("hdnStrUserStores");
        hiddenDeviceStores = createPanel("hdnStrDeviceStores");
        hiddenStoreId = createPanel("hdnIntStoreId");
        hiddenStoreDescription = createPanel("hdnStoreDescription");

        // Items
        hiddenUserItems = createPanel("hdnStrUserItems");
        hiddenDeviceItems = createPanel("hdnStrDeviceItems");
        hiddenItemId = createPanel("hdnIntItemId");

        priceTextBox = createTextBox("txtPrice", R.id.TXT_PRICE);
        hiddenUnitPrice = createPanel("hdnUnitPrice");
        unitPriceLabel = ViewUtils.findLabel(this, R.id.LBL_UNIT_PRICE);
        packSizeTextBox = createTextBox("txtPackSize", R.id.TXT_PACK_SIZE);
        addGenericControl("lblUnitDescription", R.id.LBL_UNIT_DESCRIPTION);
        storeDiscountLabel = createLabel("lblStoreDiscount", R.id.LBL_STORE_DISCOUNT);
        addGenericControl("chkSelected", R.id.CHK_SELECTED);

        // Control to store the previous state for selected.
        createPanel("hdnBlnPrevSelected");

        // --------------------------
        // Set the control's contents
        // --------------------------

        // User / Device
        if (state == FrmDetail.FormState.ADD)
        {
            // User and device are stamped only when adding, so editing an existing price keeps the
            // values it was saved with.
            hiddenUser.value = pslApp.displayAccount;
            hiddenDeviceId.value = pslApp.strDeviceId;
        }

        // Formatting / validations

        // Store discount
        storeDiscountLabel.strPattern = "##0.00";

        // Decimals in pack size.
        packSizeTextBox.intDecimals = 4;

        // Info from the calling form
        hiddenUserItems.value = formParameters.userItems;
        hiddenDeviceItems.value = formParameters.deviceItems;
        hiddenItemId.value = formParameters.itemId;
        itemDescription = formParameters.itemDescription;
        hiddenUserStores.value = formParameters.userStores;
        hiddenDeviceStores.value = formParameters.deviceStores;
        hiddenStoreId.value = formParameters.storeId;
        hiddenStoreDescription.value = formParameters.storeDescription;

        // onTextChanged fires on every keystroke, so the unit price label tracks the box as the
        // user types.
        priceTextBox.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(pS: Editable) { }

            override fun beforeTextChanged(pS: CharSequence, pInt: Int, pI1: Int, pI2: Int) { }

            override fun onTextChanged(pS: CharSequence, pInt: Int, pI1: Int, pI2: Int)
            {
                recalculateUnitPrice();
            }
        })

        packSizeTextBox.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(pS: Editable) { }

            override fun beforeTextChanged(pS: CharSequence, pInt: Int, pI1: Int, pI2: Int) { }

            override fun onTextChanged(pS: CharSequence, pInt: Int, pI1: Int, pI2: Int)
            {
                recalculateUnitPrice();
            }
        })

        // Custom buttons.
        setupDescriptionButton();

        // Called last, after every control has been registered and filled.
        super.setInitialState();
    }

    /**
     * Filled by the calling form. Every lateinit field must be set before this form reads it, or
     * the read throws.
     */
    class PriceDetailParameters() : AppDetailForm.DetailFormSettings() {
        lateinit var userItems: String;

        lateinit var deviceItems: String;

        /**
         * itemId and storeId default to 0 when the caller leaves them unset.
         */
        var itemId = 0;

        lateinit var itemDescription: String;

        lateinit var deviceStores: String;

        lateinit var userStores: String;

        lateinit var titleImage: Drawable;

        var storeId = 0;

        lateinit var storeDescription: String;
    }
}
