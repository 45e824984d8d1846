/*
 * Drives a list-and-form function over the Item entity, scoped to the active store. configure
 * declares the fields, joins and sort orders, and the framework hooks keep the STORES_ITEMS
 * relation rows in step with item inserts and updates. During a list fill, onCreateListQuery
 * resets totalPrice and loads discountRate, onAddRecordToList prices each row in whole packs and
 * adds needed rows to the total, and onAfterFillList publishes that total. The public actions
 * change relation state, activity or stock for one item or for every posted list row. onInitialize
 * must run first, since most methods use concreteDispatcher.
 */
package com.solbeVex.psl.businessLogic.functions

import app.report.DataType
import app.report.resources.RestitutionManager
import app.util.lang.NullSafe
import app.core.i18n.Translator
import app.collection.StringKeyMap
import web.form.OptionList
import com.solbeVex.psl.businessLogic.ClsCEM
import com.solbeVex.psl.businessLogic.ClsConcreteTaskReceptor
import com.solbeVex.psl.businessLogic.ClsElementIdentifierBL
import com.solbeVex.psl.businessLogic.ClsImageManagerBL
import org.belleVio.database.ClsDatabase
import org.belleVio.database.ClsUpdateMaker
import org.belleVio.database.preparedStatement.ClsSqlParameters
import org.belleVio.database.preparedStatement.IntPreparedStatement
import org.belleVio.database.recordset.IntRecordset
import org.belleVio.filters.ClsFilterCollection
import org.belleVio.functions.ClsFunction
import org.belleVio.functions.ClsFunctionField
import org.belleVio.functions.ClsPredefinedOrder

class ClsItemFunction : ClsFunction() {

    /**
     * Physical column name of the item's ID entity field, captured in configure.
     */
    private lateinit var physicalIdName: String
    /**
     * Sum of discounted costs of rows with N_State 1 in the current list fill. onCreateListQuery
     * resets it to zero and onAfterFillList sends it to the client, so it only holds a complete
     * value once the list has been filled.
     */
    private var totalPrice = 0.0
    /**
     * Active store discount as a fraction, set by loadActiveStoreDiscount from the percentage in
     * STORES.F_DISCOUNT: 15 becomes 0.15. onAddRecordToList subtracts that share of each row's net
     * amount.
     */
    private var discountRate = 0.0
    /**
     * Assigned in onInitialize; because it is lateinit, any method that reaches it earlier throws
     * instead of seeing null.
     */
    private lateinit var concreteDispatcher: ClsConcreteTaskReceptor
    /**
     * Assigned in onInitialize from ClsCEM.getObjInstance.
     */
    private lateinit var entityManager2: ClsCEM

    /**
     * Registers two sort choices built from the physical column names of existing fields. The !!
     * lookups throw if Description or CategoryDescription is not yet in fields, so configure calls
     * this only after adding them.
     */
    private fun addPredefinedOrders() {
        var order: ClsPredefinedOrder

        order = ClsPredefinedOrder()
        order.strName = "Description"
        order.strLabel = Translator.translate("Description")
        order.setStrExpression(
            fields["Description"]!!.strFullPhysicalName()
        )
        predefinedOrders.add(order.strName, order)

        order = ClsPredefinedOrder()
        order.strName = "CategoryDescription"
        order.strLabel = Translator.translate("Category")
        // Sorts by category description, then by item description within a category.
        order.setStrExpression(
            fields["CategoryDescription"]!!.strFullPhysicalName() +
                    ", " +
                    fields["Description"]!!.strFullPhysicalName()
        )

        predefinedOrders.add(order.strName, order)
    }

    /**
     * Rounds the row's target stock up to a whole number of packs, giving the quantity to buy.
     * Example: target 7 with pack size 3 gives ceil(7 / 3) * 3 = 9, and target 10 with pack size 5
     * stays 10. A zero target returns 0 at once. A zero pack size returns the target unrounded, so
     * the division never runs with a zero divisor.
     */
    private fun roundTargetToPackSize(row: StringKeyMap<Any?>): Double {
        val targetStock = row.dblGetSuppressingNull("TargetStock")
        if(targetStock == 0.0)
            return 0.0
        val packSize = row.dblGetSuppressingNull("F_PackSize")
        if(packSize == 0.0)
            return targetStock
        return Math.ceil(targetStock / packSize) * packSize
    }

    /**
     * Builds a parameterised UPDATE of N_STATE on the StoreItem table for one store-item relation.
     * The caller must bind intState and all six key parameters, three for the store and three for
     * the item, before executing. setAllAsUnneeded binds the store once and the item per row;
     * setItemState binds everything once.
     */
    private fun prepareStoreItemStateUpdate(): IntPreparedStatement {
        var sentence = ("UPDATE " + this.entityManager.strPhysicalName("StoreItem") + "\n" +
                "SET N_STATE = :intState\n" +
                "WHERE S_ID_USER_STORES = :strIdUser_Stores\n" +
                "AND S_ID_DEVICE_STORES = :strIdDevice_Stores\n" +
                "AND N_ID_STORE = :intIdStore\n" +
                "AND S_ID_USER_ITEMS = :strIdUser_Items\n" +
                "AND S_ID_DEVICE_ITEMS = :strIdDevice_Items\n" +
                "AND N_ID_ITEM = :intIdItem\n")
        return this.database.objGetPreparedUpdate(sentence)
    }

