/*
 * Lists Item records limited to the active store, and also serves insert, update and retrieve on
 * the same records. onCreateListQuery narrows the list to that store's active store-items in state
 * 2 and joins each to its selected price. It then loads the store discount into discountRate and
 * resets totalPrice. onAddRecordToList turns each row's quantity into units and a discounted
 * amount and adds it to totalPrice, which onAfterFillList publishes. The insert, update and
 * retrieve hooks each hand their work to a new ClsItemFunction. onInitialize must run before
 * onCreateListQuery, since it sets the lateinit concreteDispatcher.
 */
package com.solbeVex.psl.businessLogic.functions

import app.report.DataType
import app.report.resources.RestitutionManager
import app.core.i18n.Translator
import com.solbeVex.psl.businessLogic.ClsConcreteTaskReceptor
import com.solbeVex.psl.businessLogic.ClsElementIdentifierBL
import org.belleVio.database.ClsDatabase
import org.belleVio.database.recordset.IntRecordset
import org.belleVio.filters.ClsFilterCollection
import org.belleVio.functions.ClsFunction
import org.belleVio.functions.ClsFunctionField
import org.belleVio.functions.ClsPredefinedOrder
import kotlin.math.ceil

class ClsPickedUpFunction : ClsFunction() {

    /**
     * Set only in onInitialize; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var concreteDispatcher: ClsConcreteTaskReceptor
    /**
     * Running sum of the discounted row amounts; onCreateListQuery resets it to zero so each list
     * fill starts fresh.
     */
    private var totalPrice: Double = 0.0
    /**
     * A fraction, not a percentage: a 15 percent store discount is held as 0.15. It stays 0.0
     * until loadStoreDiscount runs.
     */
    private var discountRate: Double = 0.0

