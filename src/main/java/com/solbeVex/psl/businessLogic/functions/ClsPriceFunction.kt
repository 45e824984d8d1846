/*
 * Runs a form-backed screen for the Price entity. configure binds entity fields to form controls
 * and builds the named sort orders. The insert and retrieve hooks fill read-only labels with the
 * item's unit and the store's discount. The list hook restricts rows to one item's prices in
 * active store links. Before a price is saved as selected, or picked from the list by selectPrice,
 * the selected flag is cleared on every price of the same item and store, so the chosen row is the
 * one left flagged. configure must run before initPredefinedOrders, and onInitialize must run
 * before any hook that reads concreteDispatcher.
 */
package com.solbeVex.psl.businessLogic.functions

import app.report.DataType
import app.collection.StringKeyMap
import web.form.ItemSequence
import app.report.resources.RestitutionManager
import app.core.i18n.Translator
import app.core.text.StringUtil
import com.solbeVex.psl.businessLogic.ClsConcreteTaskReceptor
import com.solbeVex.psl.businessLogic.ClsElementIdentifierBL
import org.belleVio.database.ClsDatabase
import org.belleVio.database.ClsUpdateMaker
import org.belleVio.database.entities.ClsEntityField
import org.belleVio.database.recordset.IntRecordset
import org.belleVio.functions.ClsFunction
import org.belleVio.functions.ClsFunctionField
import org.belleVio.functions.ClsPredefinedOrder
import java.util.Date

/**
 * concreteDispatcher is lateinit and only assigned in onInitialize, so
 * onBeginInsertStatementCreation and onCreateListQuery throw UninitializedPropertyAccessException
 * if they run before it.
 */
class ClsPriceFunction : ClsFunction() {

    /*region Properties*/
    private lateinit var concreteDispatcher: ClsConcreteTaskReceptor
    /*endregion */

    /*region Initialize*/
    private fun initPredefinedOrders() {
        // Every expression is built from the physical names of fields registered in configure, so
        // this runs at the end of configure. Each order is stored under its strName key.
        var objOrder = ClsPredefinedOrder()
        objOrder.strName = "UnitPrice"
        objOrder.strLabel = Translator.translate("Price per Unit")
        objOrder.strExpression = fields.objSafeGet("F_UnitPrice").strFullPhysicalName()
        predefinedOrders.add(objOrder.strName, objOrder)

        objOrder = ClsPredefinedOrder()
        objOrder.strName = "Store_Price"
        objOrder.strLabel = Translator.translate("Store, Unit Price")
        // Two column names joined by ", " give a two-key sort, e.g. "<store column>, <unit price
        // column>": first by store description, then by unit price within each store.
        objOrder.strExpression = fields.objSafeGet("S_StoreDescription").strFullPhysicalName() + ", " + fields.objSafeGet("F_UnitPrice").strFullPhysicalName()
        predefinedOrders.add(objOrder.strName, objOrder)

        objOrder = ClsPredefinedOrder()
        objOrder.strName = "Description_Price"
        objOrder.strLabel = Translator.translate("Description, Unit Price")
        objOrder.strExpression = fields.objSafeGet("Description").strFullPhysicalName() + ", " + fields.objSafeGet("F_UnitPrice").strFullPhysicalName()
        predefinedOrders.add(objOrder.strName, objOrder)

        objOrder = ClsPredefinedOrder()
        objOrder.strName = "LastUpdate"
        objOrder.strLabel = Translator.translate("Last Update First")
        // The trailing " DESC" puts the most recently updated prices first.
        objOrder.strExpression = fields.objSafeGet("D_LastUpdate").strFullPhysicalName() + " DESC"
        predefinedOrders.add(objOrder.strName, objOrder)
    }
    /*endregion */

    /*region Internal Utilities Functions*/
    // Clears the selected flag of every price of the given item in the given store
    private fun updateSelectedFlags(objCurrentItem: ClsElementIdentifierBL, objCurrentStore: ClsElementIdentifierBL) {
        // Builds an UPDATE on PRICES that sets B_SELECTED to false, filtered by item AND store AND
        // B_SELECTED = 1, so only rows that are currently flagged are touched.
        val objUpdate = ClsUpdateMaker()
        objUpdate.addField("B_SELECTED", false)
        var strWhere = objCurrentItem.strGetWhereExpression()
        strWhere += " AND " + objCurrentStore.strGetWhereExpression()
        strWhere += " AND B_SELECTED = 1"
        val pstmt = objUpdate.objGetUpdate("PRICES", strWhere)
        // Parameters are bound item first, then store, the same order in which their expressions
        // appear in strWhere.
        objCurrentItem.setPreparedStatement(pstmt)
        objCurrentStore.setPreparedStatement(pstmt)

        database.executeUpdate(pstmt)
    }

