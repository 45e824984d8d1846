/*
 * Builds a searchable list of Item rows, with each item's category and its state in the active
 * store. configure registers Item columns, left-outer-joined Category columns and two StoreItem
 * columns whose automatic join is turned off. onCreateListQuery supplies that StoreItem join
 * itself, filtered by the active store, and adds a privacy condition. onInitialize must run before
 * onCreateListQuery, because it sets the lateinit receptor that the query code reads.
 * addPredefinedOrders runs inside configure after the Description and CategoryDescription fields
 * exist, since it looks them up.
 */
package com.solbeVex.psl.businessLogic.functions

import app.report.DataType
import app.core.i18n.Translator
import com.solbeVex.psl.businessLogic.ClsConcreteTaskReceptor
import com.solbeVex.psl.businessLogic.ClsElementIdentifierBL
import org.belleVio.database.ClsDatabase
import org.belleVio.database.preparedStatement.ClsSqlParameters
import org.belleVio.filters.ClsFilterCollection
import org.belleVio.functions.ClsFunction
import org.belleVio.functions.ClsFunctionField
import org.belleVio.functions.ClsPredefinedOrder

//=============================================================================
class ClsGlobalSearchFunction : ClsFunction() {

    //-------------------------------------------------------------------------
    override fun cltCreateFilters(): ClsFilterCollection {
        // The filter collection is keyed by this class's fully qualified name.
        return ClsFilterCollection(ClsGlobalSearchFunction::class.java.name)
    }

    //-------------------------------------------------------------------------
    override fun onInitialize() {
        // This sets the lateinit receptor, so onCreateListQuery would throw
        // UninitializedPropertyAccessException if it ran before this.
        concreteTaskReceptor = ClsConcreteTaskReceptor.getObjInstance()
    }

    //-------------------------------------------------------------------------
    override fun configure() {

        var objField: ClsFunctionField
        var objEntity = entityManager.objGetEntity("Item")

        setEntity(objEntity)
        versionColumn = ""

        objField = ClsFunctionField(this, objEntity.objGetField("S_User"))
        objField.strName = "S_User"
        objField.strComponentName = null
        objField.ienType = DataType.ALPHANUMERIC
        objField.blnIncludeInInserts = true
        fields.add(objField.strName, objField)

        objField = ClsFunctionField(this, objEntity.objGetField("S_Device"))
        // The field is registered as "S_Id_Device" although its column is S_Device, so any lookup
        // in fields must use "S_Id_Device".
        objField.strName = "S_Id_Device"
        objField.strComponentName = null
        objField.ienType = DataType.ALPHANUMERIC
        objField.blnIncludeInInserts = true
        fields.add(objField.strName, objField)

        objField = ClsFunctionField(this, objEntity.objGetField("ID"))
        objField.strName = "ID"
        objField.strComponentName = null
        objField.ienType = DataType.INTEGER
        // ID is left out of inserts, while S_User and S_Id_Device are included.
        objField.blnIncludeInInserts = false
        fields.add(objField.strName, objField)

        objField = ClsFunctionField(this, objEntity.objGetField("S_Image"))
        objField.strName = "S_Image"
        objField.strComponentName = null
        objField.ienType = DataType.ALPHANUMERIC
        fields.add(objField.strName, objField)

        objField = ClsFunctionField(this, objEntity.objGetField("Description"))
        objField.strName = "Description"
        objField.strComponentName = null
        objField.ienType = DataType.ALPHANUMERIC
        fields.add(objField.strName, objField)

        objField = ClsFunctionField(this, entityManager.objGetField("Category", "Description"))
        objField.strName = "CategoryDescription"
        // A left outer join keeps items that have no category, with null category columns.
        objField.ienJoinType = ClsDatabase.EnmJoinType.LEFT_OUTER
        objField.strCaption = Translator.translate("Category")
        objField.ienType = DataType.ALPHANUMERIC
        objField.blnCreateColumn = true
        objField.blnRetrieveData = false
        fields.add(objField.strName, objField)

        objField = ClsFunctionField(this, entityManager.objGetField("Category", "S_Image"))
        objField.strName = "S_Category_Image"
        // This uses the same left outer join as CategoryDescription, so an item without a category
        // still appears, with a null image.
        objField.ienJoinType = ClsDatabase.EnmJoinType.LEFT_OUTER
        objField.ienType = DataType.ALPHANUMERIC
        objField.strAlias = "S_CATEGORY_IMAGE"
        objField.blnCreateColumn = true
        objField.blnRetrieveData = false
        fields.add(objField.strName, objField)

        objField = ClsFunctionField(this, entityManager.objGetField("StoreItem", "N_State"))
        objField.strName = "N_State"
        objField.strComponentName = null
        objField.ienType = DataType.INTEGER
        objField.ienControlType = ClsFunctionField.EnmControlType.SINGLE_VALUE
        objField.blnCreateColumn = true
        // No automatic join is made to StoreItem here, because onCreateListQuery adds its own join
        // restricted to the active store, and these columns are only filled through that join.
        objField.blnAutomaticJoin = false
        objField.blnRetrieveData = false
        fields.add(objField.strName, objField)

        objField = ClsFunctionField(this, entityManager.objGetField("StoreItem", "B_Active"))
        objField.strName = "B_Active"
        objField.strComponentName = null
        objField.ienType = DataType.BOOLEAN
        objField.ienControlType = ClsFunctionField.EnmControlType.SINGLE_VALUE
        objField.blnCreateColumn = true
        objField.blnAutomaticJoin = false
        objField.blnRetrieveData = false
        fields.add(objField.strName, objField)

        addPredefinedOrders()
        // The default order is the Description column qualified with the table name; objSafeGet
        // finds it because Description was added above.
        defaultOrder = tableName + "." + fields.objSafeGet("Description").strPhysicalName
    }

