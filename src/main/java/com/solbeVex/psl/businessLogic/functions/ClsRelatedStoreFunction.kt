package com.solbeVex.psl.businessLogic.functions

import app.report.DataType
import com.solbeVex.psl.businessLogic.ClsConcreteTaskReceptor
import com.solbeVex.psl.businessLogic.ClsElementIdentifierBL
import org.belleVio.database.ClsDatabase
import org.belleVio.database.ClsUpdateMaker
import org.belleVio.database.preparedStatement.IntPreparedStatement
import org.belleVio.database.recordset.IntRecordset
import org.belleVio.filters.ClsFilterCollection
import org.belleVio.functions.ClsFunction
import org.belleVio.functions.ClsFunctionField

/** This class handles the functionality of the function related to a relation between stores and items. */
class ClsRelatedStoreFunction : ClsFunction() {

    override fun configure() {

        val storesEntity = entityManager.objGetEntity("Store")
        setEntity(storesEntity)

        // An empty versionColumn is set here, before the fields are defined.
        versionColumn = ""

        var objField = storesEntity.objGetField("S_User")
        var objCurrent = ClsFunctionField(this, objField)
        objCurrent.strName = "S_User"
        objCurrent.strComponentName = "hdnUser"
        objCurrent.ienType = DataType.ALPHANUMERIC
        objCurrent.setBlnIncludeInInserts(true)
        fields.add(objCurrent.strName, objCurrent)

        objField = storesEntity.objGetField("S_Device")
        objCurrent = ClsFunctionField(this, objField)
        objCurrent.strName = "S_Id_Device"
        objCurrent.strComponentName = "hdnDevice"
        objCurrent.ienType = DataType.ALPHANUMERIC
        objCurrent.setBlnIncludeInInserts(true)
        fields.add(objCurrent.strName, objCurrent)

        objField = storesEntity.objGetField("ID")
        objCurrent = ClsFunctionField(this, objField)
        objCurrent.strName = "ID"
        objCurrent.strComponentName = "hdnId"
        objCurrent.ienType = DataType.INTEGER
        objCurrent.setBlnIncludeInInserts(false)
        fields.add(objCurrent.strName, objCurrent)

        objField = storesEntity.objGetField("Description")
        objCurrent = ClsFunctionField(this, objField)
        objCurrent.strName = "Description"
        objCurrent.strComponentName = "txtDescription"
        objCurrent.ienType = DataType.ALPHANUMERIC
        fields.add(objCurrent.strName, objCurrent)

        objField = storesEntity.objGetField("S_Image")
        objCurrent = ClsFunctionField(this, objField)
        objCurrent.strName = "S_Image"
        objCurrent.strComponentName = ""
        objCurrent.ienType = DataType.ALPHANUMERIC
        fields.add(objCurrent.strName, objCurrent)

        // B_Selected and B_ExistRelation are built without an entity field; their values come from
        // onObjListValue.
        objCurrent = ClsFunctionField(this)
        objCurrent.strName = "B_Selected"
        objCurrent.strComponentName = ""
        objCurrent.ienType = DataType.ALPHANUMERIC
        fields.add(objCurrent.strName, objCurrent)

        objCurrent = ClsFunctionField(this)
        objCurrent.strName = "B_ExistRelation"
        objCurrent.strComponentName = ""
        objCurrent.ienType = DataType.BOOLEAN
        fields.add(objCurrent.strName, objCurrent)

        // Lists are ordered by the physical column of the store description.
        defaultOrder = tableName + "." + fields.objSafeGet("Description").strPhysicalName
    }

    override fun cltCreateFilters(): ClsFilterCollection {
        return ClsFilterCollection(ClsRelatedStoreFunction::class.java.name)
    }

    /**
     * The receptor is fetched here, not at construction, so it is lateinit and must not be used
     * before initialization.
     */
    override fun onInitialize() {
        // Get the main receptor who will manage the context information
        concreteDispatcher = ClsConcreteTaskReceptor.getObjInstance()
    }

    override fun onObjListValue(pRcsRecordset: IntRecordset, pObjField: ClsFunctionField): ClsListValue? {

        var returnValue: ClsListValue? = null

        if (pObjField.strName == "B_Selected") {

            // A null N_STATE means the left outer join found no STORES_ITEMS row for this store,
            // so the store is shown as unselected.
            if (pRcsRecordset.strGet("N_STATE") == null) {
                // The store has no relation with the item, so it is not selected
                listValue.value = false
            } else {
                if (pRcsRecordset.blnGet("B_ACTIVE")) {
                    listValue.value = true
                } else {
                    listValue.value = false
                }
            }

            // The same listValue instance is reused for every row and field, so its value is only
            // valid until the next call.
            returnValue = listValue
        } else if (pObjField.strName == "B_ExistRelation") {

            // B_ExistRelation only tells whether a relation row exists, whatever its active value;
            // selectStore relies on it to choose between update and insert.
            if (pRcsRecordset.blnObjGet("B_ACTIVE") == null) {
                // The store has no relation with the item
                listValue.value = false
            } else {
                listValue.value = true
            }

            returnValue = listValue
        }

        return returnValue
    }

