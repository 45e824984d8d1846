/*
 * Lists the rows of the "Item" entity for one store, chosen through hidden controls, and keeps
 * each item's link to that store in STORES_ITEMS. configure defines the fields and sort orders.
 * onCreateListQuery adds two left outer joins to StoreItem: one matches only active link rows, and
 * the other, aliased STORES_ITEMS_FULL, matches any link row. onObjListValue turns those joins
 * into the B_Selected and B_ExistRelation flags, and the select methods read the flags back to
 * choose between updating an existing link row and inserting a new one. onInitialize must run
 * before onCreateListQuery, because dispatcher is lateinit.
 */
package com.solbeVex.psl.businessLogic.functions

import app.report.DataType
import app.collection.StringKeyMap
import app.core.i18n.Translator
import com.solbeVex.psl.businessLogic.ClsCEM
import com.solbeVex.psl.businessLogic.ClsConcreteTaskReceptor
import com.solbeVex.psl.businessLogic.ClsElementIdentifierBL
import org.belleVio.database.ClsDatabase
import org.belleVio.database.ClsUpdateMaker
import org.belleVio.database.entities.ClsEntity
import org.belleVio.database.entities.ClsEntityField
import org.belleVio.database.preparedStatement.IntPreparedStatement
import org.belleVio.database.recordset.IntRecordset
import org.belleVio.filters.ClsFilterCollection
import org.belleVio.functions.ClsFunction
import org.belleVio.functions.ClsFunctionField
import org.belleVio.functions.ClsPredefinedOrder

class ClsRelationsFunction : ClsFunction() {

    /**
     * Provides the privacy condition in onCreateListQuery; it is assigned only in onInitialize, so
     * reading it earlier throws.
     */
    private lateinit var dispatcher: ClsConcreteTaskReceptor
    private lateinit var entityManager4: ClsCEM

    /**
     * One shared instance is returned by every onObjListValue call, so each call overwrites the
     * value returned by the previous call.
     */
    private val listValue = ClsFunction.ClsListValue()

    /**
     * Reads the physical names of the Description and CategoryDescription fields, so it has to run
     * after configure has added them.
     */
    private fun addPredefinedOrders() {
        var predefinedOrder: ClsPredefinedOrder

        predefinedOrder = ClsPredefinedOrder()
        predefinedOrder.strName = "Description"
        predefinedOrder.strLabel = Translator.translate("Description")
        predefinedOrder.strExpression = this.fields.objSafeGet("Description").strFullPhysicalName()

        predefinedOrders.add(predefinedOrder.strName, predefinedOrder)

        predefinedOrder = ClsPredefinedOrder()
        predefinedOrder.strName = "CategoryDescription"
        predefinedOrder.strLabel = Translator.translate("Category")
        // Sorts by category first and uses the item description to order items within the same
        // category.
        predefinedOrder.strExpression = this.fields.objSafeGet("CategoryDescription").strFullPhysicalName() + ", " +
                this.fields.objSafeGet("Description").strFullPhysicalName()

        predefinedOrders.add(predefinedOrder.strName, predefinedOrder)

        predefinedOrder = ClsPredefinedOrder()
        predefinedOrder.strName = "State"
        predefinedOrder.strLabel = Translator.translate("State")
        // Uses the raw alias STORES_ITEMS, so it only works in queries that include the join added
        // in onCreateListQuery; items without an active link have a null N_ID_STORE and sort apart
        // from linked ones.
        predefinedOrder.strExpression = "STORES_ITEMS" + "." + "N_ID_STORE" + ", " +
                "ITEMS" + "." + "S_DES_ITEM"

        predefinedOrders.add(predefinedOrder.strName, predefinedOrder)
    }

