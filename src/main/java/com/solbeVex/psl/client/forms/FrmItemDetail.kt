/*
 * Detail form for a pantry item that edits target stock, current stock, quantity to buy, notes,
 * unit, category and a picture. setInitialState builds the controls, stock listeners, image
 * manager and help buttons, then hands over to the base class. When data loads, the pack size is
 * read from the session and the quantity to buy is recomputed. Choosing a unit or category copies
 * that entry's S_User and S_Device attributes into hidden fields. The Add buttons open unit and
 * category forms through itfApp pending data, and their close callbacks ask ClsItemFunction to
 * reload the lists. On save, canSave may mark hiddenState as 1, and onAfterSave syncs images and
 * reports dataChanged to the caller.
 */
package com.solbeVex.psl.client.forms

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.callback.ResultHolder
import app.collection.StringKeyMap
import app.core.i18n.undo
import app.util.lang.NullSafe
import com.solbeVex.psl.R
import com.solbeVex.psl.client.image.ImageManager
import org.torsaNix.KeyShortcuts
import org.torsaNix.ViewUtils
import org.torsaNix.actionmenu.ActionEvent
import org.torsaNix.actionmenu.ActionMenuManager
import org.torsaNix.actionmenu.MenuAction
import org.torsaNix.forms.FrmDetail
import org.torsaNix.guiComponents.HiddenField
import org.torsaNix.guiComponents.ItfDropdown
import org.torsaNix.guiComponents.ItfLabel
import org.torsaNix.guiComponents.ItfTextBox

/**
 * Content and title-row layouts are set in init; the lateinit controls are usable only after
 * registerControls runs inside setInitialState.
 */
class FrmItemDetail : AppDetailForm(), ListFormCallbacks {
	/* Controls */
	private lateinit var targetStockBox: ItfTextBox
	private lateinit var currentStockBox: ItfTextBox
	private lateinit var quantityBox: ItfTextBox
	private lateinit var notesBox: ItfTextBox
	private lateinit var hiddenState: HiddenField
	private lateinit var packSizeLabel: ItfLabel
	private lateinit var priceLabel: ItfLabel
	private lateinit var hiddenUserUnits: HiddenField
	private lateinit var hiddenDeviceUnits: HiddenField
	private lateinit var unitDropdown: ItfDropdown
	private lateinit var hiddenUserCategories: HiddenField
	private lateinit var hiddenDeviceCategories: HiddenField
	private lateinit var categoryDropdown: ItfDropdown
	private lateinit var hiddenUser: HiddenField
	private lateinit var hiddenDevice: HiddenField
	private lateinit var hiddenStrImage: HiddenField
	private lateinit var hiddenUpdateState: HiddenField
	private lateinit var imageView: ImageView
	private lateinit var privacyIndicator: ImageView

	/**
	 * Title captured in onFormDataLoaded; execute always rebuilds from it, so repeated calls never
	 * stack store suffixes.
	 */
	private var baseTitle = ""

	/* Local state */
	private var itemParams: ItemParams? = null
	/**
	 * Loaded from the session in onDataLoaded; zero or less turns off rounding to whole packages.
	 */
	private var packSize = 0.0

	/**
	 * Assigned in setupImageManager, which needs hiddenStrImage and imageView from
	 * registerControls.
	 */
	private lateinit var imageManager: ImageManager
	
	init {
		contentLayoutId = R.layout.frm_item_detail
		titleRowLayoutId = R.layout.lyt_privacy_indicator
	}
	
	private fun openCategoryDetail() {
		// A true result from itfApp.checkAndMarkShown ends the method without opening the category
		// form.
		if (itfApp.checkAndMarkShown()) {
			return
		}

		val intent = Intent(this, FrmCategoryDetail::class.java)
		val params = FrmCategoryDetail.CategoryState()
		params.state = FrmDetail.FormState.ADD
		params.serviceName = "functions.ClsCategoryFunction"
		// When the category form closes, its code and extra key values are forwarded to
		// retrieveCategories through this holder.
		val callback = CloseCallbackHolder { intCode: Int, cltExtraPKValues: StringKeyMap<Any> ->  retrieveCategories(intCode, cltExtraPKValues)}
		params.closeCallbackHolder = callback
		// Params go into itfApp's pending data before startActivity, the same channel
		// setInitialState here reads through getFormDataAs.
		itfApp.setPendingData(params)
		startActivity(intent)
	}