    /**
     * Reads the discount percentage of the store named by bl, keeps it as a fraction in
     * discountRate and reports the raw percentage as dblActiveStoreDiscount. It renames bl's
     * fields to the STORES key columns, so a caller must finish using bl's previous column names
     * before calling this.
     */
    private fun loadActiveStoreDiscount(bl: ClsElementIdentifierBL) {
        val restitutionManager = RestitutionManager()
        bl.setFieldNames("S_ID_USER", "S_ID_DEVICE", "N_ID_STORE")
        var sentence = ("SELECT F_DISCOUNT" +
                " FROM STORES" +
                " WHERE " + bl.strGetWhereExpression())
        // The where expression holds parameter placeholders, and setPreparedStatement then binds
        // bl's values into this prepared query.
        val statement = this.database.objGetPreparedQuery(sentence)
        bl.setPreparedStatement(statement)
        val rcs: IntRecordset = this.database.rcsExecuteQuery(statement, true, restitutionManager)
        val dblActiveStoreDiscount: Double = rcs.dblGet("F_DISCOUNT")
        // Percentage to fraction: 12.5 becomes 0.125.
        this.discountRate = dblActiveStoreDiscount / 100.0
        this.outDTO.setExtraValue("dblActiveStoreDiscount", dblActiveStoreDiscount)
        restitutionManager.dispose()
    }

