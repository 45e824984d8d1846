/*
 * Binds this function to the "Unit" entity: configure maps its user, device, ID and description
 * columns to form components and sets the list order by description. onInitialize fetches the task
 * receptor, which the insert hook then uses to draw the next ID for the table and the list hook
 * uses to restrict rows by a privacy condition.
 */
package com.solbeVex.psl.businessLogic.functions

import app.report.DataType
import com.solbeVex.psl.businessLogic.ClsConcreteTaskReceptor
import org.belleVio.database.entities.ClsEntity
import org.belleVio.database.entities.ClsEntityField
import org.belleVio.functions.AnnEntryPointClass
import org.belleVio.functions.ClsFunction
import org.belleVio.functions.ClsFunctionField

@AnnEntryPointClass
class ClsUnitFunction() : ClsFunction() {

    /**
     * Set only in onInitialize; both hooks below read it, so they throw if either runs before
     * that.
     */
    private lateinit var receptor: ClsConcreteTaskReceptor

    override fun configure() {
        val sharedEntity: ClsEntity = entityManager.objGetEntity("Unit")
        setEntity(sharedEntity)

        // No version column is used.
        versionColumn = ""

        // User.

        var field: ClsFunctionField

        var entityField: ClsEntityField = sharedEntity.objGetField("S_User")
        field = ClsFunctionField(this, entityField)
        field.strName = "S_User"
        field.strComponentName = "hdnUser"
        field.ienType = DataType.ALPHANUMERIC
        field.blnIncludeInInserts = true
        fields.add(field.strName, field)

        entityField = sharedEntity.objGetField("S_Device")
        field = ClsFunctionField(this, entityField)
        field.strName = "S_Id_Device"
        field.strComponentName = "hdnDevice"
        field.ienType = DataType.ALPHANUMERIC
        field.blnIncludeInInserts = true
        fields.add(field.strName, field)

        // strName is not set here, so this field's key in fields is whatever the constructor
        // assigned.
        entityField = sharedEntity.objGetField("ID")
        field = ClsFunctionField(this, entityField)
        field.strComponentName = "hdnId"
        field.ienType = DataType.INTEGER
        field.blnIncludeInInserts = true
        fields.add(field.strName, field)

        entityField = sharedEntity.objGetField("Description")
        field = ClsFunctionField(this, entityField)
        field.strComponentName = "txtDescription"
        field.ienType = DataType.ALPHANUMERIC
        fields.add(field.strName, field)

        // The lookup by "Description" relies on the key the constructor gave the Description field
        // above.
        defaultOrder = tableName + "." + fields.objSafeGet("Description").strPhysicalName
    }

    override fun onBeginInsertStatementCreation() {
        // A new ID is created and inserted manually into statement.

        val intNewId = receptor.intGetNextId(tableName)
        // "hdnId" is the component name of the ID field, which is flagged for inserts, so the
        // generated value reaches the statement.
        inpDTO.formData["hdnId"] = intNewId

        outDTO.setExtraValue("intNewId", intNewId)
    }

    override fun onCreateListQuery(objCreateListQueryEvent: EvtCreateListQueryEvent) {
        objCreateListQueryEvent.extraCondition = receptor.strPrivacyCondition(tableName)
    }

    override fun onInitialize() {
        receptor = ClsConcreteTaskReceptor.getObjInstance()
    }
}