	private fun retrieveCategories(intCode: Int, cltExtraPKValues: StringKeyMap<Any>) {
		// Both inputs are queued on the session and consumed by the execute call below, which runs
		// retrieveCategories on the item service with this form as the target.
		session.addPendingInput("intCode", intCode)
		session.addPendingInput("cltExtraPKValues", cltExtraPKValues)
		session.execute("functions.ClsItemFunction", "retrieveCategories", this,
			"Retrieving new information...".undo())
	}

	private fun openUnitDetail() {
		if (itfApp.checkAndMarkShown()) {
			return
		}

		val intent = Intent(this, FrmUnitDetail::class.java)
		val params = FrmUnitDetail.DetailArgs()
		params.state = FrmDetail.FormState.ADD
		params.serviceName = "functions.ClsUnitFunction"
		val callback = CloseCallbackHolder { intCode: Int, cltExtraPKValues: StringKeyMap<Any> ->  retrieveUnits(intCode, cltExtraPKValues)}
		// For units the callback goes into the presenter field rather than closeCallbackHolder.
		params.presenter = callback
		itfApp.setPendingData(params)
		startActivity(intent)
	}

	/**
	 * Mirrors retrieveCategories but calls the retrieveUnits operation.
	 */
	private fun retrieveUnits(intCode: Int, cltExtraPKValues: StringKeyMap<Any>) {
		session.addPendingInput("intCode", intCode)
		session.addPendingInput("cltExtraPKValues", cltExtraPKValues)
		session.execute("functions.ClsItemFunction", "retrieveUnits", this,
			"Retrieving new information...".undo())
	}

	private fun setupHelpButtons() {
		// Each popup button pairs a help button id with a title, text and icon.
		val strTarget = """Ideal stock you should have in your pantry just after having done your weekly or monthly shopping. This is an optional entry: You can directly edit the quantity to buy.""".undo()
		addPopupButton(R.id.BTN_TARGET_STOCK_HELP, "Target Stock".undo(), strTarget, R.drawable.target)

		val strCurrent = """Product existence in your pantry (fridge, cupboard) at a given moment. This is an optional entry: you can directly edit the quantity to buy.""".undo()
		addPopupButton(R.id.BTN_CURRENT_STOCK_HELP, "Current Stock".undo(), strCurrent, R.drawable.level)

		val strQuantity = """The amount needed to buy of this product. When target or current stocks are changed, the application calculate this value automatically. Anyway, you can directly edit it too. If there is a price selected with a given pack size, then the automatic calculation will round up the quantity in order to buy an entire number of packages.""".undo()
		addPopupButton(R.id.BTN_QUANTITY_HELP, "Quantity to Buy".undo(), strQuantity, R.drawable.number)

		val addCategoryAction = MenuAction()
		addCategoryAction.title = "Add New".undo()
		addCategoryAction.description = "Create a new category".undo()
		addCategoryAction.iconId = R.drawable.add_light
		// One MEDIUM priority is shared by both Add actions.
		val priority = MenuAction.Priority.MEDIUM
		addCategoryAction.priority = priority
		addCategoryAction.setActionListener { event ->  onAddCategory(event)}
		addActionButton(R.id.BTN_ADD_CATEGORY, addCategoryAction)

		val addUnitAction = MenuAction()
		addUnitAction.title = "Add New".undo()
		addUnitAction.description = "Create a new unit".undo()
		addUnitAction.iconId = R.drawable.add_light
		addUnitAction.priority = priority
		addUnitAction.setActionListener { event ->  onAddUnit(event)}
		addActionButton(R.id.BTN_ADD_UNIT, addUnitAction)
	}