    /**
     * Declares every field the function reads, writes or lists. Each ClsFunctionField ties an
     * entity column to a name and a form component; the name is the key in fields and in row maps.
     * Later code depends on these names: row lookups use S_Id_Device and ID rather than the entity
     * names. Fields of Category, Unit, StoreItem and Price come from other entities through joins.
     */
    override fun configure() {
        with(this) {
            var entity = this.entityManager.objGetEntity("Item")
            setEntity(entity)

            versionColumn = ""

            var objEntityField = entity.objGetField("S_User")
            var objField = ClsFunctionField(this, objEntityField)
            objField.setStrName("S_User")
            objField.setStrComponentName("hdnUser")
            objField.setIenType (DataType.ALPHANUMERIC)
            // Explicit indication of the record's owner
            objField.setBlnIncludeInInserts(true)
            fields.add(objField.getStrName(), objField)

            objEntityField = entity.objGetField("S_Device")
            objField = ClsFunctionField(this, objEntityField)
            // Named S_Id_Device although the entity field is S_Device; resetCurrentStocks,
            // setAllAsUnneeded and unselectItem read rows under this name.
            objField.setStrName("S_Id_Device")
            objField.setStrComponentName("hdnDevice")
            objField.setIenType(DataType.ALPHANUMERIC)
            objField.setBlnIncludeInInserts(true)
            fields.add(objField.getStrName(), objField)

            // ID is included in inserts, and its value comes from the hdnId control, which
            // onBeginInsertStatementCreation fills with the next identifier.
            objEntityField = entity.objGetField("ID")
            objField = ClsFunctionField(this, objEntityField)
            objField.setStrName("ID")
            objField.setStrComponentName("hdnId")
            objField.setIenType(DataType.INTEGER)
            objField.setBlnIncludeInInserts(true)
            fields.add(objField.getStrName(), objField)
            physicalIdName = objEntityField.mstrPhysicalName

            objEntityField = entity.objGetField("S_Image")
            objField = ClsFunctionField(this, objEntityField)
            objField.setStrName("S_Image")
            objField.setStrComponentName("hdnStrImage")
            objField.setIenType(DataType.ALPHANUMERIC)
            fields.add(objField.getStrName(), objField)

            objEntityField = entity.objGetField("Description")
            objField = ClsFunctionField(this, objEntityField)
            objField.setStrName("Description")
            objField.setStrComponentName("txtDescription")
            objField.setIenType(DataType.ALPHANUMERIC)
            fields.add(objField.getStrName(), objField)

            objEntityField = entity.objGetField("S_User_Categories")
            objField = ClsFunctionField(this, objEntityField)
            objField.setStrName("S_User_Categories")
            objField.setStrComponentName("hdnStrUserCategories")
            objField.setIenType(DataType.ALPHANUMERIC)
            objField.setBlnIncludeInInserts(true)
            fields.add(objField.getStrName(), objField)

            objEntityField = entity.objGetField("S_Device_Categories")
            objField = ClsFunctionField(this, objEntityField)
            objField.setStrName("S_Device_Categories")
            objField.setStrComponentName("hdnStrDeviceCategories")
            objField.setIenType(DataType.ALPHANUMERIC)
            objField.setBlnIncludeInInserts(true)
            fields.add(objField.getStrName(), objField)

            // The category key pairs S_User and S_Device with the category table's
            // S_ID_USER_CATEGORIES and S_ID_DEVICE_CATEGORIES columns through extra foreign keys.
            // retrieveCategories adds the same S_User and S_Device keys to its data set. No list
            // column is created for the key itself; the joined description below is listed
            // instead.
            objEntityField = entity.objGetField("Category")
            objField = ClsFunctionField(this, objEntityField)
            objField.setStrName("Category")
            objField.setStrComponentName("cmbCategory")
            objField.setIenType(DataType.INTEGER)
            objField.setIenControlType(ClsFunctionField.EnmControlType.SINGLE_SELECTION_IMAGE_LIST)
            objField.setStrForeignFieldKey("Category")
            objField.createForeignExtraKeyContainer()
            objField.addForeignExtraKey("S_User", "S_ID_USER_CATEGORIES")
            objField.addForeignExtraKey("S_Device", "S_ID_DEVICE_CATEGORIES")
            objField.setBlnCreateColumn(false)
            fields.add(objField.getStrName(), objField)

            // Left outer join, so items without a category still appear in the list, with an empty
            // description.
            objEntityField = this.entityManager.objGetField("Category", "Description")
            objField = ClsFunctionField(this, objEntityField)
            objField.setStrName("CategoryDescription")
            objField.setIenJoinType(ClsDatabase.EnmJoinType.LEFT_OUTER)
            objField.setStrCaption(Translator.translate("Category"))
            objField.setIenType(DataType.ALPHANUMERIC)
            objField.setBlnCreateColumn(true)
            objField.setBlnRetrieveData(false)
            fields.add(objField.getStrName(), objField)

            // Listed under the alias S_CATEGORY_IMAGE.
            objEntityField = this.entityManager.objGetField("Category", "S_Image")
            objField = ClsFunctionField(this, objEntityField)
            objField.setStrName("S_Category_Image")
            objField.setIenJoinType(ClsDatabase.EnmJoinType.LEFT_OUTER)
            objField.setIenType(DataType.ALPHANUMERIC)
            objField.setStrAlias("S_CATEGORY_IMAGE")
            objField.setBlnCreateColumn(true)
            objField.setBlnRetrieveData(false)
            fields.add(objField.getStrName(), objField)

            objEntityField = entity.objGetField("TargetStock")
            objField = ClsFunctionField(this, objEntityField)
            objField.setStrName("TargetStock")
            objField.setStrComponentName("txtTargetStock")
            objField.setIenType(DataType.DECIMAL)
            fields.add(objField.getStrName(), objField)

            objEntityField = entity.objGetField("CurrentStock")
            objField = ClsFunctionField(this, objEntityField)
            objField.setStrName("CurrentStock")
            objField.setStrComponentName("txtCurrentStock")
            objField.setIenType(DataType.DECIMAL)
            fields.add(objField.getStrName(), objField)
            objEntityField = entity.objGetField("F_Quantity")
            objField = ClsFunctionField(this, objEntityField)
            objField.setStrName("F_Quantity")
            objField.setStrComponentName("txtQuantity")
            objField.setIenType(DataType.DECIMAL)
            fields.add(objField.getStrName(), objField)

            objEntityField = entity.objGetField("S_User_Units")
            objField = ClsFunctionField(this, objEntityField)
            objField.setStrName("S_User_Units")
            objField.setStrComponentName("hdnStrUserUnits")
            objField.setIenType(DataType.ALPHANUMERIC)
            objField.setBlnIncludeInInserts(true)
            fields.add(objField.getStrName(), objField)

            objEntityField = entity.objGetField("S_Device_Units")
            objField = ClsFunctionField(this, objEntityField)
            objField.setStrName("S_Device_Units")
            objField.setStrComponentName("hdnStrDeviceUnits")
            objField.setIenType(DataType.ALPHANUMERIC)
            objField.setBlnIncludeInInserts(true)
            fields.add(objField.getStrName(), objField)

            // Same pattern as Category, using the unit table's owner columns, with retrieveUnits
            // supplying the option data set.
            objEntityField = entity.objGetField("Unit")
            objField = ClsFunctionField(this, objEntityField)
            objField.setStrName("Unit")
            objField.setStrComponentName("cmbUnit")
            objField.setIenType(DataType.INTEGER)
            objField.setIenControlType(ClsFunctionField.EnmControlType.SINGLE_SELECTION_LIST)
            objField.setStrForeignFieldKey("Unit")
            objField.createForeignExtraKeyContainer()
            objField.addForeignExtraKey("S_User", "S_ID_USER_UNITS")
            objField.addForeignExtraKey("S_Device", "S_ID_DEVICE_UNITS")
            objField.setBlnCreateColumn(false)
            fields.add(objField.getStrName(), objField)

            objEntityField = entityManager.objGetField("Unit", "Description")
            objField = ClsFunctionField(this, objEntityField)
            objField.setStrName("UnitDescription")
            objField.setIenJoinType(ClsDatabase.EnmJoinType.LEFT_OUTER)
            objField.setStrCaption(Translator.translate("Unit"))
            objField.setIenType(DataType.ALPHANUMERIC)
            objField.setBlnCreateColumn(true)
            objField.setBlnRetrieveData(false)
            fields.add(objField.getStrName(), objField)

            objEntityField = entity.objGetField("Notes")
            objField = ClsFunctionField(this, objEntityField)
            objField.setStrName("Notes")
            objField.setStrComponentName("txaNotes")
            objField.setIenType(DataType.ALPHANUMERIC)
            objField.setBlnCreateColumn(false)
            fields.add(objField.getStrName(), objField)

            // State of the relation between the item and the active store. The automatic join is
            // off because onCreateListQuery adds the STORES_ITEMS join itself, together with the
            // store filter. onAddRecordToList reads this value to decide whether a row counts
            // toward the total.
            objEntityField = this.entityManager.objGetField("StoreItem", "N_State")
            objField = ClsFunctionField(this, objEntityField)
            objField.setStrName("N_State")
            objField.setStrComponentName("hdnIntState")
            objField.setIenType(DataType.INTEGER)
            objField.setIenControlType(ClsFunctionField.EnmControlType.SINGLE_VALUE)
            objField.setBlnCreateColumn(true)
            objField.setBlnAutomaticJoin(false)
            // Filled in onRetrieveData
            objField.setBlnRetrieveData(false)
            fields.add(objField.getStrName(), objField)

            // The Price fields also skip the automatic join. onCreateListQuery adds a left outer
            // join to the selected price, so for items without a selected price these columns come
            // back null.
            objEntityField = this.entityManager.objGetField("Price", "F_Price")
            objField = ClsFunctionField(this, objEntityField)
            objField.setStrName("F_Price")
            objField.setBlnAutomaticJoin(false)
            objField.setStrComponentName("")
            objField.setIenType(DataType.DECIMAL)
            objField.setBlnCreateColumn(true)
            objField.setBlnRetrieveData(false)
            fields.add(objField.getStrName(), objField)

            objEntityField = this.entityManager.objGetField("Price", "F_Quantity")
            objField = ClsFunctionField(this, objEntityField)
            // Price.F_Quantity is listed as F_PackSize so it does not collide with the item's own
            // F_Quantity; onAddRecordToList and roundTargetToPackSize read it under this name.
            objField.setStrName("F_PackSize")
            objField.setBlnAutomaticJoin(false)
            objField.setStrComponentName("")
            objField.setIenType(DataType.DECIMAL)
            objField.setBlnCreateColumn(true)
            objField.setBlnRetrieveData(false)
            fields.add(objField.getStrName(), objField)

            objEntityField = this.entityManager.objGetField("Price", "F_UnitPrice")
            objField = ClsFunctionField(this, objEntityField)
            objField.setStrName("F_UnitPrice")
            objField.setBlnAutomaticJoin(false)
            objField.setStrComponentName("")
            objField.setIenType(DataType.DECIMAL)
            objField.setBlnCreateColumn(true)
            objField.setBlnRetrieveData(false)
            fields.add(objField.getStrName(), objField)

            objEntityField = this.entityManager.objGetField("Price", "Description")
            objField = ClsFunctionField(this, objEntityField)
            objField.setStrName("S_PriceDescription")
            objField.setBlnAutomaticJoin(false)
            objField.setStrComponentName("")
            objField.setIenType(DataType.ALPHANUMERIC)
            objField.setBlnCreateColumn(true)
            objField.setBlnRetrieveData(false)
            fields.add(objField.getStrName(), objField)

            // Called last, once Description and CategoryDescription exist in fields.
            addPredefinedOrders()

            // Default order of the list
            defaultOrder = (this.tableName
                    + "." + fields["Description"]!!.strPhysicalName)
        }
    }

