/*
 * Loads one item's stock details for editing and saves the edited current stock, quantity and,
 * optionally, the item's state in the active store. Both methods identify the item from the
 * cltCurrentRow map with ClsElementIdentifierBL, and the store from the task receptor's active
 * store. Each builds SQL with the identifiers' where expressions first and binds values into the
 * prepared statement afterwards. setPreparedStatement must therefore follow statement creation.
 * save wraps its one or two updates in a single transaction.
 */
package com.solbeVex.psl.businessLogic.functions

import app.report.resources.RestitutionManager
import app.core.i18n.Translator
import app.util.lang.NullSafe
import com.solbeVex.psl.businessLogic.ClsConcreteTaskReceptor
import com.solbeVex.psl.businessLogic.ClsElementIdentifierBL
import org.belleVio.database.ClsDatabase
import org.belleVio.database.ClsUpdateMaker
import org.belleVio.functions.ClsBasicFunction

class ClsCurrentStockEditionFunction : ClsBasicFunction() {

    /**
     * Obtained when the object is constructed, not in an initialize hook, and used by both methods
     * to find the active store.
     */
    private val concreteTaskReceptor = ClsConcreteTaskReceptor.getObjInstance()

    fun retrieveData() {

        val objRestitutionManager = RestitutionManager()

        var strSQL = "SELECT ITEMS.S_DES_ITEM" +
                ", CATEGORIES.S_DES_CATEGORY" +
                ", ITEMS.F_TARGET_STOCK" +
                ", ITEMS.F_CURRENT_STOCK" +
                ", UNITS.S_DES_UNIT" +
                ", PRICES.F_AMOUNT" +
                ", ITEMS.S_IMAGE" +
                ", CATEGORIES.S_IMAGE AS S_CATEGORY_IMAGE" +
                " FROM ITEMS"

        strSQL += database.strMakeJoin("Item", "Category", ClsDatabase.EnmJoinType.LEFT_OUTER)
        strSQL += database.strMakeJoin("Item", "Unit", ClsDatabase.EnmJoinType.LEFT_OUTER)

        val objStoreIdentifierBL = concreteTaskReceptor.objGetActiveStore()

        objStoreIdentifierBL.setFieldNames("S_ID_USER_STORES", "S_ID_DEVICE_STORES", "N_ID_STORE", "STORES_ITEMS")

        // The inner join keeps only items linked to the active store, so an item not stocked there
        // yields no row. The store filter sits in the join condition rather than in the WHERE
        // clause.
        strSQL += database.strMakeJoin("Item",
                "StoreItem",
                ClsDatabase.EnmJoinType.INNER,
                objStoreIdentifierBL.strGetWhereExpression())

        // Price is joined through the store item, so F_AMOUNT refers to the active store's link
        // and can be missing.
        strSQL += database.strMakeJoin("StoreItem", "Price", ClsDatabase.EnmJoinType.LEFT_OUTER)

        val objElementIdentifierBL = ClsElementIdentifierBL()

        objElementIdentifierBL.setFieldNames("S_ID_USER", "S_ID_DEVICE", "N_ID_ITEM", "ITEMS")

        // The expression is built before any values are set on the identifier; the actual keys
        // come from cltCurrentRow and are bound below.
        strSQL += " WHERE " + objElementIdentifierBL.strGetWhereExpression()

        val querier = database.objGetPreparedQuery(strSQL)

        val cltCurrentRow = inpDTO.getExtraMap("cltCurrentRow")

        // cltCurrentRow must carry S_User, S_Id_Device and ID for the selected item.
        objElementIdentifierBL.setFromCollection(cltCurrentRow, "S_User", "S_Id_Device", "ID")

        // Both identifiers bind their parameters into the same prepared query, one for the join
        // condition and one for the WHERE clause.
        objElementIdentifierBL.setPreparedStatement(querier)
        objStoreIdentifierBL.setPreparedStatement(querier)

        val objRecordset = database.rcsExecuteQuery(querier, true)

        objRestitutionManager.restore(objRecordset)

        outDTO.setFormValue("lblDescription", objRecordset.strGet("S_DES_ITEM"))
        // Category and unit come from outer joins and can be null; a translated [Empty] is shown
        // instead.
        outDTO.setFormValue("lblCategory", NullSafe.vrnSuppressNull(objRecordset.strNllGet("S_DES_CATEGORY"), Translator.translate("[Empty]")) as String)
        outDTO.setFormValue("lblUnit", NullSafe.vrnSuppressNull(objRecordset.strNllGet("S_DES_UNIT"), Translator.translate("[Empty]")) as String)
        outDTO.setExtraValue("dblTargetStock", objRecordset.dblGet("F_TARGET_STOCK"))
        outDTO.setFormValue("txtCurrentStock", objRecordset.dblGet("F_CURRENT_STOCK"))
        outDTO.setFormValue("lblPackSize", objRecordset.dblGet("F_AMOUNT"))
        // The pack size goes out twice, as a form label for display and as an extra value.
        outDTO.setExtraValue("dblPackSize", objRecordset.dblGet("F_AMOUNT"))
        outDTO.setExtraValue("strImage", objRecordset.strGet("S_IMAGE"))
        outDTO.setExtraValue("strCategoryImage", objRecordset.strGet("S_CATEGORY_IMAGE"))
    }