    override fun onCreateListQuery(pObjCreateListQueryEvent: EvtCreateListQueryEvent) {

        // SELECT N_STATE
        pObjCreateListQueryEvent.extraSelectColumns = ", STORES_ITEMS.N_STATE"
        // This overwrites the line above; both N_STATE and B_ACTIVE are needed by onObjListValue.
        pObjCreateListQueryEvent.extraSelectColumns = ", STORES_ITEMS.N_STATE" + ", STORES_ITEMS.B_ACTIVE"

        // FROM STORES_ITEMS
        val objIdentifier = ClsElementIdentifierBL()
        objIdentifier.setFieldNames("S_ID_USER_ITEMS", "S_ID_DEVICE_ITEMS", "N_ID_ITEM", "STORES_ITEMS")

        // This left outer join keeps stores that have no relation to the item, and their
        // STORES_ITEMS columns come back null.
        pObjCreateListQueryEvent.extraJoins = database.strMakeJoin(
            "Store", "StoreItem",
            ClsDatabase.EnmJoinType.LEFT_OUTER, objIdentifier.strGetWhereExpression()
        )

        // WHERE STORES.N_ID_STORE <> 0
        pObjCreateListQueryEvent.extraCondition = "STORES.N_ID_STORE <> 0"

        // The privacy condition is appended after the store filter, so the list only holds stores
        // that pass both.
        pObjCreateListQueryEvent.extraCondition += " AND " + concreteDispatcher.strPrivacyCondition(tableName)

        // WHERE STORES_ITEMS.N_ID_ITEM = ?
        objIdentifier.setFromControls("hdnStrUserId", "hdnStrDeviceId", "hdnIntItemId")

        // The item key values are read from the form controls and fill the parameters of the join
        // condition built above.
        objIdentifier.setSqlParameters(pObjCreateListQueryEvent.parameters)
    }

    /**
     * Occurs when the user is selecting a store.
     */
    fun selectStore() {

        // Get the element identifier of the selected item
        val identifierItem = ClsElementIdentifierBL()
        identifierItem.setFromControls("hdnStrUserId", "hdnStrDeviceId", "hdnIntItemId")
        identifierItem.setFieldNames("S_ID_USER_ITEMS", "S_ID_DEVICE_ITEMS", "N_ID_ITEM")

        // Get the store identifier of the current row
        val identifierStore = ClsElementIdentifierBL()
        val cltRow = RequestValues.collection("cltCurrentRow")
        identifierStore.setFromCollection(cltRow, "S_User", "S_Id_Device", "ID")
        identifierStore.setFieldNames("S_ID_USER_STORES", "S_ID_DEVICE_STORES", "N_ID_STORE")

        val upMaker = ClsUpdateMaker()
        upMaker.addField("N_STATE", 0)
        upMaker.addField("B_ACTIVE", true)

        val strTable = "STORES_ITEMS"
        val pstUpdate: IntPreparedStatement

        // When a relation already exists, the row is updated; otherwise a new STORES_ITEMS row is
        // inserted with the same state and active values.
        if (cltRow.blnGet("B_ExistRelation")) {
            // Create the WHERE for execute the UPDATEs over the STORES_ITEMS relation
            val strWhere = (
                identifierStore.strGetWhereExpression() + " AND " +
                identifierItem.strGetWhereExpression()
            )

            // Create the UPDATE
            pstUpdate = upMaker.objGetUpdate(strTable, strWhere)

            // Add the parameters to the UPDATE
            identifierStore.setPreparedStatement(pstUpdate)
            identifierItem.setPreparedStatement(pstUpdate)
        } else {
            // Create the INSERT
            identifierStore.setUpdateMaker(upMaker)
            // For the insert, both identifiers add their key columns to the update maker, so this
            // must happen before the insert is built.
            identifierItem.setUpdateMaker(upMaker)
            pstUpdate = upMaker.objGetInsert(strTable)
        }

        // Execute the statement
        database.executeUpdate(pstUpdate)
    }

    /**
     * Occurs when the user is unselecting a store.
     */
    fun unselectStore() {

        // Get the element identifier of the selected item
        val identifierItem = ClsElementIdentifierBL()
        identifierItem.setFromControls("hdnStrUserId", "hdnStrDeviceId", "hdnIntItemId")
        identifierItem.setFieldNames("S_ID_USER_ITEMS", "S_ID_DEVICE_ITEMS", "N_ID_ITEM")

        // Get the store identifier of the current row
        val identifierStore = ClsElementIdentifierBL()
        val cltRow = RequestValues.collection("cltCurrentRow")
        identifierStore.setFromCollection(cltRow, "S_User", "S_Id_Device", "ID")
        identifierStore.setFieldNames("S_ID_USER_STORES", "S_ID_DEVICE_STORES", "N_ID_STORE")

        val upMaker = ClsUpdateMaker()
        // Unselecting only clears B_ACTIVE and keeps the row, so a later select finds the relation
        // and updates the row instead of inserting.
        upMaker.addField("B_ACTIVE", false)

        val strTable = "STORES_ITEMS"
        val pstUpdate: IntPreparedStatement

        // Create the WHERE for execute the UPDATEs over the STORES_ITEMS relation
        val strWhere = (
            identifierStore.strGetWhereExpression() + " AND " +
            identifierItem.strGetWhereExpression()
        )

        // Create the UPDATE
        pstUpdate = upMaker.objGetUpdate(strTable, strWhere)

        // Add the parameters to the UPDATE
        identifierStore.setPreparedStatement(pstUpdate)
        // The parameters are bound in the order store then item, which matches the order of the
        // where expression; if one is swapped, the values land in the wrong columns.
        identifierItem.setPreparedStatement(pstUpdate)

        // Execute the statement
        database.executeUpdate(pstUpdate)
    }

    /** Get the receptor to delegate on it the context information. */
    private lateinit var concreteDispatcher: ClsConcreteTaskReceptor

    /** Get the value to set into a list column */
    private val listValue = ClsListValue()
}