    protected override fun configure() {
        val ent: ClsEntity = entityManager.objGetEntity("Item")
        setEntity(ent)

        versionColumn = ""

        var ef: ClsEntityField? = null
        var ff: ClsFunctionField? = null

        // ---[S_User]---

        ef = ent.objGetField("S_User")
        ff = ClsFunctionField(this, ef)
        ff.strName = "S_User"
        ff.strComponentName = "hdnUser"
        ff.ienType = DataType.ALPHANUMERIC
        ff.setBlnIncludeInInserts(true)
        this.fields.add(ff.strName, ff)

        // ---[S_Device]---

        ef = ent.objGetField("S_Device")
        ff = ClsFunctionField(this, ef)
        // The field key "S_Id_Device" differs from the entity column "S_Device"; every select and
        // unselect method reads the row value under this key.
        ff.strName = "S_Id_Device"
        ff.strComponentName = "hdnDevice"
        ff.ienType = DataType.ALPHANUMERIC
        ff.setBlnIncludeInInserts(true)
        fields.add(ff.strName, ff)

        // ---[ID]---

        ef = ent.objGetField("ID")
        ff = ClsFunctionField(this, ef)
        // Left out of inserts; the select methods read it as the third part of the item
        // identifier.
        ff.strName = "ID"
        ff.strComponentName = ""
        ff.ienType = DataType.INTEGER
        ff.setBlnIncludeInInserts(false)
        fields.add(ff.strName, ff)

        // ---[S_Image]---

        ef = ent.objGetField("S_Image")
        ff = ClsFunctionField(this, ef)
        ff.strName = "S_Image"
        ff.strComponentName = ""
        ff.ienType = DataType.ALPHANUMERIC
        this.fields.add(ff.strName, ff)

        // ---[Description]---

        ef = ent.objGetField("Description")
        // Unlike the other fields, this one is given no strName here, yet later lookups by
        // "Description" depend on the key it is added under.
        ff = ClsFunctionField(this, ef)
        ff.strComponentName = ""
        ff.ienType = DataType.ALPHANUMERIC
        this.fields.add(ff.strName, ff)

        // ---[CategoryDescription]---

        ef = this.entityManager.objGetField("Category", "Description")

        ff = ClsFunctionField(this, ef)
        ff.ienJoinType = ClsDatabase.EnmJoinType.INNER
        ff.strName = "CategoryDescription"
        ff.strCaption = Translator.translate("Category")
        ff.ienType = DataType.ALPHANUMERIC
        // Creates a list column, but its data is not retrieved through this field.
        ff.setBlnCreateColumn(true)
        ff.setBlnRetrieveData(false)

        // Only this later assignment takes effect, so the join is LEFT_OUTER and items without a
        // matching category stay in the list.
        ff.ienJoinType = ClsDatabase.EnmJoinType.LEFT_OUTER

        this.fields.add(ff.strName, ff)

        // Not bound to an entity column; onObjListValue supplies its value from the active-link
        // join.
        ff = ClsFunctionField(this)
        ff.strName = "B_Selected"
        ff.strComponentName = ""
        ff.ienType = DataType.BOOLEAN
        this.fields.add(ff.strName, ff)

        ff = ClsFunctionField(this)
        // Also unbound; onObjListValue supplies its value from the STORES_ITEMS_FULL join, which
        // ignores B_ACTIVE.
        ff.strName = "B_ExistRelation"
        ff.strComponentName = ""
        ff.ienType = DataType.BOOLEAN
        this.fields.add(ff.strName, ff)

        // Predefined order

        addPredefinedOrders()

        // Default order: by description
        defaultOrder = tableName + "." + fields.objSafeGet("Description").strPhysicalName
    }

    /**
     * Returns an empty collection named after this class, so the list offers no filters of its
     * own.
     */
    override fun cltCreateFilters(): ClsFilterCollection {
        val filters = ClsFilterCollection(this.javaClass.name)
        return filters
    }

    /**
     * Returns null for every field except the two flags. Example: an item with an inactive link
     * row gets a null N_ID_STORE from the active join and a value in N_ID_STORE_FULL, so
     * B_Selected is false and B_ExistRelation is true.
     */
    override fun onObjListValue(
        pRcsRecordset: IntRecordset,
        pObjField: ClsFunctionField,
    ): ClsFunction.ClsListValue? {


        if (pObjField.strName == "B_Selected"){

            if (pRcsRecordset.intObjGet("N_ID_STORE") == null){
                listValue.value = false
            } else{
                listValue.value = true
            }

            return listValue

        }

        if (pObjField.strName == "B_ExistRelation"){

            if (pRcsRecordset.intObjGet("N_ID_STORE_FULL") == null){
                listValue.value = false
            } else{
                listValue.value = true
            }

            return listValue

        }

        return null
    }