    /**
     * Marks an item as needed (N_State 1) and active in the active store. An intState of -1 means
     * no relation row exists yet, so one is inserted; any other value updates the existing row,
     * keyed by store and item. Example: intState 0 with blnActive false updates the row and
     * reports that the item was related to the store. With blnActive true it reports only that the
     * item was set as needed, and -1 always gives the relating message.
     */
    fun addExistingItem () {

        with (this) {
            val updateMaker = ClsUpdateMaker()

            var blnChangeState = true
            updateMaker.addField("N_State", 1)
            updateMaker.addField("B_Active", true)

            // Throws if the request lacks intState.
            val intValue = inpDTO.getExtraIntegerObject("intState")!!

            // The store-item relation is identified by the active store and the item
            val storeIdentifier: ClsElementIdentifierBL = concreteDispatcher.objGetActiveStore()
            // Renames the store identifier to the STORES_ITEMS columns, so its where expression
            // and insert fields address the relation table rather than STORES.
            storeIdentifier.setFieldNames("S_ID_USER_STORES", "S_ID_DEVICE_STORES", "N_ID_STORE")
            val itemIdentifier = ClsElementIdentifierBL()
            // The item key comes from the request's extra values strUser, strDeviceId and
            // intItemId.
            itemIdentifier.setFromExtraValues("strUser", "strDeviceId", "intItemId")
            itemIdentifier.setFieldNames("S_ID_USER_ITEMS", "S_ID_DEVICE_ITEMS", "N_ID_ITEM")

            var preparedStatement: IntPreparedStatement
            var whereExpression = (storeIdentifier.strGetWhereExpression()
                    + " AND " + itemIdentifier.strGetWhereExpression())

            // Create or update?
            if (intValue == -1) {
                // The identifiers fill the fields of the insert
                storeIdentifier.setUpdateMaker(updateMaker)
                // Must happen before objGetInsert so that the six key columns are part of the
                // generated insert.
                itemIdentifier.setUpdateMaker(updateMaker)

                preparedStatement = updateMaker.objGetInsert(entityManager.strPhysicalName("StoreItem"))
            }
            else {
                preparedStatement = updateMaker.objGetUpdate(entityManager.strPhysicalName("StoreItem"), whereExpression)

                // Once the statement exists, the identifiers bind their values into the
                // placeholders of whereExpression.
                storeIdentifier.setPreparedStatement(preparedStatement)
                itemIdentifier.setPreparedStatement(preparedStatement)

                // Only a relation that was inactive counts as newly related to the store.
                blnChangeState = !inpDTO.getExtraBooleanObject("blnActive")
            }

            database.executeUpdate(preparedStatement)

            outDTO.setExtraValue(
                "strMessage",
                if (blnChangeState)
                    Translator.translate("The item has been related to the active store and set as 'Needed'")
                else
                    Translator.translate("The item has been set as 'Needed'")
                )
        }
    }

