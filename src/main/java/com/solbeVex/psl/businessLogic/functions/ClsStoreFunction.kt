/*
 * Maintains stores on the current database. configure maps the Store entity to form components and
 * adds a computed privacy column and an order that puts public stores before private ones. Inserts
 * get their ID from the task receptor before the statement is built and hand over to the image
 * manager afterwards. After each update, the unit prices of the store's PRICES rows are
 * recalculated, but only when the discount loaded by onRetrieveData differs from the submitted
 * one, so that hidden value must come back with the form.
 */
package com.solbeVex.psl.businessLogic.functions

import com.solbeVex.psl.businessLogic.ClsCEM
import com.solbeVex.psl.businessLogic.ClsConcreteTaskReceptor
import com.solbeVex.psl.businessLogic.ClsElementIdentifierBL
import com.solbeVex.psl.businessLogic.ClsImageManagerBL

import app.report.DataType
import app.report.resources.RestitutionManager
import app.core.i18n.Translator

import org.belleVio.database.ClsUpdateMaker
import org.belleVio.database.entities.ClsEntityField
import org.belleVio.database.recordset.IntRecordset
import org.belleVio.filters.ClsFilterCollection
import org.belleVio.functions.ClsFunction
import org.belleVio.functions.ClsFunctionField
import org.belleVio.functions.ClsPredefinedOrder

class ClsStoreFunction : ClsFunction() {
    private lateinit var objTaskReceptor: ClsConcreteTaskReceptor
    private lateinit var objEntityManager: ClsCEM
    /**
     * Physical name of the ID column, set in configure and passed to the image manager after
     * inserts.
     */
    private lateinit var strIdFieldName: String



    /**
     * Sorts by the PRIVACY_ORDER alias, then by description. It needs the Description and
     * S_Privacy_Order fields to be added already, so configure calls it last.
     */
    private fun addPrivacyOrder() {
        val objPredefinedOrder = ClsPredefinedOrder()
        objPredefinedOrder.strName = "Privacy_Description"
        objPredefinedOrder.strLabel = Translator.translate("Privacy + Description")
        val objDescriptionField = fields!!["Description"]
        objPredefinedOrder.strExpression = ("PRIVACY_ORDER, "
                + objDescriptionField!!.strFullPhysicalName())
        predefinedOrders!!.add(objPredefinedOrder.strName,
                objPredefinedOrder)
    }

    /**
     * Recomputes F_UNIT_PRICE for every price row that belongs to the edited store, using the
     * newly submitted discount.
     */
    private fun updateUnitPrices() {
        val objRestitutionManager = RestitutionManager()

        val dblOriginalDiscount = inpDTO!!.getFormDouble("hdnOriginalDiscount")
        val dblNewDiscount = inpDTO!!.getFormDouble("txtDiscount")

        // When the discount is unchanged, the stored unit prices are left as they are.
        if (dblNewDiscount == dblOriginalDiscount) {
            return
        }

        var strQuery = ("SELECT S_ID_USER_ITEMS, S_ID_DEVICE_ITEMS, N_ID_ITEM, S_ID_USER"
                + ", S_ID_DEVICE, N_ID_PRICE, F_PRICE, F_AMOUNT"
                + " FROM PRICES")
        val objElementIdentifier = ClsElementIdentifierBL()
        // Prices are selected by the store keys from hdnUser, hdnDevice and hdnId, mapped to the
        // PRICES columns that refer to the store.
        objElementIdentifier.setFromControls("hdnUser", "hdnDevice", "hdnId")
        objElementIdentifier.setFieldNames("S_ID_USER_STORES", "S_ID_DEVICE_STORES",
                "N_ID_STORE")
        strQuery += (" WHERE " + objElementIdentifier
                .strGetWhereExpression())
        val objPreparedStatement = database!!.objGetPreparedQuery(
                strQuery)
        objElementIdentifier.setPreparedStatement(objPreparedStatement)
        val objRecordset = database!!.rcsExecuteQuery(objPreparedStatement,
                objRestitutionManager)
        // The update is prepared once, with F_UNIT_PRICE added without a value. Each row then
        // binds its own price and keys by name before executing.
        val objUpdateMaker = ClsUpdateMaker()
        objUpdateMaker.addField("F_UNIT_PRICE", null)
        val objUpdateElementIdentifier = ClsElementIdentifierBL()
        objUpdateElementIdentifier.setFieldNames("S_ID_USER", "S_ID_DEVICE",
                "N_ID_PRICE")
        val objUpdate = objUpdateMaker.objGetUpdate("PRICES",
                objUpdateElementIdentifier.strGetWhereExpression())
        while (objRecordset!!.blnNext()) {
            // The unit price is the price per amount, less the discount percentage. A zero amount
            // keeps the full price, and a zero discount skips the reduction. Example: price 10,
            // amount 4 and discount 20 give 2.5, then 2.5 - 0.5 = 2.0.
            var dblPrice = objRecordset.dblGet("F_PRICE")
            val dblAmount = objRecordset.dblGet("F_AMOUNT")
            if (dblAmount != 0.0) {
                dblPrice /= dblAmount
            }
            if (dblNewDiscount != 0.0) {
                dblPrice -= dblPrice * dblNewDiscount / 100
            }
            // The keys of the updated row are the price's own S_ID_USER, S_ID_DEVICE and
            // N_ID_PRICE, read from the current recordset row.
            objUpdateElementIdentifier.setFromRecordset(objRecordset)
            objUpdateElementIdentifier.setPreparedStatement(objUpdate)
            objUpdate.setDouble("F_UNIT_PRICE", dblPrice)
            database!!.executeUpdate(objUpdate)
        }
        objRestitutionManager.dispose()
    }

