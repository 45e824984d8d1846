/*
 * Lists the members of the current shopping group and lets the user exclude inactive members or
 * email any member. Each row is built by createView, which reuses or creates a Line4Holder and
 * fills it in bindRowView. Opening a row and the Exclude menu action both lead to excludeMember,
 * which rejects the user's own account and active members and then asks for confirmation. A
 * confirmed exclusion calls the "delete" operation of serviceName with the row, and a session
 * callback then removes that row from the adapter at its captured index.
 */
package com.solbeVex.psl.client.forms

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import app.report.EmailSender
import app.collection.StringKeyMap
import app.core.i18n.Translator.translate
import app.report.util.time.TimeUtil
import com.solbeVex.psl.R
import org.torsaNix.KeyShortcuts
import org.torsaNix.actionmenu.ActionMenuManager
import org.torsaNix.actionmenu.MenuAction
import org.torsaNix.dialogs.AnswerCallback
import org.torsaNix.dialogs.Dialogs
import org.torsaNix.forms.BaseFormActivity
import org.torsaNix.forms.StateSnapshot
import org.torsaNix.guiComponents.holder.Line4Holder
import org.torsaNix.adapter.ViewState

class FrmShoppingGroupMembers : BaseListForm() {

    private lateinit var inactiveImage: Drawable
    /**
     * Both colours stay 0 until setInitialState reads them, so rows must not be bound before that
     * runs.
     */
    private var defaultTextColor = 0
    private var selfTextColor = 0

    init {
        serviceName = "functions.ClsShoppingGroupMembersFunction"
        detailFormClass = FrmUnitDetail::class.java
        emptyIconRes = R.drawable.vct_user
    }

    /**
     * Opening a row starts the exclusion flow instead of opening a detail form.
     */
    override fun openItem(pObjListRowEvent: StateSnapshot) {
        excludeMember(pObjListRowEvent.values, pObjListRowEvent.index)
    }

    private fun excludeMember(row: StringKeyMap<Any>, index: Int) {

        val idMember = row.strGet("ID")

        // The user's own account is refused before the active check, so the self case always gets
        // the log-off hint, even when the account is active.
        if (idMember == pslApp.accountId) {
            Dialogs.showWarning(translate(
                    "In order to exclude yourself from the shopping group, " +
                            "please use the 'Shopping Group >> Log Off' command."), this)
            return
        }

        // Only rows whose B_Active is false get past this check and reach the confirmation dialog.
        if (row.blnGet("B_Active")) {
            Dialogs.showWarning(translate("Only inactive accounts can be excluded from the shopping group"), this)
            return
        }

        // The lambda keeps the row and its list position from now until the user answers.
        val callback = AnswerCallback { answer -> performExclude(row, answer, index) }

        val memberDescription = row.strGet("Description")

        val message = String.format(
                translate("Confirm to exclude the inactive user '%s' from the current shopping group?"),
                memberDescription)

        val icon = getRowIcon(index)
        val detail = getItemDescription(row)

        Dialogs.showChoiceDialog(this, callback, message, Dialogs.ButtonSet.YES_NO, detail, icon)
    }

    private fun performExclude(row: StringKeyMap<Any>, answer: Dialogs.Answer, index: Int) {
        // Only NO stops here, and any other answer goes on to the server request.
        if (answer == Dialogs.Answer.NO) return

        val parameters = StringKeyMap<Any>()
        parameters.add("cltCurrentRow", row)

        // The callback is registered before the request starts, and it removes the row at the
        // index captured when exclusion began.
        BaseFormActivity.session.setCallback { executeExclude(index) }
        BaseFormActivity.session.executeWithInputs(
                serviceName,
                "delete",
                this,
                translate("Excluding..."),
                parameters)
    }

    private fun executeExclude(index: Int) {
        // Only the local adapter entry is dropped, and the list is not fetched again.
        itemAdapter.removeItem(index)
    }

