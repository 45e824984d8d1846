/*
 * Lists the shopping items of the active store, works out how many packs of each to buy and what
 * they cost after the store discount, and adds up the total. configure declares the fields that
 * the list reads, taken from the item and from its category, unit, store-item and price rows,
 * together with two sort orders. onCreateListQuery builds the joins and filters, resets the
 * running total and loads the discount rate. onAddRecordToList then prices each row from that
 * shared state, and onAfterFillList publishes the sum. Insert, update and retrieve events are
 * passed on to a ClsItemFunction, and onInitList publishes the store image.
 */
package com.solbeVex.psl.businessLogic.functions

import app.report.DataType
import app.core.i18n.Translator
import app.report.resources.RestitutionManager
import com.solbeVex.psl.businessLogic.ClsConcreteTaskReceptor
import com.solbeVex.psl.businessLogic.ClsElementIdentifierBL
import org.belleVio.database.ClsDatabase
import org.belleVio.database.entities.ClsEntity
import org.belleVio.database.entities.ClsEntityField
import org.belleVio.database.recordset.IntRecordset
import org.belleVio.filters.ClsFilterCollection
import org.belleVio.functions.ClsFunction
import org.belleVio.functions.ClsFunctionField
import org.belleVio.functions.ClsPredefinedOrder

class ClsEasyShoppingFunction : ClsFunction() {
    /**
     * Running sum of discounted row prices. It is set to zero in onCreateListQuery, added to once
     * per row in onAddRecordToList and published in onAfterFillList, so it is only correct when
     * that order of calls holds.
     */
    private var totalPrice = 0.0

    //Discount rate of the active store.
    private var discountRate = 0.0
    /**
     * Assigned in onInitialize, and being lateinit, reading it in onCreateListQuery or onInitList
     * before that call throws UninitializedPropertyAccessException.
     */
    private lateinit var concreteDispatcher: ClsConcreteTaskReceptor
    /**
     * Must run after the fields are added, because objSafeGet looks up N_State, Description and
     * CategoryDescription, and the sort expressions use the alias D_STORES_ITEMS_TIMESTAMP from
     * the calculated field; configure calls it last for this reason.
     */
    private fun initPredefinedOrders() {
        var order = ClsPredefinedOrder()
        order.strName = "State_Description"
        order.strLabel = Translator.translate("Description")

        //Sorts by state, then by most recent timestamp, then by description.
        order.strExpression = fields.objSafeGet("N_State").strFullPhysicalName() +
                ", D_STORES_ITEMS_TIMESTAMP DESC" +
                ", " + fields.objSafeGet("Description").strFullPhysicalName()
        predefinedOrders.add(order.strName, order)

        order = ClsPredefinedOrder()
        order.strName = "State_Category_Description"
        order.strLabel = Translator.translate("Category")

        //Sorts by state, then by most recent timestamp, then by category and description.
        order.strExpression = fields.objSafeGet("N_State").strFullPhysicalName() +
                ", D_STORES_ITEMS_TIMESTAMP DESC" +
                ", " + fields.objSafeGet("CategoryDescription").strFullPhysicalName() +
                ", " + fields.objSafeGet("Description").strFullPhysicalName()
        predefinedOrders.add(order.strName, order)
    }

    /**
     * Creates an initialized item function to which the insert and update events are delegated.
     */
    private fun createItemFunction(): ClsItemFunction {
        // A new instance is built on every call, so each delegated event runs on its own
        // ClsItemFunction and no state is kept between, for example, onInitInsert and onEndInsert.
        val itemFunction = ClsItemFunction()
        itemFunction.init()
        return itemFunction
    }

    /**
     * Reads the discount of the store that bl identifies, using the unprefixed STORES column
     * names. It reconfigures the field names of the bl passed in, which onCreateListQuery has
     * already used to set its own SQL parameters.
     */
    private fun loadStoreDiscount(
            bl: ClsElementIdentifierBL
    ) {
        val rmSql = RestitutionManager()
        // These column names replace the STORES_ITEMS names set in onCreateListQuery, so the where
        // expression below matches the STORES table.
        bl.setFieldNames(
                "S_ID_USER",
                "S_ID_DEVICE",
                "N_ID_STORE")
        val sql = ("SELECT F_DISCOUNT"
                + " FROM STORES"
                + " WHERE "
                + bl.strGetWhereExpression())
        val statement = database.objGetPreparedQuery(sql)
        bl.setPreparedStatement(statement)
        val rcsTmp = database.rcsExecuteQuery(statement, true, rmSql)
        val dbActiveStoreDiscount = rcsTmp.dblGet("F_DISCOUNT")

        //Convert from percentage to rate.
        discountRate = dbActiveStoreDiscount / 100
        // The caller receives the raw percentage, while the fraction is kept for the row
        // calculations.
        outDTO.setExtraValue("dblActiveStoreDiscount", dbActiveStoreDiscount)
        rmSql.dispose()
    }

