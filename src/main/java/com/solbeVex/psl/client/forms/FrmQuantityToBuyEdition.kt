/*
 * Lets the user edit the quantity to buy for one item. onPostInit reads the FormParameters passed
 * in, builds the controls and two image managers, and then calls retrieveData. retrieveData runs
 * the server function's "retrieveData" method with the current row, and its callback, loadImages,
 * shows the item and category images. save validates the quantity and runs "save"; its callback
 * shows the returned message, reloads the calling list, syncs and closes the form. Each request
 * registers its follow-up with setCallback before the execute call.
 */
package com.solbeVex.psl.client.forms

import android.graphics.drawable.Drawable
import android.widget.ImageView
import android.widget.Toast
import app.callback.ResultHolder
import app.collection.StringKeyMap
import com.solbeVex.psl.R
import com.solbeVex.psl.client.image.ImageManager
import app.core.i18n.Translator
import org.torsaNix.ViewUtils
import org.torsaNix.actionmenu.ActionMenuManager
import org.torsaNix.actionmenu.MenuAction
import org.torsaNix.forms.BaseFormActivity
import org.torsaNix.forms.ListForm
import org.torsaNix.guiComponents.HiddenField
import org.torsaNix.guiComponents.ItfLabel
import org.torsaNix.guiComponents.ItfTextBox
import org.torsaNix.KeyShortcuts.KeyCode

class FrmQuantityToBuyEdition() : PslBaseForm() {
  private lateinit var quantityLabel             : ItfLabel
  private lateinit var quantityTextBox           : ItfTextBox
  private lateinit var itemImage                 : ImageView
  private lateinit var categoryImage             : ImageView
  private lateinit var updateStateField          : HiddenField
  private lateinit var itemList                  : ListForm
  private lateinit var currentRow                : StringKeyMap<Any>
  private lateinit var itemManager               : ImageManager
  private lateinit var categoryManager           : ImageManager
  private lateinit var formParameters            : FormParameters
  /**
   * Both requests call this one function name and differ only in the method name they pass.
   */
  private val          functionName              = "functions.ClsQuantityToBuyEditionFunction"
  init {
    contentLayoutId=R.layout.frm_quantity_to_buy_edition
  }

  private fun setupHelp() {
    val quantityToBuyHelp: String = Translator.t("Enter the amount needed to buy of this product.")

    addPopupButton(R.id.BTN_QUANTITY_HELP, Translator.t("Quantity to Buy"), quantityToBuyHelp, R.drawable.number)
  }

  private fun retrieveData() {
    // The callback is registered before the request, so loadImages runs once the session holds
    // strImage and strCategoryImage.
    BaseFormActivity.session.setCallback { -> loadImages() }
    val clientSideInputs: StringKeyMap<Any?> = StringKeyMap<Any?>()

    // The current row is sent so the function knows which item to load.
    clientSideInputs.add("cltCurrentRow", currentRow)
    BaseFormActivity.session.executeWithInputs(functionName, "retrieveData", this, Translator.t("Retrieving item information..."), clientSideInputs)
  }

  private fun save() {
    // Invalid input returns here, before any callback is set or request is made.
    if (!validateQuantity()) {
      return
    }
    BaseFormActivity.session.setCallback { ->
      finishSaveAndNotify()
    }
    // Here the row goes in as a pending input, while retrieveData passes it through
    // executeWithInputs.
    BaseFormActivity.session.addPendingInput("cltCurrentRow", currentRow)
    BaseFormActivity.session.execute(functionName ,"save", this, Translator.t("Saving data..."))
  }

  private fun finishSaveAndNotify() {
    // strMessage is read from the session once the save request has completed.
    val message: String = BaseFormActivity.session.getString("strMessage")

    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    itemList.reloadList()
    pslApp.syncIfLogged()
    // finish does not end this method, so the result below is still delivered after the form is
    // asked to close.
    finish()
    val itemDetails: ResultHolder<FrmItemDetail.ItemDetailsOptions>? = formParameters.getItemDetails()

    itemDetails?.let {
      val itemDetailsOptions: FrmItemDetail.ItemDetailsOptions = FrmItemDetail.ItemDetailsOptions()

      // dataChanged is set only for a positive quantity. For example, 0 leaves it false and 2.5
      // sets it true.
      if (quantityTextBox.getDoubleValue() > 0) {
        itemDetailsOptions.dataChanged = true
      }
      itemDetails.setResult(itemDetailsOptions)
    }
  }

  override fun configureMenu(pObjActionManager: ActionMenuManager) {
    val saveAction: MenuAction = pObjActionManager.addActionWithOrder(Translator.t("Save"), R.drawable.save, R.id.ACT_SAVE)

    saveAction.setDescription(Translator.t("Save the current stock and close the form"))
    saveAction.setPriority(MenuAction.Priority.MEDIUM)
    saveAction.setSubMenu(KeyCode.KEY_S)
    saveAction.setActionListener { _ -> save() }
    val cancelAction: MenuAction = pObjActionManager.addActionWithOrder(Translator.t("Cancel"), R.drawable.cancel, R.id.ACT_CANCEL)

    cancelAction.setDescription(Translator.t("Discard current values and close the form"))
    cancelAction.setPriority(MenuAction.Priority.MEDIUM)
    // Cancel only closes the form, and nothing is sent to the session.
    cancelAction.setActionListener { _ -> finish() }
    BaseFormActivity.ToolbarBuilder.addCommonActions(pObjActionManager, this)
  }