    private fun showStoreDiscount() {
        val objRRM = RestitutionManager()
        // The table name is prefixed with database.strOwner; the store is identified by the three
        // hidden store controls.
        var strSql = "SELECT F_DISCOUNT FROM " + database.strOwner + "STORES"
        val objStore = ClsElementIdentifierBL()
        objStore.setFromControls("hdnStrUserStores", "hdnStrDeviceStores", "hdnIntStoreId")
        objStore.setFieldNames("S_ID_USER", "S_ID_DEVICE", "N_ID_STORE")
        strSql += " WHERE " + objStore.strGetWhereExpression()

        val pstmt = database.objGetPreparedQuery(strSql)
        objStore.setPreparedStatement(pstmt)
        val orsStoreDiscount = database.rcsExecuteQuery(pstmt, true, objRRM)
        // The single F_DISCOUNT value of the matched store is copied into lblStoreDiscount.
        outDTO.setFormValue("lblStoreDiscount", orsStoreDiscount.dblObjGet("F_DISCOUNT"))

        // The RestitutionManager passed to the query is disposed once the value has been read.
        objRRM.dispose()
    }

    private fun showUnitDescription() {
        val objRRM = RestitutionManager()
        var strSql = "SELECT UNITS.S_DES_UNIT FROM " + database.strOwner + "ITEMS"
        // A LEFT OUTER join keeps the item row even when it has no unit; S_DES_UNIT then comes
        // back null, which the check below replaces with a translated placeholder.
        strSql += " " + database.strMakeJoin("Item", "Unit", ClsDatabase.EnmJoinType.LEFT_OUTER)

        val objCurrentItem = ClsElementIdentifierBL()
        objCurrentItem.setFromControls("hdnStrUserItems", "hdnStrDeviceItems", "hdnIntItemId")
        objCurrentItem.setFieldNames("S_ID_USER", "S_ID_DEVICE", "N_ID_ITEM", "ITEMS")
        strSql += " WHERE " + objCurrentItem.strGetWhereExpression()

        val pstmt = database.objGetPreparedQuery(strSql)
        objCurrentItem.setPreparedStatement(pstmt)
        val orsUnitDescription = database.rcsExecuteQuery(pstmt, true, objRRM)
        var strUnitDescription: String? = orsUnitDescription.strGet("S_DES_UNIT")
        if (strUnitDescription == null) {
            strUnitDescription = Translator.translate("(Unit not set for the Item)")
        }
        outDTO.setFormValue("lblUnitDescription", strUnitDescription)

        objRRM.dispose()
    }
    /*endregion */

