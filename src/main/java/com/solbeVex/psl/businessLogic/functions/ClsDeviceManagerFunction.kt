/*
 * Lists the account's devices from the remote database and reports device-place usage from the
 * server. configure maps six Device fields, none tied to a form component. onInitialize switches
 * database to remoteDatabase before any query is built. onCreateListQuery restricts rows to the
 * session account. onInitList separately calls a server script with the session credentials and
 * returns the total and used device places.
 */
package com.solbeVex.psl.businessLogic.functions

import app.report.DataType
import com.solbeVex.psl.businessLogic.ClsConcreteTaskReceptor
import org.belleVio.functions.ClsFunction
import org.belleVio.functions.ClsFunctionField

class ClsDeviceManagerFunction : ClsFunction() {

    private lateinit var concreteTaskReceptor: ClsConcreteTaskReceptor

    override fun configure() {

        val objEntity = entityManager.objGetEntity("Device")

        setEntity(objEntity)
        versionColumn = ""

        val userField = objEntity.objGetField("S_User")
        val objUserFunctionField = ClsFunctionField(this, userField)

        objUserFunctionField.strName = "S_User"
        objUserFunctionField.strComponentName = ""
        objUserFunctionField.ienType = DataType.ALPHANUMERIC
        objUserFunctionField.blnIncludeInInserts = true

        fields.add(objUserFunctionField.strName, objUserFunctionField)

        val idField = objEntity.objGetField("ID")
        val objIdFunctionField = ClsFunctionField(this, idField)

        // The ID field is registered as S_Id and typed alphanumeric, unlike the integer ID in
        // ClsCategoryFunction, so list consumers must treat device ids as strings.
        objIdFunctionField.strName = "S_Id"
        objIdFunctionField.strComponentName = ""
        objIdFunctionField.ienType = DataType.ALPHANUMERIC
        objIdFunctionField.blnIncludeInInserts = true

        fields.add(objIdFunctionField.strName, objIdFunctionField)

        val descriptionField = objEntity.objGetField("Description")
        val objDescriptionFunctionField = ClsFunctionField(this, descriptionField)

        objDescriptionFunctionField.strName = "Description"
        objDescriptionFunctionField.strComponentName = ""
        objDescriptionFunctionField.ienType = DataType.ALPHANUMERIC

        fields.add(objDescriptionFunctionField.strName, objDescriptionFunctionField)

        val lastPrivateSyncField = objEntity.objGetField("D_LastPrivateSync")
        val objLastPrivateSyncFunctionField = ClsFunctionField(this, lastPrivateSyncField)

        objLastPrivateSyncFunctionField.strName = "D_LastPrivateSync"
        objLastPrivateSyncFunctionField.strComponentName = ""
        objLastPrivateSyncFunctionField.ienType = DataType.DATE_TIME

        fields.add(objLastPrivateSyncFunctionField.strName, objLastPrivateSyncFunctionField)

        val lastPublicSyncField = objEntity.objGetField("D_LastPublicSync")
        val objLastPublicSyncFunctionField = ClsFunctionField(this, lastPublicSyncField)

        objLastPublicSyncFunctionField.strName = "D_LastPublicSync"
        objLastPublicSyncFunctionField.strComponentName = ""
        objLastPublicSyncFunctionField.ienType = DataType.DATE_TIME

        fields.add(objLastPublicSyncFunctionField.strName, objLastPublicSyncFunctionField)

        val inactiveField = objEntity.objGetField("B_Inactive")
        val objInactiveFunctionField = ClsFunctionField(this, inactiveField)

        objInactiveFunctionField.strName = "B_Inactive"
        objInactiveFunctionField.strComponentName = ""
        objInactiveFunctionField.ienType = DataType.BOOLEAN

        fields.add(objInactiveFunctionField.strName, objInactiveFunctionField)

        // Lists sort by the physical Description column of this table.
        defaultOrder = tableName + "." + fields.objSafeGet("Description").strPhysicalName
    }

    override fun onCreateListQuery(objCreateListQueryEvent: ClsFunction.EvtCreateListQueryEvent) {

        // The condition uses the named parameter :strUser instead of inlined text. Its value is
        // bound from the session account id, so only devices whose S_ID_USER matches are listed.
        objCreateListQueryEvent.extraCondition = "DEVICES.S_ID_USER = :strUser"

        // Despite its prefix, cltAccount holds the session account id string.
        val cltAccount = inpDTO.getSessionString("strAccountId")

        objCreateListQueryEvent.parameters.add("strUser", cltAccount)
    }

    override fun onInitialize() {

        // Points this function's queries, including the list query, at the remote database. It
        // must happen before any query runs.
        database = remoteDatabase
        concreteTaskReceptor = ClsConcreteTaskReceptor.getObjInstance()
    }

    override fun onInitList() {

        // Sends the session account id as strAccountName, together with the stored encrypted
        // password. There is no error handling here, so a failing script call propagates.
        val strAccountName = inpDTO.getSessionString("strAccountId")
        httpDispatcher.addInput("strAccountName", strAccountName)
        val strEncryptedAccountPassword = inpDTO.getSessionString("strAccountPassword")
        httpDispatcher.addInput("strAccountPassword", strEncryptedAccountPassword)
        httpDispatcher.execute("get-device-places-info.php")
        // Total and used counts are returned separately. Free places are total minus used: for
        // example, 5 total and 3 used leaves 2.
        val intTotalDevicePlaces = httpDispatcher.getInt("intTotalDevicePlaces")
        outDTO.setExtraValue("intTotalDevicePlaces", intTotalDevicePlaces)
        val intUsedDevicePlaces = httpDispatcher.getInt("intUsedDevicePlaces")
        outDTO.setExtraValue("intUsedDevicePlaces", intUsedDevicePlaces)
    }
}