    protected override fun onCreateListQuery(pObjCreateListQueryEvent: ClsFunction.EvtCreateListQueryEvent) {

        // Both joins expose a column named N_ID_STORE, so the second one is aliased to
        // N_ID_STORE_FULL to keep the two apart in onObjListValue.
        pObjCreateListQueryEvent.extraSelectColumns = ", STORES_ITEMS.N_ID_STORE, STORES_ITEMS_FULL.N_ID_STORE AS N_ID_STORE_FULL"

        val element = ClsElementIdentifierBL()

        // The same identifier object serves both joins; only the table alias passed to
        // setFieldNames changes between them.
        element.setParameterNames("strIdUser_Stores", "strIdDevice_Stores", "intIdStore")
        element.setFieldNames("S_ID_USER_STORES", "S_ID_DEVICE_STORES", "N_ID_STORE", "STORES_ITEMS")

        var where = ""
        var joinType: ClsDatabase.EnmJoinType? =
            ClsDatabase.EnmJoinType.LEFT_OUTER

        where = element.strGetWhereExpression() +
                " " + "AND" + " " +
                "STORES_ITEMS" + "." + "B_ACTIVE" + " " + "=" + " " + "1"

        // The first join adds "B_ACTIVE = 1", so only active links fill STORES_ITEMS.N_ID_STORE.
        pObjCreateListQueryEvent.extraJoins = this.database.strMakeJoin(
            "Item",
            "StoreItem",
            joinType,
            where
        )

        // The second join reuses the identifier with the alias STORES_ITEMS_FULL and has no
        // B_ACTIVE condition, so inactive link rows also match.
        element.setFieldNames("S_ID_USER_STORES", "S_ID_DEVICE_STORES", "N_ID_STORE", "STORES_ITEMS_FULL")

        where = element.strGetWhereExpression()

        // Appends to the first join, with a separating space.
        pObjCreateListQueryEvent.extraJoins += " " + this.database.strMakeJoin(
            "Item",
            "StoreItem",
            joinType,
            where,
            null,
            "STORES_ITEMS_FULL"
        )


        // The store identifier comes from the hidden controls and is handed to the query's
        // parameters.
        element.setFromControls("hdnStrUserId", "hdnStrDeviceId", "hdnIntStoreId")
        element.setSqlParameters(pObjCreateListQueryEvent.parameters)

        val userId = element.strUserId
        // Only the exact id "[PRIVATE]" makes the listing non-public; any other value, including
        // an empty one, counts as public.
        val isPublic = userId != "[PRIVATE]"
        pObjCreateListQueryEvent.extraCondition = dispatcher.strPrivacyCondition(tableName, "", isPublic)
    }

    /**
     * For each posted row that is not selected, reactivates the existing link row (N_STATE 0,
     * B_ACTIVE true) or inserts a new one. Both statements are built once, before the loop, and
     * rebound per row. A table with no rows still opens and commits an empty transaction.
     */
    public fun selectAll(){

        val id1 = ClsElementIdentifierBL()
        id1.setFromControls("hdnStrUserId", "hdnStrDeviceId", "hdnIntStoreId")
        id1.setFieldNames("S_ID_USER_STORES", "S_ID_DEVICE_STORES", "N_ID_STORE")

        // Starts with placeholder values; the real values are set from each row inside the loop.
        val id2 = ClsElementIdentifierBL("", "", 0)
        id2.setFieldNames("S_ID_USER_ITEMS", "S_ID_DEVICE_ITEMS", "N_ID_ITEM")

        val updateMaker = ClsUpdateMaker()
        updateMaker.addField("N_STATE", 0)
        updateMaker.addField("B_ACTIVE", true)

        val updateStatement = updateMaker.objGetUpdate(
            "STORES_ITEMS",
            id1.strGetWhereExpression() + " AND " +  id2.strGetWhereExpression()
        )
        // The store part does not change between rows, so it is bound to the update statement only
        // once.
        id1.setPreparedStatement(updateStatement)
        id1.setUpdateMaker(updateMaker)
        // Both identifiers are attached to updateMaker before the insert statement is requested
        // from it.
        id2.setUpdateMaker(updateMaker)

        val insertStatement = updateMaker.objGetInsert("STORES_ITEMS")


        val table = inpDTO.getFormSequence("tblList")

        var index: Int = 0
        var rec: StringKeyMap<Any>? = null

        database.beginTransaction()

        var statement: IntPreparedStatement? = null

        val tableSize = table.size()
        // The do-while is guarded by the size check, so it never reads index 0 of an empty table.
        if (tableSize > 0) {
            do {
                rec = table.get(index)
                val selected = rec.blnGet("B_Selected")
                // Rows that are already selected are skipped, since their link is already active.
                if (!selected){
                    id2.setFromCollection(rec, "S_User", "S_Id_Device", "ID")
                    if (rec.blnGet("B_ExistRelation")){
                        statement = updateStatement
                    } else{
                        statement = insertStatement
                    }

                    // Binds the current row's identifier values into whichever statement was
                    // chosen before it runs.
                    id2.setPreparedStatement(statement)
                    database.executeUpdate(statement)
                }
                index += 1
            } while (index < tableSize)
        }

        database.commitTransaction()
    }