    override fun cltCreateFilters (): ClsFilterCollection {
        // Filters are kept under this class's fully qualified name.
        return ClsFilterCollection(ClsItemFunction::class.java.name)
    }

    /**
     * Adds F_Units and F_Total_Amount to each listed row. The requested quantity becomes whole
     * packs when a pack size exists, is priced, and is reduced by discountRate; rows in state 1
     * add their cost to totalPrice. Example: quantity 14, pack size 6, price 2.5 and discountRate
     * 0.1 give ceil(14 / 6) = 3 packs, net 7.5, and cost 7.5 - 0.75 = 6.75.
     */
    override fun onAddRecordToList (pObjAddRecordToList: EvtAddRecordToList) {
        val p = pObjAddRecordToList.values
        val dblPrice: Double = p.dblGetSuppressingNull("F_Price")
        val dblPackSize: Double = p.dblGetSuppressingNull("F_PackSize")
        var dblUnits: Double = p.dblGetSuppressingNull("F_Quantity", 0.0)
        // The quantity is bought in whole packs
        if (dblPackSize != 0.0) {
            // With a pack size of 0 the quantity is used as it is, so F_Units then holds units
            // rather than packs.
            dblUnits = Math.ceil(dblUnits / dblPackSize)
        }
        val dblNetAmount: Double = dblPrice * dblUnits
        // Same as net times (1 - discountRate). While discountRate is still 0, the cost equals the
        // net amount.
        val dblCost: Double = dblNetAmount - this.discountRate * dblNetAmount
        // Only needed items count for the total
        if (p.intGet("N_State") == 1) {
            this.totalPrice += dblCost
        }
        p.add("F_Units", dblUnits)
        p.add("F_Total_Amount", dblCost)
    }

    override fun onAfterFillList (pObjAfterFillList: EvtAfterFillList) {
        // Holds the sum of the rows added since onCreateListQuery last reset it.
        this.outDTO.setExtraValue("dblTotalPrice", this.totalPrice)
    }

    override fun onBeginInsertStatementCreation () {
        // Obtain the next identifier and report it to the control
        val strTableName: String = this.tableName
        val intId: Int = this.concreteDispatcher.intGetNextId(strTableName)

        // hdnId is the component of the ID field, which is included in inserts, so this identifier
        // goes into the new row. onEndInsert reads hdnId again to key the new item's relations.
        this.inpDTO.formData.set("hdnId", intId)
    }

    /**
     * Runs after the item row is inserted and creates its STORES_ITEMS relations. One row always
     * goes to the predefined store: state 0 when an active store exists, or the form's hdnIntState
     * when the active store id is 0. When an active store exists, the same insert runs a second
     * time with the store key rebound to the active store and the state taken from the form, so a
     * second relation row is added.
     */
    public override fun onEndInsert () {
        // Let the image manager finish the insert
        ClsImageManagerBL.onEndInsert("Item", "N_ID_ITEM")

        val activeStore: ClsElementIdentifierBL = this.concreteDispatcher.objGetActiveStore()
        val updateMaker = ClsUpdateMaker()

        val predefinedStore = this.concreteDispatcher.objGetPredefinedStore()
        predefinedStore.setFieldNames("S_ID_USER_STORES", "S_ID_DEVICE_STORES", "N_ID_STORE")
        predefinedStore.setUpdateMaker(updateMaker)

        val storeItem = ClsElementIdentifierBL()
        // hdnId holds the identifier set in onBeginInsertStatementCreation.
        storeItem.setFromControls("hdnUser", "hdnDevice", "hdnId")
        storeItem.setFieldNames("S_ID_USER_ITEMS", "S_ID_DEVICE_ITEMS", "N_ID_ITEM")
        storeItem.setUpdateMaker(updateMaker)

        // True when the active store id is 0.
        val blnActiveStoreId = (activeStore.getIntId() == 0)
        if (blnActiveStoreId) {
            // Without an active store the state comes from the control
            updateMaker.addField("N_STATE", this.inpDTO.getFormObject("hdnIntState"))
        } else {
            updateMaker.addField("N_STATE", 0)
        }
        updateMaker.addField("B_ACTIVE", true)

        // The physical table name is built from the database owner prefix.
        val preparedStatement = updateMaker.objGetInsert("${this.database.strOwner}STORES_ITEMS")
        this.database.executeUpdate(preparedStatement)

        // Relate the new item to the active store as well, with the state from the control
        if (!blnActiveStoreId) {
            // Parameter names are used here to rebind values into the existing insert, so no new
            // columns are added.
            activeStore.setParameterNames("S_ID_USER_STORES", "S_ID_DEVICE_STORES", "N_ID_STORE")
            activeStore.setPreparedStatement(preparedStatement)

            val state = this.inpDTO.getFormIntegerObject("hdnIntState")
            // Throws if hdnIntState is empty. The item key and B_ACTIVE keep the values bound for
            // the first insert.
            preparedStatement.setInt("N_STATE", state!!.toInt())
            this.database.executeUpdate(preparedStatement)
        }
    }