	private fun setupImageManager() {
		// Built for "item" with pslApp's public-mode flag; it gets the id, description box, form
		// state, hidden image field and image view it works with.
		val newManager = ImageManager(this, "item", pslApp.isPublicMode())
		imageManager = newManager

		newManager.hiddenId = hiddenId
		newManager.searchTextBox = descriptionBox
		newManager.state = state
		newManager.hiddenImage = hiddenStrImage
		newManager.imageView = imageView

		// Hidden prefix and suffix fields for the image name are handed to the manager.
		val prefixField = createPanel("hdnStrPrefixImageName")
		val suffixField = createPanel("hdnStrSuffixImageName")
		imageManager.setupImageNameFields(prefixField, suffixField)
	
		val imageLayout = ViewUtils.findView(this, R.id.LYT_IMAGE, ViewGroup::class.java)
		// A tap anywhere in the image layout opens the image options.
		imageLayout.setOnClickListener{ clicked ->  onImageClick(clicked)}

		val drawable = getOverlayDrawable(R.drawable.item)
		imageManager.defaultImage = drawable

	}

	/**
	 * Creates every control and stores it in its field; the names passed to createPanel,
	 * createDropdown, createTextBox and createLabel identify each field.
	 */
	private fun registerControls() {
		val userUnits = createPanel("hdnStrUserUnits")
		hiddenUserUnits = userUnits
		val deviceUnits = createPanel("hdnStrDeviceUnits")
		hiddenDeviceUnits = deviceUnits
		val unitCombo = createDropdown("cmbUnit", R.id.CMB_UNIT)
		unitDropdown = unitCombo
		val userCategories = createPanel("hdnStrUserCategories")
		hiddenUserCategories = userCategories
		val deviceCategories = createPanel("hdnStrDeviceCategories")
		hiddenDeviceCategories = deviceCategories
		val categoryCombo = createDropdown("cmbCategory", R.id.CMB_CATEGORY)
		categoryDropdown = categoryCombo

		// A second manager for "category", built with a null context, supplies pictures to
		// category dropdown entries, with R.drawable.category as fallback.
		val categoryImageManager = ImageManager(null, "category", pslApp.isPublicMode())

		categoryDropdown.setObjImageManager(categoryImageManager)
		categoryDropdown.setIntDefaultImage(R.drawable.category)


		val targetBox = createTextBox("txtTargetStock", R.id.TXT_TARGET_STOCK)
		targetStockBox = targetBox
		val currentBox = createTextBox("txtCurrentStock", R.id.TXT_CURRENT_STOCK)
		currentStockBox = currentBox
		val quantity = createTextBox("txtQuantity", R.id.TXT_QUANTITY)
		quantityBox = quantity
		val notes = createTextBox("txaNotes", R.id.TXA_NOTES)
		notesBox = notes
		val stateField = createPanel("hdnIntState")
		hiddenState = stateField
		createLabel("lblPriceDescription", R.id.LBL_PRICE_DESCRIPTION)
		val packSizeLbl = createLabel("lblPackSize", R.id.LBL_PACK_SIZE)
		packSizeLabel = packSizeLbl
		val priceLbl = createLabel("lblPrice", R.id.LBL_PRICE)
		priceLabel = priceLbl
		val imageField = createPanel("hdnStrImage")
		hiddenStrImage = imageField
		val view = ViewUtils.findImageView(this, R.id.PCT_IMAGE)
		imageView = view

		// Pack size shows two to four decimals and price exactly two, e.g. 1234.5 displays as
		// "1,234.50"; the three stock boxes take four decimals.
		packSizeLabel.setStrPattern("###,###,##0.00##")
		priceLabel.setStrPattern("###,###,##0.00")
		targetStockBox.setIntDecimals(4)
		currentStockBox.setIntDecimals(4)
		quantityBox.setIntDecimals(4)

		// The user and device fields are filled only for new items in setInitialState.
		val userField = createPanel("hdnUser")
		hiddenUser = userField
		val deviceField = createPanel("hdnDevice")
		hiddenDevice = deviceField
		val updateStateField = createPanel("hdnBlnUpdateState")
		hiddenUpdateState = updateStateField
	}