    override fun onInitialize() {
        concreteDispatcher = ClsConcreteTaskReceptor.getObjInstance()
    }

    override fun configure() {
        // Every function field below is registered under its own strName, so a name can be used
        // only once. This is why the price table's F_Quantity is added as F_PackSize, keeping it
        // apart from the item's F_Quantity.
        val itmEntity: ClsEntity = entityManager.objGetEntity("Item")
        setEntity(itmEntity)
        versionColumn = ""
        var entityField: ClsEntityField

        entityField = itmEntity.objGetField("S_User")
        var fn = ClsFunctionField(this, entityField)
        fn.strName = "S_User"
        fn.strComponentName = "hdnUser"
        fn.ienType = DataType.ALPHANUMERIC
        // Hidden user, device and id values are marked for inserts, so they are written even
        // though the user does not edit them.
        fn.blnIncludeInInserts = true
        fields.add(fn.strName, fn)
        entityField = itmEntity.objGetField("S_Device")
        fn = ClsFunctionField(this, entityField)
        fn.strName = "S_Id_Device"
        fn.strComponentName = "hdnDevice"
        fn.ienType = DataType.ALPHANUMERIC
        fn.blnIncludeInInserts = true
        fields.add(fn.strName, fn)

        entityField = itmEntity.objGetField("ID")
        fn = ClsFunctionField(this, entityField)
        fn.strName = "ID"
        fn.strComponentName = "hdnId"
        fn.ienType = DataType.INTEGER
        fn.blnIncludeInInserts = true
        fields.add(fn.strName, fn)
        entityField = itmEntity.objGetField("S_Image")
        fn = ClsFunctionField(this, entityField)
        fn.strName = "S_Image"
        fn.strComponentName = "hdnStrImage"
        fn.ienType = DataType.ALPHANUMERIC
        fields.add(fn.strName, fn)
        entityField = itmEntity.objGetField("Description")
        fn = ClsFunctionField(this, entityField)
        fn.strName = "Description"
        fn.strComponentName = "txtDescription"
        fn.ienType = DataType.ALPHANUMERIC
        fields.add(fn.strName, fn)
        entityField = itmEntity.objGetField("S_User_Categories")
        fn = ClsFunctionField(this, entityField)
        fn.strName = "S_User_Categories"
        fn.strComponentName = "hdnStrUserCategories"
        fn.ienType = DataType.ALPHANUMERIC
        fn.blnIncludeInInserts = true
        fields.add(fn.strName, fn)
        entityField = itmEntity.objGetField("S_Device_Categories")
        fn = ClsFunctionField(this, entityField)
        fn.strName = "S_Device_Categories"
        fn.strComponentName = "hdnStrDeviceCategories"
        fn.ienType = DataType.ALPHANUMERIC
        fn.blnIncludeInInserts = true
        fields.add(fn.strName, fn)
        entityField = itmEntity.objGetField("Category")
        fn = ClsFunctionField(this, entityField)
        fn.strName = "Category"
        fn.strComponentName = "cmbCategory"
        fn.ienType = DataType.INTEGER
        // The category is chosen from a list, and the extra keys limit the foreign lookup to rows
        // whose user and device match this item. Its own column is not created, and
        // CategoryDescription is shown instead.
        fn.ienControlType = ClsFunctionField.EnmControlType.SINGLE_SELECTION_LIST
        fn.setStrForeignFieldKey("Category")
        fn.createForeignExtraKeyContainer()
        fn.addForeignExtraKey("S_User", "S_ID_USER_CATEGORIES")
        fn.addForeignExtraKey("S_Device", "S_ID_DEVICE_CATEGORIES")
        fn.blnCreateColumn = false
        fields.add(fn.strName, fn)
        entityField = entityManager.objGetField("Category", "Description")
        fn = ClsFunctionField(this, entityField)
        fn.strName = "CategoryDescription"
        // The later LEFT_OUTER call replaces this INNER setting, so items without a category row
        // are not dropped by the join.
        fn.setIenJoinType(ClsDatabase.EnmJoinType.INNER)
        fn.setStrCaption(Translator.translate("Category"))
        fn.ienType = DataType.ALPHANUMERIC
        fn.blnCreateColumn = true
        fn.setBlnRetrieveData(false)
        fn.setIenJoinType(ClsDatabase.EnmJoinType.LEFT_OUTER)
        fields.add(fn.strName, fn)
        entityField = entityManager.objGetField("Category", "S_Image")
        fn = ClsFunctionField(this, entityField)
        fn.strName = "S_Category_Image"
        fn.setIenJoinType(ClsDatabase.EnmJoinType.LEFT_OUTER)
        fn.ienType = DataType.ALPHANUMERIC
        fn.setStrAlias("S_CATEGORY_IMAGE")
        fn.blnCreateColumn = true
        fn.setBlnRetrieveData(false)
        fields.add(fn.strName, fn)
        entityField = itmEntity.objGetField("TargetStock")
        fn = ClsFunctionField(this, entityField)
        fn.strName = "TargetStock"
        fn.strComponentName = "txtTargetStock"
        fn.ienType = DataType.DECIMAL
        fields.add(fn.strName, fn)
        entityField = itmEntity.objGetField("CurrentStock")
        fn = ClsFunctionField(this, entityField)
        fn.strName = "CurrentStock"
        fn.strComponentName = "txtCurrentStock"
        fn.ienType = DataType.DECIMAL
        fields.add(fn.strName, fn)
        entityField = itmEntity.objGetField("F_Quantity")
        fn = ClsFunctionField(this, entityField)
        fn.strName = "F_Quantity"
        fn.strComponentName = "txtQuantity"
        fn.ienType = DataType.DECIMAL
        fields.add(fn.strName, fn)
        entityField = itmEntity.objGetField("S_User_Units")
        fn = ClsFunctionField(this, entityField)
        fn.strName = "S_User_Units"
        fn.strComponentName = "hdnStrUserUnits"
        fn.ienType = DataType.ALPHANUMERIC
        fn.blnIncludeInInserts = true
        fields.add(fn.strName, fn)
        entityField = itmEntity.objGetField("S_Device_Units")
        fn = ClsFunctionField(this, entityField)
        fn.strName = "S_Device_Units"
        fn.strComponentName = "hdnStrDeviceUnits"
        fn.ienType = DataType.ALPHANUMERIC
        fn.blnIncludeInInserts = true
        fields.add(fn.strName, fn)
        entityField = itmEntity.objGetField("Unit")
        fn = ClsFunctionField(this, entityField)
        fn.strName = "Unit"
        fn.strComponentName = "cmbUnit"
        fn.ienType = DataType.INTEGER
        // Set up like Category: the unit comes from a list filtered by user and device through the
        // extra keys, and UnitDescription supplies the visible column.
        fn.ienControlType = ClsFunctionField.EnmControlType.SINGLE_SELECTION_LIST
        fn.setStrForeignFieldKey("Unit")
        fn.createForeignExtraKeyContainer()
        fn.addForeignExtraKey("S_User", "S_ID_USER_UNITS")
        fn.addForeignExtraKey("S_Device", "S_ID_DEVICE_UNITS")
        fn.blnCreateColumn = false
        fields.add(fn.strName, fn)
        entityField = entityManager.objGetField("Unit", "Description")
        fn = ClsFunctionField(this, entityField)
        fn.strName = "UnitDescription"
        fn.setIenJoinType(ClsDatabase.EnmJoinType.INNER)
        fn.setStrCaption(Translator.translate("Unit"))
        fn.ienType = DataType.ALPHANUMERIC
        fn.blnCreateColumn = true
        fn.setBlnRetrieveData(false)
        fn.setIenJoinType(ClsDatabase.EnmJoinType.LEFT_OUTER)
        fields.add(fn.strName, fn)
        entityField = itmEntity.objGetField("Notes")
        fn = ClsFunctionField(this, entityField)
        fn.strName = "Notes"
        fn.strComponentName = "txaNotes"
        fn.ienType = DataType.ALPHANUMERIC
        fn.blnCreateColumn = false
        fields.add(fn.strName, fn)

        //State of the item in the store.
        entityField = entityManager.objGetField("StoreItem", "N_State")
        fn = ClsFunctionField(this, entityField)
        fn.strName = "N_State"
        fn.strComponentName = "hdnIntState"
        fn.ienType = DataType.INTEGER
        // blnAutomaticJoin is false because STORES_ITEMS is joined by hand in onCreateListQuery,
        // and that join also carries the store and active filters.
        fn.ienControlType = ClsFunctionField.EnmControlType.SINGLE_VALUE
        fn.blnCreateColumn = true
        fn.blnAutomaticJoin = false
        fn.setBlnRetrieveData(false)
        fields.add(fn.strName, fn)

        //--------------------------------------------------------------
        //Campi relativi al prezzo del prodotto.
        //--------------------------------------------------------------
        entityField = entityManager.objGetField("Price", "F_Price")
        fn = ClsFunctionField(this, entityField)
        fn.strName = "F_Price"
        // As with N_State, the price table is not joined automatically. It comes from the
        // LEFT_OUTER join on the selected price in onCreateListQuery, so items with no selected
        // price still appear with null price fields.
        fn.blnAutomaticJoin = false
        fn.strComponentName = ""
        fn.ienType = DataType.DECIMAL
        fn.blnCreateColumn = true
        fn.setBlnRetrieveData(false)
        fields.add(fn.strName, fn)
        entityField = entityManager.objGetField("Price", "F_Quantity")
        fn = ClsFunctionField(this, entityField)
        fn.strName = "F_PackSize"
        fn.blnAutomaticJoin = false
        fn.strComponentName = ""
        fn.ienType = DataType.DECIMAL
        fn.blnCreateColumn = true
        fn.setBlnRetrieveData(false)
        fields.add(fn.strName, fn)
        entityField = entityManager.objGetField("Price", "F_UnitPrice")
        fn = ClsFunctionField(this, entityField)
        fn.strName = "F_UnitPrice"
        fn.blnAutomaticJoin = false
        fn.strComponentName = ""
        fn.ienType = DataType.DECIMAL
        fn.blnCreateColumn = true
        fn.setBlnRetrieveData(false)
        fields.add(fn.strName, fn)
        entityField = entityManager.objGetField("Price", "Description")
        fn = ClsFunctionField(this, entityField)
        fn.strName = "S_PriceDescription"
        fn.blnAutomaticJoin = false
        fn.strComponentName = ""
        fn.ienType = DataType.ALPHANUMERIC
        fn.blnCreateColumn = true
        fn.setBlnRetrieveData(false)
        fields.add(fn.strName, fn)

        //Calculated timestamp, set only for items in state 2.
        fn = ClsFunctionField(this)
        fn.strName = "D_StoresItemsTimestamp"
        fn.strComponentName = ""
        fn.ienType = DataType.DATE_TIME
        fn.setStrExpression("CASE WHEN STORES_ITEMS.N_STATE = 2 THEN STORES_ITEMS.D_TIMESTAMP ELSE NULL END")
        fn.setStrAlias("D_STORES_ITEMS_TIMESTAMP")
        fields.add(fn.strName, fn)

        //Predefined orders.
        initPredefinedOrders()
    }