    /**
     * After an item update, writes the form's state to the relation between the item and the
     * active store. Here the store key is read from session values rather than from
     * concreteDispatcher.
     */
    override fun onEndUpdate () {
        // Only when the state has to be updated
        if (this.inpDTO.getFormBoolean("hdnBlnUpdateState")) {
            val updateMaker = ClsUpdateMaker()
            updateMaker.addField("N_STATE", this.inpDTO.getFormObject("hdnIntState"))

            // Relation between the active store of the session and the item
            val activeStore = ClsElementIdentifierBL()
            activeStore.setFieldNames("S_ID_USER_STORES", "S_ID_DEVICE_STORES", "N_ID_STORE")
            activeStore.setFromSession("strActiveStoreUser", "strActiveStoreDevice", "intActiveStoreId")
            val strClause = activeStore.strGetWhereExpression()

            val storeItem = ClsElementIdentifierBL()
            storeItem.setFieldNames("S_ID_USER_ITEMS", "S_ID_DEVICE_ITEMS", "N_ID_ITEM")
            storeItem.setFromControls("hdnUser", "hdnDevice", "hdnId")

            val preparedStatement = updateMaker.objGetUpdate(
                "STORES_ITEMS",
                "$strClause AND ${storeItem.strGetWhereExpression()}"
            )
            activeStore.setPreparedStatement(preparedStatement)
            // After the statement exists, both identifiers bind their values into the placeholders
            // of the combined where clause.
            storeItem.setPreparedStatement(preparedStatement)

            this.database.executeUpdate(preparedStatement)
        }
    }

    /**
     * Sends a null pack size for a new item; for an existing item, onRetrieveData reports the
     * selected price's pack size instead.
     */
    public override fun onInitInsert () {
        // No pack size for a new item
        this.outDTO.setExtraValue("dblPackSize", null)
    }

    /**
     * When a record is opened, loads its state in the active store and the selected price
     * (B_SELECTED = 1) of that relation. The state goes to hdnIntState, which onEndInsert and
     * onEndUpdate read back. Without a selected price the left outer join leaves the price columns
     * null, so no price labels are set and dblPackSize is sent as null.
     */
    public override fun onRetrieveData (pRcsData: IntRecordset) {
        val restitutionManager = RestitutionManager()
        var strQuery = ("SELECT STORES_ITEMS.N_STATE" +
                ", PRICES.S_DES_PRICE" +
                ", PRICES.F_AMOUNT" +
                ", PRICES.F_PRICE" +
                " FROM STORES_ITEMS" + database.strMakeJoin("StoreItem", "Price", ClsDatabase.EnmJoinType.LEFT_OUTER,
                "B_SELECTED = 1"
        ))

        // State and selected price of the item in the active store
        val activeStore = concreteDispatcher.objGetActiveStore()
        activeStore.setFieldNames("S_ID_USER_STORES", "S_ID_DEVICE_STORES", "N_ID_STORE", "STORES_ITEMS")
        val storeItem = ClsElementIdentifierBL()
        // The item key comes from the retrieved record's own S_ID_USER, S_ID_DEVICE and N_ID_ITEM.
        storeItem.setFromRecordset(pRcsData, "S_ID_USER", "S_ID_DEVICE", "N_ID_ITEM")
        storeItem.setFieldNames("S_ID_USER_ITEMS", "S_ID_DEVICE_ITEMS", "N_ID_ITEM", "STORES_ITEMS")
        strQuery = "$strQuery WHERE ${activeStore.strGetWhereExpression()}"
        strQuery = "$strQuery AND ${storeItem.strGetWhereExpression()}"
        val preparedStatement = database.objGetPreparedQuery(strQuery)

        activeStore.setPreparedStatement(preparedStatement)
        storeItem.setPreparedStatement(preparedStatement)
        val rcs = database.rcsExecuteQuery(preparedStatement, true, restitutionManager)

        // The state of the selected record is reported (used for updates)
        outDTO.setFormValue("hdnIntState", rcs.intGet("N_STATE"))

        // The selected price is reported for display
        var price = rcs.dblObjGet("F_PRICE")
        var packSize: Double? = null
        if (price != null) {
            outDTO.setFormValue("lblPrice", price)
            var priceDescription = rcs.strGet("S_DES_PRICE")
            // A missing price description is shown as the translated "[Empty]" text.
            priceDescription = NullSafe.coalesce(priceDescription, Translator.translate("[Empty]") )
            outDTO.setFormValue("lblPriceDescription", priceDescription)
            // F_AMOUNT is reported both as the lblPackSize label and, below, as dblPackSize.
            packSize = rcs.dblObjGet("F_AMOUNT")
            outDTO.setFormValue("lblPackSize", packSize)
        }
        // Pack size of the selected price, if any
        outDTO.setExtraValue("dblPackSize", packSize)
        // Releases the resources registered with restitutionManager during the query.
        restitutionManager.dispose()
    }

