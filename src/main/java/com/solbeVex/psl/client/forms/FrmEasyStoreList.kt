/*
 * Lists the shopping-list stores. Each row shows the store's image, a public or private marker and
 * its discount, and rows are grouped by the Privacy_Description ordering. Opening a row or using
 * Select stores the choice in pslApp and opens FrmEasyShoppingList. Edit Relations instead hands a
 * FrmRelationsList.FormParameters to itfApp.setPendingData and then opens FrmRelationsList. A
 * store whose ID is 0 counts as predefined: it is drawn in red and cannot be edited, deleted or
 * have its relations changed. Row actions read selectedRow, which onRowClick fills from the
 * clicked holder.
 */
package com.solbeVex.psl.client.forms

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.collection.StringKeyMap
import app.core.i18n.Translator
import app.report.util.NumberFormatter
import app.util.lang.NullSafe
import shared.data.model.identity.ItemIdentity
import com.solbeVex.psl.R
import com.solbeVex.psl.client.image.ImageManager
import com.solbeVex.psl.client.categories.PrivacyLabel as PrivacySectionGenerator
import org.torsaNix.KeyShortcuts
import org.torsaNix.ViewUtils
import org.torsaNix.actionmenu.ActionEvent
import org.torsaNix.actionmenu.MenuAction
import org.torsaNix.dialogs.Dialogs
import org.torsaNix.forms.BaseFormActivity
import org.torsaNix.forms.StateSnapshot
import org.torsaNix.guiComponents.holder.RowHolder
import org.torsaNix.adapter.RowBinder
import org.torsaNix.adapter.ViewState

internal class FrmEasyStoreList : BaseListForm() {
	private lateinit var selectedIcon: Drawable
	private lateinit var publicImageManager: ImageManager
	private lateinit var privateImageManager: ImageManager
	/**
	 * One identity object is reused for every row createView binds, overwritten each time from
	 * that row's S_User, S_Id_Device and ID.
	 */
	private val currentAssignment = ItemIdentity()
	private var normalColor = 0
	private var predefinedColor = 0

    init {
		emptyIconRes = R.drawable.shopping_list
		serviceName = "functions.ClsStoreFunction"
		detailFormClass = FrmStoreDetail::class.java
		// Matches the key registered in onOrderSchemesLoaded, so rows are first grouped by
		// PrivacySectionGenerator.
		pendingOrder = "Privacy_Description"
		allowAdd = true
	}

	override fun onItemRemoved(pCltRow: StringKeyMap<Any?>) {
		val strImage = pCltRow.strGet("S_Image")
		if (strImage != null) {
			// Here privacy is decided by S_User being "[PRIVATE]", whereas createView decides it
			// with blnIsPublic.
			val manager = if (pCltRow.strGet("S_User") == "[PRIVATE]") privateImageManager else publicImageManager
			manager.deleteImageNamed(strImage)
		}
	}

	override fun getIconDrawable(): Drawable {
		val icon = getOverlayDrawable(R.drawable.shopping_list)
		return icon
	}

	private fun editRelations(pCltRow: StringKeyMap<Any?>) {
	    // If checkAndMarkShown returns true nothing happens. The predefined branch below calls
	    // resetShownFlag after its warning; the branch that opens FrmRelationsList does not.
	    if (BaseFormActivity.itfApp.checkAndMarkShown()) return

		// The store is identified by the three keys S_User, S_Id_Device and ID, and an intId of 0
		// marks a predefined store.
		val selectedStore = ItemIdentity(pCltRow, "S_User", "S_Id_Device", "ID")
		if (selectedStore.intId == 0) {
		    val message = Translator.t("Item assignments for Predefined Stores cannot be edited. Predefined Stores always must be related with all Items")
			Dialogs.showWarning(message, this)
			BaseFormActivity.itfApp.resetShownFlag()
		} else {
			val FormParameters = FrmRelationsList.FormParameters()
			FormParameters.isIndependent_active_store = true
			FormParameters.objStore = selectedStore
			val title = pCltRow.strGet("Description")
			FormParameters.strStoreDescription = title
			// title_name is filled with the row's S_Image value, not its description.
			FormParameters.title_name = pCltRow.strGet("S_Image")
			BaseFormActivity.itfApp.setPendingData(FormParameters)
			openActivity(FrmRelationsList::class.java)
		}
	}

