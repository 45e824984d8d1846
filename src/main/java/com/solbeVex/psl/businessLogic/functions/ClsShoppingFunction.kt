/*
 * Builds a shopping list of items priced for the active store, with discounted totals. configure
 * registers the item's own columns and the columns joined from category, unit, store-item and
 * price. onCreateListQuery joins items to the active store and its selected prices, binds the
 * store parameters, resets the running total and loads the store discount. onAddRecordToList then
 * prices each row and adds it to totalPrice, which onAfterFillList publishes. Because the discount
 * and the reset come from onCreateListQuery, it must run before any row is added, and onInitialize
 * must run before it.
 */
package com.solbeVex.psl.businessLogic.functions

import app.report.DataType
import app.report.resources.RestitutionManager
import app.core.i18n.Translator
import com.solbeVex.psl.businessLogic.ClsConcreteTaskReceptor
import com.solbeVex.psl.businessLogic.ClsElementIdentifierBL
import kotlin.math.ceil
import org.belleVio.database.ClsDatabase.EnmJoinType
import org.belleVio.database.entities.ClsEntityField
import org.belleVio.database.recordset.IntRecordset
import org.belleVio.filters.ClsFilterCollection
import org.belleVio.functions.ClsFunction
import org.belleVio.functions.ClsFunctionField
import org.belleVio.functions.ClsFunctionField.EnmControlType
import org.belleVio.functions.ClsPredefinedOrder

/**
 * Insert, update, initialisation and retrieval hooks are forwarded to a ClsItemFunction, so this
 * class adds only list building and price totals on top of the item behaviour.
 */
class ClsShoppingFunction : ClsFunction() {

    // Variables
    private var totalPrice = 0.0
    /**
     * Fraction taken off each row total, derived from the store's percentage discount (a stored 15
     * becomes 0.15); stays 0.0 until calculateDiscountRate runs.
     */
    private var discountRate = 0.0
    /**
     * Filled only by onInitialize; onCreateListQuery reads it, and reading it before onInitialize
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var concreteDispatcher: ClsConcreteTaskReceptor

    override fun cltCreateFilters(): ClsFilterCollection {
        // The collection is keyed by this class's fully qualified name.
        return ClsFilterCollection(ClsShoppingFunction::class.java.name)
    }

    override fun onInitialize() {
        // Must run before onCreateListQuery, which asks this receptor for the active store.
        concreteDispatcher = ClsConcreteTaskReceptor.getObjInstance()
    }

    /**
     * Reads the "Description" and "CategoryDescription" fields, so it only works after configure
     * has registered them, which is why configure calls it last.
     */
    private fun addPredefinedOrders() {
        // La descripción del item
        var predefinedOrder = ClsPredefinedOrder()
        predefinedOrder.setStrName("Description")
        predefinedOrder.setStrLabel(Translator.translate("Description"))
        var strOrderExpression = fields.objSafeGet("Description").strFullPhysicalName()
        predefinedOrder.setStrExpression(strOrderExpression)
        predefinedOrders.add(predefinedOrder.getStrName(), predefinedOrder)

        // La categoría del item
        predefinedOrder = ClsPredefinedOrder()
        predefinedOrder.setStrName("CategoryDescription")
        predefinedOrder.setStrLabel(Translator.translate("Category"))
        strOrderExpression = fields.objSafeGet("CategoryDescription").strFullPhysicalName()
        // Appends the description column as a tie-breaker, e.g. "<category column>, <description
        // column>", so items in one category are sorted by description.
        strOrderExpression = "$strOrderExpression, ${fields.objSafeGet("Description").strFullPhysicalName()}"
        predefinedOrder.setStrExpression(strOrderExpression)
        predefinedOrders.add(predefinedOrder.getStrName(), predefinedOrder)
    }