    /*region ClsFunction Events*/
    override fun configure() {
        // Registers one ClsFunctionField per column, each keyed by strName, which is the key other
        // methods and cltCurrentRow use. Hidden key controls (user, device, ID, store keys, item
        // keys) are flagged blnIncludeInInserts.
        val objEntity = entityManager.objGetEntity("Price")
        setEntity(objEntity)

        versionColumn = ""
        var objEf: ClsEntityField
        var objFf: ClsFunctionField

        objEf = objEntity.objGetField("S_User")
        objFf = ClsFunctionField(this, objEf)
        objFf.strName = "S_User"
        objFf.strComponentName = "hdnUser"
        objFf.ienType = DataType.ALPHANUMERIC
        objFf.blnIncludeInInserts = true
        fields.add(objFf.strName, objFf)

        objEf = objEntity.objGetField("S_Device")
        objFf = ClsFunctionField(this, objEf)
        objFf.strName = "S_Id_Device"
        objFf.strComponentName = "hdnDevice"
        objFf.ienType = DataType.ALPHANUMERIC
        objFf.blnIncludeInInserts = true
        fields.add(objFf.strName, objFf)

        objEf = objEntity.objGetField("ID")
        objFf = ClsFunctionField(this, objEf)
        objFf.strName = "ID"
        objFf.strComponentName = "hdnId"
        objFf.ienType = DataType.INTEGER
        objFf.blnIncludeInInserts = true
        fields.add(objFf.strName, objFf)

        objEf = objEntity.objGetField("S_User_Stores")
        objFf = ClsFunctionField(this, objEf)
        objFf.strName = "S_User_Stores"
        objFf.strComponentName = "hdnStrUserStores"
        objFf.ienType = DataType.ALPHANUMERIC
        objFf.blnIncludeInInserts = true
        fields.add(objFf.strName, objFf)

        objEf = objEntity.objGetField("S_Device_Stores")
        objFf = ClsFunctionField(this, objEf)
        objFf.strName = "S_Device_Stores"
        objFf.strComponentName = "hdnStrDeviceStores"
        objFf.ienType = DataType.ALPHANUMERIC
        objFf.blnIncludeInInserts = true
        fields.add(objFf.strName, objFf)

        objEf = objEntity.objGetField("N_Store")
        objFf = ClsFunctionField(this, objEf)
        objFf.strName = "N_Store"
        objFf.strComponentName = "hdnIntStoreId"
        objFf.ienType = DataType.INTEGER
        objFf.blnIncludeInInserts = true
        fields.add(objFf.strName, objFf)

        // The store description comes from the Store entity via an INNER join. A list column is
        // created but its data is not retrieved, and the Store_Price order sorts on it.
        objEf = entityManager.objGetField("Store", "Description")
        objFf = ClsFunctionField(this, objEf)
        objFf.strName = "S_StoreDescription"
        objFf.ienJoinType = ClsDatabase.EnmJoinType.INNER
        objFf.strCaption = Translator.translate("Store")
        objFf.ienType = DataType.ALPHANUMERIC
        objFf.blnCreateColumn = true
        objFf.blnRetrieveData = false
        fields.add(objFf.strName, objFf)

        objEf = objEntity.objGetField("S_User_Items")
        objFf = ClsFunctionField(this, objEf)
        objFf.strName = "S_User_Items"
        objFf.strComponentName = "hdnStrUserItems"
        objFf.ienType = DataType.ALPHANUMERIC
        objFf.blnIncludeInInserts = true
        fields.add(objFf.strName, objFf)

        objEf = objEntity.objGetField("S_Device_Items")
        objFf = ClsFunctionField(this, objEf)
        objFf.strName = "S_Device_Items"
        objFf.strComponentName = "hdnStrDeviceItems"
        objFf.ienType = DataType.ALPHANUMERIC
        objFf.blnIncludeInInserts = true
        fields.add(objFf.strName, objFf)

        objEf = objEntity.objGetField("N_Item")
        objFf = ClsFunctionField(this, objEf)
        objFf.strName = "N_Item"
        objFf.strComponentName = "hdnIntItemId"
        objFf.ienType = DataType.INTEGER
        objFf.blnIncludeInInserts = true
        fields.add(objFf.strName, objFf)

        objEf = objEntity.objGetField("F_Price")
        objFf = ClsFunctionField(this, objEf)
        objFf.strName = "F_Price"
        objFf.strComponentName = "txtPrice"
        objFf.ienType = DataType.DECIMAL
        fields.add(objFf.strName, objFf)

        objEf = objEntity.objGetField("F_UnitPrice")
        objFf = ClsFunctionField(this, objEf)
        objFf.strName = "F_UnitPrice"
        objFf.strComponentName = "hdnUnitPrice"
        objFf.ienType = DataType.DECIMAL
        fields.add(objFf.strName, objFf)

        objEf = objEntity.objGetField("Description")
        objFf = ClsFunctionField(this, objEf)
        objFf.strName = "Description"
        objFf.strComponentName = "txtDescription"
        objFf.ienType = DataType.ALPHANUMERIC
        fields.add(objFf.strName, objFf)

        objEf = objEntity.objGetField("F_Quantity")
        objFf = ClsFunctionField(this, objEf)
        objFf.strName = "F_Quantity"
        objFf.strComponentName = "txtPackSize"
        objFf.ienType = DataType.DECIMAL
        fields.add(objFf.strName, objFf)

        // Automatic join is off for the unit description; onCreateListQuery adds the Item-to-Unit
        // LEFT OUTER join itself.
        objEf = entityManager.objGetField("Unit", "Description")
        objFf = ClsFunctionField(this, objEf)
        objFf.strName = "S_UnitDescription"
        objFf.strCaption = Translator.translate("Unit")
        objFf.ienType = DataType.ALPHANUMERIC
        objFf.blnCreateColumn = true
        objFf.blnRetrieveData = false
        objFf.blnAutomaticJoin = false
        fields.add(objFf.strName, objFf)

        objEf = objEntity.objGetField("D_LastUpdate")
        objFf = ClsFunctionField(this, objEf)
        objFf.strName = "D_LastUpdate"
        // No control feeds D_LastUpdate; its value is written by onBuildStatement on every
        // statement.
        objFf.strComponentName = ""
        objFf.ienType = DataType.DATE_TIME
        fields.add(objFf.strName, objFf)

        objEf = objEntity.objGetField("B_Selected")
        objFf = ClsFunctionField(this, objEf)
        objFf.strName = "B_Selected"
        objFf.strComponentName = "chkSelected"
        objFf.ienType = DataType.BOOLEAN
        objFf.ienControlType = ClsFunctionField.EnmControlType.SINGLE_VALUE
        fields.add(objFf.strName, objFf)

        initPredefinedOrders()

        // The default list order is "<table>.<description column>", qualified with tableName to
        // avoid ambiguity across the joined tables.
        defaultOrder = tableName + "." + fields.objSafeGet("Description").strPhysicalName
    }