    /**
     * Fields bound to hidden components carry the store's three-part key; S_User, S_Id_Device and
     * ID are included in inserts.
     */
    override fun configure() {
        var objField: ClsFunctionField
        var objPhysicalEntityField: ClsEntityField
        val objPhysicalEntity = entityManager!!.objGetEntity("Store")
        setEntity(objPhysicalEntity)
        versionColumn = ""

        objPhysicalEntityField = objPhysicalEntity!!.objGetField("S_User")!!
        objField = ClsFunctionField(this, objPhysicalEntityField)
        objField.strName = "S_User"
        objField.strComponentName = "hdnUser"
        objField.ienType = DataType.ALPHANUMERIC
        objField.blnIncludeInInserts = true
        fields!!.add(objField.strName, objField)

        objPhysicalEntityField = objPhysicalEntity.objGetField("S_Device")!!
        objField = ClsFunctionField(this, objPhysicalEntityField)
        objField.strName = "S_Id_Device"
        objField.strComponentName = "hdnDevice"
        objField.ienType = DataType.ALPHANUMERIC
        objField.blnIncludeInInserts = true
        fields!!.add(objField.strName, objField)

        objPhysicalEntityField = objPhysicalEntity.objGetField("ID")!!
        objField = ClsFunctionField(this, objPhysicalEntityField)
        objField.strName = "ID"
        objField.strComponentName = "hdnId"
        objField.ienType = DataType.INTEGER
        objField.blnIncludeInInserts = true
        fields!!.add(objField.strName, objField)
        strIdFieldName = objPhysicalEntityField.mstrPhysicalName

        objPhysicalEntityField = objPhysicalEntity.objGetField("Description")!!
        objField = ClsFunctionField(this, objPhysicalEntityField)
        objField.strName = "Description"
        objField.strComponentName = "txtDescription"
        objField.ienType = DataType.ALPHANUMERIC
        fields!!.add(objField.strName, objField)

        objPhysicalEntityField = objPhysicalEntity.objGetField("F_Discount")!!
        objField = ClsFunctionField(this, objPhysicalEntityField)
        objField.strName = "F_Discount"
        objField.strComponentName = "txtDiscount"
        objField.ienType = DataType.DECIMAL
        fields!!.add(objField.strName, objField)

        objPhysicalEntityField = objPhysicalEntity.objGetField("S_Image")!!
        objField = ClsFunctionField(this, objPhysicalEntityField)
        objField.strName = "S_Image"
        objField.strComponentName = "hdnStrImage"
        objField.ienType = DataType.ALPHANUMERIC
        fields!!.add(objField.strName, objField)

        objField = ClsFunctionField(this)
        objField.strName = "S_Privacy_Order"
        objField.strComponentName = ""
        objField.ienType = DataType.ALPHANUMERIC
        // Rows whose S_ID_USER is [PRIVATE] get 2_PRIVATE and the rest get 1_PUBLIC, so ascending
        // order lists public stores first.
        objField.strExpression = "CASE WHEN STORES.S_ID_USER = '[PRIVATE]' THEN '2_PRIVATE' ELSE '1_PUBLIC' END"
        objField.strAlias = "PRIVACY_ORDER"
        fields!!.add(objField.strName, objField)
        addPrivacyOrder()
    }

    /**
     * Filters are keyed by this class's qualified name.
     */
    override fun cltCreateFilters(): ClsFilterCollection {
        return ClsFilterCollection(ClsStoreFunction::class.java.name)
    }

    /**
     * A user of [PRIVATE] asks the task receptor for a private ID. The new ID is written to hdnId
     * in the form data, which is the component the ID field is bound to, before the insert is
     * built.
     */
    override fun onBeginInsertStatementCreation() {
        val strUser = inpDTO!!.getFormString("hdnUser")!!
        var blnPrivate = false
        if (strUser == "[PRIVATE]") {
            blnPrivate = true
        }
        val intId = objTaskReceptor.intGetNextId(tableName, blnPrivate)
        val objInpDTO = inpDTO!!.formData
        objInpDTO.set("hdnId", intId)
    }

    /**
     * Passes the entity name and the ID column to the image manager once the insert is done.
     */
    override fun onEndInsert() {
        ClsImageManagerBL.onEndInsert("Store",
                strIdFieldName)
    }

    /**
     * Runs after every update; updateUnitPrices returns at once when the discount is unchanged.
     */
    override fun onEndUpdate() {
        updateUnitPrices()
    }

    override fun onRetrieveData(pRcsData: IntRecordset) {
        // Keeps the loaded discount in a hidden field so the next update can compare it with
        // txtDiscount.
        outDTO!!.setFormValue("hdnOriginalDiscount", pRcsData.dblObjGet("F_DISCOUNT"))
    }

    /**
     * The task receptor must be set here before any insert, because onBeginInsertStatementCreation
     * uses it.
     */
    override fun onInitialize() {
        objTaskReceptor = ClsConcreteTaskReceptor.getObjInstance()
        objEntityManager = ClsCEM.getObjInstance()
    }
}
