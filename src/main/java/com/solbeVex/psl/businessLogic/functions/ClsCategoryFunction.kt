/*
 * Defines how Category records are listed and inserted through the ClsFunction framework.
 * configure binds five entity fields to hidden or text components and orders lists by description.
 * onInitialize fetches the shared task receptor. The insert and list hooks then use that receptor,
 * so onInitialize must run before them. On insert, a new id is generated and written into the form
 * before the statement is built, and image handling runs after the insert completes.
 */
package com.solbeVex.psl.businessLogic.functions

import app.report.DataType
import com.solbeVex.psl.businessLogic.ClsConcreteTaskReceptor
import com.solbeVex.psl.businessLogic.ClsImageManagerBL
import org.belleVio.functions.ClsFunction
import org.belleVio.functions.ClsFunctionField

class ClsCategoryFunction : ClsFunction() {

    /**
     * Set only in onInitialize; as a lateinit property, any hook that reads it earlier throws.
     */
    private lateinit var mObjConcreteDispatcher: ClsConcreteTaskReceptor
    /**
     * Physical column name of the ID field, captured in configure and passed to the image manager
     * after each insert.
     */
    private lateinit var mStrIdFieldName: String

    override fun configure() {

        val objEntity = entityManager.objGetEntity("Category")

        setEntity(objEntity)
        versionColumn = ""

        val userField = objEntity.objGetField("S_User")
        val objUserFunctionField = ClsFunctionField(this, userField)

        objUserFunctionField.strName = "S_User"
        objUserFunctionField.strComponentName = "hdnUser"
        objUserFunctionField.ienType = DataType.ALPHANUMERIC
        objUserFunctionField.blnIncludeInInserts = true

        fields.add(objUserFunctionField.strName, objUserFunctionField)

        val deviceField = objEntity.objGetField("S_Device")
        val objDeviceFunctionField = ClsFunctionField(this, deviceField)

        // The logical name S_Id_Device differs from the entity field name S_Device, so lookups in
        // fields must use S_Id_Device.
        objDeviceFunctionField.strName = "S_Id_Device"
        objDeviceFunctionField.strComponentName = "hdnDevice"
        objDeviceFunctionField.ienType = DataType.ALPHANUMERIC
        objDeviceFunctionField.blnIncludeInInserts = true

        fields.add(objDeviceFunctionField.strName, objDeviceFunctionField)

        val idField = objEntity.objGetField("ID")
        val objIdFunctionField = ClsFunctionField(this, idField)

        objIdFunctionField.strName = "ID"
        objIdFunctionField.strComponentName = "hdnId"
        objIdFunctionField.ienType = DataType.INTEGER
        objIdFunctionField.blnIncludeInInserts = true

        fields.add(objIdFunctionField.strName, objIdFunctionField)

        // Captured here because onEndInsert needs the physical column, not the logical name ID.
        mStrIdFieldName = idField.mstrPhysicalName

        val descriptionField = objEntity.objGetField("Description")
        val objDescriptionFunctionField = ClsFunctionField(this, descriptionField)

        objDescriptionFunctionField.strName = "Description"
        objDescriptionFunctionField.strComponentName = "txtDescription"
        objDescriptionFunctionField.ienType = DataType.ALPHANUMERIC

        fields.add(objDescriptionFunctionField.strName, objDescriptionFunctionField)

        val imageField = objEntity.objGetField("S_Image")
        val objImageFunctionField = ClsFunctionField(this, imageField)

        objImageFunctionField.strName = "S_Image"
        objImageFunctionField.strComponentName = "hdnStrImage"
        objImageFunctionField.ienType = DataType.ALPHANUMERIC

        fields.add(objImageFunctionField.strName, objImageFunctionField)

        // Combines the table name and the physical column of the Description field, so lists sort
        // by description unless a caller overrides the order.
        defaultOrder = tableName + "." + fields.objSafeGet("Description").strPhysicalName
    }

    override fun onBeginInsertStatementCreation() {

        // The id is generated before the insert statement exists and written into hdnId, the
        // component bound to the ID field, so the insert stores it. It is also returned as
        // intNewId so the client learns the new row's key.
        val intNewId = mObjConcreteDispatcher.intGetNextId(tableName)

        val cltForm = inpDTO.formData

        cltForm.set("hdnId", intNewId)

        outDTO.setExtraValue("intNewId", intNewId)
    }

    override fun onEndInsert() {

        // Runs only after the row exists, so image handling can refer to the new id through the ID
        // column.
        ClsImageManagerBL.onEndInsert("Category", mStrIdFieldName)
    }

    override fun onCreateListQuery(objCreateListQueryEvent: ClsFunction.EvtCreateListQueryEvent) {

        // Replaces any earlier extra condition with the receptor's privacy filter for this table,
        // so lists show only the rows that filter allows.
        objCreateListQueryEvent.extraCondition = mObjConcreteDispatcher.strPrivacyCondition(tableName)
    }

    override fun onInitialize() {

        mObjConcreteDispatcher = ClsConcreteTaskReceptor.getObjInstance()
    }
}