    /**
     * For every row posted in tblList, sets the item's current stock to 0 and its quantity to buy
     * to the target stock rounded up to whole packs; target 10 with pack size 4 gives 12. The
     * statement is prepared once and rebound for each row. Rows are read by the field names from
     * configure: S_User, S_Id_Device, ID, TargetStock and F_PackSize.
     */
    fun resetCurrentStocks () {
        var strUpdate = ("UPDATE ITEMS\n" +
                "SET F_CURRENT_STOCK = 0\n" +
                ", F_QUANTITY = :dblQuantityToBuy\n" +
                "WHERE S_ID_USER = :strIdUser\n" +
                "AND S_ID_DEVICE = :strIdDevice\n" +
                "AND N_ID_ITEM = :intIdItem\n")
        val preparedStatement = this.database.objGetPreparedUpdate(strUpdate)

        val collection = this.inpDTO.getFormSequence("tblList")
        var row: StringKeyMap<Any?>
        var dblQuantityToBuy: Double
        // All updates in one transaction
        this.database.beginTransaction()
        // An empty list begins and commits a transaction with no updates.
        val intRecordNum = collection.size()
        for (i in 0 until intRecordNum) {
            row = collection.get(i)

            preparedStatement.setString("strIdUser", row.strGet("S_User"))
            preparedStatement.setString("strIdDevice", row.strGet("S_Id_Device"))
            preparedStatement.setInt("intIdItem", row.intObjGet("ID"))
            // The quantity to buy must be updated at the same time stock is reset
            dblQuantityToBuy = roundTargetToPackSize(row)
            preparedStatement.setDouble("dblQuantityToBuy", dblQuantityToBuy)

            this.database.executeUpdate(preparedStatement)
        }

        this.database.commitTransaction()
    }

    /**
     * Builds the option list for the category combo. The owner keys from cltExtraPKValues go into
     * the data set as S_User and S_Device, the keys configure declares as the Category field's
     * extra foreign keys. The factory then fills the options for the Category foreign key, and
     * intCode keeps the current choice selected.
     */
    fun retrieveCategories () {

        val extraCategory = OptionList()
        extraCategory.clearDataSet()

        // The current option stays selected
        extraCategory.selectedValue = inpDTO.getExtraIntegerObject("intCode")

        val extraKeyValues = inpDTO.getExtraMap("cltExtraPKValues")
        extraCategory.dataSet.add("S_User", extraKeyValues.get("strUser"))
        extraCategory.dataSet.add("S_Device", extraKeyValues.get("strDeviceId"))

        val objForeignFieldCategory = taskReceptor.objForeignFieldFactory
        objForeignFieldCategory.objGetDataSet("Category", inpDTO.formData, extraCategory)
        outDTO.setFormValue("cmbCategory", extraCategory)
    }

    /**
     * Same as retrieveCategories, for the unit combo and the Unit foreign key.
     */
    fun retrieveUnits () {
        val extraUnits = OptionList()
        extraUnits.clearDataSet()

        // The current option stays selected
        extraUnits.selectedValue = inpDTO.getExtraIntegerObject("intCode")

        val extraKeyValues = inpDTO.getExtraMap("cltExtraPKValues")
        extraUnits.dataSet.add("S_User", extraKeyValues.get("strUser"))
        extraUnits.dataSet.add("S_Device", extraKeyValues.get("strDeviceId"))

        val objForeignFieldUnit = taskReceptor.objForeignFieldFactory
        objForeignFieldUnit.objGetDataSet("Unit", inpDTO.formData, extraUnits)
        outDTO.setFormValue("cmbUnit", extraUnits)
    }

    /**
     * Shapes the list query. The inner join to STORES_ITEMS drops items with no active relation to
     * the active store, including those hidden by unselectItem. The left outer join to the
     * selected price keeps items that have none. The store's values feed the query parameters,
     * totalPrice restarts for this fill, and the discount is loaded.
     */
    override fun onCreateListQuery(pObjCreateListQueryEvent: EvtCreateListQueryEvent) {
        // Only the active items of the active store are listed
        val activeStore = concreteDispatcher.objGetActiveStore()
        activeStore.setFieldNames("S_ID_USER_STORES", "S_ID_DEVICE_STORES", "N_ID_STORE", "STORES_ITEMS")

        val clause = "${activeStore.strGetWhereExpression()} AND STORES_ITEMS.B_ACTIVE = 1"
        pObjCreateListQueryEvent.extraJoins =
                database.strMakeJoin("Item",
                    "StoreItem",
                    ClsDatabase.EnmJoinType.INNER,
                    clause)+
                database.strMakeJoin(
                    "StoreItem",
                    "Price",
                    ClsDatabase.EnmJoinType.LEFT_OUTER,
                    " PRICES.B_SELECTED = 1"
                )

        val parameters: ClsSqlParameters = pObjCreateListQueryEvent.parameters
        // Adds the active store's values to the list query's parameters, filling the placeholders
        // in clause.
        activeStore.setSqlParameters(parameters)

        // The total price is accumulated while the list is filled
        totalPrice = 0.0

        // Called last, because it renames the identifier's fields to the STORES columns, after the
        // join clause has already been built from them.
        loadActiveStoreDiscount(activeStore)
    }