    /**
     * A new ClsItemFunction is built and initialised on every call, so each forwarded hook works
     * on its own instance and no state carries from one hook to the next through it.
     */
    private fun createItemFunction(): ClsItemFunction {
        val item = ClsItemFunction()
        item.init()
        return item
    }

    /**
     * Reads the active store's discount percentage, turns it into the fraction used by
     * onAddRecordToList and publishes the raw percentage to the output DTO.
     */
    private fun calculateDiscountRate(bl: ClsElementIdentifierBL) {
        val rstMtd = RestitutionManager()

        // Reconfigures the shared store identifier for the STORES table. This overwrites the
        // store-item names set in onCreateListQuery, which is why that method binds its parameters
        // before calling here.
        bl.setFieldNames("S_ID_USER", "S_ID_DEVICE", "N_ID_STORE")
        val strQuery = "SELECT F_DISCOUNT FROM STORES WHERE ${bl.strGetWhereExpression()}"
        val ips = database.objGetPreparedQuery(strQuery)
        // The prepared statement is given to the identifier, which presumably binds the values
        // used in its where expression.
        bl.setPreparedStatement(ips)
        // Reads F_DISCOUNT from the result of the query; the recordset is tied to rstMtd, which is
        // disposed at the end.
        val dblDiscount = database.rcsExecuteQuery(ips, true, rstMtd).dblGet("F_DISCOUNT")
        // A stored discount of 20 gives a rate of 0.20.
        discountRate = dblDiscount / 100.0
        outDTO.setExtraValue("dblActiveStoreDiscount", dblDiscount)
        rstMtd.dispose()
    }