	override fun onBeforeDelete(pCltRow: StringKeyMap<Any?>) {
		super.onBeforeDelete(pCltRow)
		val selectedStore = ItemIdentity(pCltRow, "S_User", "S_Id_Device", "ID")
		// The active store is cleared before the row is deleted, so pslApp does not keep pointing
		// at a store that is gone.
		if (pslApp.isActiveStore(selectedStore)) {
			pslApp.resetActiveStore()
		}
	}

	override fun canDeleteItem(pCltRow: StringKeyMap<Any?>): Boolean {
		val id = pCltRow.intObjGet("ID")
		// Returns true when ID is missing or nonzero: ID 7 gives true, a missing ID gives true,
		// and only ID 0 warns and returns false.
		if (id == null || id!! != 0)
			return true

		val message = Translator.t("Predefined Stores cannot be deleted")
		Dialogs.showWarning(message, this)
		return false
	}

	override fun canEditItem(pCltRow: StringKeyMap<Any?>): Boolean {
		val id = pCltRow.intObjGet("ID")
		// The same test as canDeleteItem: only an ID of 0 blocks editing.
		if (id == null || id!! != 0)
			return true

		val message = Translator.t("Predefined Stores cannot be edited")
		Dialogs.showWarning(message, this)
		return false
	}

	private fun onEditRelationsAction(event: ActionEvent) {
		editRelations(selectedRow.values)
	}

	private fun onSelectAction(event: ActionEvent) {
		selectStore(selectedRow.values)
	}

	private fun onRowClick(objHolder: StoreRowHolder, view: View) {
		selectedRow.copyFrom(objHolder.formModel)
		this@FrmEasyStoreList.onRowContextRequested(selectedRow)
	}

	private fun selectStore(pCltRow: StringKeyMap<Any?>) {
		val selectedStore = ItemIdentity(pCltRow, "S_User", "S_Id_Device", "ID")
		val title = pCltRow.strGet("Description")
		 pslApp.setStore(selectedStore, title, null)
		openActivity(FrmEasyShoppingList::class.java)
	}

	override fun addRowActions(pArrGenericContextActions: ArrayList<MenuAction>) {
		// The base actions come first, followed by Edit Relations (shortcut R) and Select
		// (shortcut S).
		super.addRowActions(pArrGenericContextActions)
		var objAction = MenuAction.create(Translator.t("Edit Relations"), R.drawable.relations)
		objAction!!.description = Translator.t("Add or remove items that will be considered as frequent for this list")
		objAction!!.setPriority(MenuAction.Priority.MEDIUM)
		objAction!!.setShortcutKey(KeyShortcuts.KeyCode.KEY_R)
		objAction!!.setActionListener { event -> onEditRelationsAction(event) }
		pArrGenericContextActions.add(objAction!!)

		objAction = MenuAction.create(Translator.t("Select"), R.drawable.selected)
		objAction!!.description = Translator.t("Select this list to do shopping with it")
		objAction!!.setPriority(MenuAction.Priority.MEDIUM)
		objAction!!.setShortcutKey(KeyShortcuts.KeyCode.KEY_S)
		objAction!!.setActionListener { event -> onSelectAction(event) }
		pArrGenericContextActions.add(objAction!!)
	}

	override fun onOrderSchemesLoaded(pCltSectionGenerators: StringKeyMap<RowBinder>) {
		pCltSectionGenerators.add("Privacy_Description", PrivacySectionGenerator())
	}

	override fun openItem(pObjListRowEvent: StateSnapshot) {
		selectStore(pObjListRowEvent.values)
	}

