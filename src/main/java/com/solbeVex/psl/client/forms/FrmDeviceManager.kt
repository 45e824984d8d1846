/*
 * Lists the devices coupled to the account, showing each device's sync dates and inactive state,
 * with a footer counting device places (total, used, available). A decouple can start from
 * openItem or from the Decouple row action. Either way it passes confirmDecouple's guard and
 * yes/no dialog, and then decouple sends a "delete" request through the shared session. That
 * request's callback removes the row and decrements usedPlaces. totalPlaces and usedPlaces are
 * read from the session in loadListData and tracked locally after that. setInitialState has to run
 * before any row is bound, because bindRowViews reads the lateinit inactiveImage and the two
 * colors.
 */
package com.solbeVex.psl.client.forms

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import app.collection.StringKeyMap
import app.core.i18n.Translator
import app.report.util.time.TimeUtil
import com.solbeVex.psl.R
import org.torsaNix.KeyShortcuts
import org.torsaNix.ViewUtils
import org.torsaNix.actionmenu.ActionEvent
import org.torsaNix.actionmenu.ActionMenuManager
import org.torsaNix.actionmenu.MenuAction
import org.torsaNix.dialogs.AnswerCallback
import org.torsaNix.dialogs.Dialogs
import org.torsaNix.forms.BaseFormActivity
import org.torsaNix.forms.StateSnapshot
import org.torsaNix.guiComponents.ItfLabel
import org.torsaNix.guiComponents.holder.Line3Holder as ClsThreeLinesHolder
import org.torsaNix.adapter.ViewState

internal class FrmDeviceManager : BaseListForm() {
	/**
	 * Bound in bindOrderViews; updateTotalsLabel writes to it, so binding has to happen before the
	 * first totals update.
	 */
	private lateinit var totalsLabel: ItfLabel
	/**
	 * Both counts come from the session in loadListData; only usedPlaces changes afterwards, once
	 * for each completed decouple.
	 */
	private var totalPlaces = 0
	private var usedPlaces = 0
	private var normalColor = 0
	private var inactiveColor = 0
	private lateinit var inactiveImage: Drawable

	init {
		serviceName = "functions.ClsDeviceManagerFunction"
		detailFormClass = FrmUnitDetail::class.java
		emptyIconRes = R.drawable.vct_device
		horizontalStatusBarLayoutId = R.layout.lyt_device_manager_status_line
	}

	/**
	 * The device this app runs on is recognised by comparing the row's S_Id with
	 * pslApp.strDeviceId. That device is refused with a warning and no dialog opens.
	 */
	private fun confirmDecouple(pCltRow: StringKeyMap<Any?>, i: Int) {
		if (pCltRow.strGet("S_Id") == pslApp.strDeviceId) {
			Dialogs.showWarning(Translator.t("In order to decouple the current device, please use the 'Account >> Log Off' command."), this)
			return
		}

		// The lambda captures both the row and its index, so the answer acts on the row that was
		// shown in the dialog.
		val objCallback = AnswerCallback { pObjResponseType -> onDecoupleResponse(pCltRow, i, pObjResponseType) }
		val strDeviceDescription = pCltRow.strGet("Description")
		val strBaseMessage = Translator.t("Confirm to decouple the device '%s' from your current account?")
		// For example, a Description of "Tablet" gives "...decouple the device 'Tablet' from...".
		var strMessage = String.format(strBaseMessage, strDeviceDescription)

		// Agrega advertencia adicional si el dispositivo está activo
		if (!pCltRow.blnGet("B_Inactive")) {
			strMessage += Translator.t(" Please, take into account that it is still active.")
		}

		val subtitle = getItemDescription(pCltRow)
		// The dialog icon is looked up by position i, not from the row map.
		val deviceIcon = getRowIcon(i)
		Dialogs.showChoiceDialog(this, objCallback, strMessage, Dialogs.ButtonSet.YES_NO, subtitle, deviceIcon)
	}