    /**
     * Registration order matters only in that addPredefinedOrders and defaultOrder look fields up
     * by name, so those lines stay at the end.
     */
    override fun configure() {
        val objEntity = entityManager.objGetEntity("Item")

        setEntity(objEntity)
        versionColumn = ""

        // Llave de la tabla local del usuario
        var objField: ClsEntityField = objEntity.objGetField("S_User")
        // Fields flagged for inserts carry the user and device keys that tie the new item to its
        // owner.
        var objFunctionField = ClsFunctionField(this, objField)
        objFunctionField.setStrName("S_User")
        objFunctionField.setStrComponentName("hdnUser")
        objFunctionField.setIenType(DataType.ALPHANUMERIC)
        objFunctionField.setBlnIncludeInInserts(true)
        fields.add(objFunctionField.getStrName(), objFunctionField)
        // Llave de la tabla local del dispositivo
        objField = objEntity.objGetField("S_Device")
        objFunctionField = ClsFunctionField(this, objField)
        objFunctionField.setStrName("S_Id_Device")
        objFunctionField.setStrComponentName("hdnDevice")
        objFunctionField.setIenType(DataType.ALPHANUMERIC)
        objFunctionField.setBlnIncludeInInserts(true)
        fields.add(objFunctionField.getStrName(), objFunctionField)
        // Id
        objField = objEntity.objGetField("ID")
        objFunctionField = ClsFunctionField(this, objField)
        objFunctionField.setStrName("ID")
        objFunctionField.setStrComponentName("hdnId")
        objFunctionField.setIenType(DataType.INTEGER)
        objFunctionField.setBlnIncludeInInserts(true)
        fields.add(objFunctionField.getStrName(), objFunctionField)
        // Imagen
        objField = objEntity.objGetField("S_Image")
        objFunctionField = ClsFunctionField(this, objField)
        objFunctionField.setStrName("S_Image")
        objFunctionField.setStrComponentName("hdnStrImage")
        objFunctionField.setIenType(DataType.ALPHANUMERIC)
        fields.add(objFunctionField.getStrName(), objFunctionField)
        // Descripción
        objField = objEntity.objGetField("Description")
        objFunctionField = ClsFunctionField(this, objField)
        objFunctionField.setStrName("Description")
        objFunctionField.setStrComponentName("txtDescription")
        objFunctionField.setIenType(DataType.ALPHANUMERIC)
        fields.add(objFunctionField.getStrName(), objFunctionField)
        // Categorías del usuario en el que se depositará el artículo
        objField = objEntity.objGetField("S_User_Categories")
        objFunctionField = ClsFunctionField(this, objField)
        objFunctionField.setStrName("S_User_Categories")
        objFunctionField.setStrComponentName("hdnStrUserCategories")
        objFunctionField.setIenType(DataType.ALPHANUMERIC)
        objFunctionField.setBlnIncludeInInserts(true)
        fields.add(objFunctionField.getStrName(), objFunctionField)
        // Categorías del dispositivo en el que se depositará el artículo
        objField = objEntity.objGetField("S_Device_Categories")
        objFunctionField = ClsFunctionField(this, objField)
        objFunctionField.setStrName("S_Device_Categories")
        objFunctionField.setStrComponentName("hdnStrDeviceCategories")
        objFunctionField.setIenType(DataType.ALPHANUMERIC)
        objFunctionField.setBlnIncludeInInserts(true)
        fields.add(objFunctionField.getStrName(), objFunctionField)
        // Categoría del artículo
        objField = objEntity.objGetField("Category")
        objFunctionField = ClsFunctionField(this, objField)
        objFunctionField.setStrName("Category")
        objFunctionField.setStrComponentName("cmbCategory")
        objFunctionField.setIenType(DataType.INTEGER)
        // The category is chosen from a single-selection list. Its foreign key is matched on the
        // category and also on the owning user and device through the extra keys below.
        objFunctionField.setIenControlType(EnmControlType.SINGLE_SELECTION_LIST)
        objFunctionField.setStrForeignFieldKey("Category")
        objFunctionField.createForeignExtraKeyContainer()
        objFunctionField.addForeignExtraKey("S_User", "S_ID_USER_CATEGORIES")
        objFunctionField.addForeignExtraKey("S_Device", "S_ID_DEVICE_CATEGORIES")
        // No list column is made for the raw category id; CategoryDescription supplies the visible
        // text.
        objFunctionField.setBlnCreateColumn(false)
        fields.add(objFunctionField.getStrName(), objFunctionField)
        // Descripción de la categoría del artículo
        objField = entityManager.objGetField("Category", "Description")
        objFunctionField = ClsFunctionField(this, objField)
        objFunctionField.setStrName("CategoryDescription")
        // The join type is set again to LEFT_OUTER a few lines below.
        objFunctionField.setIenJoinType(EnmJoinType.INNER)
        objFunctionField.setStrCaption(Translator.translate("Category"))
        objFunctionField.setIenType(DataType.ALPHANUMERIC)
        objFunctionField.setBlnCreateColumn(true)
        objFunctionField.setBlnRetrieveData(false)
        objFunctionField.setIenJoinType(EnmJoinType.LEFT_OUTER)
        fields.add(objFunctionField.getStrName(), objFunctionField)
        // Imagen de la categoría
        objField = entityManager.objGetField("Category", "S_Image")
        objFunctionField = ClsFunctionField(this, objField)
        objFunctionField.setStrName("S_Category_Image")
        objFunctionField.setIenJoinType(EnmJoinType.LEFT_OUTER)
        objFunctionField.setIenType(DataType.ALPHANUMERIC)
        // The explicit alias keeps this column apart from the item's own S_Image in the result.
        objFunctionField.setStrAlias("S_CATEGORY_IMAGE")
        objFunctionField.setBlnCreateColumn(true)
        objFunctionField.setBlnRetrieveData(false)
        fields.add(objFunctionField.getStrName(), objFunctionField)
        // TargetStock
        objField = objEntity.objGetField("TargetStock")
        objFunctionField = ClsFunctionField(this, objField)
        objFunctionField.setStrName("TargetStock")
        objFunctionField.setStrComponentName("txtTargetStock")
        objFunctionField.setIenType(DataType.DECIMAL)
        fields.add(objFunctionField.getStrName(), objFunctionField)
        // CurrentStock
        objField = objEntity.objGetField("CurrentStock")
        objFunctionField = ClsFunctionField(this, objField)
        objFunctionField.setStrName("CurrentStock")
        objFunctionField.setStrComponentName("txtCurrentStock")
        objFunctionField.setIenType(DataType.DECIMAL)
        fields.add(objFunctionField.getStrName(), objFunctionField)
        // F_Quantity (Quantity)
        objField = objEntity.objGetField("F_Quantity")
        objFunctionField = ClsFunctionField(this, objField)
        objFunctionField.setStrName("F_Quantity")
        objFunctionField.setStrComponentName("txtQuantity")
        objFunctionField.setIenType(DataType.DECIMAL)
        fields.add(objFunctionField.getStrName(), objFunctionField)
        // Llave usuario de la unidad local depositará el artículo
        objField = objEntity.objGetField("S_User_Units")
        objFunctionField = ClsFunctionField(this, objField)
        objFunctionField.setStrName("S_User_Units")
        objFunctionField.setStrComponentName("hdnStrUserUnits")
        objFunctionField.setIenType(DataType.ALPHANUMERIC)
        objFunctionField.setBlnIncludeInInserts(true)
        fields.add(objFunctionField.getStrName(), objFunctionField)
        // Llave del dispositivo de la unidad que depositará el artículo
        objField = objEntity.objGetField("S_Device_Units")
        objFunctionField = ClsFunctionField(this, objField)
        objFunctionField.setStrName("S_Device_Units")
        objFunctionField.setStrComponentName("hdnStrDeviceUnits")
        objFunctionField.setIenType(DataType.ALPHANUMERIC)
        objFunctionField.setBlnIncludeInInserts(true)
        fields.add(objFunctionField.getStrName(), objFunctionField)
        // Unidad de medida del artículo
        objField = objEntity.objGetField("Unit")
        objFunctionField = ClsFunctionField(this, objField)
        objFunctionField.setStrName("Unit")
        objFunctionField.setStrComponentName("cmbUnit")
        objFunctionField.setIenType(DataType.INTEGER)
        objFunctionField.setIenControlType(EnmControlType.SINGLE_SELECTION_LIST)
        objFunctionField.setStrForeignFieldKey("Unit")
        objFunctionField.createForeignExtraKeyContainer()
        objFunctionField.addForeignExtraKey("S_User", "S_ID_USER_UNITS")
        objFunctionField.addForeignExtraKey("S_Device", "S_ID_DEVICE_UNITS")
        objFunctionField.setBlnCreateColumn(false)
        fields.add(objFunctionField.getStrName(), objFunctionField)
        // Description de la unidad
        objField = entityManager.objGetField("Unit", "Description")
        objFunctionField = ClsFunctionField(this, objField)
        objFunctionField.setStrName("UnitDescription")
        objFunctionField.setIenJoinType(EnmJoinType.INNER)
        objFunctionField.setStrCaption(Translator.translate("Unit"))
        objFunctionField.setIenType(DataType.ALPHANUMERIC)
        objFunctionField.setBlnCreateColumn(true)
        objFunctionField.setBlnRetrieveData(false)
        objFunctionField.setIenJoinType(EnmJoinType.LEFT_OUTER)
        fields.add(objFunctionField.getStrName(), objFunctionField)
        // Notas importantes
        objField = objEntity.objGetField("Notes")
        objFunctionField = ClsFunctionField(this, objField)
        objFunctionField.setStrName("Notes")
        objFunctionField.setStrComponentName("txaNotes")
        objFunctionField.setIenType(DataType.ALPHANUMERIC)
        objFunctionField.setBlnCreateColumn(false)
        fields.add(objFunctionField.getStrName(), objFunctionField)
        // N_State
        objField = entityManager.objGetField("StoreItem", "N_State")
        objFunctionField = ClsFunctionField(this, objField)
        objFunctionField.setStrName("N_State")
        objFunctionField.setStrComponentName("hdnIntState")
        objFunctionField.setIenType(DataType.INTEGER)
        objFunctionField.setIenControlType(EnmControlType.SINGLE_VALUE)
        objFunctionField.setBlnCreateColumn(true)
        objFunctionField.setBlnAutomaticJoin(false)
        objFunctionField.setBlnRetrieveData(false)
        fields.add(objFunctionField.getStrName(), objFunctionField)
        // F_Price
        objField = entityManager.objGetField("Price", "F_Price")
        objFunctionField = ClsFunctionField(this, objField)
        objFunctionField.setStrName("F_Price")
        objFunctionField.setBlnAutomaticJoin(false)
        objFunctionField.setStrComponentName("")
        objFunctionField.setIenType(DataType.DECIMAL)
        objFunctionField.setBlnCreateColumn(true)
        objFunctionField.setBlnRetrieveData(false)
        fields.add(objFunctionField.getStrName(), objFunctionField)
        // F_PackSize
        objField = entityManager.objGetField("Price", "F_Quantity")
        objFunctionField = ClsFunctionField(this, objField)
        objFunctionField.setStrName("F_PackSize")
        objFunctionField.setBlnAutomaticJoin(false)
        objFunctionField.setStrComponentName("")
        objFunctionField.setIenType(DataType.DECIMAL)
        objFunctionField.setBlnCreateColumn(true)
        objFunctionField.setBlnRetrieveData(false)
        fields.add(objFunctionField.getStrName(), objFunctionField)
        // F_UnitPrice
        objField = entityManager.objGetField("Price", "F_UnitPrice")
        objFunctionField = ClsFunctionField(this, objField)
        objFunctionField.setStrName("F_UnitPrice")
        objFunctionField.setBlnAutomaticJoin(false)
        objFunctionField.setStrComponentName("")
        objFunctionField.setIenType(DataType.DECIMAL)
        objFunctionField.setBlnCreateColumn(true)
        objFunctionField.setBlnRetrieveData(false)
        fields.add(objFunctionField.getStrName(), objFunctionField)
        // S_PriceDescription
        objField = entityManager.objGetField("Price", "Description")
        objFunctionField = ClsFunctionField(this, objField)
        objFunctionField.setStrName("S_PriceDescription")
        objFunctionField.setBlnAutomaticJoin(false)
        objFunctionField.setStrComponentName("")
        objFunctionField.setIenType(DataType.ALPHANUMERIC)
        objFunctionField.setBlnCreateColumn(true)
        objFunctionField.setBlnRetrieveData(false)
        fields.add(objFunctionField.getStrName(), objFunctionField)
        addPredefinedOrders()
        // By default the list is sorted by the item table's description column.
        defaultOrder = "$tableName.${fields.objSafeGet("Description").getStrPhysicalName()}"
    }