	private fun attachListeners() {
		// Only onTextChanged does work, recomputing the quantity after every edit of either stock
		// box.
		targetStockBox.addTextChangedListener(object : TextWatcher {
			override fun onTextChanged(pS: CharSequence, start: Int,
									   before: Int, count: Int) {
				updateQuantityToBuy()
			}

			override fun beforeTextChanged(pS: CharSequence, start: Int,
										   count: Int, after: Int) {

			}

			override fun afterTextChanged(pS: Editable) {
			}
		})
		currentStockBox.addTextChangedListener(object : TextWatcher {
			override fun onTextChanged(pS: CharSequence, start: Int,
									   before: Int, count: Int) {
				updateQuantityToBuy()
			}

			override fun beforeTextChanged(pS: CharSequence, start: Int,
										   count: Int, after: Int) {

			}

			override fun afterTextChanged(pS: Editable) {
			}
		})


		// A dropdown change copies the selected entry's user and device attributes into the hidden
		// fields.
		unitDropdown.setObjValueChangedListener { selection ->  onUnitSelected(selection)}
		categoryDropdown.setObjValueChangedListener { selection ->  onCategorySelected(selection)}
	}

	/**
	 * Stores the chosen category's S_User and S_Device attributes in hidden fields; either may be
	 * null.
	 */
	private fun applyCategorySelection(selection: ItfDropdown.DropdownSelection) {
		val selected = selection.item

		val s = selected.getAttribute("S_User") as String?
		hiddenUserCategories.setValue(s)
		val s1 = selected.getAttribute("S_Device") as String?
		hiddenDeviceCategories.setValue(s1)

	}

	/**
	 * Recomputes the quantity on every keystroke in either stock box and when data loads. When the
	 * pack size loaded into packSize is above zero, the quantity is rounded up to whole packages.
	 */
	private fun updateQuantityToBuy() {
		val box = targetStockBox
		val targetStock = box.doubleValue
		// Without a target stock the quantity is left as entered
		if (targetStock == 0.0) {
			return
		}
		
		// Example: target 10, current 3 and pack size 4 give 7, then ceil(7/4) = 2 packages, so
		// the quantity becomes 8.
		var quantity = targetStock - currentStockBox.doubleValue

		// A current stock above target would give a negative amount, so it is clamped to 0.
		if (quantity < 0) {
			quantity = 0.0
		}

		if (packSize > 0) {
			quantity = Math.ceil(quantity / packSize) * packSize
		}

		quantityBox.setValue(quantity)

	}

	/**
	 * Same as applyCategorySelection, but for the unit fields.
	 */
	private fun applyUnitSelection(selection: ItfDropdown.DropdownSelection) {
		val selected = selection.item

		val s = selected.getAttribute("S_User") as String?
		hiddenUserUnits.setValue(s)
		val s1 = selected.getAttribute("S_Device") as String?
		hiddenDeviceUnits.setValue(s1)


	}


	
	/**
	 * Adds Save, given KeyShortcuts.KeyCode.KEY_S, and Cancel, both at medium priority, then lets
	 * itfApp add its service task to the same manager.
	 */
	override fun configureMenu(pObjActionManager: ActionMenuManager) {
		val saveAction = pObjActionManager.addActionWithOrder("Save".undo(), R.drawable.save, R.id.ACT_SAVE)
		saveAction.description = "Save current values and close the form".undo()
		val priority = MenuAction.Priority.MEDIUM
		saveAction.priority = priority
		saveAction.subMenu = KeyShortcuts.KeyCode.KEY_S
		saveAction.setActionListener { event ->  onSave(event)}
		val cancelAction = pObjActionManager.addActionWithOrder("Cancel".undo(), R.drawable.cancel, R.id.ACT_CANCEL)
		cancelAction.description = "Discard current values and close the form".undo()
		cancelAction.priority = priority
		cancelAction.setActionListener { event ->  onCancel(event)}
		itfApp.createServiceTask(pObjActionManager, this)
	}
	
	private fun onAddCategory(event: ActionEvent) {
		openCategoryDetail()
	}
	
	private fun onAddUnit(event: ActionEvent) {
		openUnitDetail()
	}
	
	private fun onImageClick(view: View) {
		imageManager.showImageOptions()
	}
	
	private fun onSave(event: ActionEvent) {
		save()
	}
	
	private fun onCancel(event: ActionEvent) {
		// Cancel closes the form without saving.
		finish()
	}
	
	private fun onUnitSelected(selection: ItfDropdown.DropdownSelection) {
		applyUnitSelection(selection)
	
	}
	
	private fun onCategorySelected(selection: ItfDropdown.DropdownSelection) {
		applyCategorySelection(selection)
	
	}

	/**
	 * Re-applies the title on return so it shows the current active store description.
	 */
	override fun onReturn() {
		super.onReturn()
		execute()
	}