	override fun loadListData() {
		super.loadListData()
		val title = Translator.t("Select a Shopping List")
		setTitle(title)
	}

	override fun createView(pObjOnGetRowEvent: ViewState): View? {
		var ctrView = pObjOnGetRowEvent.view
		val objHolder: StoreRowHolder

		if (ctrView == null) {
				objHolder = StoreRowHolder()
				ctrView = objHolder.ctrGetView(inflater, pObjOnGetRowEvent.container)
				objHolder.options = this.menuActions
				objHolder.image.setOnClickListener { view -> this@FrmEasyStoreList.onRowClick(objHolder, view) }
		} else {
			objHolder = ctrView.tag as StoreRowHolder
		}

		val rowcollection = pObjOnGetRowEvent.data
		// This has to run before the color and manager are chosen, because both read
		// currentAssignment.
		currentAssignment.setFromCollection(rowcollection, "S_User", "S_Id_Device", "ID")

		// Predefined stores (ID 0) get pure red; all others use the theme color.
		val headlineColor = if (currentAssignment.intId == 0) predefinedColor else normalColor
		val imageKey = rowcollection.strGet("S_Image")

		val manager: ImageManager
		val privacyIndicator: Drawable

		if (currentAssignment.blnIsPublic()) {
			manager = publicImageManager
			privacyIndicator = pslApp.publicDataImage
		} else {
			manager = privateImageManager
			privacyIndicator = pslApp.privateDataImage
		}

		// The row's S_Image is loaded through the manager that matches the store's privacy, and
		// emptyIcon is passed along with it.
		manager.loadImageInto(imageKey, objHolder.image, emptyIcon)


		objHolder.privacyIndicator.setImageDrawable(privacyIndicator)
		objHolder.headline.setTextColor(headlineColor)
		objHolder.headline.text = rowcollection.strGet("Description")

		val discount        = NullSafe.valueOrDefault(rowcollection.dblObjGet("F_Discount"), 0.0)
		// A missing F_Discount shows as 0. With the pattern "#0.##", a discount of 12.5 shows as
		// "Discount: 12.5 %".
		val discountLabel   = Translator.t("Discount: ") + NumberFormatter.format(discount, "#0.##") + " %"
		objHolder.lineTwoLabel.text = discountLabel

			objHolder.summary = getItemDescription(rowcollection)

			// The holder's formModel is refreshed on every bind, so onRowClick copies the row the
			// view currently shows.
			val objListRowEvent = objHolder.formModel
			objListRowEvent.values = pObjOnGetRowEvent.data
			objListRowEvent.index = pObjOnGetRowEvent.position
			objListRowEvent.component = objHolder

		return ctrView
	}

	override fun setInitialState() {
		// Stores use separate private and public image managers under the same "store" name; the
		// last argument tells them apart.
		privateImageManager = ImageManager(this, "store", false)
		publicImageManager = ImageManager(this, "store", true)

		normalColor = ContextCompat.getColor(this, R.color.group_4_a)
		predefinedColor = Color.rgb(255, 0, 0)

		selectedIcon = getOverlayDrawable(R.drawable.selected_s2)
		// The ordering control is hidden, and this is done before the base setup runs.
		setOrderVisibility(View.GONE)
		super.setInitialState()
	}

	/**
	 * The row_store layout adds a second text line, made visible here, and a privacy indicator
	 * image.
	 */
	private inner class StoreRowHolder : RowHolder() {
		lateinit var lineTwoLabel: TextView
		lateinit var privacyIndicator: ImageView

		init {
			layoutId = R.layout.row_store
		}

		override fun bindViews(pCtrView: View) {
			super.bindViews(pCtrView)
			lineTwoLabel = ViewUtils.lblFindStandardLabel(pCtrView, R.id.LBL_LINE_2)
			lineTwoLabel.setVisibility(View.VISIBLE)
			privacyIndicator = ViewUtils.pctFindImageView(pCtrView, R.id.PCT_PRIVACY_INDICATOR)
		}
	}
}