    override fun configure() {
        val entity = entityManager.objGetEntity("Item")

        setEntity(entity)
        versionColumn = ""

        // The hidden user, device and ID fields carry blnIncludeInInserts so their values go into
        // inserted rows although the user never edits them.
        var field = ClsFunctionField(this, entity.objGetField("S_User")).apply {
            strName = "S_User"; strComponentName = "hdnUser"
            ienType = DataType.ALPHANUMERIC; blnIncludeInInserts = true
        }
        fields.add(field.strName, field)

        // The field's name differs from its column, so lookups in fields must use "S_Id_Device",
        // not "S_Device".
        field = ClsFunctionField(this, entity.objGetField("S_Device")).apply {
            strName = "S_Id_Device"; strComponentName = "hdnDevice"
            ienType = DataType.ALPHANUMERIC; blnIncludeInInserts = true
        }
        fields.add(field.strName, field)

        field = ClsFunctionField(this, entity.objGetField("ID")).apply {
            strName = "ID"; strComponentName = "hdnId"
            ienType = DataType.INTEGER; blnIncludeInInserts = true
        }
        fields.add(field.strName, field)

        field = ClsFunctionField(this, entity.objGetField("S_Image")).apply {
            strName = "S_Image"; strComponentName = "hdnStrImage"
            ienType = DataType.ALPHANUMERIC
        }
        fields.add(field.strName, field)

        field = ClsFunctionField(this, entity.objGetField("Description")).apply {
            strName = "Description"; strComponentName = "txtDescription"
            ienType = DataType.ALPHANUMERIC
        }
        fields.add(field.strName, field)

        // The user and device category strings are hidden fields. They are included in inserts
        // alongside the category choice below.
        field = ClsFunctionField(this, entity.objGetField("S_User_Categories")).apply {
            strName = "S_User_Categories"; strComponentName = "hdnStrUserCategories"
            ienType = DataType.ALPHANUMERIC; blnIncludeInInserts = true
        }
        fields.add(field.strName, field)

        field = ClsFunctionField(this, entity.objGetField("S_Device_Categories")).apply {
            strName = "S_Device_Categories"; strComponentName = "hdnStrDeviceCategories"
            ienType = DataType.ALPHANUMERIC; blnIncludeInInserts = true
        }
        fields.add(field.strName, field)

        // A single-choice list keyed on Category. The extra foreign keys pair this record's S_User
        // and S_Device with the category table's S_ID_USER_CATEGORIES and S_ID_DEVICE_CATEGORIES.
        // No column is created here; CategoryDescription supplies the visible column.
        field = ClsFunctionField(this, entity.objGetField("Category")).apply {
            strName = "Category"; strComponentName = "cmbCategory"
            ienType = DataType.INTEGER
            ienControlType = ClsFunctionField.EnmControlType.SINGLE_SELECTION_LIST; strForeignFieldKey = "Category"
            createForeignExtraKeyContainer()
            addForeignExtraKey("S_User", "S_ID_USER_CATEGORIES")
            addForeignExtraKey("S_Device", "S_ID_DEVICE_CATEGORIES")
            blnCreateColumn = false
        }

        fields.add(field.strName, field)

        // The join type is set twice in this block and the later LEFT_OUTER value is the one kept.
        // A left outer join keeps items that have no matching category row.
        field = ClsFunctionField(this, entityManager.objGetField("Category", "Description")).apply {
            strName = "CategoryDescription"; ienJoinType = ClsDatabase.EnmJoinType.INNER
            strCaption = Translator.translate("Category"); ienType = DataType.ALPHANUMERIC
            blnCreateColumn = true; blnRetrieveData = false
            ienJoinType = ClsDatabase.EnmJoinType.LEFT_OUTER
        }
        fields.add(field.strName, field)

        // Only shown as a column; blnRetrieveData is false, as it is for the other joined display
        // fields.
        field = ClsFunctionField(this, entityManager.objGetField("Category", "S_Image")).apply {
            strName = "S_Category_Image"
            ienJoinType = ClsDatabase.EnmJoinType.LEFT_OUTER
            ienType = DataType.ALPHANUMERIC
            strAlias = "S_CATEGORY_IMAGE"; blnCreateColumn = true; blnRetrieveData = false
        }
        fields.add(field.strName, field)

        field = ClsFunctionField(this, entity.objGetField("TargetStock")).apply {
            strName = "TargetStock"; strComponentName = "txtTargetStock"
            ienType = DataType.DECIMAL
        }
        fields.add(field.strName, field)

        field = ClsFunctionField(this, entity.objGetField("CurrentStock")).apply {
            strName = "CurrentStock"; strComponentName = "txtCurrentStock"
            ienType = DataType.DECIMAL
        }
        fields.add(field.strName, field)

        field = ClsFunctionField(this, entity.objGetField("F_Quantity")).apply {
            strName = "F_Quantity"; strComponentName = "txtQuantity"
            ienType = DataType.DECIMAL
        }
        fields.add(field.strName, field)

        field = ClsFunctionField(this, entity.objGetField("S_User_Units")).apply {
            strName = "S_User_Units"; strComponentName = "hdnStrUserUnits"
            ienType = DataType.ALPHANUMERIC; blnIncludeInInserts = true
        }
        fields.add(field.strName, field)

        field = ClsFunctionField(this, entity.objGetField("S_Device_Units")).apply {
            strName = "S_Device_Units"; strComponentName = "hdnStrDeviceUnits"
            ienType = DataType.ALPHANUMERIC; blnIncludeInInserts = true
        }
        fields.add(field.strName, field)

        // Built like Category: S_User and S_Device map to the unit table's S_ID_USER_UNITS and
        // S_ID_DEVICE_UNITS, and UnitDescription provides the visible column.
        field = ClsFunctionField(this, entity.objGetField("Unit")).apply {
            strName = "Unit"
            strComponentName = "cmbUnit"; ienType = DataType.INTEGER
            ienControlType = ClsFunctionField.EnmControlType.SINGLE_SELECTION_LIST; strForeignFieldKey = "Unit"
            createForeignExtraKeyContainer()
            addForeignExtraKey("S_User", "S_ID_USER_UNITS")
            addForeignExtraKey("S_Device", "S_ID_DEVICE_UNITS")
            blnCreateColumn = false
        }
        fields.add(field.strName, field)

        field = ClsFunctionField(this, entityManager.objGetField("Unit", "Description")).apply {
            strName = "UnitDescription"; ienJoinType = ClsDatabase.EnmJoinType.INNER
            strCaption = Translator.translate("Unit"); ienType = DataType.ALPHANUMERIC
            blnCreateColumn = true; blnRetrieveData = false
            ienJoinType = ClsDatabase.EnmJoinType.LEFT_OUTER
        }
        fields.add(field.strName, field)

        field = ClsFunctionField(this, entity.objGetField("Notes")).apply {
            strName = "Notes"; strComponentName = "txaNotes"
            ienType = DataType.ALPHANUMERIC; blnCreateColumn = false
        }
        fields.add(field.strName, field)

        // blnAutomaticJoin is false because the StoreItem join is written by hand in
        // onCreateListQuery; this field only reads from that join.
        field = ClsFunctionField(this, entityManager.objGetField("StoreItem", "N_State")).apply {
            strName = "N_State"
            strComponentName = "hdnIntState"; ienType = DataType.INTEGER
            ienControlType = ClsFunctionField.EnmControlType.SINGLE_VALUE
            blnCreateColumn = true; blnAutomaticJoin = false; blnRetrieveData = false
        }
        fields.add(field.strName, field)

        // The Price fields also rely on the hand-made Price join in onCreateListQuery, which keeps
        // only the selected price.
        field = ClsFunctionField(this, entityManager.objGetField("Price", "F_Price")).apply {
            strName = "F_Price"
            blnAutomaticJoin = false
            strComponentName = ""
            ienType = DataType.DECIMAL
            blnCreateColumn = true
            blnRetrieveData = false
        }
        fields.add(field.strName, field)

        // Renamed F_PackSize so the Price table's quantity does not clash with the item's own
        // F_Quantity, which onAddRecordToList reads separately.
        field = ClsFunctionField(this, entityManager.objGetField("Price", "F_Quantity")).apply {
            strName = "F_PackSize"
            blnAutomaticJoin = false
            strComponentName = ""
            ienType = DataType.DECIMAL
            blnCreateColumn = true
            blnRetrieveData = false
        }
        fields.add(field.strName, field)

        field = ClsFunctionField(this, entityManager.objGetField("Price", "F_UnitPrice")).apply {
            strName = "F_UnitPrice"
            blnAutomaticJoin = false
            strComponentName = ""
            ienType = DataType.DECIMAL
            blnCreateColumn = true
            blnRetrieveData = false
        }
        fields.add(field.strName, field)

        field = ClsFunctionField(this, entityManager.objGetField("Price", "Description")).apply {
            strName = "S_PriceDescription"
            blnAutomaticJoin = false
            strComponentName = ""
            ienType = DataType.ALPHANUMERIC
            blnCreateColumn = true
            blnRetrieveData = false
        }
        fields.add(field.strName, field)

        // Must follow the field setup, because the orders and defaultOrder look up Description and
        // CategoryDescription in fields.
        addPredefinedOrders()
        defaultOrder = tableName + "." + fields.objSafeGet("Description").strPhysicalName
    }