    public override fun cltCreateFilters(): ClsFilterCollection {
        // The filter collection is keyed by this class's name.
        return ClsFilterCollection(ClsEasyShoppingFunction::class.java.name)
    }

    /**
     * Worked example: quantity 5 with pack size 2 gives ceil(2.5) = 3 packs. A price of 4.0 gives
     * a gross of 12.0, and a rate of 0.1 then gives a net of 10.8, which is added to totalPrice.
     */
    protected override fun onAddRecordToList(ev: ClsFunction.EvtAddRecordToList) {
        //Ottiene i dati del record.
        val values = ev.values

        //Converte la quantità richiesta nel numero di confezioni da acquistare.
        val dbPrice = values.dblGetSuppressingNull("F_Price")
        val dbPackSize = values.dblGetSuppressingNull("F_PackSize")
        // A null quantity counts as 0, which gives 0 packs and a price of 0.
        var dbQuantity = values.dblGetSuppressingNull("F_Quantity", 0.0)
        // A pack size of 0 skips the division, so the raw quantity is multiplied by the price
        // instead of a pack count.
        if (dbPackSize != 0.0) {
            // Rounding up means a partial pack is bought as a whole pack.
            dbQuantity = Math.ceil(dbQuantity / dbPackSize)
        }
        val dbGrossPrice = dbPrice * dbQuantity

        //Calcola il prezzo al netto dello sconto.
        val dbNetPrice = dbGrossPrice - discountRate * dbGrossPrice

        //Aggiorna il prezzo totale con quello dell'item corrente.
        totalPrice += dbNetPrice

        //Aggiunge quantità di prodotto come valore regolato per pacchetto.
        values.add("F_Units", dbQuantity)

        //Aggiunge il prezzo del record corrente.
        values.add("F_Total_Amount", dbNetPrice)
    }