    override fun onInitialize() {
        // Obtains the shared task receptor used for new IDs, the active store and the privacy
        // condition.
        concreteDispatcher = ClsConcreteTaskReceptor.getObjInstance()
    }

    override fun onBeginInsertStatementCreation() {
        // The next ID for the table is written into the hdnId form input before the insert is
        // built, so the ID field, which reads hdnId and is included in inserts, carries it.
        val intNewIdPrice = concreteDispatcher.intGetNextId(tableName)
        inpDTO.formData.set("hdnId", intNewIdPrice)
    }

    override fun onInitInsert() {
        // A new price starts with the same labels as an existing one and hdnBlnPrevSelected set to
        // false.
        showUnitDescription()
        showStoreDiscount()
        outDTO.setFormValue("hdnBlnPrevSelected", false)
    }

    override fun onRetrieveData(pRcsData: IntRecordset) {
        showUnitDescription()
        showStoreDiscount()
    }

    override fun onBuildStatement(pObjUpdate: ClsUpdateMaker) {
        // Every statement built by this function stamps D_LAST_UPDATE with the current date and
        // time.
        pObjUpdate.addField("D_LAST_UPDATE", Date())
    }

    override fun onBeforeSave() {
        // Only when the checkbox is ticked: all flagged prices of this item in this store,
        // including this row if already flagged, are cleared first, then the save writes the
        // checkbox value onto this row. The column names use the PRICES-side _STORES and _ITEMS
        // keys.
        if (inpDTO.getFormBoolean("chkSelected")) {
            val objCurrentStore = ClsElementIdentifierBL()
            objCurrentStore.setFromControls("hdnStrUserStores", "hdnStrDeviceStores", "hdnIntStoreId")
            objCurrentStore.setFieldNames("S_ID_USER_STORES", "S_ID_DEVICE_STORES", "N_ID_STORE")
            val objCurrentItem = ClsElementIdentifierBL()
            objCurrentItem.setFromControls("hdnStrUserItems", "hdnStrDeviceItems", "hdnIntItemId")
            objCurrentItem.setFieldNames("S_ID_USER_ITEMS", "S_ID_DEVICE_ITEMS", "N_ID_ITEM")

            updateSelectedFlags(objCurrentItem, objCurrentStore)
        }
    }