    override fun cltCreateFilters(): ClsFilterCollection {
        return ClsFilterCollection(ClsPickedUpFunction::class.java.name)
    }

    /**
     * Example: quantity 7 with pack size 3 gives ceil(7 / 3) = 3 packs. At price 2.5 that is 7.5,
     * and with discountRate 0.1 the row amount is 7.5 - 0.75 = 6.75. With no pack size (0.0) the
     * raw quantity is multiplied by the price. A missing quantity counts as 0.0.
     */
    override fun onAddRecordToList(e: EvtAddRecordToList) {
        val values = e.values
        val price = values.dblGetSuppressingNull("F_Price")
        val packSize = values.dblGetSuppressingNull("F_PackSize")
        var units = values.dblGetSuppressingNull("F_Quantity", 0.0)
        val totalAmount: Double
        // Quantities are bought in whole packs when a pack size is set
        if (packSize != 0.0) {
            units = ceil(units / packSize)
        }
        totalAmount = units * price
        val finalAmount = totalAmount - discountRate * totalAmount

        // Uses discountRate as loaded for this list, so the discount must be loaded before rows
        // arrive.
        totalPrice += finalAmount

        // F_Units holds the pack count when a pack size exists, otherwise the quantity itself.
        values.add("F_Units", units)
        values.add("F_Total_Amount", finalAmount)
    }

    override fun onAfterFillList(e: EvtAfterFillList) {
        // Sends the sum of all rows added since the last onCreateListQuery reset.
        outDTO.setExtraValue("dblTotalPrice", totalPrice)
    }

