/*
 * Lists stores through the base list form, drawing each row with its image, privacy badge,
 * discount line and a marker on the active store. Predefined stores, which have ID 0, are shown in
 * red, and edit, delete and relation editing are refused for them. The title carries the active
 * store's description. execute redraws the title and rows only when the active store differs from
 * the one remembered in titleRow. setInitialState must run before rows are drawn, because
 * createView uses the image managers, colours and drawable it prepares.
 */
package com.solbeVex.psl.client.forms

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.collection.StringKeyMap
import app.report.util.NumberFormatter
import app.util.lang.NullSafe
import app.core.i18n.Translator
import shared.data.model.identity.ItemIdentity
import com.solbeVex.psl.R
import com.solbeVex.psl.client.image.ImageManager
import com.solbeVex.psl.client.categories.PrivacyLabel as PrivacySectionGenerator
import org.torsaNix.KeyShortcuts
import org.torsaNix.ViewUtils
import org.torsaNix.actionmenu.ActionEvent
import org.torsaNix.actionmenu.ActionListener
import org.torsaNix.actionmenu.MenuAction
import org.torsaNix.dialogs.Dialogs
import org.torsaNix.forms.BaseFormActivity
import org.torsaNix.guiComponents.holder.RowHolder
import org.torsaNix.adapter.RowBinder
import org.torsaNix.adapter.ViewState

class FrmStoreList() : BaseListForm(), ListFormCallbacks {

    /**
     * pendingOrder names the same key that onOrderSchemesLoaded registers the privacy section
     * generator under.
     */
    init {
        this.emptyIconRes = R.drawable.store
        this.serviceName = "functions.ClsStoreFunction"
        this.detailFormClass = FrmStoreDetail::class.java
        this.titleRowLayoutId = R.layout.lyt_privacy_indicator
        this.pendingOrder = "Privacy_Description"
    }

    private lateinit var privateImageManager: ImageManager
    private lateinit var publicImageManager: ImageManager
    private lateinit var selectedDrawable: Drawable
    private var defaultColor = 0
    private var predefinedColor = 0
    private lateinit var privacyIndicator: ImageView
    /**
     * Remembers the store last shown in the title; it starts as an identity with ID -1, and
     * execute refreshes whenever pslApp does not report it as the active store.
     */
    private val titleRow=ItemIdentity("", "", -1)
    private var title=""
    /**
     * One wrapper reused for every row in createView, so its contents only describe the row
     * currently being bound.
     */
    private val rowWrapper=ItemIdentity()



    /**
     * Acts on selectedRow, which onRowClick fills before the context actions are offered.
     */
    private fun onActivateClick(list: FrmStoreList, c: ActionEvent) {
        val a1=list.selectedRow.values
        list.activateStore(a1)
    }

    private fun onEditRelationsClick(list: FrmStoreList, c: ActionEvent) {
        val a1=list.selectedRow.values
        list.openRelations(a1)
    }

    /**
     * Copies the tapped row's model into selectedRow so that Activate and Edit Relations work on
     * that row.
     */
    private fun onRowClick(list: FrmStoreList, objHolder: ClsHolder, view: View) {
        list.selectedRow.copyFrom(objHolder.formModel)
        list.onRowContextRequested(list.selectedRow)
    }

    /**
     * The identity is built from the S_User, S_Id_Device and ID columns, the same keys used by
     * activateStore, onBeforeDelete and createView.
     */
    private fun openRelations(b: StringKeyMap<Any>) {
        // checkAndMarkShown stops a second form opening while one is already pending.
        if (BaseFormActivity.itfApp.checkAndMarkShown()) {
            return
        }
        val b1=ItemIdentity(b, "S_User", "S_Id_Device", "ID")
        // The shown flag is reset here because no form is opened on this path, so later openings
        // are not blocked.
        if (b1.intId==0) {
            val s=Translator.t( "Item assignments for Predefined Stores cannot be edited. Predefined Stores always must be related with all Items")
            Dialogs.showWarning(s, this)
            BaseFormActivity.itfApp.resetShownFlag()
            return
        }
        val a=FrmRelationsList.FormParameters()
        a.isIndependent_active_store = true
        a.objStore = b1
        val s=b.strGet("Description")
        a.strStoreDescription = s
        a.title_name = b.strGet("S_Image")
        // The parameters are handed over through setPendingData before openActivity, so the
        // relations form can pick them up.
        BaseFormActivity.itfApp.setPendingData(a)
        openActivity(FrmRelationsList::class.java)
    }