    //-------------------------------------------------------------------------
    override fun onCreateListQuery(pObjCreateListQueryEvent: EvtCreateListQueryEvent) {

        val objIdentifier: ClsElementIdentifierBL
        val strWhereExpression: String
        val objSqlParameters: ClsSqlParameters
        val strInnerJoin: String

        // Join the items with the store items of the active store
        objIdentifier = concreteTaskReceptor.objGetActiveStore()
        // These four names are the columns and table that strGetWhereExpression writes into the
        // join condition for the active store.
        objIdentifier.setFieldNames(
            "S_ID_USER_STORES", "S_ID_DEVICE_STORES",
            "N_ID_STORE", "STORES_ITEMS"
        )
        strWhereExpression = objIdentifier.strGetWhereExpression()
        // The left outer join keeps items that are not in the active store, with null N_State and
        // B_Active.
        strInnerJoin = database.strMakeJoin("Item", "StoreItem", ClsDatabase.EnmJoinType.LEFT_OUTER, strWhereExpression)
        pObjCreateListQueryEvent.extraJoins = strInnerJoin

        objSqlParameters = pObjCreateListQueryEvent.parameters
        // The identifier's values are bound into the event's own parameter set, so the
        // placeholders in the join expression built above get values.
        objIdentifier.setSqlParameters(objSqlParameters)

        // The privacy condition is built for this function's table and attached as an extra
        // condition alongside the join.
        pObjCreateListQueryEvent.extraCondition = concreteTaskReceptor.strPrivacyCondition(tableName)
    }

    //-------------------------------------------------------------------------
    private fun addPredefinedOrders() {
        var objPredefinedOrder: ClsPredefinedOrder

        objPredefinedOrder = ClsPredefinedOrder()
        objPredefinedOrder.strName = "Description"
        objPredefinedOrder.strLabel = Translator.translate("Description")
        // The full physical name is used so the column stays unambiguous once Category and
        // StoreItem are joined.
        objPredefinedOrder.strExpression = fields.objSafeGet("Description").strFullPhysicalName()
        predefinedOrders.add(objPredefinedOrder.strName, objPredefinedOrder)

        objPredefinedOrder = ClsPredefinedOrder()
        objPredefinedOrder.strName = "CategoryDescription"
        objPredefinedOrder.strLabel = Translator.translate("Category")
        // Items are sorted by category, and items in the same category are sorted by description.
        objPredefinedOrder.strExpression = fields.objSafeGet("CategoryDescription").strFullPhysicalName() + ", " +
                fields.objSafeGet("Description").strFullPhysicalName()
        predefinedOrders.add(objPredefinedOrder.strName, objPredefinedOrder)
    }

    /**
     * This is assigned in onInitialize and read only in onCreateListQuery.
     */
    private lateinit var concreteTaskReceptor: ClsConcreteTaskReceptor
}