    fun save() {

        val objElementIdentifierBL = ClsElementIdentifierBL()

        objElementIdentifierBL.setFieldNames("S_ID_USER", "S_ID_DEVICE", "N_ID_ITEM")

        database.beginTransaction()

        val objItemUpdateMaker = ClsUpdateMaker()

        // Current stock and quantity are both overwritten from the form in one statement on the
        // matching ITEMS row.
        objItemUpdateMaker.addField("F_CURRENT_STOCK", inpDTO.getFormDouble("txtCurrentStock"))
        objItemUpdateMaker.addField("F_QUANTITY", inpDTO.getFormDouble("hdnQuantity"))
        val objItemUpdate = objItemUpdateMaker.objGetUpdate(database.strOwner + "ITEMS", objElementIdentifierBL.strGetWhereExpression())

        val cltCurrentRow = inpDTO.getExtraMap("cltCurrentRow")

        objElementIdentifierBL.setFromCollection(cltCurrentRow, "S_User", "S_Id_Device", "ID")
        objElementIdentifierBL.setPreparedStatement(objItemUpdate)

        database.executeUpdate(objItemUpdate)

        val blnUpdateState = inpDTO.getFormBoolean("hdnBlnUpdateState")

        // The state update runs only when the client asks for it and also supplies a non-null
        // hdnIntState; otherwise only ITEMS changes.
        if (blnUpdateState) {

            val intState = inpDTO.getFormIntegerObject("hdnIntState")
            if (intState != null) {
                val objItemUpdateMaker = ClsUpdateMaker()

                objItemUpdateMaker.addField("N_STATE", intState)

                val objStoreIdentifierBL = concreteTaskReceptor.objGetActiveStore()
                objStoreIdentifierBL.setFieldNames("S_ID_USER_STORES", "S_ID_DEVICE_STORES", "N_ID_STORE", "STORES_ITEMS")

                // The same identifier object is pointed at the STORES_ITEMS item columns. The
                // values set from cltCurrentRow above are reused and not read again.
                objElementIdentifierBL.setFieldNames("S_ID_USER_ITEMS", "S_ID_DEVICE_ITEMS", "N_ID_ITEM", "STORES_ITEMS")

                // The row is matched on both store and item keys, so only this item's link to the
                // active store changes.
                val strJointExpression = objStoreIdentifierBL.strGetWhereExpression() + " AND " + objElementIdentifierBL.strGetWhereExpression()

                val objStateUpdate = objItemUpdateMaker.objGetUpdate(database.strOwner + "STORES_ITEMS", strJointExpression)

                objStoreIdentifierBL.setPreparedStatement(objStateUpdate)
                objElementIdentifierBL.setPreparedStatement(objStateUpdate)

                database.executeUpdate(objStateUpdate)
            }
        }

        // Reached only after every update above has run; the success message is set after the
        // commit.
        database.commitTransaction()

        outDTO.setExtraValue("strMessage", Translator.translate("The current stock has been saved successful"))
    }
}