    /**
     * Does the same as selectAll for the single row in "cltCurrentRow", without an explicit
     * transaction. It builds only the statement the row's B_ExistRelation flag calls for.
     */
    public fun selectItem(){

        val id1 = ClsElementIdentifierBL()
        id1.setFromControls("hdnStrUserId", "hdnStrDeviceId", "hdnIntStoreId")
        id1.setFieldNames("S_ID_USER_STORES", "S_ID_DEVICE_STORES", "N_ID_STORE")

        val id2 = ClsElementIdentifierBL()
        val rec = inpDTO.getExtraMap("cltCurrentRow")
        id2.setFromCollection(rec, "S_User", "S_Id_Device", "ID")
        id2.setFieldNames("S_ID_USER_ITEMS", "S_ID_DEVICE_ITEMS", "N_ID_ITEM")

        val updateMaker = ClsUpdateMaker()
        updateMaker.addField("N_STATE", 0)
        updateMaker.addField("B_ACTIVE", true)

        var updateStatement: IntPreparedStatement? = null

        if (rec.blnGet("B_ExistRelation")){
            updateStatement = updateMaker.objGetUpdate(
                "STORES_ITEMS",
                id1.strGetWhereExpression() + " AND " +  id2.strGetWhereExpression()
            )
            id1.setPreparedStatement(updateStatement)
            id2.setPreparedStatement(updateStatement)
        } else{
            id1.setUpdateMaker(updateMaker)
            id2.setUpdateMaker(updateMaker)
            updateStatement = updateMaker.objGetInsert("STORES_ITEMS")
        }

        database.executeUpdate(updateStatement)
    }

    /**
     * Sets B_ACTIVE to false for every selected posted row inside one transaction. Rows stay in
     * the table, so their B_ExistRelation stays true and a later select updates them instead of
     * inserting.
     */
    public fun unselectAll(){

        val id1 = ClsElementIdentifierBL()
        id1.setFromControls("hdnStrUserId", "hdnStrDeviceId", "hdnIntStoreId")
        id1.setFieldNames("S_ID_USER_STORES", "S_ID_DEVICE_STORES", "N_ID_STORE")

        val id2 = ClsElementIdentifierBL()
        id2.setFieldNames("S_ID_USER_ITEMS", "S_ID_DEVICE_ITEMS", "N_ID_ITEM")

        val updateMaker = ClsUpdateMaker()
        updateMaker.addField("B_ACTIVE", false)

        val updateStatement = updateMaker.objGetUpdate(
            "STORES_ITEMS",
            id1.strGetWhereExpression() + " AND " +  id2.strGetWhereExpression()
        )
        id1.setPreparedStatement(updateStatement)


        val table = inpDTO.getFormSequence("tblList")

        var index: Int = 0
        var rec: StringKeyMap<Any>? = null

        database.beginTransaction()

        val tableSize = table.size()
        if (tableSize > 0) {
            do {
                rec = table.get(index)
                val selected = rec.blnGet("B_Selected")
                if (selected){
                    id2.setFromCollection(rec, "S_User", "S_Id_Device", "ID")
                    id2.setPreparedStatement(updateStatement)
                    database.executeUpdate(updateStatement)
                }
                index += 1
            } while (index < tableSize)
        }

        database.commitTransaction()
    }

    /**
     * Deactivates the link for "cltCurrentRow" without checking its B_Selected flag. When no
     * matching row exists, the update simply affects nothing.
     */
    public fun unselectItem(){

        val id1 = ClsElementIdentifierBL()
        id1.setFromControls("hdnStrUserId", "hdnStrDeviceId", "hdnIntStoreId")
        id1.setFieldNames("S_ID_USER_STORES", "S_ID_DEVICE_STORES", "N_ID_STORE")

        val id2 = ClsElementIdentifierBL()
        val rec = inpDTO.getExtraMap("cltCurrentRow")
        id2.setFromCollection(rec, "S_User", "S_Id_Device", "ID")
        id2.setFieldNames("S_ID_USER_ITEMS", "S_ID_DEVICE_ITEMS", "N_ID_ITEM")

        val updateMaker = ClsUpdateMaker()
        updateMaker.addField("B_ACTIVE", false)

        val updateStatement = updateMaker.objGetUpdate(
            "STORES_ITEMS",
            id1.strGetWhereExpression() + " AND " +  id2.strGetWhereExpression()
        )
        id1.setPreparedStatement(updateStatement)
        id2.setPreparedStatement(updateStatement)

        database.executeUpdate(updateStatement)

    }

    /**
     * Fetches the shared instances; this has to happen before the list query is built, because
     * onCreateListQuery reads dispatcher.
     */
    override fun onInitialize() {
        dispatcher = ClsConcreteTaskReceptor.getObjInstance()
        entityManager4 = ClsCEM.getObjInstance()
    }

}