	private fun onDecoupleResponse(pCltRow: StringKeyMap<Any?>, i: Int, pObjResponseType: Dialogs.Answer) {
		decouple(pCltRow, pObjResponseType, i)
	}

	private fun decouple(pCltRow: StringKeyMap<Any?>, pObjResponseType: Dialogs.Answer, i: Int) {
		// Only a NO answer stops here; every other answer goes on to send the request.
		if (pObjResponseType == Dialogs.Answer.NO) {
			return
		}

		val cltParameters = StringKeyMap<Any?>()
		cltParameters.add("cltCurrentRow", pCltRow)

		// The callback is registered before the request is executed, so the session holds it by
		// the time the delete completes.
		BaseFormActivity.session.setCallback { runDecoupleTask(i) }
		BaseFormActivity.session.executeWithInputs(serviceName, "delete", this, Translator.t("Decoupling..."), cltParameters)
	}

	private fun runDecoupleTask(i: Int) {
		releaseDevicePlace(i)
	}

	private fun releaseDevicePlace(i: Int) {
		// Removal is by the index captured when the dialog opened.
		itemAdapter.removeItem(i)
		// With 5 total and 3 used, one decouple makes used 2, and the label then shows Available
		// 3.
		usedPlaces--
		updateTotalsLabel()
	}

	private fun onDecoupleAction(event: ActionEvent) {
		// Acts on the row last stored in selectedRow by onRowClick, not on the row passed
		// with the event.
		confirmDecouple(selectedRow.values, selectedRow.index)
	}

	/**
	 * Copies the clicked holder's row, index and component into the shared selectedRow before
	 * opening the context menu, so menu actions read the right row.
	 */
	private fun onRowClick(objViewHolder: ClsThreeLinesHolder, view: View) {
		val objListRowEvent: StateSnapshot = selectedRow
		objListRowEvent.values = objViewHolder.formModel.values
		objListRowEvent.index = objViewHolder.formModel.index
		objListRowEvent.component = objViewHolder.formModel.component
		this@FrmDeviceManager.onRowContextRequested(objListRowEvent)
	}

	private fun bindRowViews(objViewHolder: ClsThreeLinesHolder, pCltRow: StringKeyMap<Any?>) {
		val drawable: Drawable
		val answerText: String
		if (pCltRow.blnGet("B_Inactive")) {
			drawable = inactiveImage
			answerText = Translator.t("Yes")
		} else {
			drawable = emptyIcon
			answerText = Translator.t("No")
		}

		objViewHolder.image.setImageDrawable(drawable)
		val strDescription = pCltRow.strGet("Description")
		objViewHolder.headline.text = strDescription

		// Establece el color del texto basado en si el dispositivo es el actual
		val isCurrentDevice = pCltRow.strGet("S_Id") == pslApp.strDeviceId
		// The current device's headline is drawn in inactiveColor, which setInitialState sets to
		// pure red; every other device uses normalColor.
		val textColor = if (isCurrentDevice) {
			inactiveColor
		} else {
			normalColor
		}
		objViewHolder.headline.setTextColor(textColor)

		// Obtener datos de sincronización
		val lastPrivateSync         = pCltRow.datGet("D_LastPrivateSync")
		val neverLabel              = Translator.t("Never")
		val formattedPrivateSync    = if (lastPrivateSync == null) neverLabel else TimeUtil.formatDateTime(lastPrivateSync)

		val lastPublicSync          = pCltRow.datGet("D_LastPublicSync")


		val privateSyncLabel        = Translator.t("Last private sync: ")	+ formattedPrivateSync
		val publicSyncLabel         = if (lastPublicSync != null)                  	TimeUtil.formatDateTime(lastPublicSync) else neverLabel
		// For example, with no private sync this gives "Last private sync: Never | Last public
		// sync: " followed by the formatted public date.
		val combinedSyncDates   	= privateSyncLabel + " | " +
									  Translator.t("Last public sync: ")    + publicSyncLabel

		objViewHolder.line2.text = combinedSyncDates

		val strInactive = Translator.t("Inactive: ") + answerText
		objViewHolder.line3.text   = strInactive
	}