  override fun onPostInit() {
    super.onPostInit()
    val formData: Any = getFormData()

    // The cast throws ClassCastException if the caller passed form data of another type.
    formParameters=formData as FormParameters

    itemList = formParameters.getItemList()
    currentRow = formParameters.getCurrentRow()
    setTitle(Translator.t("Quantity to Buy Edition"))
    createLabel("lblDescription", R.id.LBL_DESCRIPTION)
    createLabel("lblCategory", R.id.LBL_CATEGORY)
    addGenericControl("lblUnit", R.id.LBL_UNIT)
    quantityLabel = ViewUtils.findLabel(this, R.id.LBL_QUANTITY)
    quantityTextBox = createTextBox("txtQuantity", R.id.TXT_QUANTITY)

    // These are limits on the text box. validateQuantity separately caps the value at 999999999.0.
    quantityTextBox.setIntMaxLength(12)
    quantityTextBox.setIntDecimals(4)

    updateStateField = createPanel("hdnBlnUpdateState")
    // The hidden field carries the caller's update flag, which is true unless setUpdateEnabled
    // changed it.
    updateStateField.setValue(formParameters.isUpdateEnabled())

    itemImage = ViewUtils.findImageView(this, R.id.PCT_IMAGE)
    itemManager = ImageManager(this, "item", pslApp.isPublicMode)
    itemManager.imageView = itemImage
    // The default drawables are assigned here, before retrieveData starts the request whose
    // callback calls displayImage.
    val defaultDrawable: Drawable = getOverlayDrawable(R.drawable.item)

    itemManager.defaultImage = defaultDrawable

    categoryImage = ViewUtils.findImageView(this, R.id.PCT_CATEGORY)
    categoryManager = ImageManager(this, "category", pslApp.isPublicMode)
    categoryManager.imageView = categoryImage
    val defaultCategoryDrawable: Drawable = getOverlayDrawable(R.drawable.category)

    categoryManager.defaultImage = defaultCategoryDrawable
    setupHelp()
    // This runs last because its callback uses the image managers and the text box created above.
    retrieveData()
  }

  /**
   * The checks run in order: not empty, numeric, then at most 999999999.0. The first failure
   * returns false. The label's text is passed to each check as the caption.
   */
  protected fun validateQuantity(): Boolean {
    val quantityCaption: String = quantityLabel.text.toString()
    if (!quantityTextBox.checkNotEmpty(quantityCaption)) {
      return false
    }
    if (!quantityTextBox.checkNumber(quantityCaption)) {
      return false
    }
    if (!quantityTextBox.checkMaxValue(999999999.0, quantityCaption)) {
      return false
    }
    return true
  }

  protected fun loadImages() {
    val itemImageName: String? = BaseFormActivity.session.getNullableString("strImage")

    itemManager.displayImage(itemImageName)
    val categoryImageName: String? = BaseFormActivity.session.getNullableString("strCategoryImage")

    categoryManager.displayImage(categoryImageName)
    // The text is selected after the images load, so the user can type over the current quantity
    // straight away.
    quantityTextBox.selectAll()
  }

  /**
   * The caller must set the item list and current row before the form opens. They are lateinit, so
   * reading an unset one in onPostInit throws UninitializedPropertyAccessException. itemDetails is
   * optional and may stay null.
   */
  class FormParameters() : PslBaseForm.FormOptions() {
    private lateinit var itemList       : ListForm
    private lateinit var currentRow     : StringKeyMap<Any>
    private var itemDetails: ResultHolder<FrmItemDetail.ItemDetailsOptions>? = null

    private var updateEnabled: Boolean = true

    fun isUpdateEnabled(): Boolean {
      return updateEnabled
    }

    fun getCurrentRow(): StringKeyMap<Any> {
      return currentRow
    }

    fun getItemList(): ListForm {
      return itemList
    }

    fun getItemDetails(): ResultHolder<FrmItemDetail.ItemDetailsOptions>? {
      return itemDetails
    }

    fun setUpdateEnabled(pBlnUpdateEnabled: Boolean) {
      updateEnabled=pBlnUpdateEnabled
    }

    fun setCurrentRow(pCurrentRow: StringKeyMap<Any>) {
      currentRow=pCurrentRow
    }

    fun setItemList(pItemList: ListForm) {
      itemList=pItemList
    }

    fun setItemDetails(pItemDetails: ResultHolder<FrmItemDetail.ItemDetailsOptions>?) {
      itemDetails=pItemDetails
    }
  }
}