	override fun execute() {
		title = "$baseTitle - ${pslApp.activeStoreDescription}"
	}

	override fun onFormDataLoaded() {
		super.onFormDataLoaded()
		// The title is captured before execute changes it; otherwise the store suffix would become
		// part of baseTitle.
		baseTitle = title.toString()
		execute()
	}

	/**
	 * Always allows saving; its work is setting hiddenState to 1 for new items or when current
	 * stock is below target. Example: current 2 and target 5 set 1, while current 5 and target 5
	 * leave the loaded value.
	 */
	override fun canSave(): Boolean{
		if (state == FrmDetail.FormState.ADD) {
			hiddenState.setValue(1)
		} else {
			val currentBox = currentStockBox

			// A null typed value counts as 0.0; the cast then expects a Number.
			val currentValue = NullSafe.orDefault(currentBox.typedValue, 0.0)
			val doubleValue = (currentValue as Number).toDouble()

			val targetBox = targetStockBox

			val targetValue = NullSafe.orDefault(targetBox.typedValue, 0.0)
			if (doubleValue < (targetValue as Number).toDouble()) {
				hiddenState.setValue(1)
			}

		}
		return true
	}


	
	override fun onDataLoaded() {
		// packSize must be set before updateQuantityToBuy so that rounding uses the loaded pack
		// size.
		packSize = session.getDouble("dblPackSize")
		updateQuantityToBuy()
		imageManager.loadImageFromStorage()
	}


	override fun onAfterSave() {
		imageManager.syncImages()
		// Runs only when the caller supplied a resultHolder; a null hiddenState counts as 0, so
		// dataChanged stays false.
		itemParams?.resultHolder?.let {
			val options = ItemDetailsOptions()
			val intState: Int? = hiddenState.getIntegerObject()
			if ((intState ?: 0) == 1) {
				options.dataChanged = true
			}
			it.setResult(options)
		}
	}


	override fun onActivityResult(intRequestCode: Int, intResultCode: Int, data: Intent?) {
		super.onActivityResult(intRequestCode, intResultCode, data)
		// Results other than RESULT_OK are dropped; the rest go to the image manager with their
		// request code.
		if (intResultCode != Activity.RESULT_OK) {
			return
		}

		imageManager.onActivityResult(intRequestCode, data)
	}

	
	/**
	 * Order matters: params and the privacy indicator come first, then controls and listeners,
	 * then the ADD defaults, then the image manager and help buttons, and the base class last.
	 */
	override fun setInitialState() {
		// Without form data itemParams stays null, and every later default path applies.
		this.itemParams = getFormDataAs(ItemParams::class.java)
		val view = ViewUtils.findImageView(this, R.id.PCT_PRIVACY_INDICATOR)
		privacyIndicator = view
		
		pslApp.updatePrivacyIndicator(privacyIndicator)
		
		registerControls()
		attachListeners()
		// Only new items get the account, the device id and an optional prefilled description.
		if (state == FrmDetail.FormState.ADD) {
			hiddenUser.setValue(pslApp.displayAccount)
			hiddenDevice.setValue(pslApp.strDeviceId)
			val s = itemParams?.description
			if (s != null) {
				descriptionBox.setText(s)
			}

		}
		// updateState is a non-null Boolean, so the true fallback applies only when itemParams
		// itself is null.
		val b1 = itemParams?.updateState
		if (b1 != null) {
			hiddenUpdateState.setValue(b1)
		} else {
			hiddenUpdateState.setValue(true)
		}

		// Must follow registerControls, since the manager uses hiddenStrImage and imageView.
		setupImageManager()
		setupHelpButtons()
		super.setInitialState()
	}
	
	/**
	 * Caller settings: description prefills new items, resultHolder receives the result after
	 * save, and updateState is written to hdnBlnUpdateState.
	 */
	class ItemParams : AppDetailForm.DetailFormSettings() {
		var description: String? = null
		var resultHolder: ResultHolder<ItemDetailsOptions?>? = null
		var updateState = true
	}
	
	/**
	 * Returned through resultHolder; dataChanged is true when hiddenState held 1 at save time.
	 */
	class ItemDetailsOptions {
		var dataChanged = false
	}
}