    private fun activateStore(b: StringKeyMap<Any>) {
        val b1=ItemIdentity(b, "S_User", "S_Id_Device", "ID")
        val s=b.strGet("Description")
        pslApp.setStore(b1, s, this)
    }

    private inner class ClsHolder(): RowHolder() {

        init {
            this.layoutId = R.layout.row_store
        }

        lateinit var lineTwoLabel: TextView
        lateinit var privacyIndicator: ImageView

        override fun bindViews(pCtrView: View) {
            super.bindViews(pCtrView)
            lineTwoLabel=ViewUtils.findTextView(pCtrView, R.id.LBL_LINE_2)
            lineTwoLabel.visibility = View.VISIBLE
            privacyIndicator=ViewUtils.findImageView(pCtrView, R.id.PCT_PRIVACY_INDICATOR)
        }
    }

    /**
     * The stored image is deleted from the manager matching the row: rows whose S_User is
     * "[PRIVATE]" use the private manager, and all others use the public one.
     */
    override fun onItemRemoved(pCltRow: StringKeyMap<Any>) {
        val s=pCltRow.strGet("S_Image")
        if (s != null) {
            val manager=if (pCltRow.strGet("S_User") == "[PRIVATE]") privateImageManager else publicImageManager
            manager.deleteImageNamed(s)
        }
    }

    override fun getIconDrawable(): Drawable {
        val drawable=getOverlayDrawable(R.drawable.store)
        return drawable
    }

    /**
     * If the store being deleted is the active one, the predefined private store is made active
     * instead.
     */
    override fun onBeforeDelete(pCltRow: StringKeyMap<Any>) {
        super.onBeforeDelete(pCltRow)
        val b=ItemIdentity(pCltRow, "S_User", "S_Id_Device", "ID")
        if (pslApp.isActiveStore(b)) {
            pslApp.setPredefinedPrivateStore(this)
        }
    }

    /**
     * Only an ID of exactly 0 is refused, with a warning. For example, ID 0 gives false, while ID
     * 7 or a missing ID gives true.
     */
    override fun canDeleteItem(pCltRow: StringKeyMap<Any>): Boolean {
        val integer: Int?=pCltRow.intObjGet("ID")
        if (integer==null || integer!=0) {
            return true
            
        }else{
            val s=Translator.t( "Predefined Stores cannot be deleted")
            Dialogs.showWarning(s, this)
            return false
        }
    }

    override fun canEditItem(pCltRow: StringKeyMap<Any>): Boolean {
        val integer: Int?=pCltRow.intObjGet("ID")
        if (integer==null || integer!=0) {
            return true

        }else{
            val s=Translator.t( "Predefined Stores cannot be edited")
            Dialogs.showWarning(s, this)
            return false
        }

    }

    /**
     * Rerunning execute picks up an active store that changed in a form opened from here.
     */
    override fun onReturn() {
        super.onReturn()
        this.execute()
    }

    /**
     * Adds Activate (key A) and Edit Relations (key R) after the base actions.
     */
    override fun addRowActions(pArrGenericContextActions: ArrayList<MenuAction>) {
        super.addRowActions(pArrGenericContextActions)

        val a=MenuAction.create( Translator.t( "Activate"), R.drawable.selected)
        a.description = Translator.t( "Select as the Active Store")
        a.priority = MenuAction.Priority.MEDIUM
        a.subMenu = KeyShortcuts.KeyCode.KEY_A
        a.actionListener = ActionListener { c -> onActivateClick(this@FrmStoreList, c) }
        pArrGenericContextActions.add(a)

        val a4=MenuAction.create( Translator.t( "Edit Relations"), R.drawable.relations)
        a4.description = Translator.t( "Select or deselect Items to be available in the Item List for this Store")
        a4.priority = MenuAction.Priority.MEDIUM
        a4.subMenu = KeyShortcuts.KeyCode.KEY_R
        a4.actionListener = ActionListener { c -> onEditRelationsClick(this@FrmStoreList, c) }
        pArrGenericContextActions.add(a4)
    }