    /**
     * Prices each row in the list. Example: quantity 5 and pack size 2 give ceil(2.5) = 3 packs;
     * at a price of 4.0 that is 12.0, and a rate of 0.25 brings it down to 9.0. Then 9.0 is added
     * to totalPrice, and F_Units = 3 and F_Total_Amount = 9.0 are added to the row.
     */
    override fun onAddRecordToList(pObjAddRecordToList: ClsFunction.EvtAddRecordToList) {
        // Se calcula el precio total del artículo si hay un precio almacenado
        val values = pObjAddRecordToList.values
        val dblPrice = values.dblGetSuppressingNull("F_Price")
        val dblPackSize = values.dblGetSuppressingNull("F_PackSize")
        // Se establecen cuantas unidades mínimas serán necesarias
        var dblUnits = values.dblGetSuppressingNull("F_Quantity", 0.0)
        // A zero pack size, for example when no price was joined, skips the division, and the raw
        // quantity is used as the unit count.
        if (dblPackSize != 0.0) dblUnits = ceil(dblUnits / dblPackSize)
        var dblItemTotal = dblPrice * dblUnits
        // Se recalcula el precio de acuerdo con las reglas de los descuentos
        dblItemTotal -= dblItemTotal * discountRate
        // Se actualiza el precio total a la suma de todos los item encontrados
        totalPrice += dblItemTotal
        // Se añade el resto de las columnas
        values.add("F_Units", dblUnits)
        values.add("F_Total_Amount", dblItemTotal)
    } // onAddRecordToList