    /**
     * Sets state 0 on the active-store relation of every row posted in tblList. When intState is
     * present in the extra data, only rows already in that state change: with intState 1, rows in
     * any other state stay as they are. Store parameters are bound once, and each matching row
     * rebinds the item parameters and runs the same statement inside one transaction.
     */
    fun setAllAsUnneeded () {

        val preparedStatement: IntPreparedStatement = this.prepareStoreItemStateUpdate()

        preparedStatement.setInt("intState", 0)
        // The active store identifies the relations to update
        val storeIdentifier: ClsElementIdentifierBL = this.concreteDispatcher.objGetActiveStore()
        storeIdentifier.setParameterNames("strIdUser_Stores", "strIdDevice_Stores", "intIdStore")
        storeIdentifier.setPreparedStatement(preparedStatement)

        // Optional state filter
        val blnStateFilter: Boolean
        val intState: Int
        if (this.inpDTO.extraData.containsKey("intState")) {
            blnStateFilter = true
            intState = this.inpDTO.getExtraInt("intState")
        } else {
            blnStateFilter = false
            // Never read when blnStateFilter is false.
            intState = 0
        }

        val collection = this.inpDTO.getFormSequence("tblList")
        var row: StringKeyMap<Any>
        this.database.beginTransaction()
        val intRecordNum = collection.size()
        var itemIdentifier: ClsElementIdentifierBL
        for (i in 0 until intRecordNum) {

            row = collection.get(i)
            if (!blnStateFilter || row.intGet("N_State") == intState) {
                itemIdentifier = ClsElementIdentifierBL()
                // Row keys S_User, S_Id_Device and ID are the field names declared in configure.
                itemIdentifier.setFromCollection(row, "S_User", "S_Id_Device", "ID")
                itemIdentifier.setParameterNames("strIdUser_Items", "strIdDevice_Items", "intIdItem")
                itemIdentifier.setPreparedStatement(preparedStatement)

                this.database.executeUpdate(preparedStatement)
            }
        }

        this.database.commitTransaction()
    }

    /**
     * Sets the requested intState on the relation between the session's active store and the item
     * named in the extra values; throws if intState is missing.
     */
    fun setItemState () {

        val activeStore = ClsElementIdentifierBL()
        activeStore.setFromSession("strActiveStoreUser", "strActiveStoreDevice", "intActiveStoreId")
        activeStore.setParameterNames("strIdUser_Stores", "strIdDevice_Stores", "intIdStore")

        val storeItem = ClsElementIdentifierBL()
        storeItem.setFromExtraValues("strUser", "strDeviceId", "intItemId")
        storeItem.setParameterNames("strIdUser_Items", "strIdDevice_Items", "intIdItem")

        val preparedStatement = prepareStoreItemStateUpdate()

        activeStore.setPreparedStatement(preparedStatement)
        storeItem.setPreparedStatement(preparedStatement)

        preparedStatement.setInt(
            "intState",
            inpDTO.getExtraIntegerObject("intState")!!
        )

        database.executeUpdate(preparedStatement)
    }

    /**
     * Deactivates the relation between the active store and the row in cltCurrentRow without
     * deleting it, so the list query's B_ACTIVE = 1 filter hides the item. addExistingItem sets
     * B_Active back to true.
     */
    fun unselectItem () {

        val activeStore = concreteDispatcher.objGetActiveStore()
        activeStore.setFieldNames("S_ID_USER_STORES", "S_ID_DEVICE_STORES", "N_ID_STORE")

        val item = ClsElementIdentifierBL()
        val row = inpDTO.getExtraMap("cltCurrentRow")
        item.setFromCollection(row, "S_User", "S_Id_Device", "ID")
        item.setFieldNames("S_ID_USER_ITEMS", "S_ID_DEVICE_ITEMS", "N_ID_ITEM")

        val updateMaker = ClsUpdateMaker()
        updateMaker.addField("B_ACTIVE", false)

        val preparedStatement = updateMaker.objGetUpdate(
            "STORES_ITEMS",
            "${activeStore.strGetWhereExpression()} AND ${item.strGetWhereExpression()}"
        )

        activeStore.setPreparedStatement(preparedStatement)
        item.setPreparedStatement(preparedStatement)

        database.executeUpdate(preparedStatement)
    }

    /**
     * Fetches the instances this function keeps; every method that uses concreteDispatcher depends
     * on this running first.
     */
    override fun onInitialize () {
        concreteDispatcher = ClsConcreteTaskReceptor.getObjInstance()
        entityManager2 = ClsCEM.getObjInstance()
    }
}