    override fun onOrderSchemesLoaded(pCltSectionGenerators: StringKeyMap<RowBinder>) {
        pCltSectionGenerators.add("Privacy_Description", PrivacySectionGenerator())
    }

    /**
     * The translated title is stored so that execute can append the active store's description to
     * it.
     */
    override fun loadListData() {
        super.loadListData()
        val s= Translator.t( "Stores")
        title = s
        execute();
    }

    override fun execute() {
        // Nothing to refresh while the remembered active store is still the active one
        if (pslApp.isActiveStore(titleRow)){
            return
        }
        // For example, the title becomes "Stores - Home" when the active store description is
        // Home.
        setTitle(title + " - " +pslApp.activeStoreDescription);
        // All rows are redrawn so that the active store marker moves to the new store.
        this.itemAdapter.notifyDataSetChanged();
        // The active store is recorded only after redrawing, so the next execute returns early
        // until the active store changes again.
        titleRow.copyFrom( pslApp.activeStore)
        pslApp.updatePrivacyIndicator(privacyIndicator)
    }

    /**
     * A new view gets its holder, selection drawable, menu and click listener once; a recycled
     * view reuses the ClsHolder kept in its tag.
     */
    override fun createView(pObjOnGetRowEvent: ViewState): View {
        val v: View
        val holder: ClsHolder
        if (pObjOnGetRowEvent.view==null) {
            holder=ClsHolder()
            v=holder.createView(inflater, pObjOnGetRowEvent.container)
            holder.smallImage.setImageDrawable(selectedDrawable)
            holder.options = menuActions
            holder.image.setOnClickListener{ v -> onRowClick(this@FrmStoreList, holder, v) }

        }else{
            v=pObjOnGetRowEvent.view!!
            holder=v.tag as ClsHolder
        }

        val a1=pObjOnGetRowEvent.data
        rowWrapper.setFromCollection(a1, "S_User", "S_Id_Device", "ID")
        // Predefined stores have ID 0
        val color=if(rowWrapper.intId==0)predefinedColor else defaultColor

        val ps=a1.strGet("S_Image")
        val iManager: ImageManager
        val psi: Drawable

        // Public rows use the public image manager and badge, and private rows use the private
        // ones.
        if (rowWrapper.blnIsPublic()) {
            iManager=publicImageManager
            psi=pslApp.publicDataImage

        }else{
            iManager=privateImageManager
            psi=pslApp.privateDataImage
        }
        iManager.loadImageInto(ps, holder.image, emptyIcon)
        holder.privacyIndicator.setImageDrawable(psi)

        // Only the active store shows the selected marker; every other row hides it.
        if(pslApp.isActiveStore(rowWrapper)){
            holder.smallImage.visibility=View.VISIBLE

        }else{
            holder.smallImage.visibility=View.GONE
        }

        holder.headline.setTextColor(color)
        holder.headline.text = a1.strGet("Description")


        // A missing F_Discount value is shown as 0.
        val d= NullSafe.valueOrDefault(a1.dblObjGet( "F_Discount"), 0.0)
        val s: String= Translator.t( "Discount: ") + NumberFormatter.format(d, "#0.##") + " %"
        holder.lineTwoLabel.text = s
        holder.summary = getItemDescription(a1)

        // Row data, position and holder are stored in the holder's form model so that onRowClick
        // can copy them into selectedRow.
        val i1=holder.formModel
        i1.values = pObjOnGetRowEvent.data
        i1.index = pObjOnGetRowEvent.position
        i1.component = holder

        return v
    }

    override fun setInitialState() {
        privateImageManager =ImageManager(this, "store", false)
        publicImageManager = ImageManager(this, "store", true)
        privacyIndicator = ViewUtils.findImageView(this, R.id.PCT_PRIVACY_INDICATOR)
        defaultColor=ContextCompat.getColor(this, R.color.group_4_a)
        // Predefined stores are drawn in pure red.
        predefinedColor= Color.rgb(255, 0, 0)
        selectedDrawable=getOverlayDrawable(R.drawable.selected_s2)
        // Everything createView needs is set up before the base class initialises.
        super.setInitialState()
    }
}