    /**
     * Each hook builds and initializes its own ClsItemFunction, so no state carries over between
     * these calls through that object.
     */
    override fun onBeginInsertStatementCreation() {
        val itemFunction = createItemFunction()
        itemFunction.onBeginInsertStatementCreation()
    }

    override fun onEndInsert() {
        val itemFunction = createItemFunction()
        itemFunction.onEndInsert()
    }

    override fun onEndUpdate() {
        val itemFunction = createItemFunction()
        itemFunction.onEndUpdate()
    }

    override fun onInitInsert() {
        val itemFunction = createItemFunction()
        itemFunction.onInitInsert()
    }

    override fun onRetrieveData(recordset: IntRecordset) {
        val itemFunction = createItemFunction()
        itemFunction.onRetrieveData(recordset)
    }

    /**
     * The store join requires the item to be linked to the active store through STORES_ITEMS with
     * B_ACTIVE = 1. The Price join is left outer, so items without a selected price still list.
     */
    override fun onCreateListQuery(e: EvtCreateListQueryEvent) {
        val identifier = concreteDispatcher.objGetActiveStore()
        identifier.setFieldNames("S_ID_USER_STORES", "S_ID_DEVICE_STORES", "N_ID_STORE", "STORES_ITEMS")
        val extraCondition = identifier.strGetWhereExpression() + " AND STORES_ITEMS.B_ACTIVE = 1"
        e.extraJoins = database.strMakeJoin("Item", "StoreItem", ClsDatabase.EnmJoinType.INNER, extraCondition
        ) + database.strMakeJoin("StoreItem", "Price", ClsDatabase.EnmJoinType.LEFT_OUTER, "PRICES.B_SELECTED = 1")
        // Only store-items whose N_STATE is 2 are listed.
        e.extraCondition = "STORES_ITEMS.N_STATE = 2"
        val sqlParameters = e.parameters
        // Binds the store parameters for the field names set above. This must happen before
        // loadStoreDiscount, which switches the same identifier to other field names.
        identifier.setSqlParameters(sqlParameters)

        totalPrice = 0.0

        loadStoreDiscount(identifier)
    }

    override fun onInitialize() {
        concreteDispatcher = ClsConcreteTaskReceptor.getObjInstance()
    }

    /**
     * The category order sorts by category description and then by item description inside each
     * category.
     */
    private fun addPredefinedOrders() {
        run {
            val order = ClsPredefinedOrder().apply {
                strName = "Description"
                strLabel = Translator.translate("Description")
                strExpression = fields.objSafeGet("Description").strFullPhysicalName()
            }
            predefinedOrders.add(order.strName, order)
        }
        run {
            val order = ClsPredefinedOrder().apply {
                strName = "CategoryDescription"
                strLabel = Translator.translate("Category")
                strExpression = fields.objSafeGet("CategoryDescription").strFullPhysicalName() + ", " + fields.objSafeGet("Description").strFullPhysicalName()
            }
            predefinedOrders.add(order.strName, order)
        }
    }

    private fun createItemFunction(): ClsItemFunction {
        // init() runs before the instance is returned, so callers get a ready function object.
        return ClsItemFunction().apply { init() }
    }

    /**
     * Reads F_DISCOUNT for the active store. The rate is the percentage divided by 100, so 20
     * becomes 0.2. The raw percentage is published for the client, and the restitution manager is
     * disposed after use.
     */
    private fun loadStoreDiscount(identifier: ClsElementIdentifierBL) {
        val manager = RestitutionManager()

        // Same store identifier, now keyed on the STORES table's own columns rather than the
        // STORES_ITEMS ones.
        identifier.setFieldNames("S_ID_USER", "S_ID_DEVICE", "N_ID_STORE")
        val sql = "SELECT F_DISCOUNT" +
            " FROM STORES" +
            " WHERE " + identifier.strGetWhereExpression()

        val preparedStatement = database.objGetPreparedQuery(sql)
        // Fills the prepared statement's placeholders from the identifier before the query runs.
        identifier.setPreparedStatement(preparedStatement)
        val recordset = database.rcsExecuteQuery(preparedStatement, true, manager)

        val discount = recordset.dblGet("F_DISCOUNT")
        // The store discount is stored as a percentage
        discountRate = discount / 100.0

        outDTO.setExtraValue("dblActiveStoreDiscount", discount)

        manager.dispose()
    }
}