    /**
     * Runs once the rows are added, so the value published here is the sum of every F_Total_Amount
     * in this fill.
     */
    protected override fun onAfterFillList(ev: ClsFunction.EvtAfterFillList) {
        //Aggiunge il totale prezzo.
        outDTO.setExtraValue("dblTotalPrice", totalPrice)
    }

    /****************************************************************
     **
     ** DELEGATE AD ITEM FUNCTION
     **
     **/
    public override fun onBeginInsertStatementCreation() {
        // The delegated events below share no state with this class's list fields or totals.
        createItemFunction().onBeginInsertStatementCreation()
    }

    protected override fun onEndInsert() {
        createItemFunction().onEndInsert()
    }

    public override fun onEndUpdate() {
        createItemFunction().onEndUpdate()
    }

    protected override fun onInitInsert() {
        createItemFunction().onInitInsert()
    }

    protected override fun onRetrieveData(rcs: IntRecordset) {
        createItemFunction().onRetrieveData(rcs)
    }

    /****************************************************************
     **
     ** EVENTI
     **
     **/
    protected override fun onCreateListQuery(ev: ClsFunction.EvtCreateListQueryEvent) {
        //filtra i record per lo store attivo.
        val bl = concreteDispatcher.objGetActiveStore()
        //Imposta i campi per l'identificativo dell'elemento.
        bl.setFieldNames(
                "S_ID_USER_STORES",
                "S_ID_DEVICE_STORES",
                "N_ID_STORE",
                "STORES_ITEMS")
        // The condition is put on the inner join, so only items that belong to the active store
        // and are active there are listed.
        val itmWhere = bl.strGetWhereExpression() + " AND STORES_ITEMS.B_ACTIVE = 1"

        //genera i join con gli item attivi dello store e con i prezzi selezionati
        val strJoins = database.strMakeJoin("Item", "StoreItem", ClsDatabase.EnmJoinType.INNER, itmWhere) +
                database.strMakeJoin("StoreItem", "Price", ClsDatabase.EnmJoinType.LEFT_OUTER, "PRICES.B_SELECTED = 1")
        ev.extraJoins = strJoins

        //Filters items by state.
        ev.extraCondition = "STORES_ITEMS.N_STATE IN(1, 2)"

        //Generate parameters for the join.
        val sqlPrms = ev.parameters
        bl.setSqlParameters(sqlPrms)
        // The total must be reset here, before any rows are priced, because the same function
        // instance can fill the list more than once.
        totalPrice = 0.0

        //Carica lo sconto dello store corrente allo scopo di calcolare correttamente il prezzo finale.
        loadStoreDiscount(bl)
    }

    /**
     * Reads the active store's image with the unprefixed STORES column names and passes it to the
     * output. The running total and the discount are left untouched.
     */
    protected override fun onInitList() {
        //Carica l'immagine dello store corrente.
        //Ottiene l'immagine dello store da database.
        val rmSql = RestitutionManager()
        val bl = concreteDispatcher.objGetActiveStore()
        //Imposta i campi per l'identificativo dell'elemento.
        bl.setFieldNames(
                "S_ID_USER",
                "S_ID_DEVICE",
                "N_ID_STORE")
        val sql = ("SELECT S_IMAGE"
                + " FROM STORES"
                + " WHERE "
                + bl.strGetWhereExpression())
        val statement = database.objGetPreparedQuery(sql)
        bl.setPreparedStatement(statement)
        val rcsTmp = database.rcsExecuteQuery(statement, true, rmSql)
        // The null-allowing getter is used, so a store without an image publishes an empty value
        // instead of failing.
        val strImage = rcsTmp.strNllGet("S_IMAGE")
        outDTO.setExtraValue("strImage", strImage)
        rmSql.dispose()
    }
}