    private fun bindRowView(holder: Line4Holder, row: StringKeyMap<Any>) {

        val shapshop: Drawable
        val inactive: String

        if (!row.blnGet("B_Active")) {
            shapshop = inactiveImage
            inactive = translate("Yes")
        } else {
            shapshop = emptyIcon
            inactive = translate("No")
        }

        holder.image.setImageDrawable(shapshop)

        val id = row.strGet("ID")
        holder.headline.text = id

        // The signed-in user's own row has its headline in selfTextColor, which is red, and every
        // other row uses the theme colour.
        val textColor = if (id == pslApp.accountId) selfTextColor else defaultTextColor
        holder.headline.setTextColor(textColor)

        val description = row.strGet("Description")
        holder.line2.text = description


        val mail = row.strGet("S_Mail")
        holder.line3.text = mail


        val last = row.datGet("D_LastSync")
        // A row that has never synced shows "Never", for example "Last sync: Never | Inactive:
        // Yes".
        val lastSync = if (last == null) translate("Never") else TimeUtil.format(last)
        val line4 = translate("Last sync: ") + lastSync + " | " + translate("Inactive: ") + inactive

        holder.line4.text = line4
    }

    override fun addRowActions(pArrGenericContextActions: ArrayList<MenuAction>) {
        val exclude = MenuAction.create(translate("Exclude"), R.drawable.unselected)
        exclude.description = translate("Exclude the selected user from the shopping group (Default Action)")
        exclude.priority = MenuAction.Priority.MEDIUM
        exclude.setSubMenu(KeyShortcuts.KeyCode.KEY_E)
        // Both listeners read selectedRow when clicked, so they act on whichever row last filled
        // it, such as through the image tap in createView.
        exclude.setActionListener { _ -> excludeMember(selectedRow.values, selectedRow.index) }
        pArrGenericContextActions.add(exclude)

        val sendEmail = MenuAction.create(translate("Send Email"), R.drawable.vct_email)
        sendEmail.description = translate("Send an email to the user")
        sendEmail.priority = MenuAction.Priority.MEDIUM
        sendEmail.setSubMenu(KeyShortcuts.KeyCode.KEY_S)
        sendEmail.setActionListener { _ -> sendEmail(selectedRow.values) }
        pArrGenericContextActions.add(sendEmail)
    }

    override fun configureMenu(pObjActionManager: ActionMenuManager) {
        BaseFormActivity.ToolbarBuilder.addCommonActions(pObjActionManager, this)
    }

    override fun setInitialState() {
        super.setInitialState()
        inactiveImage = getOverlayDrawable(R.drawable.vct_user_inactive)
        defaultTextColor = ContextCompat.getColor(this, R.color.group_4_a)
        selfTextColor = Color.rgb(255, 0, 0)
    }

    override fun buildTitle(): String {
        // The title is the group id followed by the translated suffix, so group "G1" gives "G1
        // members".
        return pslApp.groupId + translate(" members")
    }

    override fun createView(pObjOnGetRowEvent: ViewState): View? {
        var view = pObjOnGetRowEvent.view
        val holder: Line4Holder

        // A new holder is built only when there is no view to recycle, and a recycled view gets
        // its holder back from its tag.
        if (view == null) {
            holder = Line4Holder()
            view = holder.createView(inflater, pObjOnGetRowEvent.container)
            holder.formModel = StateSnapshot()
            holder.options = menuActions

            holder.smallImage.visibility = View.GONE

            // Tapping the row image copies the holder's current snapshot into selectedRow and then
            // opens the row's context actions.
            holder.image.setOnClickListener { _ ->
                selectedRow.values = holder.formModel.values
                selectedRow.index = holder.formModel.index
                selectedRow.component = holder.formModel.component

                onRowContextRequested(selectedRow)
            }

        } else {
            holder = view.tag as Line4Holder
        }

        val row = pObjOnGetRowEvent.data
        bindRowView(holder, row)
        holder.summary = getItemDescription(row)

        // The snapshot is refreshed on every bind, so a recycled holder always points at its
        // current row data and position.
        val state = holder.formModel
        state.values = pObjOnGetRowEvent.data
        state.index = pObjOnGetRowEvent.position
        state.component = holder

        return view
    }

    private fun sendEmail(row: StringKeyMap<Any>) {
        val mail = row.strGet("S_Mail")
        EmailSender.sendEmail(this, mail)
    }

}
