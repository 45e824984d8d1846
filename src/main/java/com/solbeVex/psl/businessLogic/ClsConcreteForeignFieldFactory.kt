package com.solbeVex.psl.businessLogic

import app.collection.StringKeyMap
import org.belleVio.ClsForeignField
import org.belleVio.ClsForeignFieldFactory

/**
 * Foreign fields of the application, created by name through objNew_<name>. Each lists the
 * elements of its table that the privacy mode of the session shows, by description, with their
 * owner and device as extra keys.
 */
class ClsConcreteForeignFieldFactory : ClsForeignFieldFactory() {

    private fun createField(pStrEntityName: String): ClsForeignField {
        val objEntity = entityManager.objGetEntity(pStrEntityName)
        val objField = ClsForeignField(objEntity, "ID", "Description")
        // The code is the numeric ID column.
        objField.setBlnNumericCode(true)
        objField.createExtraKeyContainer()
        // An element is matched by user, device and ID together, as in ClsDataExchange's updates.
        // So owner and device go with the code as extra keys.
        objField.addExtraKey("S_User", objEntity.objGetField("S_User").mstrPhysicalName)
        objField.addExtraKey("S_Device", objEntity.objGetField("S_Device").mstrPhysicalName)
        // The condition is built for the physical table name, so the list follows the privacy mode
        // of the session.
        objField.setStrExtraConditions(ClsConcreteTaskReceptor.getObjInstance().strPrivacyCondition(objEntity.strPhysicalName))
        return objField
    }

    fun objNew_Category(cltValues: StringKeyMap<Any>): ClsForeignField {
        val objField = createField("Category")
        // Categories also show their image, taken from S_IMAGE.
        objField.setStrImageField("S_IMAGE")
        return objField
    }

    fun objNew_Unit(cltValues: StringKeyMap<Any>): ClsForeignField {
        return createField("Unit")
    }
}
