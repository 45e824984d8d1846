/*
 * Loads one item, with its category and unit descriptions, into the quantity edit form and saves a
 * changed quantity back. Both methods pick the item by its composite key of user, device and item
 * id, read from the request's current row. Each builds the WHERE text from the identifier's field
 * names before it binds the identifier's values to the prepared statement. save updates ITEMS and
 * may also set the item's state for the active store, all within one transaction.
 */
package com.solbeVex.psl.businessLogic.functions

import app.report.resources.RestitutionManager
import app.core.i18n.Translator.translate
import app.util.lang.suppressNull
import com.solbeVex.psl.businessLogic.ClsConcreteTaskReceptor
import com.solbeVex.psl.businessLogic.ClsElementIdentifierBL
import org.belleVio.database.ClsDatabase
import org.belleVio.database.ClsUpdateMaker
import org.belleVio.functions.ClsBasicFunction

class ClsQuantityToBuyEditionFunction : ClsBasicFunction() {

    fun retrieveData() {

        // Get the recordset manager
        val manager = RestitutionManager()

        // Get the data
        val strSelect = (
            "SELECT ITEMS.S_DES_ITEM" +
            ", CATEGORIES.S_DES_CATEGORY" +
            ", UNITS.S_DES_UNIT" +
            ", ITEMS.F_QUANTITY" +
            ", ITEMS.S_IMAGE" +
            ", CATEGORIES.S_IMAGE AS S_CATEGORY_IMAGE" +
            " FROM ITEMS" +
            database.strMakeJoin("Item", "Category", ClsDatabase.EnmJoinType.LEFT_OUTER) +
            database.strMakeJoin("Item", "Unit", ClsDatabase.EnmJoinType.LEFT_OUTER)
        )

        val objIdentifier = ClsElementIdentifierBL()
        // The fourth argument names the table that the key columns in the WHERE expression refer
        // to.
        objIdentifier.setFieldNames("S_ID_USER", "S_ID_DEVICE", "N_ID_ITEM", "ITEMS")

        val strWhere = objIdentifier.strGetWhereExpression()
        val strQuery = "$strSelect WHERE $strWhere"

        val pstSelect = database.objGetPreparedQuery(strQuery)

        val cltRow = RequestValues.collection("cltCurrentRow")
        // Key values come from the current row's S_User, S_Id_Device and ID entries and are then
        // bound into the query's placeholders.
        objIdentifier.setFromCollection(cltRow, "S_User", "S_Id_Device", "ID")
        objIdentifier.setPreparedStatement(pstSelect)

        val rcsNewData = database.rcsExecuteQuery(pstSelect, true)

        // Update the report manager current recordset
        manager.setRecordset(rcsNewData)
        // fill control values for the current row
        outDTO.setFormValue("lblDescription", rcsNewData.strGet("S_DES_ITEM"))

        // A null category description, for example when the left outer join finds no category, is
        // shown as the translated "[Empty]" text.
        val description = rcsNewData.strNllGet("S_DES_CATEGORY") suppressNull translate("[Empty]")
        outDTO.setFormValue("lblCategory", description)

        val unit = rcsNewData.strNllGet("S_DES_UNIT") suppressNull translate("[Empty]")
        outDTO.setFormValue("lblUnit", unit)

        outDTO.setFormValue("txtQuantity", rcsNewData.dblGet("F_QUANTITY"))

        outDTO.setExtraValue("strImage", rcsNewData.strGet("S_IMAGE"))
        outDTO.setExtraValue("strCategoryImage", rcsNewData.strGet("S_CATEGORY_IMAGE"))
    }

    fun save() {

        val objIdentifier = ClsElementIdentifierBL()
        // No table qualifier is given, since the UPDATE below touches only ITEMS.
        objIdentifier.setFieldNames("S_ID_USER", "S_ID_DEVICE", "N_ID_ITEM")

        // Both the quantity update and the optional store-state update run before the commit at
        // 111.
        database.beginTransaction()

        val dblNewQuantity: Double = RequestValues.doubleValue("txtQuantity")

        // Update the current row
        val objUpdate = ClsUpdateMaker()
        objUpdate.addField("F_QUANTITY", dblNewQuantity)
        val strTable = database.strOwner + "ITEMS"
        val strWhere = objIdentifier.strGetWhereExpression()
        val pstUpdate = objUpdate.objGetUpdate(strTable, strWhere)

        val cltRow = RequestValues.collection("cltCurrentRow")
        objIdentifier.setFromCollection(cltRow, "S_User", "S_Id_Device", "ID")
        objIdentifier.setPreparedStatement(pstUpdate)

        database.executeUpdate(pstUpdate)

        // The store state changes only when the form flags it and the quantity is above zero; a
        // quantity of 0 leaves STORES_ITEMS untouched.
        if (RequestValues.booleanValue("hdnBlnUpdateState") && dblNewQuantity > 0) {
            // Update the store item state if necessary
            val upStoreItem = ClsUpdateMaker()
            upStoreItem.addField("N_STATE", 1)

            val objStoreIdentifier = concreteDispatcher.objGetActiveStore()
            objStoreIdentifier.setFieldNames("S_ID_USER_STORES", "S_ID_DEVICE_STORES", "N_ID_STORE", "STORES_ITEMS")

            // The same identifier is reused, now pointed at the item key columns of STORES_ITEMS.
            objIdentifier.setFieldNames("S_ID_USER_ITEMS", "S_ID_DEVICE_ITEMS", "N_ID_ITEM", "STORES_ITEMS")

            val strStoreItemWhere: String = (
                objStoreIdentifier.strGetWhereExpression() + " AND " +
                objIdentifier.strGetWhereExpression()
            )

            val strStoreItemUpdate = database.strOwner + "STORES_ITEMS"

            val pstStoreUpdate = upStoreItem.objGetUpdate(strStoreItemUpdate, strStoreItemWhere)

            // Store parameters are bound before item parameters, matching the order of the two
            // conditions joined at 96.
            objStoreIdentifier.setPreparedStatement(pstStoreUpdate)
            objIdentifier.setPreparedStatement(pstStoreUpdate)

            database.executeUpdate(pstStoreUpdate)
        }

        database.commitTransaction()

        // The message is set only after the commit.
        outDTO.setExtraValue("strMessage", translate("The current stock has been saved successful"))
    }

    /** Get the receptor to delegate on it the context information. */
    private val concreteDispatcher = ClsConcreteTaskReceptor.getObjInstance()
}
