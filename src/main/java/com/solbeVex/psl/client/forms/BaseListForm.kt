/*
 * Base list form that adds New and Synchronize menu actions. In onPostInit it binds the app's
 * preferences, image loader and list-refresh dispatcher. It triggers a sync when the form starts,
 * when it returns and after an item is deleted, and it refreshes the sync icon on start and
 * return. readItemsAfterSync runs fillList on the refresh dispatcher, whose callback re-applies
 * the filter and calls the loadItems hook. pslApp is a companion field set by bindApplication,
 * which must run before any form initializes.
 */
package com.solbeVex.psl.client.forms

import app.collection.StringKeyMap
import app.error.ErrorReporter
import app.core.i18n.Translator
import app.core.text.StringUtil
import com.solbeVex.psl.R
import com.solbeVex.psl.client.ClsAppPsl
import com.solbeVex.psl.client.Preferences
import com.solbeVex.psl.client.image.ImageLoader
import org.torsaNix.KeyShortcuts
import org.torsaNix.actionmenu.ActionListener
import org.torsaNix.actionmenu.ActionMenuManager
import org.torsaNix.actionmenu.MenuAction
import org.torsaNix.background.AsyncDispatcher
import org.torsaNix.forms.ListForm

abstract class BaseListForm : ListForm() {

    open class ListFormSettings : ListForm.ListFormDefaults()

    protected lateinit var mObjConcreteClientValuesPersistence: Preferences
    protected lateinit var imageLoader: ImageLoader
    protected lateinit var mObjListRefresh_BLDispatcher: AsyncDispatcher

    override fun configureMenu(pObjActionManager: ActionMenuManager) {
        // New action: shortcut N, routed to addItem.
        val addAction = pObjActionManager.addActionWithOrder(Translator.t("New"), R.drawable.vct_add, R.id.ACT_ADD)
        addAction.setDescription(Translator.t("Add a new item"))
        addAction.priority = MenuAction.Priority.MEDIUM
        addAction.shortcutKey = KeyShortcuts.KeyCode.KEY_N
        addAction.actionListener = ActionListener { addItem() }

        // The Synchronize action is built by hand with the fixed id 1 and registered explicitly,
        // unlike the New action.
        val syncAction = MenuAction()
        syncAction.id = 1
        syncAction.title = Translator.t("Synchronize")
        syncAction.iconId = R.drawable.vct_sync
        syncAction.description = Translator.t("Perform a two way synchronization between your device and cloud server")
        syncAction.priority = MenuAction.Priority.MEDIUM
        syncAction.shortcutKey = KeyShortcuts.KeyCode.KEY_Y
        syncAction.actionListener = ActionListener { pslApp.synchronize() }
        pObjActionManager.registerAction(syncAction)

        itfApp.createServiceTask(pObjActionManager, this)
    }

    override fun onPostInit() {
        // The fields are assigned before super.onPostInit so the parent's initialization already
        // finds them set.
        mObjConcreteClientValuesPersistence = pslApp.values
        imageLoader = pslApp.serverConnection
        mObjListRefresh_BLDispatcher = pslApp.listRefreshDispatcher
        super.onPostInit()
        // Syncs only if the user is logged in, then updates the icon to reflect the state.
        pslApp.syncIfLogged()
        pslApp.updateSyncIcon(this)
    }

    override fun onReturn() {
        super.onReturn()

        // syncIfLogged may throw IllegalStateException here; it is reported instead of propagating
        // out of onReturn.
        try {
            pslApp.syncIfLogged()
        } catch (e: IllegalStateException) {
            val errorMessage = "The application is in background when onResume() tries to execute a synchronization"
            val errorDetail = ErrorReporter.buildReport(errorMessage, e)
            itfApp.reportTrappedErrorDetail(errorMessage, errorDetail)
        }

        pslApp.updateSyncIcon(this)
    }

    fun readItemsAfterSync() {
        // Does nothing until the list has been marked ready.
        if (!this.listReady) return

        // The callback and the selected order must be set before dispatch so fillList uses them
        // and triggers refreshList.
        mObjListRefresh_BLDispatcher.setCallback { refreshList() }
        mObjListRefresh_BLDispatcher.addPendingInput("strSelectedPredefinedOrder", this.selectedOrder)

        val serviceName = this.serviceName
        val message = Translator.t("Reading items after synchronize...")

        mObjListRefresh_BLDispatcher.dispatch(serviceName, "fillList", message, this)
    }

    private fun refreshList() {
        // Skips the refresh while the dispatcher is still busy.
        if (mObjListRefresh_BLDispatcher.isBusy) return

        // A non-empty filter text is re-applied so the reloaded items still match the search.
        if (!StringUtil.isEmpty(filterText)) {
            itemAdapter.listFilter.filter(filterText)
        }

        loadItems()
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    protected open fun loadItems() {}

    override fun onItemDeleted(pItem: StringKeyMap<Any>, pPosition: Int) {
        super.onItemDeleted(pItem, pPosition)
        pslApp.syncIfLogged()
    }

    companion object {
        @JvmStatic
        protected lateinit var pslApp: ClsAppPsl

        fun bindApplication(pObjApplication: ClsAppPsl) {
            pslApp = pObjApplication
        }
    }
}