    override fun onAfterFillList(pObjAfterFillList: ClsFunction.EvtAfterFillList) {
        // Publishes the sum of all rows added since onCreateListQuery last reset totalPrice.
        outDTO.setExtraValue("dblTotalPrice", totalPrice)
    } // onAfterFillList


    // onBeginInsertStatementCreation
    override fun onBeginInsertStatementCreation() {
        // Each write or read hook below builds its own ClsItemFunction through createItemFunction
        // and passes the call on.
        createItemFunction().onBeginInsertStatementCreation()
    } // onBeginInsertStatementCreation


    // onEndInsert
    override fun onEndInsert() {
        createItemFunction().onEndInsert()
    } // onEndInsert


    // onEndUpdate
    override fun onEndUpdate() {
        createItemFunction().onEndUpdate()
    } // onEndUpdate


    // onInitInsert
    override fun onInitInsert() {
        createItemFunction().onInitInsert()
    } // onInitInsert


    // onRetrieveData
    override fun onRetrieveData(pRcsData: IntRecordset) {
        // The retrieved recordset is handed unchanged to the item function.
        createItemFunction().onRetrieveData(pRcsData)
    } // onRetrieveData


    // Evento onCreateListQuery
    override fun onCreateListQuery(pObjCreateListQueryEvent: ClsFunction.EvtCreateListQueryEvent) {
        // El estado del artículo también es un filtro
        val bl = concreteDispatcher.objGetActiveStore()
        // Points the active-store identifier at the store-item link table, so its where expression
        // selects that store's rows in STORES_ITEMS.
        bl.setFieldNames("S_ID_USER_STORES", "S_ID_DEVICE_STORES", "N_ID_STORE", "STORES_ITEMS")
        // Only store-item rows of the active store that are marked active can join, so items
        // outside the store or inactive there drop out of the INNER join.
        val extraCondition = "${bl.strGetWhereExpression()} AND ${"STORES_ITEMS"}.B_ACTIVE = 1"
        // Item to StoreItem is an INNER join on the condition above. StoreItem to Price is a LEFT
        // OUTER join on the selected price, so an item with no selected price is kept with empty
        // price columns.
        pObjCreateListQueryEvent.extraJoins =
            "${database.strMakeJoin(
                "Item",
                "StoreItem",
                EnmJoinType.INNER,
                extraCondition
            )}${
                database.strMakeJoin("StoreItem", "Price", EnmJoinType.LEFT_OUTER, "PRICES.B_SELECTED = 1")
            }"
        // Further limits the list to store items whose N_STATE is 1.
        pObjCreateListQueryEvent.extraCondition = "${"STORES_ITEMS"}.N_STATE = 1"
        // Se añaden los parámetros
        val ps = pObjCreateListQueryEvent.parameters
        // Binds the store parameters while the identifier still holds the store-item field names;
        // calculateDiscountRate changes them afterwards.
        bl.setSqlParameters(ps)
        // Resets the running total here so each new list query starts its sum from zero before
        // onAddRecordToList adds rows.
        totalPrice = 0.0 // el valor total inicial de la compra es igual a cero
        // Loads the discount rate before any row is priced; it also reconfigures the identifier
        // for the STORES table.
        calculateDiscountRate(bl)
    } // onCreateListQuery
} // ClsShoppingFunction
