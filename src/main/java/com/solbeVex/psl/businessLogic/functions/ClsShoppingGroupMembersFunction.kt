/*
 * Lists and detaches the member accounts of the shopping group stored in the session, working on
 * the remote database. configure binds the list to the Account entity with three physical columns
 * and two computed ones. onCreateListQuery adds subqueries over DEVICES that feed the computed
 * columns and limits rows to active accounts with a device in the group. onObjListValue turns
 * those subquery results into list values. delete removes a member by clearing the group from that
 * user's devices rather than deleting the account.
 */
package com.solbeVex.psl.businessLogic.functions

import app.report.DataType

import com.solbeVex.psl.businessLogic.ClsConcreteTaskReceptor

import org.belleVio.database.entities.ClsEntityField
import org.belleVio.database.recordset.IntRecordset
import org.belleVio.functions.ClsFunction
import org.belleVio.functions.ClsFunctionField

/**
 * Maintenance of the member accounts of a shopping group.
 */
class ClsShoppingGroupMembersFunction : ClsFunction() {
    private lateinit var objTaskReceptor: ClsConcreteTaskReceptor
    /**
     * A single list value is reused by onObjListValue, and its value is overwritten on every call.
     */
    private val objListValue = ClsFunction.ClsListValue()



    override fun configure() {
        var objField: ClsFunctionField
        var objPhysicalEntityField: ClsEntityField
        val objPhysicalEntity = entityManager!!.objGetEntity("Account")
        setEntity(objPhysicalEntity)
        versionColumn = ""

        objPhysicalEntityField = objPhysicalEntity!!.objGetField("S_ID_USER")!!
        objField = ClsFunctionField(this, objPhysicalEntityField)
        objField.strName = "ID"
        objField.strComponentName = ""
        objField.ienType = DataType.ALPHANUMERIC
        objField.blnIncludeInInserts = true
        fields!!.add(objField.strName, objField)

        objPhysicalEntityField = objPhysicalEntity.objGetField("S_USER_NAME")!!
        objField = ClsFunctionField(this, objPhysicalEntityField)
        objField.strName = "Description"
        objField.strComponentName = ""
        objField.ienType = DataType.ALPHANUMERIC
        fields!!.add(objField.strName, objField)

        objPhysicalEntityField = objPhysicalEntity.objGetField("S_MAIL")!!
        objField = ClsFunctionField(this, objPhysicalEntityField)
        objField.strName = "S_Mail"
        objField.strComponentName = ""
        objField.ienType = DataType.ALPHANUMERIC
        fields!!.add(objField.strName, objField)

        // D_LastSync and B_Active have no entity column; their values come from onObjListValue.
        objField = ClsFunctionField(this)
        objField.strName = "D_LastSync"
        objField.strComponentName = ""
        objField.ienType = DataType.DATE_TIME
        fields!!.add(objField.strName, objField)

        objField = ClsFunctionField(this)
        objField.strName = "B_Active"
        objField.strComponentName = ""
        objField.ienType = DataType.BOOLEAN
        fields!!.add(objField.strName, objField)

        // The default order is by user name, qualified with the table name.
        defaultOrder = "$tableName." + fields!!.objSafeGet("Description").strPhysicalName
    }

    /**
     * Detaches the current row's user from the session group: all of that user's devices in the
     * group lose the group and their last public sync date. The ACCOUNTS row itself is not
     * changed.
     */
    override fun delete() {
        val strUpdate = ("UPDATE DEVICES"
                + " SET S_ID_COLABORATION_GROUP = NULL"
                + ", D_LAST_PUBLIC_SYNC = NULL"
                + " WHERE S_ID_USER = :strUser"
                + " AND S_ID_COLABORATION_GROUP = :strCollaborationGroup")
        val objUpdate = database!!.objGetPreparedUpdate(strUpdate)
        objUpdate!!.setString("strUser", inpDTO!!.getExtraMap("cltCurrentRow")!!.strGet("ID"))
        objUpdate.setString("strCollaborationGroup", inpDTO!!.getSessionString("strGroupId"))
        database!!.executeUpdate(objUpdate)
    }

    /**
     * Supplies values for the two computed fields from the extra columns added in
     * onCreateListQuery, and returns null for every other field.
     */
    override fun onObjListValue(pRcsRecordset: IntRecordset,
                                pObjField: ClsFunctionField): ClsFunction.ClsListValue? {
        if (pObjField.strName == "D_LastSync") {
            objListValue.value = pRcsRecordset.datGet("D_LAST_SYNC")
            return objListValue
        } else if (pObjField.strName == "B_Active") {
            // For example, N_ACTIVE_DEVICES of 0 gives false, and 3 gives true.
            if (pRcsRecordset.intGet("N_ACTIVE_DEVICES") == 0) {
                objListValue.value = false
            } else {
                objListValue.value = true
            }
            return objListValue
        } else {
            return null
        }
    }

    override fun onCreateListQuery(
            objCreateListQueryEvent: ClsFunction.EvtCreateListQueryEvent) {
        // This correlated body is shared by both subqueries and selects the current account's
        // devices in the session group.
        val strQueryBody = (" FROM DEVICES"
                + " WHERE S_ID_USER = ACCOUNTS.S_ID_USER"
                + " AND S_ID_COLABORATION_GROUP = :strCollaborationGroup")
        var strExtraSelectColumns = ""
        // D_LAST_SYNC is the latest public sync of those devices, and N_ACTIVE_DEVICES counts
        // those with B_INACTIVE = 0.
        strExtraSelectColumns = ", (SELECT MAX(D_LAST_PUBLIC_SYNC)$strQueryBody) AS D_LAST_SYNC"
        strExtraSelectColumns += (", ("
                + "SELECT COUNT(*)" + strQueryBody
                + " AND B_INACTIVE = 0" + ")")
        strExtraSelectColumns += " AS N_ACTIVE_DEVICES"
        objCreateListQueryEvent.extraSelectColumns = strExtraSelectColumns
        var strExtraCondition = ""
        strExtraCondition = "B_ACTIVE = 1"
        // Only active accounts with at least one device in the group are listed.
        strExtraCondition += (" AND S_ID_USER IN ("
                + "SELECT S_ID_USER"
                + " FROM DEVICES"
                + " WHERE S_ID_COLABORATION_GROUP = :strCollaborationGroup"
                + ")")
        objCreateListQueryEvent.extraCondition = strExtraCondition
        val strCollaborationGroup = inpDTO!!.getSessionString("strGroupId")
        // A single parameter entry is added for :strCollaborationGroup, which appears three times
        // in the extra SQL.
        objCreateListQueryEvent.parameters.add("strCollaborationGroup",
                strCollaborationGroup)
    }

    override fun onInitialize() {
        // The list query and delete both run against the remote database.
        database = remoteDatabase
        objTaskReceptor = ClsConcreteTaskReceptor.getObjInstance()
    }
}