	private fun updateTotalsLabel() {
		// With 5 total and 3 used, this builds "Device Places = Total: 5 | Used: 3 | Available:
		// 2".
		var totals  = Translator.t("Device Places = ")
		totals     += String.format(Translator.t("Total: %s"), 	totalPlaces.toString())
		totals     += " | "
		totals     += String.format(Translator.t("Used: %s"), 	    usedPlaces.toString())
		totals     += " | "
		totals     += String.format(Translator.t("Available: %s"), (totalPlaces - usedPlaces).toString())

		totalsLabel.value = totals
	}

	override fun bindOrderViews() {
		totalsLabel = ViewUtils.lblFindLabel(this, R.id.LBL_TOTALS)
		// This form turns on the status bar whose layout is set in init.
		hasStatusBars = true
	}

	override fun configureMenu(pObjActionManager: ActionMenuManager) {
		BaseFormActivity.itfApp.createServiceTask(pObjActionManager, this)
	}

	override fun addRowActions(pArrGenericContextActions: ArrayList<MenuAction>) {
		val objAction = MenuAction.create(Translator.t("Decouple"), R.drawable.unselected)
		objAction.description = Translator.t("Break the relation between the selected device and your account (Default Action)")
		objAction.priority = MenuAction.Priority.MEDIUM
		objAction.setShortcutKey(KeyShortcuts.KeyCode.KEY_D)
		// The listener ignores the event's row and works on selectedRow.
		objAction.setActionListener { event -> onDecoupleAction(event) }

		pArrGenericContextActions.add(objAction)
	}

	override fun openItem(pObjListRowEvent: StateSnapshot) {
		// Opening a row asks to decouple that row.
		confirmDecouple(pObjListRowEvent.values, pObjListRowEvent.index)
	}

	override fun loadListData() {
		super.loadListData()

		// Both counts are read fresh on every reload, which replaces any local decrements made
		// since the last load.
		totalPlaces = BaseFormActivity.session.getInt("intTotalDevicePlaces")
		usedPlaces = BaseFormActivity.session.getInt("intUsedDevicePlaces")
		updateTotalsLabel()
	}

	override fun buildTitle(): String {
		val title = Translator.t("Device Manager")
		return title
	}

	override fun createView(pObjOnGetRowEvent: ViewState): View? {
		var ctrView        = pObjOnGetRowEvent.view
	    var objViewHolder: ClsThreeLinesHolder

		// A new holder gets its click listener once. A recycled view brings its holder back
		// through the view's tag, and that holder keeps its listener.
		if (ctrView == null) {
			objViewHolder  = ClsThreeLinesHolder()
			ctrView  = objViewHolder.ctrGetView(inflater, pObjOnGetRowEvent.container)
			objViewHolder.formModel    = StateSnapshot()
			objViewHolder.options      = menuActions
			objViewHolder.smallImage.visibility 		= View.GONE
			objViewHolder.image.setOnClickListener 	{ view -> onRowClick(objViewHolder, view) }

		} else {
			objViewHolder = ctrView.tag as ClsThreeLinesHolder
		}

		val mapListItem = pObjOnGetRowEvent.data
		bindRowViews(objViewHolder, mapListItem)
		objViewHolder.summary = getItemDescription(mapListItem)

		// The holder's formModel is refreshed on every bind, so a recycled view's click reports
		// the row and position it currently shows.
		val objListRowEvent = objViewHolder.formModel
		objListRowEvent.values = pObjOnGetRowEvent.data
		objListRowEvent.index = pObjOnGetRowEvent.position
		objListRowEvent.component = objViewHolder
		return ctrView
	}

	override fun setInitialState() {
		super.setInitialState()

		inactiveImage = getOverlayDrawable(R.drawable.vct_device_inactive)
		normalColor = ContextCompat.getColor(this, R.color.group_4_a)
		inactiveColor = Color.rgb(255, 0, 0)
	}
}