    override fun onCreateListQuery(pObjCreateListQueryEvent: EvtCreateListQueryEvent) {
        var strExtraJoin = ""
        // The joins are concatenated in order: Price to StoreItem (inner), Price to Item (inner),
        // Item to Unit (left outer). A price without a matching store-item link or item is dropped
        // from the list.
        strExtraJoin += database.strMakeJoin("Price", "StoreItem", ClsDatabase.EnmJoinType.INNER)
        strExtraJoin += database.strMakeJoin("Price", "Item", ClsDatabase.EnmJoinType.INNER)
        strExtraJoin += database.strMakeJoin("Item", "Unit", ClsDatabase.EnmJoinType.LEFT_OUTER)
        pObjCreateListQueryEvent.extraJoins = strExtraJoin

        val objQueryItem = ClsElementIdentifierBL()
        objQueryItem.setFromControls("hdnStrUserItems", "hdnStrDeviceItems", "hdnIntItemId")
        // The item condition is qualified with PRICES, and its values are appended to the event's
        // parameter list. They are appended before the store parameters, matching the order of the
        // conditions in strAddWhere.
        objQueryItem.setFieldNames("S_ID_USER_ITEMS", "S_ID_DEVICE_ITEMS", "N_ID_ITEM", "PRICES")
        var strAddWhere = objQueryItem.strGetWhereExpression()
        objQueryItem.setSqlParameters(pObjCreateListQueryEvent.parameters)

        // Only prices whose store-item link is active are listed.
        strAddWhere += " AND STORES_ITEMS.B_ACTIVE = 1"

        // With the active-store filter on, rows are limited to the dispatcher's active store.
        // Otherwise the dispatcher's privacy condition for the table is applied instead.
        if (inpDTO.getFormBoolean("hdnBlnFilterActiveStore")) {
            val objQueryStore = concreteDispatcher.objGetActiveStore()
            objQueryStore.setFieldNames("S_ID_USER_STORES", "S_ID_DEVICE_STORES", "N_ID_STORE", "PRICES")
            strAddWhere += " AND " + objQueryStore.strGetWhereExpression()
            objQueryStore.setSqlParameters(pObjCreateListQueryEvent.parameters)
        } else {
            strAddWhere += " AND " + concreteDispatcher.strPrivacyCondition(tableName)
        }

        pObjCreateListQueryEvent.extraCondition = strAddWhere
    }
    /*endregion */

    /*region Public Functions*/
    fun selectPrice() {
        // cltCurrentRow is keyed by field strNames such as S_User_Items, N_Store and ID, which is
        // how item, store and price are read back below.
        val cltDto = inpDTO.getExtraMap("cltCurrentRow")

        // Clearing the old flags and setting the new one both run between beginTransaction and
        // commitTransaction.
        database.beginTransaction()

        val objCurrentItem = ClsElementIdentifierBL()
        objCurrentItem.setFromCollection(cltDto, "S_User_Items", "S_Device_Items", "N_Item")
        objCurrentItem.setFieldNames("S_ID_USER_ITEMS", "S_ID_DEVICE_ITEMS", "N_ID_ITEM")
        val objCurrentStore = ClsElementIdentifierBL()
        objCurrentStore.setFromCollection(cltDto, "S_User_Stores", "S_Device_Stores", "N_Store")
        objCurrentStore.setFieldNames("S_ID_USER_STORES", "S_ID_DEVICE_STORES", "N_ID_STORE")

        updateSelectedFlags(objCurrentItem, objCurrentStore)

        val objPrice = ClsElementIdentifierBL()
        objPrice.setFromCollection(cltDto, "S_User", "S_Id_Device", "ID")
        // The price row is matched by user, device and N_ID_PRICE. After the clear above, it ends
        // up as the selected price for its item and store.
        objPrice.setFieldNames("S_ID_USER", "S_ID_DEVICE", "N_ID_PRICE")
        val objUpdate = ClsUpdateMaker()
        objUpdate.addField("B_SELECTED", true)
        val pstmt = objUpdate.objGetUpdate("PRICES", objPrice.strGetWhereExpression())
        objPrice.setPreparedStatement(pstmt)

        database.executeUpdate(pstmt, true)
        database.commitTransaction()
    }

    fun retrievePriceDescriptions() {
        val objRrm = RestitutionManager()
        // Lists every distinct price description across the whole PRICES table, sorted
        // alphabetically.
        val strSql = "SELECT DISTINCT S_DES_PRICE" +
                " FROM PRICES" +
                " ORDER BY S_DES_PRICE"
        val pstt = database.objGetPreparedQuery(strSql)

        val orsDescriptions = database.rcsExecuteQuery(pstt, objRrm)
        val cltDescriptions = ItemSequence()
        while (orsDescriptions.blnNext()) {
            val strDescription = orsDescriptions.strNllGet("S_DES_PRICE")
            // Rows whose description is empty are skipped. For example, "Bulk", "" and "Offer"
            // yield a list of Bulk and Offer.
            if (StringUtil.isEmpty(strDescription)) {
                continue
            }

            val cltRow = StringKeyMap<Any>()
            cltRow.add("Description", strDescription)
            cltDescriptions.add(cltRow)
        }

        // Each list entry is a map with the single key "Description", and the sequence is sent to
        // lvwList. The RestitutionManager is disposed after the loop has consumed the recordset.
        outDTO.setFormValue("lvwList", cltDescriptions)
        objRrm.dispose()
    }
    /*endregion */
}
